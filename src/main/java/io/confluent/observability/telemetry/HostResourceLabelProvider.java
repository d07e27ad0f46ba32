/*
 * Produces the "host.hostname" resource label. It uses the HOSTNAME environment variable first and
 * falls back to the local host's canonical name, returning an empty map when neither gives a
 * value.
 */
package io.confluent.observability.telemetry;

import io.confluent.shaded.com.google.common.annotations.VisibleForTesting;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;

public class HostResourceLabelProvider implements ResourceLabelProvider {

  public static final String NAMESPACE = "host";
  public static final String KEY_HOSTNAME = NAMESPACE + ".hostname";

  private final Map<String, String> environment;

  public HostResourceLabelProvider() {
    this(System.getenv());
  }

  @VisibleForTesting
  HostResourceLabelProvider(Map<String, String> environment) {
    this.environment = environment;
  }

  @Override
  public Map<String, String> getLabels() {
    String hostname = environment.get("HOSTNAME");
    // Only a missing key triggers the lookup. A failed lookup is swallowed and leaves hostname
    // null, which leads to the empty map below.
    if (hostname == null) {
      try {
        hostname = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {}
    }
    if (hostname != null) {
      return Collections.singletonMap(KEY_HOSTNAME, hostname);
    }
    return Collections.emptyMap();
  }


}
