/* Stands in for the game's backend server (the /api/v1 gateway the SDK calls): a local stand-in
 * with all state in memory. This file holds the records the server keeps and the small JSON,
 * time and random helpers it shares. */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendModel {

    private BackendModel() {
    }

    static final SecureRandom RANDOM = new SecureRandom();

    /** A player account; provider is "account", "guest", "google", "facebook" or "apple". */
    static final class Account {
        final int id;
        String provider;
        final long createdAt = System.currentTimeMillis();
        String username;
        String password;
        /** True once the player chose a password (sign-up, upgrade, reset, social password). */
        boolean passwordSet;
        boolean guest;
        boolean emailConfirmed;
        String email = "";
        String phone = "";
        String fullName = "";
        String dob = "";
        String identityCard = "";
        String gender = "";
        String address = "";
        String issueDate = "";
        String placeOfGrant = "";
        JSONObject attribution = new JSONObject();
        /** Anti-addiction play time: seconds today (day in playDay) and in the current session. */
        String playDay = "";
        long todaySeconds;
        long sessionSeconds;
        final List<Mail> mails = new ArrayList<>();
        final List<Ticket> tickets = new ArrayList<>();

        Account(int id, String provider, String username, String password) {
            this.id = id;
            this.provider = provider;
            this.username = username;
            this.password = password;
        }

        String idText() {
            return String.valueOf(id);
        }

        JSONObject toJson() {
            return obj("_id", idText(), "id", id, "username", username, "email", email, "phone", phone,
                    "isUpdatePassword", passwordSet, "isGuest", guest, "loginType", provider,
                    "emailVerified", emailConfirmed, "fullName", fullName, "dob", dob,
                    "identityCard", identityCard, "gender", gender, "address", address,
                    "issueDate", issueDate, "placeOfGrant", placeOfGrant, "createdAt", iso(createdAt));
        }
    }

    /** One access/refresh token pair. */
    static final class Session {
        final String accessToken = java.util.UUID.randomUUID().toString();
        final String refreshToken = java.util.UUID.randomUUID().toString();
        final Account account;

        Session(Account account) {
            this.account = account;
        }

        JSONObject tokens() {
            return obj("accessToken", accessToken, "refreshToken", refreshToken);
        }
    }

    /** A code sent to an e-mail address or phone number. */
    static final class Code {
        final String value;
        final long sentAt = System.currentTimeMillis();
        final Account requester;

        Code(String value, Account requester) {
            this.value = value;
            this.requester = requester;
        }
    }

    /** A contact bind or change in progress; stage is "old", "verified", "new" or "bind". */
    static final class Challenge {
        final String id = newId();
        final Account account;
        final String type;
        String stage;
        String target;
        Code code;

        Challenge(Account account, String type) {
            this.account = account;
            this.type = type;
        }
    }

    static final class Mail {
        final String id = newId();
        final String templateId;
        final String title;
        final String message;
        final long createdAt = System.currentTimeMillis();
        boolean read;

        Mail(String templateId, String title, String message) {
            this.templateId = templateId;
            this.title = title;
            this.message = message;
        }

        JSONObject toJson() {
            return obj("_id", id, "id", id, "isRead", read, "createdAt", iso(createdAt), "title", title,
                    "content", message, "mailId", obj("_id", templateId, "title", title, "message", message));
        }
    }

    static final class Ticket {
        final String id = newId();
        final long createdAt = System.currentTimeMillis();
        final JSONObject request;
        String status = "open";
        final JSONArray listMessage = new JSONArray();

        Ticket(JSONObject request) {
            this.request = request;
        }

        JSONObject toJson() {
            JSONObject o = obj("_id", id, "id", id, "status", status, "createdAt", iso(createdAt),
                    "listMessage", listMessage);
            for (String key : new String[]{"gameId", "serverId", "character", "title", "errorType", "message", "email"}) {
                put(o, key, request.optString(key, ""));
            }
            return o;
        }
    }

    static final class Purchase {
        final String code = "PC" + randomText(12, "0123456789ABCDEF");
        final Account account;
        final JSONObject product;
        final JSONObject request;
        final long createdAt = System.currentTimeMillis();
        String status = "PENDING";
        String transactionId = "";
        String receiptData = "";
        String externalTransactionId = "";
        long completedAt;

        Purchase(Account account, JSONObject product, JSONObject request) {
            this.account = account;
            this.product = product;
            this.request = request;
        }

        String productId() {
            return request.optString("productId", "");
        }

        JSONObject toJson() {
            return obj("_id", code, "code", code, "purchaseCode", code, "transactionId", transactionId,
                    "productId", productId(), "bundleId", request.optString("bundleId", ""),
                    "name", product.optString("name", ""), "amount", product.optLong("price", 0L),
                    "currency", product.optString("currency", "VND"),
                    "type", request.optString("rechargeType", ""), "paymentStatus", status, "status", status,
                    "roleId", request.optString("roleId", ""), "serverGameId", request.optString("serverGameId", ""),
                    "createdAt", iso(createdAt), "completedAt", completedAt == 0 ? null : iso(completedAt));
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    /** Builds an object from key/value pairs; a null value leaves the key out. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UTC time as yyyy-MM-dd'T'HH:mm:ss.SSS'Z', the form every SDK date parser accepts. */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String newId() {
        return randomText(24, "0123456789abcdef");
    }

    static String randomText(int length, String alphabet) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** A numeric code without a leading zero, since some clients send codes as JSON numbers. */
    static String digits(int length) {
        return (1 + RANDOM.nextInt(9)) + randomText(length - 1, "0123456789");
    }

    static String hmacHex(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "ab***@example.com" for an e-mail address, "090****567" for a phone number. */
    static String mask(String value) {
        int at = value.indexOf('@');
        if (at >= 0) {
            return value.substring(0, Math.min(2, at)) + "***" + value.substring(at);
        }
        if (value.length() < 7) {
            return value;
        }
        return value.substring(0, 3) + "****" + value.substring(value.length() - 3);
    }

    /** Reads a birth date given as yyyy-MM-dd (time may follow), dd-MM-yyyy or dd/MM/yyyy. */
    static LocalDate parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        String part = t.length() > 10 ? t.substring(0, 10) : t;
        for (String form : new String[]{"yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy"}) {
            try {
                return LocalDate.parse(part, DateTimeFormatter.ofPattern(form));
            } catch (Exception ignored) {
                // try the next form
            }
        }
        return null;
    }

    static int age(LocalDate birth) {
        return Period.between(birth, LocalDate.now()).getYears();
    }
}
