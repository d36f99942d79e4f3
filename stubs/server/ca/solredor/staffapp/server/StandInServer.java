/*
 * Stand-in for the organisation's dispatch server, which can't be had here: its "mresponse" API,
 * the map data, the building list, the chat upload, the file store and the work-alone WebSocket
 * (see WorkAlone). It also stands in for the public directions service the app asks for a route.
 * Built on MockWebServer with a Dispatcher; seeded from seed.json beside it (a class-path
 * resource) and kept in memory, so what one call stores the next one returns.
 *
 * Run on its own: java -cp <test class path> ca.solredor.staffapp.server.StandInServer [port]
 * (port 18080 by default, the one R.string.baseurl names). Tests start it in-process.
 */
package ca.solredor.staffapp.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StandInServer {

    /** Path prefixes of the pictures and attachments the app loads. */
    private static final String[] FILE_ROOTS = {"assets/", "disaster_att/", "amber_att/", "waypoint/", "chatTemp/"};
    /** Speed the directions are timed at, in km/h. */
    private static final double KMH = 50;

    private final MockWebServer server = new MockWebServer();
    private final JsonObject db;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final WorkAlone workAlone = new WorkAlone();
    private int nextLoginId = 100;
    private byte[] placeholder;

    public StandInServer() {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path");
        }
        db = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    public void start(int port) throws IOException {
        server.start(port);
    }

    public void shutdown() throws IOException {
        workAlone.close();
        server.shutdown();
    }

    /** The base URL, e.g. http://localhost:18080/ */
    public String url() {
        return server.url("/").toString();
    }

    /** The WebSocket address getlink hands out as wserver. */
    public String wsUrl() {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/ws";
    }

    /** Real seconds one second of the work-alone timer takes (1 by default, or -Dstandin.secondsPerUnit). */
    public void setSecondsPerUnit(double seconds) {
        workAlone.setSecondsPerUnit(seconds);
    }

    /** Every HTTP request received so far (bodies unread), WebSocket upgrades included. */
    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** Every WebSocket text the app sent so far. */
    public List<String> socketMessages() {
        return workAlone.received();
    }

    /** Sends text on the WebSocket of staff member aid; false when none is connected. */
    public boolean push(String aid, String text) {
        return workAlone.push(aid, text);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StandInServer s = new StandInServer();
        s.start(port);
        System.out.println("Stand-in dispatch server at " + s.url() + " (WebSocket " + s.wsUrl()
                + ", access code " + s.db.getAsJsonArray("access_codes").get(0).getAsString() + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private MockResponse handle(RecordedRequest r) {
        synchronized (this) {
            requests.add(r);
        }
        HttpUrl u = r.getRequestUrl();
        StringBuilder p = new StringBuilder();
        if (u != null) {
            for (String seg : u.pathSegments()) {
                if (!seg.isEmpty()) {
                    p.append(p.length() == 0 ? "" : "/").append(seg);
                }
            }
        }
        String path = p.toString();
        if (path.equals("ws")) {
            return new MockResponse().withWebSocketUpgrade(workAlone.newListener());
        }
        if (path.equals("maps/api/directions/json")) {
            return json(directions(u.queryParameter("origin"), u.queryParameter("destination")));
        }
        if (path.equals("instructions")) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body><h1>Instructions</h1><p>Log in with the code from your administrator,"
                            + " keep the app running during your shift and answer every mission.</p></body></html>");
        }
        JsonObject reply = null;
        synchronized (this) {
            Form f = Form.of(r);
            if (path.startsWith("mresponse/")) {
                reply = api(path.substring("mresponse/".length()), f);
            } else if (path.equals("mapi/getmap")) {
                reply = getMap(f);
            } else if (path.equals("ajax/getBuildings")) {
                reply = getBuildings();
            } else if (path.equals("chat/upload")) {
                reply = chatUpload(f);
            } else if (r.getMethod().equals("GET")) {
                return file(path);
            }
        }
        if (reply == null) {
            return json(fail("unknown call")).setResponseCode(404);
        }
        return json(reply);
    }

    private JsonObject api(String call, Form f) {
        switch (call) {
            case "getlink": return getLink(f);
            case "login": return login(f);
            case "logoutres": return logout(f);
            case "getasset": return getAsset(f);
            case "editasset": return editAsset(f);
            case "fmctest": return asset(f.get("asset_id")) == null ? fail("unknown asset") : ok();
            case "updatemylocation": return location(f, true);
            case "updateofflinelocation": return location(f, false);
            case "assetcommand": return assetCommand(f);
            case "getdisasteramber": return getDisasterAmber(f);
            case "getdisasteratt": return attachments("disasters", f.get("disaster_id"), "disaster_attr", "disaster_id", "disaster_attachment");
            case "getamberatt": return attachments("ambers", f.get("amber_id"), "amber_attr", "amber_id", "amber_attachment");
            case "getbuildinginfo": return getBuildingInfo(f);
            case "getevent": return getEvent(f);
            case "accepttask": return taskAction(f, "accepted");
            case "rejecttask": return taskAction(f, "rejected");
            case "updatetask": return taskAction(f, "done");
            case "cancelthemission": return cancelMission(f);
            case "requestassistance": return assistance(f, "1");
            case "cancelrequestassistance": return assistance(f, "0");
            case "cwaypoint": return waypoint(f);
            case "broadcaster": return broadcaster(f);
            case "getannouncement": return getAnnouncement(f);
            case "reactann": return reactAnnouncement(f);
            case "getannouncementresponder": return savedAnnouncements(f);
            case "policies": return policies(f);
            case "getdisasterdata": return getDisasterData(f);
            case "sendchat": return sendChat(f);
            case "uploadreport": return uploadReport(f);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- session and staff

    private JsonObject getLink(Form f) {
        if (!f.get("access_code").isEmpty()
                && db.getAsJsonArray("access_codes").contains(new JsonPrimitive(f.get("access_code")))) {
            JsonObject data = new JsonObject();
            data.addProperty("base_url", url());
            data.addProperty("access_code", f.get("access_code"));
            data.addProperty("wserver", wsUrl());
            return ok("data", data);
        }
        return fail("invalid code");
    }

    private JsonObject login(Form f) {
        JsonObject a = find("assets", "username", f.get("username"));
        if (a == null || !str(a, "password").equals(f.get("password"))) {
            return fail("invalid");
        }
        if (!"a".equalsIgnoreCase(str(a, "asset_stat"))) {
            // a locked account gets its record (the app tells the user) but no session
            return ok("data", publicAsset(a));
        }
        if ("1".equals(str(a, "online")) && !str(a, "device_id").equals(f.get("device_id"))) {
            return fail("not_available");
        }
        a.addProperty("online", "1");
        a.addProperty("device_id", f.get("device_id"));
        a.addProperty("device_name", f.get("device_name"));
        a.addProperty("asset_fcm_token", f.get("token"));
        a.addProperty("login_id", String.valueOf(nextLoginId++));
        return ok("data", publicAsset(a));
    }

    private JsonObject logout(Form f) {
        JsonObject a = asset(f.get("aid"));
        if (a == null) {
            return fail("unknown asset");
        }
        a.addProperty("online", "0");
        a.addProperty("device_id", "");
        return ok();
    }

    private static final String[] EDITABLE = {"asset_name", "asset_address", "asset_email", "asset_contact_num1",
            "asset_radio_sign", "asset_identifier1", "asset_identifier2"};

    private JsonObject getAsset(Form f) {
        JsonObject a = asset(f.get("aid"));
        if (a == null) {
            return fail("unknown asset");
        }
        JsonObject data = new JsonObject();
        data.addProperty("asset_att", str(a, "asset_att"));
        for (String k : EDITABLE) {
            data.addProperty(k, str(a, k));
        }
        return ok("data", data);
    }

    private JsonObject editAsset(Form f) {
        JsonObject a = asset(f.get("aid"));
        if (a == null) {
            return fail("unknown asset");
        }
        for (String k : EDITABLE) {
            if (f.has(k)) {
                a.addProperty(k, f.get(k));
            }
        }
        Part pic = f.file("attachment");
        if (pic != null) {
            String name = str(a, "aid") + "_" + pic.filename;
            store("assets/asset_attachment/" + name, pic);
            a.addProperty("asset_att", name);
        }
        return ok("data", publicAsset(a));
    }

    private JsonObject location(Form f, boolean current) {
        JsonObject a = asset(f.get("aid"));
        if (a == null) {
            return fail("unknown asset");
        }
        if (current) {
            a.addProperty("asset_lat", f.get("lat"));
            a.addProperty("asset_lang", f.get("lng"));
        }
        JsonObject l = new JsonObject();
        l.addProperty("aid", f.get("aid"));
        l.addProperty("login_id", f.get("login_id"));
        l.addProperty("lat", f.get("lat"));
        l.addProperty("lng", f.get("lng"));
        l.addProperty("date_added", current ? now("yyyy-MM-dd HH:mm:ss") : f.get("date_added"));
        l.addProperty("timezone", f.get("timezone"));
        l.addProperty("offline", current ? "0" : "1");
        db.getAsJsonArray("locations").add(l);
        return ok();
    }

    private JsonObject assetCommand(Form f) {
        JsonObject a = asset(f.get("aid"));
        String c = f.get("command");
        if (a == null || !(c.equals("TRUE") || c.equals("FALSE"))) {
            return fail("bad command");
        }
        a.addProperty("hidden", c.equals("TRUE") ? "1" : "0");
        return ok();
    }

    private JsonObject assistance(Form f, String need) {
        JsonObject a = asset(f.get("aid"));
        if (a == null) {
            return fail("unknown asset");
        }
        a.addProperty("need", need);
        JsonObject data = new JsonObject();
        data.addProperty("aid", str(a, "aid"));
        return ok("data", data);
    }

    // ---------------------------------------------------------------- map

    private JsonObject getMap(Form f) {
        String aid = f.get("aid");
        if (asset(aid) == null) {
            return fail("unknown asset");
        }
        JsonArray da = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("assets")) {
            da.add(publicAsset(e.getAsJsonObject()));
        }
        JsonArray wp = new JsonArray();
        JsonArray owp = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("notes")) {
            JsonObject n = e.getAsJsonObject();
            if (str(n, "aid").equals(aid)) {
                wp.add(noteReply(n));
            } else if (str(n, "broadcast").equals("yes")) {
                owp.add(noteReply(n));
            }
        }
        JsonObject r = ok();
        r.add("mapData", copy(db.getAsJsonArray("bases")));
        r.add("da", da);
        r.add("rc", copy(db.getAsJsonArray("centers")));
        r.add("wp", wp);
        r.add("owp", owp);
        return r;
    }

    private JsonObject getDisasterAmber(Form f) {
        if (asset(f.get("aid")) == null) {
            return fail("unknown asset");
        }
        JsonObject r = ok();
        r.add("amber", withoutAttachments("ambers"));
        r.add("disaster", withoutAttachments("disasters"));
        return r;
    }

    private JsonArray withoutAttachments(String table) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray(table)) {
            JsonObject o = copy(e.getAsJsonObject());
            o.remove("attachments");
            out.add(o);
        }
        return out;
    }

    private JsonObject attachments(String table, String id, String listName, String idName, String fileName) {
        JsonObject o = find(table, "id", id);
        if (o == null) {
            return fail("unknown id");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("attachments")) {
            JsonObject a = new JsonObject();
            a.addProperty(idName, id);
            a.addProperty(fileName, e.getAsString());
            list.add(a);
        }
        return ok(listName, list);
    }

    private static final String[] BUILDING_ROW = {"bldgID", "bldg_name", "bldg_address", "bldg_address_lat",
            "bldg_address_lang", "bldg_dangerous_goods", "bMarker", "bzMarker", "bCode"};
    private static final String[] BUILDING_LISTS = {"attachment", "vehicle", "hazardInf", "material"};

    private JsonObject getBuildings() {
        JsonArray data = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("buildings")) {
            JsonObject row = new JsonObject();
            for (String k : BUILDING_ROW) {
                row.addProperty(k, str(e.getAsJsonObject(), k));
            }
            data.add(row);
        }
        return ok("data", data);
    }

    private JsonObject getBuildingInfo(Form f) {
        JsonObject b = find("buildings", "bldgID", f.get("bldgID"));
        if (b == null) {
            return fail("unknown building");
        }
        JsonObject bldg = copy(b);
        JsonObject data = new JsonObject();
        for (String k : BUILDING_LISTS) {
            data.add(k, bldg.remove(k));
        }
        data.add("bldg", bldg);
        return ok("data", data);
    }

    // ---------------------------------------------------------------- missions

    private JsonObject getEvent(Form f) {
        JsonObject t = find("tasks", "task_id", f.get("taskID"));
        JsonObject ev = find("events", "event_id", f.get("eventID"));
        if (t == null || ev == null || !str(t, "event_id").equals(str(ev, "event_id"))) {
            return fail("unknown event");
        }
        JsonObject event = copy(ev);
        JsonObject user = find("users", "user_id", str(ev, "user_id"));
        if (user != null) {
            for (Map.Entry<String, JsonElement> e : user.entrySet()) {
                event.add(e.getKey(), e.getValue());
            }
        }
        return ok("event", event);
    }

    private JsonObject taskAction(Form f, String status) {
        JsonObject t = find("tasks", "task_id", f.get("task_id"));
        if (t == null || !str(t, "asset_id").equals(f.get("asset_id")) || !str(t, "event_id").equals(f.get("event_id"))) {
            return fail("unknown task");
        }
        String was = str(t, "status");
        boolean open = was.equals("assigned") || was.equals("accepted");
        if (!open || (status.equals("done") && !was.equals("accepted"))) {
            return fail("task is " + was);
        }
        if (status.equals("accepted") && was.equals("assigned")) {
            t.addProperty("time_accepted", now("yyyy-MM-dd HH:mm:ss"));
        }
        if (status.equals("rejected")) {
            t.addProperty("reason", f.get("reason"));
        }
        if (status.equals("done")) {
            t.addProperty("time_done", now("yyyy-MM-dd HH:mm:ss"));
        }
        t.addProperty("status", status);
        JsonObject data = new JsonObject();
        data.addProperty("task_id", str(t, "task_id"));
        data.addProperty("time_accepted", str(t, "time_accepted"));
        return ok("data", data);
    }

    private JsonObject cancelMission(Form f) {
        JsonObject t = find("tasks", "task_id", f.get("task_id"));
        if (t == null) {
            return fail("unknown task");
        }
        t.addProperty("status", "cancelled");
        return ok();
    }

    // ---------------------------------------------------------------- notes (waypoints)

    private JsonObject waypoint(Form f) {
        JsonObject a = asset(f.get("aid"));
        if (a == null) {
            return fail("unknown asset");
        }
        if (f.get("remove").equals("yes") || f.get("update").equals("yes")) {
            JsonObject n = find("notes", "wid", f.get("wid"));
            if (n == null || !str(n, "aid").equals(str(a, "aid"))) {
                return fail("unknown note");
            }
            if (f.get("remove").equals("yes")) {
                db.getAsJsonArray("notes").remove(n);
                return ok();
            }
            for (String k : new String[]{"lat", "lng", "subject", "desc", "proxadd", "timesched", "datesched", "wcolor"}) {
                if (f.has(k)) {
                    n.addProperty(k, f.get(k));
                }
            }
            return ok("waypoint", noteReply(n));
        }
        JsonObject n = new JsonObject();
        String wid = nextId("notes", "wid");
        n.addProperty("wid", wid);
        n.addProperty("aid", str(a, "aid"));
        for (String k : new String[]{"login_id", "subject", "desc", "proxadd", "lat", "lng", "broadcast", "center_id", "wcolor"}) {
            n.addProperty(k, f.get(k));
        }
        n.addProperty("date_created", now("yyyy-MM-dd HH:mm"));
        n.addProperty("timesched", now("HH:mm"));
        n.addProperty("datesched", now("yyyy-MM-dd"));
        JsonArray att = new JsonArray();
        for (Part p : f.files) {
            store("waypoint/" + wid + "/" + p.filename, p);
            att.add(new JsonPrimitive(wid + "/" + p.filename));
        }
        n.addProperty("attachment", att.toString());
        db.getAsJsonArray("notes").add(n);
        return ok("waypoint", noteReply(n));
    }

    private JsonObject broadcaster(Form f) {
        JsonObject n = find("notes", "wid", f.get("wid"));
        if (n == null || !str(n, "aid").equals(f.get("aid"))) {
            return fail("unknown note");
        }
        n.addProperty("broadcast", f.get("broadcast"));
        return ok();
    }

    private JsonObject noteReply(JsonObject n) {
        JsonObject r = copy(n);
        JsonObject a = asset(str(n, "aid"));
        r.addProperty("asset_name", a == null ? "" : str(a, "asset_name"));
        r.addProperty("asset_rcId", a == null ? "" : str(a, "asset_rcId"));
        return r;
    }

    // ---------------------------------------------------------------- announcements, policies

    private JsonObject getAnnouncement(Form f) {
        JsonObject an = announcement(f.get("an_id"));
        if (an == null) {
            return fail("announcement not available");
        }
        JsonObject data = copy(an);
        data.remove("gone");
        return ok("data", data);
    }

    private JsonObject reactAnnouncement(Form f) {
        JsonObject an = announcement(f.get("an_id"));
        String action = f.get("action");
        if (an == null || asset(f.get("asset_id")) == null || !(action.equals("save") || action.equals("discard"))) {
            return fail("bad reaction");
        }
        JsonArray saved = db.getAsJsonArray("saved_announcements");
        JsonObject s = new JsonObject();
        s.addProperty("an_id", f.get("an_id"));
        s.addProperty("asset_id", f.get("asset_id"));
        saved.remove(s);
        if (action.equals("save")) {
            saved.add(s);
        }
        return ok();
    }

    private JsonObject savedAnnouncements(Form f) {
        JsonArray data = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("saved_announcements")) {
            JsonObject an = announcement(str(e.getAsJsonObject(), "an_id"));
            if (str(e.getAsJsonObject(), "asset_id").equals(f.get("asset_id")) && an != null) {
                JsonObject row = new JsonObject();
                row.addProperty("an_id", str(an, "an_id"));
                row.addProperty("an_title", str(an, "an_title"));
                data.add(row);
            }
        }
        return data.size() == 0 ? fail("no saved announcements") : ok("data", data);
    }

    private JsonObject announcement(String id) {
        JsonObject an = find("announcements", "an_id", id);
        return an == null || an.get("gone").getAsBoolean() ? null : an;
    }

    private JsonObject policies(Form f) {
        if (f.get("action").equals("get")) {
            JsonArray data = new JsonArray();
            for (JsonElement e : db.getAsJsonArray("policies")) {
                JsonObject p = e.getAsJsonObject();
                if (str(p, "center_id").equals(f.get("center_id"))) {
                    JsonObject row = new JsonObject();
                    for (String k : new String[]{"pid", "pname", "create_date"}) {
                        row.addProperty(k, str(p, k));
                    }
                    data.add(row);
                }
            }
            return data.size() == 0 ? fail("no policies") : ok("data", data);
        }
        if (f.get("action").equals("getdata")) {
            JsonObject p = find("policies", "pid", f.get("pid"));
            if (p == null) {
                return fail("unknown policy");
            }
            JsonObject data = new JsonObject();
            data.addProperty("pid", str(p, "pid"));
            data.addProperty("pname", str(p, "pname"));
            data.addProperty("content", str(p, "content"));
            return ok("data", data);
        }
        return fail("unknown action");
    }

    // ---------------------------------------------------------------- disaster chat, reports

    private JsonObject getDisasterData(Form f) {
        JsonObject d = find("disasters", "id", f.get("disaster_id"));
        if (d == null) {
            return fail("unknown disaster");
        }
        int last = 0;
        try {
            last = Integer.parseInt(f.get("lastID"));
        } catch (NumberFormatException e) {
            // no lastID: the whole chat
        }
        JsonArray messages = new JsonArray(), users = new JsonArray(), admins = new JsonArray(),
                fileList = new JsonArray(), assets = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("chat")) {
            JsonObject m = e.getAsJsonObject();
            if (!str(m, "disaster_id").equals(str(d, "id")) || Integer.parseInt(str(m, "id")) <= last) {
                continue;
            }
            String type = str(m, "msgtype");
            JsonObject msg = copy(m);
            msg.remove("sender");
            messages.add(msg);
            users.add(pick(type.equals("u") ? find("users", "user_id", str(m, "sender")) : null,
                    "user_id", "fname", "lname", "picture"));
            admins.add(pick(type.equals("a") ? find("admins", "admin_id", str(m, "sender")) : null,
                    "admin_id", "fname", "lname"));
            assets.add(pick(type.equals("ai") ? asset(str(m, "sender")) : null, "aid", "asset_name", "asset_att"));
            JsonObject file = str(m, "att").equals("t") ? find("chat_files", "id", str(m, "att_id")) : null;
            fileList.add(file == null ? new JsonObject() : copy(file));
        }
        JsonObject chatData = new JsonObject();
        chatData.add("messages", messages);
        chatData.add("user_info", users);
        chatData.add("admin_info", admins);
        chatData.add("file", fileList);
        chatData.add("asset_info", assets);
        JsonObject chat = new JsonObject();
        chat.addProperty("chatStatus", messages.size() > 0);
        chat.add("chatData", chatData);
        JsonObject data = new JsonObject();
        for (String k : new String[]{"id", "lat", "lng", "disaster_name", "disaster_address", "disaster_desc"}) {
            data.addProperty(k, str(d, k));
        }
        JsonObject r = ok("disasterData", data);
        r.add("disasterChat", chat);
        return r;
    }

    private JsonObject sendChat(Form f) {
        JsonObject d = find("disasters", "id", f.get("disaster_id"));
        JsonObject a = asset(f.get("aid"));
        if (d == null || a == null) {
            return fail("unknown disaster or asset");
        }
        boolean att = f.get("att").equals("t");
        String message = f.get("message");
        if (att) {
            JsonObject file = find("chat_files", "id", f.get("att_id"));
            if (file == null || !str(file, "disaster_id").equals(str(d, "id")) || !str(file, "aid").equals(str(a, "aid"))) {
                return fail("unknown attachment");
            }
            message = str(file, "temp_file_name");
        }
        JsonObject m = new JsonObject();
        String id = nextId("chat", "id");
        m.addProperty("id", id);
        m.addProperty("disaster_id", str(d, "id"));
        m.addProperty("msgtype", f.has("msgtype") ? f.get("msgtype") : "ai");
        m.addProperty("sender", str(a, "aid"));
        m.addProperty("message", message);
        m.addProperty("att", att ? "t" : "f");
        m.addProperty("att_id", att ? f.get("att_id") : "");
        m.addProperty("date_send", now("yyyy-MM-dd HH:mm:ss"));
        db.getAsJsonArray("chat").add(m);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        return ok("data", data);
    }

    private JsonObject chatUpload(Form f) {
        JsonObject d = find("disasters", "id", f.get("disaster_id"));
        JsonObject a = asset(f.get("aid"));
        Part p = f.file("file");
        if (d == null || a == null || p == null) {
            return fail("unknown disaster or asset, or no file");
        }
        String id = nextId("chat_files", "id");
        String name = id + "_" + p.filename;
        store("chatTemp/" + str(d, "id") + "/" + str(a, "aid") + "/" + name, p);
        JsonObject file = new JsonObject();
        file.addProperty("id", id);
        file.addProperty("disaster_id", str(d, "id"));
        file.addProperty("aid", str(a, "aid"));
        file.addProperty("user_id", "");
        file.addProperty("temp_file_name", name);
        file.addProperty("file_type", typeOf(p));
        db.getAsJsonArray("chat_files").add(file);
        JsonObject r = ok();
        r.addProperty("id", id);
        return r;
    }

    private JsonObject uploadReport(Form f) {
        if (asset(f.get("aid")) == null) {
            return fail("unknown asset");
        }
        JsonObject rep = new JsonObject();
        String id = nextId("reports", "id");
        rep.addProperty("id", id);
        for (String k : new String[]{"aid", "subject", "description", "lat", "lng", "requestType", "phone", "rc_id"}) {
            rep.addProperty(k, f.get(k));
        }
        rep.addProperty("date_added", now("yyyy-MM-dd HH:mm:ss"));
        JsonArray att = new JsonArray();
        for (Part p : f.files) {
            store("reports/" + id + "/" + p.filename, p);
            att.add(new JsonPrimitive(p.filename));
        }
        rep.add("attachments", att);
        db.getAsJsonArray("reports").add(rep);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        return ok("data", data);
    }

    // ---------------------------------------------------------------- files

    private MockResponse file(String path) {
        byte[] b = files.get(path);
        if (b != null) {
            return new MockResponse().setHeader("Content-Type", fileTypes.get(path)).setBody(new Buffer().write(b));
        }
        for (String root : FILE_ROOTS) {
            if (path.startsWith(root)) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(placeholder()));
            }
        }
        return new MockResponse().setResponseCode(404).setBody("not found");
    }

    private void store(String path, Part p) {
        files.put(path, p.data);
        fileTypes.put(path, typeOf(p));
    }

    private static String typeOf(Part p) {
        if (p.type != null && !p.type.isEmpty() && !p.type.startsWith("application/octet-stream")) {
            return p.type;
        }
        String guess = URLConnection.guessContentTypeFromName(p.filename);
        return guess == null ? "application/octet-stream" : guess;
    }

    private byte[] placeholder() {
        if (placeholder == null) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    img.setRGB(x, y, (x + y) % 2 == 0 ? 0x9E9E9E : 0xBDBDBD);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            placeholder = out.toByteArray();
        }
        return placeholder;
    }

    // ---------------------------------------------------------------- directions

    private JsonObject directions(String origin, String destination) {
        // Only "lat,lng" text is read here. A place name, an address or a point out of range gives
        // status NOT_FOUND with an empty route list, unlike the Directions API, which also
        // geocodes addresses and place names as origin or destination.
        double[] from = latLng(origin);
        double[] to = latLng(destination);
        JsonObject r = new JsonObject();
        if (from == null || to == null) {
            r.addProperty("status", "NOT_FOUND");
            r.add("routes", new JsonArray());
            return r;
        }
        // The distance is the great-circle distance on a 6371 km sphere, not a road distance as
        // the Directions API gives. The leg text shows whole metres below 1000 m, otherwise
        // kilometres to one decimal, so 1234 m shows as "1.2 km".
        double meters = haversine(from, to);
        double seconds = meters / (KMH * 1000 / 3600);
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(meters < 1000 ? Math.round(meters) + " m"
                : String.format(Locale.ROOT, "%.1f km", meters / 1000), Math.round(meters)));
        long mins = Math.max(1, Math.round(seconds / 60));
        leg.add("duration", textValue(mins < 60 ? mins + (mins == 1 ? " min" : " mins")
                : (mins / 60) + (mins / 60 == 1 ? " hour " : " hours ") + (mins % 60) + " mins", Math.round(seconds)));
        // The addresses come from the seeded bases, centres and buildings within 50 m of the
        // point, otherwise they are the coordinates to five decimals. The Directions API instead
        // gives a street address found by reverse geocoding.
        leg.addProperty("start_address", placeName(from));
        leg.addProperty("end_address", placeName(to));
        leg.add("start_location", point(from));
        leg.add("end_location", point(to));
        // Each route here has exactly one leg, and that leg has no steps array, unlike a
        // Directions API leg, which lists turn-by-turn steps.
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject poly = new JsonObject();
        // The overview line holds just the two end points, so it draws as one straight segment.
        // The Directions API traces the road path with many points.
        poly.addProperty("points", polyline(from, to));
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", poly);
        // The summary is "start to end", built from the two addresses above. The Directions API's
        // summary instead names the main roads the route takes.
        route.addProperty("summary", leg.get("start_address").getAsString() + " to " + leg.get("end_address").getAsString());
        JsonArray routes = new JsonArray();
        routes.add(route);
        r.addProperty("status", "OK");
        r.add("routes", routes);
        return r;
    }

    private static double[] latLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0]))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The address of a base, centre or building within 50 m of the point, else the coordinates. */
    private synchronized String placeName(double[] p) {
        String[][] tables = {{"bases", "base_lat", "base_lang", "base_address"},
                {"centers", "center_lat", "center_lang", "center_address"},
                {"buildings", "bldg_address_lat", "bldg_address_lang", "bldg_address"}};
        for (String[] t : tables) {
            for (JsonElement e : db.getAsJsonArray(t[0])) {
                double[] q = latLng(str(e.getAsJsonObject(), t[1]) + "," + str(e.getAsJsonObject(), t[2]));
                if (q != null && haversine(p, q) < 50) {
                    return str(e.getAsJsonObject(), t[3]);
                }
            }
        }
        return String.format(Locale.ROOT, "%.5f,%.5f", p[0], p[1]);
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    /** The encoded polyline format: each coordinate in 1e-5 degrees, as a delta, in 5-bit groups. */
    private static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---------------------------------------------------------------- data helpers

    private JsonObject asset(String aid) {
        return find("assets", "aid", aid);
    }

    private JsonObject publicAsset(JsonObject a) {
        JsonObject p = copy(a);
        p.remove("password");
        p.remove("device_id");
        p.addProperty("isconnected", "1".equals(str(a, "online")) && !"1".equals(str(a, "hidden")) ? "1" : "0");
        return p;
    }

    private JsonObject find(String table, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonElement e : db.getAsJsonArray(table)) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String nextId(String table, String key) {
        int max = 0;
        for (JsonElement e : db.getAsJsonArray(table)) {
            max = Math.max(max, Integer.parseInt(str(e.getAsJsonObject(), key)));
        }
        return String.valueOf(max + 1);
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        if (o != null) {
            for (String k : keys) {
                r.addProperty(k, str(o, k));
            }
        }
        return r;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends JsonElement> T copy(T e) {
        return (T) new JsonParser().parse(e.toString());
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        return o;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("error", error);
        return o;
    }

    private static MockResponse json(JsonObject o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }

    // ---------------------------------------------------------------- request bodies

    /** One uploaded file of a multipart body. */
    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    /** The fields (form, multipart or query) and files of one request. */
    static final class Form {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        String get(String k) {
            String v = fields.get(k);
            return v == null ? "" : v;
        }

        boolean has(String k) {
            return fields.containsKey(k);
        }

        Part file(String name) {
            for (Part p : files) {
                if (p.name.equals(name)) {
                    return p;
                }
            }
            return null;
        }

        static Form of(RecordedRequest r) {
            Form f = new Form();
            byte[] body = r.getBody().clone().readByteArray();
            String type = r.getHeader("Content-Type") == null ? "" : r.getHeader("Content-Type");
            int b = type.indexOf("boundary=");
            try {
                if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && b >= 0) {
                    String boundary = type.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
                    f.multipart(body, boundary);
                } else if (body.length > 0) {
                    for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            f.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // an unreadable body leaves the fields empty, and the call answers status false
            }
            HttpUrl u = r.getRequestUrl();
            if (u != null) {
                for (String name : u.queryParameterNames()) {
                    if (!f.fields.containsKey(name)) {
                        f.fields.put(name, u.queryParameter(name));
                    }
                }
            }
            return f;
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                int headEnd = indexOf(body, blank, start);
                int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + blank.length);
                if (next < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = Math.max(headEnd + blank.length, next - 2);
                byte[] data = Arrays.copyOfRange(body, headEnd + blank.length, end);
                String name = null, filename = null, ctype = null;
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = param(line, "name");
                        filename = param(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        ctype = line.substring("content-type:".length()).trim();
                    }
                }
                if (name != null) {
                    if (filename != null) {
                        Part p = new Part();
                        p.name = name;
                        p.filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                        p.type = ctype;
                        p.data = data;
                        files.add(p);
                    } else {
                        fields.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String param(String header, String key) {
            for (String piece : header.split(";")) {
                String t = piece.trim();
                if (t.startsWith(key + "=")) {
                    return t.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
