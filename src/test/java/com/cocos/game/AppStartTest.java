/*
 * A smoke test that launches through the launcher intent, plays a game's first three script calls,
 * and checks the readiness flag and the device-information and device-id replies.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherIntentStartsAppAndScriptCallsAreAnswered() throws Exception {
        launch(new Intent());
        AppStart.fromScript("jsbInit", "");
        AppStart.fromScript("initNaticeInfo", "");
        AppStart.fromScript("deviceId", "");

        assertTrue(NaticeInfoUtils.getInstance().jsbInit);
        JSONObject info = new JSONObject(sent("initNaticeInfo").get(0));
        // The limit -1 keeps trailing empty fields, so the count stays 16 even when the last
        // values are empty.
        String[] fields = info.getString("NativeDeviceInformation").split(",", -1);
        assertEquals("a2", fields[0]);
        assertEquals(16, fields.length);
        // The id must be exactly 32 lowercase hex digits.
        assertTrue(new JSONObject(sent("deviceId").get(0)).getString("deviceId").matches("[0-9a-f]{32}"));
    }
}
