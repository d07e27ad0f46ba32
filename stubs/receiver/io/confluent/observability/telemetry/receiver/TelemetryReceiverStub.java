/*
 * Stand-in for a telemetry receiver, which can't be had here. It takes what TelemetryHttpClient
 * sends, checks Basic credentials, decodes the body by its Content-Encoding and echoes the decoded
 * bytes back. It listens on 127.0.0.1 only.
 */
package io.confluent.observability.telemetry.receiver;

import com.github.luben.zstd.ZstdInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import net.jpountz.lz4.LZ4FrameInputStream;

public class TelemetryReceiverStub implements HttpHandler {

  private interface Decoder {
    InputStream decode(InputStream in) throws IOException;
  }

  private static final Map<String, Decoder> DECODERS = Map.of(
      "gzip", GZIPInputStream::new,
      "lz4", LZ4FrameInputStream::new,
      "zstd", ZstdInputStream::new);

  private final String expectedAuthorization;

  /**
   * With a null username every request is taken without credentials.
   */
  public TelemetryReceiverStub(String username, String password) {
    this.expectedAuthorization = username == null ? null : "Basic " + Base64.getEncoder()
        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Serves the handler on 127.0.0.1; port 0 picks a free one.
   */
  public static HttpServer start(int port, HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
    byte[] body = exchange.getRequestBody().readAllBytes();
    byte[] decoded = new byte[0];
    int status;
    if (!exchange.getRequestURI().getPath().equals("/v1/metrics")) {
      status = 404;
    } else if (!exchange.getRequestMethod().equals("POST")) {
      status = 405;
    } else if (expectedAuthorization != null
        && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
    } else if (encoding == null || !DECODERS.containsKey(encoding)) {
      status = 415;
    } else {
      try (InputStream in = DECODERS.get(encoding).decode(new ByteArrayInputStream(body))) {
        decoded = in.readAllBytes();
        status = 200;
      } catch (IOException e) {
        status = 400;
      }
    }
    System.out.printf("%s %s encoding=%s received=%d decoded=%d status=%d%n",
        exchange.getRequestMethod(), exchange.getRequestURI().getPath(), encoding, body.length,
        decoded.length, status);
    exchange.sendResponseHeaders(status, decoded.length == 0 ? -1 : decoded.length);
    exchange.getResponseBody().write(decoded);
    exchange.close();
  }

  /**
   * Arguments: [port [username password]]. Without a port it takes a free one.
   */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    TelemetryReceiverStub receiver = args.length > 2
        ? new TelemetryReceiverStub(args[1], args[2]) : new TelemetryReceiverStub(null, null);
    HttpServer server = start(port, receiver);
    System.out.println("Telemetry receiver stand-in listening on http://127.0.0.1:"
        + server.getAddress().getPort());
  }
}
