/*
 * Exposes the page index of a document ID extraction result as a plain function.
 */
package de.qualelin.docsrv

internal object PageIndexSelector : (DocumentIdExtractionResult) -> Int {
    override fun invoke(it: DocumentIdExtractionResult): Int = it.pageIdx
}
