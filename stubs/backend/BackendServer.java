/* Stands in for the game's backend server (the /api/v1 gateway the SDK calls): a local stand-in
 * on 127.0.0.1 with all state in memory, seeded from seed.json. Every reply is the SDK's envelope
 * {statusCode, msg, data}: HTTP 200 with statusCode 0 on success, HTTP 200 with a non-zero
 * statusCode on errors, HTTP 401 for a missing or unknown Bearer access token. Codes sent to an
 * e-mail address or phone are printed to standard output so a person can type them. */
package backend;

import static backend.BackendModel.copy;
import static backend.BackendModel.digits;
import static backend.BackendModel.iso;
import static backend.BackendModel.mask;
import static backend.BackendModel.obj;
import static backend.BackendModel.put;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendModel.Account;
import backend.BackendModel.Challenge;
import backend.BackendModel.Code;
import backend.BackendModel.Mail;
import backend.BackendModel.Purchase;
import backend.BackendModel.Session;
import backend.BackendModel.Ticket;

public final class BackendServer {

    public static final String DEFAULT_SEED = "stubs/backend/seed.json";
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;
    private static final long RESEND_WAIT_MS = 60 * 1000L;

    private interface Handler {
        JSONObject handle(Request r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile("^/api/v1" + path + "$");
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final class Request {
        Matcher path;
        Map<String, String> query;
        JSONObject body;
        Session session;
        Account account;

        String p(int group) {
            return path.group(group);
        }

        String s(String key) {
            return body.optString(key, "");
        }

        int q(String key, int fallback) {
            try {
                return Integer.parseInt(query.getOrDefault(key, ""));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final String apiKey;
    private final String clientId;
    private final JSONArray products;
    private final JSONArray welcomeMails;
    private final JSONObject notice;
    private final JSONObject remoteConfig;
    private final JSONObject antiAddiction;
    private final String ticketSecret = BackendModel.randomText(32, "0123456789abcdef");

    private int nextAccountId = 100001;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byUsername = new HashMap<>();
    /** Social accounts by provider + ":" + token (Apple also by its authorization code). */
    private final Map<String, Account> bySocial = new HashMap<>();
    private final Map<String, Account> guestsByFingerprint = new HashMap<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    /** Pending codes by purpose + "|" + target. */
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Set<String> confirmedEmails = new HashSet<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private int adEventsReceived;
    private int identityVerifications;

    private BackendServer(int port, JSONObject seed) throws Exception {
        apiKey = seed.getString("apiKey");
        clientId = seed.getString("clientId");
        products = seed.optJSONArray("products") != null ? seed.optJSONArray("products") : new JSONArray();
        welcomeMails = seed.optJSONArray("welcomeMails") != null ? seed.optJSONArray("welcomeMails") : new JSONArray();
        notice = seed.optJSONObject("notice");
        remoteConfig = seed.getJSONObject("remoteConfig");
        antiAddiction = seed.optJSONObject("antiAddiction") != null ? seed.optJSONObject("antiAddiction") : new JSONObject();
        registerRoutes();
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    // ── public API for tests and the start runner ───────────────────────────

    /** Starts on the port (0 = any free port), seeded from stubs/backend/seed.json. */
    public static BackendServer start(int port) {
        return start(port, DEFAULT_SEED);
    }

    public static BackendServer start(int port, String seedPath) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            return new BackendServer(port, new JSONObject(text));
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start from " + seedPath + ": " + e, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Every current access token becomes unknown (HTTP 401); refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        byAccess.clear();
    }

    /** Every current refresh token becomes unknown (refresh answers 1001). */
    public synchronized void revokeRefreshTokens() {
        byRefresh.clear();
    }

    /** The live remote config served by GET /sdk/config (e.g. set "maintenanceMode" or "forceUpdate"). */
    public JSONObject remoteConfig() {
        return remoteConfig;
    }

    /** The live anti-addiction config served by GET /anti-addiction/config and used for status. */
    public JSONObject antiAddictionConfig() {
        return antiAddiction;
    }

    /** How many POST /anti-addiction/identity-verification calls succeeded. */
    public synchronized int identityVerifications() {
        return identityVerifications;
    }

    /** The last code sent to this e-mail address or phone number, or null. */
    public synchronized String lastCode(String target) {
        return lastCodes.get(target);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("[backend] listening on " + server.getBaseUrl()
                + " (apiKey " + server.apiKey + ", clientId " + server.clientId + ")");
        Thread.currentThread().join();
    }

    // ── HTTP plumbing ───────────────────────────────────────────────────────

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Route route = null;
            Matcher matcher = null;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(path);
                if (candidate.method.equals(method) && m.matches()) {
                    route = candidate;
                    matcher = m;
                    break;
                }
            }
            if (route == null) {
                reply = fail(404, "Không tìm thấy đường dẫn " + method + " " + path);
            } else if (!path.endsWith("/auth/refresh-token")
                    && !apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                reply = fail(403, "API key không hợp lệ");
            } else {
                Request r = new Request();
                r.path = matcher;
                r.query = parseQuery(exchange.getRequestURI().getRawQuery());
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                r.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                synchronized (this) {
                    if (route.auth) {
                        String header = exchange.getRequestHeaders().getFirst("Authorization");
                        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
                        r.session = byAccess.get(token);
                        r.account = r.session != null ? r.session.account : null;
                    }
                    if (route.auth && r.account == null) {
                        status = 401;
                        reply = fail(401, "Phiên đăng nhập đã hết. Bạn vui lòng đăng nhập lại");
                    } else {
                        reply = route.handler.handle(r);
                    }
                }
            }
        } catch (org.json.JSONException e) {
            reply = fail(400, "Dữ liệu gửi lên không hợp lệ: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, "Lỗi máy chủ: " + e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (IOException ignored) {
            // the caller went away without reading (the heartbeat never reads its reply)
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JSONObject ok(Object data) {
        return obj("statusCode", 0, "msg", "Success", "data", data);
    }

    private static JSONObject fail(int code, String msg) {
        return obj("statusCode", code, "msg", msg);
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    // ── endpoints ───────────────────────────────────────────────────────────

    private void registerRoutes() {
        // sign-in
        route("POST", "/login", false, r -> {
            Account a = byUsername.get(r.s("username"));
            if (a == null) {
                return fail(1005, "Tài khoản không tồn tại");
            }
            if (!a.password.equals(r.s("password"))) {
                return fail(1006, "Mật khẩu không đúng");
            }
            return signedIn(a, false);
        });
        route("POST", "/signup", false, r -> {
            String username = r.s("username");
            if (username.isEmpty() || r.s("password").isEmpty()) {
                return fail(400, "Vui lòng nhập tên đăng nhập và mật khẩu");
            }
            if (byUsername.containsKey(username)) {
                return fail(1003, "Tên đăng nhập đã tồn tại");
            }
            Account a = newAccount("account", username, r.s("password"), r.body);
            a.passwordSet = true;
            return signedIn(a, false);
        });
        route("POST", "/signup/guest", false, r -> {
            JSONObject system = r.body.optJSONObject("system");
            String fingerprint = system != null ? system.optString("fingerprint", "") : "";
            Account a = guestsByFingerprint.get(fingerprint);
            if (a == null || !a.guest || !accounts.containsKey(a.id)) {
                a = newAccount("guest", "GG" + nextAccountId + "Q", BackendModel.randomText(10, "abcdefghijkmnpqrstuvwxyz23456789"), r.body);
                a.guest = true;
                if (!fingerprint.isEmpty()) {
                    guestsByFingerprint.put(fingerprint, a);
                }
            }
            return signedIn(a, true);
        });
        route("POST", "/(google|facebook|apple)/signup", false, r -> {
            String provider = r.p(1);
            String token = r.s("token");
            String authCode = r.s("authorizationCode");
            if (token.isEmpty() && authCode.isEmpty()) {
                int code = "google".equals(provider) ? 1044 : "facebook".equals(provider) ? 1046 : 1048;
                return fail(code, "Thiếu token đăng nhập " + provider);
            }
            Account a = !token.isEmpty() ? bySocial.get(provider + ":" + token) : null;
            if (a == null && !authCode.isEmpty()) {
                a = bySocial.get(provider + ":" + authCode);
            }
            if (a == null || !accounts.containsKey(a.id)) {
                a = newAccount(provider, null, BackendModel.randomText(12, "abcdefghijkmnpqrstuvwxyz23456789"), r.body);
                if (!r.s("fullName").isEmpty()) {
                    a.fullName = r.s("fullName");
                }
            }
            for (String key : new String[]{token, authCode}) {
                if (!key.isEmpty()) {
                    bySocial.put(provider + ":" + key, a);
                }
            }
            return signedIn(a, false);
        });
        route("POST", "/auth/refresh-token", false, r -> {
            Session old = byRefresh.get(r.s("refreshToken"));
            if (old == null || !accounts.containsKey(old.account.id)) {
                return fail(1001, "Phiên đăng nhập đã hết. Bạn vui lòng đăng nhập lại");
            }
            drop(old);
            Session s = newSession(old.account);
            return ok(obj("tokens", s.tokens(), "player", s.account.toJson()));
        });
        route("DELETE", "/logout", true, r -> {
            drop(r.session);
            return ok(null);
        });

        // profile
        route("GET", "/detail/([^/]+)", true, r -> {
            JSONObject denied = notSelf(r, r.p(1));
            return denied != null ? denied : ok(obj("player", r.account.toJson()));
        });
        route("PUT", "/detail/updateInfo/([^/]+)", true, r -> {
            JSONObject denied = notSelf(r, r.p(1));
            return denied != null ? denied : updateInfo(r);
        });
        route("POST", "/anti-addiction/identity-verification", true, r -> {
            LocalDate birth = BackendModel.parseDate(r.s("dob"));
            if (r.s("fullName").trim().isEmpty() || birth == null) {
                return fail(400, "Vui lòng nhập họ tên và ngày sinh hợp lệ");
            }
            Account a = r.account;
            identityVerifications++;
            a.fullName = r.s("fullName").trim();
            a.dob = birth.toString();
            if (!r.s("identityCard").isEmpty()) {
                a.identityCard = r.s("identityCard").trim();
            }
            return ok(obj("verified", true, "age", BackendModel.age(birth), "ageGroup", ageGroup(a)));
        });
        route("POST", "/auth/guest-upgrade", true, r -> {
            Account a = r.account;
            String username = r.s("username");
            String email = r.s("email").trim();
            if (!a.guest) {
                return fail(400, "Tài khoản này không phải tài khoản khách");
            }
            if (username.isEmpty() || r.s("password").isEmpty()) {
                return fail(400, "Vui lòng nhập tên đăng nhập và mật khẩu");
            }
            if (byUsername.containsKey(username)) {
                return fail(1003, "Tên đăng nhập đã tồn tại");
            }
            if (!email.isEmpty() && byEmail(email) != null) {
                return fail(1004, "Email đã được sử dụng");
            }
            byUsername.remove(a.username);
            a.username = username;
            a.password = r.s("password");
            byUsername.put(username, a);
            a.passwordSet = true;
            a.guest = false;
            a.provider = "account";
            guestsByFingerprint.values().removeIf(g -> g == a);
            if (!email.isEmpty()) {
                a.email = email;
                a.emailConfirmed = confirmedEmails.contains(email);
            }
            drop(r.session);
            return ok(obj("player", a.toJson(), "tokens", newSession(a).tokens()));
        });
        route("POST", "/account/bind/(facebook|google)", true, r -> {
            String key = r.p(1) + ":" + r.s("token");
            if (r.s("token").isEmpty()) {
                return fail(400, "Thiếu token liên kết tài khoản");
            }
            Account owner = bySocial.get(key);
            if (owner != null && owner != r.account && accounts.containsKey(owner.id)) {
                return fail(1003, "Tài khoản " + r.p(1) + " này đã được liên kết với người chơi khác");
            }
            bySocial.put(key, r.account);
            return ok(obj("provider", r.p(1), "linked", true));
        });
        route("PUT", "/social/([^/]+)/change-password", true, r -> {
            JSONObject denied = notSelf(r, r.p(1));
            if (denied != null) {
                return denied;
            }
            if (r.s("password").isEmpty()) {
                return fail(400, "Vui lòng nhập mật khẩu");
            }
            r.account.password = r.s("password");
            r.account.passwordSet = true;
            return ok(obj("player", r.account.toJson()));
        });
        route("DELETE", "/player/([^/]+)/de-active", true, r -> {
            JSONObject denied = notSelf(r, r.p(1));
            if (denied != null) {
                return denied;
            }
            Account a = r.account;
            accounts.remove(a.id);
            byUsername.remove(a.username);
            bySocial.values().removeIf(x -> x == a);
            guestsByFingerprint.values().removeIf(x -> x == a);
            byAccess.values().removeIf(s -> s.account == a);
            byRefresh.values().removeIf(s -> s.account == a);
            return ok(obj("deleted", true, "id", a.id));
        });

        // passwords and codes
        route("POST", "/password/request-change-password", true, r -> {
            String email = r.account.email;
            if (email.isEmpty()) {
                return fail(1010, "Tài khoản chưa có email để nhận mã xác thực. Vui lòng cập nhật email trước");
            }
            Code pending = codes.get("change-password|" + email);
            if (pending != null && System.currentTimeMillis() - pending.sentAt < RESEND_WAIT_MS) {
                return fail(1017, "Mã xác thực đã được gửi. Vui lòng đợi một phút rồi yêu cầu lại");
            }
            sendCode("change-password", email, 6, r.account);
            return ok(obj("email", mask(email)));
        });
        route("POST", "/password/change-password", true, r -> {
            Account a = r.account;
            if (!a.password.equals(r.s("oldPassword"))) {
                return fail(1006, "Mật khẩu hiện tại không đúng");
            }
            JSONObject bad = useCode("change-password", a.email, r.body.opt("code"));
            if (bad != null) {
                return bad;
            }
            a.password = r.s("newPassword");
            a.passwordSet = true;
            return ok(null);
        });
        route("POST", "/request-confirm-email", false, r -> {
            String email = r.s("email").trim();
            if (email.isEmpty()) {
                return fail(400, "Vui lòng nhập email");
            }
            // Both e-mail confirmation screens accept exactly 8 digits.
            sendCode("confirm-email", email, 8, null);
            return ok(obj("email", mask(email)));
        });
        route("POST", "/confirm-email", false, r -> {
            String email = r.s("email").trim();
            JSONObject bad = useCode("confirm-email", email, r.body.opt("code"));
            if (bad != null) {
                return bad;
            }
            confirmedEmails.add(email);
            Account a = byEmail(email);
            if (a != null) {
                a.emailConfirmed = true;
            }
            return ok(obj("email", email, "confirmed", true));
        });
        route("POST", "/request-forgot-password", false, r -> {
            String email = r.s("email").trim();
            if (byEmail(email) == null) {
                return fail(1010, "Không có tài khoản nào dùng email này");
            }
            sendCode("forgot-password", email, 6, null);
            return ok(obj("email", mask(email)));
        });
        route("POST", "/forgot-password", false, r -> {
            String email = r.s("email").trim();
            Account a = byEmail(email);
            if (a == null) {
                return fail(1010, "Không có tài khoản nào dùng email này");
            }
            JSONObject bad = useCode("forgot-password", email, r.body.opt("code"));
            if (bad != null) {
                return bad;
            }
            a.password = r.s("password");
            a.passwordSet = true;
            return ok(null);
        });
        route("POST", "/send-otp", true, r -> {
            String phone = r.s("phone").trim();
            if (phone.isEmpty()) {
                return fail(400, "Vui lòng nhập số điện thoại");
            }
            sendCode("otp", phone, 6, r.account);
            return ok(obj("phone", mask(phone), "expiredAt", iso(System.currentTimeMillis() + CODE_TTL_MS)));
        });
        route("POST", "/verify-otp", false, r -> {
            String phone = r.s("phone").trim();
            Code pending = codes.get("otp|" + phone);
            JSONObject bad = useCode("otp", phone, r.body.opt("otpCode"));
            if (bad != null) {
                return bad;
            }
            Account owner = byPhone(phone);
            if (owner != null && owner != pending.requester) {
                return fail(1016, "Số điện thoại đã được sử dụng");
            }
            pending.requester.phone = phone;
            return ok(obj("verified", true, "phone", phone));
        });

        // contact bind / change (help centre and identity screen)
        route("POST", "/account/contact/bind/request", true, r -> {
            String type = r.s("type");
            String value = r.s("value").trim();
            if (!"email".equals(type) && !"phone".equals(type) || value.isEmpty()) {
                return fail(400, "Vui lòng chọn email hoặc số điện thoại và nhập giá trị");
            }
            if (!contact(r.account, type).isEmpty()) {
                return fail(1067, "Tài khoản đã có " + ("email".equals(type) ? "email" : "số điện thoại")
                        + ". Vui lòng chọn Đổi thay vì Liên kết");
            }
            JSONObject used = contactInUse(r.account, type, value);
            if (used != null) {
                return used;
            }
            Challenge c = new Challenge(r.account, type);
            c.stage = "bind";
            return challengeSent(c, value);
        });
        route("POST", "/account/contact/bind/confirm", true, r -> {
            Challenge c = challenge(r, "bind");
            if (c == null) {
                return fail(1064, "Mã xác thực không tồn tại hoặc đã hết hạn. Vui lòng gửi lại mã");
            }
            return finishChallenge(r, c);
        });
        route("POST", "/account/contact/change/request-old", true, r -> {
            String type = r.s("type");
            if (!"email".equals(type) && !"phone".equals(type)) {
                return fail(400, "Vui lòng chọn email hoặc số điện thoại");
            }
            String current = contact(r.account, type);
            if (current.isEmpty()) {
                return fail(1066, "Tài khoản chưa có " + ("email".equals(type) ? "email" : "số điện thoại")
                        + ". Vui lòng liên kết trước");
            }
            Challenge c = new Challenge(r.account, type);
            c.stage = "old";
            return challengeSent(c, current);
        });
        route("POST", "/account/contact/change/verify-old", true, r -> {
            Challenge c = challenge(r, "old");
            if (c == null) {
                return fail(1064, "Mã xác thực không tồn tại hoặc đã hết hạn. Vui lòng gửi lại mã");
            }
            if (!c.code.value.equals(String.valueOf(r.body.opt("code")).trim())) {
                return fail(1054, "Mã xác thực không đúng");
            }
            c.stage = "verified";
            return ok(obj("challengeId", c.id, "maskedTarget", mask(c.target)));
        });
        route("POST", "/account/contact/change/request-new", true, r -> {
            Challenge c = challenges.get(r.s("challengeId"));
            String value = r.s("value").trim();
            if (c == null || c.account != r.account || !("verified".equals(c.stage) || "new".equals(c.stage))) {
                return fail(1064, "Vui lòng xác thực thông tin liên hệ hiện tại trước");
            }
            if (value.isEmpty()) {
                return fail(400, "Vui lòng nhập giá trị");
            }
            JSONObject used = contactInUse(r.account, c.type, value);
            if (used != null) {
                return used;
            }
            c.stage = "new";
            return challengeSent(c, value);
        });
        route("POST", "/account/contact/change/confirm-new", true, r -> {
            Challenge c = challenge(r, "new");
            if (c == null) {
                return fail(1064, "Mã xác thực không tồn tại hoặc đã hết hạn. Vui lòng gửi lại mã");
            }
            return finishChallenge(r, c);
        });

        // mail
        route("GET", "/mail-notification", true, r -> {
            List<Mail> mails = new ArrayList<>(r.account.mails);
            mails.sort(Comparator.comparingLong((Mail m) -> m.createdAt).reversed());
            int unread = 0;
            for (Mail m : mails) {
                unread += m.read ? 0 : 1;
            }
            JSONArray list = new JSONArray();
            for (Object m : page(mails, r.q("page", 1), r.q("limit", 100))) {
                list.put(((Mail) m).toJson());
            }
            return ok(obj("list", list, "count", mails.size(), "unread_count", unread,
                    "page", r.q("page", 1), "limit", r.q("limit", 100)));
        });
        route("PUT", "/mail-notification/([^/]+)", true, r -> {
            Mail m = mail(r.account, r.p(1));
            if (m == null) {
                return fail(404, "Không tìm thấy thư");
            }
            m.read = true;
            return ok(m.toJson());
        });
        route("DELETE", "/mail-notification/([^/]+)", true, r -> {
            Mail m = mail(r.account, r.p(1));
            if (m == null) {
                return fail(404, "Không tìm thấy thư");
            }
            r.account.mails.remove(m);
            return ok(obj("deleted", 1));
        });
        route("POST", "/mail-notification/deletes", true, r -> {
            JSONArray ids = r.body.optJSONArray("ids");
            if (ids == null) {
                return fail(400, "Vui lòng chọn thư cần xóa");
            }
            Set<String> wanted = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                wanted.add(ids.optString(i, ""));
            }
            int before = r.account.mails.size();
            r.account.mails.removeIf(m -> wanted.contains(m.id));
            return ok(obj("deleted", before - r.account.mails.size()));
        });

        // support tickets
        route("GET", "/ticket", true, r -> {
            JSONArray list = new JSONArray();
            for (int i = r.account.tickets.size() - 1; i >= 0; i--) {
                list.put(r.account.tickets.get(i).toJson());
            }
            return ok(obj("list", list, "total", list.length()));
        });
        route("POST", "/ticket/new", true, r -> {
            if (r.s("title").trim().isEmpty() || r.s("message").trim().isEmpty()) {
                return fail(400, "Vui lòng nhập tiêu đề và nội dung");
            }
            Ticket t = new Ticket(copy(r.body));
            t.listMessage.put(obj("authName", r.account.username, "message", r.s("message"),
                    "createdAt", iso(t.createdAt)));
            r.account.tickets.add(t);
            return ok(t.toJson());
        });
        route("GET", "/ticket/([^/]+)", true, r -> {
            Ticket t = ticket(r.account, r.p(1));
            return t == null ? fail(404, "Không tìm thấy yêu cầu hỗ trợ") : ok(obj("ticket", t.toJson()));
        });
        route("POST", "/ticket/([^/]+)", true, r -> {
            Ticket t = ticket(r.account, r.p(1));
            if (t == null) {
                return fail(404, "Không tìm thấy yêu cầu hỗ trợ");
            }
            if (r.s("message").trim().isEmpty()) {
                return fail(400, "Vui lòng nhập nội dung");
            }
            t.listMessage.put(obj("authName", r.account.username, "message", r.s("message"),
                    "createdAt", iso(System.currentTimeMillis())));
            return ok(t.toJson());
        });

        // payments
        route("GET", "/client/purchase/products", true, r -> {
            if (!clientId.equals(r.query.get("clientId"))) {
                return fail(1000, "clientId không hợp lệ");
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).optBoolean("isActive", true)) {
                    list.put(copy(products.getJSONObject(i)));
                }
            }
            return ok(list);
        });
        route("GET", "/client/purchase/?", true, r -> {
            List<Purchase> done = new ArrayList<>();
            for (Purchase p : purchases.values()) {
                if (p.account == r.account && "SUCCESS".equals(p.status)) {
                    done.add(p);
                }
            }
            if (done.isEmpty()) {
                return fail(1049, "Chưa có giao dịch nào");
            }
            done.sort(Comparator.comparingLong((Purchase p) -> p.completedAt).reversed());
            int pageNo = Math.max(1, r.q("page", 1));
            int limit = Math.max(1, r.q("limit", 20));
            JSONArray list = new JSONArray();
            for (Object p : page(done, pageNo, limit)) {
                list.put(((Purchase) p).toJson());
            }
            return ok(obj("list", list, "total", done.size(), "page", pageNo, "limit", limit));
        });
        route("POST", "/client/purchase/init-payment", true, r -> {
            JSONObject product = product(r.s("productId"));
            if (product == null) {
                return fail(400, "Không tìm thấy gói nạp " + r.s("productId"));
            }
            Purchase reuse = null;
            for (Purchase p : purchases.values()) {
                if (p.account == r.account && "PENDING".equals(p.status) && p.productId().equals(r.s("productId"))
                        && p.request.optString("roleId", "").equals(r.s("roleId"))
                        && p.request.optString("serverGameId", "").equals(r.s("serverGameId"))) {
                    reuse = p;
                }
            }
            Purchase p = reuse != null ? reuse : new Purchase(r.account, product, copy(r.body));
            purchases.put(p.code, p);
            return ok(obj("code", p.code, "purchaseCode", p.code, "isDuplicate", reuse != null,
                    "productId", p.productId(), "amount", product.optLong("price", 0L),
                    "currency", product.optString("currency", "VND"), "status", p.status));
        });
        route("POST", "/client/purchase/complete-payment", true, r -> {
            Purchase p = purchases.get(r.s("purchaseCode"));
            if (p == null || p.account != r.account) {
                return fail(404, "Không tìm thấy giao dịch");
            }
            // A receipt that an earlier complete-payment took is answered with that purchase.
            Purchase completed = "SUCCESS".equals(p.status) ? p : null;
            for (Purchase q : purchases.values()) {
                if (completed == null && "SUCCESS".equals(q.status) && !r.s("receiptData").isEmpty()
                        && q.receiptData.equals(r.s("receiptData"))) {
                    completed = q;
                }
            }
            if (completed != null) {
                JSONObject done = fail(1034, "Giao dịch đã được hoàn tất");
                put(done, "data", obj("transactionId", completed.transactionId, "purchaseCode", completed.code,
                        "status", completed.status));
                return done;
            }
            if (r.s("receiptData").isEmpty()) {
                return fail(400, "Thiếu biên lai giao dịch");
            }
            p.receiptData = r.s("receiptData");
            p.externalTransactionId = r.s("externalTransactionId");
            p.transactionId = "TX" + BackendModel.randomText(16, "0123456789ABCDEF");
            p.status = "SUCCESS";
            p.completedAt = System.currentTimeMillis();
            return ok(obj("transactionId", p.transactionId, "purchaseCode", p.code, "status", p.status,
                    "message", "Nạp thành công: " + p.product.optString("name", p.productId()),
                    "productId", p.productId(), "amount", p.product.optLong("price", 0L),
                    "currency", p.product.optString("currency", "VND")));
        });
        route("GET", "/client/purchase/([^/]+)", true, r -> {
            Purchase p = purchases.get(r.p(1));
            return p == null || p.account != r.account ? fail(404, "Không tìm thấy giao dịch") : ok(p.toJson());
        });

        // ads
        route("POST", "/ads/rewards/ticket", true, r -> {
            if (r.s("placementId").isEmpty()) {
                return fail(400, "Thiếu vị trí quảng cáo");
            }
            String nonce = UUID.randomUUID().toString();
            String expiresAt = iso(System.currentTimeMillis() + 5 * 60 * 1000L);
            String signature = BackendModel.hmacHex(ticketSecret,
                    r.account.id + "|" + r.s("placementId") + "|" + nonce + "|" + expiresAt);
            return ok(obj("nonce", nonce, "signature", signature, "expiresAt", expiresAt,
                    "placementId", r.s("placementId")));
        });
        route("POST", "/ads/events", true, r -> {
            JSONArray events = r.body.optJSONArray("events");
            if (events == null) {
                return fail(400, "Thiếu danh sách sự kiện");
            }
            adEventsReceived += events.length();
            return ok(obj("accepted", events.length(), "total", adEventsReceived));
        });

        // configuration, notice, anti-addiction
        route("GET", "/sdk/config", false, r -> clientId.equals(r.query.get("clientId"))
                ? ok(copy(remoteConfig)) : fail(1000, "clientId không hợp lệ"));
        route("GET", "/notification/([^/]+)", false, r -> clientId.equals(r.p(1))
                ? ok(notice != null ? copy(notice) : null) : fail(1000, "clientId không hợp lệ"));
        route("GET", "/anti-addiction/config", false, r -> clientId.equals(r.query.get("clientId"))
                ? ok(copy(antiAddiction)) : fail(1000, "clientId không hợp lệ"));
        route("GET", "/anti-addiction/status", true, r -> clientId.equals(r.query.get("clientId"))
                ? ok(antiAddictionStatus(r.account)) : fail(1000, "clientId không hợp lệ"));
        route("POST", "/anti-addiction/heartbeat", true, r -> {
            long seconds = Math.max(0L, r.body.optLong("sessionDurationSeconds", 0L));
            Account a = r.account;
            rollPlayDay(a);
            a.todaySeconds += seconds;
            a.sessionSeconds += seconds;
            return ok(obj("totalPlayedTodayMinutes", a.todaySeconds / 60, "currentSessionMinutes", a.sessionSeconds / 60));
        });
    }

    // ── state helpers ───────────────────────────────────────────────────────

    private Account newAccount(String provider, String username, String password, JSONObject request) {
        int id = nextAccountId++;
        if (username == null) {
            String prefix = "guest".equals(provider) ? "guest" : "google".equals(provider) ? "gg"
                    : "facebook".equals(provider) ? "fb" : "ap";
            username = prefix + id;
        }
        Account a = new Account(id, provider, username, password);
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("utm_") || "appsflyer_id".equals(key)) {
                put(a.attribution, key, request.opt(key));
            }
        }
        for (int i = 0; i < welcomeMails.length(); i++) {
            JSONObject m = welcomeMails.optJSONObject(i);
            a.mails.add(new Mail(m.optString("_id", "welcome-" + (i + 1)), m.optString("title", ""),
                    m.optString("message", "")));
        }
        accounts.put(id, a);
        byUsername.put(username, a);
        return a;
    }

    /** The sign-in reply: player, a new token pair, and the game state from the remote config. */
    private JSONObject signedIn(Account a, boolean withPassword) {
        Session s = newSession(a);
        a.sessionSeconds = 0;
        JSONObject player = a.toJson();
        if (withPassword) {
            put(player, "password", a.password);
        }
        boolean maintenance = remoteConfig.optBoolean("maintenanceMode", false);
        String message = maintenance ? remoteConfig.optString("maintenanceMessage", "") : "";
        return ok(obj("player", player, "tokens", s.tokens(),
                "gameInfo", obj("gameState", !maintenance, "status", maintenance ? 0 : 1, "msg", message),
                "notification", obj("msg", message)));
    }

    private Session newSession(Account a) {
        Session s = new Session(a);
        byAccess.put(s.accessToken, s);
        byRefresh.put(s.refreshToken, s);
        return s;
    }

    private void drop(Session s) {
        byAccess.remove(s.accessToken);
        byRefresh.remove(s.refreshToken);
    }

    private static JSONObject notSelf(Request r, String accountId) {
        return r.account.idText().equals(accountId) ? null : fail(1009, "Tài khoản không khớp với phiên đăng nhập");
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (!phone.isEmpty() && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject updateInfo(Request r) {
        Account a = r.account;
        JSONObject b = r.body;
        String phone = b.optString("phone", "").trim();
        String email = b.optString("email", "").trim();
        boolean phoneChanged = !phone.isEmpty() && !phone.equals(a.phone);
        boolean emailChanged = !email.isEmpty() && !email.equalsIgnoreCase(a.email);
        if (phoneChanged && byPhone(phone) != null) {
            return fail(1016, "Số điện thoại đã được sử dụng");
        }
        if (emailChanged && byEmail(email) != null) {
            return fail(1004, "Email đã được sử dụng");
        }
        String code = b.has("code") ? String.valueOf(b.opt("code")).trim() : "";
        boolean emailCode = false;
        if (!code.isEmpty()) {
            // The code must be one sent to the phone or e-mail given in this update.
            String used = null;
            for (Map.Entry<String, Code> e : codes.entrySet()) {
                String target = e.getKey().substring(e.getKey().indexOf('|') + 1);
                if ((target.equals(phone) || target.equalsIgnoreCase(email)) && e.getValue().value.equals(code)
                        && System.currentTimeMillis() - e.getValue().sentAt <= CODE_TTL_MS) {
                    used = e.getKey();
                }
            }
            if (used == null) {
                return fail(1054, "Mã xác thực không đúng hoặc đã hết hạn");
            }
            codes.remove(used);
            emailCode = used.substring(used.indexOf('|') + 1).equalsIgnoreCase(email);
        }
        if (b.has("dob")) {
            LocalDate birth = BackendModel.parseDate(b.optString("dob", ""));
            a.dob = birth != null ? birth.toString() : b.optString("dob", "");
        }
        a.fullName = b.has("fullName") ? b.optString("fullName", "") : a.fullName;
        a.identityCard = b.has("identityCard") ? b.optString("identityCard", "") : a.identityCard;
        a.address = b.has("address") ? b.optString("address", "") : a.address;
        a.issueDate = b.has("issueDate") ? b.optString("issueDate", "") : a.issueDate;
        a.placeOfGrant = b.has("placeOfGrant") ? b.optString("placeOfGrant", "") : a.placeOfGrant;
        a.gender = b.has("gender") ? b.optString("gender", "") : a.gender;
        if (phoneChanged) {
            a.phone = phone;
        }
        if (emailChanged) {
            a.email = email;
            a.emailConfirmed = emailCode || confirmedEmails.contains(email);
        }
        return ok(obj("player", a.toJson()));
    }

    private String sendCode(String purpose, String target, int length, Account requester) {
        String value = digits(length);
        codes.put(purpose + "|" + target, new Code(value, requester));
        lastCodes.put(target, value);
        System.out.println("[backend] code for " + target + ": " + value + " (" + purpose + ")");
        return value;
    }

    /** Null when the code matches (it is then used up), else the error reply. */
    private JSONObject useCode(String purpose, String target, Object given) {
        String key = purpose + "|" + target;
        Code c = codes.get(key);
        if (c == null) {
            return fail(1011, "Chưa có mã xác thực nào được gửi tới " + target);
        }
        if (System.currentTimeMillis() - c.sentAt > CODE_TTL_MS) {
            codes.remove(key);
            return fail(1012, "Mã xác thực đã hết hạn. Vui lòng gửi lại mã");
        }
        if (given == null || !c.value.equals(String.valueOf(given).trim())) {
            return fail(1054, "Mã xác thực không đúng");
        }
        codes.remove(key);
        return null;
    }

    private static String contact(Account a, String type) {
        return "email".equals(type) ? a.email : a.phone;
    }

    private JSONObject contactInUse(Account self, String type, String value) {
        Account owner = "email".equals(type) ? byEmail(value) : byPhone(value);
        if (owner == null || owner == self) {
            return null;
        }
        return "email".equals(type) ? fail(1004, "Email đã được sử dụng") : fail(1016, "Số điện thoại đã được sử dụng");
    }

    private JSONObject challengeSent(Challenge c, String target) {
        c.target = target;
        c.code = new Code(digits(6), c.account);
        challenges.put(c.id, c);
        lastCodes.put(target, c.code.value);
        System.out.println("[backend] code for " + target + ": " + c.code.value + " (contact " + c.stage + ")");
        return ok(obj("challengeId", c.id, "maskedTarget", mask(target), "type", c.type));
    }

    /** The caller's live challenge in the given stage, or null (unknown, someone else's, expired). */
    private Challenge challenge(Request r, String stage) {
        Challenge c = challenges.get(r.s("challengeId"));
        if (c == null || c.account != r.account || !stage.equals(c.stage)) {
            return null;
        }
        if (System.currentTimeMillis() - c.code.sentAt > CODE_TTL_MS) {
            challenges.remove(c.id);
            return null;
        }
        return c;
    }

    private JSONObject finishChallenge(Request r, Challenge c) {
        if (!c.code.value.equals(String.valueOf(r.body.opt("code")).trim())) {
            return fail(1054, "Mã xác thực không đúng");
        }
        JSONObject used = contactInUse(r.account, c.type, c.target);
        if (used != null) {
            return used;
        }
        if ("email".equals(c.type)) {
            r.account.email = c.target;
            r.account.emailConfirmed = true;
        } else {
            r.account.phone = c.target;
        }
        challenges.remove(c.id);
        return ok(obj("type", c.type, "value", c.target, "player", r.account.toJson()));
    }

    private static Mail mail(Account a, String id) {
        for (Mail m : a.mails) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static Ticket ticket(Account a, String id) {
        for (Ticket t : a.tickets) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private JSONObject product(String productId) {
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (p != null && !productId.isEmpty() && (productId.equals(p.optString("storeProductId", ""))
                    || productId.equals(p.optString("productId", "")))) {
                return p;
            }
        }
        return null;
    }

    private static List<?> page(List<?> all, int page, int limit) {
        int from = Math.min(all.size(), Math.max(0, (Math.max(1, page) - 1) * Math.max(1, limit)));
        return all.subList(from, Math.min(all.size(), from + Math.max(1, limit)));
    }

    // ── anti-addiction ──────────────────────────────────────────────────────

    private static void rollPlayDay(Account a) {
        String today = LocalDate.now().toString();
        if (!today.equals(a.playDay)) {
            a.playDay = today;
            a.todaySeconds = 0;
        }
    }

    /** The age group from the account's birth date; an account with no birth date counts as adult. */
    private String ageGroup(Account a) {
        LocalDate birth = BackendModel.parseDate(a.dob);
        JSONArray groups = antiAddiction.optJSONArray("ageGroups");
        if (birth == null || groups == null) {
            return "adult";
        }
        int age = BackendModel.age(birth);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g != null && age >= g.optInt("minAge", 0) && (g.isNull("maxAge") || age <= g.optInt("maxAge", -1))) {
                return g.optString("name", "adult");
            }
        }
        return "adult";
    }

    private JSONObject antiAddictionStatus(Account a) {
        rollPlayDay(a);
        boolean on = antiAddiction.optBoolean("enabled", false);
        String group = ageGroup(a);
        int today = (int) (a.todaySeconds / 60);
        int session = (int) (a.sessionSeconds / 60);
        JSONObject limits = antiAddiction.optJSONObject("ageLimits") != null
                ? antiAddiction.optJSONObject("ageLimits") : new JSONObject();
        int dayLimit = on ? limits.optInt(group + "MaxMinutesPerDay", -1) : -1;
        int sessionLimit = on ? limits.optInt(group + "MaxMinutesPerSession", -1) : -1;
        int leftToday = dayLimit < 0 ? -1 : Math.max(0, dayLimit - today);
        int leftSession = sessionLimit < 0 ? -1 : Math.max(0, sessionLimit - session);

        JSONObject curfew = antiAddiction.optJSONObject("curfew");
        boolean curfewApplies = false;
        if (on && curfew != null && curfew.optBoolean("enabled", false) && curfew.optJSONArray("appliesTo") != null) {
            JSONArray applies = curfew.optJSONArray("appliesTo");
            for (int i = 0; i < applies.length(); i++) {
                curfewApplies |= group.equals(applies.optString(i, ""));
            }
        }
        int start = curfew != null ? curfew.optInt("startHour", 22) : 22;
        int end = curfew != null ? curfew.optInt("endHour", 6) : 6;
        LocalDateTime now = LocalDateTime.now();
        int hour = now.getHour();
        boolean inCurfew = curfewApplies && (start <= end ? hour >= start && hour < end : hour >= start || hour < end);

        String kick = inCurfew ? "curfew" : leftToday == 0 ? "cooldown" : leftSession == 0 ? "session_limit" : null;
        int warnWithin = antiAddiction.optInt("warningIntervalMinutes", 30);
        int left = leftToday < 0 ? leftSession : leftSession < 0 ? leftToday : Math.min(leftToday, leftSession);
        boolean warn = kick == null && left > 0 && left <= warnWithin;
        String cooldown = null;
        if ("curfew".equals(kick)) {
            LocalDateTime until = now.toLocalDate().atTime(end, 0);
            cooldown = localIso(until.isAfter(now) ? until : until.plusDays(1));
        } else if ("cooldown".equals(kick)) {
            cooldown = localIso(now.toLocalDate().plusDays(1).atStartOfDay());
        }
        String nextCurfew = null;
        if (curfewApplies && !inCurfew) {
            LocalDateTime next = now.toLocalDate().atTime(start, 0);
            nextCurfew = localIso(next.isAfter(now) ? next : next.plusDays(1));
        }
        return obj("accountId", a.idText(), "ageGroup", group, "totalPlayedTodayMinutes", today,
                "currentSessionMinutes", session, "remainingMinutesToday", leftToday,
                "remainingSessionMinutes", leftSession,
                "isRestricted", kick != null && !inCurfew, "isCurfewActive", inCurfew,
                "nextCurfewStart", nextCurfew, "shouldWarn", warn, "shouldKick", kick != null, "kickReason", kick,
                "warningMessage", warn ? "Bạn còn " + left + " phút chơi game." : "",
                "cooldownUntil", cooldown);
    }

    private static String localIso(LocalDateTime time) {
        return iso(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
}
