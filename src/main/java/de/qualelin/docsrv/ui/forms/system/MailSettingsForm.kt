/*
 * Shows every outbound and inbound mail setting in one form, and builds new configs from the
 * fields only when the save button is pressed. Both inbound sections are always shown, whichever
 * provider is chosen. Blank fields become null through typed, except that a blank password keeps
 * the stored one. The connect button starts an OAuth2 authorization with the configuration already
 * stored, not the one on screen.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol
import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getOrCreateSessionId
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.ui.auth.formField
import de.qualelin.docsrv.ui.checkBoxInput
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formSubmitButton
import de.qualelin.docsrv.ui.mailReconnectWarning
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.lib.generateRandomString
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.h4
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * Outbound (SMTP) and inbound mail (IMAP/POP3 or an OAuth2 provider). Passwords and the client
 * secret are not shown; a password left empty keeps the one given.
 */
fun ElementCreator<*>.mailSettingsEditForm(outbound: OutboundMailConfig, inbound: InboundMailConfig, save: (OutboundMailConfig, InboundMailConfig) -> Unit) {
    // The reconnect warning appears only when oauthReconnectRequired is true; null or false hides
    // it.
    formControl { formCtrl ->
        if (inbound.oauthReconnectRequired == true) div(fomantic.ui.yellow.message).new { mailReconnectWarning() }
        h4(fomantic.ui.dividing.header).i18nText("ui.forms.system.mailSettingsForm.outbound", "Ausgehende E-Mails (SMTP)")
        // Host and port go in one field; nothing here splits or checks them.
        val server = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.smtpServer", "SMTP-Server (host:port)"), InputType.text, outbound.server, required = false)
        val user = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.smtpUser", "SMTP-Benutzer"), InputType.text, outbound.user, required = false)
        // Starts empty; a blank entry on save keeps outbound.password.
        val password = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.smtpPassword", "SMTP-Passwort"), InputType.password, required = false)
        val from = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.fromAddress", "Absenderadresse"), InputType.email, outbound.fromAddress, required = false)
        // A missing protocol defaults to smtp; the save reads the choice from this KVar.
        val protocol = KVar(outbound.protocol ?: "smtp")
        labelledDropdown(i18n("ui.forms.system.mailSettingsForm.smtpProtocol", "SMTP-Protokoll"), mapOf("smtp" to "SMTP", "smtps" to "SMTPS"), protocol)

        h4(fomantic.ui.dividing.header).i18nText("ui.forms.system.mailSettingsForm.inbound", "Eingehende E-Mails")
        // Unset flags show unchecked and are saved as false.
        val receive = KVar(inbound.shouldReceiveDocumentsViaMail ?: false)
        checkBoxInput(i18n("ui.forms.system.mailSettingsForm.receive", "Dokumente per E-Mail empfangen"), receive)
        val requirePdf = KVar(inbound.requirePdfAttachment ?: false)
        checkBoxInput(i18n("ui.forms.system.mailSettingsForm.requirePdf", "Nur E-Mails mit PDF-Anhang annehmen"), requirePdf)
        val requireKey = KVar(inbound.requireMailBodyApiKey ?: false)
        checkBoxInput(i18n("ui.forms.system.mailSettingsForm.requireKey", "API-Schlüssel im Mailtext verlangen"), requireKey)
        // The key is saved even when requiring it is unchecked.
        val bodyKey = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.bodyKey", "API-Schlüssel im Mailtext"), InputType.text, inbound.mailBodyApiKey, required = false)
        // The dropdown keys are enum names, so valueOf on save finds the constant; a missing
        // provider shows as IMAP_GENERIC.
        val provider = KVar((inbound.provider ?: MailProvider.IMAP_GENERIC).name)
        labelledDropdown(i18n("ui.forms.system.mailSettingsForm.provider", "Anbieter"), mapOf(MailProvider.IMAP_GENERIC.name to "IMAP / POP3", MailProvider.OAUTH2.name to "OAuth2"), provider)

        h4(fomantic.ui.dividing.header).text("IMAP / POP3")
        val inServer = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.inServer", "Eingangsserver (host:port)"), InputType.text, inbound.server, required = false)
        // A missing inbound protocol shows as IMAP; like the provider, it is chosen by enum name.
        val inProtocol = KVar((inbound.protocol ?: InboundMailProtocol.IMAP).name)
        labelledDropdown(i18n("ui.forms.system.mailSettingsForm.inProtocol", "Eingangsprotokoll"), InboundMailProtocol.values().associate { it.name to it.name }, inProtocol)
        val inUser = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.inUser", "Eingangs-Benutzer"), InputType.text, inbound.user, required = false)
        val inPassword = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.inPassword", "Eingangs-Passwort"), InputType.password, required = false)

        h4(fomantic.ui.dividing.header).text("OAuth2")
        // Without a stored OAuth2 configuration, the fields start from an empty one.
        val oauth = inbound.oauth2Config ?: OAuth2ProviderConfig()
        val providerName = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.providerName", "Name des Anbieters"), InputType.text, oauth.providerName, required = false)
        val clientId = formField(formCtrl, "Client-ID", InputType.text, oauth.clientId, required = false)
        val clientSecret = formField(formCtrl, "Client-Secret", InputType.password, oauth.clientSecret, required = false)
        val authEndpoint = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.authEndpoint", "Autorisierungs-URL"), InputType.url, oauth.authorizationEndpoint, required = false)
        val tokenEndpoint = formField(formCtrl, i18n("ui.forms.system.mailSettingsForm.tokenEndpoint", "Token-URL"), InputType.url, oauth.tokenEndpoint, required = false)
        val redirectUri = formField(formCtrl, "Redirect-URI", InputType.url, oauth.redirectUri, required = false)
        val scope = formField(formCtrl, "Scope", InputType.text, oauth.scope, required = false)
        button(fomantic.ui.button).i18nText("ui.forms.system.mailSettingsForm.connect", "Mit Provider verbinden").on.click {
            // A fresh 32-character random value, sent as the OAuth2 state parameter and kept under
            // the browser's session id. Without a session id nothing is kept, yet the redirect
            // still happens.
            val state = generateRandomString(32)
            browser.getOrCreateSessionId()?.let { Sessions.setOAuthState(it, state) }
            // Reads the configuration from the database, so OAuth2 fields edited here must be
            // saved before connecting.
            browser.navigateTo(GenericOAuth2Service(db().currentConfig.inboundMail?.oauth2Config ?: OAuth2ProviderConfig()).getAuthorizationUrl(state))
        }
        div(fomantic.ui.hidden.divider)

        displayErrorMessages(formCtrl)
        formSubmitButton(formCtrl, i18n("ui.forms.system.save", "Speichern")) {
            // The outbound config is built anew from the fields. Inbound is copied, so fields not
            // in this form, such as oauthReconnectRequired, keep their values. Passwords fall back
            // to the stored ones when blank; a blank client secret and every other blank field are
            // saved as null.
            save(
                OutboundMailConfig(server.typed, user.typed, password.typed ?: outbound.password, from.typed, protocol.value),
                inbound.copy(
                    shouldReceiveDocumentsViaMail = receive.value,
                    requirePdfAttachment = requirePdf.value,
                    requireMailBodyApiKey = requireKey.value,
                    mailBodyApiKey = bodyKey.typed,
                    provider = MailProvider.valueOf(provider.value),
                    oauth2Config = OAuth2ProviderConfig(providerName.typed, clientId.typed, clientSecret.typed, authEndpoint.typed, tokenEndpoint.typed, redirectUri.typed, scope.typed),
                    server = inServer.typed,
                    protocol = InboundMailProtocol.valueOf(inProtocol.value),
                    user = inUser.typed,
                    password = inPassword.typed ?: inbound.password,
                )
            )
        }
    }
}
