/*
 * Thread-safe counters updated by the batching and submission stages. Each is an AtomicLong, so
 * concurrent sends need no lock, and snapshot copies them into an immutable stats object.
 */
package io.confluent.observability.telemetry.client;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

public class BufferingAsyncTelemetryHttpClientStatsCollector {
    private final AtomicLong totalDroppedBatches = new AtomicLong();
    private final AtomicLong totalBatches = new AtomicLong();
    private final AtomicLong totalItems = new AtomicLong();
    private final AtomicLong totalSendTimeMs = new AtomicLong();
    private final AtomicLong totalSuccessfulBatches = new AtomicLong();
    private final AtomicLong totalSuccessfulItems = new AtomicLong();
    private final AtomicLong totalFailedBatches = new AtomicLong();
    private final AtomicLong totalFailedItems = new AtomicLong();

    public long recordBatch(long size) {
        // The incremented count doubles as the batch id, so ids run 1, 2, 3 in formation order and
        // are unique within one collector.
        long batchId = totalBatches.incrementAndGet();
        totalItems.addAndGet(size);
        return batchId;
    }

    public void recordDroppedBatch() {
        // Only the batch is counted; its items remain in totalItems.
        totalDroppedBatches.incrementAndGet();
    }

    public void recordSuccessfulBatch(long size, Instant sendStart) {
        totalSuccessfulBatches.incrementAndGet();
        totalSuccessfulItems.addAndGet(size);
        // Elapsed time is measured at record time and truncated to whole milliseconds before it is
        // added, so a send under 1 ms adds 0.
        totalSendTimeMs.addAndGet(Duration.between(sendStart, Instant.now()).toMillis());
    }

    public void recordFailedBatch(long size, Instant sendStart) {
        totalFailedBatches.incrementAndGet();
        totalFailedItems.addAndGet(size);
        totalSendTimeMs.addAndGet(Duration.between(sendStart, Instant.now()).toMillis());
    }

    /**
     * Counters are read one at a time without a lock, so a snapshot taken under traffic can mix
     * moments; for example, a successful batch may be counted before its items are.
     */
    public BufferingAsyncTelemetryHttpClientStats snapshot() {
        return new BufferingAsyncTelemetryHttpClientStats(
            totalDroppedBatches.get(),
            totalBatches.get(),
            totalItems.get(),
            totalSendTimeMs.get(),
            totalSuccessfulBatches.get(),
            totalSuccessfulItems.get(),
            totalFailedBatches.get(),
            totalFailedItems.get()
        );
    }

}
