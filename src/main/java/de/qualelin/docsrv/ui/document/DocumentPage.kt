/*
 * Shows a single document, found by its DocTag URL built from host and document id. For this host
 * the document is read from the database and drawn at once. For another host it is fetched through
 * DocServerClient on an IO coroutine and stored locally with its files, and the page is redrawn
 * when the result arrives. The page offers preview and details tabs, and a sign button when
 * workflow actions are available.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.EmbeddedDocument
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.determineMatchingTags
import de.qualelin.docsrv.model.getAvailableWorkflowActions
import de.qualelin.docsrv.remotes.DocServerClient
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.forms.documentSignModal
import de.qualelin.docsrv.ui.pageBorderAndTitle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kweb.ElementCreator
import kweb.button
import kweb.div
import kweb.html.events.MouseEvent
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import org.bson.types.ObjectId
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.save

/** Opens the sign modal of the document from the documents list; the signed document is previewed after. */
class SignTabClick(
    private val isSignModalOpen: AtomicBoolean,
    private val menu: ElementCreator<*>,
    private val doc: Document,
    private val documentToPreview: KVar<Document?>,
) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        // compareAndSet lets only one click open the modal at a time. The flag is reset in
        // finally, so an exception from open() does not block later clicks.
        if (!isSignModalOpen.compareAndSet(false, true)) return
        try {
            menu.documentSignModal(doc, reloadAfterSign = false, mirrorToRemote = true) { signedDoc, _ -> documentToPreview.value = signedDoc }.open()
        } finally {
            isSignModalOpen.set(false)
        }
    }
}

/**
 * SupervisorJob keeps one failed remote load from cancelling the scope for later loads.
 */
private val remoteLoadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Keeps another host's document and its files here, with this host's tags. */
private fun storeRemoteDocument(db: DbContext, embedded: EmbeddedDocument): Document? {
    // Files are saved first, even when the response carries no document.
    embedded.files?.forEach { db.files.save(it) }
    val doc = embedded.document ?: return null
    val local = db.documents.findOne(Document::url eq doc.url)
    // A document already stored under the same URL keeps its id and tags, so a repeated load
    // overwrites that record. Otherwise it gets a new id and tags matched against its full text.
    doc._id = local?._id ?: ObjectId().toHexString()
    doc.tags = local?.tags ?: determineMatchingTags(doc.fullText, db.tags.find().toList())
    db.documents.save(doc)
    return doc
}

/**
 * The page of a document for users and anonymous visitors: its preview or details ([page]), and
 * signing. With [hostname] of another host, the document is fetched from there aside (the page
 * must be built at once) and the page is drawn when it has come.
 */
fun handleDocument(creator: ElementCreator<*>, documentId: String, hostname: String?, page: String) {
    val db = creator.db()
    val ownHost = db.currentConfig.hostname
    val url = "https://${hostname ?: ownHost}/d/$documentId"
    // A hostname equal to this host's is looked up locally; a null from findOne draws the
    // not-found page.
    if (hostname == null || hostname == ownHost) return documentPage(creator, db.documents.findOne(Document::url eq url), ownHost, page)
    val loaded = KVar<List<Document>?>(null)
    // Until the load finishes the value is null, and the page is drawn as not found. Afterwards
    // the list holds the stored document, or nothing.
    remoteLoadScope.launch { loaded.value = listOfNotNull(DocServerClient.loadDocument(url)?.let { storeRemoteDocument(db, it) }) }
    creator.render(loaded) { documentPage(this, it?.firstOrNull(), ownHost, page) }
}

private fun documentPage(creator: ElementCreator<*>, doc: Document?, ownHost: String, page: String) {
    // The page name is matched case-insensitively against the enum names, so 'details' selects
    // DETAILS. Unknown names fall back to PREVIEW.
    val activeItem = KVar(DocumentViewActiveItem.values().firstOrNull { it.name.equals(page, ignoreCase = true) } ?: DocumentViewActiveItem.PREVIEW)
    // Signing is offered only when the workflow has actions for this login state on this host; a
    // null document gives an empty list.
    val canSign = doc?.getAvailableWorkflowActions(creator.browser.authenticatedUser != null, ownHost).orEmpty().isNotEmpty()
    val signButton: (ElementCreator<*>.() -> Unit)? = if (doc == null || !canSign) null else {
        {
            button(fomantic.ui.primary.button).addClasses("sign-document").i18nText("ui.document.documentPage.sign", "Signieren").on.click {
                documentSignModal(doc, reloadAfterSign = true, mirrorToRemote = true) { _, _ -> }.open()
            }
        }
    }
    creator.pageBorderAndTitle(doc?.name ?: creator.i18n("ui.document.documentPage.notFound", "Dokument nicht gefunden"), signButton) { content, _ ->
        if (doc == null) return@pageBorderAndTitle
        content.div(fomantic.ui.tabular.menu).new {
            render(activeItem) { current ->
                div(fomantic.item.active(current == DocumentViewActiveItem.PREVIEW)).on.click { activeItem.value = DocumentViewActiveItem.PREVIEW }.new { PreviewTabLabel(this) }
                div(fomantic.item.active(current == DocumentViewActiveItem.DETAILS)).on.click { activeItem.value = DocumentViewActiveItem.DETAILS }.new { DetailsTabLabel(this) }
            }
        }
        content.render(activeItem) { current ->
            if (current == DocumentViewActiveItem.DETAILS) renderDocumentInfo(this, doc, KVar(null)) else renderDocumentPreview(doc, showSignatures = true, showActions = false)
        }
    }
}
