/*
 * Tests how ClientMetricsTelemetryReceiver handles client telemetry pushes that arrive through a
 * ClientTelemetryExporterPlugin. Each test adds a receiver to the plugin and builds OTLP
 * MetricsData. It wraps that data in a PushTelemetryRequest, calls exportMetrics with a fixed
 * client RequestContext, and then checks what reached the emitter. Most tests use a Mockito
 * emitter and capture each ClientExportableMetric, then flatten its resource attributes and
 * data-point attributes into maps for comparison. The whitelist test instead wires a real
 * TelemetryReporter and reads its self-metric counter. Together the tests cover the emit gate,
 * rejection of badly shaped or future-dated data, label renaming, placement, dropping and
 * exclusion, and whether data-point values survive unchanged.
 */
package io.confluent.telemetry.emitter;

import static io.confluent.telemetry.emitter.ClientLabels.METRICS_LABEL_KEYS;
import static io.confluent.telemetry.emitter.ClientLabels.RESOURCE_LABEL_KEYS;
import static org.apache.kafka.common.security.auth.KafkaPrincipal.ANONYMOUS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.telemetry.ConfluentTelemetryConfig;
import io.confluent.telemetry.Context;
import io.confluent.telemetry.MetricKey;
import io.confluent.telemetry.config.v2.SimpleNamedFilter;
import io.confluent.telemetry.config.v2.remote.RemoteConfiguration;
import io.confluent.telemetry.config.v2.remote.RemoteConfigurationResponse;
import io.confluent.telemetry.metrics.SinglePointMetric;
import io.confluent.telemetry.provider.ProviderRegistry;
import io.confluent.telemetry.reporter.MockProvider;
import io.confluent.telemetry.reporter.TelemetryReporter;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Gauge;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.MetricsData;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;
import io.opentelemetry.proto.resource.v1.Resource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.PushTelemetryRequestData;
import org.apache.kafka.common.metrics.CompoundStat;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.MetricsContext;
import org.apache.kafka.common.metrics.stats.Meter;
import org.apache.kafka.common.network.ClientInformation;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.requests.PushTelemetryRequest;
import org.apache.kafka.common.requests.RequestContext;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.telemetry.internals.ClientTelemetryUtils;
import org.apache.kafka.server.metrics.ClientTelemetryExporterPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.jupiter.api.Assertions;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class ClientMetricsTelemetryReceiverTest {

  private static final String APPLICATION_ID = "application-123456";
  private static final String APPLICATION_ID_KEY = "application_id";
  /**
   * Expected back as the label client_external.client.source.port, as the string "56078", because
   * requestContext() passes it as the client's port.
   */
  private static final int CLIENT_PORT = 56078;
  private static final String CLIENT_ID_VALUE = "producer-1";
  private static final String CLIENT_SOFTWARE_NAME = "apache-kafka-java";
  private static final String CLIENT_SOFTWARE_VERSION = "3.5.2";
  /**
   * Appears in WHITELISTED, so testWhiteListMetrics expects it to be counted.
   */
  private static final String METRIC_KEY_1 = "org.apache.kafka.producer.node.request.latency.avg";
  /**
   * Also appears in WHITELISTED, as the consumer connection creation rate, so it counts as a
   * second whitelisted export.
   */
  private static final String METRIC_KEY_2 = "org.apache.kafka.consumer.connection.creation.rate";
  /**
   * Absent from every alternative in WHITELISTED, so exporting it must leave the reporter's
   * exported-records total unchanged.
   */
  private static final String NOT_WHITELISTED_METRIC_KEY =
      "org.apache.kafka.producer.io.wait.time.ns.avg";
  /**
   * The three EXTRA_* names stand for labels the receiver must drop. EXTRA_BROKER_LABEL equals a
   * key in the broker label map built in setUp; the other two are attached to incoming resource
   * and data-point attributes.
   */
  private static final String EXTRA_RESOURCE_LABEL = "extra-resource-label";
  private static final String EXTRA_SCOPE_LABEL = "extra-scope-label";
  private static final String EXTRA_BROKER_LABEL = "extra-broker-label";
  /**
   * Sent as the resource attribute group_member_id. It is expected back as
   * client_external.group.member.id, or under its raw key when read through metric().
   */
  private static final String GROUP_MEMBER_ID = "group-member-1";
  private static final String TOPIC_NAME = "topic-1";
  private static final String TOPIC_KEY = "topic";
  private static final String PKC_VALUE = "pkc-123456";
  private static final String PROCESS_ID = "process-123456";
  private static final String PROCESS_ID_KEY = "process_id";
  private static final String THREAD_ID = "thread-123456";
  private static final String THREAD_ID_KEY = "thread_id";
  private static final String TASK_ID = "0_2";
  private static final String TASK_ID_KEY = "task_id";
  /**
   * Regex alternation over fully dot-escaped metric names, wrapped in one group. It is installed
   * as the single named filter in testWhiteListMetrics, so only names spelled out here count as
   * whitelisted.
   */
  private static final String WHITELISTED =
      "(org\\.apache\\.kafka\\.producer\\.connection\\.creation\\.rate"
          + "|org\\.apache\\.kafka\\.producer\\.node\\.request\\.latency\\.avg|"
          + "org\\.apache\\.kafka\\.producer\\.node\\.request\\.latency\\.max|"
          + "org\\.apache\\.kafka\\.producer\\.produce\\.throttle\\.time\\.avg|"
          + "org\\.apache\\.kafka\\.producer\\.produce\\.throttle\\.time\\.max|"
          + "org\\.apache\\.kafka\\.producer\\.record\\.queue\\.time\\.avg|"
          + "org\\.apache\\.kafka\\.producer\\.record\\.queue\\.time\\.max|"
          + "org\\.apache\\.kafka\\.producer\\.connection\\.creation\\.total|"
          + "org\\.apache\\.kafka\\.consumer\\.connection\\.creation\\.rate|"
          + "org\\.apache\\.kafka\\.consumer\\.connection\\.creation\\.total|"
          + "org\\.apache\\.kafka\\.consumer\\.node\\.request\\.latency\\.avg|"
          + "org\\.apache\\.kafka\\.consumer\\.node\\.request\\.latency\\.max|"
          + "org\\.apache\\.kafka\\.consumer\\.poll\\.idle\\.ratio\\.avg|"
          + "org\\.apache\\.kafka\\.consumer\\.coordinator\\.commit\\.latency\\.avg|"
          + "org\\.apache\\.kafka\\.consumer\\.coordinator\\.commit\\.latency\\.max|"
          + "org\\.apache\\.kafka\\.consumer\\.coordinator\\.assigned\\.partitions|"
          + "org\\.apache\\.kafka\\.consumer\\.coordinator\\.rebalance\\.latency\\.avg|"
          + "org\\.apache\\.kafka\\.consumer\\.coordinator\\.rebalance\\.latency\\.max|"
          + "org\\.apache\\.kafka\\.consumer\\.coordinator\\.rebalance\\.latency\\.total|"
          + "org\\.apache\\.kafka\\.consumer\\.fetch\\.manager\\.fetch\\.latency\\.avg|"
          + "org\\.apache\\.kafka\\.consumer\\.fetch\\.manager\\.fetch\\.latency\\.max|"
          // Kafka Streams runtime metrics
          + "org\\.apache\\.kafka\\.stream\\.client\\.state|"
          + "org\\.apache\\.kafka\\.stream\\.thread\\.thread\\.state|"
          + "org\\.apache\\.kafka\\.stream\\.processor\\.node\\.record\\.e2e\\.latency\\.max)";
  /**
   * Used twice: as the value of kafka.broker.id in the broker label maps, and as the connection id
   * string in requestContext(). Expected labels compare broker_id and kafka.broker.id against it.
   */
  private static final String BROKER_ID_VALUE = "1";

  /**
   * Random on each run, so expected labels use its toString() rather than a literal. The same id
   * is written into every PushTelemetryRequest by getPushTelemetryRequest.
   */
  private static final Uuid CLIENT_INSTANCE_ID = Uuid.randomUuid();

  private Context context = new Context("test-domain");

  /**
   * Mockito mocks return false for unstubbed boolean methods. Tests that expect emission therefore
   * stub both shouldEmitMetric and emitMetric.
   */
  private final TelemetryEmitter emitter = Mockito.mock(TelemetryEmitter.class);

  private ClientMetricsTelemetryReceiver telemetryReceiver;

  private ClientTelemetryExporterPlugin clientTelemetryExporterPlugin;

  @Before
  public void setUp() {
    // The broker label map holds one unrecognised key, extra-broker-label, beside the cluster id
    // and broker id. testExtraInputLabelsAreNotEmitted checks that this key never shows up. The
    // empty set means no labels are excluded.
    telemetryReceiver = new ClientMetricsTelemetryReceiver(
        emitter, context, Map.of(
        "kafka.physical_cluster_id", "pkc-123456",
        "extra-broker-label", "extra-broker-label-value",
        "kafka.broker.id", BROKER_ID_VALUE), Collections.emptySet());

    // A fresh plugin for each test, with receivers added inside the test. Each times(n) check
    // therefore counts calls from exactly the receivers that test added.
    clientTelemetryExporterPlugin = new ClientTelemetryExporterPlugin();
  }

  @Test
  public void testDontExportMetrics() throws IOException {
    clientTelemetryExporterPlugin.add(telemetryReceiver);
    // With shouldEmitMetric stubbed to false, emitMetric must never be reached, even for the
    // default payload that otherwise yields one emission.
    when(emitter.shouldEmitMetric(any())).thenReturn(false);
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(), 1000, Integer.MAX_VALUE);
    verify(emitter, never()).emitMetric(any(ClientExportableMetric.class));
  }

  @Test
  public void testExportMetrics() throws IOException {
    clientTelemetryExporterPlugin.add(telemetryReceiver);

    // The default payload holds one ResourceMetrics with one metric, so exactly one emitMetric
    // call is expected.
    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    // validate a single message gets emitted
    when(emitter.emitMetric(any(ClientExportableMetric.class))).thenReturn(true);
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));
  }

  @Test
  public void testExportMetricsWithMultipleMetricInScopeMetrics() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    // Capturing through the stub lets later tests read the ClientExportableMetric values that were
    // passed in. Here only the call count is checked.
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);
    MetricsData.Builder metricsDataBuilder = MetricsData.newBuilder();
    // One resource holding a single ScopeMetrics with two metrics, a Sum and a Gauge. Each metric
    // is expected to become its own emitted message, giving the times(2) below.
    metricsDataBuilder.addResourceMetrics(
      ResourceMetrics.newBuilder().setResource(
          Resource.newBuilder().addAttributes(
              KeyValue.newBuilder().setKey("group_member_id").setValue(
                  AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
              ).build()).build())
          .addScopeMetrics(ScopeMetrics.newBuilder()
              .addMetrics(
                  SinglePointMetric.cumulativeSum(
                    new MetricKey(
                        METRIC_KEY_1,
                        ImmutableMap.of(TOPIC_KEY, TOPIC_NAME)), 9999., Instant.now(), Instant.now()).metric().build())
              .addMetrics(
                  SinglePointMetric.gauge(
                      new MetricKey(
                          METRIC_KEY_2,
                          ImmutableMap.of(TOPIC_KEY, TOPIC_NAME + "-another")), 9999., Instant.now()).metric().build())));
    MetricsData metricsData = metricsDataBuilder.build();
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(metricsData), 1000, Integer.MAX_VALUE);
    // total of 2 messages are emitted
    verify(emitter, times(2)).emitMetric(any(ClientExportableMetric.class));
  }

  @Test
  public void testNoExportMetricsWithFutureTimestamps() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);
    // 3600 seconds puts both the start and sample times one hour ahead of the current clock. Both
    // metrics carry these times, and neither may be emitted even though shouldEmitMetric returns
    // true.
    Instant futureByOneHour = Instant.now().plusSeconds(3600L);
    MetricsData.Builder metricsDataBuilder = MetricsData.newBuilder();
    metricsDataBuilder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
            Resource.newBuilder().addAttributes(
                KeyValue.newBuilder().setKey("group_member_id").setValue(
                    AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
                ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.cumulativeSum(
                        new MetricKey(
                            METRIC_KEY_1,
                            ImmutableMap.of(TOPIC_KEY, TOPIC_NAME)), 9999., futureByOneHour, futureByOneHour).metric().build())
                .addMetrics(
                    SinglePointMetric.gauge(
                        new MetricKey(
                            METRIC_KEY_2,
                            ImmutableMap.of(TOPIC_KEY, TOPIC_NAME + "-another")), 9999., futureByOneHour).metric().build())));
    MetricsData metricsData = metricsDataBuilder.build();

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(metricsData), 1000, Integer.MAX_VALUE);
    // no message emitted
    verify(emitter, never()).emitMetric(any(ClientExportableMetric.class));
  }

  @Test
  public void testExportedMetricsLabels() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    // validate a single message gets emitted
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    ClientExportableMetric capturedArgument = argumentCaptor.getValue();

    // Collectors.toMap throws on a duplicate key. So if the same label sits at both resource and
    // data-point level, the test fails instead of one value silently winning.
    Map<String, String> allLabelsInExportedMetric =
        Stream.concat(
            extractResourceLevelLabels(capturedArgument.resourceMetrics())
                .entrySet().stream(),
            extractScopeLevelLabels(capturedArgument.resourceMetrics())
                .entrySet().stream()).collect(
                    Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    // Input attributes come back under new names: topic becomes tenant_topic, application_id
    // becomes stream.application.id, and the process, thread and task ids become
    // client_external.stream.*. The client id, principal, software name and version, address and
    // port come from requestContext(). verifyExtractedLabels also compares sizes, so no label
    // beyond these may appear.
    verifyExtractedLabels(
        ImmutableMap.<String, String>builder()
            .put("app", "client_external")
            .put("stream.application.id", APPLICATION_ID)
            .put("client_external.client.instance.id", CLIENT_INSTANCE_ID.toString())
            .put("physical_cluster_id", PKC_VALUE)
            .put("broker_id", "1")
            .put("kafka.broker.id", BROKER_ID_VALUE)
            .put("client_external.client.id", CLIENT_ID_VALUE)
            .put("tenant_topic", TOPIC_NAME)
            .put("client_external.principal", ANONYMOUS.getName())
            .put("client_software_name", CLIENT_SOFTWARE_NAME)
            .put("client_software_version", CLIENT_SOFTWARE_VERSION)
            .put("client_external.group.member.id", GROUP_MEMBER_ID)
            .put("client_external.client.source.address",
                InetAddress.getLocalHost().getHostAddress())
            .put("client_external.client.source.port", String.valueOf(CLIENT_PORT))
            .put("client_external.stream.process.id", PROCESS_ID)
            .put("client_external.stream.thread.id", THREAD_ID)
            .put("client_external.stream.task.id", TASK_ID)
            .build(), allLabelsInExportedMetric);
  }

  @Test
  public void testLabelsArePlacedAtRightLevels() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    // validate a single message gets emitted
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    ClientExportableMetric capturedArgument = argumentCaptor.getValue();
    // The two levels are read separately so each set of keys can be checked against its own
    // allowed set in ClientLabels.
    Map<String, String> resourceLabelsInExportedMetric =
        extractResourceLevelLabels(capturedArgument.resourceMetrics());
    Map<String, String> scopeLabelsInExportedMetric =
        extractScopeLevelLabels(capturedArgument.resourceMetrics());
    // verify labels has been placed at right levels
    Assertions.assertTrue(
        RESOURCE_LABEL_KEYS.containsAll(resourceLabelsInExportedMetric.keySet()));
    // containsAll passes as long as no key falls outside its allowed set. It does not require
    // every allowed key to be present.
    Assertions.assertTrue(METRICS_LABEL_KEYS.containsAll(scopeLabelsInExportedMetric.keySet()));
  }

  @Test
  public void testExportedMetricsLabelsWithMultipleMetricInScopeMetrics() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    MetricsData.Builder dataBuilder = MetricsData.newBuilder();
    // Two metrics in one scope carry topic-0 and topic-1, which lets the loop below match each
    // captured emission to its index.
    dataBuilder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
            Resource.newBuilder().addAttributes(
                KeyValue.newBuilder().setKey("group_member_id").setValue(
                    AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
                ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.cumulativeSum(
                        new MetricKey(
                            METRIC_KEY_1,
                            ImmutableMap.of(TOPIC_KEY, "topic-0")), 9999., Instant.now(), Instant.now()).metric().build())
                .addMetrics(
                    SinglePointMetric.gauge(
                        new MetricKey(METRIC_KEY_2,
                            ImmutableMap.of(TOPIC_KEY, "topic-1")), 9999., Instant.now()).metric().build())));

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(dataBuilder.build()), 1000, Integer.MAX_VALUE);
    verify(emitter, times(2)).emitMetric(any(ClientExportableMetric.class));

    // getAllValues returns captures in call order. The loop's expected tenant_topic of "topic-" +
    // idx therefore assumes emission follows the metric order in the scope.
    List<ClientExportableMetric> capturedArguments = argumentCaptor.getAllValues();
    for (int idx = 0; idx < capturedArguments.size(); idx++) {
      Map<String, String> resourceLabelsInExportedMetric =
          extractResourceLevelLabels(capturedArguments.get(idx).resourceMetrics());
      Map<String, String> scopeLabelsInExportedMetric =
          extractScopeLevelLabels(capturedArguments.get(idx).resourceMetrics());
      Map<String, String> allLabelsInExportedMetric =
          Stream.concat(
              resourceLabelsInExportedMetric.entrySet().stream(),
              scopeLabelsInExportedMetric.entrySet().stream()
          ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

      // verify labels has been placed at right levels
      verifyExtractedLabels(
          ImmutableMap.<String, String>builder()
              .put("app", "client_external")
              .put("client_external.client.instance.id", CLIENT_INSTANCE_ID.toString())
              .put("physical_cluster_id", PKC_VALUE)
              .put("broker_id", "1")
              .put("kafka.broker.id", BROKER_ID_VALUE)
              .put("client_external.client.id", CLIENT_ID_VALUE)
              .put("tenant_topic", "topic-" + idx)
              .put("client_external.principal", ANONYMOUS.getName())
              .put("client_software_name", CLIENT_SOFTWARE_NAME)
              .put("client_software_version", CLIENT_SOFTWARE_VERSION)
              .put("client_external.group.member.id", GROUP_MEMBER_ID)
              .put("client_external.client.source.address",
                  InetAddress.getLocalHost().getHostAddress())
              .put("client_external.client.source.port", String.valueOf(CLIENT_PORT))
              .build(),  allLabelsInExportedMetric);
      Assertions.assertTrue(
          RESOURCE_LABEL_KEYS.containsAll(resourceLabelsInExportedMetric.keySet()));
      Assertions.assertTrue(METRICS_LABEL_KEYS.containsAll(scopeLabelsInExportedMetric.keySet()));
    }
  }

  @Test
  public void testExtraInputLabelsAreNotEmitted() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    // validate a single message gets emitted
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    MetricsData.Builder metricsDataBuilder = MetricsData.newBuilder();
    // Three unknown labels are in play: EXTRA_RESOURCE_LABEL on the resource, EXTRA_SCOPE_LABEL on
    // the data point, and extra-broker-label from the setUp broker map. Known labels such as
    // client_rack and node_id sit beside them so a real metric is still emitted.
    metricsDataBuilder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
            Resource.newBuilder()
                .addAttributes(
                    KeyValue.newBuilder().setKey("client_rack").setValue(
                        AnyValue.newBuilder().setStringValue("us-east-1").build()
                    ).build())
                .addAttributes(
                    KeyValue.newBuilder().setKey(EXTRA_RESOURCE_LABEL).setValue(
                        AnyValue.newBuilder().setStringValue(EXTRA_RESOURCE_LABEL + "-value").build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.gauge(
                        new MetricKey(
                            METRIC_KEY_2,
                            ImmutableMap.of("node_id", "node-1", EXTRA_SCOPE_LABEL,
                                EXTRA_SCOPE_LABEL + "-value")), 1L, Instant.now()).metric().build()))
    );

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(metricsDataBuilder.build()), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));
    ClientExportableMetric capturedArgument = argumentCaptor.getValue();
    Map<String, String> resourceLabelsInExportedMetric =
        extractResourceLevelLabels(capturedArgument.resourceMetrics());
    Map<String, String> scopeLabelsInExportedMetric =
        extractScopeLevelLabels(capturedArgument.resourceMetrics());
    // Each unknown name is checked at both levels, so moving it from one level to the other would
    // still fail.
    Assertions.assertTrue(Stream.of(EXTRA_BROKER_LABEL,
        EXTRA_RESOURCE_LABEL, EXTRA_SCOPE_LABEL).noneMatch(
        resourceLabelsInExportedMetric::containsKey));
    Assertions.assertTrue(Stream.of(EXTRA_BROKER_LABEL,
        EXTRA_RESOURCE_LABEL, EXTRA_SCOPE_LABEL).noneMatch(
        scopeLabelsInExportedMetric::containsKey));
  }

  @Test
  public void testExportedMultipleMetricsLabels() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    MetricsData.Builder metricsDataBuilder = MetricsData.newBuilder();
    // Two separate ResourceMetrics, each with one metric and different resource and data-point
    // attributes. They are expected to yield two emissions whose labels do not leak into each
    // other.
    metricsDataBuilder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("group_member_id").setValue(
                        AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.cumulativeSum(
                        new MetricKey(
                            METRIC_KEY_1,
                          Map.of(TOPIC_KEY, TOPIC_NAME,
                              PROCESS_ID_KEY, PROCESS_ID)), 9999., Instant.now(), Instant.now()).metric().build()))
    );

    metricsDataBuilder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("client_rack").setValue(
                        AnyValue.newBuilder().setStringValue("us-east-1").build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.gauge(
                        new MetricKey(
                            METRIC_KEY_2,
                          Map.of("node_id", "node-1",
                              THREAD_ID_KEY, THREAD_ID)), 1L, Instant.now()).metric().build()))
    );

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(metricsDataBuilder.build()), 1000, Integer.MAX_VALUE);
    verify(emitter, times(2)).emitMetric(any(ClientExportableMetric.class));
    // Index 0 is the group-member resource and index 1 is the client_rack resource, which relies
    // on emission following resource order.
    List<ClientExportableMetric> capturedArgument = argumentCaptor.getAllValues();
    Assertions.assertEquals(2, capturedArgument.size());
    // Labels shared by both emissions come from the request context and broker map. Each expected
    // map below adds only the labels its own input carries.
    Map<String, String> expectedCommonLabels = ImmutableMap.<String, String>builder()
        .put("app", "client_external")
        .put("client_external.client.instance.id", CLIENT_INSTANCE_ID.toString())
        .put("physical_cluster_id", PKC_VALUE)
        .put("broker_id", BROKER_ID_VALUE)
        .put("kafka.broker.id", BROKER_ID_VALUE)
        .put("client_external.client.id", CLIENT_ID_VALUE)
        .put("client_external.principal", ANONYMOUS.getName())
        .put("client_software_name", CLIENT_SOFTWARE_NAME)
        .put("client_software_version", CLIENT_SOFTWARE_VERSION)
        .put("client_external.client.source.address",
            InetAddress.getLocalHost().getHostAddress())
        .put("client_external.client.source.port", String.valueOf(CLIENT_PORT))
        .build();
    Map<String, String> allLabelsInExportedMetric =
        Stream.concat(
            extractResourceLevelLabels(capturedArgument.get(0).resourceMetrics())
                .entrySet().stream(),
            extractScopeLevelLabels(capturedArgument.get(0).resourceMetrics())
                .entrySet().stream()).collect(
            Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    Map<String, String> expectedLabels = ImmutableMap.<String, String>builder()
        .putAll(expectedCommonLabels)
        .put("client_external.group.member.id", GROUP_MEMBER_ID)
        .put("tenant_topic", TOPIC_NAME)
        .put("client_external.stream.process.id", PROCESS_ID)
        .build();
    // first metric is verified
    verifyExtractedLabels(expectedLabels, allLabelsInExportedMetric);
    allLabelsInExportedMetric =
        Stream.concat(
            extractResourceLevelLabels(capturedArgument.get(1).resourceMetrics())
                .entrySet().stream(),
            extractScopeLevelLabels(capturedArgument.get(1).resourceMetrics())
                .entrySet().stream()).collect(
            Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    // client_rack, node_id and thread_id from the second resource come back as
    // client_external.client.rack, client_external.node.id and client_external.stream.thread.id.
    expectedLabels = ImmutableMap.<String, String>builder()
        .putAll(expectedCommonLabels)
        .put("client_external.client.rack", "us-east-1")
        .put("client_external.node.id", "node-1")
        .put("client_external.stream.thread.id", THREAD_ID)
        .build();
    // second metric is verified
    verifyExtractedLabels(expectedLabels, allLabelsInExportedMetric);
  }

  @Test
  public void testMetricsDataPointsAreConsistent() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    // validate a single message gets emitted
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);
    // The same MetricsData instance is kept so its data point can be compared with what was
    // emitted.
    MetricsData originalMetricsData = getMetricsData();
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(originalMetricsData), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    ClientExportableMetric capturedArgument = argumentCaptor.getValue();
    // Attributes are cleared on both sides because the receiver rewrites labels. What remains, the
    // value and timestamps, must match exactly. Both sides read getSum(), so the emitted metric
    // must still be a Sum.
    NumberDataPoint datapointWithoutAtributes = originalMetricsData.getResourceMetrics(0)
        .getScopeMetrics(0).getMetrics(0).getSum().getDataPoints(0).toBuilder()
        .clearAttributes().build();
    NumberDataPoint actualDatapointWithoutAtributes = capturedArgument.resourceMetrics()
        .getScopeMetrics(0).getMetrics(0).getSum().getDataPoints(0).toBuilder()
        .clearAttributes().build();
    Assertions.assertEquals(datapointWithoutAtributes, actualDatapointWithoutAtributes);
  }

  @Test
  public void testInvalidMetricData() throws IOException {
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    // data is valid
    MetricsData.Builder builder = MetricsData.newBuilder();
    builder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("group_member_id").setValue(
                        AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.cumulativeSum(
                        new MetricKey(
                            METRIC_KEY_1,
                          ImmutableMap.of(TOPIC_KEY, TOPIC_NAME)), 9999., Instant.now(), Instant.now()).metric().build()))
    );

    // Mockito's verify counts every call since the test began. The expected counts in this test
    // therefore run 1, 1, 1, 2 across the four exports.
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(builder.build()), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    // resource with more than one scopeMetrics is invalid
    builder = MetricsData.newBuilder();
    // Same resource as before, but with two ScopeMetrics entries. The count staying at 1 shows
    // that neither metric was emitted.
    builder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("group_member_id").setValue(
                        AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.cumulativeSum(
                        new MetricKey(
                            METRIC_KEY_1,
                          ImmutableMap.of(TOPIC_KEY, TOPIC_NAME)), 9999., Instant.now(), Instant.now()).metric().build()))
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.cumulativeSum(
                        new MetricKey(
                            METRIC_KEY_2,
                          ImmutableMap.of(TOPIC_KEY, TOPIC_NAME)), 9999., Instant.now(), Instant.now()).metric().build()))
    );

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(builder.build()), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    // metric with invalid timestamp ranges is invalid
    builder = MetricsData.newBuilder();
    builder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("group_member_id").setValue(
                        AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    Metric.newBuilder()
                        .setName(METRIC_KEY_2)
                        .setGauge(
                        Gauge.newBuilder()
                            .addDataPoints(NumberDataPoint.newBuilder()
                                .setAsDouble(Double.MIN_VALUE)
                                .setStartTimeUnixNano(Long.MAX_VALUE).build())
                            .addDataPoints(NumberDataPoint.newBuilder()
                                .setAsDouble(Double.MAX_VALUE)
                                .setStartTimeUnixNano(Long.MIN_VALUE).build())
                            .build())
                        .build()))

    );

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(builder.build()), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    // valid data is emitted again
    builder = MetricsData.newBuilder();
    // A well-formed payload after the rejected ones must still be emitted, which takes the
    // cumulative count to 2. So earlier rejections leave the receiver able to accept later data.
    builder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("group_member_id").setValue(
                        AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID).build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.cumulativeSum(
                        new MetricKey(
                            METRIC_KEY_2,
                          ImmutableMap.of(TOPIC_KEY, TOPIC_NAME)), 9999., Instant.now(), Instant.now()).metric().build()))
    );

    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(builder.build()), 1000, Integer.MAX_VALUE);
    verify(emitter, times(2)).emitMetric(any(ClientExportableMetric.class));
  }

  @Test
  public void testWhiteListMetrics() throws IOException {

    // Uses a real reporter rather than the mock, so the count comes from the reporter's own
    // exported-records sensor and not from verify.
    TelemetryReporter reporter = new TelemetryReporter();
    // Registers MockProvider under "mock". The namespace given to the KafkaMetricsContext below is
    // also "mock", and resource.type is MOCK.
    ProviderRegistry.registerProvider(
        "mock",
        MockProvider.class.getCanonicalName()
    );

    MetricsContext ctxWithCluster = new KafkaMetricsContext("mock",
        ImmutableMap.of(
            "resource.type", "MOCK",
            "resource.cluster.id", "foo",
            "resource.version", "v1"
        )
    );

    // Enables the exporter named _confluent. contextChange must come after configure, so the
    // emitter fetched below comes from a reporter that is both configured and bound to a context.
    reporter.configure(
        Map.of(
            ConfluentTelemetryConfig.exporterPrefixForName("_confluent") + "enabled", "true"
        )
    );
    reporter.contextChange(ctxWithCluster);

    TelemetryEmitter emitter = (TelemetryEmitter) reporter.emitter();

    // create test remote configuration response
    String expectedSchemaVersion = "dummy-checksum";
    // One named filter, testfilter, holding the WHITELISTED regex, and its name listed in the
    // second set. The other three sets are left empty.
    RemoteConfigurationResponse remoteConf = new RemoteConfigurationResponse(
        expectedSchemaVersion,
        new RemoteConfiguration(
            ImmutableSet.of(
                new SimpleNamedFilter(
                    "testfilter",
                    WHITELISTED
                )
            ),
            ImmutableSet.of("testfilter"),
            Collections.emptySet(),
            Collections.emptySet(),
            Collections.emptySet()
        )
    );

    // Applying the remote configuration before any export means every export below is judged
    // against WHITELISTED.
    reporter.onRemoteConfigurationReceived(remoteConf.getConfig());

    // Replaces the setUp receiver with one on the real emitter, with no broker labels and no
    // exclusions. Only this receiver is added to the plugin.
    telemetryReceiver = new ClientMetricsTelemetryReceiver(emitter, context,
        Collections.emptyMap(), Collections.emptySet());

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    // The exported-records total must start at 0.0, so the increments below can be compared
    // against exact values.
    Assertions.assertTrue(extractMetricValue(reporter.getSelfMetrics()) == 0.0);

    // metric matching whitelisted rule
    MetricsData.Builder builder = MetricsData.newBuilder();
    builder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("client_rack").setValue(
                        AnyValue.newBuilder().setStringValue("us-east-1").build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.gauge(
                        new MetricKey(
                            METRIC_KEY_1,
                          ImmutableMap.of("node_id", "node-1",
                              EXTRA_SCOPE_LABEL, EXTRA_SCOPE_LABEL + "-value")), 1L, Instant.now()).metric().build()))
    );

    // METRIC_KEY_1 matches WHITELISTED, so one record is counted and the total becomes 1.0.
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(builder.build()), 1000, Integer.MAX_VALUE);
    Assertions.assertTrue(extractMetricValue(reporter.getSelfMetrics()) == 1.0);

    // another metric matching whitelisted rule
    builder = MetricsData.newBuilder();
    builder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("client_rack").setValue(
                        AnyValue.newBuilder().setStringValue("us-east-1").build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.gauge(
                        new MetricKey(
                            METRIC_KEY_2,
                          ImmutableMap.of("node_id", "node-1",
                              EXTRA_SCOPE_LABEL, EXTRA_SCOPE_LABEL + "-value")), 1L, Instant.now()).metric().build()))
    );

    // METRIC_KEY_2 also matches, so the total becomes 2.0.
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(builder.build()), 1000, Integer.MAX_VALUE);
    Assertions.assertTrue(extractMetricValue(reporter.getSelfMetrics()) == 2.0);

    // a metric not matching whitelisted rule
    builder = MetricsData.newBuilder();
    builder.addResourceMetrics(
        ResourceMetrics.newBuilder().setResource(
                Resource.newBuilder().addAttributes(
                    KeyValue.newBuilder().setKey("client_rack").setValue(
                        AnyValue.newBuilder().setStringValue("us-east-1").build()
                    ).build()).build())
            .addScopeMetrics(ScopeMetrics.newBuilder()
                .addMetrics(
                    SinglePointMetric.gauge(
                        new MetricKey(
                            NOT_WHITELISTED_METRIC_KEY,
                          ImmutableMap.of("node_id", "node-1",
                              EXTRA_SCOPE_LABEL, EXTRA_SCOPE_LABEL + "-value")), 1L, Instant.now()).metric().build()))
    );

    // NOT_WHITELISTED_METRIC_KEY matches no alternative in the regex, so the total stays at 2.0.
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(builder.build()), 1000, Integer.MAX_VALUE);
    // total count still remains 2
    Assertions.assertTrue(extractMetricValue(reporter.getSelfMetrics()) == 2.0);
  }

  @Test
  public void testGetMetricWithoutExcludedLabels() throws IOException {
    // Given: No excluded labels
    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    clientTelemetryExporterPlugin.add(telemetryReceiver);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    // When: Exporting metrics with normal labels
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    // Then: All labels should be present
    ClientExportableMetric capturedMetric = argumentCaptor.getValue();
    // metric() gives labels in a different form from resourceMetrics(). Input attributes keep raw
    // keys such as topic, group_member_id and application_id, next to client_external.* and broker
    // labels.
    Metric metric = capturedMetric.metric();

    Map<String, String> allLabels = extractLabelsFromMetric(metric);

    // Verify all expected labels are present
    Map<String, String> expectedLabels = ImmutableMap.<String, String>builder()
        .put("app", "client_external")
        .put("process_id", PROCESS_ID)
        .put("client_external.principal", ANONYMOUS.getName())
        .put("physical_cluster_id", PKC_VALUE)
        .put("broker_id", "1")
        .put("client_external.client.instance.id", CLIENT_INSTANCE_ID.toString())
        .put("client_external.client.source.address", InetAddress.getLocalHost().getHostAddress())
        .put("client_external.client.id", CLIENT_ID_VALUE)
        .put("client_software_version", CLIENT_SOFTWARE_VERSION)
        .put("thread_id", THREAD_ID)
        .put("task_id", TASK_ID)
        .put("client_external.client.source.port", String.valueOf(CLIENT_PORT))
        .put("topic", TOPIC_NAME)
        .put("kafka.broker.id", BROKER_ID_VALUE)
        .put("group_member_id", GROUP_MEMBER_ID)
        .put("client_software_name", CLIENT_SOFTWARE_NAME)
        .put("application_id", APPLICATION_ID)
        .build();

    // With the exclusion set empty, all 17 labels must be present, including the raw process_id,
    // thread_id and task_id.
    verifyExtractedLabels(expectedLabels, allLabels);
  }

  @Test
  public void testGetMetricWithExcludedLabels() throws IOException {
    // Given: Excluded labels configured
    Set<String> excludedLabels = ImmutableSet.of(
        "client_external.client.source.address", THREAD_ID_KEY, PROCESS_ID_KEY, TASK_ID_KEY);
    // The exclusion set mixes one derived key, client_external.client.source.address, with three
    // raw input keys. This receiver's broker map also leaves out extra-broker-label.
    ClientMetricsTelemetryReceiver receiverWithExclusions = new ClientMetricsTelemetryReceiver(
        emitter, context, Map.of(
        "kafka.physical_cluster_id", "pkc-123456",
        "kafka.broker.id", BROKER_ID_VALUE
    ), excludedLabels);

    ArgumentCaptor<ClientExportableMetric> argumentCaptor =
        ArgumentCaptor.forClass(ClientExportableMetric.class);

    // Only receiverWithExclusions is added; the setUp receiver is not. The single default metric
    // therefore gives exactly one emission.
    clientTelemetryExporterPlugin.add(receiverWithExclusions);

    when(emitter.shouldEmitMetric(any())).thenReturn(true);
    when(emitter.emitMetric(argumentCaptor.capture())).thenReturn(true);

    // When: Exporting metrics with excluded labels
    clientTelemetryExporterPlugin.exportMetrics(requestContext(), payload(), 1000, Integer.MAX_VALUE);
    verify(emitter, times(1)).emitMetric(any(ClientExportableMetric.class));

    // Then: Excluded labels should not be present
    ClientExportableMetric capturedMetric = argumentCaptor.getValue();
    Metric metric = capturedMetric.metric();

    Map<String, String> allLabels = extractLabelsFromMetric(metric);

    // Verify excluded labels are not present
    for (String excludedLabel : excludedLabels) {
      // Absence is checked key by key before the exact-match check below, so a failure names the
      // excluded label that leaked.
      Assertions.assertFalse(allLabels.containsKey(excludedLabel),
          "Excluded label " + excludedLabel + " should not be present");
    }

    // Verify non-excluded labels are present
    Map<String, String> expectedLabels = ImmutableMap.<String, String>builder()
        .put("app", "client_external")
        .put("application_id", APPLICATION_ID)
        .put("client_external.principal", ANONYMOUS.getName())
        .put("physical_cluster_id", PKC_VALUE)
        .put("broker_id", "1")
        .put("client_external.client.instance.id", CLIENT_INSTANCE_ID.toString())
        .put("client_external.client.id", CLIENT_ID_VALUE)
        .put("client_software_version", CLIENT_SOFTWARE_VERSION)
        .put("client_external.client.source.port", String.valueOf(CLIENT_PORT))
        .put("topic", TOPIC_NAME)
        .put("kafka.broker.id", BROKER_ID_VALUE)
        .put("group_member_id", GROUP_MEMBER_ID)
        .put("client_software_name", CLIENT_SOFTWARE_NAME)
        .build();

    verifyExtractedLabels(expectedLabels, allLabels);
  }

  private double extractMetricValue(Metrics metrics) {
    // Takes the first stat of the exported-records sensor and casts it to Meter. It then takes
    // that meter's first NamedMeasurable, reading the count through its toString() rather than a
    // getter.
    Meter meter = (Meter) metrics.sensor("exported-records").stats().get(0);
    String sumKeyValueString = ((CompoundStat.NamedMeasurable) meter.stats().get(0)).stat().toString();
    // Keeps the text between the first '=' and the final character. For a string such as
    // X(total=2.0), that gives 2.0. Any other shape breaks parseDouble.
    String totalString = sumKeyValueString.substring(
        sumKeyValueString.indexOf('=') + 1,
        sumKeyValueString.length() - 1);
    return Double.parseDouble(totalString);
  }

  /**
   * Every value is read with getStringValue, so a non-string attribute is recorded with the
   * protobuf default for an unset string. A repeated key keeps its last value.
   */
  private static Map<String, String> extractResourceLevelLabels(ResourceMetrics resourceMetrics) {
    Map<String, String> resourceLabelsInMetricData = new HashMap<>();
    List<KeyValue> resourceAttibuteList = resourceMetrics.getResource().getAttributesList();
    for (KeyValue keyValue : resourceAttibuteList) {
      resourceLabelsInMetricData.put(keyValue.getKey(), keyValue.getValue().getStringValue());
    }
    return resourceLabelsInMetricData;
  }

  /**
   * Merges attributes from every data point of every metric in every scope into one map. A key
   * repeated across points or metrics keeps the last value seen.
   */
  private static Map<String, String> extractScopeLevelLabels(ResourceMetrics resourceMetrics) {
    Map<String, String> scopeLabelsInMetricData = new HashMap<>();
    List<ScopeMetrics> scopeMetricsList = resourceMetrics.getScopeMetricsList();
    for (ScopeMetrics scopeMetrics : scopeMetricsList) {
      List<Metric> metricsList = scopeMetrics.getMetricsList();
      for (Metric metric : metricsList) {
        List<NumberDataPoint> dataPoints = null;
        // Any case other than SUM is read as a gauge. For a metric that is neither, getGauge
        // returns an empty default, so it adds nothing.
        if (metric.getDataCase() == Metric.DataCase.SUM) {
          dataPoints = metric.getSum().getDataPointsList();
        } else {
          dataPoints = metric.getGauge().getDataPointsList();
        }
        for (NumberDataPoint dataPoint : dataPoints) {
          List<KeyValue> attributesList = dataPoint.getAttributesList();
          for (KeyValue keyValue : attributesList) {
            scopeLabelsInMetricData.put(keyValue.getKey(), keyValue.getValue().getStringValue());
          }
        }
      }
    }

    return scopeLabelsInMetricData;
  }

  /**
   * Verifies the extracted labels.
   *
   * @param expectedLabels A map of expected labels.
   * @param actualLabels A map of actual labels.
   */
  private void verifyExtractedLabels(
      Map<String, String> expectedLabels, Map<String, String> actualLabels) {
    // Equal sizes, plus every expected key present with an equal value, means the actual map has
    // exactly the expected keys. An extra label fails the size check.
    Assertions.assertEquals(expectedLabels.size(), actualLabels.size());
    for (Map.Entry<String, String> entry : expectedLabels.entrySet()) {
      Assertions.assertTrue(
          actualLabels.containsKey(entry.getKey()), "Key " + entry.getKey() + " not found in labels");
      Assertions.assertEquals(
          entry.getValue(), actualLabels.get(entry.getKey()),
          "Value for key " + entry.getKey() + " does not match");
    }
  }

  private static RequestContext requestContext() throws UnknownHostException {
    // The header is for PUSH_TELEMETRY version 0, carrying the client id, with correlation id 0.
    // The peer is the local host on CLIENT_PORT, the principal is ANONYMOUS over PLAINTEXT, and
    // ClientInformation supplies the software name and version. Expected labels derive the address
    // with the same InetAddress.getLocalHost() call.
    return new RequestContext(
        new RequestHeader(ApiKeys.PUSH_TELEMETRY, (short) 0, CLIENT_ID_VALUE, 0),
        BROKER_ID_VALUE,
        InetAddress.getLocalHost(),
        Optional.of(CLIENT_PORT),
        ANONYMOUS,
        ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT),
        SecurityProtocol.PLAINTEXT,
        new ClientInformation(CLIENT_SOFTWARE_NAME, CLIENT_SOFTWARE_VERSION),
        null,
        false,
        Optional.empty());
  }

  private PushTelemetryRequest payload() throws IOException {
    // The default payload, built fresh on each call so its timestamps come from Instant.now() at
    // that moment.
    return payload(getMetricsData());
  }

  private PushTelemetryRequest payload(MetricsData metricsData) throws IOException {
    return getPushTelemetryRequest(metricsData, CompressionType.NONE);
  }

  private PushTelemetryRequest getPushTelemetryRequest(MetricsData metricsData,
      CompressionType compressionType) throws IOException {
    // The MetricsData is serialized, and compressed if compressionType calls for it, into the
    // buffer sent as the request's metrics bytes. The same compression id is written into the
    // request, which tells the reader how to decode those bytes.
    final ByteBuffer buffer = ClientTelemetryUtils.compress(metricsData, compressionType);

    // Every request carries the same CLIENT_INSTANCE_ID, which is why expected labels can include
    // client_external.client.instance.id.
    return new PushTelemetryRequest.Builder(
        new PushTelemetryRequestData()
            .setClientInstanceId(CLIENT_INSTANCE_ID)
            .setMetrics(buffer)
            .setCompressionType(compressionType.id))
        .build();
  }

  /**
   * Yields one ResourceMetrics per metric in metricsList. With the single metric added here, that
   * is exactly one resource, one scope and one data point, so each default export gives one
   * emission.
   */
  private MetricsData getMetricsData() {
    List<Metric> metricsList = new ArrayList<>();

    // A cumulative sum whose single data point carries five attributes: topic, process_id,
    // thread_id, task_id and application_id. The start time and sample time are both the current
    // instant.
    metricsList.add(SinglePointMetric.cumulativeSum(
            new MetricKey(
                METRIC_KEY_1,
                Map.of(TOPIC_KEY, TOPIC_NAME,
                    PROCESS_ID_KEY, PROCESS_ID,
                    THREAD_ID_KEY, THREAD_ID,
                    TASK_ID_KEY, TASK_ID,
                    APPLICATION_ID_KEY, APPLICATION_ID)), 9999., Instant.now(), Instant.now()).metric()
        .build());

    MetricsData.Builder dataBuilder = MetricsData.newBuilder();
    for (Metric metric : metricsList) {
      // Each resource carries the group_member_id attribute. That is why expectations built on the
      // default payload always include the group member label.
      dataBuilder.addResourceMetrics(
          ResourceMetrics.newBuilder().setResource(
                  Resource.newBuilder().addAttributes(
                          KeyValue.newBuilder()
                              .setKey("group_member_id")
                              .setValue(
                                  AnyValue.newBuilder().setStringValue(GROUP_MEMBER_ID)
                                      .build()
                              )
                              .build()
                      )
                      .build())
              .addScopeMetrics(ScopeMetrics.newBuilder().addMetrics(metric)));
    }
    return dataBuilder.build();
  }

  private static Map<String, String> extractLabelsFromMetric(Metric metric) {
    Map<String, String> labels = new HashMap<>();

    List<NumberDataPoint> dataPoints;
    // Only SUM and GAUGE data points are read. Any other data case returns the empty map at once.
    switch (metric.getDataCase()) {
      case SUM:
        dataPoints = metric.getSum().getDataPointsList();
        break;
      case GAUGE:
        dataPoints = metric.getGauge().getDataPointsList();
        break;
      default:
        return labels;
    }

    for (NumberDataPoint dataPoint : dataPoints) {
      for (KeyValue attribute : dataPoint.getAttributesList()) {
        // Attributes without a string value are skipped, so only string labels take part in the
        // comparisons.
        if (attribute.getValue().hasStringValue()) {
          labels.put(attribute.getKey(), attribute.getValue().getStringValue());
        }
      }
    }

    return labels;
  }

}
