/*
 * Application subclass that becomes a process-wide singleton, reachable through getInstance once
 * onCreate runs. onCreate then sets the app's default night mode from the saved appearance
 * setting. It also keeps the Firebase Analytics handle that the logging methods use to send screen
 * views, clicks and errors as events. A static helper picks the light or dark placeholder drawable
 * for a context's current UI mode.
 */
package net.talbeto.talbeto;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.talbeto.talbeto.services.SettingsService;

public class GlobalApplication extends Application {
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static GlobalApplication instance;

    public static GlobalApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is installed here first and again in
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        // The instance is set before the SettingsService read below, so anything called from that
        // point on sees it set.
        instance = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // set the app preference to night or day based on user preference.
        int nightMode = SettingsService.getInstance().settings.appearanceMode;

        // Setting 0 follows the system, 1 forces day, and any other value, including negative or
        // out-of-range ones, forces night.
        switch (nightMode) {
            // auto
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            // day
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            // night
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }
    }
    
    /**
     * Reads the passed context's own configuration, so the result follows that context's night
     * mode. getIdentifier returns 0 when no drawable has that name.
     */
    public static int getNoImageResourceId(Context context) {
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
            return context.getResources().getIdentifier("no_image_dark", "drawable", context.getPackageName());
        else
            return context.getResources().getIdentifier("no_image", "drawable", context.getPackageName());
    }
    
    /**
     * Assigned in onCreate; every log method below needs it set.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The screen label becomes the event name itself, and methodName is sent as the "message"
     * parameter.
     */
    public void logScreenView(String screenLabel, String methodName) {
        Bundle bundle = new Bundle();
        bundle.putString("message", methodName);
        mFirebaseAnalytics.logEvent(screenLabel, bundle);
    }

    /**
     * Sends the standard screen_view event, with the screen class and name as its standard
     * parameters.
     */
    public void logScreenView(String screenClass, String screenName, String methodName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString("message", methodName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The button label becomes the event name, and the message is always "Android click".
     */
    public void logClick(String buttonLabel) {
        Bundle bundle = new Bundle();
        bundle.putString("message", "Android click");
        mFirebaseAnalytics.logEvent(buttonLabel,bundle);
    }

    /**
     * All errors share one event name and are told apart only by their message and method
     * parameters.
     */
    public void logError(String message, String methodName) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("method", methodName);
        mFirebaseAnalytics.logEvent("App_Error_Android", bundle);
    }
}
