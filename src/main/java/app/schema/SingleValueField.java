package app.schema;

/**
 * Base for fields known by one name, whose extra aliases are always empty.
 */
public abstract class SingleValueField extends AbstractField{

  /**
   * Constructs a field whose only alias is its name.
   *
   * @param fieldName the name of the field
   * @param fieldPosition the position of the field
   */
  protected SingleValueField(String fieldName, int fieldPosition) {
    super(fieldName, fieldPosition);
  }
}
