package app.types;

import kotlin.jvm.functions.Function1;

/** A one-argument value function that exposes its factory. */
public interface Transformer extends Invokable, Function1<Object, Object> {
    /**
     * Narrows the inherited factory type to TransformerFactory.
     */
    @Override
    TransformerFactory getFactory();

    Object get(Object value);

    interface TransformerFactory extends NamedElement, Function1<Object, Object> {
    }
}
