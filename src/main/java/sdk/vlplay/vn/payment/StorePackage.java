/*
 * Builds immutable store package records from JSON objects, accepting alternate key names and
 * filling defaults for missing fields. fromArray walks an array and keeps only elements that are
 * objects and that from accepts. from rejects an entry with no product id and builds each nested
 * item through Item.fromJson, dropping empty ones. No setters exist, and the item list is exposed
 * as a read-only view.
 */
package sdk.vlplay.vn.payment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StorePackage {
  private final String id;
  private final String storeProductId;
  private final String name;
  @Nullable private final String description;
  private final long priceVND;
  private final String currency;
  private final List<Item> items;
  private final boolean active;
  private final int sortOrder;

  private StorePackage(
      String id,
      String storeProductId,
      String name,
      @Nullable String description,
      long priceVND,
      String currency,
      List<Item> items,
      boolean active,
      int sortOrder) {
    this.id = id;
    this.storeProductId = storeProductId;
    this.name = name;
    this.description = description;
    this.priceVND = priceVND;
    this.currency = currency;
    // Wraps rather than copies, so callers cannot change the list through getItems; from hands
    // over a fresh list and keeps no reference to it.
    this.items = Collections.unmodifiableList(items);
    this.active = active;
    this.sortOrder = sortOrder;
  }

  @Nullable
  public static StorePackage from(@NonNull JSONObject obj) {
    // "storeProductId" is preferred, "productId" is the fallback
    String storeProductId = obj.optString("storeProductId", "");
    // An empty string counts as missing, so {"storeProductId": "", "productId": "p1"} yields p1.
    if (storeProductId.isEmpty()) {
      storeProductId = obj.optString("productId", "");
    }
    if (storeProductId.isEmpty()) {
      return null;
    }
    // Without packageId the id falls back to the product id: {"productId": "p1"} gives id p1 and,
    // with no name or productName, name p1 as well.
    String id = obj.optString("packageId", storeProductId);
    String name = obj.optString("name", "");
    if (name.isEmpty()) {
      name = obj.optString("productName", storeProductId);
    }
    // The has and isNull checks treat an explicit JSON null like an absent key, so the description
    // is then null.
    String description = obj.has("description") && !obj.isNull("description") ? obj.optString("description", null) : null;
    // Price defaults to 0 and currency to VND; isActive defaults to true, so a package without the
    // flag counts as active.
    long priceVND = obj.optLong("price", 0L);
    String currency = obj.optString("currency", "VND");
    boolean active = obj.optBoolean("isActive", true);
    int sortOrder = obj.optInt("sortOrder", 0);
    List<Item> items = new ArrayList<>();
    // A missing or non-array items value leaves the list empty; elements that are not objects are
    // skipped.
    JSONArray itemsArr = obj.optJSONArray("items");
    if (itemsArr != null) {
      for (int i = 0; i < itemsArr.length(); i++) {
        JSONObject it = itemsArr.optJSONObject(i);
        if (it != null) {
          Item item = Item.fromJson(it);
          if (item != null) items.add(item);
        }
      }
    }
    return new StorePackage(id, storeProductId, name, description, priceVND, currency, items, active, sortOrder);
  }

  @NonNull
  public static List<StorePackage> fromArray(@Nullable JSONArray arr) {
    List<StorePackage> out = new ArrayList<>();
    if (arr != null) {
      for (int i = 0; i < arr.length(); i++) {
        JSONObject obj = arr.optJSONObject(i);
        if (obj != null) {
          StorePackage pkg = StorePackage.from(obj);
          if (pkg != null) out.add(pkg);
        }
      }
    }
    return out;
  }

  /**
   * One entry of a package's contents; the private constructor means instances come only from
   * fromJson.
   */
  public static final class Item {
    private final String itemId;
    private final String itemName;
    private final int quantity;

    private Item(String itemId, String itemName, int quantity) {
      this.itemId = itemId;
      this.itemName = itemName;
      this.quantity = quantity;
    }

    // Returns null when the entry carries no id, no name and no quantity
    @Nullable
    static Item fromJson(JSONObject obj) {
      String itemId = obj.optString("itemId", "");
      String itemName = obj.optString("itemName", "");
      int quantity = obj.optInt("quantity", 0);
      // Only an entry with all three fields empty or zero is dropped, so {"quantity": 5} alone
      // still becomes an item with empty id and name.
      if (itemId.isEmpty() && itemName.isEmpty() && quantity == 0) return null;
      return new Item(itemId, itemName, quantity);
    }

    public String getItemId() { return itemId; }
    public String getItemName() { return itemName; }
    public int getQuantity() { return quantity; }
  }

  public String getId() { return id; }
  public String getStoreProductId() { return storeProductId; }
  public String getName() { return name; }
  @Nullable public String getDescription() { return description; }
  public long getPriceVND() { return priceVND; }
  public String getCurrency() { return currency; }
  public List<Item> getItems() { return items; }
  public boolean isActive() { return active; }
  public int getSortOrder() { return sortOrder; }
}
