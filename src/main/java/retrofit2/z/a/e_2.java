package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Parses the whole body with Double.valueOf; non-numeric text throws NumberFormatException rather
 * than IOException.
 */
final class e_2 implements Converter<ResponseBody, Double> {
  static final e_2 a = new e_2();

  @Override public Double convert(ResponseBody value) throws IOException {
    return Double.valueOf(value.string());
  }
}
