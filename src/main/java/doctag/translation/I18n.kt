/*
 * Looks up translated texts. Each language's properties file is loaded at most once into a
 * concurrent cache, keyed by the locale's language code.
 */
package doctag.translation

import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Texts by key and language. The German default text is written at the call site; other languages
 * come from the resource `i18n/<language>.properties` where it has the key.
 */
object I18n {
    private val bundles = ConcurrentHashMap<String, Properties>()

    private fun bundle(language: String): Properties = bundles.computeIfAbsent(language) {
        Properties().apply {
            // A missing resource leaves the Properties empty, and that empty set is still cached,
            // so every key in that language returns its default.
            I18n::class.java.classLoader.getResourceAsStream("i18n/$it.properties")?.reader(Charsets.UTF_8)?.use { reader -> load(reader) }
        }
    }

    /**
     * Only the language part of the locale is used, so de-DE and de-CH read the same file.
     */
    fun t(key: String, default: String, locale: Locale): String = bundle(locale.language).getProperty(key) ?: default
}
