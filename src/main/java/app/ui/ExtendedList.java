package app.ui;

import app.marker.MappedMarker;

import java.util.List;

/**
 * Raw List combined with MappedMarker. It declares no members of its own.
 */
public interface ExtendedList extends List, MappedMarker {
}
