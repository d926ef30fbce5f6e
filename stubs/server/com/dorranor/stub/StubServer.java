/*
 * Stand-in for the app's backend (backend.example, api.example, service.example, paths under
 * /api/index.php/) and its two SMS gateways (https://www.txtguru.in/imobile/api.php and
 * http://vngsms.com/api/sendhttp.php), written for the tests and the README's start command.
 * Users live in memory, seeded from stubs/server/stub-data.json; every SMS is appended to
 * target/stub-sms.log as "<number>\t<text>".
 */
package com.dorranor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final Path SMS_LOG = Paths.get("target", "stub-sms.log");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static boolean started;
    private static JSONObject data;
    private static JSONArray users;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            data = new JSONObject(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("stub.data", "stubs/server/stub-data.json"))), StandardCharsets.UTF_8));
            users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                user.put("expire_date", LocalDate.parse(user.getString("active_date"))
                        .plusDays(findPackage("id", user.getString("package_id")).getInt("days")).toString());
            }
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            };
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                http.createContext("/", handler);
                http.setExecutor(Executors.newCachedThreadPool());
                http.start();
            } catch (BindException e) {
                // Another run's stand-in already serves this port.
            }
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
                    keyStore.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", handler);
                https.setExecutor(Executors.newCachedThreadPool());
                https.start();
            } catch (BindException e) {
                // Another run's stand-in already serves this port.
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    /** The text of the latest SMS sent to a number ending in the given digits, or null. */
    public static synchronized String lastSmsTo(String numberSuffix) {
        try {
            if (!Files.exists(SMS_LOG)) {
                return null;
            }
            List<String> lines = Files.readAllLines(SMS_LOG, StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                String[] parts = lines.get(i).split("\t", 2);
                if (parts.length == 2 && parts[0].endsWith(numberSuffix)) {
                    return parts[1];
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // No SMS is delivered here: unlike the real gateways, each gateway path only logs the
            // number and text, ignores the query's other parameters, and answers 200 with a plain
            // "OK".
            if (path.equals("/imobile/api.php")) {
                recordSms(query.get("dmobile"), query.get("message"));
                reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/sendhttp.php")) {
                recordSms(query.get("mobiles"), query.get("message"));
                reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/api/uploads/[\\w-]+\\.png")) {
                reply(exchange, 200, "image/png", placeholderPng(path));
            } else if (path.startsWith("/api/index.php/")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject answer = api(path.substring("/api/index.php/".length()),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body));
                int status = answer == null ? 404 : 200;
                if (answer == null) {
                    answer = new JSONObject().put("message", "Not found");
                }
                reply(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static synchronized JSONObject api(String route, JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        JSONObject user;
        switch (route) {
            case "auth/login":
                user = findUser("email", in.optString("username"));
                if (user == null) {
                    user = findUser("mobile", in.optString("username"));
                }
                if (user == null || !user.getString("password").equals(in.optString("password"))) {
                    return out.put("message", "Invalid username or password");
                }
                if (!user.getBoolean("verified")) {
                    return out.put("message", "Users Mobile number is not verified")
                            .put("user_id", user.getString("id"))
                            .put("user_phone", user.getString("mobile"))
                            .put("user_phone_otp", user.getString("user_phone_otp"))
                            .put("father_phone", user.getString("fmobile"))
                            .put("user_father_phone_otp", user.getString("user_father_phone_otp"));
                }
                return putPackage(out.put("message", "Successfully login.")
                        .put("id", user.getString("id"))
                        .put("father_phone", user.getString("fmobile")), user);
            case "register":
                for (String field : new String[]{"name", "password", "email", "mobile", "fathername", "fmobile"}) {
                    if (in.optString(field).trim().isEmpty()) {
                        return out.put("message", "The " + field + " field is required.");
                    }
                }
                if (findUser("email", in.getString("email")) != null) {
                    return out.put("message", "Email already registered");
                }
                if (findUser("mobile", in.getString("mobile")) != null) {
                    return out.put("message", "Mobile number already registered");
                }
                JSONObject free = findPackage("title", "Free Package");
                LocalDate today = LocalDate.now();
                user = new JSONObject();
                for (String field : new String[]{"name", "password", "email", "mobile", "fathername", "fmobile", "location_id"}) {
                    user.put(field, in.optString(field));
                }
                user.put("id", String.valueOf(nextUserId()))
                        .put("verified", false)
                        .put("user_phone_otp", newOtp())
                        .put("user_father_phone_otp", newOtp())
                        .put("package_id", free.getString("id"))
                        .put("active_date", today.toString())
                        .put("expire_date", today.plusDays(free.getInt("days")).toString());
                users.put(user);
                return out.put("message", "Successfully Registered")
                        .put("user_id", user.getString("id"))
                        .put("user_phone", user.getString("mobile"))
                        .put("user_phone_otp", user.getString("user_phone_otp"))
                        .put("father_phone", user.getString("fmobile"))
                        .put("user_father_phone_otp", user.getString("user_father_phone_otp"));
            case "otp-status":
                user = findUser("id", in.optString("user_id"));
                if (user == null || !"1".equals(in.optString("user_phone_otp"))
                        || !"1".equals(in.optString("user_father_phone_otp"))) {
                    return out.put("message", "Otp Status not updated");
                }
                user.put("verified", true);
                return putPackage(out.put("message", "Otp Status Updated Successfully!"), user);
            case "auth/forgot-password":
                user = findUser("email", in.optString("email"));
                if (user == null) {
                    return out.put("message", "Email not found");
                }
                return out.put("message", "Otp sent to your email.")
                        .put("opt", newOtp())
                        .put("user_id", user.getString("id"))
                        .put("user_phone_no", user.getString("mobile"));
            case "auth/change-password":
                user = findUser("id", in.optString("id"));
                if (user == null || in.optString("password").isEmpty()) {
                    return out.put("message", "Password not changed");
                }
                user.put("password", in.getString("password"));
                return out.put("message", "Password Changed Successfully.");
            case "profile-view":
                user = findUser("id", in.optString("id"));
                if (user == null) {
                    return out.put("message", "User not found");
                }
                return putPackage(out.put("email", user.getString("email"))
                        .put("mobile", user.getString("mobile"))
                        .put("name", user.getString("name"))
                        .put("fathername", user.getString("fathername"))
                        .put("fmobile", user.getString("fmobile")), user);
            case "validate-coupon":
                JSONArray coupons = data.getJSONArray("coupons");
                for (int i = 0; i < coupons.length(); i++) {
                    if (coupons.getJSONObject(i).getString("name").equalsIgnoreCase(in.optString("coupon_name"))) {
                        return out.put("message", "Coupon applied Successfully")
                                .put("coupon_value", coupons.getJSONObject(i).getInt("value"));
                    }
                }
                return out.put("message", "Invalid coupon code");
            case "renew-package":
                user = findUser("id", in.optString("user_id"));
                JSONObject pack = findPackage("id", in.optString("package_id"));
                if (user == null || pack == null || pack.getInt("price") == 0
                        || !"Success".equals(in.optString("payment_status"))) {
                    return out.put("message", "Package not renewed");
                }
                user.put("package_id", pack.getString("id"))
                        .put("active_date", LocalDate.now().toString())
                        .put("expire_date", LocalDate.now().plusDays(pack.getInt("days")).toString());
                return putPackage(out.put("message", "Package Renewed Successfully"), user);
            case "locations":
                return out.put("respon", data.getJSONArray("locations"));
            case "packages":
                JSONArray packages = data.getJSONArray("packages");
                JSONArray list = new JSONArray();
                for (int i = 0; i < packages.length(); i++) {
                    JSONObject p = packages.getJSONObject(i);
                    list.put(new JSONObject().put("id", p.getString("id")).put("title", p.getString("title"))
                            .put("price", p.getString("price")).put("duration", p.getInt("days") + " Days")
                            .put("description", p.getString("description")));
                }
                return out.put("respon", list);
            case "block-websites":
                return out.put("respon", data.getJSONArray("websites"));
            case "advertise":
                return out.put("data", new JSONObject().put("respon", data.getJSONArray("ads")));
            case "support-contact":
                return out.put("message", data.getString("support"));
            default:
                return null;
        }
    }

    // Package name, status, days left, active and expiry date; days count down to "0" by the calendar.
    private static JSONObject putPackage(JSONObject out, JSONObject user) throws JSONException {
        long days = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(user.getString("expire_date"))));
        return out.put("package_name", findPackage("id", user.getString("package_id")).getString("title"))
                .put("package_status", days > 0 ? "Active" : "Expired")
                .put("no_of_days", String.valueOf(days))
                .put("package_active_date", user.getString("active_date"))
                .put("expire_date", user.getString("expire_date"));
    }

    private static JSONObject findUser(String field, String value) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!value.isEmpty() && user.getString(field).equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject findPackage(String field, String value) throws JSONException {
        JSONArray packages = data.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString(field).equals(value)) {
                return packages.getJSONObject(i);
            }
        }
        return null;
    }

    private static int nextUserId() throws JSONException {
        int max = 0;
        for (int i = 0; i < users.length(); i++) {
            max = Math.max(max, Integer.parseInt(users.getJSONObject(i).getString("id")));
        }
        return max + 1;
    }

    private static String newOtp() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    private static synchronized void recordSms(String number, String text) throws IOException {
        String line = String.valueOf(number).trim() + "\t" + String.valueOf(text).replaceAll("[\r\n\t]", " ") + "\n";
        Files.createDirectories(SMS_LOG.toAbsolutePath().getParent());
        Files.write(SMS_LOG, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    // A 64x32 PNG of one colour, taken from the file name so each ad looks different.
    private static byte[] placeholderPng(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 32];
        Arrays.fill(pixels, 0x404040 | (path.hashCode() & 0xBFBFBF));
        image.setRGB(0, 0, 64, 32, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
