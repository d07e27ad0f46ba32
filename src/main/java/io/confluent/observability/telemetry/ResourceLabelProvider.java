/*
 * Supplies resource labels as a map from label name to value.
 */
package io.confluent.observability.telemetry;

import java.util.Map;

public interface ResourceLabelProvider {

  Map<String,String> getLabels();

}
