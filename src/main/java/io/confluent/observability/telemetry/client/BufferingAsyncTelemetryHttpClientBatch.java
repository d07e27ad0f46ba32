/*
 * Pairs a batch id from the stats collector with the list of items gathered for one request; the
 * list is stored as given.
 */
package io.confluent.observability.telemetry.client;

import java.util.List;

public class BufferingAsyncTelemetryHttpClientBatch<T> {
    private final long batchId;
    private final List<T> items;

    public BufferingAsyncTelemetryHttpClientBatch(long batchId, List<T> items) {
        this.batchId = batchId;
        this.items = items;
    }

    public long getBatchId() {
        return batchId;
    }

    public List<T> getItems() {
        return items;
    }
}
