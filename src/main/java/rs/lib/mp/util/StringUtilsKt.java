/*
 * Formats with Locale.US, so numbers get a dot decimal separator and ASCII digits whatever the
 * device locale.
 */
package rs.lib.mp.util;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class StringUtilsKt {
    public static final String format(String string, Object... args) {
        Intrinsics.checkNotNullParameter(string, "string");
        Intrinsics.checkNotNullParameter(args, "args");
        Locale locale = Locale.US;
        Object[] argsCopy = Arrays.copyOf(args, args.length);
        String s = String.format(locale, string, Arrays.copyOf(argsCopy, argsCopy.length));
        Intrinsics.checkNotNullExpressionValue(s, "java.lang.String.format(locale, format, *args)");
        return s;
    }
}
