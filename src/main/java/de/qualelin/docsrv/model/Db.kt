/*
 * Maps each request's host name to its own MongoDB database and gives typed access to its
 * collections. One lazily created client is shared by all hosts, and database handles are cached
 * by name. db() builds a new, lightweight DbContext on each call, from the Kweb browser's host or
 * the HTTP request's host. currentConfig is read once per context, so it is loaded again with each
 * new db() call.
 */
package de.qualelin.docsrv.model

import com.mongodb.client.MongoClient
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import de.qualelin.docsrv.Config
import de.qualelin.lib.model.PrivatePublicKeyPair
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.host
import io.ktor.util.pipeline.PipelineContext
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kweb.ElementCreator
import org.litote.kmongo.KMongo
import org.litote.kmongo.findOne
import org.litote.kmongo.findOneById
import org.litote.kmongo.getCollection

/**
 * The client is created on first use from the configured Mongo URI.
 */
private val mongoClient: MongoClient by lazy { KMongo.createClient(Config._instance.mongoUri) }
/**
 * Database handles are cached by database name across all calls and threads.
 */
private val databases = ConcurrentHashMap<String, MongoDatabase>()

/** The data of one host: each host name has a database of its own. */
class DbContext(val hostname: String, private val database: MongoDatabase) {
    // Each access asks the database for the typed collection again, so no state is kept here.
    val users: MongoCollection<User> get() = database.getCollection<User>("users")
    val documents: MongoCollection<Document> get() = database.getCollection<Document>("documents")
    val files: MongoCollection<FileData> get() = database.getCollection<FileData>("files")
    val tags: MongoCollection<Tag> get() = database.getCollection<Tag>("tags")
    val workflows: MongoCollection<Workflow> get() = database.getCollection<Workflow>("workflows")
    val keys: MongoCollection<PrivatePublicKeyPair> get() = database.getCollection<PrivatePublicKeyPair>("keys")
    val pdfTemplates: MongoCollection<PdfTemplate> get() = database.getCollection<PdfTemplate>("pdfTemplates")
    val config: MongoCollection<DocsrvConfig> get() = database.getCollection<DocsrvConfig>("config")

    /** Read once per context; a host without stored settings gets unsaved defaults. */
    val currentConfig: DocsrvConfig by lazy { config.findOne() ?: DocsrvConfig(_id = hostname, hostname = hostname) }

    /** The decoded content of a stored file. */
    fun getBin(fileId: String): ByteArray =
        Base64.getDecoder().decode(files.findOneById(fileId)?.base64Content ?: error("File not found: $fileId"))
}

fun db(hostname: String): DbContext {
    // The name is lowercased and every character outside a-z and 0-9 becomes "_":
    // "Docs.Example.org" gives "docsrv_docs_example_org".
    val name = "docsrv_" + hostname.lowercase().replace(Regex("[^a-z0-9]"), "_")
    // The context gets the lowercased host name, and the database handle is created once per name.
    return DbContext(hostname.lowercase(), databases.computeIfAbsent(name) { mongoClient.getDatabase(it) })
}

@JvmName("dbOfCreator")
fun db(creator: ElementCreator<*>): DbContext = db(creator.browser.host())

fun ElementCreator<*>.db(): DbContext = db(this)

/**
 * Uses the Host of the HTTP request.
 */
fun PipelineContext<Unit, ApplicationCall>.db(): DbContext = db(call.request.host())
