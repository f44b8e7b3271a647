package app.types;

/** A {@link Transformer} that is also an {@link Invokable}. */
public interface TypedProjection extends Transformer, Invokable {
}
