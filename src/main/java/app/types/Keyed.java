package app.types;

/** An element found by a key. */
public interface Keyed {
}
