/*
 * Connects the game's script layer to the VLPlaySDKManager account, tracking and purchase SDK,
 * using only static methods and static state. onCreate starts the SDK and registers the sign-in,
 * sign-out, session-expiry and kick listeners. initClient pushes device and package details as a
 * pfInit message, and initSDK starts sign-in. A successful sign-in stores the account id, name and
 * token, then pushes them as pfLogin. Every message to the script side goes through
 * JsJavaBridge.pushPlatformFunc as a name, a pipe and an optional JSON payload. pay runs only
 * after sign-in has stored a user id, and commitUserInfo forwards role events to SDK tracking.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

public class PlatformSDK {

    /**
     * Log tag for most log lines here; the sign-in and sign-out listener lines log under "VLPlay"
     * instead, and getTag returns this value to package code.
     */
    private static String TAG = "legend-platform";
    /**
     * Sent unchanged as the pid field of pfInit and logged when initClient starts.
     */
    private static String pid = "vlgshop_1";
    /**
     * Access token from the last successful sign-in and null before that; while it is null,
     * loginGame's JSON has no token key, because org.json's put removes a key given a null value.
     */
    private static String userToken;

    /**
     * Set true at the end of initClient, after pfInit has been pushed.
     */
    static Boolean isInitClient = false;
    /**
     * Set true in onCreate once the SDK start and floating-button configuration calls have
     * returned.
     */
    static Boolean sdkInited = false;
    static Boolean autoLogin = false;


    /**
     * Sent unchanged as the channel field of every pfLogin message.
     */
    public static String channel = "";              // 渠道号
    private static String mDeviceId = null;         //    设备id
    /**
     * Empty until a successful sign-in stores the account id; pay drops purchase requests while it
     * is still empty.
     */
    private static String userId = "";              //    账号
    private static String userName = "";
    /**
     * Private and never reassigned in this class, so every pfLogin reports age 2 and isRealName
     * true.
     */
    private static int realAge = 2;                  //    年龄
    private static boolean realName = true;          //    是否已经实名
    public static String extra_param = "";


    //角色数据提交-数据类type区分
    public static void commitUserInfo(JSONObject data) {
        // Each report first updates the SDK's server id, role id and role name, whatever the
        // subType. A missing subType reads as 0, so that report only updates this info. Missing
        // string fields default to "0".
        try {
            String serverId = data.optString("zoneId", "0");
            String roleid = data.optString("roleId", "0");
            String serverName = data.optString("zoneName", "0");
            String rolename = data.optString("roleName", "0");
            String rolelv = data.optString("roleLevel", "0");
            String power = data.optString("power", "0");
            String rolesex = data.optString("sex", "0");
            String viplv = data.optString("vipLv", "0");
            String moneynum = data.optString("gameBalance", "0");

            String guildname = data.optString("partyName", "0");
            String roleCTime = data.optString("createTime", "0");   // 角色创建时间
            String guildid = data.optString("partId", "0");         //  工会ID
            String guildrname = data.optString("partyRoleId", "0");
            String guildleaid = data.optString("partyRoleName", "0");
            String professionId = data.optString("professionId", "0");
            String jobName = data.optString("jobName", "0");
            String friendlist = data.optString("friendlist", "0");


            int type = data.optInt("subType");

            VLPlaySDKManager.updateGameInfo(serverId, roleid, rolename);


            // 3: 创建角色, 4: 进入游戏, 5: 等级提升, 8: 选择服务器; 其他类型不上报
            if (type == 3) {
                VLPlaySDKManager.trackCharacterCreation(true);
            } else if (type == 4) {
                VLPlaySDKManager.trackEnterGameplay();
            } else if (type == 5) {
                // With roleLevel "12" this tracks level 12. A non-numeric value such as "12a"
                // throws NumberFormatException, which the catch below logs, and updateGameInfo has
                // already run by then.
                VLPlaySDKManager.trackLevelUp(Integer.parseInt(rolelv));
            } else if (type == 8) {
                // The server id gets an "s" prefix, so zoneId "7" is tracked as "s7" and a missing
                // zoneId as "s0".
                VLPlaySDKManager.trackChooseServer("s" + serverId);
            }


        } catch (Exception e) {
            // Any failure, such as a bad level string, is logged between the two marker lines and
            // swallowed, so the caller never sees the exception.
            e.printStackTrace();
            Log.e(TAG, "【-----原始数据错误-----】");
            e.printStackTrace();
            Log.e(TAG, "【-----end-----】");
        }

    }


    public static void copyClipboard(Activity mainActivity, String Text) {
        // The text is stored as a plain-text clip labelled "Label"; if the clipboard service is
        // unavailable, the method does nothing.
        ClipboardManager cm = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", Text);
        if (cm != null) {
            cm.setPrimaryClip(mClipData);
        }
    }


    static String getTag() {
        return TAG;
    }


    static void doExit(Activity mainActivity, boolean channelShowQuitUI) {
        Log.i(TAG, "使用游戏的退出UI已经确定了");

        // The activity is finished first and then the whole process exits with status 0, so no
        // code after this call runs.
        mainActivity.finish();
        System.exit(0);
    }


    public static void showExit(Activity mainActivity, boolean channelShowQuitUI) {
    }

    static void setUserId(String uid) {
        userId = uid;
    }

    static void setUserName(String uname) {
        userName = uname;
    }

    static void setUserToken(String token) {
        userToken = token;
    }

    /**
     * 返回凹凸高度（顶部安全距离）
     */
    static int getNotchHeight() {
        // The script layer receives this value once, as notchHeight inside pfInit.
        return MyUtils.getNotchHeight();
    }

    public static void initClient(AppActivity mainActivity) {
        Log.i(TAG, "pid:" + pid);


        // If the package lookup below throws, versionName stays "" and versionCode stays 0, and
        // pfInit is still sent with those values.
        String version = "";
        int code = 0;
        try {
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            version = pInfo.versionName;
            code = pInfo.versionCode;
        } catch (Exception e) {
        }

        JSONObject tobject = new JSONObject();
        try {
            tobject.put("pid", pid);  // 平台id
            tobject.put("deviceOsVer", android.os.Build.VERSION.RELEASE);  // 客户端系统版本
            tobject.put("deviceProduct", android.os.Build.MANUFACTURER);
            tobject.put("deviceType", android.os.Build.MODEL);
            // The device id is always sent as an empty string, and mDeviceId is set to match.
            mDeviceId = "";
            tobject.put("deviceId", "");                  //  device id
            tobject.put("isDebug", "");   //  是否调试模式
            tobject.put("versionName", version);  //  版本名称
            tobject.put("versionCode", code);  //    程序版本号
            tobject.put("packageName", mainActivity.getPackageName());  //    程序包名
            tobject.put("cpuabi", MyUtils.getCPUABI());
            tobject.put("notchHeight", getNotchHeight());
            tobject.put("showQuitUI", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The pushed text is the message name, a pipe and the JSON, for example pfInit|{...}. A
        // JSONException above leaves any fields added before it in place.
        JsJavaBridge.pushPlatformFunc("pfInit|" + tobject.toString());

        // Logs the milliseconds since AppActivity.nowTime, then resets nowTime, so the next timing
        // log measures from the end of this step.
        Log.i(TAG, "clinetInit end 时间：" + (System.currentTimeMillis() - AppActivity.nowTime));
        AppActivity.nowTime = System.currentTimeMillis();

        isInitClient = true;
        MyUtils.refreshbatterystate();
        MyUtils.refreshNetworkState();

        // A rotation message is pushed only when MyUtils already holds a nonzero orientation; with
        // 0 the script layer gets no initial rotation from here.
        if (MyUtils._orientation != 0) {
            JsJavaBridge.pushPlatformFunc("rotation|" + statusBarOrientationChange());
        }
    }


    /**
     * The argument is only passed on; loginSDK itself works on AppActivity.instance.
     */
    public static void initSDK(Activity mainActivity) {

        Log.i(TAG, "initSDK: SDK初始化");
        Log.i(TAG, "initSDK: SDK初始化");

        loginSDK(mainActivity);
    }

    public static void loginGame() {
        // Built from the static fields, so the setters in the sign-in success listener must run
        // before this method for pfLogin to carry the fresh account.
        JSONObject userData = new JSONObject();
        try {
            userData.put("account", userId);
            userData.put("token", userToken);
            userData.put("channel", channel);
            userData.put("isRealName", realName);
            userData.put("age", realAge);
            userData.put("userName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsJavaBridge.pushPlatformFunc("pfLogin|" + userData.toString());

    }

    public static void loginSDK(Activity mainActivity) {
        Log.i(TAG, "要loginSDK了");


        // Sign-in runs on AppActivity.instance rather than on the passed activity, so that
        // instance must already be set.
        VLPlaySDKManager.signIn(AppActivity.instance);

        // Each call builds and initialises a new orientation helper. Its callback passes the
        // orientation value straight to MyUtils.statusBarOrientation. loginSDK is called again
        // after sign-out and after session expiry.
        ScreenOrientationHelper orientationHelper = new ScreenOrientationHelper();
        orientationHelper.init(
                AppActivity.instance,
                new ScreenOrientationHelper.OrientationListener() {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        Log.i(getTag(), "屏幕旋转" + orientation);
                        MyUtils.statusBarOrientation(orientation);
                    }

                });


    }

    public static void logoutSDK(Activity mainActivity) {
        // onLogout carries no payload and is pushed from the SDK's completion callback rather than
        // right away.
        VLPlaySDKManager.signOut(mainActivity, () -> {
            JsJavaBridge.pushPlatformFunc("onLogout|");

        });

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public static void onStart() {

    }

    public static void onStop() {

    }

    public static void onDestroy() {

    }

    public static void onRestart() {

    }

    public static void onConfigurationChanged(Configuration newConfig) {

    }

    public static void dispatchTouchEvent(MotionEvent ev) {

    }

    public static void onLowMemory() {

    }

    public static void onPause() {


    }

    public static void onResume() {


    }

    public static void onBackPressed() {
    }

    public static void onSaveInstanceState(Bundle outState) {
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    public static boolean onKeyDown(int keyCode, KeyEvent event) {

        // 返回键按下时返回false, 其余情况返回true
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The inner if has no break, so a back-key event whose action is not ACTION_DOWN
                // falls through to default and returns true. Only back with ACTION_DOWN returns
                // false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                }
            default:
                return true;

        }
    }

    public static void onCreate(Bundle savedInstanceState) {


        // The launch intent goes to the SDK first. The SDK is then started and its floating button
        // set up with three tabs on the right. prepareSignIn is called only after all listeners
        // below are registered.
        VLPlaySDKManager.handleAppsFlyerIntent(AppActivity.instance.getIntent(), AppActivity.instance);

        VLPlaySDKManager.setVerboseLogging(false);

        VLPlaySDKManager.initStartSDK(AppActivity.instance);
        VLPlaySDKManager.configureFAB((Application) AppActivity.instance.getApplicationContext(),
                ParamMap.of(
                        "enabled", true,
                        "tabs", ParamList.of("account", "support", "identity"),
                        "position", "right"
                ));

        sdkInited = true;


        // 设置登录
        VLPlaySDKManager.setUserSignInListener(new VLPlaySDKManager.UserSignInListener() {
            @Override
            public void onSignInSuccess() {
                String accessToken = VLPlaySDKManager.userModel.getAccessToken();
                Log.i("VLPlay", "Signed in: " + VLPlaySDKManager.userModel.getAccountId());
                // The name, id and token are stored before loginGame runs, because loginGame reads
                // these static fields to build pfLogin.
                setUserName(VLPlaySDKManager.userModel.getAccountName());
                setUserId(VLPlaySDKManager.userModel.getAccountId());
                setUserToken(VLPlaySDKManager.userModel.getAccessToken());
                loginGame();
            }

            @Override
            public void onSignInFail() {
                // A failed sign-in is only logged. Nothing is pushed to the script layer, and
                // userId keeps its previous value.
                Log.i("VLPlay", "Sign-in failed");
            }
        });
        // 设置登出监听
        VLPlaySDKManager.setUserSignOutListener(() -> {
            Log.i("VLPlay", "Signed out");

            Log.i(TAG, "sdkLogout success");
            // After the script layer is told, sign-in is started again without any call from the
            // game.
            JsJavaBridge.pushPlatformFunc("onLogout|");
            loginSDK(AppActivity.instance);

        });
        VLPlaySDKManager.setSessionExpireListener(() -> {
            Log.i(TAG, "SessionExpire");

            // Session expiry takes the same path as sign-out: onLogout is pushed, then sign-in
            // restarts.
            JsJavaBridge.pushPlatformFunc("onLogout|");
            loginSDK(AppActivity.instance);

        });
        // 设置防沉迷监听: a kick ends the SDK session, so the game hears it as any sign-out.
        VLPlaySDKManager.setZenvaRioListener(new VLPlaySDKManager.ZenvaRioListener() {
            @Override
            public void onZenvaRioKick(String reason, String cooldownEnd) {
                Log.i(TAG, "ZenvaRio kick: " + reason);
                // Unlike sign-out, a kick does not restart sign-in, and only the reason is logged.
                JsJavaBridge.pushPlatformFunc("onLogout|");
            }

            @Override
            public void onZenvaRioWarn(String message) {
                // A warning is only logged and does not change session state.
                Log.i(TAG, "ZenvaRio warn: " + message);
            }
        });
        VLPlaySDKManager.prepareSignIn(AppActivity.instance.getApplicationContext());
    }

    public static void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent instead of the launch intent,
        // and onCreate reads getIntent.
        AppActivity.instance.setIntent(intent); // Update the current intent
        VLPlaySDKManager.handleAppsFlyerIntent(intent, AppActivity.instance);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "requestCode:" + requestCode);

    }

    public static void pay(Activity mainActivity, JSONObject data) {
        Log.i(TAG, "pay params: " + data.toString());
        // With no signed-in user id, the request is dropped silently after the params have been
        // logged.
        if ("".equals(userId)) {
            return;
        }

        try {

            String prodname = data.optString("goodsName");   // 商品名称
            // The SDK's order id comes from the extra field, not from orderId.
            String orderId = data.optString("extra");
            String orderCPID = data.optString("orderId");         //  游戏支付订单号
            String prodID = data.optString("product_id");            //  商品id
            // Price is read as a long, so a missing or non-numeric price becomes 0.
            long money = data.optLong("price");        // 花费金额
            String serverId = data.optString("zoneId", "无");       //  区服id
            String power = data.optString("power", "0");              //  战力
            // 角色信息
            String roleId = data.optString("roleId", "无");       //  角色id
            String serverName = data.optString("zoneName", "无");   //  服务器名称
            String roleNick = data.optString("roleName", "无");     // 角色昵称
            String rolelv = data.optString("roleLevel", "0");     //  角色等级
            String viplv = data.optString("vipLv", "无");     //  vip等级
            String moneynum = data.optString("balance", "无");     //  余额
            // 公会信息(没有公会则填无)
            String guildname = data.optString("guildName", "无");   //  公会名称
            int roleCTime = data.optInt("createTime", 0);        // 角色创建时间
            String productName = data.optString("desc", "无");

            String callbackUrl = data.optString("payUrl", "");


                            // The catalog request and the purchase below start without waiting for
                            // each other, and the catalog result is only logged.
                            VLPlaySDKManager.getProductCatalog(new VLPlaySDKManager.ProductCatalogListener() {
                                @Override
                                public void onSuccess(List products) {
                                    Log.i(getTag(), "StorePackage" + products);
                                }

                                @Override
                                public void onFailure(String errorMessage, int errorCode) {
                                    Log.i(getTag(), "getProductCatalog failed errcode:" + errorCode + "errorMessage:" + errorMessage);

                                }
                            });


                            // Product selection and purchase start are tracked before
                            // purchasePackage is called, with the same product id and price.
                            VLPlaySDKManager.trackProductSelected(prodID, money);
                            VLPlaySDKManager.trackPurchaseInitiated(prodID);
                            VLPlaySDKManager.purchasePackage(prodID, prodname, money, true, orderId, AppActivity.instance, new VLPlaySDKManager.PurchaseListenerV3() {
                                @Override
                                public void onSuccess(String purchaseCode, String transactionId, boolean isPackageOther) {
                                    Log.i(getTag(), "transactionId:" + transactionId + "purchaseCode:" + purchaseCode);
                                    // Only a successful purchase is reported to tracking, by
                                    // transaction id. Failure and cancel are just logged, and this
                                    // listener pushes nothing to the script layer.
                                    VLPlaySDKManager.trackPaymentResultConfirmed(transactionId);
                                }

                                @Override
                                public void onFailure(String errorMessage, int errorCode) {
                                    Log.i(getTag(), "purchasePackage.onFailure" + errorCode);
                                }

                                @Override
                                public void onCancel() {
                                    Log.i(getTag(), "purchasePackage.onCancel người chơi đóng sheet Google Play");
                                }
                            });


        } catch (Exception e) {
            // Any exception from reading the params or starting the purchase is printed and
            // swallowed.
            e.printStackTrace();
        }

    }

    public static void restart() {
        Context context = AppActivity.instance.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // If the package has no launch intent, nothing happens and the process keeps running.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK starts the launch activity in a new task and
            // removes the current one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching pending
            // intent. FLAG_IMMUTABLE provides the mutability flag that Android 12 and later
            // require.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            Activity activity = AppActivity.instance;
            if (activity != null) {
                activity.finish();
            }
            // The relaunch is sent before the process kills itself, so the app comes back in a
            // fresh process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    static String statusBarOrientationChange() {
        return MyUtils.statusBarOrientationChange();
    }

    public static void switchAuccount(Activity mainActivity) {
        Log.i(TAG, "switchAuccount");
        // Switching account is done purely as a sign-out through logoutSDK, using
        // AppActivity.instance rather than the passed activity.
        logoutSDK(AppActivity.instance);
    }
}
