package de.qualelin.docsrv.ui.documents

object StrictModeState {
    fun evict(documentFormId: String?): Unit = TODO("keys")
}
