/*
 * Base for named schema fields: stores a required name, a position and two alias sets, and uses
 * the name for both getName and toString.
 */
package app.schema;

import preconditions.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractField implements Named{

  private final String name;
  private final Set<String> aliases;
  private final Set<String> extraAliases;
  private final int position;

  protected AbstractField(String fieldName, int fieldPosition) {
    name = (String) Preconditions.checkNotNull("fieldName", fieldName);
    // Single-name form: the only alias is the name itself and there are no extra aliases, both
    // sets being immutable.
    aliases = Collections.singleton(fieldName);
    extraAliases = Collections.emptySet();
    position = fieldPosition;
  }

  protected AbstractField(String fieldName, Collection<String> fieldAliases,
      Collection<String> fieldExtraAliases, int fieldPosition) {
    name = (String) Preconditions.checkNotNull("fieldName", fieldName);
    // Copying into a HashSet drops duplicates and detaches the sets from the caller's collections;
    // a null collection throws NullPointerException.
    aliases = Collections.unmodifiableSet(new HashSet<String>(fieldAliases));
    extraAliases = Collections.unmodifiableSet(new HashSet<String>(fieldExtraAliases));
    position = fieldPosition;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
