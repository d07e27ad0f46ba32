/*
 * Maps each supported body-compression choice to a factory for its Compressor. createCompressor is
 * package-private, so only this package can call it.
 */
package io.confluent.observability.telemetry.client;

/**
 * Supported compression algorithms for encoding an HTTP body.
 */
public enum CompressionAlgorithm {
  GZIP {
    @Override
    Compressor createCompressor() {
      return new GzipCompressor();
    }
  },
  LZ4 {
    @Override
    Compressor createCompressor() {
      return new Lz4Compressor();
    }
  },
  ZSTD {
    @Override
    Compressor createCompressor() {
      return new ZstdCompressor();
    }
  };

  abstract Compressor createCompressor();
}
