/*
 * Makes the HTTP calls between document servers over one shared OkHttp client. It fetches a
 * document from the host that issued its doctag, posts a signature back to that host, and asks a
 * server to refresh a document. Each call turns an HTTP error status or an IOException into a
 * logged warning and a null or false result, and closes the response through use.
 */
package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.api.NotifyRequest
import de.qualelin.docsrv.api.NotifyResult
import de.qualelin.docsrv.gson
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.EmbeddedDocument
import de.qualelin.docsrv.model.EmbeddedSignature
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Talks to the HTTP API of other document servers. */
object DocServerClient {
    private val client = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** The document of the doctag [url], fetched from the server that issued it; null if that fails. */
    fun loadDocument(url: String): EmbeddedDocument? {
        // url must be a doctag that DocumentId.isValid accepts, or parse throws; the same holds in
        // submitSignature.
        val documentId = DocumentId.parse(url)
        val request = Request.Builder().url("https://${documentId.hostname}/api/document/${documentId.documentId}").build()
        return try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    gson.fromJson(response.body!!.charStream(), EmbeddedDocument::class.java)
                } else {
                    logger.warn("Loading $url failed: HTTP ${response.code}")
                    null
                }
            }
        } catch (e: IOException) {
            logger.warn("Loading $url failed: ${e.message}")
            null
        }
    }

    /** Sends [signature], made here on the document of the doctag [url], to the server that issued it. */
    fun submitSignature(url: String, signature: EmbeddedSignature): Boolean {
        val documentId = DocumentId.parse(url)
        val request = Request.Builder().url("https://${documentId.hostname}/api/document/${documentId.documentId}/signature")
            .post(gson.toJson(signature).toRequestBody(jsonType)).build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) logger.warn("Sending the signature of $url failed: HTTP ${response.code}")
                response.isSuccessful
            }
        } catch (e: IOException) {
            logger.warn("Sending the signature of $url failed: ${e.message}")
            false
        }
    }

    /** Tells the server of [url] that the document [documentUrl] changed, through its refresh route. */
    fun notifyDocumentDidChange(url: String, documentUrl: String): Boolean {
        val refreshUrl = url.toHttpUrl().newBuilder().encodedPath("/api/refresh").query(null).build()
        val request = Request.Builder().url(refreshUrl).post(gson.toJson(NotifyRequest(documentUrl)).toRequestBody(jsonType)).build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) logger.warn("Notifying $refreshUrl of $documentUrl failed: HTTP ${response.code}")
                // True only when the status is a success and the returned NotifyResult reports
                // success as well.
                response.isSuccessful && gson.fromJson(response.body!!.charStream(), NotifyResult::class.java).success
            }
        } catch (e: IOException) {
            logger.warn("Notifying $refreshUrl of $documentUrl failed: ${e.message}")
            false
        }
    }
}
