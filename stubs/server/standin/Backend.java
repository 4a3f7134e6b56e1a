package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the app's backend (the url_address preference, and https://ip_address and
 * https://secondary_ip for delivery reports): sign-up and sign-in, result uploads, indoor floor
 * plans, cell towers, test scripts, the address lookup and the app version, answered in the shape
 * the app's callers read. As a licence server it refuses every licence, trial, time-usage,
 * account-status, subscription and expiry check, and its sign-in grants no server-side feature.
 */
public class Backend implements Http.Handler {

    /** What the login answer's message says: no unlimited export, no indoor maps, no iperf, no iperf host. */
    static final String NO_FEATURES = "AllowUnlimitedExport:false,IndoorMapDisabled,IperfDisabled";

    /** What the address lookup says of the caller's network; empty, as for a loopback address, until set. */
    public volatile String city = "", region = "", country = "", asn = "", asnName = "";
    /** The app version the update check finds published; none until set. */
    public volatile String latestVersion;

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> testScripts = new ConcurrentHashMap<>();
    private final List<JsonObject> cells = new ArrayList<>();
    /** Floor plans as listed (server field names), and their images (Base64) by the same key. */
    private final Map<String, JsonObject> floorPlans = new LinkedHashMap<>();
    private final Map<String, String> floorImages = new ConcurrentHashMap<>();

    /** Creates an account, as the sign-up page and /service/registerinstance do; false if the email has one. */
    public boolean register(String email, String password) {
        return users.putIfAbsent(email, password) == null;
    }

    /** The accounts made (email to password), e.g. to keep them between starts. */
    public Map<String, String> accounts() {
        return users;
    }

    /** Adds a test script of the user's, as the web portal would, for /service/nonstopcontcheck to hand out. */
    public void addTestScript(String email, String scriptJson) {
        testScripts.computeIfAbsent(email, e -> new ArrayList<>()).add(JsonParser.parseString(scriptJson).getAsJsonObject());
    }

    /** Adds a tower to the cell database: technology "2G", "3G" or "4G"; azimuth in degrees, "NS" if not known. */
    public synchronized void addCell(String technology, long cid, double lat, double lng, String azimuth) {
        JsonObject cell = new JsonObject();
        cell.addProperty("technology", technology);
        cell.addProperty("cid", cid);
        JsonArray coords = new JsonArray();
        coords.add(lat);
        coords.add(lng);
        cell.add("coords", coords);
        JsonObject az = new JsonObject();
        az.addProperty(technology.equals("4G") ? "fourgAzimuth" : technology.equals("3G") ? "threegAzimuth" : "twogAzimuth", azimuth);
        cell.add(technology, az);
        cells.add(cell);
    }

    @Override
    public void handle(Http.Exchange x) throws IOException {
        switch (x.path) {
            case "/mobileregister.html":
                signUpPage(x);
                break;
            case "/service/registerinstance": {
                JsonObject user = json(x.bodyText()).getAsJsonObject("UserInfo");
                if (user == null || !user.has("UserEmail") || !user.has("Password")) {
                    x.json(406, message("UserEmail and Password are required"));
                } else if (register(user.get("UserEmail").getAsString(), user.get("Password").getAsString())) {
                    x.json(200, message("Registered"));
                } else {
                    x.json(401, message("Email already registered"));
                }
                break;
            }
            case "/service/registerinstance/verify": {
                JsonObject user = json(x.bodyText()).getAsJsonObject("UserInfo");
                String email = user == null || !user.has("UserEmail") ? null : user.get("UserEmail").getAsString();
                String password = user == null || !user.has("Password") ? null : user.get("Password").getAsString();
                if (email != null && password != null && password.equals(users.get(email))) {
                    x.json(200, message(NO_FEATURES));
                } else {
                    x.json(403, message("Invalid username or password"));
                }
                break;
            }
            // JSONParser.activate_trial: 200 is "activated" and 405 "already_activated" (both set
            // AccountStatus); anything else is "error", the trial-failed alert.
            case "/service/checktimeusageweb":
            // JSONParser.checkAccountStatus: 200 and 405 set AccountStatus; anything else is "error".
            case "/service/checkaccountstatus":
                x.json(403, message("Not eligible"));
                break;
            // JSONParser.getCurrentSubscriptionPlan: anything but 200 stores SubscriptionPlan "0".
            case "/service/subscriptionplan":
                x.json(402, message("0"));
                break;
            // NewCampaignActivity, Campaign, AutoUploadBroadcastReceiver, UploadTestData: 402 sets
            // canSend false and clears nextTimeUsage; NewCampaignActivity shows its expiry alert.
            case "/service/checktimeusage":
                x.bodyText();
                x.json(402, message("Subscription expired"));
                break;
            // ResultsActivity.SendPostReqAsyncTask: a 200 whose message is "Expired" shows
            // "Licence Expired"; export needs "NotExpired".
            case "/service/checkuserexpiry":
                x.bodyText();
                x.json(200, message("Expired"));
                break;
            case "/service/testresults": {
                x.bodyText();
                // a chunk of rows is acknowledged in the reason phrase as "start$end" (CEHTTPUtils)
                String start = x.param("StartValue"), end = x.param("EndValue");
                x.respond(200, start != null && end != null ? start + "$" + end : "OK", "application/json", message("Saved"));
                break;
            }
            case "/service/geohash":
            case "/service/activealarm":
            case "/service/deliveryreports":
                x.bodyText();
                x.json(200, message("Saved"));
                break;
            case "/service/cellavailableinfo": {
                JsonObject q = json(x.bodyText());
                x.json(200, message(cellsNear(q.get("celldataLat").getAsDouble(), q.get("celldataLng").getAsDouble())));
                break;
            }
            case "/service/indoormap":
                indoorMap(x, json(x.bodyText()));
                break;
            case "/service/nonstopcontcheck":
                if ("true".equals(x.param("fetchTestScript"))) {
                    JsonArray scripts = new JsonArray();
                    testScripts.getOrDefault(x.param("UserEmail"), new ArrayList<>()).forEach(scripts::add);
                    x.json(200, message(scripts));
                } else {
                    x.json(400, message("Unknown request"));
                }
                break;
            case "/service/ipinfo": {
                JsonObject info = new JsonObject();
                info.addProperty("ip", "127.0.0.1");
                info.addProperty("city", city);
                info.addProperty("region", region);
                info.addProperty("country", country);
                info.addProperty("org", (asn + " " + asnName).trim());
                JsonObject as = new JsonObject();
                as.addProperty("asn", asn);
                as.addProperty("name", asnName);
                info.add("asn", as);
                x.json(200, info.toString());
                break;
            }
            case "/service/version":
                if (latestVersion != null) {
                    x.respond(200, null, "text/plain", latestVersion);
                }
                break;
            default:
                x.bodyText();
        }
    }

    private void signUpPage(Http.Exchange x) throws IOException {
        String page;
        if ("POST".equals(x.method)) {
            String form = x.bodyText();
            String email = Http.formValue(form, "email"), password = Http.formValue(form, "password");
            if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                page = "<p>Enter an email and a password.</p>" + SIGN_UP_FORM;
            } else if (register(email, password)) {
                page = "<p>Account created for " + escape(email) + ".</p>"
                        + "<p><button onclick=\"Rantcell.sendTrialRequest()\">Start the free trial</button></p>";
            } else {
                page = "<p>" + escape(email) + " is already registered. Log in from the app.</p>";
            }
        } else {
            page = SIGN_UP_FORM;
        }
        x.respond(200, null, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>RantCell sign-up</title></head><body><h1>Sign up</h1>" + page + "</body></html>");
    }

    private static final String SIGN_UP_FORM = "<form method=\"post\" action=\"mobileregister.html\" "
            + "onsubmit=\"if (window.Rantcell) Rantcell.saveUserInfo(this.email.value, this.password.value)\">"
            + "<p><label>Email <input type=\"email\" name=\"email\" required></label></p>"
            + "<p><label>Password <input type=\"password\" name=\"password\" required></label></p>"
            + "<p><button type=\"submit\">Sign up</button></p></form>";

    private synchronized JsonArray cellsNear(double lat, double lng) {
        JsonArray near = new JsonArray();
        for (JsonObject cell : cells) {
            JsonArray c = cell.getAsJsonArray("coords");
            if (metres(lat, lng, c.get(0).getAsDouble(), c.get(1).getAsDouble()) <= 1000) {
                near.add(cell);
            }
        }
        return near;
    }

    /**
     * MapConfig, IndoorMapProjectListFragment, IndoorFloorPlanList, IndoorMapList and the
     * indoor-sync classes post one JSON object; a flag in it names the request, and a request
     * without one (it holds the image) saves a floor plan. Answers are {"message": ...}, except
     * getImageinformation, whose body is the image's Base64 text.
     */
    private synchronized void indoorMap(Http.Exchange x, JsonObject q) throws IOException {
        if (q.has("getImageinformation")) {
            String image = floorImages.get(key(q));
            if (image != null) {
                x.respond(200, null, "text/plain", image);
            } else {
                x.json(404, message("Floor plan not found"));
            }
        } else if (q.has("deleteFloorPlan")) {
            boolean found = floorPlans.remove(key(q)) != null;
            floorImages.remove(key(q));
            x.json(found ? 200 : 404, message(found ? "Floor plan deleted" : "Floor plan not found"));
        } else if (q.has("getProjectList")) {
            Map<String, JsonObject> folders = new LinkedHashMap<>();
            for (JsonObject plan : floorPlans.values()) {
                if (text(q, "cEmail").equals(text(plan, "cEmail")) && !plan.get("cFolderName").isJsonNull()) {
                    JsonObject folder = new JsonObject();
                    folder.add("cFolderName", plan.get("cFolderName"));
                    folder.add("cEmail", plan.get("cEmail"));
                    folders.putIfAbsent(text(plan, "cFolderName"), folder);
                }
            }
            JsonArray list = new JsonArray();
            folders.values().forEach(list::add);
            x.json(200, message(list));
        } else if (q.has("getSubList") || q.has("fetchByUserEmail") || q.has("getDataByPlaceName")
                || q.has("fetchByExactLatLng") || q.has("getDataByRadius")) {
            JsonArray list = new JsonArray();
            for (JsonObject plan : floorPlans.values()) {
                boolean match = q.has("getSubList") ? text(q, "cEmail").equals(text(plan, "cEmail"))
                                && text(q, "cFolderName").equals(text(plan, "cFolderName"))
                        : q.has("fetchByUserEmail") ? text(q, "cEmail").equals(text(plan, "cEmail"))
                        : q.has("getDataByPlaceName") ? text(q, "placeName").equalsIgnoreCase(text(plan, "Placename"))
                        : text(plan, "LATITUDE").isEmpty() ? false // a plan saved with no place on the map
                        : q.has("fetchByExactLatLng") ? q.get("cLat").getAsDouble() == plan.get("LATITUDE").getAsDouble()
                                && q.get("cLong").getAsDouble() == plan.get("LONGITUDE").getAsDouble()
                        : metres(q.get("cLat").getAsDouble(), q.get("cLong").getAsDouble(),
                                plan.get("LATITUDE").getAsDouble(), plan.get("LONGITUDE").getAsDouble()) <= 1000;
                if (match) {
                    list.add(plan);
                }
            }
            x.json(200, message(list));
        } else if (q.has("cImage") && q.has("placeName") && q.has("cEmail")) {
            JsonObject plan = new JsonObject();
            plan.addProperty("Placename", text(q, "placeName"));
            plan.addProperty("cFloorId", text(q, "cFloorId"));
            plan.addProperty("LATITUDE", text(q, "cLat"));
            plan.addProperty("LONGITUDE", text(q, "cLong"));
            for (String field : new String[] {"cHeight", "cWidth", "cBearing", "cPrivacy", "cEmail", "cSouth", "cWest", "cNorth", "cEast"}) {
                if (q.has(field)) {
                    plan.addProperty(field, text(q, field));
                }
            }
            plan.add("cFolderName", q.has("cFolderName") ? q.get("cFolderName") : JsonNull.INSTANCE);
            // the image stays here; the list names where it is kept, which the app fetches through getImageinformation
            plan.addProperty("cImage", "s3bucket_rantcell:" + key(q));
            floorPlans.put(key(q), plan);
            floorImages.put(key(q), text(q, "cImage"));
            x.json(200, message("Floor plan saved"));
        } else {
            x.json(400, message("Unknown request"));
        }
    }

    /** A floor plan is one user's place and floor in one folder. */
    private static String key(JsonObject q) {
        return text(q, "cEmail") + "/" + text(q, "cFolderName") + "/" + text(q, "placeName") + "_" + text(q, "cFloorId");
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject json(String body) {
        JsonElement e = body.isEmpty() ? null : JsonParser.parseString(body);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o.toString();
    }

    private static String message(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("message", list);
        return o.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
