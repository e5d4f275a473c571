package de.qualelin.docsrv.ui.document

import kweb.state.KVar

/**
 * @class ImportProgressUpdater
 *
 * Updates the import progress while importing from mailbox.
 */
class ImportProgressUpdater(
    private val importProgress: KVar<Pair<Int, Int>>
) : (Int, Int) -> Unit {
    override fun invoke(processedMessages: Int, totalMessages: Int) {
        // Assigning a new pair replaces the KVar value, which redraws any label bound to it.
        importProgress.value = Pair(processedMessages, totalMessages)
    }
}
