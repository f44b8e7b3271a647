package app.ui;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.List;

/**
 * Raw List combined with KMappedMarker. It declares no members of its own.
 */
public interface ExtendedList extends List, KMappedMarker {
}
