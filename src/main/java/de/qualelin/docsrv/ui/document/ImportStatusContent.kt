/*
 * Adds the content div for the import status area and hands its creator to a fresh ImportStatus,
 * which does the actual rendering. It is the last pure wrapper in the chain: the six KVars reach
 * ImportStatus exactly as DocumentPreviewColumn received them.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

internal class ImportStatusContent(
    private val isImportRunning: KVar<Boolean>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.div(fomantic.content).new { ImportStatus(isImportRunning, manualImportNoticeVisible, pageArea, documents, documentToPreview, importProgress)(this) }
    }
}
