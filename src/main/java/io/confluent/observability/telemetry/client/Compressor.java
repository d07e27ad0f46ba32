/*
 * Wraps a stream to compress writes and names its HTTP encoding value.
 */
package io.confluent.observability.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;

interface Compressor {
  OutputStream compress(OutputStream out) throws IOException;

  String getHttpHeaderValue();
}
