package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import kweb.DivElement
import kweb.ElementCreator
import kweb.new
import kweb.state.KVar
import kweb.state.render

internal class ImportStatus(
    private val isImportRunning: KVar<Boolean>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // Two separate render blocks. A change to one KVar rebuilds only its own section and
        // leaves the other section's elements in place.
        EmptyDivCreator(creator).new { render(isImportRunning, DocumentTabMenuRender(manualImportNoticeVisible, pageArea, documents, documentToPreview, importProgress, isImportRunning)) }

        // This state is passed twice: render watches it, and the notice's close handler receives
        // it.
        EmptyDivCreator(creator).new { render(manualImportNoticeVisible, ManualImportNoticeVisibility(manualImportNoticeVisible)) }
    }
}
