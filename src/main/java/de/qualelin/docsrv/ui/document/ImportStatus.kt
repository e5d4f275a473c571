/*
 * Assembles the import status area from three separate empty-div containers, each owning one kweb
 * render block. The first rebuilds the tab menu whenever isImportRunning changes, the second shows
 * or removes the manual import notice as manualImportNoticeVisible toggles, and the third shows
 * the mail reconnect warning. Keeping the blocks in their own containers lets each re-render on
 * its own.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.mailReconnectWarning
import de.qualelin.docsrv.ui.PageArea
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

internal class ImportStatus(
    private val isImportRunning: KVar<Boolean>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // DocumentTabMenuRender takes isImportRunning last, unlike the constructor order used
        // elsewhere in this chain.
        EmptyDivCreator(creator).new { render(isImportRunning, DocumentTabMenuRender(manualImportNoticeVisible, pageArea, documents, documentToPreview, importProgress, isImportRunning)) }

        EmptyDivCreator(creator).new { render(manualImportNoticeVisible, ManualImportNoticeVisibility(manualImportNoticeVisible)) }

        // Read again after each import, which may have set the mail OAuth2 reconnect flag.
        EmptyDivCreator(creator).new {
            render(isImportRunning) {
                // The config flag itself is not observed; it is read only when isImportRunning
                // changes, and a null inboundMail shows no warning.
                if (db().currentConfig.inboundMail?.oauthReconnectRequired == true) div(fomantic.ui.warning.message).new { mailReconnectWarning() }
            }
        }
    }
}
