package app.schema;

/**
 * Three schema actions: create, alter, or leave unchanged.
 */
public enum SchemaAction {
   CREATE,
   ALTER,
   NONE
}
