/*
 * Reads the whole response body as text and parses it with Double.valueOf; surrounding whitespace
 * is ignored, and malformed text throws NumberFormatException.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class DoubleResponseBodyConverter implements Converter<ResponseBody, Double> {
  static final DoubleResponseBodyConverter INSTANCE = new DoubleResponseBodyConverter();

  @Override public Double convert(ResponseBody value) throws IOException {
    return Double.valueOf(value.string());
  }
}
