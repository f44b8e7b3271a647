/*
 * Turns transaction JSON objects into immutable records, merging alternate key names and resolving
 * the creation time from either an ISO string or a number. from picks an identifier from code,
 * transactionId or _id and rejects entries that have none. fromArray applies from to each object
 * element and drops the rejects. String timestamps go through parseIsoDate, which tries several
 * ISO-8601 layouts in UTC.
 */
package sdk.vlplay.vn.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransactionItem {
  private final String transactionId;
  private final String code;
  private final String productId;
  private final String bundleId;
  private final String packageName;
  private final long amount;
  private final String currency;
  private final String type;
  private final String paymentStatus;
  /**
   * Raw createdAt text when the JSON held a string there, otherwise empty.
   */
  private final String createdAtIso;
  /**
   * Parsed or numeric createdAt; 0 when it is missing or no pattern matches.
   */
  private final long createdAt;

  private TransactionItem(
      String transactionId,
      String code,
      String productId,
      String bundleId,
      String packageName,
      long amount,
      String currency,
      String type,
      String paymentStatus,
      String createdAtIso,
      long createdAt) {
    this.transactionId = transactionId;
    this.code = code;
    this.productId = productId;
    this.bundleId = bundleId;
    this.packageName = packageName;
    this.amount = amount;
    this.currency = currency;
    this.type = type;
    this.paymentStatus = paymentStatus;
    this.createdAtIso = createdAtIso;
    this.createdAt = createdAt;
  }

  // Tries each ISO-8601 pattern in UTC; returns 0 when none matches
  private static long parseIsoDate(String iso) {
    // The XXX patterns accept an offset such as +07:00 as well as Z; the quoted 'Z' forms match
    // only a literal Z. Millisecond layouts come first.
    String[] formats = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'"
    };
    for (String pattern : formats) {
      try {
        // A new formatter on each attempt, because SimpleDateFormat is not thread-safe and this
        // method is static.
        DateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // parse throws on a mismatch, and the catch below turns that into a try with the next
        // pattern.
        Date date = sdf.parse(iso);
        if (date != null) {
          return date.getTime();
        }
      } catch (Exception ignored) {
      }
    }
    return 0L;
  }

  @Nullable
  public static TransactionItem from(@NonNull JSONObject obj) {
    String code = obj.optString("code", "");
    String transactionId = obj.optString("transactionId", "");
    String id = obj.optString("_id", "");
    // "code" wins over "transactionId", which wins over "_id"
    String resolvedId = !code.isEmpty() ? code : (!transactionId.isEmpty() ? transactionId : id);
    // For example, {"_id": "a1"} resolves to a1; when all three are empty the entry is dropped.
    if (resolvedId.isEmpty()) return null;

    String productId = obj.optString("productId", "");
    String bundleId = obj.optString("bundleId", "");
    String packageName = obj.optString("packageName", "");
    if (packageName.isEmpty()) {
      packageName = obj.optString("name", "");
    }
    // The name falls back from packageName to name to productId, so it can still end up empty.
    packageName = packageName.isEmpty() ? productId : packageName;

    long amount = obj.optLong("amount", 0L);
    String currency = obj.optString("currency", "VND");
    String type = obj.optString("type", "");
    String paymentStatus = obj.optString("paymentStatus", "");
    if (paymentStatus.isEmpty()) {
      paymentStatus = obj.optString("status", "");
    }
    // Only a string createdAt is treated as ISO text; a number is taken as is by optLong, and an
    // unparseable string gives 0.
    String createdAtIso = obj.opt("createdAt") instanceof String ? obj.optString("createdAt", "") : "";
    long createdAt = createdAtIso.isEmpty() ? obj.optLong("createdAt", 0L) : parseIsoDate(createdAtIso);

    // The stored transactionId is the transactionId field when present, otherwise the resolved id,
    // so {"code": "c1"} gives both transactionId and code c1; code itself is stored raw and may be
    // empty.
    return new TransactionItem(
        transactionId.isEmpty() ? resolvedId : transactionId,
        code,
        productId,
        bundleId,
        packageName,
        amount,
        currency,
        type,
        paymentStatus,
        createdAtIso,
        createdAt);
  }

  @NonNull
  public static List<TransactionItem> fromArray(@Nullable JSONArray arr) {
    List<TransactionItem> out = new ArrayList<>();
    if (arr != null) {
      for (int i = 0; i < arr.length(); i++) {
        JSONObject obj = arr.optJSONObject(i);
        if (obj != null) {
          TransactionItem item = TransactionItem.from(obj);
          if (item != null) out.add(item);
        }
      }
    }
    return out;
  }

  public String getTransactionId() { return transactionId; }
  public String getCode() { return code; }
  public String getProductId() { return productId; }
  public String getBundleId() { return bundleId; }
  public String getPackageName() { return packageName; }
  public long getAmount() { return amount; }
  public String getCurrency() { return currency; }
  /**
   * Same value as getPaymentStatus, filled from paymentStatus or else status.
   */
  public String getStatus() { return paymentStatus; }
  public String getPaymentStatus() { return paymentStatus; }
  public String getType() { return type; }
  public String getCreatedAtIso() { return createdAtIso; }
  public long getCreatedAt() { return createdAt; }
}
