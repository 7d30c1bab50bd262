package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Parses the whole body as a decimal long; overflow or non-numeric text throws
 * NumberFormatException.
 */
final class h_2 implements Converter<ResponseBody, Long> {
  static final h_2 a = new h_2();

  @Override public Long convert(ResponseBody value) throws IOException {
    return Long.valueOf(value.string());
  }
}
