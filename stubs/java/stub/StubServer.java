/*
 * STAND-IN: a small replacement of the company web API (SCC.WebAPINew/PointOfService) so the app
 * can be run and tested here. JDK HttpServer + Gson; the data lives in memory, loaded from
 * stubs/seed.json; every answer is computed from that data and what was posted. Its login is a
 * plain sign-in stand-in: seed user name and password, a random token. A refusal is HTTP 400
 * (401 for an unknown token) with {"Status":false,"Message":...}.
 * Run: see README.md (stub.StubServer PORT SEED_FILE).
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final String BASE = "/SCC.WebAPINew/PointOfService/";
    /** import path -> {table, entity name in the answer, id column, file column or ""}. */
    private static final Map<String, String[]> IMPORTS = new HashMap<>();

    static {
        IMPORTS.put("import-job-appointment-data", new String[]{"JobAppointment", "JobAppointment", "JobAppointmentId", ""});
        IMPORTS.put("import-customer-equipment-data", new String[]{"CustomerEquipment", "CustomerEquipment", "CustomerEquipmentId", "AttachmentUrl"});
        IMPORTS.put("import-callpad-equipment-data", new String[]{"CallPadEquipment", "CallPadEquipment", "CallPadEquipmentId", ""});
        IMPORTS.put("import-part-orders-queue-data", new String[]{"PartOrdersQueue", "PartOrdersQueue", "PartOrderQueueId", ""});
        IMPORTS.put("import-job-part-data", new String[]{"JobPart", "JobPart", "JobPartId", ""});
        IMPORTS.put("import-received-payment-data", new String[]{"ReceivedPayment", "ReceivedPayment", "ReceivedPaymentId", ""});
        IMPORTS.put("import-document-data", new String[]{"Document", "CallPadHistoryLog", "CallPadHistoryLogId", "AttachmentUrl"});
        IMPORTS.put("import-sticky-notes", new String[]{"StickyNote", "CallPadHistoryLog", "CallPadHistoryLogId", ""});
        IMPORTS.put("import-job-invoice-data", new String[]{"JobInvoice", "JobInvoice", "InvoiceId", "Signature"});
        IMPORTS.put("import-invoice-part-data", new String[]{"InvoicePart", "InvoicePart", "InvoicePartId", ""});
        IMPORTS.put("import-job-service-performed-data", new String[]{"JobServicePerformed", "JobServicePerformed", "ServicePerformedId", ""});
        IMPORTS.put("import-invoice-equipment-data", new String[]{"InvoiceEquipment", "InvoiceEquipment", "InvoiceEquipmentId", "AttachmentUrl"});
    }

    private final HttpServer server;
    private final Path uploads;
    private final List<Map<String, String>> companies = new ArrayList<>();
    private final List<Map<String, Object>> users = new ArrayList<>();
    /** companyId -> table -> rows. */
    private final Map<String, Map<String, List<Map<String, String>>>> data = new HashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private long nextId = 5000;
    /** The paths asked for, in order. */
    public final List<String> requests = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        StubServer stub = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/seed.json"));
        System.out.println("Stub web API listening on http://127.0.0.1:" + stub.port());
    }

    @SuppressWarnings("unchecked")
    public static StubServer start(int port, Path seedFile) throws IOException {
        return new StubServer(port, new Gson().fromJson(Files.readString(seedFile), Map.class));
    }

    @SuppressWarnings("unchecked")
    private StubServer(int port, Map<String, Object> seed) throws IOException {
        for (Map<String, Object> company : (List<Map<String, Object>>) seed.get("companies")) {
            Map<String, List<Map<String, String>>> tables = new HashMap<>();
            ((Map<String, List<Map<String, Object>>>) company.remove("tables")).forEach((table, rows) -> {
                List<Map<String, String>> list = new ArrayList<>();
                rows.forEach(row -> list.add(strings(row)));
                tables.put(table, list);
            });
            Map<String, String> info = strings(company);
            companies.add(info);
            data.put(info.get("CompanyId"), tables);
        }
        users.addAll((List<Map<String, Object>>) seed.get("users"));
        uploads = Files.createTempDirectory("stub-uploads");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Seed values as strings; an AppointmentDate "+N HH:mm" is N days from today. */
    private static Map<String, String> strings(Map<String, Object> row) {
        Map<String, String> result = new LinkedHashMap<>();
        row.forEach((key, value) -> result.put(key, value instanceof String ? (String) value : String.valueOf(value)));
        Matcher relative = Pattern.compile("^([+-]\\d+) (.*)$").matcher(result.getOrDefault("AppointmentDate", ""));
        if (relative.matches()) {
            result.put("AppointmentDate", LocalDate.now().plusDays(Integer.parseInt(relative.group(1))) + " " + relative.group(2));
        }
        return result;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The company's rows of a table, as the stub holds them now. */
    public synchronized List<Map<String, String>> rows(String companyId, String table) {
        return data.get(companyId).computeIfAbsent(table, t -> new ArrayList<>());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path.substring(path.lastIndexOf('/') + 1));
        JsonObject answer;
        if (path.startsWith("/uploads/") && Files.exists(uploads.resolve(path.substring(9)))) {
            reply(exchange, 200, Files.readAllBytes(uploads.resolve(path.substring(9))));
            return;
        } else if (!path.startsWith(BASE)) {
            answer = refuse("Unknown path " + path);
        } else {
            answer = answer(path.substring(BASE.length()), new Request(exchange), exchange);
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + answer.get("Status") + " " + answer.get("Message"));
        int code = answer.get("Status").getAsBoolean() ? 200 : answer.has("Expired") ? 401 : 400;
        reply(exchange, code, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject refuse(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", false);
        answer.addProperty("Message", message);
        return answer;
    }

    private static JsonObject ok(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", true);
        answer.addProperty("Message", message);
        return answer;
    }

    private JsonObject answer(String name, Request request, HttpExchange exchange) throws IOException {
        if (name.equals("login")) {
            return login(request);
        }
        Map<String, Object> user = tokens.get(exchange.getRequestHeaders().getFirst("Token"));
        if (user == null) {
            JsonObject answer = refuse("Session expired, please login again");
            answer.addProperty("Expired", true);
            return answer;
        }
        if (name.equals("change-password")) {
            if (!request.params.getOrDefault("OldPassword", "").equals(user.get("Password"))) {
                return refuse("The current password is wrong");
            }
            user.put("Password", request.params.get("NewPassword"));
            return ok("Password changed");
        }
        if (name.equals("log-upload")) {
            JsonObject answer = ok("Log stored");
            answer.addProperty("AttachmentUrl", store(request, exchange));
            return answer;
        }
        String companyId = request.params.get("CompanyId");
        if (!((List<?>) user.get("Companies")).contains(companyId)) {
            return refuse("No access to company " + companyId);
        }
        switch (name) {
            case "export-sync-data":
                return exportSyncData(companyId, user);
            case "export-technician-job-appointment-ids": {
                JsonObject answer = ok("Job appointment ids");
                JsonArray ids = new JsonArray();
                rows(companyId, "JobAppointment").forEach(row -> ids.add(row.get("JobAppointmentId")));
                answer.add("JobAppointmentIds", ids);
                answer.addProperty("MailCount", String.valueOf(rows(companyId, "Mail").size()));
                return answer;
            }
            case "import-technician-schedule-appointment-data":
                return importAppointments(companyId, request);
            case "send-Invoice-to-technician": {
                String invoiceId = request.params.get("InvoiceId");
                if (find(rows(companyId, "JobInvoice"), "InvoiceId", invoiceId) == null) {
                    return refuse("Invoice " + invoiceId + " not found");
                }
                rows(companyId, "SentInvoiceEmail").add(new LinkedHashMap<>(request.params));
                JsonObject answer = ok("Invoice sent to " + request.params.get("Email"));
                answer.addProperty("InvoiceId", invoiceId);
                return answer;
            }
            case "GPS-upload":
                rows(companyId, "GpsLog").add(new LinkedHashMap<>(request.params));
                return ok("GPS stored");
            default:
                return IMPORTS.containsKey(name) ? importRow(IMPORTS.get(name), companyId, request, exchange)
                        : refuse("Unknown path " + name);
        }
    }

    private JsonObject login(Request request) {
        for (Map<String, Object> user : users) {
            if (user.get("UserName").equals(request.params.get("UserName")) && user.get("Password").equals(request.params.get("Password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                String companyId = (String) ((List<?>) user.get("Companies")).get(0);
                Map<String, String> company = companies.stream().filter(c -> c.get("CompanyId").equals(companyId)).findFirst().get();
                JsonObject answer = ok("Welcome " + user.get("UserName"));
                answer.addProperty("UserId", (String) user.get("UserId"));
                answer.addProperty("CompanyId", companyId);
                answer.addProperty("CompanyName", company.get("CompanyName"));
                answer.addProperty("Token", token);
                answer.addProperty("ThemeColor", company.get("ThemeColor"));
                return answer;
            }
        }
        return refuse("Invalid user name or password");
    }

    private JsonObject exportSyncData(String companyId, Map<String, Object> user) {
        JsonObject tables = new JsonObject();
        Gson gson = new Gson();
        data.get(companyId).forEach((table, rows) -> tables.add(table, gson.toJsonTree(rows)));
        JsonArray companyRows = new JsonArray();
        companies.stream().filter(c -> ((List<?>) user.get("Companies")).contains(c.get("CompanyId"))).forEach(c -> {
            JsonObject row = new JsonObject();
            row.addProperty("CompanyId", c.get("CompanyId"));
            row.addProperty("CompanyName", c.get("CompanyName"));
            companyRows.add(row);
        });
        tables.add("Company", companyRows);
        JsonArray userRows = new JsonArray();
        users.stream().filter(u -> ((List<?>) u.get("Companies")).contains(companyId)).forEach(u -> {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"UserId", "MasterUserId", "UserName", "Email"}) {
                row.addProperty(key, (String) u.get(key));
            }
            userRows.add(row);
        });
        tables.add("Users", userRows);
        JsonObject answer = ok("Data synced for " + companyId);
        answer.add("Data", tables);
        answer.addProperty("MailCount", String.valueOf(rows(companyId, "Mail").size()));
        return answer;
    }

    private JsonObject importAppointments(String companyId, Request request) {
        for (JsonElement element : JsonParser.parseString(request.params.getOrDefault("Appointments", "[]")).getAsJsonArray()) {
            Map<String, String> posted = Request.strings(element.getAsJsonObject());
            Map<String, String> row = find(rows(companyId, "JobAppointment"), "JobAppointmentId", posted.get("JobAppointmentId"));
            if (row == null) {
                return refuse("Appointment " + posted.get("JobAppointmentId") + " not found");
            }
            posted.remove("UserId");
            posted.remove("CompanyId");
            row.putAll(posted);
        }
        return ok("Appointments updated");
    }

    /** An IsNew row gets a new id, an existing one is updated, IsDeleted=1 removes it. */
    private JsonObject importRow(String[] spec, String companyId, Request request, HttpExchange exchange) throws IOException {
        List<Map<String, String>> rows = rows(companyId, spec[0]);
        Map<String, String> posted = new LinkedHashMap<>(request.params);
        posted.remove("UserId");
        posted.remove("CompanyId");
        String postedId = posted.getOrDefault(spec[2], "");
        boolean isNew = "1".equals(posted.get("IsNew"));
        boolean isDeleted = "1".equals(posted.get("IsDeleted"));
        Map<String, String> row = find(rows, spec[2], postedId);
        String value = "0";
        if (isDeleted) {
            rows.remove(row);
        } else if (isNew) {
            value = String.valueOf(nextId++);
            row = new LinkedHashMap<>(posted);
            row.put(spec[2], value);
            row.put("IsNew", "0");
            rows.add(row);
        } else if (row == null) {
            return refuse(spec[1] + " " + postedId + " not found");
        } else {
            row.putAll(posted);
        }
        JsonObject answer = ok(spec[1] + " saved");
        String url = store(request, exchange);
        if (url != null && !isDeleted) {
            row.put(spec[3], url);
            answer.addProperty("AttachmentUrl", url);
        }
        JsonObject entity = new Gson().toJsonTree(posted).getAsJsonObject();
        entity.addProperty("IsDeleted", isDeleted);
        JsonObject data = new JsonObject();
        data.add(spec[1], entity);
        answer.add("Data", data);
        JsonObject primaryKey = new JsonObject();
        primaryKey.addProperty("Value", value);
        answer.add("PrimaryKeyId", primaryKey);
        return answer;
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
        return rows.stream().filter(row -> value != null && value.equals(row.get(column))).findFirst().orElse(null);
    }

    /** Saves the uploaded file, if any; gives the URL it is served under. */
    private String store(Request request, HttpExchange exchange) throws IOException {
        if (request.fileName == null) {
            return null;
        }
        String name = (nextId++) + "-" + request.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(uploads.resolve(name), request.file);
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/uploads/" + name;
    }

    /** The posted fields (JSON object, form fields or multipart) and the uploaded file. */
    private static class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        String fileName;
        byte[] file;

        Request(HttpExchange exchange) throws IOException {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (type.startsWith("application/json")) {
                params.putAll(strings(JsonParser.parseString(new String(body.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8)).getAsJsonObject()));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                    }
                }
            } else if (type.startsWith("multipart/form-data")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9);
                for (String part : body.split("--" + Pattern.quote(boundary))) {
                    int headerEnd = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(part);
                    if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                        continue;
                    }
                    byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
                    if (fileName.find()) {
                        this.fileName = fileName.group(1);
                        file = content;
                    } else {
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
        }

        static Map<String, String> strings(JsonObject object) {
            Map<String, String> map = new LinkedHashMap<>();
            object.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
            return map;
        }
    }
}
