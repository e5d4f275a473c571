/*
 * Builds the login, registration and password-reset pages on Kweb forms. Each page wraps its
 * inputs in a FormControl. formField and userFields register validations on it by field id, and
 * displayErrorMessages shows its errors list. Each submit handler calls the login or reset
 * services and maps every result case to a redirect, a confirmation paragraph or an error message.
 * userFields is shared with the install page and returns a closure, so the caller fixes the admin
 * flag at submit time.
 */
package de.qualelin.docsrv.ui.auth

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.host
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.services.LoginResult
import de.qualelin.docsrv.services.MINIMUM_PASSWORD_LENGTH
import de.qualelin.docsrv.services.PasswordResetRequestResult
import de.qualelin.docsrv.services.PasswordResetResult
import de.qualelin.docsrv.services.hashPassword
import de.qualelin.docsrv.services.isAcceptablePassword
import de.qualelin.docsrv.services.login
import de.qualelin.docsrv.services.requestPasswordReset
import de.qualelin.docsrv.services.resetPassword
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formSubmitButton
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.docsrv.ui.pageBorderAndTitle
import io.ktor.http.encodeURLParameter
import java.net.URL
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.WebBrowser
import kweb.a
import kweb.div
import kweb.input
import kweb.label
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.util.json
import org.bson.types.ObjectId
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.save

/** A labelled input of a form; [required] adds the check that it is not blank. */
internal fun ElementCreator<*>.formField(formCtrl: FormControl, labelText: String, type: InputType, initialValue: String? = null, required: Boolean = true): InputElement {
    // lateinit because the field is assigned inside the new block but returned after it.
    lateinit var field: InputElement
    div(fomantic.field).new {
        label().text(labelText)
        // The label text doubles as the input's name attribute.
        field = input(type = type, initialValue = initialValue, attributes = mapOf("name" to labelText.json))
        // Kweb binds the value KVar on first access; bind it now so that what is typed before submit is seen.
        field.value
    }
    // Blank means empty or whitespace only. The message puts the label into the {field}
    // placeholder, for example 'Bitte ausfüllen: E-Mail'.
    if (required) formCtrl.withValidation(field.id) {
        if (field.value.value.isBlank()) i18n("ui.forms.requiredField", "Bitte ausfüllen: {field}").replace("{field}", labelText) else null
    }
    return field
}

/** The fields of a new user and its saving, shared by /register and /install. */
internal fun ElementCreator<*>.userFields(formCtrl: FormControl): (isAdmin: Boolean) -> User? {
    val firstName = formField(formCtrl, i18n("ui.auth.firstName", "Vorname"), InputType.text)
    val lastName = formField(formCtrl, i18n("ui.auth.lastName", "Nachname"), InputType.text)
    val email = formField(formCtrl, i18n("ui.auth.email", "E-Mail"), InputType.email)
    val password = formField(formCtrl, i18n("ui.auth.password", "Passwort"), InputType.password)
    // Registered on top of formField's blank check for the same field id. The message fills
    // {count} from MINIMUM_PASSWORD_LENGTH.
    formCtrl.withValidation(password.id) {
        if (isAcceptablePassword(password.value.value)) null
        else i18n("ui.auth.passwordTooShort", "Das Passwort muss mindestens {count} Zeichen lang sein.").replace("{count}", MINIMUM_PASSWORD_LENGTH.toString())
    }
    formCtrl.withValidation(email.id) {
        if (db().users.findOne(User::emailAdress eq email.value.value.trim().lowercase()) == null) null
        else i18n("ui.auth.emailTaken", "Für diese E-Mail-Adresse gibt es schon ein Konto.")
    }
    // Nothing is read from the inputs until the closure runs, so it sees the values typed at
    // submit time. Each run saves a user with a fresh ObjectId hex id and also returns it.
    return { isAdmin ->
        User(
            _id = ObjectId().toHexString(),
            firstName = firstName.value.value.trim(),
            lastName = lastName.value.value.trim(),
            emailAdress = email.value.value.trim().lowercase(),
            passwordHash = hashPassword(password.value.value),
            isAdmin = isAdmin,
        ).also { db().users.save(it) }
    }
}

/**
 * Users created here always get isAdmin false. After saving, the browser goes to /login instead of
 * being logged in.
 */
fun handleRegister(browser: WebBrowser, creator: ElementCreator<*>) {
    creator.pageBorderAndTitle(creator.i18n("ui.auth.register.pageTitle", "Registrieren")) { content, _ ->
        content.formControl { formCtrl ->
            val createUser = userFields(formCtrl)
            displayErrorMessages(formCtrl)
            formSubmitButton(formCtrl, i18n("ui.auth.register.submit", "Konto anlegen")) {
                createUser(false)
                browser.navigateTo("/login")
            }
        }
    }
}

/**
 * The optional next parameter is read once, when the page is built, and is passed on URL-encoded
 * to /auth/complete after a successful login.
 */
fun ElementCreator<*>.handleLogin() {
    val next = browser.httpRequestInfo.request.queryParameters["next"]
    pageBorderAndTitle(i18n("ui.auth.login.pageTitle", "Anmelden")) { content, _ ->
        content.formControl { formCtrl ->
            val email = formField(formCtrl, i18n("ui.auth.email", "E-Mail"), InputType.email)
            val password = formField(formCtrl, i18n("ui.auth.password", "Passwort"), InputType.password)
            displayErrorMessages(formCtrl)
            formSubmitButton(formCtrl, i18n("ui.auth.login.submit", "Anmelden")) {
                val request = browser.httpRequestInfo
                // The remote host and user agent are sent along with the credentials; a missing
                // user agent is sent as an empty string. Success yields only a pending login code,
                // which the redirect hands to /auth/complete.
                when (val result = login(browser.host(), email.value.value, password.value.value, request.remoteHost, request.userAgent ?: "")) {
                    is LoginResult.Success -> browser.navigateTo(
                        "/auth/complete?code=${result.pendingLoginCode}" + (next?.let { "&next=${it.encodeURLParameter()}" } ?: "")
                    )
                    LoginResult.WrongCredentials -> formCtrl.errors.value = listOf(i18n("ui.auth.login.wrongCredentials", "E-Mail oder Passwort ist falsch."))
                    LoginResult.RateLimited -> formCtrl.errors.value = listOf(i18n("ui.auth.login.rateLimited", "Zu viele Anmeldeversuche. Bitte später erneut versuchen."))
                }
            }
            div(fomantic.ui.hidden.divider)
            a(href = "/password-reset/request").i18nText("ui.auth.login.forgotPassword", "Passwort vergessen?")
            div(fomantic.ui.hidden.divider)
            a(href = "/register").i18nText("ui.auth.login.register", "Neues Konto anlegen")
        }
    }
}

fun ElementCreator<*>.showPasswordResetRequestForm() {
    pageBorderAndTitle(i18n("ui.auth.passwordReset.pageTitle", "Passwort zurücksetzen")) { content, _ ->
        content.formControl { formCtrl ->
            val email = formField(formCtrl, i18n("ui.auth.email", "E-Mail"), InputType.email)
            displayErrorMessages(formCtrl)
            // An empty paragraph placed under the errors; the submit handler writes the
            // confirmation into it.
            val done = p()
            formSubmitButton(formCtrl, i18n("ui.auth.passwordReset.request", "Link senden")) {
                // The base for the mail link is rebuilt from the scheme and authority (host and
                // port) of the URL this page was requested under. The session language is passed
                // along for the mail.
                val requested = URL(browser.httpRequestInfo.requestedUrl)
                val result = requestPasswordReset(db(), email.value.value, "${requested.protocol}://${requested.authority}", browser.sessionLanguage)
                when (result) {
                    PasswordResetRequestResult.MailSent -> done.text(i18n("ui.auth.passwordReset.mailSent", "Falls ein Konto zu dieser Adresse gehört, wurde ein Link zum Zurücksetzen gesendet."))
                    PasswordResetRequestResult.RateLimited -> formCtrl.errors.value = listOf(i18n("ui.auth.passwordReset.rateLimited", "Zu viele Anfragen. Bitte später erneut versuchen."))
                    PasswordResetRequestResult.MailNotSent -> formCtrl.errors.value = listOf(i18n("ui.auth.passwordReset.mailNotSent", "Die E-Mail konnte nicht gesendet werden."))
                }
            }
        }
    }
}

fun ElementCreator<*>.showPasswordResetForm() {
    // A missing token parameter is passed on as an empty string, and resetPassword decides whether
    // it is valid.
    val token = browser.httpRequestInfo.request.queryParameters["token"] ?: ""
    pageBorderAndTitle(i18n("ui.auth.passwordReset.pageTitle", "Passwort zurücksetzen")) { content, _ ->
        content.formControl { formCtrl ->
            val password = formField(formCtrl, i18n("ui.auth.newPassword", "Neues Passwort"), InputType.password)
            displayErrorMessages(formCtrl)
            val done = p()
            // Password length is checked by resetPassword rather than by a field validation, so
            // the too-short message comes from the result. On success, earlier errors are cleared
            // before the confirmation is shown.
            formSubmitButton(formCtrl, i18n("ui.auth.passwordReset.submit", "Passwort speichern")) {
                when (resetPassword(db(), token, password.value.value)) {
                    PasswordResetResult.Done -> {
                        formCtrl.errors.value = emptyList()
                        done.text(i18n("ui.auth.passwordReset.done", "Das Passwort wurde geändert. Sie können sich jetzt anmelden."))
                    }
                    PasswordResetResult.PasswordTooShort -> formCtrl.errors.value = listOf(
                        i18n("ui.auth.passwordTooShort", "Das Passwort muss mindestens {count} Zeichen lang sein.").replace("{count}", MINIMUM_PASSWORD_LENGTH.toString())
                    )
                    PasswordResetResult.InvalidToken -> formCtrl.errors.value = listOf(i18n("ui.auth.passwordReset.invalidToken", "Der Link ist ungültig oder abgelaufen."))
                }
            }
            div(fomantic.ui.hidden.divider)
            a(href = "/login").i18nText("ui.auth.login.pageTitle", "Anmelden")
        }
    }
}
