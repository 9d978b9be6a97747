/*
 * Supplies a configuration whose createWriter wraps each output Writer in a new JsonWriter.
 */
package com.eclipsesource.json;

import java.io.Writer;

class JsonWriterConfig extends WriterConfig {
  @Override
  JsonWriter createWriter(Writer writer) {
    return new JsonWriter(writer);
  }
}
