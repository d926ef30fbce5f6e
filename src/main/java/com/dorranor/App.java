/*
 * Holds the running Application in a static field set in onCreate, so code without a Context of
 * its own can reach it or show toasts; before onCreate runs the field is null.
 */
package com.dorranor;

import android.app.Application;
import android.widget.Toast;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static void showToast(int messageId) {
        Toast.makeText(instance, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String message, int duration) {
        Toast.makeText(instance, message, duration).show();
    }
}
