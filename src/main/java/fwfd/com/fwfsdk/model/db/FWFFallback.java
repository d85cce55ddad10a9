/*
 * Immutable pair of a fallback type and a value. The value is typed Object, so one class can carry
 * a variation of any type.
 */
package fwfd.com.fwfsdk.model.db;

/**
 * What a caller gets when a variation can't be fetched: the last stored variation (FROM_DB, with
 * the value as a second choice) or the value itself (FROM_VALUE).
 */
public class FWFFallback {

  public enum FallbackTypes {
    FROM_DB,
    FROM_VALUE
  }

  private final FallbackTypes type;
  private final Object value;

  public FWFFallback(FallbackTypes type, Object value) {
    this.type = type;
    this.value = value;
  }

  public FallbackTypes getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }
}
