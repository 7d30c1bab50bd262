/*
 * Reads the whole response body as text and parses it as a Byte; non-numeric text or a value
 * outside -128..127 throws NumberFormatException rather than IOException.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class ByteResponseBodyConverter implements Converter<ResponseBody, Byte> {
  static final ByteResponseBodyConverter INSTANCE = new ByteResponseBodyConverter();

  @Override public Byte convert(ResponseBody value) throws IOException {
    return Byte.valueOf(value.string());
  }
}
