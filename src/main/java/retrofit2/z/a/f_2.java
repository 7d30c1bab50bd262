package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Parses the whole body with Float.valueOf; non-numeric text throws NumberFormatException rather
 * than IOException.
 */
final class f_2 implements Converter<ResponseBody, Float> {
  static final f_2 a = new f_2();

  @Override public Float convert(ResponseBody value) throws IOException {
    return Float.valueOf(value.string());
  }
}
