/*
 * Sends six metric strings through a buffering client that groups them into batches of three,
 * turns each batch into a protobuf ListValue and sends it with a TelemetryHttpClient. It then
 * prints each batch result and the totals kept by the buffering client. The TelemetryHttpClient is
 * built first and handed to the buffering builder, which also takes toPayload to make a request
 * from each batch; parse turns each response body back into a ListValue. A latch on the
 * batch-result stream makes main wait for the expected batches before it reads the stats. Both
 * clients are then closed, outer one first.
 */
package io.confluent.observability.telemetry.example;

import io.confluent.observability.telemetry.client.BufferingAsyncTelemetryHttpClient;
import io.confluent.observability.telemetry.client.BufferingAsyncTelemetryHttpClientStats;
import io.confluent.observability.telemetry.client.CompressionAlgorithm;
import io.confluent.observability.telemetry.client.TelemetryHttpClient;
import io.confluent.shaded.com.google.protobuf.InvalidProtocolBufferException;
import io.confluent.shaded.com.google.protobuf.ListValue;
import io.confluent.shaded.com.google.protobuf.Value;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Sends a few items to a telemetry receiver in batches and prints what comes back.
 *
 * <p>Arguments: baseUrl username password [gzip|lz4|zstd]
 */
public class TelemetryClientExample {

  /**
   * Six items with BATCH_SIZE 3 make exactly two full batches, and the latch count relies on that;
   * with an item count that BATCH_SIZE does not divide, the latch would not wait for the last,
   * partial batch.
   */
  private static final List<String> ITEMS = List.of(
      "cpu=0.42", "memory=512", "disk=0.93", "requests=1200", "errors=3", "latency=17");
  private static final int BATCH_SIZE = 3;

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: TelemetryClientExample baseUrl username password [gzip|lz4|zstd]");
      System.exit(2);
    }
    // The optional fourth argument is upper-cased with Locale.ROOT, so "gzip" maps to GZIP
    // whatever the default locale is; an unknown name makes valueOf throw IllegalArgumentException
    // before anything is sent, and no argument means ZSTD.
    CompressionAlgorithm compression = args.length > 3
        ? CompressionAlgorithm.valueOf(args[3].toUpperCase(Locale.ROOT)) : CompressionAlgorithm.ZSTD;

    // With two attempts, a failed send is tried once more after the retry delay before its batch
    // is reported as failed; the deserializer parses each response body, which a receiver that
    // echoes the decoded request turns back into the items just sent.
    TelemetryHttpClient<ListValue, ListValue> client = new TelemetryHttpClient.Builder<ListValue>()
        .setBaseUrl(URI.create(args[0]))
        .setCredentials(args[1], args[2])
        .setCompression(compression)
        .setMaxAttempts(2)
        .setRetryDelay(1)
        .setResponseDeserializer(TelemetryClientExample::parse)
        .build();

    BufferingAsyncTelemetryHttpClient<String, ListValue, ListValue> buffering =
        BufferingAsyncTelemetryHttpClient.<String, ListValue, ListValue>newBuilder()
            .setClient(client)
            .setMaxBatchSize(BATCH_SIZE)
            .setCreateRequestFn(TelemetryClientExample::toPayload)
            .build();

    // Counts whole batches only, 6 / 3 = 2; if fewer results arrive, await gives up after 30
    // seconds and main goes on to print the stats anyway.
    CountDownLatch batchesDone = new CountDownLatch(ITEMS.size() / BATCH_SIZE);
    // A success carries the HTTP response whose body parse has already decoded; a failure carries
    // the throwable instead of a response.
    buffering.getBatchResults().subscribe(result -> {
      if (result.isSuccess()) {
        System.out.printf("batch %d: %d item(s), success, %d %s, echoed %s%n",
            result.getBatchId(), result.getCount(), result.getResponse().getStatusCode(),
            result.getResponse().getStatusText(), toStrings(result.getResponse().getResponseBody()));
      } else {
        System.out.printf("batch %d: %d item(s), failed: %s%n",
            result.getBatchId(), result.getCount(), result.getThrowable().getMessage());
      }
      // Counted for failed batches too, so a failure does not hold main until the timeout.
      batchesDone.countDown();
    });

    buffering.submit(ITEMS);
    batchesDone.await(30, TimeUnit.SECONDS);

    BufferingAsyncTelemetryHttpClientStats stats = buffering.stats();
    System.out.printf("stats: %d batch(es), %d item(s); successful %d batch(es), %d item(s); "
            + "failed %d batch(es), %d item(s); dropped %d batch(es); send time %d ms%n",
        stats.getTotalBatches(), stats.getTotalItems(), stats.getTotalSuccessfulBatches(),
        stats.getTotalSuccessfulItems(), stats.getTotalFailedBatches(), stats.getTotalFailedItems(),
        stats.getTotalDroppedBatches(), stats.getTotalSendTimeMs());
    buffering.close();
    client.close();
  }

  /**
   * Keeps item order, e.g. ["cpu=0.42", "memory=512", "disk=0.93"] becomes a ListValue of three
   * string Values.
   */
  private static ListValue toPayload(Collection<String> items) {
    ListValue.Builder payload = ListValue.newBuilder();
    items.forEach(item -> payload.addValues(Value.newBuilder().setStringValue(item)));
    return payload.build();
  }

  /**
   * Wraps the checked InvalidProtocolBufferException in an unchecked IllegalArgumentException with
   * it as the cause; TelemetryHttpClientTest shows that a deserializer throwing
   * IllegalArgumentException makes the client send the request again.
   */
  private static ListValue parse(ByteBuffer body) {
    try {
      return ListValue.parseFrom(body);
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("Unreadable response", e);
    }
  }

  /**
   * Reverses toPayload so the echoed batch can be printed as plain strings.
   */
  private static List<String> toStrings(ListValue payload) {
    return payload.getValuesList().stream().map(Value::getStringValue).collect(Collectors.toList());
  }
}
