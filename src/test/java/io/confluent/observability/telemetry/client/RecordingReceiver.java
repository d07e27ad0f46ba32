/*
 * Test HTTP receiver that records every exchange and answers the first requests with queued status
 * codes. After those it hands requests to a delegate handler, by default a receiver stub that asks
 * for no credentials. Tests build a client from url(), submit, then inspect requests; close stops
 * the server at once.
 */
package io.confluent.observability.telemetry.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import io.confluent.observability.telemetry.receiver.TelemetryReceiverStub;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves a handler on 127.0.0.1, port 0, and records every request. The given statuses are
 * answered first, one a request; after them the handler answers.
 */
final class RecordingReceiver implements HttpHandler, AutoCloseable {

  /**
   * Filled on the server's handler threads and read by the test thread, hence a concurrent list.
   */
  final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
  private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
  private final HttpHandler handler;
  private final HttpServer server;

  RecordingReceiver(HttpHandler handler, Integer... statuses) throws IOException {
    this.handler = handler;
    // Consumed in order, one per request; e.g. statuses (503) fail the first request and let a
    // retry reach the handler.
    this.statuses.addAll(Arrays.asList(statuses));
    this.server = TelemetryReceiverStub.start(0, this);
  }

  RecordingReceiver(Integer... statuses) throws IOException {
    this(new TelemetryReceiverStub(null, null), statuses);
  }

  URI url() {
    return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    requests.add(exchange);
    Integer status = statuses.poll();
    if (status == null) {
      handler.handle(exchange);
    } else {
      // Drains the unread request body, then answers with the queued status and no response body,
      // since a length of -1 tells HttpServer there is none.
      exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
