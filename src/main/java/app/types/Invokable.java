/*
 * Declares a single accessor returning the NamedElement factory of the implementing object.
 */
package app.types;

/** Something that can be invoked and exposes the factory that made it. */
public interface Invokable {
    NamedElement getFactory();
}
