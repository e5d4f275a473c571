/*
 * Chooses the UI language from a cookie or from the browser's Accept-Language header. The choice
 * is limited to supportedLocales, whose first entry, German, is the fallback.
 */
package de.qualelin.docsrv.ui

import io.ktor.http.Cookie
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.request.acceptLanguage
import java.util.Locale
import kweb.WebBrowser

const val UI_LANGUAGE_COOKIE = "UI_LANG"

/** A language of the user interface with the name of its flag icon. */
data class SupportedLocale(val locale: Locale, val flag: String)

val supportedLocales = listOf(
    SupportedLocale(Locale("de"), "de"),
    SupportedLocale(Locale("en"), "gb"),
    SupportedLocale(Locale("fr"), "fr"),
    SupportedLocale(Locale("it"), "it"),
    SupportedLocale(Locale("es"), "es"),
    SupportedLocale(Locale("pl"), "pl"),
    SupportedLocale(Locale("cs"), "cz"),
    SupportedLocale(Locale("ru"), "ru"),
    SupportedLocale(Locale("uk"), "ua"),
)

private fun supportedLocaleFor(language: String?): Locale? =
    supportedLocales.firstOrNull { it.locale.language.equals(language?.trim(), ignoreCase = true) }?.locale

/** The best supported language of the Accept-Language header; German when none fits. */
fun parseLanguageHeaders(request: ApplicationRequest): Locale {
    // A malformed header yields no ranges instead of an exception; parse returns the ranges
    // ordered by their q weight.
    val ranges = runCatching { Locale.LanguageRange.parse(request.acceptLanguage() ?: "") }.getOrDefault(emptyList())
    // Only the primary subtag counts: 'fr-CH,en;q=0.8' tries fr first and gives French, while 'ja'
    // matches nothing and falls back to German.
    return ranges.firstNotNullOfOrNull { supportedLocaleFor(it.range.substringBefore("-")) } ?: supportedLocales.first().locale
}

fun createUiLanguageCookie(language: Locale, secure: Boolean): Cookie = Cookie(
    name = UI_LANGUAGE_COOKIE,
    value = language.language,
    maxAge = 60 * 60 * 24 * 365,
    path = "/",
    secure = secure,
    extensions = mapOf("SameSite" to "Lax")
)

/** The language chosen in the UI_LANG cookie, else the one the browser asks for. */
fun getOrDetectBrowserLanguage(browser: WebBrowser): Locale =
    supportedLocaleFor(browser.httpRequestInfo.cookies[UI_LANGUAGE_COOKIE]) ?: parseLanguageHeaders(browser.httpRequestInfo.request)
