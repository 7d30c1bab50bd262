/*
 * Reads the whole response body as text and parses it as a Short; non-numeric text or a value
 * outside -32768..32767 throws NumberFormatException.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class ShortResponseBodyConverter implements Converter<ResponseBody, Short> {
  static final ShortResponseBodyConverter INSTANCE = new ShortResponseBodyConverter();

  @Override public Short convert(ResponseBody value) throws IOException {
    return Short.valueOf(value.string());
  }
}
