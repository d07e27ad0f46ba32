/*
 * Checks that the host label provider prefers a HOSTNAME entry in the map it is given over the
 * local host's canonical name, and that the KAFKA resource type renders as "kafka" and prefixes
 * label keys with "kafka.".
 */
package io.confluent.observability.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ResourceLabelsTest {

  @Test
  void hostnameFromTheEnvironmentWinsOverTheLocalHost() throws Exception {
    assertEquals(Map.of("host.hostname", "from-env"),
        new HostResourceLabelProvider(Map.of("HOSTNAME", "from-env")).getLabels());
    assertEquals(Map.of("host.hostname", InetAddress.getLocalHost().getCanonicalHostName()),
        new HostResourceLabelProvider(Map.of()).getLabels());
  }

  @Test
  void kafkaResourceTypeNamesAndPrefixesLabels() {
    assertEquals("kafka", TelemetryResourceType.KAFKA.toCanonicalString());
    assertEquals("kafka.id", TelemetryResourceType.KAFKA.prefixLabel("id"));
  }
}
