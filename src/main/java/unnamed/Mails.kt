/*
 * Chooses the language for outgoing mails, decides whether a signature should trigger tag
 * notifications, gathers the notification addresses from a document's tags, and sends the
 * "document was signed" mail. The recipient's top-level domain sets the language when it appears
 * in the table below. Otherwise the caller's fallback is used. Either way the result is mapped
 * onto a supported locale.
 */
package unnamed

import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.ui.supportedLocales
import de.qualelin.lib.EmailContent
import de.qualelin.lib.MailSender

import doctag.translation.I18n

import java.util.Locale

import org.litote.kmongo.`in`

/**
 * Only these top-level domains set a language; "uk" maps to English, while Ukrainian comes from
 * "ua".
 */
private val domainTldToLocale: Map<String, Locale> = mapOf(
    "de" to Locale.GERMANY,
    "fr" to Locale.FRENCH,
    "it" to Locale.ITALIAN,
    "es" to Locale("ES"),
    "pl" to Locale("PL"),
    "cz" to Locale("cs"),
    "ru" to Locale("RU"),
    "ua" to Locale("uk"),
    "uk" to Locale.ENGLISH
)

private val notificationMailRegex = Regex("^[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+$")

private fun isValidNotificationMail(mail: String): Boolean {
    val normalized = mail.trim()
    // The address is trimmed first. The length and the leading, trailing and doubled dots are
    // checked before the regex runs.
    return normalized.length <= 254 && !normalized.contains("..") && !normalized.startsWith(".") && !normalized.endsWith(".") && notificationMailRegex.matches(normalized)
}

/**
 * Matches by language code only, so country variants collapse to whichever supported locale comes
 * first; with no match the result is English.
 */
fun normalizeMailLanguage(language: Locale): Locale {
    return supportedLocales
        .firstOrNull { it.locale.language.equals(language.language, ignoreCase = true) }
        ?.locale
        ?: Locale.ENGLISH
}

fun inferMailLanguageFromAddress(address: String): Locale? {
    val domain = address.substringAfter('@', "").trim().lowercase(Locale.ROOT)
    if (domain.isBlank() || !domain.contains('.')) return null

    val tld = domain.substringAfterLast('.', "").lowercase(Locale.ROOT)
    if (tld.isBlank()) return null

    return domainTldToLocale[tld]?.let { normalizeMailLanguage(it) }
}

fun resolveMailLanguageForAddress(address: String, fallbackLanguage: Locale): Locale {
    return inferMailLanguageFromAddress(address) ?: normalizeMailLanguage(fallbackLanguage)
}

/**
 * True only when the first workflow action for this role explicitly enables the flag; a missing
 * workflow, action or permissions block yields false.
 */
fun shouldSendTagNotificationForRole(document: Document, signedRole: String?): Boolean {
    if (signedRole.isNullOrBlank()) return false

    return document.workflow?.actions
        ?.firstOrNull { it.role == signedRole }
        ?.permissions
        ?.sendTagNotificationOnSignature == true
}

fun collectTagNotificationRecipients(db: DbContext, document: Document): List<String> {
    // Duplicate tag ids are removed before the query, and a document without tags skips the
    // lookup.
    val tagIds = document.tags?.map { it._id }?.distinct().orEmpty()
    if (tagIds.isEmpty()) return emptyList()

    val tags = db.tags.find(Tag::_id `in` tagIds).toList()
    // Case-insensitive deduplication, keeping the first spelling seen
    val deduplicated = LinkedHashMap<String, String>()

    tags.forEach { tag ->
        val mail = tag.options?.notificationEmail?.trim()
        // Tags with a blank or malformed address are skipped without error.
        if (!mail.isNullOrBlank() && isValidNotificationMail(mail)) {
            val key = mail.lowercase(Locale.ROOT)
            deduplicated.putIfAbsent(key, mail)
        }
    }

    return deduplicated.values.toList()
}

fun documentWasSignedMail(conf: OutboundMailConfig, toAddress: String, documentUrl: String, language: Locale): Boolean {
    // The recipient's domain overrides the given language.
    val effectiveLanguage = resolveMailLanguageForAddress(toAddress, language)
    val content = EmailContent(
        I18n.t("mails.documentWasSignedMail.text", "Ein von Ihnen beobachtetes Dokument wurde signiert. Öffnen Sie das Dokument um weitere Informationen zur Signatur zu erhalten", effectiveLanguage),
        I18n.t("mails.documentWasSignedMail.greeting", "Hallo", effectiveLanguage),
        I18n.t("mails.documentWasSignedMail.actionLink", "Dokument öffnen", effectiveLanguage),
        documentUrl,
        I18n.t("mails.documentWasSignedMail.byeText", "Viele Grüße", effectiveLanguage)
    )
    // Throws if the config has no server; otherwise returns whatever send reports.
    return MailSender(
        listOf(toAddress),
        I18n.t("mails.documentWasSignedMail.subject", "Ein von Ihnen beobachtetes Dokument wurde signiert", effectiveLanguage),
        content,
        conf.server!!,
        conf.user,
        conf.password,
        conf.fromAddress,
        protocol = conf.protocol
    ).send()
}
