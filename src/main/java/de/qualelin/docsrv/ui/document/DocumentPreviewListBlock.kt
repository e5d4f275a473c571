/*
 * Builds the document preview page from the 100 most recently created documents, projected to
 * preview fields and held in a KVar. It creates the shared state that the header row and the tabs
 * row read and write: search filter, import flag and progress, previewed document, active tab,
 * selected signature and sign-modal flag. The newest document is previewed first. A document named
 * in the browser's session storage replaces it later if it is in the loaded list. Search changes
 * are debounced by 500 ms before querying.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.pageHeader
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import org.litote.kmongo.descending
import unnamed.SearchFilter

object DocumentPreviewListBlock : (ElementCreator<*>) -> Unit {
	override fun invoke(creator: ElementCreator<*>) {
		// MongoDB applies the sort before the limit whatever the call order, so these are the 100
		// newest documents.
		val documents = KVar(creator.db().documents.find()
			.projection(DOCUMENT_PREVIEW_PROJECTION)
			.limit(100).sort(descending(Document::created)).toList())
		val searchQuery = KVar(SearchFilter(""))
		val isImportRunning = KVar(false)
		val importProgress = KVar(Pair(0, 0))
		// This is null when the collection is empty; otherwise it holds the newest document until
		// the session-storage lookup replaces it.
		val documentToPreview = KVar(documents.value.firstOrNull())

		selectLastSignedDocIfPresent(creator, documentToPreview, documents.value)
		documents.addListener(DocumentPreviewDocsListener(creator, documentToPreview))

		val pageArea = creator.pageHeader()
		val selectedSignature = KVar<Int?>(null)
		val activePreviewPage = KVar(DocumentViewActiveItem.PREVIEW)
		// This is a plain AtomicBoolean, not a KVar, so changing it triggers no re-render; it is
		// handed down to the tabs row.
		val isSignModalOpen = AtomicBoolean(false)
		val manualImportNoticeVisible = KVar(false)
		val debouncedSearch =
			debounce(500L, DocumentPreviewDebouncedSearch(documents, creator))
		searchQuery.addListener(DocumentPreviewSearchListener(debouncedSearch))

		creator.div(fomantic.ui.main.container).new {
			div(fomantic.ui.stackable.grid).new {
				div(fomantic.row).new { DocumentPreviewRow(
						isImportRunning,
						manualImportNoticeVisible,
						pageArea,
						documents,
						documentToPreview,
						importProgress
					)(this) }
				div(fomantic.row)
					.also {
						it.setAttributeRaw("style", "display: flex; align-items: stretch;")
					}
					.new { DocumentPreviewTabs(
							documentToPreview,
							documents,
							searchQuery,
							activePreviewPage,
							selectedSignature,
							isSignModalOpen
						)(this) }
			}
		}
	}

	// The browser may deliver the id as JSON text, so surrounding quotes and a literal "null" are stripped.
	private fun normalizeLastSignedDocId(raw: Any?): String? {
		// For example, a quoted raw value "abc" becomes abc, while null, "null" or whitespace
		// yields null.
		val asText = raw?.toString()?.trim() ?: return null
		if (asText == "null" || asText.isBlank()) return null
		return asText.removePrefix("\"").removeSuffix("\"")
	}

	// Reads the id of the last signed document from the session storage (once per callback id)
	// and previews it if it is among the given documents.
	fun selectLastSignedDocIfPresent(
		creator: ElementCreator<*>,
		documentToPreview: KVar<Document?>,
		docs: List<Document>
	) {
		// The random id routes the browser's reply to this callback and keys the window map that
		// stops the script from answering twice for the same id.
		val callbackId = Random.nextInt()
		creator.browser.callJsFunctionWithCallback(
			"""
                window.__docsrvCompletedCallbacks = window.__docsrvCompletedCallbacks || { };
                if (!window.__docsrvCompletedCallbacks['$callbackId']) {
                    window.__docsrvCompletedCallbacks['$callbackId'] = true;
                    callbackWs($callbackId, sessionStorage.getItem('lastSignedDocId'));
                }
                """.trimIndent(),
			callbackId,
			callback = { docId ->
			val normalizedDocId = normalizeLastSignedDocId(docId)
			if (normalizedDocId != null) {
				// Only the list passed in is searched, so an id outside the loaded documents is
				// ignored and stays in storage.
				val selectedFromPage = docs.firstOrNull { it._id == normalizedDocId }
				if (selectedFromPage != null) {
					documentToPreview.value = selectedFromPage
					// Removing the key after a match keeps later page loads from jumping back to
					// the same document.
					creator.browser.callJsFunction("sessionStorage.removeItem('lastSignedDocId');")
				}
			}
		})
	}
}
