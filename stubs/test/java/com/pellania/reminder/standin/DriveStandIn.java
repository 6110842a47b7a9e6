// Stand-in for the Google Drive v3 server, which cannot be reached here: an HTTP transport that
// serves files.list, files.create and files.update (resumable uploads) and files.get?alt=media for
// the account of the request's access token, keeping each account's files on disk, in the appData
// space or the drive space.
package com.pellania.reminder.standin;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class DriveStandIn extends HttpTransport {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String DOWNLOAD = "/download/drive/v3/files";
    /** Access token to account name, filled by the token stand-in. */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Open resumable uploads by upload id: [account, file id or null, metadata, bytes so far]. */
    private static final Map<String, Object[]> UPLOADS = new ConcurrentHashMap<>();

    @Override
    public boolean supportsMethod(String method) {
        return true;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                try {
                    return serve(method, this);
                } catch (JSONException e) {
                    // Malformed JSON gets 400 with an empty object, whereas Drive's error bodies
                    // carry an error object with a code and a message.
                    return response(400, new JSONObject().toString());
                }
            }
        };
    }

    private static LowLevelHttpResponse serve(String method, MockLowLevelHttpRequest request) throws IOException, JSONException {
        URI uri = URI.create(request.getUrl());
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String auth = request.getFirstHeaderValue("Authorization");
        String account = auth == null ? null : TOKENS.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) return response(401, error(401, "Invalid Credentials"));
        File store = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("drive-standin").toFile(),
                account.replaceAll("[^A-Za-z0-9@._-]", "_"));
        store.mkdirs();
        String path = uri.getPath();

        // Lists each stored file whose space is named in spaces. Unlike Drive, it ignores q,
        // pageSize and fields, never pages (no nextPageToken) and always describes files by kind,
        // id, name and mimeType only.
        if (path.equals(FILES) && method.equals("GET")) {
            String spaces = query.containsKey("spaces") ? query.get("spaces") : "drive";
            JSONArray files = new JSONArray();
            for (File meta : store.listFiles((dir, name) -> name.endsWith(".json"))) {
                JSONObject file = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
                if (spaces.contains(space(file))) files.put(describe(file));
            }
            return response(200, new JSONObject().put("kind", "drive#fileList").put("files", files).toString());
        }
        if (path.startsWith(DOWNLOAD + "/") && method.equals("GET") && "media".equals(query.get("alt"))) {
            File content = new File(store, path.substring(DOWNLOAD.length() + 1));
            if (!new File(store, content.getName() + ".json").exists()) return response(404, error(404, "File not found"));
            MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
            response.setContentType("application/octet-stream");
            response.setContent(new ByteArrayInputStream(Files.readAllBytes(content.toPath())));
            return response;
        }
        if (path.startsWith(UPLOAD) && "resumable".equals(query.get("uploadType"))
                && (method.equals("POST") || method.equals("PATCH")) && query.get("upload_id") == null) {
            String id = path.equals(UPLOAD) ? null : path.substring(UPLOAD.length() + 1);
            if (id != null && !new File(store, id + ".json").exists()) return response(404, error(404, "File not found"));
            byte[] body = body(request);
            JSONObject metadata = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            String uploadId = UUID.randomUUID().toString();
            UPLOADS.put(uploadId, new Object[]{account, id, metadata, new ByteArrayOutputStream()});
            MockLowLevelHttpResponse response = (MockLowLevelHttpResponse) response(200, "");
            response.addHeader("Location", "https://www.googleapis.com" + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
            return response;
        }
        if (path.equals(UPLOAD) && method.equals("PUT") && UPLOADS.containsKey(query.get("upload_id"))) {
            Object[] upload = UPLOADS.get(query.get("upload_id"));
            if (!account.equals(upload[0])) return response(401, error(401, "Invalid Credentials"));
            ByteArrayOutputStream received = (ByteArrayOutputStream) upload[3];
            received.write(body(request));
            String range = request.getFirstHeaderValue("Content-Range");
            String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
            if (!total.equals("*") && received.size() < Long.parseLong(total)) {
                MockLowLevelHttpResponse response = (MockLowLevelHttpResponse) response(308, "");
                response.addHeader("Range", "bytes=0-" + (received.size() - 1));
                return response;
            }
            UPLOADS.remove(query.get("upload_id"));
            String id = upload[1] != null ? (String) upload[1] : UUID.randomUUID().toString().replace("-", "");
            File meta = new File(store, id + ".json");
            JSONObject file = meta.exists()
                    ? new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject().put("id", id).put("name", "Untitled").put("parents", new JSONArray());
            JSONObject changes = (JSONObject) upload[2];
            // Of the metadata, only name is kept, plus parents on create. Drive would also store
            // other fields such as mimeType or description, whereas here the mimeType always comes
            // from the final request's Content-Type header.
            if (changes.has("name")) file.put("name", changes.getString("name"));
            if (upload[1] == null && changes.has("parents")) file.put("parents", changes.getJSONArray("parents"));
            file.put("mimeType", request.getFirstHeaderValue("Content-Type") != null
                    ? request.getFirstHeaderValue("Content-Type") : "application/octet-stream");
            Files.write(new File(store, id).toPath(), received.toByteArray());
            Files.write(meta.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
            return response(200, describe(file).toString());
        }
        return response(404, error(404, "Not Found"));
    }

    private static String space(JSONObject file) throws JSONException {
        JSONArray parents = file.getJSONArray("parents");
        for (int i = 0; i < parents.length(); i++) {
            if (parents.getString(i).equals("appDataFolder")) return "appDataFolder";
        }
        return "drive";
    }

    private static JSONObject describe(JSONObject file) throws JSONException {
        return new JSONObject().put("kind", "drive#file").put("id", file.getString("id"))
                .put("name", file.getString("name")).put("mimeType", file.getString("mimeType"));
    }

    private static byte[] body(MockLowLevelHttpRequest request) throws IOException {
        if (request.getStreamingContent() == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.getStreamingContent().writeTo(out);
        byte[] bytes = out.toByteArray();
        if ("gzip".equals(request.getContentEncoding())) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) plain.write(buffer, 0, n);
                bytes = plain.toByteArray();
            }
        }
        return bytes;
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

    private static LowLevelHttpResponse response(int status, String json) {
        MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
        response.setStatusCode(status);
        response.setContentType("application/json; charset=UTF-8");
        response.setContent(json);
        return response;
    }
}
