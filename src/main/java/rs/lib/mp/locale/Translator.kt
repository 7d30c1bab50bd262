package rs.lib.mp.locale

/**
 * Translations of English texts for the user's language; a text with no translation is shown as
 * is. The program ships no translation tables, so the table is empty unless filled.
 */
object Translator {
    /**
     * Keys are the English texts themselves.
     */
    @JvmField
    val table = HashMap<String, String>()

    /**
     * A missing key falls back to the key, so untranslated English is shown unchanged.
     */
    @JvmStatic fun translate(key: String): String = table[key] ?: key
    @JvmStatic fun get(key: String): String = translate(key)

    /** Translates, then puts args in place of "{0}", "{1}"... */
    @JvmStatic
    fun format(key: String, vararg args: Any?): String {
        var text = translate(key)
        // Placeholders are replaced in arg order, so "{1}" inside the text of arg 0 is itself
        // replaced by arg 1; a null arg shows as "null".
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg.toString()) }
        return text
    }
}
