package app.schema;

/** One operation of a schema migration. */
public interface Operation {
}
