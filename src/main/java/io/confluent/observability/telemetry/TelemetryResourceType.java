package io.confluent.observability.telemetry;

import java.util.Locale;

/**
 * Types of telemetry resources that can be associated with an otlp resource.
 */
public enum TelemetryResourceType {
  KAFKA;

  public String toCanonicalString() {
    // Locale.ENGLISH keeps the result independent of the default locale: KAFKA gives "kafka".
    return name().toLowerCase(Locale.ENGLISH);
  }

  public String prefixLabel(String label) {
    // For example, "id" becomes "kafka.id".
    return toCanonicalString() + "." + label;
  }

}
