/*
 * Unchecked exception for telemetry client errors, created with or without an underlying cause.
 */
package io.confluent.observability.telemetry.client;

public class TelemetryClientException extends RuntimeException {
    private static final long serialVersionUID = -6215517465251025813L;

    public TelemetryClientException(String message) {
        super(message);
    }

    public TelemetryClientException(String message, Throwable ex) {
        super(message, ex);
    }
}
