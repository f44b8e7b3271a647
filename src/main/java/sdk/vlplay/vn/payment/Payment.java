/*
 * Runs one Google Play in-app purchase for a product id passed to this full-screen activity,
 * together with the game server's order records. Outside demo mode, onCreate connects billing, and
 * the setup result calls createOrder. The init-payment reply stores purchaseCode and starts a
 * product query, and the query result opens the store sheet. A purchased update triggers
 * confirmPurchase, and the complete-payment reply consumes the purchase, notifies the host
 * listener, shows a success dialog and tracks revenue. Demo mode skips the store and confirms a
 * fixed token. Server errors show a dialog that closes the activity, and an expired session offers
 * re-login.
 */
package sdk.vlplay.vn.payment;

import res.StringRes;
import res.LayoutRes;
import res.DrawableRes;

import api.ApiCallback;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import app.demo.DemoResponses;
import app.network.VLPlayConnection;
import app.dialog.LoadingDialog;
import app.dialog.TextButtonDialog;
import app.dialog.ImageMessageDialog;
import app.dialog.ImageButtonDialog;
import action.ActionType;
import analytics.AppsFlyerTracker;
import app.util.ResultCodes;
import iap.PaymentJsonBuilder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.model.VLPlayPayParams;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

public class Payment extends AppCompatActivity implements ApiCallback {

    /**
     * Set by showProgressDialog and cleared by dismissProgressDialog, which acts only while the
     * dialog is showing.
     */
    private LoadingDialog progressDialog;
    /**
     * Created in initPaymentClient with this activity as the ApiCallback, so every server reply
     * returns through onSuccess or onError, tagged by its ActionType.
     */
    private VLPlayConnection apiClient;
    /**
     * Built only by connectBilling, so it stays null in demo mode; consumePurchase and onDestroy
     * check for that.
     */
    private BillingClient billingClient;

    // Phương thức nhận phản hồi và cập nhật giao dịch
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Only OK with a non-null list goes further; inside it, only PURCHASED entries that
            // are not yet acknowledged are tracked and sent for confirmation, so pending purchases
            // are passed over.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Xử lý giao dịch
                for (Purchase purchase : purchases) {
                    // Mua hàng thành công
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // An already acknowledged purchase is neither tracked nor confirmed again.
                        if (!purchase.isAcknowledged()) {
                            // The amount is sent as 0.0 with a fixed VND currency; if payParams is
                            // null, an empty product id is reported.
                            AppsFlyerTracker.trackPaymentCallbackSuccess(
                                payParams != null ? payParams.getProductId() : "",
                                0.0,
                                "VND",
                                purchase.getOrderId()
                            );
                            // Each call overwrites the purchase field, so with several purchases
                            // in one update, consumePurchase later acts on the last one stored.
                            beginPurchaseConfirm(purchase);
                        }
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                SdkUtils.logDebug("onPurchasesUpdated: Purchase Canceled");
                AppsFlyerTracker.trackPaymentCallbackCancel(
                    payParams != null ? payParams.getProductId() : ""
                );
                // A cancelled store sheet closes the activity without calling the host's purchase
                // listener.
                finish();
            } else {
                SdkUtils.logDebug("onPurchasesUpdated: Error");
                AppsFlyerTracker.trackPaymentCallbackFail(
                    payParams != null ? payParams.getProductId() : "",
                    billingResult.getDebugMessage()
                );
                // Any other response code ends here, including OK with a null purchase list.
                finish();
            }
        }
    };
    /**
     * Server order code taken from the init-payment reply; it stays empty until then and goes into
     * tracking and the confirmation request.
     */
    private String purchaseCode = "";
    /**
     * Purchase being confirmed; its order id feeds the confirmation request, and its token is
     * consumed once the server confirms.
     */
    private Purchase purchase;
    /**
     * Read from the PAY_PARAMS extra; onCreate returns before any order is created when it or its
     * product id is missing.
     */
    private VLPlayPayParams payParams;
    /**
     * First match from the product query; it drives launchBillingFlow and supplies a price
     * fallback when the confirmation carries no amount.
     */
    private ProductDetails productDetails;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after the default back handling, and no purchase listener is notified.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutRes.activity_payment);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // payParams stays null when the intent has no extras, which leads to the unavailable
            // dialog below.
            payParams = (VLPlayPayParams) extras.getSerializable("PAY_PARAMS");
        }

        // The API connection is made before the validity check, so it exists even when the
        // activity is about to close.
        initPaymentClient();
        // A null params object, a null product id and an empty product id all show the unavailable
        // dialog; the return skips billing and init tracking.
        if (payParams == null || payParams.getProductId() == null || payParams.getProductId().isEmpty()) {
            ImageButtonDialog dialog = new ImageButtonDialog(this, true, DrawableRes.ic_dialog, getString(StringRes.product_unavailable));
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            dialog.show();
            return;
        }

        if (!DemoResponses.isDemoMode()) {
            connectBilling();
        } else {
            // Outside demo mode the order request waits for the billing setup result
            // (connectBilling); the product lookup waits for the init-payment reply.
            createOrder();
        }
        // Init is tracked with a 0.0 amount as soon as the flow starts, before any server reply.
        AppsFlyerTracker.trackPaymentInit(payParams.getProductId(), 0.0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is ended only while the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Calls the host's purchase listener when one is set, then shows the server message in a
     * dialog that closes the activity on tap.
     */
    private void notifyPurchaseSuccess(String message) {
        if (VLPlaySDKManager.getUserPurchaseListener() != null) {
            VLPlaySDKManager.getUserPurchaseListener().onPurchaseSuccess();
        }
        showPurchaseSuccessDialog(message);
    }

    /**
     * Asks the store about one INAPP product with the requested id; only the size of the returned
     * list decides whether the billing flow opens or a notice is shown and the activity closes.
     */
    private void queryProductDetails() {

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(payParams.getProductId())
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
            .build();

        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(
                        @NonNull BillingResult billingResult,
                        @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                    // process returned productDetailsList
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    if (!productDetailsList.isEmpty()) {
                        // With several matches only the first is kept.
                        productDetails = productDetailsList.get(0);
                        launchBillingFlow();
                        return;
                    } else {
                        SdkUtils.logDebug("onProductDetailsResponse: No products");
                        // runOnUiThread runs the notice and finish on the UI thread, directly if
                        // the callback is already there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VLPlaySDKManager.emitHostNotice(
                                        Payment.this.getString(StringRes.product_unavailable),
                                        false);
                                finish();
                            }
                        });
                    }
                }
            }
        );
    }

    /**
     * Clears the stored user session, tells the host listener to re-login and closes; reached only
     * from the session-expired dialog.
     */
    private void handleReLogin() {
        SdkUtils.clearUserSession(this);

        if (VLPlaySDKManager.getUserPurchaseListener() != null) {
            VLPlaySDKManager.getUserPurchaseListener().onReLogin();
        }
        finish();
    }

    /**
     * Registers purchasesUpdatedListener as the receiver of all purchase results and enables
     * pending one-time purchases before connecting.
     */
    private void connectBilling() {

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(pendingPurchasesParams)
            .build();

        // Either setup result starts the order; nothing here retries after a disconnect.
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    SdkUtils.logDebug("OnBillingSetupFinish connected");
                } else {
                    SdkUtils.logDebug("OnBillingSetupFinish failed");
                }
                // createOrder runs on both outcomes; a failed setup is only logged.
                createOrder();
            }
            public void onBillingServiceDisconnected() {
                // Only logged; the activity keeps waiting for the replies already in flight.
                SdkUtils.logDebug("OnBillingSetupFinish connection lost");
            }
        });
    }

    private void showPurchaseSuccessDialog(String message) {
        TextButtonDialog dialog = new TextButtonDialog(this, message, false);
        dialog.setListener(new TextButtonDialog.TextButtonListener() {
            @Override
            public void onClick() {
                // The button closes both the dialog and the activity.
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Each call builds a new non-cancelable dialog and replaces the field.
     */
    private void showProgressDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * this.purchase must be set before confirmPurchase, which reads its order id for the request
     * body.
     */
    private void beginPurchaseConfirm(Purchase purchase) {
        showProgressDialog();
        this.purchase = purchase;
        confirmPurchase(purchase.getPurchaseToken());
    }

    /**
     * Does nothing when there is no dialog or it is already hidden; after dismissal the field is
     * null.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sends purchaseCode, the store token, the stored purchase's order id and payParams extra data
     * to complete-payment with the saved access token; in demo mode purchase is null, so the order
     * id is empty.
     */
    private void confirmPurchase(String purchaseToken) {
        // The spinner shown by beginPurchaseConfirm is dismissed here, before the request goes
        // out.
        dismissProgressDialog();

        // Track IAP validation begin
        AppsFlyerTracker.trackPaymentValidated(payParams != null ? payParams.getProductId() : "", purchaseCode);

        try {
            String orderId = purchase != null ? purchase.getOrderId() : "";
            String extraData = payParams != null ? payParams.getExtraData() : "";
            JSONObject jsonObject = PaymentJsonBuilder.buildPurchaseJson(purchaseCode, purchaseToken, orderId, extraData);

            // The access token comes from the SDK client storage and is sent as a Bearer header.
            String accessToken = "Bearer " + SdkUtils.getSdkClient(this).getString(SdkConfig.ACCESS_TOKEN_KEY);

            String path = "/api/v1/client/purchase/complete-payment";
            // The reply arrives in onSuccess or onError as
            // TYPE_ACTION_CONFIRM_PURCHASE.
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_CONFIRM_PURCHASE, jsonObject, path, "POST", accessToken);
        } catch (JSONException e) {
            // A JSON build error is only logged: no request is sent and the activity stays open.
            SdkUtils.logDebug("Payment: " + e.getMessage());
        }
    }

    /**
     * Writes the app's versionName into the shared ResultCodes field, then creates the API
     * connection with this activity as both context and callback.
     */
    private void initPaymentClient() {
        SdkUtils.logDebug("Game Version: " + ResultCodes.gameVersion);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ResultCodes.versionName = pInfo.versionName;
            SdkUtils.logDebug("Version Code: " + ResultCodes.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            SdkUtils.logDebug("Payment: " + e.getMessage());
        }

        apiClient = new VLPlayConnection(this, this);
    }

    /**
     * Builds the order from payParams, the client id, the package name and the client IP, which is
     * empty when unset, and posts it to init-payment.
     */
    private void createOrder() {
        SdkUtils.logDebug("initCreateOrder");

        try {
            String env = SdkConfig.clientIp != null ? SdkConfig.clientIp : "";
            JSONObject jsonObject = PaymentJsonBuilder.buildOrderJsonFromParams(payParams, SdkConfig.clientId, getPackageName(), env);
            String accessToken = "Bearer " + SdkUtils.getSdkClient(this).getString(SdkConfig.ACCESS_TOKEN_KEY);

            String path = "/api/v1/client/purchase/init-payment";
            // The reply drives the next step in onSuccess: a product lookup, or the
            // demo confirmation.
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_INIT_PURCHASE, jsonObject, path, "POST", accessToken);
        } catch (JSONException e) {
            // Only logged; with no request sent, onSuccess never runs and the activity stays open.
            SdkUtils.logDebug("Payment: " + e.getMessage());
        }
    }

    /**
     * Opens the store purchase sheet for productDetails, which must already be set, as
     * queryProductDetails does; the outcome arrives in purchasesUpdatedListener, not here.
     */
    public void launchBillingFlow() {
        ImmutableList productDetailsParamsList =
            ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            );

        BillingFlowParams billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // launch the billing flow
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Every failed request reports onPurchaseFail, but only confirmation failures are tracked as
     * validation failures.
     */
    @Override
    public void onError(ActionType actionType, int code, String errorMsg, String errorDetails) {
        SdkUtils.logDebug("Error: " + errorMsg);
        if (actionType == ActionType.TYPE_ACTION_CONFIRM_PURCHASE) {
            AppsFlyerTracker.trackPaymentValidatedFail(
                payParams != null ? payParams.getProductId() : "",
                purchaseCode,
                errorMsg
            );
        }
        if (VLPlaySDKManager.getUserPurchaseListener() != null) {
            VLPlaySDKManager.getUserPurchaseListener().onPurchaseFail();
        }
        // An expired session gives two choices: cancel just closes, while the main button clears
        // the session through handleReLogin.
        if (code == ResultCodes.CODE_SESSION_EXPIRED) {
            ImageMessageDialog dialog = new ImageMessageDialog(this, false, DrawableRes.ic_dialog, getString(StringRes.session_expired));
            dialog.setListener(new ImageMessageDialog.ImageMessageListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onClick() {
                    dialog.dismiss();
                    handleReLogin();
                }
            });
            dialog.show();
        } else {
            // Any other code shows the server message, and its button closes the activity.
            ImageButtonDialog dialog = new ImageButtonDialog(this, true, DrawableRes.ic_dialog, errorMsg);
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onSuccess(ActionType actionType, String result) {
        SdkUtils.logDebug("onPostExecuteSuccess " + actionType.toString() + "-at--------" + result);

        switch (actionType) {
            case TYPE_ACTION_INIT_PURCHASE:
                try {
                    // A malformed body throws JSONException, which is only logged and leaves the
                    // activity open.
                    JSONObject jsonObj = new JSONObject(result);
                    JSONObject data = jsonObj.optJSONObject("data");
                    // A reply without data closes the activity with no listener call.
                    if (data == null) {
                        SdkUtils.logDebug("Payment: initPurchase response missing 'data' field");
                        finish();
                        return;
                    }
                    // Reads code and falls back to purchaseCode; optString yields "" when absent.
                    purchaseCode = data.optString("code");
                    if (purchaseCode.isEmpty()) purchaseCode = data.optString("purchaseCode");

                    // Demo mode skips the store: a time-based demo order id is tracked and the
                    // fixed demo token is confirmed.
                    if (DemoResponses.isDemoMode()) {
                        AppsFlyerTracker.trackPaymentCallbackSuccess(
                            payParams != null ? payParams.getProductId() : "",
                            0.0,
                            "VND",
                            "demo_order_" + System.currentTimeMillis()
                        );
                        confirmPurchase("demo_purchase_token");
                    } else {
                        // In real mode the store is queried only once the server order code is
                        // known.
                        queryProductDetails();
                    }
                } catch (JSONException e) {
                    SdkUtils.logDebug("Payment: " + e.getMessage());
                }
                break;

            case TYPE_ACTION_CONFIRM_PURCHASE:
                // An empty body or the literal text "null" is ignored, leaving the activity open
                // with no listener call.
                if (!result.equals("") && !result.equals("null")) {
                    SdkUtils.logDebug("CONFIRM ORDER-----" + result);
                    try {
                        JSONObject jsonObj = new JSONObject(result);

                        // Nested "data" object when present; otherwise fall back to the top-level envelope.
                        JSONObject data = jsonObj.optJSONObject("data");
                        String orderId = "";
                        double paidAmount = 0d;
                        String currency = "VND";
                        String successMsg;

                        // For example, {"data":{"message":"OK","amount":50000}} gives successMsg
                        // "OK", orderId equal to purchaseCode, amount 50000.0 and currency VND.
                        if (data != null) {
                            successMsg = data.optString("message", "");
                            orderId = data.optString("purchaseCode", purchaseCode);
                            paidAmount = data.optDouble("amount", 0d);
                            currency = data.optString("currency", "VND");
                        } else {
                            // Without data, the message comes from msg and the amount stays 0
                            // until the price fallback.
                            orderId = purchaseCode;
                            successMsg = jsonObj.optString("msg", "");
                        }

                        // Demo mode has no store purchase to consume.
                        if (!DemoResponses.isDemoMode()) {
                            consumePurchase();
                        }

                        // The listener and the success dialog fire before any tracking call.
                        notifyPurchaseSuccess(successMsg);

                        // Fall back to the store price when the server sent no amount.
                        if (paidAmount == 0d && productDetails != null
                                && productDetails.getOneTimePurchaseOfferDetails() != null) {
                            // Micros to units: 25,000,000,000 micros gives 25000.0; the currency
                            // stays as set from the reply or the VND default.
                            paidAmount = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1_000_000d;
                        }

                        // payParams is used directly here; it is set whenever this branch runs,
                        // because onCreate returns before createOrder when it is null.
                        AppsFlyerTracker.trackPaymentValidatedSuccess(
                            payParams.getProductId(),
                            orderId,
                            paidAmount,
                            currency,
                            false
                        );
                        AppsFlyerTracker.trackPurchaseCompleted(
                            payParams.getProductId(),
                            orderId,
                            paidAmount,
                            currency
                        );
                    } catch (JSONException e) {
                        SdkUtils.logDebug("Payment: " + e.getMessage());
                    }
                }
                break;
        }
    }

    /**
     * Consumes the stored purchase so the product can be bought again; it is skipped when there is
     * no purchase or the client is missing or not ready, and only success is logged.
     */
    public void consumePurchase() {
        if (purchase != null && billingClient != null && billingClient.isReady()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult responseCode, String purchaseToken) {
                    // handle consume process
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SdkUtils.logDebug("consumePurchase success");
                    }
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        }
    }
}
