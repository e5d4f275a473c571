/*
 * Outermost layer of the document list chain: it lays out a sixteen-wide grid column and nests
 * DocumentListSegment inside it. Each layer down to ImportStatus just adds one styled div and
 * forwards the same six KVars in the same order.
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

internal class DocumentPreviewColumn(
    private val isImportRunning: KVar<Boolean>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.div(fomantic.sixteen.wide.column).new { DocumentListSegment(isImportRunning, manualImportNoticeVisible, pageArea, documents, documentToPreview, importProgress)(this) }
    }
}
