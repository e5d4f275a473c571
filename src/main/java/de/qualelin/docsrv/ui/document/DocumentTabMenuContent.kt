/*
 * Fills the document tab menu with an add-document link and then either an import progress loader
 * or an import-start link, chosen by the isRunning value passed in. The shared KVars go into the
 * click handlers, which change them in response to user actions.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import kweb.ElementCreator
import kweb.a
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * @class DocumentTabMenuContent
 *
 * Renders the content of the document manage tabs sub menu.
 */
class DocumentTabMenuContent(
    val isRunning: Boolean,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    val documents: KVar<List<Document>>,
    val documentToPreview: KVar<Document?>,
    val importProgress: KVar<Pair<Int, Int>>,
    val isImportRunning: KVar<Boolean>
) : (ElementCreator<*>) -> Unit {

    override fun invoke(documentTabMenu: ElementCreator<*>) {
        // The add-document link is rendered in both cases, whether or not an import is running.
        documentTabMenu.a(fomantic.item).on.click(
            AddDocumentClickHandler(
                documentTabMenu = documentTabMenu,
                manualImportNoticeVisible = manualImportNoticeVisible,
                pageArea = pageArea,
                documents = documents,
                documentToPreview = documentToPreview
            )
        ).new {
            AddDocumentButtonContent(this)
        }
        // isRunning is a plain Boolean fixed at construction, so the menu switches only when the
        // caller builds a new instance with the new value.
        if (isRunning) {
            // The wrapping div provides the ElementCreator<DivElement> that ImportProgressLoader
            // requires.
            documentTabMenu.div().new {
                ImportProgressLoader(importProgress)(this)
            }
        } else {
            // The start link is rendered only while isRunning is false, so no second import can be
            // started from this menu while the loader shows.
            documentTabMenu.a(fomantic.item).on.click(
                ImportStartClickHandler(
                    isImportRunning = isImportRunning,
                    importProgress = importProgress,
                    documentTabMenu = documentTabMenu
                )
            ).new {
                ImportFromMailboxButtonContent(this)
            }
        }
    }
}
