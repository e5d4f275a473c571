/*
 * Decides which inputs and which workflow roles a page offers for a document, using DocumentId to
 * tell whether the current host issued the document.
 */
package de.qualelin.docsrv.model

/** The inputs of the role that are placed on the page, in the role's order: each input of a known kind. */
fun placementInputsForCanvas(action: WorkflowAction?): List<WorkflowInput> = action?.inputs.orEmpty().filter { it.kind != null }

/**
 * The roles of the document's workflow this visitor may sign: every role for a logged-in user of
 * the host that issued the document, otherwise only the roles open to anonymous submissions.
 */
fun Document.getAvailableWorkflowActions(isLoggedIn: Boolean, hostname: String): List<WorkflowAction>? {
    // A missing or unparsable url counts as issued here.
    val issuedHere = url?.takeIf { DocumentId.isValid(it) }?.let { DocumentId.parse(it).hostname == hostname } ?: true
    return workflow?.actions?.filter { (isLoggedIn && issuedHere) || it.permissions?.allowAnonymousSubmissions == true }
}
