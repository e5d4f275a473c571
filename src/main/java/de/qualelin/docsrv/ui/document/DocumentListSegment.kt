/*
 * Wraps the document list in a vertical segment div and hands the inside to DocumentListContent.
 * It holds no state of its own: the six KVar objects it receives are passed on as the same
 * references, so a change made at any layer is seen by every other layer.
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

internal class DocumentListSegment(
    private val isImportRunning: KVar<Boolean>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.div(fomantic.ui.vertical.segment).new { DocumentListContent(isImportRunning, manualImportNoticeVisible, pageArea, documents, documentToPreview, importProgress)(this) }
    }
}
