/*
 * Builds the system settings page and the handlers its forms call. The page lambda draws a menu
 * from the enum and the label list, marks the active item, and hands the right column to
 * SystemSettingsItemLambda. Each config lambda loads the current config, replaces one part, saves
 * the whole config back and, except for security, shows a success toast. The template section
 * keeps PDF templates in a KVar that the table and the upload form share, so removals and uploads
 * update the database and the list together.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.ToastKind
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.auth.formField
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formSubmitButton
import de.qualelin.lib.logger
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.a
import kweb.button
import kweb.div
import kweb.fileInput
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
 * Labels are matched to SystemSettingsActiveItem by position. zip stops at the shorter list, so a
 * new enum value without a label at the same index drops out of the menu.
 */
private val menuLabels = listOf("Hostname", "E-Mail", "Workflows", "Design", "Suche", "Sicherheit", "Tags", "Vorlagen", "Info", "Übersetzung")

/** The menu of the settings items beside the form of the active one. */
class SystemSettingsPageLambda(private val activeItem: SystemSettingsActiveItem) : (ElementCreator<DivElement>, PageArea) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>, pageArea: PageArea) {
        creator.div(fomantic.ui.grid).new {
            div(fomantic.four.wide.column).new {
                div(fomantic.ui.vertical.fluid.menu).new {
                    SystemSettingsActiveItem.values().zip(menuLabels).forEach { (item, label) ->
                        val name = item.name.lowercase()
                        // The lowercased enum name builds both the link and the translation key,
                        // so MAIL gives /settings/system/mail and ui.settings.system.menu.mail.
                        // The German label is used when no translation exists.
                        a(active(fomantic.item, item == activeItem), href = "/settings/system/$name").i18nText("ui.settings.system.menu.$name", label)
                    }
                }
            }
            // SystemSettingsItemLambda returns a function that is applied at once to this column's
            // creator.
            div(fomantic.twelve.wide.column).new { SystemSettingsItemLambda(activeItem, pageArea)(this) }
        }
    }
}

class SystemSettingsHostLambda(private val creator: ElementCreator<*>, private val pageArea: PageArea) : (String) -> Unit {
    override fun invoke(hostname: String) {
        // Only hostname is changed on the loaded config before the whole config document is saved
        // back.
        val conf = creator.db().currentConfig
        conf.hostname = hostname
        creator.db().config.save(conf)
        pageArea.showToast(creator.i18n("ui.settings.system.hostnameChanged", "Hostname geändert"), ToastKind.Success)
    }
}

class SystemSettingsDesignLambda(private val creator: ElementCreator<*>, private val pageArea: PageArea) : (DesignConfig) -> Unit {
    override fun invoke(design: DesignConfig) {
        val conf = creator.db().currentConfig
        conf.design = design
        creator.db().config.save(conf)
        pageArea.showToast(creator.i18n("ui.settings.system.designChanged", "Design geändert"), ToastKind.Success)
    }
}

/**
 * Stores the security part the same way as the other handlers but shows no toast.
 */
class SystemSettingsSecurityLambda(private val creator: ElementCreator<*>) : (SecurityConfig) -> Unit {
    override fun invoke(security: SecurityConfig) {
        val conf = creator.db().currentConfig
        conf.security = security
        creator.db().config.save(conf)
    }
}

class SystemSettingsTranslationLambda(private val creator: ElementCreator<*>, private val pageArea: PageArea) : (String?, String?) -> Unit {
    override fun invoke(url: String?, apiKey: String?) {
        val conf = creator.db().currentConfig
        conf.libreTranslateUrl = url
        // Both values are written as given, nulls included.
        conf.libreTranslateApiKey = apiKey
        creator.db().config.save(conf)
        pageArea.showToast(creator.i18n("ui.settings.system.translationChanged", "Übersetzungsdienst gespeichert"), ToastKind.Success)
    }
}

/** The PDF templates that the add-document form offers: upload with a name, and removal. */
fun ElementCreator<*>.handleTemplateSettings(userName: String) {
    // Templates are read from the database once. After that the remove and upload handlers keep
    // this KVar in step with what they write.
    val templates = KVar(db().pdfTemplates.find().toList())
    render(templates) { list ->
        table(fomantic.ui.celled.table).new {
            tbody().new {
                list.forEach { template ->
                    tr().new {
                        td().text(template.name ?: "")
                        td().new {
                            button(fomantic.ui.small.button).i18nText("ui.settings.templates.remove", "Entfernen").on.click {
                                // The template's file is deleted first when fileId is set, then
                                // the template itself. The template must have an _id, because !!
                                // throws otherwise.
                                template.fileId?.let { db().files.deleteOneById(it) }
                                db().pdfTemplates.deleteOneById(template._id!!)
                                // The new list without this template makes render rebuild the
                                // table.
                                templates.value = templates.value - template
                            }
                        }
                    }
                }
            }
        }
    }
    formControl { formCtrl ->
        val name = formField(formCtrl, i18n("ui.settings.templates.name", "Name der Vorlage"), InputType.text)
        val file = fileInput(attributes = mapOf("accept" to "application/pdf".json, "id" to "template-file".json))
        displayErrorMessages(formCtrl)
        formSubmitButton(formCtrl, i18n("ui.settings.templates.upload", "Vorlage hochladen")) {
            // Submitting fetches the chosen file asynchronously, and nothing is saved until its
            // content arrives.
            file.retrieveFile { upload ->
                val fileData = FileData(ObjectId().toHexString(), upload.fileName, "application/pdf", upload.base64Content.substringAfter("base64,"))
                // The template refers to its file by the file's id, and the file is saved before
                // the template.
                val template = PdfTemplate(ObjectId().toHexString(), name.value.value.trim(), fileData._id)
                db().files.save(fileData)
                db().pdfTemplates.save(template)
                logger.info("PDF template '${template.name}' uploaded by $userName")
                // Appending the template redraws the table, and emptying the name's KVar clears
                // the text field.
                templates.value = templates.value + template
                name.value.value = ""
            }
        }
    }
}
