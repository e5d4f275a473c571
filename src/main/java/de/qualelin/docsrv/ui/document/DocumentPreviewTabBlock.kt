/*
 * Renders the tab bar above a document preview and the body of the active tab.
 * DocumentPreviewTabBlock draws the menu through PreviewTabMenuItems. It then shows the preview
 * without actions for PREVIEW and the document info for DETAILS when a document exists, and
 * nothing for any other item. Tab clicks either set activePreviewPage or act on the shown
 * document, and the menu returns the filename element, or null when no document is selected.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import java.util.concurrent.atomic.AtomicBoolean
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

class DocumentPreviewTabBlock(
	private val document: Document?,
	private val selectedSignature: KVar<Int?>,
	private val activePreviewPage: KVar<DocumentViewActiveItem>,
	private val isSignModalOpen: AtomicBoolean,
	private val documentToPreview: KVar<Document?>
) : (ElementCreator<*>, DocumentViewActiveItem) -> Unit {
	override fun invoke(creator: ElementCreator<*>, activeItem: DocumentViewActiveItem) {
		creator.div(fomantic.ui.tabular.menu).also {
			it.addClasses("document-preview-tab-menu")
			it.setAttributeRaw("style", "display: flex; align-items: center; flex-wrap: wrap; gap: 0.35rem 0.5rem;")
		}.new { PreviewTabMenuItems(activeItem, document, activePreviewPage, isSignModalOpen, documentToPreview)(this) }
		when (activeItem) {
			DocumentViewActiveItem.PREVIEW -> creator.renderDocumentPreview(document, false, showActions = false)
			// DETAILS with no document renders an empty body instead of failing.
			DocumentViewActiveItem.DETAILS -> if (document != null) renderDocumentInfo(
				creator,
				document,
				selectedSignature
			)

			else -> {}
		}
	}

}

class PreviewTabMenuItems(
	private val page: DocumentViewActiveItem,
	private val document: Document?,
	private val activePreviewPage: KVar<DocumentViewActiveItem>,
	private val isSignModalOpen: AtomicBoolean,
	private val documentToPreview: KVar<Document?>
) : (ElementCreator<DivElement>) -> Element? {
	override fun invoke(menu: ElementCreator<DivElement>): Element? {
		// Only the Preview and Details items can carry the active class; the document and sign
		// items never do.
		menu.div(fomantic.item.active(page == DocumentViewActiveItem.PREVIEW)).on
			.click(PreviewTabClick(activePreviewPage))
			.new { PreviewTabLabel(this) }
		// The document and sign items appear only when a document is selected, so with none the
		// menu holds just Preview and Details and no filename.
		document?.let { doc ->
			menu.div(fomantic.item).on
				.click(DocumentTabClick(menu, doc))
				.new { DocumentTabLabel(this) }
		}
		menu.div(fomantic.item.active(page == DocumentViewActiveItem.DETAILS)).on
			.click(DetailsTabClick(activePreviewPage))
			.new { DetailsTabLabel(this) }
		document?.let { doc ->
			menu.div(fomantic.item).on
				.click(SignTabClick(isSignModalOpen, menu, doc, documentToPreview))
				.new { SignTabLabel(this) }
		}
		return document?.let { doc ->
			menu.div(fomantic.item).also {
				it.addClasses("document-preview-tab-filename")
				// Flex-grow with min-width 0 lets the filename fill the remaining width and shrink
				// with hidden overflow, right-aligned at the menu's end.
				it.setAttributeRaw(
					"style",
					"margin-left: 1em; flex: 1 1 0; min-width: 0; max-width: 100%; overflow: hidden; display: flex; justify-content: flex-end; align-items: center;"
				)
			}.new { FileNameLabel(doc)(this) }
		}
	}
}
