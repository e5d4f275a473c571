/*
 * Lays out a page title row as two grid columns: the title text and a right-aligned column for the
 * title buttons. Their widths are ten and six on mobile and tablet, and six and ten on computer
 * screens.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.util.json

internal class PageTitleRow(
    private val title: String,
    private val titleButtons: (ElementCreator<*>.() -> Unit)?
) : (ElementCreator<DivElement>) -> Unit? {
    override fun invoke(creator: ElementCreator<DivElement>): Unit? {
        creator.div(
            mapOf("class" to "page-title-name-column ten wide mobile ten wide tablet six wide computer column".json)
        ).new { PageTitleText(title)(this) }
        val actionsColumn = creator.div(
            mapOf("class" to "page-title-actions-column six wide mobile six wide tablet ten wide computer right aligned column".json)
        )
        actionsColumn.setAttributeRaw("style", "padding: 0.5em 0;")
        return actionsColumn.new { TitleActionsBuilder(titleButtons)(this) }
    }
}
