package app.types;

import kotlin.jvm.functions.Function0;

/** A zero-argument value source that exposes its factory. */
public interface Provider extends Invokable, Function0<Object> {
    /**
     * Narrows the inherited factory type to ProviderFactory.
     */
    @Override
    ProviderFactory getFactory();

    Object get();

    interface ProviderFactory extends NamedElement, Function0<Object> {
    }
}
