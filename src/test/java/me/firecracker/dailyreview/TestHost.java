package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the launcher: starts the replacement server and points the app's
 * "base_url" setting at it, runs the main looper while background work finishes, and hands an
 * activity's result or started screen on as Android would.
 */
public final class TestHost {
    private TestHost() {}

    /** Starts the server on a free port with the seed data and points the app at it. */
    public static ReplacementServer startServer() {
        enablePatch();
        ReplacementServer server = new ReplacementServer(null);
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
                .putString("base_url", server.url()).commit();
        return server;
    }

    /**
     * Android's HTTP stack sends PATCH; the JDK's HttpURLConnection, which serves the app under
     * Robolectric, refuses it unless the method is on its list.
     */
    @SuppressWarnings("sunapi")
    private static void enablePatch() {
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            String[] list = (String[]) readStatic(methods);
            if (Arrays.asList(list).contains("PATCH")) return;
            String[] more = Arrays.copyOf(list, list.length + 1);
            more[list.length] = "PATCH";
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            unsafe.putObjectVolatile(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), more);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object readStatic(Field field) throws ReflectiveOperationException {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        return unsafe.getObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending work settle for a moment (background requests and their callbacks). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and shows the activity that `from` started last. */
    public static <T extends Activity> T startedBy(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing was started by " + from);
        if (!type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + type.getName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands a finished activity's result back to the activity that started it for result. */
    public static void returnResult(Activity started, Activity caller) {
        Intent intent = started.getIntent();
        shadowOf(caller).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Launches the app and signs in on its sign-in screen; returns the main screen, once built. */
    public static MainActivity signIn(String email, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity login = startedBy(main, me.firecracker.common.ui.DRLoginActivity.class);
        // Started activities are queued app-wide: drop what the sign-in screen opened (the
        // first-start tutorial), so that the next one is the main screen's.
        while (shadowOf(login).getNextStartedActivity() != null) ;
        signInOnTheForm(login, email, password);
        returnResult(login, main);
        waitFor("main screen", () -> main.findViewById(R.id.main_pane) != null);
        return main;
    }

    /** Fills in the sign-in form, submits it and waits until the sign-in screen finishes. */
    public static void signInOnTheForm(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor("sign-in", login::isFinishing);
    }

    /**
     * Under native graphics: starts them on the main thread before the app's threads use them;
     * started first from another thread, they abort the JVM ("Class not found: java/nio/FloatBuffer").
     */
    public static void startNativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(IntBuffer.allocate(1));
    }

    public static TheApp app() {
        return TheApp.getInstance();
    }
}
