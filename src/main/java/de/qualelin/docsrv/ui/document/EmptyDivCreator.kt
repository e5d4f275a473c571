package de.qualelin.docsrv.ui.document

import kweb.Element
import kweb.ElementCreator
import kweb.div

/**
 * @class EmptyDivCreator
 *
 * Creates an empty div element.
 */
object EmptyDivCreator : (ElementCreator<*>) -> Element {
    override fun invoke(elementCreator: ElementCreator<*>): Element {
        // The div gets no attributes and no children.
        return elementCreator.div()
    }
}
