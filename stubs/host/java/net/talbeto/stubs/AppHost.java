package net.talbeto.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.talbeto.talbeto.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host's part, as Android and the device play it under Robolectric: a fresh app
 * process (the app's singletons cleared), the listings stub server on this machine with the app's
 * https requests sent to it, location permission and a device location, the launcher started under
 * the application class, and the activities that the app starts brought up in turn.
 */
public final class AppHost {
    private static ListingsServer server;

    private AppHost() {
    }

    /** The stub server, started once for this JVM on the port that the system property stub.port names. */
    public static synchronized ListingsServer server() {
        if (server == null) {
            int port = StubNetwork.port();
            try {
                server = ListingsServer.start(port, Paths.get(System.getProperty("stub.data", "stubs/server/sales.json")));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            StubNetwork.install(port);
        }
        return server;
    }

    /**
     * A new process of the app: the background tasks of the old one finish first, its static
     * singletons (and those of the local broadcast manager and of AppCompat's list of live
     * activities) are dropped, its stored files stay.
     */
    public static void newProcess() {
        server();
        FutureTask<Void> drain = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drain);
        try {
            drain.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String[][] singletons = {{"net.talbeto.talbeto.services.SettingsService", "instance"},
                {"net.talbeto.talbeto.services.SaleService", "instance"}, {"net.talbeto.talbeto.services.DatabaseService", "instance"},
                {"net.talbeto.talbeto.services.MapIconService", "instance"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"}};
        for (String[] singleton : singletons) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                Object old = field.get(null);
                if (old instanceof android.database.sqlite.SQLiteOpenHelper) {
                    ((android.database.sqlite.SQLiteOpenHelper) old).close();
                }
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants location permission and gives the device a fix at the point. */
    public static void giveLocation(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    /** Turns the device's location services off: neither GPS nor the network gives fixes. */
    public static void turnLocationOff() {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
    }

    /** Starts the launcher as Android does and returns the screen that it opens. */
    public static Activity launch() {
        Activity launcher = Robolectric.buildActivity(net.talbeto.talbeto.activities.LaunchActivity.class).setup().get();
        return follow(launcher);
    }

    /** Brings up the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds or 20 s pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Waits until the screen's sales have loaded: its spinner is gone. */
    public static boolean waitForSales(Activity screen) {
        return waitFor(() -> screen.findViewById(R.id.progressCircle).getVisibility() == View.GONE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock 5 s on in steps, with real time between them for background loads. */
    public static void passTime() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** The texts that the screen shows: every shown, non-empty TextView, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE || (view.getHeight() == 0 && view.getLayoutParams() != null && view.getLayoutParams().height == 0)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
