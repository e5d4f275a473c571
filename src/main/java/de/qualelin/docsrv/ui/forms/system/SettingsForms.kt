/*
 * Holds small system forms and helpers. Each form builds its fields inside formControl and calls
 * save with the trimmed entries only from the submit button. The info view reads its values once.
 * The two message objects hold factories that other forms call with a creator to show a hint.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.auth.formField
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formSubmitButton
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.div
import kweb.label
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.table
import kweb.tbody
import kweb.td
import kweb.tr

/** What was typed, trimmed; blank is null. */
internal val InputElement.typed: String? get() = value.value.trim().ifBlank { null }

/**
 * Wraps a label and a dropdown in one Fomantic field; callers read the chosen key from selected
 * when saving.
 */
internal fun ElementCreator<*>.labelledDropdown(labelText: String, options: Map<String, String>, selected: KVar<String>) =
    div(fomantic.field).new {
        label().text(labelText)
        dropdown(options, selected)
    }

fun ElementCreator<*>.hostnameEditForm(hostname: String, save: (String) -> Unit) {
    formControl { formCtrl ->
        val name = formField(formCtrl, i18n("ui.forms.system.hostnameEditForm.hostname", "Hostname"), InputType.text, hostname)
        displayErrorMessages(formCtrl)
        // Trimmed, but unlike typed, a blank name is passed on as an empty string.
        formSubmitButton(formCtrl, i18n("ui.forms.system.save", "Speichern")) { save(name.value.value.trim()) }
    }
}

fun ElementCreator<*>.designForm(design: DesignConfig, save: (DesignConfig) -> Unit) {
    formControl { formCtrl ->
        val title = formField(formCtrl, i18n("ui.forms.system.designForm.headerTitle", "Titel in der Kopfzeile"), InputType.text, design.headerTitle, required = false)
        // Only the header title changes; a blank entry clears it to null.
        formSubmitButton(formCtrl, i18n("ui.forms.system.save", "Speichern")) { save(design.copy(headerTitle = title.typed)) }
    }
}

/** Nothing in the program reads a search setting, so there is nothing to set. */
fun ElementCreator<*>.search_settings_form() {
    p().i18nText("ui.forms.system.searchSettingsForm.noSettings", "Für die Suche gibt es keine Einstellungen.")
}

fun ElementCreator<*>.systemInfoView() {
    // One database context serves all rows; the counts and properties are read once and do not
    // update while the view is shown.
    val dbCtx = db()
    val rows = listOf(
        i18n("ui.forms.system.systemInfoView.hostname", "Hostname") to dbCtx.currentConfig.hostname,
        i18n("ui.forms.system.systemInfoView.documents", "Dokumente") to dbCtx.documents.countDocuments().toString(),
        i18n("ui.forms.system.systemInfoView.users", "Benutzer") to dbCtx.users.countDocuments().toString(),
        "Java" to System.getProperty("java.version"),
        i18n("ui.forms.system.systemInfoView.os", "Betriebssystem") to System.getProperty("os.name") + " " + System.getProperty("os.version"),
    )
    table(fomantic.ui.celled.table).new {
        // Each pair becomes a row with a name cell and a value cell.
        tbody().new { rows.forEach { (name, value) -> tr().new { td().text(name); td().text(value) } } }
    }
}

fun ElementCreator<*>.translationSettingsForm(url: String?, apiKey: String?, save: (String?, String?) -> Unit) {
    formControl { formCtrl ->
        val urlField = formField(formCtrl, i18n("ui.forms.system.translationSettingsForm.url", "URL des LibreTranslate-Dienstes"), InputType.url, url, required = false)
        val keyField = formField(formCtrl, i18n("ui.forms.system.translationSettingsForm.apiKey", "API-Schlüssel"), InputType.text, apiKey, required = false)
        // A blank URL or key is saved as null.
        formSubmitButton(formCtrl, i18n("ui.forms.system.save", "Speichern")) { save(urlField.typed, keyField.typed) }
    }
}

/**
 * Its factory puts a red negative message into whatever creator it is given, so the caller decides
 * where and when it shows.
 */
internal object SecurityConfigIsInvalidHint {
    val factory: (ElementCreator<*>) -> Unit = {
        it.div(fomantic.ui.negative.message).i18nText(
            "ui.forms.system.securitySettingsForm.invalidHint",
            "Ein Schlüssel ist gewählt, aber nicht festgelegt, ob Signaturen von unverifizierten Standortzertifikaten akzeptiert werden."
        )
    }
}

/**
 * Like the hint above, a factory that takes the creator to put its message into.
 */
internal object SepNoKeyWarning {
    // A form hides its "warning" messages, so this one is yellow.
    val factory: (ElementCreator<*>) -> Unit = {
        it.div(fomantic.ui.yellow.message).i18nText(
            "ui.forms.system.securitySettingsForm.noKeyWarning",
            "Signaturen von unverifizierten Standortzertifikaten werden akzeptiert, aber kein Schlüssel für anonyme Einreichungen ist gewählt."
        )
    }
}
