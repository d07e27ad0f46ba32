/*
 * Outcome of sending one batch: the batch itself, the elapsed time, and either the response or the
 * error that took its place.
 */
package io.confluent.observability.telemetry.client;

import java.time.Duration;
import java.util.Collection;

public final class BufferingAsyncTelemetryHttpClientBatchResult<T, S> {
    private final BufferingAsyncTelemetryHttpClientBatch<T> batch;
    private final Duration requestDuration;
    /**
     * In the results the client builds, exactly one of throwable and response is non-null.
     */
    private final Throwable throwable;
    private final TelemetryHttpResponse<S> response;

    public BufferingAsyncTelemetryHttpClientBatchResult(
            BufferingAsyncTelemetryHttpClientBatch<T> batch,
            Duration requestDuration,
            TelemetryHttpResponse<S> response,
            Throwable throwable) {
        this.batch = batch;
        this.requestDuration = requestDuration;
        this.throwable = throwable;
        this.response = response;
    }

    public long getBatchId() {
        return batch.getBatchId();
    }

    public Collection<T> getItems() {
        return batch.getItems();
    }

    public Duration getRequestDuration() {
        return requestDuration;
    }

    /**
     * Counts the items in the wrapped list on every call.
     */
    public long getCount() {
        return batch.getItems().size();
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public TelemetryHttpResponse<S> getResponse() {
        return response;
    }

    public boolean isSuccess() {
        // Decided by the throwable alone, so any response that arrived counts as a success here.
        return throwable == null;
    }
}
