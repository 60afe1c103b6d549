package app.schema;

/**
 * Anything identified by one primary name, such as a schema field.
 */
public interface Named {

  /**
   * Returns the name of the field.
   */
  public String getName();
}
