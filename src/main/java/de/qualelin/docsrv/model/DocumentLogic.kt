package de.qualelin.docsrv.model

/** The tags whose match text occurs in the document's text, ignoring case. */
fun determineMatchingTags(fullText: String?, tags: List<Tag>): List<AttachedTag> {
    val text = fullText ?: return emptyList()
    return tags.filter { tag -> tag.options?.matchText?.takeIf { it.isNotBlank() }?.let { text.contains(it.trim(), ignoreCase = true) } == true }
        .map { it.asAttachedTag() }
}

fun qrCodeContentUrl(doctag: String, qrCodeTarget: QrCodeTarget): String = TODO("add-document")

fun resolveDocumentFullText(existingText: String?, extractedText: String): String = TODO("add-document")

fun placementInputsForCanvas(action: WorkflowAction?): List<WorkflowInput> = TODO("signing")

fun Document.getAvailableWorkflowActions(isLoggedIn: Boolean, hostname: String): List<WorkflowAction>? = TODO("signing")

val Document.workflowStatus: List<Pair<String?, Signature?>> get() = TODO("signing")
