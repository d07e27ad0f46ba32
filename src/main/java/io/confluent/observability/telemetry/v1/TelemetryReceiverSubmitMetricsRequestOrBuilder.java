package io.confluent.observability.telemetry.v1;

import io.confluent.shaded.com.google.protobuf.MessageOrBuilder;
import io.confluent.shaded.io.opencensus.proto.metrics.v1.Metric;
import io.confluent.shaded.io.opencensus.proto.metrics.v1.MetricOrBuilder;

import java.util.List;

/**
 * A read-only view shared by the request message and its builder, so code can read either without
 * building.
 */
public interface TelemetryReceiverSubmitMetricsRequestOrBuilder extends
    MessageOrBuilder {

  List<TelemetrySubmitter> getSubmitterLineageList();

  /**
   * The index must be between 0 and getSubmitterLineageCount() - 1.
   */
  TelemetrySubmitter getSubmitterLineage(int index);

  int getSubmitterLineageCount();

  /**
   * The elements may be messages or live builders, depending on which object implements this view.
   */
  List<? extends TelemetrySubmitterOrBuilder>
  getSubmitterLineageOrBuilderList();

  TelemetrySubmitterOrBuilder getSubmitterLineageOrBuilder(
      int index);

  /**
   * <pre>
   * Metrics included in this request.
   * </pre>
   */
  List<Metric>
  getMetricsList();

  /**
   * <pre>
   * Metrics included in this request.
   * </pre>
   */
  Metric getMetrics(int index);

  /**
   * <pre>
   * Metrics included in this request.
   * </pre>
   */
  int getMetricsCount();

  /**
   * <pre>
   * Metrics included in this request.
   * </pre>
   */
  List<? extends MetricOrBuilder>
  getMetricsOrBuilderList();

  /**
   * <pre>
   * Metrics included in this request.
   * </pre>
   */
  MetricOrBuilder getMetricsOrBuilder(
      int index);
}
