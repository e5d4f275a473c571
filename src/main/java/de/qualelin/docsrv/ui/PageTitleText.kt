/*
 * Puts the title string in a div with the page-title-text class and returns that div.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div

internal class PageTitleText(
    private val title: String
) : (ElementCreator<DivElement>) -> Element {
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        return creator.div().addClasses("page-title-text").text(title)
    }
}
