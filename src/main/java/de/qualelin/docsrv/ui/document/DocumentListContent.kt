/*
 * Renders the document list section: a header with the list title, then a content div into which a
 * fresh ImportStatusContent builds the import status area. It is the third layer of the wrapper
 * chain begun by DocumentPreviewColumn and forwards the six shared KVars unchanged and in the same
 * order.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.h1
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

internal class DocumentListContent(
    private val isImportRunning: KVar<Boolean>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // The header text comes from the given translation key, with the German title passed
        // alongside it.
        creator.h1(fomantic.ui.header).i18nText("ui.document.documentPreviewList.documentList", "Dokumentenliste")

        creator.div(fomantic.ui.content).new { ImportStatusContent(isImportRunning, manualImportNoticeVisible, pageArea, documents, documentToPreview, importProgress)(this) }
    }
}
