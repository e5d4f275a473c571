/*
 * Adds a localized paragraph saying the OAuth2 mail connection could not be renewed automatically,
 * followed by a localized link to the mail settings page.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.a
import kweb.p

fun ElementCreator<DivElement>.mailReconnectWarning(): Element {
    p().text(
        i18n(
            "ui.base.mailOAuthReconnectWarning",
            "Die OAuth2-Mailverbindung konnte nicht automatisch erneuert werden. Bitte in den E-Mail-Einstellungen erneut \"Mit Provider verbinden\" ausführen."
        )
    )
    // Only the anchor is returned, so the caller gets the link element, not the paragraph above
    // it.
    return a(href = "/settings/system/mail")
        .i18nText("ui.base.mailOAuthReconnectWarningLink", "Zu den E-Mail-Einstellungen")
}
