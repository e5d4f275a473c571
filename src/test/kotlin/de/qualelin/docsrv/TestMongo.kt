/*
 * Starts one in-memory MongoDB server on first use and points the program's configuration at it
 * through the same --mongo argument the program parses at launch.
 */
package de.qualelin.docsrv

import com.mongodb.client.MongoClients
import com.xenomachina.argparser.ArgParser
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

/** One in-process MongoDB stand-in for all tests, and the program's arguments pointing at it. */
object TestMongo {
    /**
     * Lazy, so the server starts once, on first access, and is shared by every test in the JVM.
     */
    val connectionString: String by lazy { MongoServer(MemoryBackend()).bindAndGetConnectionString() }

    fun useForProgram() {
        // Replaces the global config; each test must call this before its first db() call.
        Config._instance = ArgParser(arrayOf("--mongo", connectionString)).parseInto(::DocsrvArgs)
    }

    /** Forgets all data of a host. */
    fun dropHost(hostname: String) = MongoClients.create(connectionString).use { it.getDatabase("docsrv_$hostname").drop() }
}
