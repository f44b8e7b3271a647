/*
 * Routes messages between the Cocos game script and the Java platform SDK in both directions.
 * callPlatformFunc parses a JSON string from the game, reads its "func" name and, on the UI thread
 * of the stored activity, dispatches to the matching PlatformSDK call, logging the time since the
 * previous step for init and pay. pushPlatformFunc goes the other way: on the game thread it
 * escapes the string and evaluates a JS call to window.JavaBridge.registerNativeCall. Pushes are
 * dropped while PlatformSDK.isInitClient is false.
 */
package com.cocos.game;

import android.util.Log;
import android.widget.Toast;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * callPlatformFunc 为 JS 调用 JAVA 方法
 * pushPlatformFunc 为 JAVA 调用 JS 方法
 */
public class JsJavaBridge {
    private static String TAG = "xlegend-bridge";
    static String getTag(){
        return TAG;
    }
    /**
     * Set by AppActivity.onCreate to the current activity. While it is null, every call returns
     * early.
     */
    public static AppActivity mContext  = AppActivity.instance;
    /**
     * 游戏给java发消息
     */
    public static void callPlatformFunc(String jsonStr) {
        Log.i(TAG,"ts:" + jsonStr);
        if (mContext==null){
            Log.i(TAG,"ts: context is NUll");
            return;
        }
        try {
            // Input that is not valid JSON or has no "func" key throws JSONException here, which
            // is caught below, so nothing is posted to the UI thread.
            JSONObject contentJson = new JSONObject(jsonStr);
            String func = contentJson.getString("func");
            // Dispatch is posted, not run inline, so this method returns before the SDK call runs,
            // and errors thrown inside are caught by the Runnable's own catch rather than the
            // outer one.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The game must send these exact func strings; a name that matches no
                        // branch is ignored without any log.
                        if (func.equals("clinetInit")) {
                            // AppActivity.nowTime acts as a shared stopwatch: the time since the
                            // last mark is logged and then the mark is reset, e.g. a mark at 1000
                            // ms read at 1250 ms logs 250.
                            Log.i(getTag(), "clinetInit start 时间：" + (System.currentTimeMillis() - AppActivity.nowTime));
                            AppActivity.nowTime = System.currentTimeMillis();
                            PlatformSDK.initClient(mContext);
                        }
                        else if (func.equals("initSDK")) {
                            Log.i(getTag(), "initSDK 时间：" + (System.currentTimeMillis() - AppActivity.nowTime));
                            AppActivity.nowTime = System.currentTimeMillis();
                            PlatformSDK.initSDK(mContext);
                        } else if (func.equals("login")) {
                            PlatformSDK.loginSDK(mContext);
                        } else if (func.equals("commitUserInfo")) {
                            PlatformSDK.commitUserInfo(contentJson);
                        } else if (func.equals("pay")) {
                            Log.i(getTag(), "pay 时间：" + (System.currentTimeMillis() - AppActivity.nowTime));
                            AppActivity.nowTime = System.currentTimeMillis();
                            PlatformSDK.pay(mContext,contentJson);
                        } else if (func.equals("copyClipboard")) {
                            PlatformSDK.copyClipboard(mContext,contentJson.getString("content"));
                        } else if(func.equals("onRestart")){
                            PlatformSDK.restart();
                        } else if(func.equals("switchAuccount")){
                            PlatformSDK.switchAuccount(mContext);
                        }else if(func.equals("logout")){
                            PlatformSDK.logoutSDK(mContext);
                        } else if(func.equals("showExit")){
                            PlatformSDK.showExit(mContext,true);
                        }else if(func.equals("doExit")){
                            PlatformSDK.doExit(mContext,true);
                        } else if (func.equals("alert")) {
                            // Missing "msg" or "time" throws JSONException, which the inner catch
                            // logs, so no toast is shown.
                            String msg  = contentJson.getString("msg");
                            int time  = contentJson.getInt("time");
                            // A time above 3 picks the long toast and anything else the short one,
                            // e.g. time 5 gives LENGTH_LONG and time 3 gives LENGTH_SHORT.
                            Toast.makeText(mContext, msg, time>3?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        Log.e(getTag(),"出错了");
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG,"Json解析出错");
            e.printStackTrace();
        }
    }


    /**
     * JAVA直接调用GAME方法
     */
    public static void pushPlatformFunc(final String data) {

        if (mContext == null) {
            return;
        }
        Log.i(TAG,"java 调用 cocos:" + data);
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the Runnable runs on the game thread, not when the push is
                // queued.
                if (!PlatformSDK.isInitClient){
                    Log.i(getTag(),"GAME未通信");
                    return;
                }
                Log.i(getTag(),"java to game:" + data);
                // 转义后放入 JS 单引号字符串
                String escaped = String.valueOf(data).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // Backslashes are doubled before quotes are escaped so the backslash placed before
                // each quote is not doubled again, e.g. it's becomes it\'s inside the
                // single-quoted JS string; String.valueOf turns a null message into the text null.
                CocosJavascriptJavaBridge.evalString("window.JavaBridge.registerNativeCall('" + escaped + "')");
            }
        });
    }
}
