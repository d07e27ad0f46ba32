/*
 * Immutable point-in-time copy of the client's counters, built by the collector's snapshot. Every
 * formed batch is in totalBatches, dropped ones included, so totalBatches minus the dropped,
 * successful and failed batches gives about the number still waiting or in flight.
 */
package io.confluent.observability.telemetry.client;

public class BufferingAsyncTelemetryHttpClientStats {
    private final long totalDroppedBatches;
    private final long totalBatches;
    /**
     * Counts items in every formed batch, including batches that were later dropped.
     */
    private final long totalItems;
    /**
     * Sum of each completed send's elapsed milliseconds, with each send truncated on its own;
     * sends of 1.6 ms and 2.7 ms add 1 + 2 = 3. Concurrent sends overlap, so the total can exceed
     * wall-clock time.
     */
    private final long totalSendTimeMs;
    private final long totalSuccessfulBatches;
    private final long totalSuccessfulItems;
    private final long totalFailedBatches;
    private final long totalFailedItems;

    public BufferingAsyncTelemetryHttpClientStats(
            long totalDroppedBatches,
            long totalBatches,
            long totalItems,
            long totalSendTimeMs,
            long totalSuccessfulBatches,
            long totalSuccessfulItems,
            long totalFailedBatches,
            long totalFailedItems) {
        this.totalDroppedBatches = totalDroppedBatches;
        this.totalBatches = totalBatches;
        this.totalItems = totalItems;
        this.totalSendTimeMs = totalSendTimeMs;
        this.totalSuccessfulBatches = totalSuccessfulBatches;
        this.totalSuccessfulItems = totalSuccessfulItems;
        this.totalFailedBatches = totalFailedBatches;
        this.totalFailedItems = totalFailedItems;
    }

    public long getTotalDroppedBatches() {
        return totalDroppedBatches;
    }

    public long getTotalBatches() {
        return totalBatches;
    }

    public long getTotalItems() {
        return totalItems;
    }

    public long getTotalSendTimeMs() {
        return totalSendTimeMs;
    }

    public long getTotalSuccessfulBatches() {
        return totalSuccessfulBatches;
    }

    public long getTotalSuccessfulItems() {
        return totalSuccessfulItems;
    }

    public long getTotalFailedBatches() {
        return totalFailedBatches;
    }

    public long getTotalFailedItems() {
        return totalFailedItems;
    }
}
