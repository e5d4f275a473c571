/*
 * Holds the document rules that do not depend on the UI. Tags are matched by their text, and the
 * content of a doctag's QR code is chosen here. Stored full text wins over text read from the PDF.
 * saveNewDocument stores the file before the document and auto-tags the document with every host
 * tag that matches. workflowStatus pairs each workflow role with its latest signature, and
 * nextOpenRole finds the first role that still has none.
 */
package de.qualelin.docsrv.model

import java.time.ZonedDateTime
import org.bson.types.ObjectId
import org.litote.kmongo.save

/** The tags whose match text occurs in the document's text, ignoring case. */
fun determineMatchingTags(fullText: String?, tags: List<Tag>): List<AttachedTag> {
    // A document without text gets no tags.
    val text = fullText ?: return emptyList()
    // A blank match text never matches; otherwise the trimmed text is searched case-insensitively,
    // so " Invoice " matches "INVOICE No. 5".
    return tags.filter { tag -> tag.options?.matchText?.takeIf { it.isNotBlank() }?.let { text.contains(it.trim(), ignoreCase = true) } == true }
        .map { it.asAttachedTag() }
}

/** What the QR code holds: the doctag itself, or the URL of the document's PDF on its host. */
fun qrCodeContentUrl(doctag: String, qrCodeTarget: QrCodeTarget): String = when (qrCodeTarget) {
    QrCodeTarget.INTERACTIVE -> doctag
    QrCodeTarget.DIRECT_PDF -> DocumentId.parse(doctag).let { "https://${it.hostname}/api/document/${it.documentId}/deca.pdf" }
}

/** A text the document already has wins over the one read from its PDF. */
fun resolveDocumentFullText(existingText: String?, extractedText: String): String = existingText?.takeIf { it.isNotBlank() } ?: extractedText

/** Saves an added PDF and its new document; the document gets the host's tags that match its text. */
fun DbContext.saveNewDocument(file: FileData, url: String, name: String?, fullText: String?, workflow: Workflow? = null): Document {
    // The file is stored first, so the document's attachmentId always refers to a saved file.
    files.save(file)
    // A new hex ObjectId is the document's ID, and every tag of the host is loaded for matching.
    val document = Document(
        _id = ObjectId().toHexString(), url = url, name = name, attachmentId = file._id, created = ZonedDateTime.now(),
        fullText = fullText, tags = determineMatchingTags(fullText, tags.find().toList()), workflow = workflow
    )
    documents.save(document)
    return document
}

/** Each role of the document's workflow, in order, with its signature or null while it is open. */
val Document.workflowStatus: List<Pair<String?, Signature?>>
    get() = workflow?.actions.orEmpty().map { action -> action.role to signatures?.lastOrNull { it.role == action.role } }

/** The first role of the workflow that has no signature yet. */
val Document.nextOpenRole: WorkflowAction?
    get() = workflow?.actions?.firstOrNull { action -> workflowStatus.none { (role, sig) -> role == action.role && sig != null } }
