/*
 * Builds the page's "Description" meta tag, with content from creator.i18n using the key
 * "main.metaDescription" and a German default text.
 */
package de.qualelin.docsrv

import kweb.ElementCreator
import kweb.MetaElement
import kweb.html.HeadElement
import kweb.meta

object MainMetaDescription: (ElementCreator<HeadElement>) -> MetaElement {
    override fun invoke(creator: ElementCreator<HeadElement>) = creator.meta(
        name = "Description",
        content = creator.i18n("main.metaDescription", "Dokumentenserver für signierte Dokumente")
    )
}
