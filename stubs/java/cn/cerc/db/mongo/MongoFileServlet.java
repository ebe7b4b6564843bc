// Stand-in for the OSS file host of cn.cerc.*: serves the files MongoOSS keeps, at /files/<id>/<name>.
package cn.cerc.db.mongo;

import java.io.IOException;
import java.net.URLConnection;

import org.bson.types.ObjectId;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Streams the file whose id is the first path segment, typed by the last segment's name, else 404.
 */
public class MongoFileServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = String.valueOf(req.getPathInfo()).split("/");
        if (path.length < 2 || !ObjectId.isValid(path[1])) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(path[path.length - 1]);
        resp.setContentType(type == null ? "application/octet-stream" : type);
        try {
            MongoOSS.bucket().downloadToStream(new ObjectId(path[1]), resp.getOutputStream());
        } catch (IOException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
