/*
 * Collects submitted items into batches closed by time or by count, turns each batch into a
 * protobuf request with a caller-supplied function, and sends it through a TelemetryHttpClient
 * with bounded concurrency. Items go from submit into a serialized subject, then through an RxJava
 * buffer and bounded backpressure stage, then into per-batch submissions whose outcomes become
 * batch results. One stats collector is shared by all these stages and counts formed, dropped,
 * successful and failed batches. The pipeline is wired and subscribed in the constructor, so
 * sending starts as soon as build returns; close completes the input and then disposes the
 * subscription.
 */
package io.confluent.observability.telemetry.client;

import io.confluent.shaded.com.google.common.base.Preconditions;
import io.confluent.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;
import io.confluent.shaded.com.google.protobuf.MessageLite;
import io.confluent.shaded.io.reactivex.BackpressureOverflowStrategy;
import io.confluent.shaded.io.reactivex.BackpressureStrategy;
import io.confluent.shaded.io.reactivex.Flowable;
import io.confluent.shaded.io.reactivex.Observable;
import io.confluent.shaded.io.reactivex.Scheduler;
import io.confluent.shaded.io.reactivex.Single;
import io.confluent.shaded.io.reactivex.disposables.Disposable;
import io.confluent.shaded.io.reactivex.schedulers.Schedulers;
import io.confluent.shaded.io.reactivex.subjects.PublishSubject;
import io.confluent.shaded.io.reactivex.subjects.Subject;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferingAsyncTelemetryHttpClient<T, S extends MessageLite, R> implements AutoCloseable {
    public static final Duration DEFAULT_MAX_BATCH_DURATION = Duration.ofSeconds(5);
    public static final int DEFAULT_MAX_BATCH_SIZE = 1000;
    public static final int DEFAULT_MAX_PENDING_BATCHES = 10;
    public static final int DEFAULT_MAX_INFLIGHT_SUBMISSIONS = 1;
    /**
     * Single-thread scheduler shared by every instance that keeps the default. This class never
     * shuts down its executor; its thread is a daemon, so it does not keep the JVM from exiting.
     */
    public static final Scheduler DEFAULT_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(
        new ThreadFactoryBuilder()
            .setNameFormat("buffering-async-telemetry-http-client-%d")
            .setDaemon(true)
            .build()));

    private static final Logger logger = LoggerFactory.getLogger(BufferingAsyncTelemetryHttpClient.class);

    /**
     * Serialized so that submit may be called from several threads at once; this subject is the
     * pipeline's only entry point.
     */
    private final Subject<T> incomingSubject;
    /**
     * The share() call lets getBatchResults observers attach to the running submissions instead of
     * starting new ones.
     */
    private final Flowable<BufferingAsyncTelemetryHttpClientBatchResult<T, R>> statusFlowable;
    /**
     * Keeps the pipeline running; without this subscription nothing would be batched or sent.
     */
    private final Disposable subscription;

    private final Duration maxBatchDuration;
    private final int maxBatchSize;
    private final TelemetryHttpClient<S, R> client;
    private final Scheduler scheduler;
    private final int maxPendingBatches;
    private final int maxInflightSubmissions;
    private final Function<Collection<T>, S> createRequestFn;
    /**
     * Shared by the batching, dropping and submission stages; its batch counter also supplies the
     * batch ids.
     */
    private final BufferingAsyncTelemetryHttpClientStatsCollector statsCollector = new BufferingAsyncTelemetryHttpClientStatsCollector();

    public static <T, S extends MessageLite, R> Builder<T, S, R> newBuilder() {
        return new Builder<>();
    }

    private BufferingAsyncTelemetryHttpClient(Builder<T, S, R> builder) {
        this.client = builder.client;
        this.scheduler = builder.scheduler;
        this.maxBatchDuration = builder.maxBatchDuration;
        this.maxBatchSize = builder.maxBatchSize;
        this.maxPendingBatches = builder.maxPendingBatches;
        this.maxInflightSubmissions = builder.maxInflightSubmissions;
        this.createRequestFn = builder.createRequestFn;
        this.incomingSubject = PublishSubject.<T>create().toSerialized();

        logger.debug("Creating {} with args: maxBatchDurationMs[{}], maxBatchSize[{}], maxPendingBatches[{}]," +
                        "maxInflightSubmissions[{}]",
                BufferingAsyncTelemetryHttpClient.class.getSimpleName(),
                maxBatchDuration.toMillis(), maxBatchSize, maxPendingBatches, maxInflightSubmissions);

        // A list is emitted on every maxBatchDuration tick of the scheduler, and also whenever
        // maxBatchSize items have gathered. With the defaults, 1000 items arriving within 2 s go
        // out at once, while 3 items wait until the 5 s tick. Ticks with no items yield empty
        // lists, which the filter removes so they get no id.
        Flowable<BufferingAsyncTelemetryHttpClientBatch<T>> batches = incomingSubject.buffer(
                        maxBatchDuration.toMillis(), TimeUnit.MILLISECONDS, scheduler, this.maxBatchSize)
                .filter(batch -> batch.size() > 0)
                .map(batch -> {
                    // Ids come from the running batch count, so they start at 1 and rise in
                    // formation order; a batch that is later dropped has still used up an id.
                    long batchId = statsCollector.recordBatch(batch.size());
                    return new BufferingAsyncTelemetryHttpClientBatch<>(batchId, batch);
                })
                .toFlowable(BackpressureStrategy.MISSING)
                .onBackpressureBuffer(this.maxPendingBatches, () -> {
                    statsCollector.recordDroppedBatch();
                    logger.debug("Dropping batch due to backpressure.");
                }, BackpressureOverflowStrategy.DROP_OLDEST);

        // Up to maxInflightSubmissions requests run at once; with the default of 1, batches are
        // sent one after another in order. An error from client.submit is turned into a failed
        // result below instead of ending the stream.
        statusFlowable = batches.flatMapSingle(batch -> {
                    // sendStart is taken before the request is built, so the measured time
                    // includes createRequestFn as well as the HTTP call.
                    Instant sendStart = Instant.now();
                    long batchId = batch.getBatchId();
                    List<T> items = batch.getItems();
                    S request = this.createRequestFn.apply(items);
                    return client.submit(request)
                            .map(response -> {
                                // The collector reads the clock on its own, so totalSendTimeMs and
                                // this result's duration can differ slightly.
                                statsCollector.recordSuccessfulBatch(items.size(), sendStart);
                                return new BufferingAsyncTelemetryHttpClientBatchResult<T, R>(
                                        batch,
                                        Duration.between(sendStart, Instant.now()),
                                        response,
                                        null);
                            })
                            .onErrorResumeNext(error -> {
                                // The failure is counted and logged at debug level. It then
                                // becomes a result with a null response and the error, so
                                // subscribers receive successes and failures alike as items.
                                statsCollector.recordFailedBatch(items.size(), sendStart);
                                logger.debug(String.format("Failed to submit batch %s", batchId), error);
                                return Single.just(
                                        new BufferingAsyncTelemetryHttpClientBatchResult<T, R>(
                                                batch,
                                                Duration.between(sendStart, Instant.now()),
                                                null,
                                                error));
                            });
                }, false, maxInflightSubmissions)
                .share();

        // Subscribing here starts the pipeline at construction, so batches are sent even if nobody
        // calls getBatchResults.
        subscription = statusFlowable.subscribe();
    }

    /**
     * submit the items to the incoming subject to eventually be sent in an http batch.
     *
     * @param items items to submit.
     */
    public void submit(Collection<T> items) {
        // Each item is pushed on its own, so one call may be split across several batches; an
        // empty collection does nothing. After close, the completed subject ignores further items.
        items.forEach(incomingSubject::onNext);
    }

    /**
     * Because the stream is shared and already running, an observer sees only results for batches
     * that finish after it subscribes.
     */
    public Observable<BufferingAsyncTelemetryHttpClientBatchResult<T, R>> getBatchResults() {
        return statusFlowable.toObservable();
    }

    public BufferingAsyncTelemetryHttpClientStats stats() {
        // Returns a new immutable copy of the counters as of this call.
        return statsCollector.snapshot();
    }

    @Override
    public void close() {
        // Completing the subject first lets the buffer emit its partial batch. The dispose that
        // follows cancels whatever is still waiting or in flight, so close does not wait for those
        // sends to finish.
        incomingSubject.onComplete();
        subscription.dispose();
    }

    /**
     * Starts from the defaults above. The validating setters reject non-positive sizes and
     * durations, and build requires a client and a request function.
     */
    public static final class Builder<T, S extends MessageLite, R> {
        private Scheduler scheduler = DEFAULT_SCHEDULER;
        private Duration maxBatchDuration = DEFAULT_MAX_BATCH_DURATION;
        private int maxBatchSize = DEFAULT_MAX_BATCH_SIZE;
        private TelemetryHttpClient<S, R> client;
        private int maxPendingBatches = DEFAULT_MAX_PENDING_BATCHES;
        private int maxInflightSubmissions = DEFAULT_MAX_INFLIGHT_SUBMISSIONS;
        private Function<Collection<T>, S> createRequestFn;

        private Builder() {
        }

        public Builder<T, S, R> setMaxBatchDuration(Duration maxBatchDuration) {
            // Checked in whole milliseconds because the pipeline uses toMillis, so a duration of
            // 500 microseconds is rejected.
            Preconditions.checkArgument(maxBatchDuration.toMillis() > 0);
            this.maxBatchDuration = maxBatchDuration;
            return this;
        }

        public Builder<T, S, R> setMaxBatchSize(int maxBatchSize) {
            Preconditions.checkArgument(maxBatchSize > 0);
            this.maxBatchSize = maxBatchSize;
            return this;
        }

        public Builder<T, S, R> setClient(TelemetryHttpClient<S, R> client) {
            Preconditions.checkNotNull(client);
            this.client = client;
            return this;
        }

        public Builder<T, S, R> setScheduler(Scheduler scheduler) {
            Preconditions.checkNotNull(scheduler);
            this.scheduler = scheduler;
            return this;
        }

        public Builder<T, S, R> setMaxPendingBatches(int maxPendingBatches) {
            Preconditions.checkArgument(maxPendingBatches > 0);
            this.maxPendingBatches = maxPendingBatches;
            return this;
        }

        public Builder<T, S, R> setMaxInflightSubmissions(int maxInflightSubmissions) {
            Preconditions.checkArgument(maxInflightSubmissions > 0);
            this.maxInflightSubmissions = maxInflightSubmissions;
            return this;
        }

        public Builder<T, S, R> setCreateRequestFn(Function<Collection<T>, S> createRequestFn) {
            // Not null-checked here; build rejects a missing function.
            this.createRequestFn = createRequestFn;
            return this;
        }

        public BufferingAsyncTelemetryHttpClient<T, S, R> build() {
            Preconditions.checkState(client != null, "Must specify a client when building %s",
                    BufferingAsyncTelemetryHttpClient.class);
            Preconditions.checkState(createRequestFn != null, "Must specify a creaetRequestFn when building %s",
                    BufferingAsyncTelemetryHttpClient.class);
            return new BufferingAsyncTelemetryHttpClient<>(this);
        }
    }

}
