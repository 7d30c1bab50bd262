package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Parses the whole body as a decimal int; overflow or non-numeric text throws
 * NumberFormatException.
 */
final class g_2 implements Converter<ResponseBody, Integer> {
  static final g_2 a = new g_2();

  @Override public Integer convert(ResponseBody value) throws IOException {
    return Integer.valueOf(value.string());
  }
}
