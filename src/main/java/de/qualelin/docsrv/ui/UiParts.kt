package de.qualelin.docsrv.ui

import de.qualelin.docsrv.model.AttachedTag
import kweb.ElementCreator
import kweb.classes
import kweb.plugins.fomanticUI.FomanticUIClasses

val FomanticUIClasses.scrolling: FomanticUIClasses get() = apply { classes("scrolling") }

val FomanticUIClasses.filter: FomanticUIClasses get() = apply { classes("filter") }

fun ElementCreator<*>.tag(attachedTag: AttachedTag, removable: Boolean, onRemove: () -> Unit): Unit = TODO("documents")

/** A signature pad. */
class SignatureElement {
    fun onEndDraw(handler: () -> Unit): Unit = TODO("signing")
    fun fetchContent(callback: (String) -> Unit): Unit = TODO("signing")
}
