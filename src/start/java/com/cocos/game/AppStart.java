/*
 * launch prepares the providers, finds the launcher activity through the package manager, and
 * builds it with setup. fromScript feeds each call through JsbBridge and drains the main looper,
 * so Jsb's UI-thread dispatch finishes before the next call. AppTestBase and the tests reuse these
 * static helpers.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.cocos.lib.JsbBridge;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: MyApplication, then the activity of its
 * launcher intent. Then plays the game script's side: each line of the file named by -Devents is
 * one `event string` call through the engine's bridge, and what the app sends to the script is
 * printed. Run by the README's start command, not by its test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * What Android does before the app runs and Robolectric doesn't: it names the process and
     * creates the manifest's providers. Android starts each process with fresh static state, while
     * Robolectric keeps it from one test to the next: androidx.startup's and WorkManager's
     * singletons are cleared so that the provider binds WorkManager to this run's app.
     */
    public static void hostProviders() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // The process name is set to the package name, so the app counts as running in its default
        // process.
        app.getApplicationInfo().processName = app.getPackageName();
        clearStatic(AppInitializer.class, "sInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance", "sDelegatedInstance");
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /**
     * The named fields are static, so set receives a null instance; nulling them makes the next
     * getInstance build a new singleton for this run.
     */
    private static void clearStatic(Class<?> type, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Launches the app through its launcher intent, with the given extras. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Intent extras) throws ReflectiveOperationException {
        hostProviders();
        Application app = RuntimeEnvironment.getApplication();
        // putExtras copies the given extras onto the manifest's launcher intent, so a
        // notification's tap intent can be replayed as a cold start.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible before returning.
        return (ActivityController<Activity>) Robolectric.buildActivity(activity, intent).setup();
    }

    /** Delivers one script call and runs what it posts to the main looper. */
    public static void fromScript(String event, String arg) {
        JsbBridge.callFromScript(event, arg);
        // idle runs everything already queued on the main looper, including Jsb's runOnUiThread
        // posts; work on other threads is not awaited.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        launch(new Intent());
        // The events system property must be set; Paths.get(null) throws a NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            if (!line.isBlank()) {
                // The line is split at its first space only: "NativeCopy hello world" gives event
                // NativeCopy with arg "hello world", and a line holding only an event name gets
                // "".
                String[] call = line.strip().split(" ", 2);
                fromScript(call[0], call.length > 1 ? call[1] : "");
            }
        }
    }
}
