package rs.lib.mp.util;

import kotlin.text.StringsKt;

public final class UrlUtils {
    private UrlUtils() {
    }

    public static final String getUrlParam(String url, String name) {
        // Looks for "&name=" first so that a parameter that only ends with the same name does not
        // match.
        String token = "&" + name + "=";
        int sub = StringsKt.indexOf(url, token, 0, false);
        if (sub == -1) {
            // Falls back to the first parameter after "?".
            token = "?" + name + "=";
            sub = StringsKt.indexOf(url, token, 0, false);
        }

        if (sub != -1) {
            String rest = url.substring(token.length() + sub);
            // ampersandIndex is relative to rest, so it is added to the value start to get the end
            // index in url.
            int ampersandIndex = StringsKt.indexOf(rest, "&", 0, false);
            if (ampersandIndex == -1) {
                return url.substring(sub + token.length());
            } else {
                return url.substring(sub + token.length(), sub + token.length() + ampersandIndex);
            }
        } else {
            // Null means the parameter is absent. An empty value returns an empty string instead.
            return null;
        }
    }
}
