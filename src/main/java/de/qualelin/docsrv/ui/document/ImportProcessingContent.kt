/*
 * Builds the header and paragraph telling the user that documents are still being processed in the
 * background. Being a stateless object, the same instance serves every notice; ManualImportNotice
 * places it in its content div.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18nText
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.p
import kweb.plugins.fomanticUI.fomantic

internal object ImportProcessingContent : (ElementCreator<DivElement>) -> Element {
    /**
     * The returned Element is whatever the last expression, the paragraph's i18nText call, yields.
     */
    override fun invoke(parentCreator: ElementCreator<DivElement>): Element = with(parentCreator) {
        div(fomantic.header).i18nText(
            "ui.document.documentPreviewList.documentImportProcessingTitle",
            "Dokumente werden verarbeitet",
        )
        p().i18nText(
            "ui.document.documentPreviewList.documentImportProcessingMessage",
            "Der Import läuft im Hintergrund weiter. Die Dokumente werden angezeigt, sobald die Verarbeitung abgeschlossen ist.",
        )
    }
}
