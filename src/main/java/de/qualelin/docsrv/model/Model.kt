/*
 * Defines the records that each host stores and that document servers exchange. Nearly every field
 * is nullable with a default, so a record can be built from any subset of its fields. A Document
 * points to its PDF through attachmentId and keeps tags as AttachedTag copies. It lists Signature
 * entries made for the roles of its Workflow: each role is a WorkflowAction, and its WorkflowInput
 * entries are answered by WorkflowInputResult values. DocumentId is the one type with logic: it
 * takes doctag URLs apart and rebuilds their canonical form.
 */
package de.qualelin.docsrv.model

import java.time.ZonedDateTime

/**
 * login looks a user up by a trimmed, lowercased e-mail in emailAdress and checks passwordHash in
 * the pbkdf2 format that hashPassword writes.
 */
data class User(
    var _id: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var emailAdress: String? = null,
    var passwordHash: String? = null,
    var isAdmin: Boolean? = null,
    var sessions: List<Session>? = null,
    var defaultKeyId: String? = null,
    var canvasPlacementPreferences: Map<String, CanvasPlacementRect>? = null,
    var passwordResetTokenHash: String? = null,
    var passwordResetExpiresAt: ZonedDateTime? = null,
)

data class Session(val sessionId: String, val expires: ZonedDateTime, val name: String)

/**
 * The bytes are held as Base64 text. The mail importer uses the SHA-1 hex of that text as _id, so
 * identical content gets the same id.
 */
data class FileData(
    var _id: String? = null,
    var name: String? = null,
    var contentType: String? = null,
    var base64Content: String? = null,
)

/**
 * isStrict is the only non-nullable flag and defaults to false. Whether the doctag in url names
 * the current host decides, in getAvailableWorkflowActions, who may sign.
 */
data class Document(
    var _id: String? = null,
    var url: String? = null,
    var name: String? = null,
    var attachmentId: String? = null,
    var signedContentAttachment: String? = null,
    var created: ZonedDateTime? = null,
    var fullText: String? = null,
    var tags: List<AttachedTag>? = null,
    var signatures: List<Signature>? = null,
    var workflow: Workflow? = null,
    var isStrict: Boolean = false,
    var forms: List<DocumentForm>? = null,
)

data class DocumentForm(var documentFormId: String? = null)

data class Signature(
    var role: String? = null,
    var signed: ZonedDateTime? = null,
    var signedBy: String? = null,
    var originHostname: String? = null,
    var inputs: List<WorkflowInputResult>? = null,
)

data class Tag(
    var _id: String? = null,
    var name: String? = null,
    var color: String? = null,
    var options: TagOptions? = null,
) {
    // Copies id, name and color into the form that a document stores, leaving options behind.
    fun asAttachedTag() = AttachedTag(_id, name, color)
}

data class TagOptions(var notificationEmail: String? = null, var matchText: String? = null)

data class AttachedTag(var _id: String? = null, var name: String? = null, var color: String? = null)

data class Workflow(var _id: String? = null, var name: String? = null, var actions: List<WorkflowAction>? = null)

data class WorkflowAction(
    var role: String? = null,
    var roleTranslations: Map<String, String>? = null,
    var inputs: List<WorkflowInput>? = null,
    var permissions: WorkflowActionPermissions? = null,
)

data class WorkflowActionPermissions(
    var allowAnonymousSubmissions: Boolean? = null,
    var sendTagNotificationOnSignature: Boolean? = null,
)

enum class WorkflowInputKind { Sign, SketchField, TextInput }

data class WorkflowInput(var kind: WorkflowInputKind? = null, var name: String? = null, var description: String? = null)

data class WorkflowInputResult(var kind: WorkflowInputKind? = null, var name: String? = null, var value: String? = null, var fileId: String? = null)

/**
 * All four values default to 0.0, so a rect with missing fields reads as an empty box at the
 * origin.
 */
data class CanvasPlacementRect(val x: Double = 0.0, val y: Double = 0.0, val sizeX: Double = 0.0, val sizeY: Double = 0.0)

data class DesignConfig(var headerTitle: String? = null, var headerColor: String? = null)

data class OutboundMailConfig(
    var server: String? = null,
    var user: String? = null,
    var password: String? = null,
    var fromAddress: String? = null,
    var protocol: String? = null,
)

enum class InboundMailProtocol { IMAP, POP3 }

enum class MailProvider { IMAP_GENERIC, OAUTH2 }

data class OAuth2ProviderConfig(
    var providerName: String? = null,
    var clientId: String? = null,
    var clientSecret: String? = null,
    var authorizationEndpoint: String? = null,
    var tokenEndpoint: String? = null,
    var redirectUri: String? = null,
    var scope: String? = null,
)

/** The settings of one host, one document per host database. */
data class DocsrvConfig(
    var _id: String? = null,
    var hostname: String = "",
    var inboundMail: InboundMailConfig? = null,
    var outboundMail: OutboundMailConfig? = null,
    var design: DesignConfig? = null,
    var security: SecurityConfig? = null,
    var libreTranslateUrl: String? = null,
    var libreTranslateApiKey: String? = null,
)

data class PdfTemplate(var _id: String? = null, var name: String? = null, var fileId: String? = null)

/**
 * A doctag URL `https://<hostname>/d/<documentId>` taken apart. The direct PDF URL that a QR code
 * may hold instead (see qrCodeContentUrl) stands for the same doctag.
 */
data class DocumentId(val documentId: String, val hostname: String, val fullUrl: String) {
    companion object {
        /**
         * Group 1 is the hostname, group 2 the id of a /d/ URL, and group 3 the id of a direct
         * deca.pdf URL. Only one of groups 2 and 3 can match, and ids allow letters, digits,
         * underscore and hyphen.
         */
        private val regex = Regex("^https://([^/\\s]+)/(?:d/([A-Za-z0-9_-]+)|api/document/([A-Za-z0-9_-]+)/deca\\.pdf)$")
        fun isValid(url: String) = regex.matches(url.trim())
        /**
         * Needs a URL that isValid accepts: for any other, matchEntire returns null and !! throws
         * NullPointerException.
         */
        fun parse(url: String): DocumentId = regex.matchEntire(url.trim())!!.let {
            val documentId = it.groupValues[2].ifEmpty { it.groupValues[3] }
            DocumentId(documentId, it.groupValues[1], "https://${it.groupValues[1]}/d/$documentId")
        }
    }
}

/** A document with its files, as document servers exchange it. */
data class EmbeddedDocument(val document: Document? = null, val files: List<FileData>? = null)

/** A signature made on another server, with the files of its inputs. */
data class EmbeddedSignature(val signature: Signature? = null, val files: List<FileData>? = null)
