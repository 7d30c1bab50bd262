/*
 * Pulls one parameter's raw value out of a URL string.
 */
package rs.lib.mp.util;

import kotlin.text.StringsKt;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Tries "&name=" before "?name=", case-sensitively, and returns the text up to the next "&" or
     * the end, undecoded, or null when neither is found. For "a?x=1&y=2" and "x", "?x=" sits at 1
     * and the value is "1".
     */
    public static final String getUrlParam(String url, String name) {
        String token = "&" + name + "=";
        int tokenIndex = StringsKt.indexOf(url, token, 0, false);
        if (tokenIndex == -1) {
            token = "?" + name + "=";
            tokenIndex = StringsKt.indexOf(url, token, 0, false);
        }

        if (tokenIndex != -1) {
            String rest = url.substring(token.length() + tokenIndex);
            int ampersandIndex = StringsKt.indexOf(rest, "&", 0, false);
            if (ampersandIndex == -1) {
                return url.substring(tokenIndex + token.length());
            } else {
                return url.substring(tokenIndex + token.length(), tokenIndex + token.length() + ampersandIndex);
            }
        } else {
            return null;
        }
    }
}
