package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Parses the whole body as text; any body other than "true", in any letter case, yields false
 * rather than an error.
 */
final class b_2 implements Converter<ResponseBody, Boolean> {
  static final b_2 a = new b_2();

  @Override public Boolean convert(ResponseBody value) throws IOException {
    return Boolean.valueOf(value.string());
  }
}
