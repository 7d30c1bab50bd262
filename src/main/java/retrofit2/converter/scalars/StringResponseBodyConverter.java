/*
 * Returns the whole response body as one string, read to the end by ResponseBody.string(), through
 * a single stateless shared INSTANCE.
 */
package retrofit2.converter.scalars;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class StringResponseBodyConverter implements Converter<ResponseBody, String> {
  static final StringResponseBodyConverter INSTANCE = new StringResponseBodyConverter();

  @Override public String convert(ResponseBody value) throws IOException {
    return value.string();
  }
}
