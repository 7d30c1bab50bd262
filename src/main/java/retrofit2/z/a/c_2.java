package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Parses the whole body as a decimal byte; text outside -128..127 or not numeric throws
 * NumberFormatException.
 */
final class c_2 implements Converter<ResponseBody, Byte> {
  static final c_2 a = new c_2();

  @Override public Byte convert(ResponseBody value) throws IOException {
    return Byte.valueOf(value.string());
  }
}
