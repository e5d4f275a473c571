/*
 * Builds the documents page: a search filter and list on the left, the selected document's tabs on
 * the right, plus the preview image and the details table. Filter changes pass through a listener
 * that ignores the panel's expanded flag. A debounced search then turns the filter into a MongoDB
 * query and reloads at most 100 of the newest matching documents without full text. Another
 * listener keeps the selected document inside the new list. The details table starts a check in
 * SignatureValidationCache and redraws its state as it changes.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.renderPdfAsImage
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.docsrv.ui.tag
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.html.events.MouseEvent
import kweb.i
import kweb.img
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.tr
import kweb.util.json
import com.mongodb.client.model.Filters
import org.bson.conversions.Bson
import org.litote.kmongo.and
import org.litote.kmongo.descending
import org.litote.kmongo.div
import org.litote.kmongo.elemMatch
import org.litote.kmongo.eq
import org.litote.kmongo.exclude
import org.litote.kmongo.findOneById
import org.litote.kmongo.gte
import org.litote.kmongo.lt
import org.litote.kmongo.or
import org.litote.kmongo.regex
import unnamed.SearchFilter
import unnamed.SignedFilterState
import unnamed.documentSearchFilterComponent

/** The list leaves out the full text, which only search reads. */
val DOCUMENT_PREVIEW_PROJECTION: Bson get() = exclude(Document::fullText)

private val dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Keeps the previewed document among the listed ones: the first one when it left the list. */
class DocumentPreviewDocsListener(private val creator: ElementCreator<*>, private val documentToPreview: KVar<Document?>) : (List<Document>, List<Document>) -> Unit {
    override fun invoke(old: List<Document>, new: List<Document>) {
        // Compared by _id, because a reload yields new objects. When the new list is empty, the
        // preview becomes null.
        if (new.none { it._id == documentToPreview.value?._id }) documentToPreview.value = new.firstOrNull()
    }
}

/** Opening or closing the filter panel alone does not search again. */
class DocumentPreviewSearchListener(private val debouncedSearch: (SearchFilter) -> Unit) : (SearchFilter, SearchFilter) -> Unit {
    override fun invoke(old: SearchFilter, new: SearchFilter) {
        // Both sides are compared with isExpanded forced to false. A change in that flag alone
        // therefore compares equal and triggers no search, while a change in any other field does.
        if (old.copy(isExpanded = false) != new.copy(isExpanded = false)) debouncedSearch(new)
    }
}

/** The query for the documents that match every set field of the filter. */
fun documentSearchQuery(filter: SearchFilter): Bson {
    // Each set field of the filter adds one condition, and all of them are joined with and.
    val conditions = mutableListOf<Bson>()
    filter.searchString.trim().takeIf { it.isNotEmpty() }?.let { text ->
        val pattern = Regex.escape(text)
        conditions += or(Document::name.regex(pattern, "i"), Document::fullText.regex(pattern, "i"))
    }
    // The date range includes fromDate and excludes tillDate.
    filter.fromDate?.let { conditions += Document::created gte it }
    filter.tillDate?.let { conditions += Document::created lt it }
    // Each chosen tag adds its own condition on tags._id, so two chosen tags match only documents
    // that carry both.
    filter.tags?.forEach { conditions += Document::tags / AttachedTag::_id eq it._id }
    when (filter.signedState) {
        // Tests whether the signatures array has an element at index 0, that is, at least one
        // signature. UNSIGNED matches a missing or empty array.
        SignedFilterState.SIGNED -> conditions += Filters.exists("${Document::signatures.name}.0", true)
        SignedFilterState.UNSIGNED -> conditions += Filters.exists("${Document::signatures.name}.0", false)
        null -> {}
    }
    // elemMatch requires a single signature entry with this role.
    filter.signedRole?.let { conditions += Document::signatures.elemMatch(Signature::role eq it) }
    return and(conditions)
}

class DocumentPreviewDebouncedSearch(private val documents: KVar<List<Document>>, private val creator: ElementCreator<*>) : (SearchFilter) -> Unit {
    override fun invoke(filter: SearchFilter) {
        // Replaces the whole list. MongoDB sorts by created before applying the limit, so this
        // yields the newest 100 matches.
        documents.value = creator.db().documents.find(documentSearchQuery(filter))
            .projection(DOCUMENT_PREVIEW_PROJECTION)
            .limit(100).sort(descending(Document::created)).toList()
    }
}

/** The first row of the documents page is the list column with its tab menu and import notice. */
internal typealias DocumentPreviewRow = DocumentPreviewColumn

/** Search and document list on the left, the tabs of the chosen document on the right. */
class DocumentPreviewTabs(
    private val documentToPreview: KVar<Document?>,
    private val documents: KVar<List<Document>>,
    private val searchQuery: KVar<SearchFilter>,
    private val activePreviewPage: KVar<DocumentViewActiveItem>,
    private val selectedSignature: KVar<Int?>,
    private val isSignModalOpen: AtomicBoolean,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.div(fomantic.six.wide.column).new {
            documentSearchFilterComponent(searchQuery)
            // Redrawn whenever documents changes. The empty-state message is followed by the
            // (empty) list container.
            render(documents) { docs ->
                if (docs.isEmpty()) {
                    div(fomantic.ui.message).i18nText("ui.document.documentPreviewList.noDocuments", "Keine Dokumente gefunden")
                }
                div(fomantic.ui.divided.selection.list).addClasses("document-list").new {
                    docs.forEach { doc ->
                        val item = div(fomantic.item).addClasses("document-list-item")
                        // Each item's class string follows documentToPreview, so selecting a
                        // document moves the active class without redrawing the list.
                        item.classes(documentToPreview.map { if (it?._id == doc._id) "item document-list-item active" else "item document-list-item" })
                        item.on.click { documentToPreview.value = doc }
                        item.new {
                            div(fomantic.header).text(doc.name ?: "")
                            div(fomantic.description).text(doc.created?.format(dateTimeFormat) ?: "")
                            doc.tags?.forEach { tag(it, false) {} }
                        }
                    }
                }
            }
        }
        creator.div(fomantic.ten.wide.column).new {
            // The nested renders redraw the tab block when either the chosen document or the
            // active tab changes.
            render(documentToPreview) { doc ->
                render(activePreviewPage) { activeItem ->
                    DocumentPreviewTabBlock(doc, selectedSignature, activePreviewPage, isSignModalOpen, documentToPreview)(this, activeItem)
                }
            }
        }
    }
}

enum class DocumentTabMenuActiveItem { DocumentList }

/** The menu above the document list; [content] adds its items. */
fun ElementCreator<*>.documentTabMenu(activeItem: DocumentTabMenuActiveItem, content: (ElementCreator<*>) -> Unit) {
    // The active item's name is added as a class, for example 'DocumentList'.
    div(fomantic.ui.secondary.pointing.menu).addClasses("document-tab-menu", activeItem.name).new { content(this) }
}

class PreviewTabClick(private val activePreviewPage: KVar<DocumentViewActiveItem>) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        activePreviewPage.value = DocumentViewActiveItem.PREVIEW
    }
}

class DetailsTabClick(private val activePreviewPage: KVar<DocumentViewActiveItem>) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        activePreviewPage.value = DocumentViewActiveItem.DETAILS
    }
}

/** Opens the document's own page: /d/{id} on this host, /d/{id}/{hostname} for another host's doctag. */
class DocumentTabClick(private val menu: ElementCreator<*>, private val doc: Document) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        // A click on a document without a valid DocTag URL does nothing.
        val documentId = doc.url?.takeIf { DocumentId.isValid(it) }?.let { DocumentId.parse(it) } ?: return
        val ownHost = documentId.hostname == menu.db().currentConfig.hostname
        // For example, id abc on another host h2 leads to /d/abc/h2.
        menu.browser.navigateTo(if (ownHost) "/d/${documentId.documentId}" else "/d/${documentId.documentId}/${documentId.hostname}")
    }
}

private class TabLabel(private val icon: String, private val key: String, private val default: String) : (ElementCreator<Element>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>) {
        creator.element("i", mapOf("class" to "$icon icon".json))
        creator.span().i18nText(key, default)
    }
}

val PreviewTabLabel: (ElementCreator<Element>) -> Unit = TabLabel("eye", "ui.document.documentPreviewTabBlock.preview", "Vorschau")
val DocumentTabLabel: (ElementCreator<Element>) -> Unit = TabLabel("file alternate outline", "ui.document.documentPreviewTabBlock.document", "Dokument")
val DetailsTabLabel: (ElementCreator<Element>) -> Unit = TabLabel("info circle", "ui.document.documentPreviewTabBlock.details", "Details")
val SignTabLabel: (ElementCreator<Element>) -> Unit = TabLabel("pen nib", "ui.document.documentPreviewTabBlock.sign", "Signieren")

class FileNameLabel(private val doc: Document) : (ElementCreator<Element>) -> Element {
    override fun invoke(creator: ElementCreator<Element>): Element =
        creator.span().text(doc.name ?: "").also {
            // Long names are cut with an ellipsis on a single line instead of wrapping.
            it.setAttributeRaw("style", "overflow: hidden; text-overflow: ellipsis; white-space: nowrap;")
        }
}

/** The first page of the document's PDF (the signed one where there is one), with its signatures when asked. */
fun ElementCreator<*>.renderDocumentPreview(doc: Document?, showSignatures: Boolean, showActions: Boolean) {
    if (doc == null) {
        div(fomantic.ui.message).i18nText("ui.document.documentPreview.noDocument", "Kein Dokument ausgewählt")
        return
    }
    // The signed content is preferred over the original attachment. With neither, or with no
    // stored file, there is no image.
    val file = (doc.signedContentAttachment ?: doc.attachmentId)?.let { db().files.findOneById(it) }
    // Render failures are caught and lead to the no-preview warning instead of breaking the page.
    val image = file?.base64Content?.let { runCatching { renderPdfAsImage(it).asDataUrlImage() }.getOrNull() }
    if (image == null) {
        div(fomantic.ui.warning.message).i18nText("ui.document.documentPreview.noPreview", "Keine Vorschau verfügbar")
    } else {
        img(mapOf("src" to image.json, "style" to "width: 100%; border: 1px solid #ddd;".json)).addClasses("document-preview-image")
    }
    if (showSignatures) doc.signatures?.forEach { div().text(signatureText(this, doc, it)) }
}

/** The role's name in the session's language, from the document's own workflow. */
internal fun ElementCreator<*>.roleLabel(document: Document, role: String?): String? =
    document.workflow?.actions?.firstOrNull { it.role == role }?.roleTranslations.getForLocale(browser.sessionLanguage, role)

private fun signatureText(creator: ElementCreator<*>, document: Document, signature: Signature): String =
    listOfNotNull(creator.roleLabel(document, signature.role), signature.signedBy, signature.signed?.format(dateTimeFormat)).joinToString(" · ")

/** Name, dates, doctag, tags and signatures of the document, with the state of its signature check. */
fun renderDocumentInfo(creator: ElementCreator<*>, doc: Document, selectedSignature: KVar<Int?>) {
    val dbCtx = creator.db()
    // Called before the table is drawn. The state cell below renders the KVar the cache holds for
    // this document's id and redraws on each change.
    SignatureValidationCache.ensureValidating(doc, dbCtx)
    creator.table(fomantic.ui.celled.table).addClasses("definition", "document-info").new {
        tbody().new {
            // Local helper for a two-column row: the translated key cell, then the value cell
            // built by the lambda.
            fun row(key: String, default: String, value: ElementCreator<Element>.() -> Unit) = tr().new {
                td().text(creator.i18n(key, default))
                td().new { value() }
            }
            row("ui.document.documentInfo.name", "Name") { span().text(doc.name ?: "") }
            row("ui.document.documentInfo.created", "Erstellt") { span().text(doc.created?.format(dateTimeFormat) ?: "") }
            row("ui.document.documentInfo.url", "DocTag") { span().text(doc.url ?: "") }
            row("ui.document.documentInfo.tags", "Tags") { doc.tags?.forEach { tag(it, false) {} } }
            row("ui.document.documentInfo.signatures", "Signaturen") {
                doc.signatures?.forEachIndexed { idx, signature ->
                    div(fomantic.item).addClasses("document-signature").text(signatureText(creator, doc, signature)).on.click { selectedSignature.value = idx }
                }
            }
            row("ui.document.documentInfo.signatureState", "Signaturprüfung") {
                // The state's key serves as both a CSS class and the suffix of the i18n key. For
                // example, Completed with isValid false gives class 'invalid' and key
                // ui.document.documentInfo.signatureState.invalid.
                render(SignatureValidationCache.get(doc._id ?: "")) { state ->
                    val (key, default) = when (state) {
                        SignatureValidationCache.ValidationState.Pending -> "pending" to "Wird geprüft"
                        SignatureValidationCache.ValidationState.NoSignatures -> "none" to "Keine Signaturen"
                        is SignatureValidationCache.ValidationState.Completed ->
                            if (state.isValid) "valid" to "Gültig" else "invalid" to "Ungültig"
                        SignatureValidationCache.ValidationState.Failed -> "failed" to "Prüfung fehlgeschlagen"
                    }
                    span().addClasses("signature-state", key).text(creator.i18n("ui.document.documentInfo.signatureState.$key", default))
                }
            }
        }
    }
}

/**
 * Shared by every debounced function; SupervisorJob keeps one failing action from cancelling the
 * others.
 */
private val debounceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Runs [action] with the last value once [waitMs] have passed without a newer one. */
fun <T> debounce(waitMs: Long, action: (T) -> Unit): (T) -> Unit {
    // Each returned function keeps its own pending job, so separate debouncers never cancel each
    // other.
    var pending: Job? = null
    return { value ->
        synchronized(debounceScope) {
            pending?.cancel()
            pending = debounceScope.launch {
                // delay is a suspension point, so cancel stops a job still waiting here. Once
                // action has started, cancel does not interrupt it.
                delay(waitMs)
                action(value)
            }
        }
    }
}
