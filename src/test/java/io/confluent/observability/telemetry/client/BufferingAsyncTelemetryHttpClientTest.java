/*
 * Exercises the buffering client against a RecordingReceiver on loopback. The cases are batching
 * by size, cutting a partial batch by time, reporting a failed batch, dropping batches past the
 * pending limit, and the daemon default scheduler. Each test points an HTTP client at the receiver
 * and wraps it with the buffering helper, which sets a TestScheduler and batches of two. It
 * subscribes a TestObserver to the batch results before submitting, then checks the results and
 * stats. Batch timing moves only when a test advances the TestScheduler, while the sends finish
 * asynchronously, which is why results are waited for with awaitCount.
 */
package io.confluent.observability.telemetry.client;

import static io.confluent.observability.telemetry.client.TelemetryHttpClientTest.client;
import static io.confluent.observability.telemetry.client.TelemetryHttpClientTest.listOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.observability.telemetry.receiver.TelemetryReceiverStub;
import io.confluent.shaded.com.google.protobuf.ListValue;
import io.confluent.shaded.io.reactivex.Single;
import io.confluent.shaded.io.reactivex.observers.TestObserver;
import io.confluent.shaded.io.reactivex.schedulers.TestScheduler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class BufferingAsyncTelemetryHttpClientTest {

  /**
   * The same scheduler is given to every buffering client, so time-based batch cutting happens
   * only when a test calls advanceTimeBy.
   */
  private final TestScheduler scheduler = new TestScheduler();

  /**
   * Common builder that each test adjusts before build; listOf turns each batch into a ListValue,
   * and the receiver echoes it back, so a response body can be compared with the items of its
   * batch.
   */
  private BufferingAsyncTelemetryHttpClient.Builder<String, ListValue, ListValue> buffering(
      TelemetryHttpClient.Builder<ListValue> client) {
    return BufferingAsyncTelemetryHttpClient.<String, ListValue, ListValue>newBuilder()
        .setClient(client.build())
        .setScheduler(scheduler)
        .setMaxBatchSize(2)
        .setCreateRequestFn(TelemetryHttpClientTest::listOf);
  }

  @Test
  void itemsAreSentInBatchesOfMaxSize() throws Exception {
    try (RecordingReceiver receiver = new RecordingReceiver();
         BufferingAsyncTelemetryHttpClient<String, ListValue, ListValue> buffering =
             buffering(client(receiver)).build()) {
      TestObserver<BufferingAsyncTelemetryHttpClientBatchResult<String, ListValue>> results =
          buffering.getBatchResults().test();

      buffering.submit(List.of("a", "b", "c", "d"));

      // Four items at max size 2 give two full batches; ids start at 1, so the second batch has id
      // 2 and its echoed body is c and d.
      results.awaitCount(2).assertValueCount(2);
      BufferingAsyncTelemetryHttpClientBatchResult<String, ListValue> second = results.values().get(1);
      assertEquals(2, second.getBatchId());
      assertEquals(2, second.getCount());
      assertTrue(second.isSuccess());
      assertEquals(listOf(List.of("c", "d")), second.getResponse().getResponseBody());
      // Read after both results have arrived, so the totals cover both batches: 2 batches, 4
      // items, all successful.
      BufferingAsyncTelemetryHttpClientStats stats = buffering.stats();
      assertEquals(2, stats.getTotalBatches());
      assertEquals(4, stats.getTotalItems());
      assertEquals(2, stats.getTotalSuccessfulBatches());
      assertEquals(4, stats.getTotalSuccessfulItems());
    }
  }

  @Test
  void aPartialBatchIsCutByTimeAndEmptyTicksSendNothing() throws Exception {
    try (RecordingReceiver receiver = new RecordingReceiver();
         BufferingAsyncTelemetryHttpClient<String, ListValue, ListValue> buffering =
             buffering(client(receiver)).setMaxBatchDuration(Duration.ofSeconds(1)).build()) {
      TestObserver<BufferingAsyncTelemetryHttpClientBatchResult<String, ListValue>> results =
          buffering.getBatchResults().test();

      buffering.submit(List.of("a"));
      // One item never fills a batch of two, so only the 1 s duration cuts it: at 999 ms there is
      // still no batch, and at 1000 ms a batch of one item is sent.
      scheduler.advanceTimeBy(999, TimeUnit.MILLISECONDS);
      assertEquals(0, buffering.stats().getTotalBatches());
      scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
      results.awaitCount(1).assertValueCount(1);
      assertEquals(1, results.values().get(0).getCount());

      // Three more seconds with an empty buffer must add neither a batch nor a request.
      scheduler.advanceTimeBy(3, TimeUnit.SECONDS);
      assertEquals(1, buffering.stats().getTotalBatches());
      assertEquals(1, receiver.requests.size());
    }
  }

  @Test
  void theDefaultSchedulerDoesNotKeepTheJvmRunning() {
    // Runs a callable on DEFAULT_SCHEDULER and checks that its thread is a daemon, which does not
    // stop the JVM from exiting.
    assertTrue(Single.fromCallable(() -> Thread.currentThread().isDaemon())
        .subscribeOn(BufferingAsyncTelemetryHttpClient.DEFAULT_SCHEDULER).blockingGet());
  }

  @Test
  void aFailedBatchIsReportedAndLaterBatchesStillGo() throws Exception {
    // The receiver answers the first request with 500 and later ones normally; with one attempt
    // and one item per batch, batch "a" fails without a retry and batch "b" still succeeds.
    try (RecordingReceiver receiver = new RecordingReceiver(500);
         BufferingAsyncTelemetryHttpClient<String, ListValue, ListValue> buffering =
             buffering(client(receiver).setMaxAttempts(1)).setMaxBatchSize(1).build()) {
      TestObserver<BufferingAsyncTelemetryHttpClientBatchResult<String, ListValue>> results =
          buffering.getBatchResults().test();

      buffering.submit(List.of("a", "b"));

      results.awaitCount(2).assertValueCount(2);
      // Results come in batch order here, so the first one is the batch that met the 500.
      BufferingAsyncTelemetryHttpClientBatchResult<String, ListValue> failed = results.values().get(0);
      assertFalse(failed.isSuccess());
      assertTrue(failed.getThrowable() instanceof TelemetryClientException);
      assertNull(failed.getResponse());
      assertTrue(results.values().get(1).isSuccess());
      BufferingAsyncTelemetryHttpClientStats stats = buffering.stats();
      assertEquals(1, stats.getTotalFailedBatches());
      assertEquals(1, stats.getTotalFailedItems());
      assertEquals(1, stats.getTotalSuccessfulBatches());
    }
  }

  @Test
  void batchesPastMaxPendingAreDropped() throws Exception {
    // Every request waits in the handler until release is counted down, or 10 s pass, so the first
    // batch stays in flight while the others queue up.
    CountDownLatch release = new CountDownLatch(1);
    TelemetryReceiverStub stub = new TelemetryReceiverStub(null, null);
    try (RecordingReceiver receiver = new RecordingReceiver(exchange -> {
           try {
             release.await(10, TimeUnit.SECONDS);
           } catch (InterruptedException e) {
             Thread.currentThread().interrupt();
           }
           stub.handle(exchange);
         });
         BufferingAsyncTelemetryHttpClient<String, ListValue, ListValue> buffering =
             buffering(client(receiver)).setMaxBatchSize(1).setMaxPendingBatches(2).build()) {
      TestObserver<BufferingAsyncTelemetryHttpClientBatchResult<String, ListValue>> results =
          buffering.getBatchResults().test();

      // Five one-item batches against a limit of two pending; the expected ids 1, 4 and 5 with two
      // drops show that while batch 1 is held, the older waiting batches 2 and 3 are the ones
      // discarded. A dropped batch gives no result but still counts in the total of 5.
      buffering.submit(List.of("a", "b", "c", "d", "e"));
      // Released only after all five are submitted, so the pending limit is reached while batch 1
      // is still held.
      release.countDown();

      results.awaitCount(3).assertValueCount(3);
      assertEquals(List.of(1L, 4L, 5L), results.values().stream()
          .map(BufferingAsyncTelemetryHttpClientBatchResult::getBatchId).collect(Collectors.toList()));
      assertEquals(2, buffering.stats().getTotalDroppedBatches());
      assertEquals(5, buffering.stats().getTotalBatches());
    }
  }
}
