/*
 * Supplies Zstandard compression: each call wraps the given stream in a ZstdOutputStream, and the
 * header value names that encoding.
 */
package io.confluent.observability.telemetry.client;

import com.github.luben.zstd.ZstdOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class ZstdCompressor implements Compressor {

  @Override
  public OutputStream compress(OutputStream out) throws IOException {
    return new ZstdOutputStream(out);
  }

  @Override
  public String getHttpHeaderValue() {
    return "zstd";
  }
}
