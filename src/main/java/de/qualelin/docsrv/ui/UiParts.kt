/*
 * Small Fomantic UI helpers: two class-chain extensions that add 'scrolling' and 'filter', and a
 * builder for a tag label.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.model.AttachedTag
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.span
import kweb.util.json
import kweb.classes
import kweb.plugins.fomanticUI.FomanticUIClasses

val FomanticUIClasses.scrolling: FomanticUIClasses get() = apply { classes("scrolling") }

val FomanticUIClasses.filter: FomanticUIClasses get() = apply { classes("filter") }

/** A tag as a label in its colour; a removable one has a delete icon that calls [onRemove]. */
fun ElementCreator<*>.tag(attachedTag: AttachedTag, removable: Boolean, onRemove: () -> Unit) {
    // A null colour or name becomes an empty string, so the label keeps its other classes and
    // shows no text.
    div(mapOf("class" to "ui ${attachedTag.color ?: ""} label document-tag".json)).new {
        span().text(attachedTag.name ?: "")
        if (removable) element("i", mapOf("class" to "delete icon".json)).on.click { onRemove() }
    }
}
