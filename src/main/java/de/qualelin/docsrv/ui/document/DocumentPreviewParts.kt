package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import java.util.concurrent.atomic.AtomicBoolean
import kweb.AElement
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.html.events.MouseEvent
import kweb.state.KVar
import org.bson.conversions.Bson
import unnamed.SearchFilter

val DOCUMENT_PREVIEW_PROJECTION: Bson get() = TODO("documents")

class DocumentPreviewDocsListener(private val creator: ElementCreator<*>, private val documentToPreview: KVar<Document?>) : (List<Document>, List<Document>) -> Unit {
    override fun invoke(old: List<Document>, new: List<Document>): Unit = TODO("documents")
}

class DocumentPreviewSearchListener(private val debouncedSearch: (SearchFilter) -> Unit) : (SearchFilter, SearchFilter) -> Unit {
    override fun invoke(old: SearchFilter, new: SearchFilter): Unit = TODO("documents")
}

class DocumentPreviewDebouncedSearch(private val documents: KVar<List<Document>>, private val creator: ElementCreator<*>) : (SearchFilter) -> Unit {
    override fun invoke(filter: SearchFilter): Unit = TODO("documents")
}

class DocumentPreviewRow(
    private val isImportRunning: KVar<Boolean>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>): Unit = TODO("documents")
}

class DocumentPreviewTabs(
    private val documentToPreview: KVar<Document?>,
    private val documents: KVar<List<Document>>,
    private val searchQuery: KVar<SearchFilter>,
    private val activePreviewPage: KVar<DocumentViewActiveItem>,
    private val selectedSignature: KVar<Int?>,
    private val isSignModalOpen: AtomicBoolean,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>): Unit = TODO("documents")
}

enum class DocumentTabMenuActiveItem { DocumentList }

fun ElementCreator<*>.documentTabMenu(activeItem: DocumentTabMenuActiveItem, content: (ElementCreator<*>) -> Unit): Unit = TODO("documents")

class PreviewTabClick(private val activePreviewPage: KVar<DocumentViewActiveItem>) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent): Unit = TODO("documents")
}

class DetailsTabClick(private val activePreviewPage: KVar<DocumentViewActiveItem>) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent): Unit = TODO("documents")
}

class DocumentTabClick(private val menu: ElementCreator<*>, private val doc: Document) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent): Unit = TODO("documents")
}

class SignTabClick(
    private val isSignModalOpen: AtomicBoolean,
    private val menu: ElementCreator<*>,
    private val doc: Document,
    private val documentToPreview: KVar<Document?>,
) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent): Unit = TODO("signing")
}

object PreviewTabLabel : (ElementCreator<Element>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>): Unit = TODO("documents")
}

object DocumentTabLabel : (ElementCreator<Element>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>): Unit = TODO("documents")
}

object DetailsTabLabel : (ElementCreator<Element>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>): Unit = TODO("documents")
}

object SignTabLabel : (ElementCreator<Element>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>): Unit = TODO("documents")
}

class FileNameLabel(private val doc: Document) : (ElementCreator<Element>) -> Element {
    override fun invoke(creator: ElementCreator<Element>): Element = TODO("documents")
}

fun ElementCreator<*>.renderDocumentPreview(doc: Document?, showSignatures: Boolean, showActions: Boolean): Unit = TODO("documents")

fun renderDocumentInfo(creator: ElementCreator<*>, doc: Document, selectedSignature: KVar<Int?>): Unit = TODO("documents")

class AddDocumentModalDismiss(private val manualImportNoticeVisible: KVar<Boolean>) : () -> Unit {
    override fun invoke(): Unit = TODO("add-document")
}

class AddDocumentModalSubmit(
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documentTabMenu: ElementCreator<*>,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
) : () -> Unit {
    override fun invoke(): Unit = TODO("add-document")
}

class AddDocumentModalAction(
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documentTabMenu: ElementCreator<*>,
) : () -> Unit {
    override fun invoke(): Unit = TODO("add-document")
}

/** Runs [action] with the last value once [waitMs] have passed without a newer one. */
fun <T> debounce(waitMs: Long, action: (T) -> Unit): (T) -> Unit = TODO("documents")
