package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18nText
import kweb.Element
import kweb.ElementCreator
import kweb.i
import kweb.plugins.fomanticUI.fomantic
import kweb.span

/**
 * @class AddDocumentButtonContent
 *
 * Renders the content of the "Add document" link which consists of a plus icon and a label.
 */
object AddDocumentButtonContent : (ElementCreator<out Element>) -> Element {
    override fun invoke(documentTabMenu: ElementCreator<out Element>): Element {
        // Setting the raw class attribute replaces the classes from fomantic.icon, so the icon
        // ends up with exactly these classes.
        documentTabMenu.i(fomantic.icon).apply { setAttributeRaw("class", "icon plus square outline") }
        // The label span is returned, not the icon.
        return documentTabMenu.span().i18nText("ui.document.documentPreviewList.documentAddButton", "Dokument hinzufügen")
    }
}
