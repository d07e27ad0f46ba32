/*
 * Sends one protobuf message per call as a compressed HTTP POST and reports the outcome through an
 * RxJava Single. submit serializes and compresses the payload, posts it to requestUrl, and treats
 * any non-2xx status as an error. It retries failures with a fixed delay up to maxAttempts, then
 * feeds either the deserialized response or the last error into a SingleSubject. The nested
 * Builder collects the URL, credentials, proxy, timeout, retry and compression settings, and
 * builds a client that owns its own AsyncHttpClient, which close() releases. The package-private
 * constructor instead wraps a caller-supplied RxHttpClient, which close() leaves open.
 */
package io.confluent.observability.telemetry.client;

import static io.confluent.shaded.com.google.common.base.Preconditions.checkNotNull;
import static io.confluent.shaded.com.google.common.base.Preconditions.checkState;
import static io.confluent.shaded.io.netty.handler.codec.http.HttpHeaderNames.CONTENT_ENCODING;
import static io.confluent.shaded.io.netty.handler.codec.http.HttpHeaderNames.CONTENT_TYPE;
import static io.confluent.shaded.org.asynchttpclient.Dsl.asyncHttpClient;
import static io.confluent.shaded.org.asynchttpclient.Dsl.basicAuthRealm;
import static io.confluent.shaded.org.asynchttpclient.Dsl.config;
import static io.confluent.shaded.org.asynchttpclient.Dsl.proxyServer;
import static io.confluent.shaded.org.asynchttpclient.util.HttpConstants.Methods.POST;

import io.confluent.shaded.com.google.common.cache.CacheBuilder;
import io.confluent.shaded.com.google.common.cache.CacheLoader;
import io.confluent.shaded.com.google.common.cache.LoadingCache;
import io.confluent.shaded.com.google.protobuf.Message;
import io.confluent.shaded.com.google.protobuf.MessageLite;
import io.confluent.shaded.io.netty.handler.codec.http.HttpStatusClass;
import io.confluent.shaded.io.reactivex.Flowable;
import io.confluent.shaded.io.reactivex.Single;
import io.confluent.shaded.io.reactivex.subjects.SingleSubject;
import io.confluent.shaded.javax.annotation.Nonnull;
import io.confluent.shaded.org.asynchttpclient.AsyncHttpClient;
import io.confluent.shaded.org.asynchttpclient.DefaultAsyncHttpClientConfig;
import io.confluent.shaded.org.asynchttpclient.Request;
import io.confluent.shaded.org.asynchttpclient.RequestBuilder;
import io.confluent.shaded.org.asynchttpclient.extras.rxjava2.RxHttpClient;
import io.confluent.shaded.org.asynchttpclient.proxy.ProxyServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client for submitting Protobuf-encoded request payloads. Includes support for
 * proxies, authentication, retries, and basic configuration levers such as request
 * and connection timeouts.
 */
public class TelemetryHttpClient<T extends MessageLite, S> implements AutoCloseable {

  public static final String V1_METRICS_ENDPOINT = "/v1/metrics";
  private static final Logger logger = LoggerFactory.getLogger(TelemetryHttpClient.class);
  private static final String CONTENT_TYPE_PROTOBUF = "application/protobuf";
  /**
   * Issues every request made by submit; it is either supplied by the caller or built over
   * asyncHttpClient.
   */
  private final RxHttpClient httpClient;
  // Set only when this client created its AsyncHttpClient; close() releases it.
  private final AsyncHttpClient asyncHttpClient;
  private final String requestUrl;
  /**
   * Total number of requests per submit, counting the first one; with 3, a payload is sent at most
   * three times.
   */
  private final int maxAttempts;
  /**
   * Pause between attempts in seconds, because submit passes it to delay with TimeUnit.SECONDS.
   */
  private final int retryDelay;
  /**
   * Shared by every submit call; it supplies a fresh encoding stream per payload and the matching
   * Content-Encoding value.
   */
  private final Compressor compressor;

  // Cache methods needed to deserialize
  private final LoadingCache<Class<Message>, Method> builderMethodCache = CacheBuilder.newBuilder()
                                                                                      .build(
                                                                                          new CacheLoader<Class<Message>, Method>() {
                                                                                            @Override
                                                                                            public Method load(
                                                                                                @Nonnull Class<Message> type
                                                                                            ) throws Exception {
                                                                                              return type.getMethod(
                                                                                                  "newBuilder");
                                                                                            }
                                                                                          }
                                                                                      );

  // package-private
  TelemetryHttpClient(
      RxHttpClient httpClient,
      URI baseUrl,
      String endpoint,
      int maxAttempts,
      int retryDelay,
      Function<ByteBuffer, S> responseDeserializer
  ) {
    // The base URI's text and the endpoint are joined as plain strings, with no slash added or
    // removed.
    this.requestUrl = baseUrl + endpoint;
    this.httpClient = httpClient;
    // Null marks the RxHttpClient as owned by the caller, so close() does nothing to it.
    this.asyncHttpClient = null;
    this.maxAttempts = maxAttempts;
    this.retryDelay = retryDelay;
    this.responseDeserializer = responseDeserializer;
    // This path has no compression setting and always uses the builder's default algorithm, ZSTD.
    this.compressor = Builder.DEFAULT_COMPRESSION.createCompressor();
  }

  private TelemetryHttpClient(Builder<S> builder) {
    this.requestUrl = builder.baseUrl + builder.endpoint;
    this.maxAttempts = builder.maxAttempts;
    this.retryDelay = builder.retryDelay;
    this.compressor = builder.compression.createCompressor();
    this.responseDeserializer = builder.responseDeserializer;

    // Both timeouts are in milliseconds; the builder defaults come to 30000 and 5000.
    DefaultAsyncHttpClientConfig.Builder config = config()
        .setRequestTimeout(builder.requestTimeout)
        .setConnectTimeout(builder.connectTimeout)
        // Keep disabled, since we support our own retries with configurable backoff
        .setMaxRequestRetry(0);

    // Preemptive basic auth sends the Authorization header with the first request instead of
    // waiting for a 401 challenge, so each retried request carries it too.
    if (builder.credentials != null) {
      config.setRealm(
          basicAuthRealm(
              builder.credentials.getUsername(),
              builder.credentials.getPassword()
          ).setUsePreemptiveAuth(true)
      );
    }

    if (builder.proxyUrl != null) {
      // Only the host and port of the proxy URI are used; java.net.URI.getPort returns -1 when the
      // URI names no explicit port.
      ProxyServer.Builder proxyServer = proxyServer(
          builder.proxyUrl.getHost(),
          builder.proxyUrl.getPort()
      );

      // Proxy credentials take effect only inside this proxy branch, so they are ignored when no
      // proxy URL was set.
      if (builder.proxyCredentials != null) {
        proxyServer
            .setRealm(
                basicAuthRealm(
                    builder.proxyCredentials.getUsername(),
                    builder.proxyCredentials.getPassword()
                ).setUsePreemptiveAuth(true)
            );
      }

      config.setProxyServer(proxyServer);
    }

    // Each client built this way owns its own AsyncHttpClient, configured once here and released
    // by close().
    this.asyncHttpClient = asyncHttpClient(config);
    this.httpClient = RxHttpClient.create(this.asyncHttpClient);
  }

  /**
   * Releases the I/O threads and connections of the AsyncHttpClient that the builder created.
   */
  @Override
  public void close() throws IOException {
    if (asyncHttpClient != null) {
      asyncHttpClient.close();
    }
  }

  /**
   * The uncompressed size is only the initial buffer capacity; ByteArrayOutputStream grows if the
   * encoded output needs more.
   */
  private byte[] serializeAndCompress(MessageLite message) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(
        message.getSerializedSize() /* rough estimate */);

    // The compressing stream must be closed before baos is read, because closing flushes the final
    // compressed data; reading earlier would give a truncated body.
    try (OutputStream encodingOutputStream = compressor.compress(baos)) {
      message.writeTo(encodingOutputStream);
    }

    return baos.toByteArray();
  }

  /**
   * Applied to the body of each 2xx response; an exception it throws fails that attempt, which is
   * then retried like an HTTP error.
   */
  private final Function<ByteBuffer, S> responseDeserializer;

  /**
   * Submit the provided payload via HTTP and report the server's response or failure
   * back to the caller asynchronously
   *
   * @param payload the protobuf message payload to submit
   * @return a Single with the OK response or an encountered exception
   */
  public Single<TelemetryHttpResponse<S>> submit(T payload) {
    // A SingleSubject keeps its one outcome, so the request starts now, inside submit, and a
    // caller who subscribes later still receives the result.
    SingleSubject<TelemetryHttpResponse<S>> subject = SingleSubject.create();

    byte[] messageBytes;

    try {
      messageBytes = serializeAndCompress(payload);
    } catch (IOException e) {
      subject.onError(
          new TelemetryClientException(
              "Failed to serialize protobuf message",
              e
          )
      );
      // A serialization failure is reported at once, without sending anything and without retries.
      return subject;
    }

    // The Content-Encoding header comes from the same compressor that encoded the body, so the two
    // always match.
    Request request = new RequestBuilder(POST)
        .setUrl(requestUrl)
        .setHeader(CONTENT_ENCODING, compressor.getHttpHeaderValue())
        .setHeader(CONTENT_TYPE, CONTENT_TYPE_PROTOBUF)
        .setBody(messageBytes)
        .build();

    httpClient
        .prepare(request)
        .doOnSubscribe(it -> logger.debug("Submitting payload to {}", requestUrl))
        .map(response -> {
          // Any status outside 200–299, 4xx included, is thrown here and so passes through the
          // retry logic below.
          if (HttpStatusClass.valueOf(response.getStatusCode()) != HttpStatusClass.SUCCESS) {
            throw new TelemetryClientException(
                String.format(
                    "%d %s: %s",
                    response.getStatusCode(),
                    response.getStatusText(),
                    response.toString()
                )
            );
          } else {
            return new TelemetryHttpResponse<>(
                response,
                responseDeserializer.apply(
                    response.getResponseBodyAsByteBuffer()
                )
            );
          }
        })
        .retryWhen(
            exceptions -> exceptions
                .zipWith(
                    Flowable.range(1, maxAttempts),
                    (ex, attempt) -> {
                      // Each failure is paired with the next attempt number from 1 to maxAttempts.
                      // With maxAttempts 3, failures 1 and 2 return ex, and after the delay the
                      // request is sent again; failure 3 throws and ends the sequence after three
                      // requests in all. With maxAttempts 1, the first failure throws and nothing
                      // is retried.
                      if (attempt >= maxAttempts) {
                        throw new TelemetryClientException(
                            String.format(
                                "Failed to submit metrics after %d attempt(s). Last error: %s",
                                maxAttempts,
                                ex.getMessage()
                            ),
                            ex
                        );
                      } else {
                        logger.warn(
                            "Error submitting metrics (attempt {} of {}, will retry in {} second(s)...): {}",
                            attempt,
                            maxAttempts,
                            retryDelay,
                            ex.getMessage()
                        );
                        // Emitting any item here tells retryWhen to resubscribe once the delay has
                        // passed; the value itself is ignored. The delay holds back only items, so
                        // the final error is passed on without waiting.
                        return ex;
                      }
                    }
                )
                .delay(
                    retryDelay,
                    TimeUnit.SECONDS
                )
        )
        .subscribe(
            response -> {
              logger.debug("Successfully submitted metrics to {}", request.getUrl());
              // Completes the subject that the caller holds; the subject accepts only this one
              // outcome.
              subject.onSuccess(response);
            },
            exception -> {
              String msg = String.format("Failed to submit metrics to %s: %s", requestUrl,
                  exception.getMessage()
              );
              logger.error(msg);
              // Errors that are already TelemetryClientException pass through unchanged, including
              // the one thrown after the last attempt; any other error is wrapped with the logged
              // message.
              subject.onError(
                  (exception instanceof TelemetryClientException) ? exception : new TelemetryClientException(
                      msg,
                      exception
                  )
              );
            }
        );

    // Returned without waiting; the subscription above keeps the request and its retries running
    // in the background.
    return subject;
  }

  /**
   * Builder for {@link TelemetryHttpClient}.
   */
  public static class Builder<S> {

    private static final URI DEFAULT_BASE_URL = URI.create("https://api.telemetry.example");
    /**
     * Defaults: a 30-second request timeout and a 5-second connect timeout (both held in
     * milliseconds), three attempts in total, and a 5-second retry delay.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    private static final int DEFAULT_RETRY_DELAY = 5;
    private static final CompressionAlgorithm DEFAULT_COMPRESSION = CompressionAlgorithm.ZSTD;

    /**
     * An immutable username and password pair; a null for either throws NullPointerException as
     * soon as the setter is called.
     */
    static class Credentials {

      private final String username;
      private final String password;

      Credentials(String username, String password) {
        this.username = Objects.requireNonNull(username, "username must not be null");
        this.password = Objects.requireNonNull(password, "password must not be null");
      }

      String getUsername() {
        return username;
      }

      String getPassword() {
        return password;
      }
    }

    private URI baseUrl = DEFAULT_BASE_URL;
    private String endpoint = V1_METRICS_ENDPOINT;

    /**
     * Optional; when it stays null, no basic-auth realm is configured.
     */
    private Credentials credentials;
    private URI proxyUrl;
    private Credentials proxyCredentials;
    /**
     * Has no default; build() fails unless it is set.
     */
    private Function<ByteBuffer, S> responseDeserializer;

    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
    private int retryDelay = DEFAULT_RETRY_DELAY;

    private CompressionAlgorithm compression = DEFAULT_COMPRESSION;

    public Builder<S> setResponseDeserializer(Function<ByteBuffer, S> responseDeserializer) {
      checkNotNull(responseDeserializer, "deserializer must not be null");
      this.responseDeserializer = responseDeserializer;
      return this;
    }

    public Builder<S> setBaseUrl(URI baseUrl) {
      this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be null");
      return this;
    }

    public Builder<S> setCredentials(String username, String password) {
      this.credentials = new Credentials(username, password);
      return this;
    }

    public Builder<S> setProxyUrl(URI proxyUrl) {
      this.proxyUrl = Objects.requireNonNull(proxyUrl, "proxyUrl must not be null");
      return this;
    }

    public Builder<S> setProxyCredentials(String username, String password) {
      this.proxyCredentials = new Credentials(username, password);
      return this;
    }

    /**
     * Not validated; the value counts every request, so 1 means a single try with no retries.
     */
    public Builder<S> setMaxAttempts(int maxAttempts) {
      this.maxAttempts = maxAttempts;
      return this;
    }

    public Builder<S> setRetryDelay(int retryDelay) {
      this.retryDelay = retryDelay;
      return this;
    }

    /**
     * Milliseconds, handed directly to the AsyncHttpClient configuration.
     */
    public Builder<S> setRequestTimeout(int requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    public Builder<S> setConnectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    /**
     * Not checked here; build() calls createCompressor on this value.
     */
    public Builder<S> setCompression(CompressionAlgorithm compression) {
      this.compression = compression;
      return this;
    }

    public Builder<S> setEndpoint(String endpoint) {
      checkNotNull(endpoint);
      this.endpoint = endpoint;
      return this;
    }

    /**
     * Throws IllegalStateException when no response deserializer was set. Each call creates a new
     * client with its own AsyncHttpClient, so every built client must be closed separately.
     */
    public <T extends MessageLite> TelemetryHttpClient<T, S> build() {
      checkState(responseDeserializer != null, "Must specify a deserializer when building %s",
          TelemetryHttpClient.class
      );
      return new TelemetryHttpClient<>(this);
    }
  }
}
