/*
 * sendToScript hands events to the replaceable scriptReceiver, and callFromScript drops calls made
 * before setCallback.
 */
package com.cocos.lib;

/**
 * Stand-in for the engine's bridge between the native code and the game's script (the engine's
 * Java library, com.cocos.lib, is not served). Native code registers one callback for the script's
 * calls and sends events to the script. The script's side is played by {@link #callFromScript}, and
 * what is sent to the script arrives at {@link #scriptReceiver}.
 */
public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;

    /** Receives what native code sends to the script: printed unless a run or test sets its own. */
    public static ICallback scriptReceiver = (event, arg) -> System.out.println("to script: " + event + " " + arg);

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0, String arg1) {
        scriptReceiver.onScript(arg0, arg1);
    }

    /** The script's side: delivers a script's call to the registered callback. */
    public static void callFromScript(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }
}
