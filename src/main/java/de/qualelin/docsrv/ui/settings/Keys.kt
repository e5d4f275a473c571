/*
 * Renders the key settings page, built inside adminRequired. The stored signing keys are read once
 * into a KVar that the table and CreateKeyAction share. The table is rebuilt whenever that KVar
 * gets a new list. The form accepts only a non-blank name. On submit, the action generates a key,
 * inserts it into the database and appends it to the KVar, so the table shows it without a reload.
 * It then clears the name and shows a success toast.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.generateSigningKey
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.adminRequired
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.ToastKind
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formSubmitButton
import de.qualelin.docsrv.ui.pageBorderAndTitle
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.input
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.th
import kweb.thead
import kweb.tr

fun handleKeySettings(creator: ElementCreator<*>) {
    creator.adminRequired {
        // Keys are loaded once at render time; keys created on the page are added to this KVar.
        val keys: KVar<List<PrivatePublicKeyPair>> = KVar(db().keys.find().toList())
        pageBorderAndTitle(i18n("ui.settings.keys.pageTitle", "Schlüssel"), content = KeysPageLambda(keys))
    }
}

/** The host's keys with name, creation time and end of validity, and a form for a new key. */
class KeysPageLambda(private val keys: KVar<List<PrivatePublicKeyPair>>) : (ElementCreator<DivElement>, PageArea) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>, pageArea: PageArea) {
        // The whole table is rebuilt on every assignment to keys, so updates must assign a new
        // list, as CreateKeyAction does.
        creator.render(keys) { keyList ->
            table(fomantic.ui.celled.table).new {
                thead().new {
                    tr().new {
                        th().i18nText("ui.settings.keys.name", "Name")
                        th().i18nText("ui.settings.keys.created", "Erstellt")
                        th().i18nText("ui.settings.keys.validUntil", "Gültig bis")
                    }
                }
                tbody().new {
                    keyList.forEach { key ->
                        tr().new {
                            // Null names, times or validity ends show as empty cells rather than
                            // failing.
                            td().text(key.verboseName ?: "")
                            // Every T becomes a space, so a value in ISO date-time form reads as a
                            // date and a time separated by a space.
                            td().text(key.created?.replace("T", " ") ?: "")
                            td().text(key.verification?.signatureValidUntil ?: "")
                        }
                    }
                }
            }
        }
        creator.formControl { formCtrl ->
            label().i18nText("ui.settings.keys.newKeyName", "Name des neuen Schlüssels")
            val nameInput = input(type = InputType.text)
            val missingName = i18n("ui.settings.keys.nameMissing", "Bitte einen Namen angeben.")
            // The validator returns the message for an empty or whitespace-only name and null for
            // any other, so "   " counts as missing.
            formCtrl.withValidation(nameInput.id) { if (nameInput.value.value.isBlank()) missingName else null }
            displayErrorMessages(formCtrl)
            // The action receives the input's KVar rather than its current text, so it reads the
            // name as it is at submit time.
            formSubmitButton(
                formCtrl,
                i18n("ui.settings.keys.createKey", "Schlüssel erstellen"),
                CreateKeyAction(db(), nameInput.value, keys, pageArea, i18n("ui.settings.keys.keyCreated", "Schlüssel erstellt"))
            )
        }
    }
}

/** Makes a key named after [name], stores it and lists it. */
class CreateKeyAction(
    private val dbCtx: DbContext,
    private val name: KVar<String>,
    private val keys: KVar<List<PrivatePublicKeyPair>>,
    private val pageArea: PageArea,
    private val createdMessage: String,
) : () -> Unit {
    override fun invoke() {
        // The name is trimmed first, so " Main " produces a key named "Main".
        val key = generateSigningKey(name.value.trim())
        dbCtx.keys.insertOne(key)
        // The database gets the key before the list does. The new list triggers the render above,
        // so the in-memory list and the database end up holding the same key.
        keys.value = keys.value + key
        // Emptying the bound KVar clears the text field for the next key.
        name.value = ""
        pageArea.showToast(createdMessage, ToastKind.Success)
    }
}
