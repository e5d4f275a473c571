package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18nText
import kweb.Element
import kweb.ElementCreator
import kweb.i
import kweb.plugins.fomanticUI.fomantic
import kweb.span

/**
 * @class ImportFromMailboxButtonContent
 *
 * Renders the content of the "Import from mailbox" link which consists of a sync icon and a label.
 */
object ImportFromMailboxButtonContent : (ElementCreator<out Element>) -> Element {
    override fun invoke(documentTabMenu: ElementCreator<out Element>): Element {
        // The raw class value replaces the classes from fomantic.icon, leaving exactly "icon
        // sync".
        documentTabMenu.i(fomantic.icon).apply { setAttributeRaw("class", "icon sync") }
        // The label span is returned, not the icon.
        return documentTabMenu.span().i18nText(
            "ui.document.documentPreviewList.importFromMailboxButton",
            "Aus Mail-Postfach importieren"
        )
    }
}
