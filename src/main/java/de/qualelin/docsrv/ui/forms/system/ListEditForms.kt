/*
 * Edits the stored workflows and tags through one generic list editor. listEditForm shows a table
 * of the list and, below it, an editor for a copy of one item. The two public forms supply the
 * columns, the new item, the delete call and the fields. The fields write straight into the copy,
 * and only the save button stores it and reloads the list from the database.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.gson
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.model.TagOptions
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.ToastKind
import de.qualelin.docsrv.ui.auth.formField
import de.qualelin.docsrv.ui.checkBoxInput
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formSubmitButton
import de.qualelin.docsrv.ui.supportedLocales
import de.qualelin.docsrv.ui.tag
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.tr
import kweb.util.json
import org.bson.types.ObjectId
import org.litote.kmongo.deleteOneById
import org.litote.kmongo.save

/**
 * A table of [items] with edit and remove buttons, a button for a new item, and below the editor
 * of a copy of the chosen item. The editor writes into the copy and calls its redraw function
 * after adding or removing parts.
 */
private fun <T : Any> ElementCreator<*>.listEditForm(
    items: KVar<List<T>>,
    newLabel: String,
    newItem: () -> T,
    columns: ElementCreator<*>.(T) -> Unit,
    remove: (T) -> Unit,
    editor: ElementCreator<DivElement>.(T, FormControl, redraw: () -> Unit) -> Unit,
) {
    // Holds the copy being edited; null means no editor is shown. The table and the editor render
    // separately, so changing one does not rebuild the other.
    val editing = KVar<T?>(null)
    render(items) { list ->
        table(fomantic.ui.celled.table).new {
            tbody().new {
                list.forEach { item ->
                    tr().new {
                        columns(item)
                        td().new {
                            button(fomantic.ui.small.button).i18nText("ui.forms.system.edit", "Bearbeiten").on.click {
                                // A round trip through JSON gives a deep copy of the item's
                                // runtime class, so the editor's setters change neither the listed
                                // item nor its nested lists; closing or replacing the editor drops
                                // the changes.
                                editing.value = gson.fromJson(gson.toJson(item), item::class.java)
                            }
                            button(fomantic.ui.small.button).i18nText("ui.forms.system.remove", "Entfernen").on.click {
                                // The remove callback runs first; both callers delete by _id in
                                // the database. Subtracting the item then drops its first equal
                                // element from the list and re-renders the table.
                                remove(item)
                                items.value = items.value - item
                            }
                        }
                    }
                }
            }
        }
    }
    // Replaces any copy being edited, so unsaved changes to it are dropped.
    button(fomantic.ui.button).text(newLabel).on.click { editing.value = newItem() }
    render(editing) { item ->
        if (item != null) div(fomantic.ui.segment).new {
            // The redraw function passes through null so that both assignments change the value;
            // render then rebuilds the editor and its form control from the copy's current parts,
            // for example with a newly added input.
            formControl { formCtrl -> editor(item, formCtrl) { editing.value = null; editing.value = item } }
        }
    }
}

/** A field whose typed text goes to [set] at once. */
private fun ElementCreator<*>.boundField(formCtrl: FormControl, labelText: String, value: String?, required: Boolean = false, set: (String) -> Unit) =
    formField(formCtrl, labelText, InputType.text, value, required).value.addListener { _, typed -> set(typed) }

/**
 * A null value shows unchecked, and the bound property is written only once the box is toggled.
 */
private fun ElementCreator<*>.boundCheckBox(labelText: String, value: Boolean?, set: (Boolean) -> Unit) =
    checkBoxInput(labelText, KVar(value ?: false).apply { addListener { _, checked -> set(checked) } })

/** The workflows with their actions: role, its translations, permissions and inputs. */
fun ElementCreator<*>.workflowListEditForm(pageArea: PageArea) {
    val workflows = KVar(db().workflows.find().toList())
    // A new workflow gets a fresh ObjectId in hex as its _id, an empty name and no actions; it
    // reaches the database only when saved.
    listEditForm(
        workflows,
        i18n("ui.forms.system.workflowForm.new", "Neuer Workflow"),
        { Workflow(ObjectId().toHexString(), "", listOf()) },
        { wf ->
            td().text(wf.name ?: "")
            // Lists the roles of all actions, with a missing role as empty text: roles A, null and
            // B show as "A, , B".
            td().text(wf.actions.orEmpty().joinToString(", ") { it.role ?: "" })
        },
        { wf -> db().workflows.deleteOneById(wf._id!!) },
    ) { wf, formCtrl, redraw ->
        boundField(formCtrl, i18n("ui.forms.system.workflowForm.name", "Name des Workflows"), wf.name, true) { wf.name = it }
        wf.actions.orEmpty().forEachIndexed { a, action ->
            div(fomantic.ui.segment).new {
                val role = i18n("ui.forms.system.workflowForm.role", "Rolle") + " ${a + 1}"
                boundField(formCtrl, role, action.role, true) { action.role = it }
                div(equalWidthFields).new {
                    // One field per supported locale language. Each keystroke replaces the
                    // translation map with a copy holding that language's typed text; an emptied
                    // field keeps the language with empty text.
                    supportedLocales.map { it.locale.language }.forEach { lang ->
                        boundField(formCtrl, "$role ($lang)", action.roleTranslations?.get(lang)) { action.roleTranslations = action.roleTranslations.orEmpty() + (lang to it) }
                    }
                }
                // Missing permissions are created and attached at once, so the checkboxes have an
                // object to write into and the save stores it even when nothing is toggled.
                val permissions = action.permissions ?: WorkflowActionPermissions().also { action.permissions = it }
                boundCheckBox(i18n("ui.forms.system.workflowForm.anonymous", "Anonyme Einreichungen erlauben"), permissions.allowAnonymousSubmissions) { permissions.allowAnonymousSubmissions = it }
                boundCheckBox(i18n("ui.forms.system.workflowForm.tagNotification", "Tag-Benachrichtigung nach der Signatur senden"), permissions.sendTagNotificationOnSignature) { permissions.sendTagNotificationOnSignature = it }
                action.inputs.orEmpty().forEachIndexed { i, input ->
                    val inputLabel = i18n("ui.forms.system.workflowForm.input", "Eingabe") + " ${a + 1}.${i + 1}"
                    div(equalWidthFields).new {
                        // Offers every WorkflowInputKind by name, so valueOf gets the constant
                        // back. A missing kind is shown as Sign but is written only when a kind is
                        // chosen.
                        labelledDropdown("$inputLabel: " + i18n("ui.forms.system.workflowForm.kind", "Art"), WorkflowInputKind.values().associate { it.name to it.name }, KVar((input.kind ?: WorkflowInputKind.Sign).name))
                            .onSelect { input.kind = WorkflowInputKind.valueOf(it) }
                        boundField(formCtrl, inputLabel, input.name, true) { input.name = it }
                        boundField(formCtrl, "$inputLabel: " + i18n("ui.forms.system.workflowForm.description", "Beschreibung"), input.description) { input.description = it }
                    }
                    button(fomantic.ui.small.button).i18nText("ui.forms.system.workflowForm.removeInput", "Eingabe entfernen").on.click {
                        // Filters by index, not by equality, so only this input goes even if
                        // another is equal; redraw then renumbers the rest.
                        action.inputs = action.inputs.orEmpty().filterIndexed { k, _ -> k != i }
                        redraw()
                    }
                }
                button(fomantic.ui.small.button).i18nText("ui.forms.system.workflowForm.addInput", "Eingabe hinzufügen").on.click {
                    action.inputs = action.inputs.orEmpty() + WorkflowInput(WorkflowInputKind.Sign, "", "")
                    redraw()
                }
                button(fomantic.ui.small.button).i18nText("ui.forms.system.workflowForm.removeRole", "Rolle entfernen").on.click {
                    // Dropping a role by index shifts the numbers of the later roles and their
                    // inputs in the redrawn labels.
                    wf.actions = wf.actions.orEmpty().filterIndexed { k, _ -> k != a }
                    redraw()
                }
            }
        }
        button(fomantic.ui.button).i18nText("ui.forms.system.workflowForm.addRole", "Rolle hinzufügen").on.click {
            wf.actions = wf.actions.orEmpty() + WorkflowAction(role = "", inputs = listOf(), permissions = WorkflowActionPermissions())
            redraw()
        }
        displayErrorMessages(formCtrl)
        // Saving writes the whole copy under its _id, then reloads the list so the table shows
        // what is stored; the editor stays open on the same copy.
        formSubmitButton(formCtrl, i18n("ui.forms.system.save", "Speichern")) {
            db().workflows.save(wf)
            workflows.value = db().workflows.find().toList()
            pageArea.showToast(i18n("ui.forms.system.workflowForm.saved", "Workflow gespeichert"), ToastKind.Success)
        }
    }
}

/**
 * An attribute map for div that sets the class, laying the enclosed fields out as one row of equal
 * width in Fomantic UI.
 */
private val equalWidthFields = mapOf("class" to "equal width fields".json)

/**
 * Fomantic UI colour names offered for tags; the editor shows a tag without a colour as grey.
 */
private val tagColors = listOf("red", "orange", "yellow", "olive", "green", "teal", "blue", "violet", "purple", "pink", "brown", "grey", "black")

/** The tags with colour, notification address and the text that attaches them to new documents. */
fun ElementCreator<*>.tag_settings_form(pageArea: PageArea) {
    val tags = KVar(db().tags.find().toList())
    listEditForm(
        tags,
        i18n("ui.forms.system.tagForm.new", "Neuer Tag"),
        { Tag(ObjectId().toHexString(), "", "grey", TagOptions()) },
        { t ->
            td().new { tag(t.asAttachedTag(), false) {} }
            td().text(t.options?.notificationEmail ?: "")
            td().text(t.options?.matchText ?: "")
        },
        { t -> db().tags.deleteOneById(t._id!!) },
    ) { t, formCtrl, _ ->
        val options = t.options ?: TagOptions().also { t.options = it }
        // The tag editor adds no parts, so it ignores the redraw function; options is attached to
        // the copy before the fields bind to it.
        boundField(formCtrl, i18n("ui.forms.system.tagForm.name", "Name des Tags"), t.name, true) { t.name = it }
        labelledDropdown(i18n("ui.forms.system.tagForm.color", "Farbe"), tagColors.associateWith { it }, KVar(t.color ?: "grey")).onSelect { t.color = it }
        // The address is trimmed and a blank one becomes null. The match text below keeps its
        // spaces, and only a blank one becomes null.
        boundField(formCtrl, i18n("ui.forms.system.tagForm.notificationEmail", "Benachrichtigung an (E-Mail)"), options.notificationEmail) { options.notificationEmail = it.trim().ifBlank { null } }
        boundField(formCtrl, i18n("ui.forms.system.tagForm.matchText", "Automatisch zuordnen bei Text"), options.matchText) { options.matchText = it.ifBlank { null } }
        formSubmitButton(formCtrl, i18n("ui.forms.system.save", "Speichern")) {
            db().tags.save(t)
            tags.value = db().tags.find().toList()
            pageArea.showToast(i18n("ui.forms.system.tagForm.saved", "Tag gespeichert"), ToastKind.Success)
        }
    }
}
