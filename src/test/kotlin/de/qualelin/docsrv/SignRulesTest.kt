/*
 * Checks three rules that need neither database nor browser. The first is which workflow roles a
 * document offers, depending on login and host. The second is how placement map keys identify the
 * inputs of a role. The third is how a mail language is chosen from the recipient address.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.getAvailableWorkflowActions
import de.qualelin.docsrv.model.placementInputsForCanvas
import de.qualelin.docsrv.ui.forms.placementMapKey
import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import unnamed.resolveMailLanguageForAddress

class SignRulesTest {
    /**
     * The only role open to anonymous submissions; the workflow lists it after a role without that
     * permission.
     */
    private val open = WorkflowAction("Gast", permissions = WorkflowActionPermissions(allowAnonymousSubmissions = true))
    private val workflow = Workflow("w", "W", listOf(WorkflowAction("Chef"), open))

    @Test
    fun `users of the issuing host may take every role, everyone else only the roles open to anonymous submissions`() {
        val here = Document(url = "https://a.example/d/x", workflow = workflow)
        // Logged in on the host from the document's URL gives all roles in workflow order. Not
        // logged in, or on another host, gives only the open role, and a document without a
        // workflow gives null.
        assertEquals(listOf("Chef", "Gast"), here.getAvailableWorkflowActions(true, "a.example")!!.map { it.role })
        assertEquals(listOf("Gast"), here.getAvailableWorkflowActions(false, "a.example")!!.map { it.role })
        assertEquals(listOf("Gast"), here.getAvailableWorkflowActions(true, "b.example")!!.map { it.role })
        assertNull(Document(url = "https://a.example/d/x").getAvailableWorkflowActions(true, "a.example"))
    }

    @Test
    fun `placement keys tell equal inputs apart by their place in the role`() {
        val first = WorkflowInput(WorkflowInputKind.Sign, " Unterschrift ")
        val second = WorkflowInput(WorkflowInputKind.Sign, " Unterschrift ")
        val action = WorkflowAction("Chef", inputs = listOf(first, WorkflowInput(null, "alt"), second, WorkflowInput(WorkflowInputKind.TextInput)))
        // The input whose kind is null is dropped, leaving three of the four inputs in their
        // original order.
        assertEquals(listOf(first, second, action.inputs!![3]), placementInputsForCanvas(action).also { assertEquals(3, it.size) })
        // The key joins the input's index among all the role's inputs, its kind and its trimmed
        // name. The third argument does not change the key, as 5 and 0 show, and an input without
        // a name becomes unnamed-input.
        assertEquals("step|0|Sign|Unterschrift", placementMapKey(action, first, 5))
        assertEquals("step|2|Sign|Unterschrift", placementMapKey(action, second, 0))
        assertEquals("step|3|TextInput|unnamed-input", placementMapKey(action, action.inputs!![3], 1))
    }

    @Test
    fun `the signed mail's language follows a known country domain of the address, else the caller's`() {
        // The .cz domain selects Czech. The .com domain selects no language, so the caller's
        // locale is used, reduced to its language without the country.
        assertEquals(Locale("cs"), resolveMailLanguageForAddress("buero@firma.cz", Locale.GERMAN))
        assertEquals(Locale("de"), resolveMailLanguageForAddress("buero@firma.com", Locale.GERMANY))
    }
}
