// Stand-in for the school's server, which can't be had here: a real HTTP server on 127.0.0.1 at
// the app's own serverUrl setting (src/main/res/raw/dev.properties). It keeps its data in memory,
// loaded from stubs/server/school-data.json, and answers each call of the app from that data and
// from what the app sent before. GET /files/<name> serves the stand-in attachments and pictures.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {
    private static SchoolServer instance;
    private final HttpServer http;
    private final String base;
    private JSONObject data;
    private int nextDeviceId = 100;
    /** The paths of the calls received, in order. */
    public final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();

    private SchoolServer(int port) throws Exception {
        base = "http://127.0.0.1:" + port + "/";
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once per JVM, or reloads its data when it runs already. */
    public static synchronized SchoolServer start() throws Exception {
        if (instance == null) {
            Properties p = new Properties();
            p.load(new FileInputStream("src/main/res/raw/dev.properties"));
            instance = new SchoolServer(URI.create(p.getProperty("serverUrl")).getPort());
        }
        instance.reload();
        instance.calls.clear();
        return instance;
    }

    public synchronized void reload() throws Exception {
        String text = new String(Files.readAllBytes(new File("stubs/server/school-data.json").toPath()), "UTF-8");
        data = new JSONObject(text.replace("{server}", base));
    }

    /** The data, for a test to change as the school would; hold the server's lock while doing so. */
    public JSONObject data() {
        return data;
    }

    /** Adds a row to a table (messages, notices, homework, leave, attendance) as the school would. */
    public synchronized void add(String table, JSONObject row) throws JSONException {
        row.put("updated", tick());
        data.getJSONArray(table).put(row);
    }

    public synchronized JSONObject find(String table, String key, Object value) {
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(rows.optJSONObject(i).opt(key)).equals(String.valueOf(value)))
                return rows.optJSONObject(i);
        }
        return null;
    }

    /** The next "updated" value: newer than every row's. */
    private int tick() throws JSONException {
        int max = 0;
        for (String table : new String[] {"messages", "notices", "homework", "homework_reply", "leave", "attendance"}) {
            JSONArray rows = data.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++)
                max = Math.max(max, rows.getJSONObject(i).getInt("updated"));
        }
        return max + 1;
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            calls.add(path);
            byte[] body;
            if (path.startsWith("files/")) {
                String name = path.endsWith(".png") || path.endsWith(".jpg") ? "pic.png" : "doc.pdf";
                body = Files.readAllBytes(new File("stubs/server/files/" + name).toPath());
            } else {
                Map<String, String> form = parse(ex.getRequestBody());
                synchronized (this) {
                    body = answer(path, form).getBytes("UTF-8");
                }
            }
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parse(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1)
            buf.write(b, 0, n);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            if (pair.isEmpty())
                continue;
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            if (!form.containsKey(key))
                form.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private String answer(String path, Map<String, String> form) throws JSONException {
        String deviceId = form.get("deviceId");
        JSONObject parent = parentOf(deviceId);
        JSONObject ret = new JSONObject();
        switch (path) {
            case "user/signup": {
                JSONObject p = find("parents", "signupCode", form.get("signupCode"));
                if (p == null)
                    return msg(ret, 0, "The signup code is not valid");
                data.getJSONObject("links").put(deviceId, p.getInt("id"));
                JSONObject user = new JSONObject();
                for (String k : new String[] {"id", "name", "areaCode", "tel", "password", "updated", "status"})
                    user.put(k, p.get(k));
                ret.put("user", user);
                return msg(ret, 1, "Welcome, " + p.getString("name"));
            }
            case "device/loginTrack":
            case "device/replace": {
                ret.put("currentVersion", data.getJSONObject("currentVersion"));
                if (parent == null)
                    return msg(ret, 0, "This device is not signed up");
                JSONArray devices = parent.getJSONArray("devices");
                if (path.equals("device/replace") && !remove(devices, form.get("id")))
                    return msg(ret, 0, "No such device");
                JSONObject device = null;
                for (int i = 0; i < devices.length(); i++)
                    if (devices.getJSONObject(i).getString("deviceId").equals(deviceId))
                        device = devices.getJSONObject(i);
                if (device == null) {
                    if (devices.length() >= parent.getInt("deviceLimit")) {
                        ret.put("devices", devices);
                        return msg(ret, 2, "No free device slot");
                    }
                    device = new JSONObject().put("id", "" + (nextDeviceId++))
                            .put("deviceId", deviceId);
                    devices.put(device);
                }
                device.put("model", form.get("model")).put("deviceType", form.get("deviceType"))
                        .put("version", form.get("version")).put("registrationId", form.get("registrationId"))
                        .put("lastLogin", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
                return msg(ret, 1, "OK");
            }
            case "device/updateRegistrationId":
                data.getJSONObject("registrationIds").put(deviceId, form.get("registrationId"));
                return msg(ret, 1, "OK");
        }
        if (parent == null)
            return msg(ret, 0, "This device is not signed up");
        int updated = form.containsKey("updated") ? Integer.parseInt(form.get("updated")) : 0;
        switch (path) {
            case "user/init7": {
                if (parent.getInt("userStatus") == 0)
                    return ret.put("userStatus", 0).put("userMsg", parent.getString("userMsg")).toString();
                JSONArray students = new JSONArray(), mine = rows("students", -1, r -> r.optInt("userId") == parent.optInt("id"));
                for (int i = 0; i < mine.length(); i++) {
                    JSONObject stu = new JSONObject(mine.getJSONObject(i).toString());
                    stu.put("school", find("schools", "id", stu.get("schoolId")).toString());
                    java.util.function.Predicate<JSONObject> own = r -> String.valueOf(r.opt("studentId")).equals(String.valueOf(stu.opt("id")));
                    stu.put("msg", rows("messages", Integer.parseInt(form.get("msgUpdated")), own));
                    stu.put("ntc", rows("notices", Integer.parseInt(form.get("ntcUpdated")), own));
                    students.put(stu);
                }
                return ret.put("userStatus", 1).put("students", students).put("updated", tick() - 1).toString();
            }
            case "message/getNewHcw":
                return ret.put("message", rowsOf("messages", parent, updated)).put("updated", tick() - 1).toString();
            case "notice/getNew4":
                return ret.put("notice", rowsOf("notices", parent, updated)).put("updated", tick() - 1).toString();
            case "homework/getNew3":
                return ret.put("homework", rowsOf("homework", parent, updated))
                        .put("homework_reply", rowsOf("homework_reply", parent, updated))
                        .put("updated", tick() - 1).toString();
            case "leave/getUpdate":
                return rowsOf("leave", parent, updated).toString();
            case "attendance/getNew":
                return ret.put("attendance", rowsOf("attendance", parent, updated)).put("updated", tick() - 1).toString();
            case "message/updateIsRead": {
                JSONObject m = own("messages", parent, form.get("messageId"));
                if (m == null)
                    return msg(ret, 0, "No such message");
                m.put("m2sStatus", 4);
                return msg(ret, 1, "OK");
            }
            case "notice/updateIsRead": {
                JSONObject n = own("notices", parent, form.get("noticeId"));
                if (n == null)
                    return msg(ret, 0, "No such notice");
                if (n.getInt("n2sStatus") != 6)
                    n.put("n2sStatus", 4);
                return msg(ret, 1, "OK");
            }
            case "notice/updateAnswer3": {
                JSONObject n = own("notices", parent, form.get("noticeId"));
                if (n == null)
                    return msg(ret, 0, "No such notice");
                if (!parent.getString("password").equals(form.get("password")))
                    return msg(ret, 0, "The password is not correct");
                JSONArray fields = n.getJSONArray("noticeFieldAnswer");
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject f = fields.getJSONObject(i);
                    f.put("answer", form.containsKey("answer[" + f.get("id") + "]") ? form.get("answer[" + f.get("id") + "]") : "");
                }
                n.put("n2sStatus", 6).put("n2sUpdated", System.currentTimeMillis() / 1000).put("updated", tick());
                ret.put("notice", new JSONObject().put("n2sStatus", 6).put("n2sUpdated", n.get("n2sUpdated"))
                        .put("noticeFieldAnswer", fields.toString()));
                return msg(ret, 1, "Thank you, your reply was sent");
            }
        }
        return msg(ret, 0, "Unknown call " + path);
    }

    private static String msg(JSONObject ret, int code, String msg) throws JSONException {
        return ret.put("code", code).put("msg", msg).toString();
    }

    private JSONObject parentOf(String deviceId) throws JSONException {
        JSONObject links = data.getJSONObject("links");
        return deviceId != null && links.has(deviceId) ? find("parents", "id", links.get(deviceId)) : null;
    }

    private boolean isChild(JSONObject parent, Object studentId) {
        JSONObject stu = find("students", "id", studentId);
        return stu != null && stu.optInt("userId") == parent.optInt("id");
    }

    /** The rows of a table that are kept and changed after "updated". */
    private JSONArray rows(String table, int updated, java.util.function.Predicate<JSONObject> keep) {
        JSONArray rows = data.optJSONArray(table), out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (keep.test(r) && r.optInt("updated") > updated)
                out.put(r);
        }
        return out;
    }

    /** The rows of the parent's children changed after "updated". */
    private JSONArray rowsOf(String table, JSONObject parent, int updated) {
        return rows(table, updated, r -> isChild(parent, r.opt("studentId")));
    }

    private JSONObject own(String table, JSONObject parent, String id) throws JSONException {
        JSONObject r = find(table, "id", id);
        return r != null && isChild(parent, r.get("studentId")) ? r : null;
    }

    private static boolean remove(JSONArray devices, String id) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(id)) {
                devices.remove(i);
                return true;
            }
        }
        return false;
    }
}
