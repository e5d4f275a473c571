/*
 * Starts the whole module with kwebFeature inside Ktor's test host against the in-memory MongoDB.
 * It then checks the redirect from the root, that the Kweb page is served, and that an unknown API
 * path gets a 404.
 */
package de.qualelin.docsrv

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the module serves Kweb pages and answers unknown API paths with 404`() = testApplication {
        TestMongo.useForProgram()
        application { kwebFeature() }
        // Redirects are not followed, so the Location header of the root response can be read.
        val client = createClient { followRedirects = false }

        val r = client.get("/")
        assertEquals("/index.html", r.headers["Location"])
        val page = client.get("/index.html")
        assertEquals(HttpStatusCode.OK, page.status)
        // Accepts either marker in the served page as proof that Kweb produced it.
        assertTrue(page.bodyAsText().contains("kweb_ws") || page.bodyAsText().contains("buildPage"))
        assertEquals(HttpStatusCode.NotFound, client.get("/api/no-such-thing").status)
    }
}
