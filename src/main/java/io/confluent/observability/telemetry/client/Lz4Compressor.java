/*
 * Wraps output in an LZ4 frame-format stream and labels it with the literal header value "lz4".
 */
package io.confluent.observability.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4FrameOutputStream;

class Lz4Compressor implements Compressor {
  @Override
  public OutputStream compress(OutputStream out) throws IOException {
    return new LZ4FrameOutputStream(out);
  }

  @Override
  public String getHttpHeaderValue() {
    return "lz4";
  }
}
