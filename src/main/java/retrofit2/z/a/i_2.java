package retrofit2.z.a;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Parses the whole body as a decimal short; text outside -32768..32767 throws
 * NumberFormatException.
 */
final class i_2 implements Converter<ResponseBody, Short> {
  static final i_2 a = new i_2();

  @Override public Short convert(ResponseBody value) throws IOException {
    return Short.valueOf(value.string());
  }
}
