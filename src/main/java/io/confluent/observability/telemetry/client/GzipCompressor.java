/*
 * Compresses with the JDK gzip stream and reports Netty's gzip header value. The returned stream
 * must be closed or finished so the gzip trailer gets written.
 */
package io.confluent.observability.telemetry.client;

import io.confluent.shaded.io.netty.handler.codec.http.HttpHeaderValues;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

class GzipCompressor implements Compressor {
  @Override
  public OutputStream compress(OutputStream out) throws IOException {
    return new GZIPOutputStream(out);
  }

  @Override
  public String getHttpHeaderValue() {
    return HttpHeaderValues.GZIP.toString();
  }
}
