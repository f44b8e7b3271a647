/*
 * Drives in-app purchases through Google Play Billing and a backend order service. purchasePackage
 * claims a per-product attempt, connects the BillingClient if needed, queries product details
 * under a 15-second timeout, gets a purchase code from init-payment and only then opens the Play
 * sheet. PURCHASED results from Play join a queue that complete-payment verifies one at a time,
 * after which the item is consumed or acknowledged and the caller's listener is told. Per-product
 * maps hold listeners, notes, codes, flags and timeouts, and detachPurchaseListener ends an
 * attempt so late results are dropped. Restore and connection-time recovery send stored purchases
 * through the same backend calls.
 */
package iap;

import app.demo.DemoResponses;
import app.network.VLPlayConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import api.ApiCallback;

import action.ActionType;

import analytics.AppsFlyerTracker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Facade over Google Play Billing cho pipeline IAP.
 *
 *   - Mọi callback từ BillingClient được chuyển về MAIN thread qua mainHandler.
 *   - Mỗi lượt mua của 1 productId có attemptId riêng (RequestTracker);
 *     kết quả của lượt cũ KHÔNG clobber state mới.
 *   - queryProductDetails có timeout — nếu Google không phản hồi thì báo lỗi
 *     cho người dùng.
 *   - Không có mạng → fail ngay, không vào async path.
 *   - Demo mode: DemoResponses.isDemoMode() → SUCCESS giả lập.
 *   - Purchase PURCHASED được xác nhận với backend qua complete-payment,
 *     thành công thì mới acknowledge / consume.
 *   - Mọi listener callback được post về main thread bằng mainHandler.
 */
public final class GooglePlayBillingHelper {
    /**
     * Result of init-payment. On success it carries a non-empty purchaseCode. Otherwise the code
     * is null and the error text, which can itself be null, is passed on.
     */
    private interface InitPaymentCallback {
        void onResult(String purchaseCode, String error);
    }

    /**
     * Receives the backend status text for a purchase code, or null when the request fails or no
     * non-empty status is found.
     */
    private interface PollStatusCallback {
        void onStatus(String status);
    }

    /**
     * Created lazily by the synchronized getInstance. volatile makes the stored reference visible
     * across threads.
     */
    private static volatile GooglePlayBillingHelper instance;

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread. The
     * unsynchronised maps and lists below are updated in order when code reaches them through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Application context taken from the first initBillingClient call. It stays null until then,
     * and several methods treat null as the SDK not being initialised.
     */
    private Context context;
    /**
     * Built once and then reused. It can exist without being ready, so callers check isReady
     * before using it.
     */
    private BillingClient billingClient;
    /**
     * Built in the constructor and given to the BillingClient when it is created. Play reports the
     * results of the purchase sheet through it.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    // ─── Multi-purchase state ────────────────────────────────────────────────
    // Mỗi productId tự giữ listener riêng — cho phép nhiều purchase song song.
    // Phối hợp với RequestTracker để bảo vệ cùng 1 productId.
    private final Map purchaseListeners = new HashMap();

    /**
     * Set from startConnection until BillingStateListener reports back. While it is set, new work
     * is queued in deferredTasks and initBillingClient does not open a second connection.
     */
    private boolean connecting;
    // Đang chờ phản hồi complete-payment — chặn verify purchase tiếp theo.
    private boolean busy;
    // Mã kết quả của setup BillingClient gần nhất; được trả qua
    // notifyPurchaseFailure khi billing không khả dụng. -1 = chưa nhận callback
    // setup hoặc đã disconnect.
    private int setupCode = -1;
    // Cache ProductDetails by productId to compute price/currency
    private final Map productDetailsMap = new HashMap();
    // Pending purchases needing sync complete-payment then acknowledge/consume
    private final List pendingPurchases = new ArrayList();
    // Giữ purchaseCode từ init-payment theo productId.
    private final Map purchaseCodes = new HashMap();
    // Giữ purchase note từ caller đến khi init-payment xong.
    // Xoá khi tách listener của productId.
    private final Map purchaseNotes = new HashMap();
    // Cờ consumable xác định ở THỜI ĐIỂM mua của từng productId.
    private final Map consumableFlags = new HashMap();
    // Tác vụ chờ BillingClient kết nối xong.
    private final List deferredTasks = new ArrayList();

    // ─── Request races mitigation ────────────────────────────────────────
    // Bộ tracker attempt-scoped, per productId. Ngăn 2 purchase song song
    // cùng dùng queryProductDetails callback gây double-fire onSuccess / onFailure.
    // Timeout-based scheduled cancellation được used để user luôn nhận failure.
    private final RequestTracker attemptTracker = new RequestTracker();
    /**
     * Maps productId to its pending timeout runnable. The exact instance is kept so cancelTimeout
     * can remove it from the handler.
     */
    private final Map timeoutRunnables = new HashMap();
    /** Thời gian chờ tối đa (ms) cho queryProductDetailsAsync trước khi báo lỗi. */
    private static final long TIMEOUT_PRODUCT_DETAILS_QUERY = 15 * 1000L;
    // ─────────────────────────────────────────────────────────────────────────

    private GooglePlayBillingHelper() {
        // The body is posted to mainHandler so it runs in the same order as every other state
        // change on the main thread.
        purchasesUpdatedListener = (billingResult, purchases) -> {
            mainHandler.post(() -> {
                int result = billingResult.getResponseCode();
                // On OK, each purchase is routed by its state. PURCHASED joins the verification
                // queue, PENDING fails the attempt for its first product, and any other state is
                // ignored here.
                if (result == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Only the first product id is used. A purchase with no products maps
                            // to the empty-string key.
                            String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
                            // Play mua xong rc=OK + PURCHASED = purchase success
                            AppsFlyerTracker.trackPaymentCallbackSuccess(productId, getPriceInUnits(productId), getPriceCurrency(productId), purchase.getOrderId());
                            // Keeps the same Purchase from being queued twice when Play reports it
                            // again. contains relies on Purchase equality.
                            if (!pendingPurchases.contains(purchase)) {
                                pendingPurchases.add(purchase);
                            }
                            // Starts verification unless a complete-payment request is already in
                            // flight. In that case the new entry waits until finishPurchase calls
                            // this again.
                            processPendingPurchases();
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
                            AppsFlyerTracker.trackPaymentCallbackFail(productId, "pending_approval");
                            // Ends the attempt at once with code -1, so the caller stops waiting
                            // while the store keeps the pending purchase.
                            notifyPurchaseFailure(productId, "Giao dịch đang chờ phê duyệt", -1);
                        }
                    }
                } else if (result == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Luôn track cancel cho tất cả pending purchase
                    SdkUtils.logDebug("GooglePlayBillingHelper: onPurchasesUpdated USER_CANCELED");
                    // The cancel branch uses no product from the result. Every attempt with a
                    // registered listener is tracked and cancelled, including parallel attempts
                    // for other products.
                    for (String pid : (Set<String>) purchaseListeners.keySet()) {
                        AppsFlyerTracker.trackPaymentCallbackCancel(pid);
                    }
                    // Iterates over a copy because detachPurchaseListener removes entries from
                    // purchaseListeners during the loop.
                    for (Iterator it = new HashMap(purchaseListeners).entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        detachPurchaseListener((String) entry.getKey());
                        // onCancel is posted after detaching, so the product is no longer
                        // registered when the listener runs.
                        mainHandler.post(((VLPlaySDKManager.PurchaseListenerV3) entry.getValue())::onCancel);
                    }
                } else {
                    // Any other response code fails every registered attempt with Play's debug
                    // message and the raw response code.
                    SdkUtils.logDebug("GooglePlayBillingHelper: onPurchasesUpdated error code=" + result
                            + " msg=" + billingResult.getDebugMessage());
                    for (String pid : (Set<String>) purchaseListeners.keySet()) {
                        AppsFlyerTracker.trackPaymentCallbackFail(pid, billingResult.getDebugMessage());
                    }
                    for (Iterator it = new HashMap(purchaseListeners).entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        detachPurchaseListener((String) entry.getKey());
                        final String errMsg = billingResult.getDebugMessage();
                        final int errCode = result;
                        mainHandler.post(() -> ((VLPlaySDKManager.PurchaseListenerV3) entry.getValue()).onFailure(errMsg, errCode));
                    }
                }
            });
        };
    }

    /**
     * These package-level accessors let BillingStateListener reach private state. It calls them
     * only from tasks posted to mainHandler.
     */
    static Handler getMainHandler(GooglePlayBillingHelper helper) {
        return helper.mainHandler;
    }

    static List getDeferredTasks(GooglePlayBillingHelper helper) {
        return helper.deferredTasks;
    }

    static void setConnecting(GooglePlayBillingHelper helper, boolean connecting) {
        helper.connecting = connecting;
    }

    static void setSetupCode(GooglePlayBillingHelper helper, int setupCode) {
        helper.setupCode = setupCode;
    }

    /**
     * Entry point for recovery after a successful connection.
     */
    static void recoverPurchases(GooglePlayBillingHelper helper) {
        helper.recoverUnconsumedPurchases();
    }

    /**
     * Every call takes the class lock, and the first call creates the single instance. Its
     * constructor only builds the purchase listener.
     */
    public static synchronized GooglePlayBillingHelper getInstance() {
        if (instance == null) {
            instance = new GooglePlayBillingHelper();
        }
        return instance;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Public API
    // ═════════════════════════════════════════════════════════════════════════

    public void purchasePackage(Activity activity, final String productId, final String priceFormatted,
                                 final long priceInUnits, boolean isConsumable,
                                 final String purchaseNote, final VLPlaySDKManager.PurchaseListenerV3 listener) {
        // All work is posted to the main thread, so the call returns at once and every listener
        // callback comes later.
        mainHandler.post(() -> {
            // The code treats a negative value as an attempt for this productId already in flight.
            // The generation captured here lets later callbacks recognise results from an ended
            // attempt.
            int gen = attemptTracker.register(productId);
            if (gen < 0) {
                SdkUtils.logDebug("GooglePlayBillingHelper: purchasePackage(" + productId + ") rejected — attempt already in flight");
                // A rejected call registers nothing, so the running attempt's listener, note and
                // flags stay untouched.
                listener.onFailure("Giao dịch cho sản phẩm này đang được xử lý. Vui lòng đợi trong giây lát", -1);
                return;
            }
            Context appContext = activity.getApplicationContext();
            // Creates the client and starts connecting on first use. The outcome arrives later
            // through BillingStateListener.
            initBillingClient(appContext);
            // Register listener mapping trước khi launch bất kỳ request async nào
            // để tránh drop kết quả Play `onPurchasesUpdated` sớm hơn register.
            purchaseListeners.put(productId, listener);
            // Giữ purchase note để requestInitPayment lấy sau
            purchaseNotes.put(productId, purchaseNote != null ? purchaseNote : "");
            // Map cờ consumable theo từng productId.
            consumableFlags.put(productId, isConsumable);
            // Persist cờ consumable để dùng khi recovery.
            saveConsumableFlag(appContext, productId, isConsumable);

            AppsFlyerTracker.trackPaymentInit(productId, priceInUnits);

            // Demo mode
            if (DemoResponses.isDemoMode()) {
                SdkUtils.logDebug("GooglePlayBillingHelper: [DemoMode] simulating IAP success for " + productId);
                // Demo orders get a time-based id. The listener's onSuccess receives that id, the
                // productId and false.
                String orderId = "demo_" + System.currentTimeMillis();
                AppsFlyerTracker.trackPaymentCallbackSuccess(productId, priceInUnits, "VND", orderId);
                AppsFlyerTracker.trackPaymentValidatedSuccess(productId, orderId, priceInUnits, "VND", false);
                AppsFlyerTracker.trackPurchaseCompleted(productId, orderId, priceInUnits, "VND");
                // Detaching before the callback frees the tracker slot, so the same product can be
                // bought again at once.
                detachPurchaseListener(productId);
                listener.onSuccess(orderId, productId, false);
                return;
            }

            // Pre-check: mạng trước khi gọi Google Play
            if (!SdkUtils.isNetworkAvailable(appContext)) {
                SdkUtils.logDebug("GooglePlayBillingHelper: no internet — abort purchase");
                AppsFlyerTracker.trackPaymentCallbackFail(productId, "no_internet");
                detachPurchaseListener(productId);
                listener.onFailure("Không có kết nối mạng", -1);
                return;
            }

            // When the client is already ready, the product query starts now with the generation
            // captured above.
            if (billingClient != null && billingClient.isReady()) {
                queryProductDetails(activity, productId, gen);
            } else if (!connecting) {
                // Billing không khả dụng và không đang kết nối → fail ngay,
                // KHÔNG enqueue. Báo mã lỗi setup thật (setupCode) để tầng trên
                // phân biệt được "device không có billing" với lỗi tạm thời.
                SdkUtils.logDebug("GooglePlayBillingHelper: BillingClient unavailable on device — fail fast (not connecting), setupCode=" + setupCode);
                AppsFlyerTracker.trackPaymentCallbackFail(productId, "billing_unavailable");
                notifyPurchaseFailure(productId, "Dịch vụ thanh toán Google Play không khả dụng trên thiết bị này", setupCode);
            } else {
                // BillingClient đang connecting — queue để chạy khi onBillingSetupFinished callback
                SdkUtils.logDebug("GooglePlayBillingHelper: BillingClient not ready — queue until connected");
                // The deferred task keeps activity, productId and gen. When BillingStateListener
                // runs it, queryProductDetails checks readiness again, so a failed connection
                // still reaches the listener.
                deferredTasks.add((Runnable) () -> queryProductDetails(activity, productId, gen));
            }
        });
    }

    public void restorePurchases(Activity activity, final VLPlaySDKManager.RestoreListener listener) {
        mainHandler.post(() -> {
            // The restore path reuses the same lazy connection setup as purchasePackage.
            initBillingClient(activity.getApplicationContext());
            if (billingClient == null) {
                listener.onFailure("BillingClient không sẵn sàng", -1);
                return;
            }
            // Wrapped in a Runnable so the restore query can run now or later from deferredTasks
            // once setup ends.
            Runnable task = () -> queryRestorablePurchases(listener);
            if (!billingClient.isReady()) {
                if (connecting) {
                    deferredTasks.add(task);
                } else {
                    listener.onFailure("Dịch vụ thanh toán Google Play không khả dụng trên thiết bị này", -1);
                }
                return;
            }
            task.run();
        });
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Internal — race-safe flow
    // ═════════════════════════════════════════════════════════════════════════

    private void removeConsumableFlag(String productId) {
        // Without a context there is no storage to edit, so the stored flag is left as it is.
        if (context == null) return;
        try {
            // The flags are stored as one JSON object under a single key, mapping productId to a
            // boolean.
            String json = SdkUtils.getSdkClient(context).getString("vlplay_iap_consumable_map");
            if (json == null || json.isEmpty()) return;
            JSONObject map = new JSONObject(json);
            if (map.has(productId)) {
                // Storage is rewritten only when the key existed. Malformed JSON is ignored and
                // leaves the stored value unchanged.
                map.remove(productId);
                SdkUtils.getSdkClient(context).putString("vlplay_iap_consumable_map", map.toString());
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Can be called repeatedly. It keeps the first application context, builds the client once,
     * and starts a connection only when the client is neither ready nor already connecting.
     */
    private void initBillingClient(Context appContext) {
        if (context == null) {
            context = appContext.getApplicationContext();
        }
        if (billingClient == null) {
            // Enabling pending one-time purchases lets Play report PENDING states, which the
            // listener turns into failures.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
        }
        // The connecting flag blocks a second startConnection while the first is still open.
        // BillingStateListener resets it.
        if (!billingClient.isReady() && !connecting) {
            connecting = true;
            billingClient.startConnection(new BillingStateListener(this));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Query ProductDetails của productId, log counts.
    // Hỗ trợ attemptTracker → timeout.
    // ─────────────────────────────────────────────────────────────────────────
    private void queryProductDetails(final Activity activity, final String productId, final int gen) {
        // A deferred call can run after a failed setup, so readiness is checked again here and the
        // attempt fails instead of waiting.
        if (billingClient == null || !billingClient.isReady()) {
            notifyPurchaseFailure(productId, "BillingClient không sẵn sàng", -1);
            AppsFlyerTracker.trackPaymentCallbackFail(productId, "billing_not_ready");
            return;
        }

        // debug send trước query
        SdkUtils.logDebug("GooglePlayBillingHelper: SENT — querying productId=" + productId
                + " onMainThread=" + (Looper.myLooper() == Looper.getMainLooper()));

        // Queries exactly one INAPP product. Only the first details returned are used.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();

        // Lưới an toàn: nếu Google Play không deliver callback thì người dùng
        // nhận lỗi thay vì chờ vô thời hạn.
        scheduleTimeout(productId, gen);

        // The timeout is armed just before this call, so a callback that never arrives still fails
        // the attempt after 15 seconds.
        billingClient.queryProductDetailsAsync(params, (billingResult, queryResult) -> {
            // The result is handled on the main thread. The timeout is cancelled first, then the
            // generation check discards results for attempts that have already ended.
            mainHandler.post(() -> {
                // Hủy timeout + kiểm tra gen
                cancelTimeout(productId);
                // Dropping relies on detachPurchaseListener unregistering the product from
                // attemptTracker, which the timeout and failure paths do through
                // notifyPurchaseFailure.
                if (!attemptTracker.isPending(productId, gen)) {
                    SdkUtils.logDebug("GooglePlayBillingHelper: stale result for " + productId + " (attempt superseded) — dropped");
                    return;
                }

                List productDetailsList = queryResult.getProductDetailsList();
                SdkUtils.logDebug("GooglePlayBillingHelper: PASSED — products.count="
                        + productDetailsList.size() + " unfetched.count="
                        + queryResult.getUnfetchedProductList().size()
                        + " responseCode=" + billingResult.getResponseCode());

                // The response code is only logged. Success is judged by whether any details came
                // back.
                if (productDetailsList.isEmpty()) {
                    AppsFlyerTracker.trackPaymentCallbackFail(productId, "no_product");
                    notifyPurchaseFailure(productId, "Không tìm thấy gói nạp", -1);
                    return;
                }

                ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
                // Cached so the price and currency helpers can report values for this product
                // later in the flow.
                productDetailsMap.put(productId, productDetails);

                // init-payment must return a purchase code before the Play sheet opens. That code
                // is sent again with complete-payment.
                requestInitPayment(productId, (purchaseCode, error) -> {
                    if (purchaseCode == null || purchaseCode.isEmpty()) {
                        SdkUtils.logDebug("GooglePlayBillingHelper: init-payment FAILED for " + productId + " — abort purchase");
                        AppsFlyerTracker.trackPaymentCallbackFail(productId, "init_payment_fail");
                        final String msg = error == null ? "Không thể bắt đầu giao dịch. Vui lòng thử lại" : error;
                        // The failure is posted so listener and map changes happen on the main
                        // thread.
                        mainHandler.post(() -> notifyPurchaseFailure(productId, msg, -1));
                        return;
                    }
                    // Stored by productId. verifyPendingPurchase finds it there, and
                    // finishPurchase removes it.
                    purchaseCodes.put(productId, purchaseCode);
                    SdkUtils.logDebug("GooglePlayBillingHelper: init-payment OK — purchaseCode=" + purchaseCode + " productId=" + productId);
                    // The generation is checked again because init-payment is a network round
                    // trip, and the attempt may have ended meanwhile.
                    mainHandler.post(() -> {
                        // Chỉ mở dialog Google khi cặp (productId, attempt) vẫn đang
                        // pending trong attemptTracker.
                        if (!attemptTracker.isPending(productId, gen)) {
                            SdkUtils.logDebug("GooglePlayBillingHelper: init-payment returned for a dead attempt ("
                                    + productId + ") — sheet not launched");
                            return;
                        }
                        // The launch result only says whether the sheet opened. The purchase
                        // itself arrives through purchasesUpdatedListener.
                        launchBillingFlow(activity, productDetails);
                    });
                });
            });
        });
    }

    /**
     * Replaces any earlier timeout for the product, so at most one per productId waits in the
     * handler.
     */
    private void scheduleTimeout(final String productId, final int gen) {
        cancelTimeout(productId);
        Runnable timeout = () -> {
            // The timeout removes its own map entry first, so a later cancelTimeout finds nothing
            // stale to remove.
            timeoutRunnables.remove(productId);
            // Nếu attempt đã retire thì không callback onFailure nữa để tránh double callback.
            if (!attemptTracker.isPending(productId, gen)) return;

            // notifyPurchaseFailure detaches the attempt. A product-details answer arriving after
            // this is then dropped by the generation check.
            SdkUtils.logDebug("GooglePlayBillingHelper: TIMEOUT — Google Play gave no product-details response within 15s for " + productId);
            AppsFlyerTracker.trackPaymentCallbackFail(productId, "store_query_timeout");
            notifyPurchaseFailure(productId, "Google Play không phản hồi. Vui lòng thử lại sau", -1);
        };
        timeoutRunnables.put(productId, timeout);
        // Fires 15 * 1000 ms, that is 15 seconds, after the query starts.
        mainHandler.postDelayed(timeout, TIMEOUT_PRODUCT_DETAILS_QUERY);
    }

    private void cancelTimeout(String productId) {
        // remove forgets the runnable and returns it, and removeCallbacks then stops it if it has
        // not fired yet.
        Runnable task = (Runnable) timeoutRunnables.remove(productId);
        if (task != null) mainHandler.removeCallbacks(task);
    }

    /**
     * Ends the attempt for productId by freeing the tracker slot, stopping the timeout and
     * dropping the note. It returns the listener, or null, so the caller decides what to tell it.
     * Purchase codes and consumable flags stay in place.
     */
    private VLPlaySDKManager.PurchaseListenerV3 detachPurchaseListener(String productId) {
        attemptTracker.unregister(productId);
        cancelTimeout(productId);
        purchaseNotes.remove(productId);
        return (VLPlaySDKManager.PurchaseListenerV3) purchaseListeners.remove(productId);
    }

    /**
     * The listener is read before detaching because detaching removes it. With no listener, for an
     * attempt already finished or never registered, the call only clears state.
     */
    private void notifyPurchaseFailure(String productId, String error, int responseCode) {
        VLPlaySDKManager.PurchaseListenerV3 listener = (VLPlaySDKManager.PurchaseListenerV3) purchaseListeners.get(productId);
        detachPurchaseListener(productId);
        if (listener != null) {
            // Posting puts the callback on a later main-thread turn, after all state for the
            // product has been cleared.
            mainHandler.post(() -> listener.onFailure(error, responseCode));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // init-payment — đóng vòng với backend bằng /api/v1/client/purchase/init-payment.
    // ─────────────────────────────────────────────────────────────────────────
    private void requestInitPayment(final String productId, final InitPaymentCallback callback) {
        // Without a context the callback fires synchronously with a null code.
        if (context == null) {
            callback.onResult(null, "SDK chưa được khởi tạo");
            return;
        }

        final String clientId = SdkConfig.clientId;
        final String bundleId = context.getPackageName();
        final String clientIp = SdkConfig.clientIp;

        // The stored access token is sent as a Bearer header on the request.
        final String accessToken = SdkUtils.getSdkClient(context).getString(SdkConfig.ACCESS_TOKEN_KEY);
        // The note is stored by purchasePackage. Restore and recovery calls find none and send an
        // empty string.
        final String purchaseNote = (String) purchaseNotes.get(productId);

        JSONObject body;
        try {
            // The order body sets the channel to IN_GAME and uses empty strings for a missing
            // client IP or note.
            body = PaymentJsonBuilder.buildOrderJson(clientId, bundleId, productId,
                    SdkConfig.roleId, SdkConfig.roleName,
                    SdkConfig.serverId, "IN_GAME",
                    clientIp != null ? clientIp : "",
                    purchaseNote != null ? purchaseNote : "");
        } catch (JSONException e) {
            callback.onResult(null, "Lỗi tạo request init-payment");
            return;
        }

        // Both outcomes go into the single InitPaymentCallback. A success response without a
        // usable code is reported as invalid.
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onError(ActionType actionType, int retryCount, String errorMsg, String errorData) {
                callback.onResult(null, errorMsg);
            }

            @Override
            public void onSuccess(ActionType actionType, String data) {
                String purchaseCode = parsePurchaseCode(data);
                callback.onResult(purchaseCode, purchaseCode == null ? "Phản hồi init-payment không hợp lệ" : null);
            }
        };

        // A new connection object is created for each request.
        VLPlayConnection connection = new VLPlayConnection(context, apiCallback);
        connection.sendRequestWithOptions(ActionType.TYPE_ACTION_INIT_PURCHASE,
                "/api/v1/client/purchase/init-payment", body, "POST", false,
                "Bearer " + accessToken);
    }

    /**
     * Lấy purchaseCode ra khỏi phản hồi init-payment.
     * Nếu server trả format lạ, return null → bubble lỗi lên callback phía trên
     * và không gọi Google Play Billing.
     */
    private String parsePurchaseCode(String responseData) {
        // Accepts data.code and falls back to data.purchaseCode. It returns null for empty input,
        // a missing data object, blank codes or unparsable JSON. For example,
        // {"data":{"purchaseCode":"P1"}} gives P1.
        if (responseData == null || responseData.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(responseData);
            JSONObject dataObj = json.optJSONObject("data");
            if (dataObj == null) {
                return null;
            }
            String code = dataObj.optString("code", "");
            if (code.isEmpty()) {
                code = dataObj.optString("purchaseCode", "");
            }
            if (!code.isEmpty()) {
                // isDuplicate may arrive as boolean true or as the number 1. It only changes
                // logging, and the code is returned either way.
                boolean isDuplicate = dataObj.optBoolean("isDuplicate", false)
                        || dataObj.optInt("isDuplicate", 0) == 1;
                if (isDuplicate) {
                    SdkUtils.logDebug("GooglePlayBillingHelper: init-payment reusing pending order code=" + code);
                }
                return code;
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Returns data.transactionId when it is present and non-empty, otherwise the fallback. It
     * never returns null, because a null fallback becomes the empty string. For example, a body
     * without transactionId and fallback X gives X.
     */
    private String parseTransactionId(String responseData, String fallback) {
        if (responseData == null || responseData.isEmpty()) {
            return fallback != null ? fallback : "";
        }
        try {
            JSONObject json = new JSONObject(responseData);
            JSONObject dataObj = json.optJSONObject("data");
            if (dataObj != null) {
                String txId = dataObj.optString("transactionId", "");
                if (!txId.isEmpty()) {
                    return txId;
                }
            }
        } catch (JSONException ignored) {
        }
        return fallback != null ? fallback : "";
    }

    // ─────────────────────────────────────────────────────────────────────────
    // complete-payment — gọi SAU khi Play trả rc=OK + Purchase.PurchaseState =
    // PURCHASED.
    // ─────────────────────────────────────────────────────────────────────────
    private void sendCompletePayment(final Purchase purchase, String purchaseCode) {
        if (context == null) return;

        // orderId holds the purchase's first product id. It is the key for the note lookup and for
        // the failure notice.
        final String orderId = !purchase.getProducts().isEmpty() ? purchase.getProducts().get(0) : "";
        final String googleToken = purchase.getPurchaseToken();
        final String googleOrderId = purchase.getOrderId() != null ? purchase.getOrderId() : "";

        final String accessToken = SdkUtils.getSdkClient(context).getString(SdkConfig.ACCESS_TOKEN_KEY);
        final String purchaseNote = (String) purchaseNotes.get(orderId);

        JSONObject body;
        try {
            // The body carries the init-payment code together with Play's purchase token and order
            // id.
            body = PaymentJsonBuilder.buildPurchaseJson(purchaseCode, googleToken, googleOrderId, purchaseNote != null ? purchaseNote : "");
        } catch (JSONException e) {
            SdkUtils.logDebug("GooglePlayBillingHelper: buildCompletePayment failed " + e.getMessage());
            // If the body cannot be built, the purchase leaves the queue and the attempt fails
            // without any backend call.
            pendingPurchases.remove(purchase);
            purchaseNotes.remove(orderId);
            notifyPurchaseFailure(orderId, "Lỗi tạo request", -1);
            return;
        }

        // Chặn verify purchase khác trong lúc chờ complete-payment;
        // processPendingPurchases sẽ skip vì busy.
        busy = true;
        // From here until handleCompletePaymentResult resets busy, processPendingPurchases does
        // nothing.
        AppsFlyerTracker.trackPaymentValidated(orderId, googleOrderId);
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onError(ActionType actionType, int retryCount, String errorMsg, String errorData) {
                // On error, the retryCount argument is treated as the result code and errorData as
                // the response body.
                handleCompletePaymentResult(purchase, errorData, retryCount, errorMsg);
            }

            @Override
            public void onSuccess(ActionType actionType, String data) {
                // Success is passed as code 0, which handleCompletePaymentResult reads as
                // accepted.
                handleCompletePaymentResult(purchase, data, 0, null);
            }
        };

        VLPlayConnection connection = new VLPlayConnection(context, apiCallback);
        connection.sendRequestWithOptions(ActionType.TYPE_ACTION_CONFIRM_PURCHASE,
                "/api/v1/client/purchase/complete-payment", body, "POST", false,
                "Bearer " + accessToken);
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Callback từ complete-payment. Hai trường hợp:
    //  - success / chấp nhận (0 hoặc 1034/1036): finishPurchase quyết định captured.
    //  - transient/network error (500, 10001, 1029, -1): backend có thể đã ghi
    //    nhận dù response bị drop. Poll /client/purchase/:code 1 lần — nếu
    //    status là SUCCESS/DELIVERY_PENDING/PENDING thì coi như captured.
    //    Không retry complete-payment mù.
    // ─────────────────────────────────────────────────────────────────────────
    private void handleCompletePaymentResult(final Purchase purchase, final String data, final int retryCount, final String message) {
        // busy is cleared first so the finishing step can start the next queued purchase.
        busy = false;
        // Result codes map as follows. 0 and 1034 are success. 1036 is success that is still
        // pending, which skips trackPurchaseCompleted and gives the listener false as its last
        // argument. Any other code fails, unless it is transient and the status poll says
        // otherwise.
        boolean success = retryCount == 0;
        boolean pending = false;
        if (!success) {
            if (retryCount == 1034) {
                success = true;
            } else if (retryCount == 1036) {
                success = true;
                pending = true;
            }
        }

        // transient → poll status thực thay vì kết luận luôn.
        if (!success && isTransientErrorCode(retryCount)) {
            String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
            String code = (String) purchaseCodes.get(productId);
            // Polling needs the code from init-payment; without one, the transient error is final.
            // For example, code 500 with P1 cached polls P1, and a status of PENDING finishes as
            // success with pending set to true.
            if (code != null && !code.isEmpty()) {
                SdkUtils.logDebug("GooglePlayBillingHelper: complete-payment transient (code=" + retryCount + ") — polling /client/purchase/" + code);
                final int finalCode = retryCount;
                final String finalData = data;
                final String finalMsg = message;
                // The poll result replaces the original verdict. A null status counts as not
                // captured, and the original code and message are kept for the failure.
                pollPurchaseStatus(code, status -> {
                    boolean actuallyPending  = "DELIVERY_PENDING".equals(status) || "PENDING".equals(status);
                    boolean actuallySuccess = "SUCCESS".equals(status) || actuallyPending;
                    SdkUtils.logDebug("GooglePlayBillingHelper: status-poll → " + status
                            + " (captured=" + actuallySuccess + " deliveryPending=" + actuallyPending + ")");
                    finishPurchase(purchase, actuallySuccess, actuallyPending, finalData, finalCode, finalMsg);
                });
                return;
            }
        }
        finishPurchase(purchase, success, pending, data, retryCount, message);
    }

    /** @return true nếu mã kết quả là transient (có thể backend đã xử lý xong
     *         dù response callback bị drop — cần poll chứ không tin tuyệt đối). */
    private static boolean isTransientErrorCode(int code) {
        // Only these four codes lead to a status poll. Every other non-success code fails at once.
        return code == 500 || code == 10001 || code == 1029 || code == -1;
    }

    private void finishPurchase(final Purchase purchase, boolean success,
                                boolean pending, final String data, final int retryCount, final String message) {
        // Price and currency come from the details cached by the product query. A recovered
        // purchase without cached details reports 0 and VND.
        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        long priceInUnits = getPriceInUnits(productId);
        String currency = getPriceCurrency(productId);
        // Prefers the backend transactionId from the response body and falls back to Play's order
        // id.
        String orderId = parseTransactionId(data, purchase.getOrderId());

        if (success) {
            AppsFlyerTracker.trackPaymentValidatedSuccess(productId, orderId, priceInUnits, currency, false);
            if (!pending) {
                AppsFlyerTracker.trackPurchaseCompleted(productId, orderId, priceInUnits, currency);
            }

            // Consumable → consume; non-consumable → acknowledge.
            if (isConsumable(productId, true)) {
                // The true fallback in the check above means a product with no runtime or stored
                // flag is consumed.
                consumePurchase(purchase);
            } else {
                acknowledgePurchase(purchase);
            }

            // The purchase and its cached code are removed, so a later purchase of the same
            // product asks init-payment for a fresh code.
            pendingPurchases.remove(purchase);
            final String purchaseCode = (String) purchaseCodes.remove(productId);
            // Dọn consumableFlags của productId này để không leak memory +
            // tránh lần mua sau dùng cờ stale.
            consumableFlags.remove(productId);
            // Also drops the stored flag, so a later recovery of this product uses the default.
            removeConsumableFlag(productId);

            final String finalOrderId = orderId;
            final boolean finalPending = pending;
            // A null listener means no attempt is registered, as for a recovered purchase with no
            // caller. In that case only the global listener is told.
            VLPlaySDKManager.PurchaseListenerV3 listener = detachPurchaseListener(productId);
            if (listener != null) {
                // onSuccess receives the purchase code, the transaction id, and true only when
                // delivery is not pending.
                mainHandler.post(() -> listener.onSuccess(purchaseCode, finalOrderId, !finalPending));
            }
            if (VLPlaySDKManager.getUserPurchaseListener() != null) {
                mainHandler.post(VLPlaySDKManager.getUserPurchaseListener()::onPurchaseSuccess);
            }
        } else {
            // Uses a fixed text when the backend gave no message. The code passed on is the one
            // from complete-payment, or the original transient code after a failed poll.
            String errorMsg = message != null && !message.isEmpty() ? message : "Verify thất bại";
            AppsFlyerTracker.trackPaymentValidatedFail(productId, orderId, errorMsg);

            // A failed purchase leaves the queue without being consumed or acknowledged, so the
            // store still lists it as purchased and a later recovery pass adds it again.
            pendingPurchases.remove(purchase);
            notifyPurchaseFailure(productId, errorMsg, retryCount);

            if (VLPlaySDKManager.getUserPurchaseListener() != null) {
                mainHandler.post(VLPlaySDKManager.getUserPurchaseListener()::onPurchaseFail);
            }
        }

        // Starts the next queued purchase after both success and failure.
        processPendingPurchases();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Acknowledge / consume / query
    // ─────────────────────────────────────────────────────────────────────────
    private void acknowledgePurchase(Purchase purchase) {
        // Returns without acknowledging when the client is not ready. An already acknowledged
        // purchase is skipped as well.
        if (billingClient == null || !billingClient.isReady()) return;
        if (purchase.isAcknowledged()) {
            SdkUtils.logDebug("GooglePlayBillingHelper: acknowledge skipped — already acknowledged");
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The result is only logged, and it does not change what the listener is told.
        billingClient.acknowledgePurchase(params, br -> {
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                SdkUtils.logDebug("GooglePlayBillingHelper: acknowledge success");
            } else {
                SdkUtils.logDebug("GooglePlayBillingHelper: acknowledge failed code=" + br.getResponseCode());
            }
        });
    }

    private void consumePurchase(Purchase purchase) {
        if (billingClient == null || !billingClient.isReady()) return;
        // Consuming lets the same product be bought again. The result is only logged.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, (br, token) -> {
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                SdkUtils.logDebug("GooglePlayBillingHelper: consume success");
            } else {
                SdkUtils.logDebug("GooglePlayBillingHelper: consume failed code=" + br.getResponseCode());
            }
        });
    }

    /**
     * Lists the store's INAPP purchases and restores each one that is PURCHASED and already
     * acknowledged. The number restored is reported through onCompleted once every item has
     * finished.
     */
    private void queryRestorablePurchases(final VLPlaySDKManager.RestoreListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            mainHandler.post(() -> listener.onFailure("BillingClient không sẵn sàng", -1));
            return;
        }
        if (context == null) {
            mainHandler.post(() -> listener.onFailure("SDK chưa được khởi tạo", -1));
            return;
        }
        // Pre-check: bỏ query khi chưa có mạng.
        if (!SdkUtils.isNetworkAvailable(context)) {
            mainHandler.post(() -> listener.onFailure("Không có kết nối mạng", -1));
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    // A non-OK result fails the whole restore with Play's response code.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        mainHandler.post(() -> listener.onFailure("Không truy vấn được giao dịch: " + billingResult.getDebugMessage(), billingResult.getResponseCode()));
                        return;
                    }
                    List results = new ArrayList();
                    for (Purchase purchase : purchases) {
                        // Unacknowledged purchases are not restored here.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                            results.add(purchase);
                        }
                    }
                    if (results.isEmpty()) {
                        // With nothing to restore, onCompleted(0) fires without any backend call.
                        mainHandler.post(() -> listener.onCompleted(0));
                        return;
                    }
                    // Single-element arrays act as counters shared by the per-purchase callbacks.
                    // remaining starts at the item count and restored at 0. For example, three
                    // items with one skipped and two accepted end with onCompleted(2) after the
                    // third step.
                    final int[] remaining = {results.size()};
                    final int[] restored = new int[1];
                    // Every item's request is started without waiting for the previous one, so the
                    // items can finish in any order.
                    for (Purchase result : (List<Purchase>) results) {
                        restoreSinglePurchase(result, listener, remaining, restored, results.size());
                    }
                }
        );
    }

    /**
     * Gets a fresh purchase code for one purchase and then confirms it. Every path through this
     * method and restorePurchase ends in one countRestoreStep call.
     */
    private void restoreSinglePurchase(final Purchase purchase,
                                       final VLPlaySDKManager.RestoreListener listener,
                                       final int[] remaining,
                                       final int[] restored,
                                       final int totalRounds) {
        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        // Restores store no note, so init-payment gets an empty note unless a purchase of the same
        // product is in progress.
        requestInitPayment(productId, (purchaseCode, error) -> {
            if (purchaseCode == null || purchaseCode.isEmpty()) {
                // Bỏ qua purchase này (không fail cả batch) — restore là best-effort.
                SdkUtils.logDebug("GooglePlayBillingHelper: restore init-payment failed for " + productId + " — skip (" + error + ")");
                countRestoreStep(remaining, restored, listener);
                return;
            }
            restorePurchase(purchase, purchaseCode, listener, remaining, restored);
        });
    }

    private void restorePurchase(final Purchase purchase, String purchaseCode, final VLPlaySDKManager.RestoreListener listener,
                                 final int[] remaining, final int[] restored) {
        if (context == null) {
            countRestoreStep(remaining, restored, listener);
            return;
        }
        // orderId holds the first product id and is used only in the log.
        final String orderId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        final String googleToken = purchase.getPurchaseToken();
        final String googleOrderId = purchase.getOrderId() != null ? purchase.getOrderId() : "";

        final String accessToken = SdkUtils.getSdkClient(context).getString(SdkConfig.ACCESS_TOKEN_KEY);

        JSONObject body;
        try {
            // Restores send an empty note with complete-payment.
            body = PaymentJsonBuilder.buildPurchaseJson(purchaseCode, googleToken, googleOrderId, "");
        } catch (JSONException e) {
            countRestoreStep(remaining, restored, listener);
            return;
        }

        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onError(ActionType actionType, int retryCount, String errorMsg, String errorData) {
                // Code 1034 is handled like success. It counts as restored and reports the
                // transaction id from the error body, falling back to Play's order id.
                if (retryCount == 1034) {
                    final String txId = parseTransactionId(errorData, googleOrderId);
                    restored[0]++;
                    mainHandler.post(() -> listener.onRestored(purchaseCode, txId));
                } else {
                    // Silent fail — 1 lần restore lỗi không block batch còn lại
                    SdkUtils.logDebug("GooglePlayBillingHelper: restore complete-payment failed productId=" + orderId + " code=" + retryCount + " msg=" + errorMsg);
                }
                // Every outcome counts one step, so the batch can complete.
                countRestoreStep(remaining, restored, listener);
            }

            @Override
            public void onSuccess(ActionType actionType, String data) {
                final String txId = parseTransactionId(data, googleOrderId);
                // restored is incremented before the step is counted, so the final count includes
                // this item.
                restored[0]++;
                mainHandler.post(() -> listener.onRestored(purchaseCode, txId));
                countRestoreStep(remaining, restored, listener);
            }
        };

        VLPlayConnection connection = new VLPlayConnection(context, apiCallback);
        connection.sendRequestWithOptions(ActionType.TYPE_ACTION_CONFIRM_PURCHASE,
                "/api/v1/client/purchase/complete-payment", body, "POST", false,
                "Bearer " + accessToken);
    }

    /**
     * Query trạng thái đơn hàng trên backend theo purchaseCode.
     * Endpoint: GET /api/v1/client/purchase/:code
     *
     * Callback nhận field "status" bên trong "data"; null nếu request lỗi
     * hoặc không đọc được status.
     */
    private void pollPurchaseStatus(final String purchaseCode, final PollStatusCallback callback) {
        // A null context reports a null status, which the caller counts as not captured.
        if (context == null) {
            mainHandler.post(() -> callback.onStatus(null));
            return;
        }

        try {
            // The whole request setup is guarded, and any exception is reported as a null status
            // instead of propagating.
            String accessToken = "Bearer " + SdkUtils.getSdkClient(context).getString(SdkConfig.ACCESS_TOKEN_KEY);
            String path = "/api/v1/client/purchase/" + purchaseCode;

            ApiCallback apiCallback = new ApiCallback() {
                @Override
                public void onError(ActionType actionType, int rc, String msg, String data) {
                    SdkUtils.logDebug("GooglePlayBillingHelper: pollPurchaseStatus failed code=" + rc + " msg=" + msg);
                    mainHandler.post(() -> callback.onStatus(null));
                }
                @Override
                public void onSuccess(ActionType actionType, String data) {
                    String status = null;
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONObject dataObj = json.optJSONObject("data");
                        if (dataObj != null) {
                            status = dataObj.optString("status", null);
                            // Normalise: empty-string JSON field → null
                            if (status != null && status.isEmpty()) status = null;
                        }
                    } catch (Exception ignored) {}
                    final String finalStatus = status;
                    // The status is posted so the caller continues on the main thread.
                    mainHandler.post(() -> callback.onStatus(finalStatus));
                }
            };

            // Sent as a GET with an empty JSON body. The purchase code travels in the path.
            VLPlayConnection connection = new VLPlayConnection(context, apiCallback);
            connection.sendRequestWithOptions(
                    ActionType.TYPE_ACTION_GET_PURCHASE_STATUS, path,
                    new JSONObject(), "GET", false, accessToken);
        } catch (Exception e) {
            SdkUtils.logDebug("GooglePlayBillingHelper: pollPurchaseStatus threw " + e.getMessage());
            mainHandler.post(() -> callback.onStatus(null));
        }
    }

    // Đếm bước restore; chỉ fire onCompleted khi TẤT CẢ purchase xong — kể cả fail/skip.
    private void countRestoreStep(int[] remaining, final int[] restored,
                                  final VLPlaySDKManager.RestoreListener listener) {
        // Decrements first, then fires once nothing remains. For example, with remaining at 2 the
        // first call leaves 1 and fires nothing, and the next reaches 0 and posts onCompleted with
        // the restored count.
        remaining[0]--;
        if (remaining[0] <= 0) {
            // The count is read at the final step, so every item restored earlier is included.
            final int count = restored[0];
            mainHandler.post(() -> listener.onCompleted(count));
        }
    }

    /**
     * Recovery khi BillingClient kết nối xong:
     * 1. Query Play Store qua queryPurchasesAsync(INAPP).
     * 2. Purchase PURCHASED chưa có trong [pendingPurchases] → enqueue
     *    (bỏ qua non-consumable đã acknowledge).
     * 3. processPendingPurchases() verify token với backend.
     */
    private void recoverUnconsumedPurchases() {
        // Does nothing when the client is not ready. BillingStateListener calls this only after a
        // successful setup.
        if (billingClient == null || !billingClient.isReady()) return;

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    // A failed query only logs, and the purchases stay in the store for the next
                    // connection.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        SdkUtils.logDebug("GooglePlayBillingHelper: queryPurchases failed code=" + billingResult.getResponseCode());
                        return;
                    }
                    for (Purchase p : purchases) {
                        // PENDING and other states are skipped. So is a purchase already queued,
                        // because contains relies on Purchase equality.
                        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                        // Đừng duplicate entry đã có trong pending queue
                        if (pendingPurchases.contains(p)) continue;

                        // Consumable status comes from the runtime flag, then the stored flag, and
                        // defaults to consumable. An acknowledged non-consumable needs no
                        // verification.
                        String productId = p.getProducts().isEmpty() ? "" : p.getProducts().get(0);
                        // Bỏ qua non-consumable đã acknowledge.
                        if (!isConsumable(productId, true) && p.isAcknowledged()) {
                            SdkUtils.logDebug("GooglePlayBillingHelper: recovery skip acked non-consumable productId=" + productId);
                            continue;
                        }
                        SdkUtils.logDebug("GooglePlayBillingHelper: recovering unconsumed purchase productId=" + productId);
                        // Recovered purchases usually have no cached purchase code, so
                        // verifyPendingPurchase requests one first.
                        pendingPurchases.add(p);
                    }
                    // Called even when nothing was added. An empty queue or a set busy flag makes
                    // it return at once.
                    processPendingPurchases();
                });
    }

    /**
     * Verify purchase đầu hàng đợi, mỗi lần 1 purchase; bỏ qua khi đang chờ
     * complete-payment (busy).
     */
    private void processPendingPurchases() {
        // Only one purchase is verified at a time, and the busy flag blocks the rest.
        if (busy || pendingPurchases.isEmpty()) return;
        // The head stays in the list while it is verified. finishPurchase or a failure path
        // removes it.
        Purchase purchase = (Purchase) pendingPurchases.get(0);
        verifyPendingPurchase(purchase);
    }

    /**
     * Returns silently when busy or without a context, leaving the purchase queued.
     */
    private void verifyPendingPurchase(Purchase purchase) {
        if (busy || context == null) return;

        // Không gửi request khi mất mạng.
        if (!SdkUtils.isNetworkAvailable(context)) {
            SdkUtils.logDebug("GooglePlayBillingHelper: skip V3 verify — no internet");
            // Without network the purchase leaves the queue and the attempt fails. The store still
            // lists it unconsumed for a later recovery.
            pendingPurchases.remove(purchase);
            notifyPurchaseFailure(
                    purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0),
                    "Không có kết nối mạng",
                    -1);
            return;
        }

        // PRIORITY 1: Cached purchaseCode từ init-payment (normal flow).
        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        // A code cached by the normal purchase flow is reused, so the backend confirms the same
        // order that init-payment opened.
        String cachedCode = (String) purchaseCodes.get(productId);
        if (cachedCode != null && !cachedCode.isEmpty()) {
            sendCompletePayment(purchase, cachedCode);
            return;
        }

        // Không có cached code (vd recovery khi setup): lấy purchaseCode mới từ
        // init-payment rồi mới gọi complete-payment; fail → drop khỏi queue.
        SdkUtils.logDebug("GooglePlayBillingHelper: no cached purchaseCode for " + productId + " — retroactive init-payment");
        // Retroactive init-payment. On failure the purchase leaves the queue unconsumed and the
        // next one starts. On success the new code is cached and confirmation is posted to the
        // main thread.
        requestInitPayment(productId, (code, error) -> {
            if (code == null || code.isEmpty()) {
                SdkUtils.logDebug("GooglePlayBillingHelper: retroactive init-payment failed — leave purchase unconsumed for next launch");
                pendingPurchases.remove(purchase);
                String msg = error != null ? error : "Không xác minh được giao dịch. Vui lòng thử lại";
                mainHandler.post(() -> notifyPurchaseFailure(productId, msg, -1));
                // Restarts the queue here, since no complete-payment request is in flight to do
                // it.
                processPendingPurchases();
                return;
            }
            // Cached before the post so finishPurchase can find and remove it.
            purchaseCodes.put(productId, code);
            // Marshal về main thread trước khi gửi complete-payment.
            mainHandler.post(() -> sendCompletePayment(purchase, code));
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Setup / helpers
    // ─────────────────────────────────────────────────────────────────────────

    private void launchBillingFlow(Activity activity, ProductDetails productDetails) {
        // Returns quietly without a client. Readiness was checked when the product query started.
        if (billingClient == null) return;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()))
                .build();
        // A non-OK result means the sheet did not open, so the attempt fails with Play's response
        // code and debug message.
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            SdkUtils.logDebug("GooglePlayBillingHelper: launchBillingFlow failed code=" + result.getResponseCode()
                    + " msg=" + result.getDebugMessage());
            AppsFlyerTracker.trackPaymentCallbackFail(productDetails.getProductId(), result.getDebugMessage());
            notifyPurchaseFailure(productDetails.getProductId(), result.getDebugMessage(), result.getResponseCode());
        }
    }

    private long getPriceInUnits(String productId) {
        ProductDetails details = (ProductDetails) productDetailsMap.get(productId);
        if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
            // Micros are divided by 1,000,000 with integer division, dropping fractions. For
            // example, 22,000,000,000 micros becomes 22000, and 990,000 micros becomes 0.
            return details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000L;
        }
        return 0L;
    }

    private String getPriceCurrency(String productId) {
        ProductDetails details = (ProductDetails) productDetailsMap.get(productId);
        if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
            String code = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            // VND is the default when no details are cached or the currency code is null.
            return code != null ? code : "VND";
        }
        return "VND";
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Durable consumable flag — lưu map productId → isConsumable vào storage
    // của SDK, để recovery path biết cần consume hay acknowledge sau khi
    // consumableFlags (in-memory) đã mất.
    // ─────────────────────────────────────────────────────────────────────────
    private void saveConsumableFlag(Context appContext, String productId, boolean isConsumable) {
        // Reads and rewrites the whole stored JSON object. A corrupt stored value makes the write
        // fail, and only a log line results.
        try {
            String raw = SdkUtils.getSdkClient(appContext).getString("vlplay_iap_consumable_map");
            JSONObject map = raw != null && !raw.isEmpty() ? new JSONObject(raw) : new JSONObject();
            // Overwrites any earlier flag for the product, so the most recent purchase decides.
            map.put(productId, isConsumable);
            SdkUtils.getSdkClient(appContext).putString("vlplay_iap_consumable_map", map.toString());
        } catch (JSONException e) {
            SdkUtils.logDebug("GooglePlayBillingHelper: writeConsumableFlag failed " + e.getMessage());
        }
    }

    /**
     * For example, with no runtime flag and a stored map of {"p":false}, product p gives false. A
     * product absent from both, or unreadable storage, gives the fallback.
     */
    private boolean isConsumable(String productId, boolean fallback) {
        // Ưu tiên flag runtime, rồi tới durable store, cuối cùng là fallback.
        Boolean current = (Boolean) consumableFlags.get(productId);
        if (current != null) return current;
        if (context != null) {
            String raw = SdkUtils.getSdkClient(context).getString("vlplay_iap_consumable_map");
            if (raw != null && !raw.isEmpty()) {
                try {
                    JSONObject map = new JSONObject(raw);
                    // optBoolean returns the fallback when the stored value cannot be read as a
                    // boolean.
                    if (map.has(productId)) return map.optBoolean(productId, fallback);
                } catch (JSONException ignored) {}
            }
        }
        return fallback;
    }

}
