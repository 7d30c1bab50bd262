package rs.lib.mp.locale

import java.util.Locale

/**
 * The user's locale as an id like "en_US", and its language.
 */
object LocaleUtil {
    /**
     * Locale.toString joins language and country with '_', e.g. "en_US"; a locale with only a
     * language gives just "en".
     */
    @JvmStatic fun current(): String = Locale.getDefault().toString()

    /** "en_US" and "en-US" give "en". */
    @JvmStatic fun languageOf(localeId: String): String = localeId.substringBefore('_').substringBefore('-')
}
