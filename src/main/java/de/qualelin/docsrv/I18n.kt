package de.qualelin.docsrv

import de.qualelin.docsrv.model.sessionLanguage
import doctag.translation.I18n
import java.util.Locale
import kweb.Element
import kweb.ElementCreator

/** The text for [key] in the language of this browser's session. */
fun ElementCreator<*>.i18n(key: String, default: String): String = I18n.t(key, default, browser.sessionLanguage)

/** Sets the element's text to the translated text for [key]. */
fun Element.i18nText(key: String, default: String): Element = text(I18n.t(key, default, browser.sessionLanguage))

/** The translation for the locale's language, or [default] where there is none. */
fun Map<String, String>?.getForLocale(locale: Locale, default: String?): String? =
    this?.get(locale.language)?.takeIf { it.isNotBlank() } ?: default
