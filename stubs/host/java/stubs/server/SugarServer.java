/*
 * Stands in for the app's server, which cannot be had here: the registration/login form endpoints
 * (HttpCommonUtil.getLoginUrl/getProfileUrl), the policy endpoint (getGdprUrl), the token endpoint
 * (getAuthUrl plus a hidden path) and the REST API behind RetrofitObjectSugar (utils/RetroJson). One
 * small HTTP server on 127.0.0.1, data in memory. The app is pointed at it by setting the system
 * property "sugartrend.server" to baseUrl(), so every getter returns the same base and the calls are
 * told apart by what the caller sends: the form "action", a JSON body, or the path.
 *
 * Billing is not stood in for: every user is unpaid (no plan, no trial; a trial request is refused).
 * Only test code may give a user a plan or a trial, through putPlan/putTrial.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SugarServer {

    /** A main user (ownerId null) or a sub-account (ownerId = its main user's id). */
    public static class User {
        public String id;
        public String ownerId;
        /** prefix + number (e.g. "00393331234567") or the e-mail address; "" for a sub-account. */
        public String identity = "";
        public String name = "";
        public String surname = "";
        /** The profile's birthday, or a sub-account's "dateborn", as the app sent it. */
        public String birthday = "";
        public String age = "";
        public String gender = "";
        public String nickname = "";
        /** The sensor settings last uploaded with a measurement of this user. */
        public String setting = "";
        /** Plan put in by test code only; planTitle null = no plan. Times in seconds. */
        public String planTitle;
        public String planStatus;
        public long planStart;
        public long planEnd;
        public int noOfSTAccounts;
        /** Trial put in by test code only; trialEnd 0 = no trial. Times in seconds. */
        public long trialStart;
        public long trialEnd;
    }

    public static class Measurement {
        public int id;
        public String userId;
        /** "yyyy-MM-dd HH:mm:ss" in the default time zone, as the app sends it. */
        public String measuredate;
        public String mealtype = "";
        public String detailMealTime = "";
        public String calibrationValue = "";
        public String isHealth = "0";
        /** The stand-in result in mg/dL (0 when there is none). */
        public int mgdl;
        /** Step on the app's meter scale 1..5; 0 = no pulse in the capture; -1 = unusable capture. */
        public int numericOutput;
    }

    private static class Pending {
        String identity;
        String shownAs;
        boolean byMail;
        String pin;
    }

    private static class Part {
        String name;
        String filename;
        byte[] data;
    }

    private static class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Measurement> measurements = new ArrayList<>();
    /** User ids that accepted the policy (tcFlag 1). */
    public final Set<String> termsAccepted = new HashSet<>();
    /** The PIN last made (and printed), for tests. */
    public volatile String lastPin;
    /** The newest app build it holds, served at /files/app-<versionCode>.apk. */
    public volatile int appVersionCode = 12;
    public volatile String appVersionName = "1.1.12";
    /** The newest meter firmware it holds (4-digit code), served at /files/firmware-<code>.bin. */
    public volatile String firmwareCode = "0206";
    /** Test code only: true leaves the "subaccount" key out of a reply that has no sub-accounts. */
    public volatile boolean omitEmptySubAccountList;
    /** Test code only: the sensor settings request answers 500. */
    public volatile boolean sensorInfoFails;
    /** The query string of the last "auth" token request (null when it had none), for tests. */
    public volatile String authQuery;
    /** Test code only: the token requests answer 500, as a token service that is down. */
    public volatile boolean tokenDown;
    /** Test code only: a held file breaks off halfway, as when the network drops. */
    public volatile boolean cutFiles;

    private final Map<String, Pending> pending = new HashMap<>();
    private final Random random = new Random();
    private final HttpServer http;
    private ExecutorService executor;
    private int nextUserId = 1001;
    private int nextMeasureId = 1;

    public SugarServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) {
        SugarServer server = new SugarServer(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        server.start();
        System.out.println("[server] listening at " + server.baseUrl());
    }

    public void start() {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sugar-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Test code only: gives a user (created if unknown) a plan. status e.g. "Active" or "Expired". */
    public synchronized void putPlan(String userId, String title, String status, long expirySeconds, int noOfSTAccounts) {
        User u = userFor(userId);
        u.planTitle = title;
        u.planStatus = status;
        u.planStart = System.currentTimeMillis() / 1000;
        u.planEnd = expirySeconds;
        u.noOfSTAccounts = noOfSTAccounts;
    }

    /** Test code only: gives a user (created if unknown) a trial ending at endSeconds. */
    public synchronized void putTrial(String userId, long endSeconds) {
        User u = userFor(userId);
        u.trialStart = System.currentTimeMillis() / 1000;
        u.trialEnd = endSeconds;
    }

    /** A user confirmed before (e.g. on another install); returns its id. */
    public synchronized String addUser(String identity) {
        User u = newUser(null);
        u.identity = identity;
        return u.id;
    }

    /** Stores a reading as if it had been measured; returns it. */
    public synchronized Measurement putMeasurement(String userId, String measuredate, int mgdl, String mealtype, String detailMealTime) {
        Measurement m = new Measurement();
        m.id = nextMeasureId++;
        m.userId = userId;
        m.measuredate = measuredate;
        m.mealtype = mealtype;
        m.detailMealTime = detailMealTime;
        m.mgdl = mgdl;
        m.numericOutput = scale(mgdl);
        measurements.add(m);
        return m;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            if ("/auth".equals(path)) {
                authQuery = ex.getRequestURI().getRawQuery();
            }
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = contentType == null ? "" : contentType;
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            List<Part> parts = new ArrayList<>();
            JsonObject json = null;
            if (contentType.startsWith("multipart/form-data")) {
                parts = parseMultipart(body, boundary(contentType));
                for (Part p : parts) {
                    if (p.filename == null) {
                        form.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                    }
                }
            } else if (contentType.startsWith("application/json")) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    json = JsonParser.parseString(text).getAsJsonObject();
                }
            } else if (body.length > 0) {
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                boolean noFields = form.isEmpty() && parts.isEmpty() && (json == null || json.size() == 0);
                reply = route(ex.getRequestMethod(), path, form, parts, json, noFields);
            }
        } catch (Exception e) {
            reply = new Reply(500, message(500, "Server error: " + e));
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, Map<String, String> form, List<Part> parts, JsonObject json, boolean noFields) {
        switch (path) {
            case "/":
                return root(form, json, noFields);
            case "/auth":
                return token();
            case "/getSubscriptionInfo":
                return subscriptionInfo(form.get("userId"));
            case "/activateSubscriptionTrial":
                return new Reply(200, message(403, "A free trial cannot be activated for this account. Please buy a subscription."));
            case "/checkSubscriptionTrial":
                return checkTrial(form.get("userId"));
            case "/readSubscriptionTrial":
                return readTrial(form.get("userId"));
            case "/readCalibration":
                return readCalibration(form.get("userId"));
            case "/getAllSubaccount":
                return allSubAccounts(form.get("UserIDHelo"));
            case "/setSubAccount":
                return setSubAccount(form);
            case "/updateSubAccount":
                return updateSubAccount(form);
            case "/deleteSubAccount":
                return deleteSubAccount(form.get("UserIDHelo"));
            case "/getSugarSensorInfo":
                return sensorInfoFails ? new Reply(500, message(500, "Server error")) : sensorInfo(form.get("userId"));
            case "/calculateGlucose":
                return calculateGlucose(form, parts);
            case "/getGlucoResult":
                return glucoResult(form.get("userId"), form.get("measureId"));
            case "/getGlucoseReport":
                return glucoseReport(form.get("userId"), form.get("beginTimestamp"), form.get("endTimestamp"));
            case "/getUserProfile":
                return userProfile(form.get("userId"));
            case "/updateProfile":
                return updateProfile(form);
            case "/getAppUpdate":
                return appUpdate(form.get("versionCode"));
            case "/checkFirmware":
                return checkFirmware();
            default:
                // The token POST goes to the auth base plus a hidden path and sends no fields.
                if ("POST".equals(method) && noFields) {
                    return token();
                }
                return new Reply(404, message(404, "Not found: " + path));
        }
    }

    private Reply root(Map<String, String> form, JsonObject json, boolean noFields) {
        String action = form.get("action");
        if ("regist_helo".equals(action)) {
            return register(form);
        } else if ("confirm_reg_helo".equals(action)) {
            return confirmPin(form);
        } else if ("req_callback".equals(action) || "req_callback_email".equals(action)) {
            return resendPin(form);
        } else if (json != null && json.has("userId")) {
            return policy(json.get("userId").getAsString(), json.has("tcFlag") ? json.get("tcFlag").getAsString() : null);
        } else if (action == null && form.containsKey("userId")) {
            return policy(form.get("userId"), form.get("tcFlag"));
        } else if (noFields) {
            return token();
        }
        return new Reply(404, message(404, "Unknown request"));
    }

    // ------------------------------------------------------------------ sign-in

    private Reply register(Map<String, String> form) {
        Pending p = new Pending();
        p.byMail = !empty(form.get("email"));
        if (p.byMail) {
            p.identity = form.get("email").trim().toLowerCase();
            p.shownAs = p.identity;
        } else {
            String prefix = nz(form.get("prefix")).trim();
            String number = nz(form.get("number")).trim();
            p.identity = prefix + number;
            p.shownAs = (prefix.startsWith("00") ? "+" + prefix.substring(2) : prefix) + " " + number;
        }
        JsonObject o = new JsonObject();
        if (empty(p.identity)) {
            o.addProperty("success", 0);
            return new Reply(200, o);
        }
        User known = findByIdentity(p.identity);
        if (known != null) {
            o.addProperty("success", 2);
            o.addProperty("UserIDHelo", known.id);
            return new Reply(200, o);
        }
        p.pin = newPin(null);
        pending.put(nz(form.get("deviceid")), p);
        printPin(p);
        o.addProperty("success", 1);
        o.addProperty("update", "0");
        return new Reply(200, o);
    }

    private Reply confirmPin(Map<String, String> form) {
        String deviceId = nz(form.get("deviceid"));
        Pending p = pending.get(deviceId);
        JsonObject o = new JsonObject();
        if (p == null || !p.pin.equals(nz(form.get("pin")).trim())) {
            o.addProperty("success", 0);
            return new Reply(200, o);
        }
        pending.remove(deviceId);
        User u = findByIdentity(p.identity);
        if (u == null) {
            u = newUser(null);
            u.identity = p.identity;
        }
        o.addProperty("success", 1);
        o.addProperty("UserIDHelo", u.id);
        return new Reply(200, o);
    }

    private Reply resendPin(Map<String, String> form) {
        String identity = "req_callback_email".equals(form.get("action"))
                ? nz(form.get("email")).trim().toLowerCase()
                : nz(form.get("prefix")).trim() + nz(form.get("number")).trim();
        Pending p = pending.get(nz(form.get("deviceid")));
        if (p == null || !p.identity.equals(identity)) {
            p = null;
            for (Pending each : pending.values()) {
                if (each.identity.equals(identity)) {
                    p = each;
                }
            }
        }
        JsonObject o = new JsonObject();
        if (p == null) {
            o.addProperty("success", 0);
            return new Reply(200, o);
        }
        p.pin = newPin(p.pin);
        printPin(p);
        o.addProperty("success", 1);
        return new Reply(200, o);
    }

    private Reply token() {
        if (tokenDown) {
            return new Reply(500, message(500, "Token service down"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 200);
        o.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        return new Reply(200, o);
    }

    /** tcFlag given: records the acceptance; without it: tells whether the user has accepted. */
    private Reply policy(String userId, String tcFlag) {
        if ("1".equals(tcFlag)) {
            termsAccepted.add(userId);
        }
        JsonObject o = message(200, tcFlag != null ? "Terms and conditions accepted" : "Terms and conditions status");
        o.addProperty("TCStatus", termsAccepted.contains(userId) ? 1 : 0);
        return new Reply(200, o);
    }

    // ------------------------------------------------------------------ subscription (unpaid)

    private Reply subscriptionInfo(String userId) {
        User u = users.get(userId);
        JsonArray plans = new JsonArray();
        JsonArray trials = new JsonArray();
        if (u != null && u.planTitle != null) {
            JsonObject plan = new JsonObject();
            plan.addProperty("id", 1);
            plan.addProperty("heloId", toInt(u.id));
            plan.addProperty("planId", 1);
            plan.addProperty("noOfSTAccounts", String.valueOf(u.noOfSTAccounts));
            plan.addProperty("start_timestamp", u.planStart);
            plan.addProperty("end_timestamp", u.planEnd);
            plan.addProperty("plan_title", u.planTitle);
            plan.addProperty("subscription_status", u.planStatus);
            plans.add(plan);
        }
        if (u != null && u.trialEnd > 0) {
            trials.add(trialJson(u));
        }
        JsonObject data = new JsonObject();
        data.add("sub_plan", plans);
        data.add("trail", trials);
        JsonObject o = message(200, plans.size() + trials.size() == 0 ? "No active subscription" : "Subscription found");
        o.add("data", data);
        return new Reply(200, o);
    }

    private JsonObject trialJson(User u) {
        JsonObject t = new JsonObject();
        t.addProperty("start_date", u.trialStart);
        t.addProperty("end_date", u.trialEnd);
        t.addProperty("status", trialActive(u) ? "Active" : "Expired");
        return t;
    }

    private Reply checkTrial(String userId) {
        User u = users.get(userId);
        JsonObject t = new JsonObject();
        t.addProperty("status", u == null || u.trialEnd == 0 ? "Inactive" : trialActive(u) ? "Active" : "Expired");
        JsonArray data = new JsonArray();
        data.add(t);
        JsonObject o = message(200, u == null || u.trialEnd == 0 ? "No trial" : "Trial found");
        o.add("data", data);
        return new Reply(200, o);
    }

    private Reply readTrial(String userId) {
        User u = users.get(userId);
        JsonArray data = new JsonArray();
        if (u != null && u.trialEnd > 0) {
            data.add(trialJson(u));
        }
        JsonObject o = message(200, data.size() == 0 ? "No trial" : "Trial found");
        o.add("data", data);
        return new Reply(200, o);
    }

    private boolean trialActive(User u) {
        return u.trialEnd * 1000 > System.currentTimeMillis();
    }

    private boolean planActive(User u) {
        return u != null && u.planTitle != null && "Active".equalsIgnoreCase(u.planStatus);
    }

    /** The number of sub-accounts the main user's plan allows: its noOfSTAccounts, 0 without an active plan. */
    private int allowedAccounts(User owner) {
        return planActive(owner) ? owner.noOfSTAccounts : 0;
    }

    /** A main user measures with an active plan or trial; a sub-account while within its owner's plan. */
    private boolean mayMeasure(String userId) {
        User u = users.get(userId);
        if (u == null) {
            return false;
        }
        if (u.ownerId == null) {
            return planActive(u) || trialActive(u);
        }
        User owner = users.get(u.ownerId);
        return subAccountsOf(u.ownerId).indexOf(u) < allowedAccounts(owner);
    }

    /** userId: the main user (its plan is missing or used up) or a sub-account beyond its owner's plan. */
    private Reply limitReply(String userId) {
        User u = users.get(userId);
        String text;
        if (u != null && u.ownerId != null) {
            text = "Your subscription allows " + allowedAccounts(users.get(u.ownerId)) + " sub-account(s); this one is not covered.";
        } else if (planActive(u)) {
            text = "Your subscription allows " + allowedAccounts(u) + " sub-account(s).";
        } else {
            text = "No active subscription for this account.";
        }
        JsonObject o = message(200, text);
        o.addProperty("subscriptionLimitExpired", true);
        return new Reply(200, o);
    }

    // ------------------------------------------------------------------ calibration, sensor settings

    private Reply readCalibration(String userId) {
        int fasten = 0;
        int normal = 0;
        int high = 0;
        for (Measurement m : measurements) {
            double c = toDouble(m.calibrationValue);
            if (m.userId.equals(userId) && "1".equals(m.isHealth) && c > 0) {
                if (c < 100) {
                    fasten++;
                } else if (c < 140) {
                    normal++;
                } else {
                    high++;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("Fasten", fasten);
        data.addProperty("Normal", normal);
        data.addProperty("High", high);
        // Calibration is asked for until each level (below 100, 100 to 139, 140 and up mg/dL) has one.
        data.addProperty("showCalibrationFlag", fasten == 0 || normal == 0 || high == 0);
        JsonObject o = message(200, "Calibration");
        o.add("data", data);
        return new Reply(200, o);
    }

    private Reply sensorInfo(String userId) {
        User u = users.get(userId);
        JsonObject s = new JsonObject();
        s.addProperty("setting", u == null ? "" : u.setting);
        JsonArray data = new JsonArray();
        data.add(s);
        JsonObject o = message(200, "Sensor settings");
        o.add("data", data);
        return new Reply(200, o);
    }

    // ------------------------------------------------------------------ sub-accounts, profile

    private List<User> subAccountsOf(String ownerId) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (ownerId != null && ownerId.equals(u.ownerId)) {
                list.add(u);
            }
        }
        return list;
    }

    private Reply allSubAccounts(String ownerId) {
        JsonArray list = new JsonArray();
        for (User s : subAccountsOf(ownerId)) {
            JsonObject o = new JsonObject();
            o.addProperty("sonidhelo", s.id);
            o.addProperty("name", s.name);
            o.addProperty("surname", s.surname);
            o.addProperty("dateborn", s.birthday);
            o.addProperty("age", s.age);
            o.addProperty("gender", s.gender);
            o.addProperty("nickname", s.nickname);
            list.add(o);
        }
        JsonObject o = message(200, "Sub-accounts");
        if (list.size() > 0 || !omitEmptySubAccountList) {
            o.add("subaccount", list);
        }
        o.addProperty("firstSubAccountsActive", String.valueOf(allowedAccounts(users.get(ownerId))));
        return new Reply(200, o);
    }

    private Reply setSubAccount(Map<String, String> form) {
        String ownerId = form.get("UserIDHelo");
        User owner = users.get(ownerId);
        if (owner == null || owner.ownerId != null) {
            return new Reply(404, message(404, "Unknown user"));
        }
        if (subAccountsOf(ownerId).size() >= allowedAccounts(owner)) {
            return limitReply(ownerId);
        }
        User s = newUser(ownerId);
        fillSubAccount(s, form);
        JsonObject o = message(200, "Sub-account added");
        o.addProperty("sonidhelo", s.id);
        return new Reply(200, o);
    }

    private Reply updateSubAccount(Map<String, String> form) {
        User s = users.get(form.get("UserIDHelo"));
        if (s == null || s.ownerId == null) {
            return new Reply(404, message(404, "Unknown sub-account"));
        }
        if (!mayMeasure(s.id)) {
            return limitReply(s.id);
        }
        fillSubAccount(s, form);
        return new Reply(200, message(200, "Sub-account updated"));
    }

    private void fillSubAccount(User s, Map<String, String> form) {
        s.name = nz(form.get("name"));
        s.surname = nz(form.get("surname"));
        s.age = nz(form.get("age"));
        s.gender = nz(form.get("gender"));
        s.birthday = nz(form.get("datebirth"));
    }

    private Reply deleteSubAccount(String id) {
        User s = users.get(id);
        if (s == null || s.ownerId == null) {
            return new Reply(404, message(404, "Unknown sub-account"));
        }
        users.remove(id);
        return new Reply(200, message(200, "Sub-account deleted"));
    }

    private Reply userProfile(String userId) {
        User u = users.get(userId);
        JsonArray data = new JsonArray();
        if (u != null) {
            JsonObject p = new JsonObject();
            p.addProperty("name", u.name);
            p.addProperty("surname", u.surname);
            p.addProperty("birthday", u.birthday);
            data.add(p);
        }
        JsonObject o = message(200, u == null ? "No user found" : "Profile");
        o.add("data", data);
        return new Reply(200, o);
    }

    private Reply updateProfile(Map<String, String> form) {
        User u = users.get(form.get("userId"));
        if (u == null) {
            return new Reply(404, message(404, "No user found"));
        }
        u.name = nz(form.get("name"));
        u.surname = nz(form.get("surname"));
        u.birthday = nz(form.get("birthday"));
        return new Reply(200, message(200, "Profile updated"));
    }

    // ------------------------------------------------------------------ measuring, reports

    private Reply calculateGlucose(Map<String, String> form, List<Part> parts) {
        String userId = nz(form.get("userId"));
        if (!mayMeasure(userId)) {
            Reply r = limitReply(userId);
            JsonObject data = new JsonObject();
            data.addProperty("measureId", "");
            r.body.add("data", data);
            return r;
        }
        byte[] capture = new byte[0];
        for (Part p : parts) {
            if ("PPGfile".equals(p.name)) {
                capture = p.data;
            }
        }
        Measurement m = new Measurement();
        m.id = nextMeasureId++;
        m.userId = userId;
        m.measuredate = nz(form.get("measuredate"));
        m.mealtype = nz(form.get("mealtype"));
        m.detailMealTime = nz(form.get("detailMealTime"));
        m.calibrationValue = nz(form.get("calibrationValue")).trim();
        m.isHealth = nz(form.get("isHealth")).trim();
        int[] result = computeGlucose(capture, m.calibrationValue);
        m.mgdl = result[0];
        m.numericOutput = result[1];
        measurements.add(m);
        if (!empty(form.get("setting"))) {
            users.get(userId).setting = form.get("setting");
        }
        JsonObject data = new JsonObject();
        data.addProperty("measureId", String.valueOf(m.id));
        JsonObject o = message(200, "Measurement received");
        o.add("data", data);
        return new Reply(200, o);
    }

    /*
     * Stand-in computation, not the maker's algorithm. The capture is PPgArray.bin: 40-byte records
     * whose wave word is the 16-bit little-endian value at byte 20 (the one PPGProcessing draws). The
     * mean of the wave words is scaled into 70..250 mg/dL and, when a calibration value is given,
     * pulled halfway toward it. A capture that is empty or not whole records gives -1 (unusable: the
     * app asks for a new one); a flat wave gives 0 (no pulse found). Returns {mg/dL, scale step}.
     */
    static int[] computeGlucose(byte[] capture, String calibrationValue) {
        int records = capture.length / 40;
        if (records == 0 || capture.length % 40 != 0) {
            return new int[]{0, -1};
        }
        long sum = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int r = 0; r < records; r++) {
            int w = (capture[r * 40 + 20] & 0xff) | (capture[r * 40 + 21] & 0xff) << 8;
            sum += w;
            min = Math.min(min, w);
            max = Math.max(max, w);
        }
        if (min == max) {
            return new int[]{0, 0};
        }
        double mgdl = 70 + 180.0 * (sum / (double) records) / 65535.0;
        double c = toDouble(calibrationValue);
        if (c > 0) {
            mgdl = (mgdl + c) / 2;
        }
        int value = (int) Math.round(mgdl);
        return new int[]{value, scale(value)};
    }

    /** mg/dL to the app's meter scale: 1 normal, 2 borderline, 3 slightly high, 4 high, 5 very high. */
    static int scale(int mgdl) {
        if (mgdl < 100) {
            return 1;
        } else if (mgdl < 126) {
            return 2;
        } else if (mgdl < 160) {
            return 3;
        } else if (mgdl < 200) {
            return 4;
        }
        return 5;
    }

    private static String label(int numericOutput) {
        switch (numericOutput) {
            case -1:
                return "Capture unusable, repeat the measurement";
            case 0:
                return "No pulse found in the capture";
            case 1:
                return "Normal";
            case 2:
                return "Borderline";
            case 3:
                return "Slightly high";
            case 4:
                return "High";
            default:
                return "Very high";
        }
    }

    private Reply glucoResult(String userId, String measureId) {
        Measurement m = null;
        for (Measurement each : measurements) {
            if (String.valueOf(each.id).equals(measureId) && each.userId.equals(userId)) {
                m = each;
            }
        }
        if (m == null) {
            JsonObject o = message(404, "Measurement not found");
            o.add("data", new JsonArray());
            return new Reply(404, o);
        }
        if (!mayMeasure(userId)) {
            Reply r = limitReply(userId);
            r.body.add("data", new JsonArray());
            return r;
        }
        JsonObject d = new JsonObject();
        d.addProperty("userid", toInt(m.userId));
        d.addProperty("algoritmOutput", m.numericOutput < 0 ? -1 : m.mgdl);
        d.addProperty("numericOutput", m.numericOutput);
        d.addProperty("literalOutput", label(m.numericOutput));
        d.addProperty("measuredate", m.measuredate);
        d.addProperty("mealtype", m.mealtype);
        d.addProperty("detailMealTime", toInt(m.detailMealTime));
        d.addProperty("isHealth", toInt(m.isHealth));
        d.addProperty("calibrationValue", m.calibrationValue);
        d.addProperty("mgdl_result", m.numericOutput > 0 ? String.valueOf(m.mgdl) : "");
        d.addProperty("mmoll_result", m.numericOutput > 0 ? String.format(Locale.ROOT, "%.1f", m.mgdl / 18.0) : "");
        JsonArray data = new JsonArray();
        data.add(d);
        JsonObject o = message(200, label(m.numericOutput));
        o.add("data", data);
        return new Reply(200, o);
    }

    /** The user's readings (numericOutput above 0) measured from begin to end (ms), oldest first. */
    private Reply glucoseReport(String userId, String begin, String end) {
        long from = (long) toDouble(begin);
        long to = (long) toDouble(end);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Measurement> found = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (Measurement m : measurements) {
            long t;
            try {
                t = format.parse(m.measuredate).getTime();
            } catch (ParseException e) {
                continue;
            }
            if (m.userId.equals(userId) && m.numericOutput > 0 && t >= from && t <= to) {
                int at = 0;
                while (at < times.size() && times.get(at) <= t) {
                    at++;
                }
                found.add(at, m);
                times.add(at, t);
            }
        }
        JsonArray list = new JsonArray();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Measurement m : found) {
            JsonObject r = new JsonObject();
            r.addProperty("userid", m.userId);
            r.addProperty("algoritmOutput", String.valueOf(m.mgdl));
            r.addProperty("numericOutput", String.valueOf(m.numericOutput));
            r.addProperty("literalOutput", label(m.numericOutput));
            r.addProperty("measuredate", m.measuredate);
            if (!empty(m.mealtype)) {
                r.addProperty("mealtype", m.mealtype);
            }
            r.addProperty("detailMealTime", String.valueOf(toInt(m.detailMealTime)));
            r.addProperty("isHealth", String.valueOf(toInt(m.isHealth)));
            list.add(r);
            min = Math.min(min, m.numericOutput);
            max = Math.max(max, m.numericOutput);
        }
        JsonObject data = new JsonObject();
        data.add("resultdata", list);
        if (!found.isEmpty()) {
            data.addProperty("minValue", min);
            data.addProperty("maxValue", max);
        }
        JsonObject o = message(200, found.isEmpty() ? "No data for this date" : "Report");
        o.add("data", data);
        return new Reply(200, o);
    }

    // ------------------------------------------------------------------ updates

    private String apkFileName() {
        return "app-" + appVersionCode + ".apk";
    }

    private String firmwareFileName() {
        return "firmware-" + firmwareCode + ".bin";
    }

    private Reply appUpdate(String versionCode) {
        JsonObject b = new JsonObject();
        b.addProperty("id", 1);
        b.addProperty("versionName", appVersionName);
        b.addProperty("versionCode", appVersionCode);
        b.addProperty("filepath", baseUrl() + "files");
        b.addProperty("filename", apkFileName());
        b.addProperty("description", "App build " + appVersionName);
        b.addProperty("versionStatus", appVersionCode > toDouble(versionCode) ? "1" : "0");
        JsonArray data = new JsonArray();
        data.add(b);
        JsonObject o = message(200, "App update");
        o.add("data", data);
        return new Reply(200, o);
    }

    /** Always the newest image it holds; the app compares version_no with the meter's. */
    private Reply checkFirmware() {
        JsonObject f = new JsonObject();
        f.addProperty("version_no", Integer.parseInt(firmwareCode.substring(0, 2)) + "." + Integer.parseInt(firmwareCode.substring(2)));
        f.addProperty("firmware_path", baseUrl() + "files/" + firmwareFileName());
        JsonArray data = new JsonArray();
        data.add(f);
        JsonObject o = message(200, "Firmware");
        o.add("data", data);
        return new Reply(200, o);
    }

    /**
     * The held files, made in code: the app build is a few placeholder bytes (the app only hands it to
     * the installer); the firmware image is 4096 bytes starting with its 4-digit code in ASCII, then
     * a fixed byte pattern.
     */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        if (name.equals(apkFileName())) {
            bytes = ("stand-in app build " + appVersionCode + "\n").getBytes(StandardCharsets.US_ASCII);
        } else if (name.equals(firmwareFileName())) {
            bytes = new byte[4096];
            byte[] code = firmwareCode.getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = i < code.length ? code[i] : (byte) (i * 31 + 7);
            }
        } else {
            byte[] out = message(404, "Not found: " + name).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(404, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (cutFiles) {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(bytes, 0, bytes.length / 2);
            ex.getResponseBody().flush();
            throw new IOException("connection dropped");
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ------------------------------------------------------------------ helpers

    private User userFor(String userId) {
        User u = users.get(userId);
        if (u == null) {
            u = new User();
            u.id = userId;
            users.put(userId, u);
        }
        return u;
    }

    private User newUser(String ownerId) {
        while (users.containsKey(String.valueOf(nextUserId))) {
            nextUserId++;
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.ownerId = ownerId;
        users.put(u.id, u);
        return u;
    }

    private User findByIdentity(String identity) {
        for (User u : users.values()) {
            if (u.ownerId == null && identity.equals(u.identity)) {
                return u;
            }
        }
        return null;
    }

    private String newPin(String previous) {
        String pin;
        do {
            pin = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        } while (pin.equals(previous));
        lastPin = pin;
        return pin;
    }

    private static void printPin(Pending p) {
        System.out.println("[server] PIN for " + p.shownAs + ": " + p.pin + (p.byMail ? " (sent by mail)" : " (sent by SMS)"));
    }

    private static JsonObject message(int statusCode, String uiMessage) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", statusCode);
        o.addProperty("uiMessage", uiMessage);
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int toInt(String s) {
        return (int) toDouble(s);
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    /** HttpPostClient leaves its form keys unencoded, so a piece that does not decode is kept as it is. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                String b = piece.substring("boundary=".length());
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return "";
    }

    /** multipart/form-data: each part's name, filename (null for a plain field) and bytes. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            at += delimiter.length;
            if (at + 1 < body.length && body[at] == '-' && body[at + 1] == '-') {
                break;
            }
            at += 2;
            int headersEnd = indexOf(body, headerEnd, at);
            if (headersEnd < 0) {
                break;
            }
            int dataEnd = indexOf(body, nextDelimiter, headersEnd + 4);
            if (dataEnd < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
            parts.add(part);
            at = dataEnd + 2;
        }
        return parts;
    }

    private static String attribute(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                String v = piece.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
