/*
 * Gives each test a fresh recorder and a launch helper. The @Before hook replaces the static
 * JsbBridge.scriptReceiver with an appender to this instance's list and resets jsbInit, since
 * singletons keep their state between tests. launch stores the controller so subclasses can
 * deliver new intents. sent filters the record after draining the main looper.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cocos.lib.JsbBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as AppStart does and records what it sends to the script. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final List<String[]> toScript = new ArrayList<>();
    protected ActivityController<Activity> controller;

    @Before
    public void recordScript() {
        // The receiver is static and replaced for every test, while the list is a per-instance
        // field, so each test's record starts empty.
        JsbBridge.scriptReceiver = (event, arg) -> toScript.add(new String[] {event, arg});
        NaticeInfoUtils.getInstance().jsbInit = false;
    }

    protected AppActivity launch(Intent extras) throws Exception {
        controller = AppStart.launch(extras);
        return (AppActivity) controller.get();
    }

    /** The strings sent to the script under this event name, in order. */
    protected List<String> sent(String event) {
        // Draining first means calls that are still queued on the UI thread are recorded before
        // filtering.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> args = new ArrayList<>();
        for (String[] message : toScript) {
            if (message[0].equals(event)) {
                args.add(message[1]);
            }
        }
        return args;
    }

    /** Runs the main looper until the condition holds: work on other threads ends there. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 200 rounds of 50 ms, about 10 s, and returns silently on timeout, so
        // callers assert the condition again afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
