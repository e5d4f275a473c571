/*
 * Renders three signed-in pages from the document store: a journal of every signature across all
 * documents, a list of documents whose workflow still has an open role, and one sign request with
 * its role status, a sign button and the preview. Each page queries its documents inside
 * pageBorderAndTitle and builds a celled table. The table's header labels come from i18n keys with
 * German defaults. Role names pass through roleLabel, and times use the shared minute-precision
 * format.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.nextOpenRole
import de.qualelin.docsrv.model.workflowStatus
import de.qualelin.docsrv.ui.pageBorderAndTitle
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kweb.ElementCreator
import kweb.a
import kweb.button
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.table
import kweb.tbody
import kweb.td
import kweb.th
import kweb.thead
import kweb.tr
import org.litote.kmongo.exists
import org.litote.kmongo.findOneById

/**
 * Seconds and zone are dropped, so two signatures made within the same minute show the same time.
 */
private val ledgerTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** The page of a document on this host, or of another host's document. */
private fun ElementCreator<*>.documentLink(document: Document) = a(
    href = document.url?.takeIf { DocumentId.isValid(it) }?.let { DocumentId.parse(it) }
        ?.let { if (it.hostname == db().currentConfig.hostname) "/d/${it.documentId}" else "/d/${it.documentId}/${it.hostname}" }
).text(document.name ?: document.url ?: "")

/**
 * Each pair is an i18n key and its default label, and each becomes one th in the given order.
 * Callers must list the columns in the order their rows add td cells.
 */
private fun ElementCreator<*>.headerRow(vararg columns: Pair<String, String>) = thead().new {
    tr().new { columns.forEach { (key, default) -> th().text(i18n(key, default)) } }
}

/** The host's signatures in time order, each with its document, role and signer. */
fun handleLedgerView(creator: ElementCreator<*>) = creator.authRequired {
    // The query runs each time the page block is drawn. Every document with a signatures field is
    // paired with each of its signatures, and the pairs are sorted by signing time across all
    // documents. A signature without a time sorts first, and sortedBy keeps the original order of
    // equal times.
    pageBorderAndTitle(i18n("ui.document.ledger.pageTitle", "Journal")) { content, _ ->
        val signatures = db().documents.find(Document::signatures.exists()).toList()
            .flatMap { document -> document.signatures.orEmpty().map { document to it } }
            .sortedBy { it.second.signed }
        content.table(fomantic.ui.celled.table).addClasses("ledger").new {
            // These four columns match the four cells each row adds below, in the same order.
            headerRow("ui.document.ledger.time" to "Zeit", "ui.document.ledger.document" to "Dokument", "ui.document.ledger.role" to "Rolle", "ui.document.ledger.signer" to "Unterzeichner")
            tbody().new {
                signatures.forEach { (document, signature) ->
                    tr().new {
                        // A signature without a time shows an empty cell instead of failing.
                        td().text(signature.signed?.format(ledgerTimeFormat) ?: "")
                        // documentLink gives a path under /d/, with the host appended only when
                        // the document's url names another host. If the url is missing or invalid,
                        // the href is null but the name still shows.
                        td().new { documentLink(document) }
                        // roleLabel may return null, which shows as an empty cell.
                        td().text(roleLabel(document, signature.role) ?: "")
                        td().text(signature.signedBy ?: "")
                    }
                }
            }
        }
    }
}

/** The documents whose workflow still waits for a role, with the role that is next. */
fun handleSignRequestList(creator: ElementCreator<*>) = creator.authRequired {
    // Only documents that have a workflow field are loaded, and of those only the ones with a
    // non-null nextOpenRole are kept, each paired with that next action. Documents whose workflows
    // are finished drop out.
    pageBorderAndTitle(i18n("ui.document.signRequests.pageTitle", "Signaturanfragen")) { content, _ ->
        val waiting = db().documents.find(Document::workflow.exists()).toList().mapNotNull { doc -> doc.nextOpenRole?.let { doc to it } }
        content.table(fomantic.ui.celled.table).addClasses("sign-requests").new {
            headerRow("ui.document.signRequests.document" to "Dokument", "ui.document.signRequests.nextRole" to "Nächste Rolle")
            tbody().new {
                waiting.forEach { (document, next: WorkflowAction) ->
                    tr().new {
                        // This links by database id to the sign request page, unlike the journal,
                        // which links to the document page by its url.
                        td().new { a(href = "/doc_sign_requests/${document._id}").text(document.name ?: document.url ?: "") }
                        td().text(roleLabel(document, next.role) ?: "")
                    }
                }
            }
        }
    }
}

/** One sign request: the document's preview, its roles done and open, and the way to sign it. */
fun handleViewSignRequest(creator: ElementCreator<*>, documentId: String) = creator.authRequired {
    // The document is looked up before the page block so that the title can use its name. A
    // missing document falls back to the list's title.
    val document = db().documents.findOneById(documentId)
    pageBorderAndTitle(document?.name ?: i18n("ui.document.signRequests.pageTitle", "Signaturanfragen")) { content, _ ->
        if (document == null) {
            content.p().i18nText("ui.document.signRequests.notFound", "Dokument nicht gefunden")
            // This returns only from the page block, so the frame and title stay drawn around the
            // not-found message.
            return@pageBorderAndTitle
        }
        content.table(fomantic.ui.celled.table).addClasses("sign-request-roles").new {
            headerRow("ui.document.signRequests.role" to "Rolle", "ui.document.signRequests.state" to "Stand")
            tbody().new {
                // Each workflowStatus entry is a role with its signature, or with null while the
                // role is still unsigned.
                document.workflowStatus.forEach { (role, signature) ->
                    tr().new {
                        td().text(roleLabel(document, role) ?: "")
                        // listOfNotNull drops a missing signer or time. A signature with only a
                        // signer shows just the name, and one with neither shows an empty cell
                        // instead of the open label.
                        td().text(signature?.let { listOfNotNull(it.signedBy, it.signed?.format(ledgerTimeFormat)).joinToString(" · ") }
                            ?: i18n("ui.document.signRequests.open", "offen"))
                    }
                }
            }
        }
        // The button is drawn only while a role is still open. Its handler gets a fresh false
        // flag, the content creator and a KVar wrapping this document.
        if (document.nextOpenRole != null) {
            content.button(fomantic.ui.primary.button).text(i18n("ui.document.documentPreviewTabBlock.sign", "Signieren"))
                .on.click(SignTabClick(AtomicBoolean(false), content, document, KVar(document)))
        }
        // The preview is drawn after the table and button, with showActions set to false.
        content.renderDocumentPreview(document, false, showActions = false)
    }
}
