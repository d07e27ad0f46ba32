/*
 * Tests TelemetryHttpClient against a RecordingReceiver on loopback. The cases are compression and
 * headers for every algorithm, Basic and proxy credentials, retries after failed answers and
 * unreadable bodies, submits after close, and builder checks. The static helpers listOf, parse and
 * client are shared with the buffering tests. client aims a builder at the receiver with no retry
 * delay and a ListValue parser, and because the receiver echoes the decoded body, a successful
 * response equals the payload sent. Each test opens its own receiver in try-with-resources, so the
 * server stops even when an assertion fails.
 */
package io.confluent.observability.telemetry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import io.confluent.observability.telemetry.receiver.TelemetryReceiverStub;
import io.confluent.shaded.com.google.protobuf.InvalidProtocolBufferException;
import io.confluent.shaded.com.google.protobuf.ListValue;
import io.confluent.shaded.com.google.protobuf.Value;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class TelemetryHttpClientTest {

  static final ListValue PAYLOAD = listOf(List.of("cpu", "memory"));

  static ListValue listOf(Collection<String> items) {
    ListValue.Builder list = ListValue.newBuilder();
    items.forEach(item -> list.addValues(Value.newBuilder().setStringValue(item)));
    return list.build();
  }

  static ListValue parse(ByteBuffer bytes) {
    try {
      return ListValue.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * A retry delay of 0 keeps retry tests fast; max attempts stays at the builder default, which
   * failedAnswersAreRetriedUpToMaxAttempts shows allows at least two.
   */
  static TelemetryHttpClient.Builder<ListValue> client(RecordingReceiver receiver) {
    return new TelemetryHttpClient.Builder<ListValue>()
        .setBaseUrl(receiver.url())
        .setRetryDelay(0)
        .setResponseDeserializer(TelemetryHttpClientTest::parse);
  }

  @Test
  void submitPostsPayloadCompressedWithEachAlgorithm() throws Exception {
    // A fresh receiver per algorithm makes requests.get(0) this algorithm's request; the expected
    // Content-Encoding is the constant's lower-cased name, e.g. ZSTD gives "zstd", and the echo
    // proves the receiver could decode it.
    for (CompressionAlgorithm algorithm : CompressionAlgorithm.values()) {
      try (RecordingReceiver receiver = new RecordingReceiver()) {
        TelemetryHttpClient<ListValue, ListValue> client =
            client(receiver).setCompression(algorithm).build();

        TelemetryHttpResponse<ListValue> response = client.submit(PAYLOAD).blockingGet();

        assertEquals(PAYLOAD, response.getResponseBody());
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getStatusText());
        // The base URL from url() has no path, so the client adds /v1/metrics itself.
        assertEquals("/v1/metrics", receiver.requests.get(0).getRequestURI().toString());
        Headers headers = receiver.requests.get(0).getRequestHeaders();
        assertEquals(algorithm.name().toLowerCase(Locale.ROOT), headers.getFirst("Content-Encoding"));
        assertEquals("application/protobuf", headers.getFirst("Content-Type"));
      }
    }
  }

  @Test
  void basicCredentialsGoWithTheFirstRequest() throws Exception {
    // This receiver answers 401 unless Authorization matches; with one attempt a missing header
    // would fail the submit, so success and a single request show the credentials went with the
    // first request, not after a challenge.
    try (RecordingReceiver receiver =
        new RecordingReceiver(new TelemetryReceiverStub("user", "secret"))) {
      TelemetryHttpClient<ListValue, ListValue> client =
          client(receiver).setCredentials("user", "secret").setMaxAttempts(1).build();

      assertEquals(PAYLOAD, client.submit(PAYLOAD).blockingGet().getResponseBody());
      assertEquals(1, receiver.requests.size());
      assertEquals("Basic dXNlcjpzZWNyZXQ=",
          receiver.requests.get(0).getRequestHeaders().getFirst("Authorization"));
    }
  }

  @Test
  void proxySendsTheRequestForTheTargetWithProxyCredentials() throws Exception {
    // The proxy receiver gets the target in absolute form; its handler routes on the URI path,
    // which is still /v1/metrics, and checks no credentials, so it echoes the body back through
    // the proxy path.
    try (RecordingReceiver proxy = new RecordingReceiver()) {
      TelemetryHttpClient<ListValue, ListValue> client = client(proxy)
          .setBaseUrl(URI.create("http://telemetry.test"))
          .setProxyUrl(proxy.url())
          .setProxyCredentials("proxy-user", "proxy-secret")
          .setMaxAttempts(1)
          .build();

      assertEquals(PAYLOAD, client.submit(PAYLOAD).blockingGet().getResponseBody());
      assertEquals("http://telemetry.test/v1/metrics",
          proxy.requests.get(0).getRequestURI().toString());
      assertEquals("Basic cHJveHktdXNlcjpwcm94eS1zZWNyZXQ=",
          proxy.requests.get(0).getRequestHeaders().getFirst("Proxy-Authorization"));
    }
  }

  @Test
  void failedAnswersAreRetriedUpToMaxAttempts() throws Exception {
    // One 503 and then normal answers: the second attempt succeeds, so the receiver sees two
    // requests.
    try (RecordingReceiver receiver = new RecordingReceiver(503)) {
      assertEquals(PAYLOAD, client(receiver).build().submit(PAYLOAD).blockingGet().getResponseBody());
      assertEquals(2, receiver.requests.size());
    }
    // Four queued 500s outnumber three attempts, so every attempt fails, the fourth status is
    // never used, and the error message gives the attempt count.
    try (RecordingReceiver receiver = new RecordingReceiver(500, 500, 500, 500)) {
      TelemetryHttpClient<ListValue, ListValue> client = client(receiver).setMaxAttempts(3).build();

      TelemetryClientException e =
          assertThrows(TelemetryClientException.class, () -> client.submit(PAYLOAD).blockingGet());
      assertTrue(e.getMessage().startsWith("Failed to submit metrics after 3 attempt(s)"),
          e.getMessage());
      assertEquals(3, receiver.requests.size());
    }
  }

  @Test
  void aBodyTheDeserializerRejectsIsRetried() throws Exception {
    // The deserializer throws only on its first call; the client treats that like a failed answer
    // and sends again, so two requests reach the receiver.
    AtomicInteger calls = new AtomicInteger();
    try (RecordingReceiver receiver = new RecordingReceiver()) {
      TelemetryHttpClient<ListValue, ListValue> client = client(receiver)
          .setResponseDeserializer(bytes -> {
            if (calls.incrementAndGet() == 1) {
              throw new IllegalArgumentException("unreadable");
            }
            return parse(bytes);
          })
          .build();

      assertEquals(PAYLOAD, client.submit(PAYLOAD).blockingGet().getResponseBody());
      assertEquals(2, receiver.requests.size());
    }
  }

  @Test
  void closeReleasesTheHttpClient() throws Exception {
    try (RecordingReceiver receiver = new RecordingReceiver()) {
      TelemetryHttpClient<ListValue, ListValue> client = client(receiver).setMaxAttempts(1).build();
      assertEquals(PAYLOAD, client.submit(PAYLOAD).blockingGet().getResponseBody());

      // After close a submit fails with TelemetryClientException without reaching the receiver,
      // which still holds one request.
      client.close();

      assertThrows(TelemetryClientException.class, () -> client.submit(PAYLOAD).blockingGet());
      assertEquals(1, receiver.requests.size());
    }
  }

  @Test
  void buildersRequireTheirMandatoryParts() throws Exception {
    // A bare TelemetryHttpClient builder, and buffering builders given only a client or only a
    // request function, must fail at build with IllegalStateException.
    assertThrows(IllegalStateException.class,
        () -> new TelemetryHttpClient.Builder<ListValue>().build());
    try (RecordingReceiver receiver = new RecordingReceiver()) {
      TelemetryHttpClient<ListValue, ListValue> client = client(receiver).build();
      assertThrows(IllegalStateException.class,
          () -> BufferingAsyncTelemetryHttpClient.<String, ListValue, ListValue>newBuilder()
              .setClient(client).build());
      assertThrows(IllegalStateException.class,
          () -> BufferingAsyncTelemetryHttpClient.<String, ListValue, ListValue>newBuilder()
              .setCreateRequestFn(TelemetryHttpClientTest::listOf).build());
    }
  }
}
