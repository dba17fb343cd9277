/*
 * Keeps the Adjust device id and the Google advertising id in one shared instance and pushes them
 * to the script layer as a SET_ADJUST_INFO message. getAdId needs init to have stored the activity
 * first. It starts an asynchronous Google ad id lookup, then reads the Adjust id. If that id is
 * ready, getAdId sends it at once. Otherwise createTimer keeps polling until the id appears and
 * then sends it.
 */
package com.cocos.game;

import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.cocos.lib.CocosActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyAdjust {
    private static MyAdjust instance;
    private CocosActivity activity = null;

    /**
     * Set only from the Google ad id callback in getAdId, so it stays null until that callback has
     * delivered a non-empty id.
     */
    public String gpsAdid=null;
    public String adjustAdid=null;
    public static MyAdjust getInstance() {
        if (instance == null) {
            instance = new MyAdjust();
        }
        return instance;
    }

    public void init(CocosActivity activity){
        this.activity=activity;
    }


    /**
     * Builds the JSON message from the shared fields. With org.json, putting a null adjustAdid
     * drops the "adid" key instead of failing. A JSONException is rethrown unchecked.
     */
    public void nativeToTsInfo() {
        JSONObject params = new JSONObject();
        try {
            params.put("adid", MyAdjust.getInstance().adjustAdid);
            params.put("appToken", "");

            // The Google id is included only if the asynchronous callback has already stored it,
            // so an early send may carry the Adjust id alone.
            if(gpsAdid!=null){
                params.put("gpsAdid", MyAdjust.getInstance().gpsAdid);
            }
            params.put("category", "ADJUST");
            Log.v("nativeToTsInfo:", params.toString());
            Jsb.getInstance().nativeToTs("SET_ADJUST_INFO", params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public void getAdId(){


        // The callback runs later; it writes only a non-empty id and does not trigger a send by
        // itself.
        Adjust.getGoogleAdId(activity, adId -> {
            // 回调函数的处理
            if (!TextUtils.isEmpty(adId)) {
                Log.v("GoogleAdId:", adId);
                MyAdjust.getInstance().gpsAdid=adId;
            }
        });


        // An empty or null id here means Adjust has not produced one yet, so polling starts
        // instead of sending an empty id.
        String adid = Adjust.getAdid();
        if (TextUtils.isEmpty(adid)) {
            createTimer();
        } else {
            MyAdjust.getInstance().adjustAdid=adid;
            Log.v("adjustAdid:", adid);
            MyAdjust.getInstance().nativeToTsInfo();
        }
    }



    /**
     * Checks Adjust.getAdid again 200 ms later and reschedules itself while the id is empty. Each
     * round creates a new Timer and cancels it when it runs, so its thread ends. Once an id is
     * found, it is stored and sent once.
     */
    private void createTimer(){
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                String adid = Adjust.getAdid();
                if (TextUtils.isEmpty(adid)) {
                    MyAdjust.getInstance().createTimer();
                } else {
                    MyAdjust.getInstance().adjustAdid=adid;
                    Log.v("adjustAdid:", adid);
                    MyAdjust.getInstance().nativeToTsInfo();
                }
            }
        };
        timer.schedule(timerTask,  200);
    }

}
