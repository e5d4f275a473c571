// Stand-in for a MongoDB server: mongo-java-server keeps the databases in memory while it runs.
package docsrvstubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

/** Starts the in-memory MongoDB on 127.0.0.1, port from the first argument (default 27017). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 27017
    MongoServer(MemoryBackend()).bind("127.0.0.1", port)
    println("MongoDB stand-in listening on 127.0.0.1:$port")
    Thread.currentThread().join()
}
