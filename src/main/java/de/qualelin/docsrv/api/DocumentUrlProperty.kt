/*
 * Provides the property reference used to match stored documents by URL.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.Document

internal val documentUrlProperty = Document::url
