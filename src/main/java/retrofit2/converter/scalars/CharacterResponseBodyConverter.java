/*
 * Reads the whole response body as text and returns its only character.
 */
package retrofit2.converter.scalars;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class CharacterResponseBodyConverter implements Converter<ResponseBody, Character> {
  static final CharacterResponseBodyConverter INSTANCE = new CharacterResponseBodyConverter();

  @Override public Character convert(ResponseBody value) throws IOException {
    String body = value.string();
    // Length counts UTF-16 units, so "ab" is rejected with length 2, and so is one character
    // outside the Basic Multilingual Plane.
    if (body.length() != 1) {
      throw new IOException("Expected body of length 1 for Character conversion but was " + body.length());
    }
    return body.charAt(0);
  }
}
