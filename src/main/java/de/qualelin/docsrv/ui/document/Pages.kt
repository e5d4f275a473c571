/*
 * Wraps the document preview list page in the sign-in check.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.authRequired
import kweb.ElementCreator

fun handleDocumentPreviewList(creator: ElementCreator<*>) {
    creator.authRequired { DocumentPreviewListBlock(this) }
}
