/*
 * Stand-in for Enkor's PHP backend, which can't be had here: a small HTTP server on this machine
 * that keeps real state, seeded from stubs/backend/seed.json, and answers each endpoint of
 * utilhelper/UrlConstants (form fields in, JSON with an "error" flag out) from that state.
 * Run: see README.md. Tests start it in-process.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves a seeded in-memory JSON store over loopback HTTP. reset loads the seed, turns each call's
 * days_ago into dates counted back from today, and empties the temporary tables. start binds one
 * context under /app/ to serve, which decodes the form body and then, under the object lock, runs
 * answer. answer switches on the endpoint name and reads or changes rows through find, rows,
 * select and remove. Replies carry an "error" flag; an unknown endpoint gets a reply without it
 * and status 404, and a thrown exception becomes an error reply. Changes last only until the next
 * reset.
 */
public class Backend {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
    private static final DateTimeFormatter PARSE = DateTimeFormatter.ofPattern("d-MMM-yyyy", Locale.US);

    private final Path seed;
    private JSONObject db;
    private HttpServer server;

    public Backend(Path seed) throws IOException, JSONException {
        this.seed = seed;
        reset();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        System.out.println("Backend stand-in at " + new Backend(seed).start(port));
    }

    /** Starts on the loopback address; returns the root URL, ending with a slash. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/", this::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the seed, dropping every change. */
    public synchronized void reset() throws IOException, JSONException {
        db = new JSONObject(Files.readString(seed));
        for (JSONObject call : rows("calls")) {
            LocalDate attdt = LocalDate.now().minusDays(call.getInt("days_ago"));
            call.put("attdt", attdt.format(DATE));
            call.put("dedt", attdt.plusDays(3).format(DATE));
            call.put("closedate", call.getString("stat").equals("5") ? call.getString("attdt") : "");
        }
        for (String table : new String[]{"tempParts", "tempProducts", "transfers"}) {
            db.put(table, new JSONArray());
        }
    }

    /** The first row of a table whose field has the value, or null. */
    public synchronized JSONObject find(String table, String field, String value) throws JSONException {
        for (JSONObject row : rows(table)) {
            if (row.optString(field).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String endpoint = exchange.getRequestURI().getPath().substring("/app/".length());
        String reply;
        int status = 200;
        try {
            synchronized (this) {
                JSONObject answer = answer(endpoint, p);
                status = answer.has("error") ? 200 : 404;
                reply = answer.toString();
            }
        } catch (Exception e) {
            reply = "{\"error\":true,\"message\":" + JSONObject.quote("Server error: " + e) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String endpoint, Map<String, String> p) throws JSONException {
        switch (endpoint) {
            case "verify.php": {
                JSONObject user = find("users", "username", p.get("unm"));
                if (user == null || !user.getString("password").equals(p.get("pwd"))) {
                    return error("Invalid username or password");
                }
                return ok().put("username", user.get("username")).put("name", user.get("name"))
                        .put("mob", user.get("mob")).put("password", user.get("password"))
                        .put("userlevel", user.get("userlevel"));
            }
            case "change_pass.php": {
                JSONObject user = find("users", "username", p.get("unm"));
                if (user == null || !user.getString("password").equals(p.get("opw"))) {
                    return error("Old password is incorrect");
                }
                user.put("password", p.get("npw"));
                return ok();
            }
            case "all.php": {
                JSONArray customers = new JSONArray();
                for (JSONObject c : rows("customers")) {
                    customers.put(new JSONObject().put("cst_sl", c.get("cst_sl")).put("nm", c.get("nm")).put("cont", c.get("cont")));
                }
                return ok().put("category_list", db.getJSONArray("categories"))
                        .put("srvs_center_list", db.getJSONArray("centres"))
                        .put("customer_list", customers)
                        .put("technisian_list", db.getJSONArray("technicians"));
            }
            case "dashboard.php": {
                int[] count = new int[6];
                for (JSONObject call : rows("calls")) {
                    if (inScope(call, p.get("ulvl"), p.get("unm"))) {
                        count[call.getInt("stat")]++;
                    }
                }
                return ok().put("assign", count[1]).put("process", count[2])
                        .put("work_done", count[4]).put("close", count[5]);
            }
            case "asgn_call_lst.php": {
                if (find("users", "username", p.get("unm")) == null) {
                    return error("User not found");
                }
                JSONArray list = new JSONArray();
                String lvl = p.get("lvl");
                // A technician's assigned list (stat 2) also holds his part-pending calls (stat 3)
                boolean pending = lvl.equals("7") && "2".equals(p.get("stat"));
                for (JSONObject call : rows("calls")) {
                    if ((call.getString("stat").equals(p.get("stat")) || pending && call.getString("stat").equals("3"))
                            && matches(call, lvl.equals("7") ? "tech_id" : "srvs", lvl.equals("7") ? p.get("unm") : p.get("srvs"))
                            && matches(call, "cat", p.get("cat")) && matches(call, "cust", p.get("cust"))
                            && inRange(call.getString("attdt"), p.get("fdt"), p.get("tdt"))) {
                        list.put(callRow(call));
                    }
                }
                return ok().put("calllist", list);
            }
            case "assin_tec.php": {
                JSONObject call = find("calls", "sl", p.get("sl"));
                JSONObject tech = find("technicians", "mob", p.get("tecid"));
                if (call == null || !call.getString("stat").equals("1") || !call.getString("srvs").equals(p.get("unm"))) {
                    return error("Call not found");
                }
                if (tech == null || !tech.getString("srvs").equals(p.get("unm"))) {
                    return error("Technician not found");
                }
                call.put("stat", "2").put("tech_id", p.get("tecid")).put("asgn_dt", p.get("dt")).put("asgn_rem", p.get("rem"));
                return ok();
            }
            case "get_warranty1.php":
            case "get_warranty.php": {
                JSONObject product = find("products", "brcd", p.get("brcd"));
                if (product == null) {
                    return error("Product not found");
                }
                String to = product.getString("twarranty");
                boolean in = !to.isEmpty() && !LocalDate.parse(to, PARSE).isBefore(LocalDate.now());
                return ok().put("wtyp", in ? "Inwarranty" : "Outwarranty").put("dt", to)
                        .put("model", product.get("modelnm")).put("brnd", product.get("brndnm"))
                        .put("cat", product.get("catnm")).put("stock", product.get("stck"));
            }
            case "work_done.php": {
                JSONObject call = find("calls", "sl", p.get("sl"));
                if (call == null || !call.getString("tech_id").equals(p.get("tecid"))
                        || !(call.getString("stat").equals("2") || call.getString("stat").equals("3"))) {
                    return error("Call not found");
                }
                call.put("stat", "4").put("wd_dt", p.get("dt")).put("wd_rem", p.get("rem"))
                        .put("brcd", p.get("brcd")).put("wtyp", p.get("wtyp")).put("wdt", p.get("wdt"));
                return ok();
            }
            case "call_close.php": {
                JSONObject call = find("calls", "sl", p.get("sl"));
                if (call == null) {
                    return error("Call not found");
                }
                JSONObject cust = find("customers", "cst_sl", call.getString("cust"));
                JSONArray category = new JSONArray();
                for (JSONObject c : rows("categories")) {
                    category.put(new JSONObject().put("sl", c.get("cat_sl")).put("cat", c.get("cat")));
                }
                return ok().put("sl", call.get("sl")).put("callid", call.get("call_id")).put("refno", call.get("refno"))
                        .put("cnm", call.get("cust")).put("srvs", call.get("srvs")).put("pcd", call.get("pcd"))
                        .put("brnd2", call.get("brand")).put("cat2", find("categories", "cat_sl", call.getString("cat")).get("cat"))
                        .put("modelnm", call.get("model")).put("cust_nm", cust.get("nm")).put("addr", cust.get("addr"))
                        .put("cont", cust.get("cont")).put("phno", cust.get("phno")).put("mail", cust.get("mail"))
                        .put("mob2", cust.get("mob2")).put("branch", db.getJSONArray("branches"))
                        .put("brand", db.getJSONArray("brands")).put("category", category).put("part", db.getJSONArray("parts"));
            }
            case "get_stk.php": {
                JSONObject part = find("parts", "sl", p.get("partcd"));
                if (part == null) {
                    return error("Part not found");
                }
                return ok().put("stout", part.get("stock")).put("refno", part.get("refno"));
            }
            case "add_temp_call.php": {
                JSONObject part = find("parts", "sl", p.get("partcd"));
                JSONObject brand = find("brands", "sl", p.get("brnd"));
                int qnty = Integer.parseInt(p.get("qnty"));
                if (part == null || brand == null) {
                    return error("Select a brand and a part");
                }
                if (qnty <= 0 || qnty > part.getInt("stock")) {
                    return error("Insufficient stock");
                }
                part.put("stock", String.valueOf(part.getInt("stock") - qnty));
                db.getJSONArray("tempParts").put(new JSONObject().put("sl", nextSl("tempParts")).put("eby", p.get("eby"))
                        .put("callid", p.get("callid")).put("partcd", part.get("sl")).put("brand", brand.get("brnd"))
                        .put("cnm", part.get("nm")).put("refno", part.get("refno")).put("qnty", String.valueOf(qnty)));
                return ok();
            }
            case "temp_lst.php":
                return ok().put("warranty", select("tempParts", "eby", p.get("eby")));
            case "temp_del.php": {
                JSONObject item = find("tempParts", "sl", p.get("sl"));
                if (item == null || !item.getString("eby").equals(p.get("eby"))) {
                    return error("Product not found");
                }
                JSONObject part = find("parts", "sl", item.getString("partcd"));
                part.put("stock", String.valueOf(part.getInt("stock") + item.getInt("qnty")));
                remove("tempParts", item);
                return ok();
            }
            case "call_closes.php": {
                JSONObject call = find("calls", "call_id", p.get("callid"));
                if (call == null || call.getString("stat").equals("5")) {
                    return error("Call not found");
                }
                JSONArray parts = new JSONArray();
                for (JSONObject item : rows("tempParts")) {
                    if (item.getString("eby").equals(p.get("eby")) && item.getString("callid").equals(p.get("callid"))) {
                        parts.put(item);
                        remove("tempParts", item);
                    }
                }
                call.put("stat", "5").put("closedate", LocalDate.now().format(DATE)).put("parts", parts)
                        .put("brcd", p.get("barcode")).put("wtyp", p.get("warnty")).put("wdt", p.get("exprdt"))
                        .put("close_rem", p.get("rmrk"));
                return ok();
            }
            case "get_product.php":
            case "get_product_1.php": {
                JSONObject product = find("products", "brcd", p.get("brcd"));
                if (product == null) {
                    return error("Product not found");
                }
                return new JSONObject(product.toString()).put("error", false);
            }
            case "add_product.php": {
                JSONObject product = find("products", "brcd", p.get("brcd"));
                if (product == null) {
                    return error("Product not found");
                }
                JSONObject item = new JSONObject().put("sl", nextSl("tempProducts")).put("unm", p.get("unm"))
                        .put("brcd", p.get("brcd")).put("pcs", "1").put("odt", p.get("odt")).put("wdt", p.get("wdt"))
                        .put("no_month", p.get("no_month")).put("twarranty", p.get("twarranty"));
                for (String f : new String[]{"modelsl", "modelnm", "brndsl", "brndnm", "catsl", "catnm"}) {
                    item.put(f, product.get(f));
                }
                db.getJSONArray("tempProducts").put(item);
                return ok();
            }
            case "trnsfr_tmp.php":
                return ok().put("dstrbtr", select("tempProducts", "unm", p.get("unm")));
            case "temp_pro_del.php": {
                JSONObject item = find("tempProducts", "sl", p.get("sl"));
                if (item == null) {
                    return error("Product not found");
                }
                remove("tempProducts", item);
                return ok();
            }
            case "trnsfrs.php": {
                JSONArray items = select("tempProducts", "unm", p.get("unm"));
                if (items.length() == 0) {
                    return error("No product to transfer");
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject product = find("products", "brcd", item.getString("brcd"));
                    LocalDate from = LocalDate.parse(item.getString("wdt"), PARSE);
                    product.put("trnsfr_dt", p.get("dt")).put("order_dt", item.get("odt")).put("fwarranty", from.format(DATE))
                            .put("twarranty", item.get("twarranty"));
                    remove("tempProducts", item);
                }
                db.getJSONArray("transfers").put(new JSONObject().put("dt", p.get("dt")).put("unm", p.get("unm")).put("items", items));
                return ok();
            }
            case "distributer.php":
                return ok().put("dstrbtr", db.getJSONArray("distributors"));
            default:
                return new JSONObject().put("message", "Unknown endpoint " + endpoint);
        }
    }

    /** Whether a call is within the user's scope: everything for -1, assigned ones for 7, the centre's otherwise. */
    private static boolean inScope(JSONObject call, String lvl, String unm) throws JSONException {
        if (lvl.equals("-1")) {
            return true;
        }
        return call.getString(lvl.equals("7") ? "tech_id" : "srvs").equals(unm);
    }

    private static boolean matches(JSONObject row, String field, String value) throws JSONException {
        return value == null || value.isEmpty() || row.getString(field).equals(value);
    }

    private static boolean inRange(String date, String from, String to) {
        LocalDate d = LocalDate.parse(date, PARSE);
        return (from == null || from.isEmpty() || !d.isBefore(LocalDate.parse(from, PARSE)))
                && (to == null || to.isEmpty() || !d.isAfter(LocalDate.parse(to, PARSE)));
    }

    private JSONObject callRow(JSONObject call) throws JSONException {
        JSONObject tech = find("technicians", "mob", call.getString("tech_id"));
        JSONObject centre = find("centres", "mob", call.getString("srvs"));
        JSONObject cust = find("customers", "cst_sl", call.getString("cust"));
        JSONObject row = new JSONObject();
        for (String f : new String[]{"sl", "call_id", "tech_id", "brand", "model", "attdt", "dedt", "rmk", "p_rem", "p_nm", "stat", "closedate"}) {
            row.put(f, call.get(f));
        }
        return row.put("tech_nm", tech == null ? "" : tech.get("nm")).put("tech_mail", tech == null ? "" : tech.get("mail"))
                .put("tech_mob", tech == null ? "" : tech.get("mob")).put("cust", cust.get("nm")).put("cust_cont", cust.get("cont"))
                .put("cat", find("categories", "cat_sl", call.getString("cat")).get("cat"))
                .put("srv_ct", centre.get("nm")).put("srv_ct_cp", centre.get("cp"));
    }

    private List<JSONObject> rows(String table) throws JSONException {
        JSONArray array = db.getJSONArray(table);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONArray select(String table, String field, String value) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : rows(table)) {
            if (row.getString(field).equals(value)) {
                result.put(row);
            }
        }
        return result;
    }

    private void remove(String table, JSONObject row) throws JSONException {
        JSONArray array = db.getJSONArray(table);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i) == row) {
                array.remove(i);
                return;
            }
        }
    }

    private String nextSl(String table) throws JSONException {
        int sl = db.optInt(table + "Sl") + 1;
        db.put(table + "Sl", sl);
        return String.valueOf(sl);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("message", message);
    }
}
