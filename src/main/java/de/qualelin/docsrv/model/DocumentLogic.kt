package de.qualelin.docsrv.model

fun determineMatchingTags(fullText: String?, tags: List<Tag>): List<AttachedTag> = TODO("documents")

fun qrCodeContentUrl(doctag: String, qrCodeTarget: QrCodeTarget): String = TODO("add-document")

fun resolveDocumentFullText(existingText: String?, extractedText: String): String = TODO("add-document")

fun placementInputsForCanvas(action: WorkflowAction?): List<WorkflowInput> = TODO("signing")

fun Document.getAvailableWorkflowActions(isLoggedIn: Boolean, hostname: String): List<WorkflowAction>? = TODO("signing")

val Document.workflowStatus: List<Pair<String?, Signature?>> get() = TODO("signing")
