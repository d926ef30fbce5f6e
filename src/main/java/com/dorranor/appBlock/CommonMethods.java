/*
 * Static helpers shared by the blocking code: an SDK check, drawable to Base64 conversion, an
 * installed-package test and the foreground notification with its channel.
 */
package com.dorranor.appBlock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.dorranor.R;

import java.io.ByteArrayOutputStream;

public class CommonMethods {

    private static final String CHANNEL_ID = "protection";

    public static boolean checkAndroidVersionFor23(Context context) {
        // The context is not used; only the running SDK level is compared with Marshmallow (23).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // The drawable as a Base64 PNG string, which the list adapters decode again
    public static String DrawableToString(Drawable drawable) {
        // Drawables without an intrinsic size report -1, so each side is raised to at least 1
        // pixel; a ColorDrawable, for example, becomes a 1x1 bitmap, since createBitmap rejects
        // zero or negative sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored by the compressor.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for the bare package info; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The notification that keeps the blocking services in the foreground
    public static Notification displayForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; creating one again with the same id does not add
            // a second channel, so this can run on every call.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.protection_running))
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build();
    }
}
