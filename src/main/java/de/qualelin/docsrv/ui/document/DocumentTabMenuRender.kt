/*
 * Adapts the tab menu to a callback taking a creator and the current running flag. Each call
 * builds the menu with DocumentList as the active item and a new DocumentTabMenuContent carrying
 * that flag.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Renders the document tab menu, switching its content depending on whether an import is running.
 */
class DocumentTabMenuRender(
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
    private val isImportRunning: KVar<Boolean>
) : (ElementCreator<Element>, Boolean) -> Unit {
    /**
     * The flag comes with each call, while the KVars stay fixed for the lifetime of this object.
     */
    override fun invoke(creator: ElementCreator<Element>, isRunning: Boolean) {
        creator.documentTabMenu(
            DocumentTabMenuActiveItem.DocumentList,
            DocumentTabMenuContent(
                isRunning = isRunning,
                manualImportNoticeVisible = manualImportNoticeVisible,
                pageArea = pageArea,
                documents = documents,
                documentToPreview = documentToPreview,
                importProgress = importProgress,
                isImportRunning = isImportRunning
            )
        )
    }
}
