/*
 * Pairs a successful response from the client with its body, as produced by the client's response
 * deserializer.
 */
package io.confluent.observability.telemetry.client;

import io.confluent.shaded.org.asynchttpclient.Response;

/**
 * Encapsulates a successful response from the {@link TelemetryHttpClient}
 */
public class TelemetryHttpResponse<T> {

  private final Response rawResponse;
  private final T responseBody;

  /**
   * Package-private, so only code in this package creates instances.
   */
  TelemetryHttpResponse(Response rawResponse, T responseBody) {
    this.rawResponse = rawResponse;
    this.responseBody = responseBody;
  }

  public T getResponseBody() {
    return responseBody;
  }

  /**
   * Status values are read from the wrapped raw response.
   */
  public int getStatusCode() {
    return rawResponse.getStatusCode();
  }

  public String getStatusText() {
    return rawResponse.getStatusText();
  }

  @Override
  public String toString() {
    return rawResponse.toString();
  }
}
