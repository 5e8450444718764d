// Part of the stand-in server: MongoDB cannot be had here, so this starts mongo-java-server (memory
// backend, answering as MongoDB 5.0) on localhost and the port given.
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStandIn {
    private MongoStandIn() {
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args[0]);
        // Nothing is kept on disk, unlike MongoDB.
        MongoServer server = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
        server.bind("localhost", port);
        System.out.println("MongoDB stand-in on mongodb://localhost:" + port + " (in memory; Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}
