package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Returns the body text unchanged; string() reads the whole body into memory.
 */
final class j_2 implements Converter<ResponseBody, String> {
  static final j_2 a = new j_2();

  @Override public String convert(ResponseBody value) throws IOException {
    return value.string();
  }
}
