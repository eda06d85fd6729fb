// Stand-in for MongoDB: mongo-java-server's in-memory backend, which answers the MongoDB wire protocol.
package com.selleza.stubs;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.UuidRepresentation;

public class MongoStandIn implements AutoCloseable {
    private final MongoServer server = new MongoServer(new MemoryBackend() {
        @Override
        public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
            // Only $project stages at the top of an aggregate pipeline are rewritten. One inside a
            // $lookup or $facet sub-pipeline reaches the backend in nested form, which MongoDB
            // reads as dotted paths in every $project stage.
            if (command.equalsIgnoreCase("aggregate")) {
                for (var stage : (List<?>) query.get("pipeline")) {
                    var project = ((Document) stage).get("$project");
                    if (project instanceof Document) {
                        ((Document) stage).put("$project", toDottedPaths((Document) project, "", new Document()));
                    }
                }
            }
            return super.handleCommand(channel, databaseName, command, query);
        }
    });

    public MongoStandIn(int port) {
        server.bind("localhost", port);
    }

    public String uri() {
        return "mongodb://localhost:" + server.getLocalAddress().getPort();
    }

    /**
     * Inserts the documents of the seed file: each key names a collection, each value lists its documents.
     */
    public void seed(String database, Path seedFile) throws IOException {
        var settings = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri()))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .build();
        try (var client = MongoClients.create(settings)) {
            var seed = org.bson.Document.parse(Files.readString(seedFile));
            for (var collection : seed.keySet()) {
                client.getDatabase(database).getCollection(collection).insertMany(seed.getList(collection, org.bson.Document.class));
            }
        }
    }

    /**
     * The backend reads a nested inclusion such as {device: {hostname: 1}} as a literal value; MongoDB reads it as
     * {"device.hostname": 1}.
     */
    private static Document toDottedPaths(Document projection, String prefix, Document result) {
        projection.forEach((key, value) -> {
            if (value instanceof Document && ((Document) value).keySet().stream().noneMatch(k -> k.startsWith("$"))) {
                toDottedPaths((Document) value, prefix + key + ".", result);
            } else {
                result.put(prefix + key, value);
            }
        });
        return result;
    }

    @Override
    public void close() {
        server.shutdownNow();
    }
}
