// Stand-in for MongoDB GridFS (no server here), replacing cn.cerc.*'s MongoOSS: files are kept in the folder of the
// setting files.dir (made when missing), each as <id> beside its record <id>.json, so they outlive a restart;
// find(filter by "filename" or "_id") gives GridFSFile records like the driver's.
package cn.cerc.db.mongo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonObjectId;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.types.ObjectId;

import com.mongodb.client.gridfs.model.GridFSFile;

import cn.cerc.db.core.ServerConfig;

public class MongoOSS {
    private static final Bucket bucket = new Bucket();

    public static Bucket bucket() {
        return bucket;
    }

    public static class Bucket {
        private final Map<BsonValue, GridFSFile> files = new ConcurrentHashMap<>();
        private final Path dir = Path.of(ServerConfig.get("files.dir", "files"));

        Bucket() {
            try {
                Files.createDirectories(dir);
                try (var list = Files.newDirectoryStream(dir, "*.json")) {
                    for (Path p : list) {
                        String hex = p.getFileName().toString().replace(".json", "");
                        Document d = Document.parse(Files.readString(p));
                        BsonObjectId key = new BsonObjectId(new ObjectId(hex));
                        files.put(key, new GridFSFile(key, d.getString("filename"), Files.size(dir.resolve(hex)), 261120,
                                d.getDate("uploadDate"), d.get("metadata", Document.class)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Metadata is passed here as a Document, whereas the driver's GridFSBucket takes it inside
         * GridFSUploadOptions.
         */
        public ObjectId uploadFromStream(String filename, InputStream in, Document metadata) throws IOException {
            ObjectId id = new ObjectId();
            BsonObjectId key = new BsonObjectId(id);
            long size = Files.copy(in, dir.resolve(id.toHexString()));
            Date date = new Date();
            Files.writeString(dir.resolve(id.toHexString() + ".json"),
                    new Document("filename", filename).append("uploadDate", date).append("metadata", metadata).toJson());
            files.put(key, new GridFSFile(key, filename, size, 261120, date, metadata));
            return id;
        }

        public ObjectId uploadFromStream(String filename, InputStream in) throws IOException {
            return uploadFromStream(filename, in, new Document());
        }

        /**
         * A missing id raises IOException here, whereas the driver's GridFSBucket throws
         * MongoGridFSException.
         */
        public void downloadToStream(BsonValue id, OutputStream out) throws IOException {
            if (!files.containsKey(id))
                throw new IOException("file not found: " + id);
            Files.copy(dir.resolve(id.asObjectId().getValue().toHexString()), out);
        }

        public void downloadToStream(ObjectId id, OutputStream out) throws IOException {
            downloadToStream(new BsonObjectId(id), out);
        }

        /**
         * An unknown id is ignored here, whereas the driver's GridFSBucket.delete throws
         * MongoGridFSException when no file has that id.
         */
        public void delete(BsonValue id) {
            files.remove(id);
            try {
                Files.deleteIfExists(dir.resolve(id.asObjectId().getValue().toHexString()));
                Files.deleteIfExists(dir.resolve(id.asObjectId().getValue().toHexString() + ".json"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void delete(ObjectId id) {
            delete(new BsonObjectId(id));
        }

        // filter keys: "filename", "_id" (ObjectId or its hex text), "metadata.<key>"
        public Found find(Map<String, ?> filter) {
            List<GridFSFile> list = new ArrayList<>();
            for (GridFSFile f : files.values()) {
                boolean ok = true;
                for (var e : filter.entrySet()) {
                    String k = e.getKey();
                    Object v = e.getValue();
                    // Unlike the driver's find, which runs a Bson filter as a query, this compares
                    // metadata values by their text and skips any key other than these three.
                    if ("filename".equals(k))
                        ok &= Objects.equals(f.getFilename(), v);
                    else if ("_id".equals(k))
                        ok &= f.getObjectId().toHexString().equals(v instanceof ObjectId o ? o.toHexString() : String.valueOf(v));
                    else if (k.startsWith("metadata."))
                        ok &= f.getMetadata() != null && Objects.equals(String.valueOf(f.getMetadata().get(k.substring(9))), String.valueOf(v));
                }
                if (ok)
                    list.add(f);
            }
            // The driver's find keeps the server's order unless a sort is set, but here results
            // come oldest upload first.
            list.sort((a, b) -> a.getUploadDate().compareTo(b.getUploadDate()));
            return new Found(list);
        }
    }

    public record Found(List<GridFSFile> list) implements Iterable<GridFSFile> {
        public GridFSFile first() {
            return list.isEmpty() ? null : list.get(0);
        }

        @Override
        public java.util.Iterator<GridFSFile> iterator() {
            return list.iterator();
        }
    }
}
