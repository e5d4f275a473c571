package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.authRequired
import kweb.ElementCreator

fun handleDocumentPreviewList(creator: ElementCreator<*>) {
    creator.authRequired { DocumentPreviewListBlock(this) }
}

fun handleLedgerView(creator: ElementCreator<*>): Unit = TODO("ledger")

fun handleSignRequestList(creator: ElementCreator<*>): Unit = TODO("ledger")

fun handleViewSignRequest(creator: ElementCreator<*>, documentId: String): Unit = TODO("ledger")
