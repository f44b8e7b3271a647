package app.types;

/** Something that has a name. */
public interface Named {
    String getName();
}
