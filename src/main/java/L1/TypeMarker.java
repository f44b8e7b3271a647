package L1;

/** Marks a type element. */
public interface TypeMarker {
}
