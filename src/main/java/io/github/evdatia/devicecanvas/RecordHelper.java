/*
 * Static helpers that build hash codes and text forms from field values. Each hash starts from the
 * first argument's Objects.hashCode and folds in each later one as 31 × result + hash, in argument
 * order. describe pairs semicolon-separated names with values by index.
 */
package io.github.evdatia.devicecanvas;

import java.util.Objects;

final class RecordHelper {
  private RecordHelper() {}

  @SuppressWarnings("unused")
  static int hash(Object a, Object b) {
    // Objects.hashCode gives 0 for null, so hash("a", null) is 97 × 31 + 0 = 3007.
    int result = Objects.hashCode(a);
    result = 31 * result + Objects.hashCode(b);
    return result;
  }

  @SuppressWarnings("unused")
  static int hash(Object a, Object b, Object c, Object d) {
    int result = Objects.hashCode(a);
    result = 31 * result + Objects.hashCode(b);
    result = 31 * result + Objects.hashCode(c);
    result = 31 * result + Objects.hashCode(d);
    return result;
  }

  @SuppressWarnings("unused")
  static int hash(Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
    int result = Objects.hashCode(a);
    result = 31 * result + Objects.hashCode(b);
    result = 31 * result + Objects.hashCode(c);
    result = 31 * result + Objects.hashCode(d);
    result = 31 * result + Objects.hashCode(e);
    result = 31 * result + Objects.hashCode(f);
    result = 31 * result + Objects.hashCode(g);
    return result;
  }

  static String describe(Object[] values, Class<?> type, String names) {
    // An empty names string gives no fields and "Foo[]"; values {1, "x"} with "id;name" on Foo
    // give "Foo[id=1, name=x]".
    String[] fields = names.length() == 0 ? new String[0] : names.split(";");
    StringBuilder result = new StringBuilder();
    result.append(type.getSimpleName()).append("[");
    for (int i = 0; i < fields.length; i++) {
      result.append(fields[i]).append("=").append(values[i]);
      if (i != fields.length - 1) result.append(", ");
    }
    return result.append("]").toString();
  }
}
