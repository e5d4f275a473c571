/*
 * Declares the typed Ktor Locations of the document server's HTTP API and its small request and
 * reply bodies. Route handlers receive the path parameters as fields of these classes.
 * NotifyRequest and NotifyResult have defaults on every field, so Gson can build them even when
 * fields are missing.
 */
package de.qualelin.docsrv.api

import io.ktor.server.locations.Location

@Location("/api/document/{documentId}")
class FetchDoctagDocumentRequestPath(val documentId: String)

@Location("/api/refresh")
class RefreshDocumentRequestPath

@Location("/api/document/{documentId}/signature")
class SubmitSignatureRequestPath(val documentId: String)

@Location("/api/file/{fileId}/download")
class DownloadFileRequestPath(val fileId: String)

@Location("/api/file/{fileId}/view")
class ViewFileRequestPath(val fileId: String)

@Location("/api/document/{documentId}/deca.pdf")
class DownloadDecaPdfRequestPath(val documentId: String)

@Location("/api/document/{documentId}/signsheet.pdf")
class DownloadSignSheetRequestPath(val documentId: String)

/** Another server's message that its document at [url] changed. */
data class NotifyRequest(val url: String = "")

data class NotifyResult(val success: Boolean = true)

/**
 * These API-level exceptions are what the route code throws; badRequestExceptionHandler turns
 * BadRequestException into a 400.
 */
class BadRequestException(message: String) : Exception(message)
class NotFoundException(message: String) : Exception(message)
