package de.qualelin.docsrv.ui.document

import kweb.Element
import kweb.ElementCreator
import kweb.span
import kweb.util.json

/**
 * @class ImportProgressLabel
 *
 * Updates the import progress label on the Fomantic loader icon while the import is running.
 */
object ImportProgressLabel : (ElementCreator<Element>, Pair<Int, Int>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>, importProgress: Pair<Int, Int>) {
        // Shows processed and total counts, e.g. Pair(3, 10) renders "3 von 10".
        creator.span(mapOf("style" to "margin-left: 0.8em;".json)).text("${importProgress.first} von ${importProgress.second}")
    }
}
