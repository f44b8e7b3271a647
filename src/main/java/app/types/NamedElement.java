package app.types;

import L1.TypeMarker;

/** A {@link Named} element that is also a {@link TypeMarker}. */
public interface NamedElement extends Named, TypeMarker {}
