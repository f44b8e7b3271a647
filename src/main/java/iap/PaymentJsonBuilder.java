/*
 * Builds the JSON bodies for purchase verification and order creation. buildOrderJsonFromParams
 * reads fields from VLPlayPayParams and passes them to buildOrderJson, which fixes the payment
 * method and substitutes empty strings for selected null optional fields.
 */
package iap;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.model.VLPlayPayParams;

public abstract class PaymentJsonBuilder {
    /**
     * Xây dựng JSON xác thực mua hàng.
     */
    public static JSONObject buildPurchaseJson(String purchaseCode, String receiptData,
            String externalTransactionId, String extraData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("purchaseCode", purchaseCode);
        json.put("receiptData", receiptData);
        // Null optional fields become empty strings so their keys are still present in the body.
        json.put("externalTransactionId", externalTransactionId != null ? externalTransactionId : "");
        json.put("extraData", extraData != null ? extraData : "");
        return json;
    }

    /**
     * Xây dựng JSON tạo đơn hàng; paymentMethod luôn là GOOGLE.
     */
    public static JSONObject buildOrderJson(String gameId, String bundleId, String productId,
            String roleId, String roleName, String serverGameId, String rechargeType,
            String ip, String extraData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gameId", gameId);
        json.put("bundleId", bundleId);
        json.put("productId", productId);
        json.put("roleId", roleId != null ? roleId : "");
        json.put("roleName", roleName != null ? roleName : "");
        json.put("serverGameId", serverGameId != null ? serverGameId : "");
        // Fields without a default, such as this one, gameId or ip, are put as given; with
        // org.json, putting a null value leaves the key out instead of writing null.
        json.put("rechargeType", rechargeType);
        // Every order built here reports GOOGLE as its payment method, whatever the caller passes.
        json.put("paymentMethod", "GOOGLE");
        json.put("extraData", extraData != null ? extraData : "");
        json.put("ip", ip);
        return json;
    }

    /**
     * Xây dựng JSON tạo đơn hàng trực tiếp từ VLPlayPayParams (rechargeType mặc định IN_GAME).
     */
    public static JSONObject buildOrderJsonFromParams(VLPlayPayParams params, String gameId, String bundleId, String ip) throws JSONException {
        // Only the recharge type gets a default here; null role, server and extra data fields are
        // turned into empty strings inside buildOrderJson.
        return buildOrderJson(
                gameId,
                bundleId,
                params.getProductId(),
                params.getRoleId(),
                params.getRoleName(),
                params.getServerGameId(),
                params.getRechargeType() != null ? params.getRechargeType() : "IN_GAME",
                ip,
                params.getExtraData());
    }
}
