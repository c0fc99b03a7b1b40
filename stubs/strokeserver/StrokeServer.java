// Stand-in for the stroke server (not to be had here): a small working replacement on
// 127.0.0.1 with a free port, for the tests and the example.
// - POST to any other path: an upload {userOrStudentId, online, strokes}; the points are kept.
// - POST .../qbms/strokeRest/queryComplexStrokeV3s {pageId, paperType, userOrStudentId,
//   studentLastTimeStamp, teacherLastTimeStamp}: {status: 0, data: {studentStrokes,
//   teacherStrokes}} from the kept points of that page (paperType is the point's pt as text):
//   the user's own points (sid "1" or the user's id), and the points others wrote with the user
//   as sid, each from its timestamp on; without an Authorization token it answers status 401.
// - GET /files/NAME: the file NAME from the folder it was given (a page background image).
package strokeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StrokeServer {
    public static final String QUERY_PATH = "/qbms/strokeRest/queryComplexStrokeV3s";
    private final HttpServer server;
    private final File filesFolder;
    private final Gson gson = new Gson();
    /**
     * Each kept point, with the id it was uploaded under as "uploader".
     */
    private final List<JsonObject> points = new ArrayList<>();

    public StrokeServer(File filesFolder) throws IOException {
        this.filesFolder = filesFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized List<JsonObject> keptPoints() {
        return new ArrayList<>(points);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                File file = new File(filesFolder, path.substring("/files/".length()));
                if (file.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
                return;
            }
            JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.endsWith(QUERY_PATH) && (token == null || token.isEmpty())) {
                reply(exchange, 200, "{\"status\":401}".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(QUERY_PATH)) {
                reply(exchange, 200, gson.toJson(query(body)).getBytes(StandardCharsets.UTF_8));
            } else {
                keep(body);
                reply(exchange, 200, "{\"status\":0}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void keep(JsonObject upload) {
        String uploader = upload.has("userOrStudentId") ? upload.get("userOrStudentId").getAsString() : "";
        for (JsonElement stroke : upload.getAsJsonArray("strokes")) {
            JsonObject point = stroke.getAsJsonObject().deepCopy();
            point.addProperty("uploader", uploader);
            points.add(point);
        }
    }

    private synchronized JsonObject query(JsonObject request) {
        String user = request.get("userOrStudentId").getAsString();
        long pageId = request.get("pageId").getAsLong();
        String paperType = request.get("paperType").getAsString();
        long studentFrom = timestamp(request, "studentLastTimeStamp");
        long teacherFrom = timestamp(request, "teacherLastTimeStamp");
        JsonArray studentStrokes = new JsonArray();
        JsonArray teacherStrokes = new JsonArray();
        for (JsonObject point : points) {
            if (point.get("pi").getAsLong() != pageId || !point.get("pt").getAsString().equals(paperType)) {
                continue;
            }
            String sid = point.has("sid") ? point.get("sid").getAsString() : "1";
            long ts = point.get("ts").getAsLong();
            boolean own = point.get("uploader").getAsString().equals(user);
            if (own && (sid.equals("1") || sid.equals(user)) && ts >= studentFrom) {
                studentStrokes.add(point);
            } else if (!own && sid.equals(user) && ts >= teacherFrom) {
                teacherStrokes.add(point);
            }
        }
        JsonObject data = new JsonObject();
        data.add("studentStrokes", studentStrokes);
        data.add("teacherStrokes", teacherStrokes);
        JsonObject result = new JsonObject();
        result.addProperty("status", 0);
        result.add("data", data);
        return result;
    }

    private static long timestamp(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? Long.parseLong(request.get(key).getAsString()) : 0;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
