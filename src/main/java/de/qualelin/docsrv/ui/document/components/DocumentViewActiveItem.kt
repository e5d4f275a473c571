package de.qualelin.docsrv.ui.document.components

/** The tab of a document view that is shown. */
enum class DocumentViewActiveItem { PREVIEW, DETAILS }
