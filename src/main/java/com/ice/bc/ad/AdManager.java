/*
 * Exposes static entry points that act on the current Unity activity: opening store pages, links
 * and other apps, driving banner, interstitial and rewarded-video ads, sharing, checking free
 * memory, and forwarding analytics events. Ad, share and memory calls depend on
 * UnityPlayerActivity.getInstance() returning the running activity; store and link calls use
 * UnityPlayer.currentActivity.
 */
package com.ice.bc.ad;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ice.bc.ballrace.UnityPlayerActivity;
import com.alvarex.iplclient.basic.IPLLib;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    public AdManager() {
    }

    /**
     * The id argument is ignored; key is used as the package name in the market URI, and any
     * failure to start the activity is only printed.
     */
    public static void OpenStore(String id, String key){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + key));
            UnityPlayer.currentActivity.startActivity(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other launchers this has no try block, so a bad URL or a missing handler throws
     * to the caller.
     */
    public static void OpenLink(String url){
        UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Any exception raised while looking up or launching the package's launch intent falls back to
     * its store page with the same arguments.
     */
    public static void OpenApplication(String id, String key){
        try{
            UnityPlayer.currentActivity.startActivity(UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(key));
        }
        catch (Exception e){
            OpenStore(id, key);
        }
    }

    public static void ShowBanner(){
        Log.d("Ball", "ShowBanner");
        UnityPlayerActivity.getInstance().loadBannerAd();
    }

    public static void HideBanner(){
        Log.d("Ball", "HideBanner");
        UnityPlayerActivity.getInstance().closeBannerAd();
    }

    public static void ShowAdInt(){
        Log.d("Ball", "ShowAdInt");
        UnityPlayerActivity.getInstance().showInterstitialAd();
    }

    public static boolean IsAdVideoEnable(){
        return UnityPlayerActivity.getInstance().hasLoadRewardedVideoAd();
    }

    public static void ShowAdVideo(){
        Log.d("Ball", "ShowAdVideo");
        UnityPlayerActivity.getInstance().showRewardedVideoAd();
    }

    public static void ShowMoreGame(){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://moregames.example/01"));
            UnityPlayer.currentActivity.startActivity(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void ShowRate(){
        // Opens the store page for this game's own package; the first argument is not used by
        // OpenStore.
        OpenStore("abc", "com.ice.bc.ballrace");
    }

    /**
     * Sends the three strings as one JSON object through IPLLib.reportJson; a JSONException is
     * swallowed and nothing is sent.
     */
    public static void ReportEvent(String key, String type, String remark){
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("key", key);
            jobj.put("type", type);
            jobj.put("remark", remark);
            IPLLib.reportJson(jobj);
        }
        catch (JSONException e){
        }
    }

    public static final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";
    public static void OpenFacebook()
    {
        UnityPlayerActivity.getInstance().shareFaceBook();
    }

    public static boolean IsLow(){
        ActivityManager am =(ActivityManager) UnityPlayerActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo myMemoryInfo=new ActivityManager.MemoryInfo();
        am.getMemoryInfo(myMemoryInfo);//获取内存信息
        //字节换算成MB
        //内存剩余
        long    availMemory=myMemoryInfo.availMem/1000000;
        Log.i("AAAA", "avail:" + availMemory);
        if(availMemory < 512)
            return true;
        else
            return false;
    }

    /**
     * Forwards the event to Umeng's MobclickAgent, using the Unity activity as the context.
     */
    public static void UmEvent(String key, String dataStr) {
        MobclickAgent.onEvent(UnityPlayerActivity.getInstance(), key, dataStr);
    }
}
