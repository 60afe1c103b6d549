package app.schema;

import java.util.Collection;

/**
 * Base for fields known by several names. The alias set need not include the field name itself.
 */
public abstract class CollectionField extends AbstractField  {
  /**
   * Constructs a field with a set of aliases.
   *
   * @param fieldName the name of the field
   * @param fieldAliases alternate names of the field
   * @param fieldExtraAliases extra names of the field
   * @param fieldPosition the position of the field
   */
  protected CollectionField(
          String fieldName,
          Collection<String> fieldAliases,
          Collection<String> fieldExtraAliases,
          int fieldPosition) {
    super(fieldName, fieldAliases, fieldExtraAliases, fieldPosition);
  }
}
