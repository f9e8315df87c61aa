package com.braveto.sugartrend.utils;

import android.os.Build;

/**
 * Helper class for checking the OS version of the device.
 * <p/>
 * This class includes utility functions that can be used extensively
 * when handling forward and backward compatibility with different versions
 * of the Android operating system.
 * <p/>
 * Example usage with this class:
 * <p/>
 * NotificationManager nm = (NotificationManager)
 * getSystemService(NOTIFICATION_SERVICE);
 * if (Compatibility.isForwardCompatible(Build.VERSION_CODES.HONEYCOMB))
 * {
 * Notification note = new Notification.Builder(this)
 * .setContentTitle("My Notification")
 * .setContentText("This is a test notification.")
 * .setTicker("New Notification!")
 * .setSmallIcon(R.drawable.ic_stat_notification)
 * .setWhen(System.currentTimeMillis())
 * .setUsesChronometer(true)
 * .setStyle(new Notification.BigTextStyle().bigText("A really long text message."))
 * .addAction(R.drawable.ic_button_phone, "Call", contentIntent)
 * .addAction(R.drawable.ic_button_maps, "Map", pendingIntent2)
 * .build();
 * nm.notify(1, note);
 * <p/>
 * }
 * else
 * {
 * // If the device version is below that of HONEYCOMB then a simple
 * // notification will be created and displayed.
 * Notification notification = new Notification(R.drawable.ic_stat_notification, "New Notification!", System.currentTimeMillis());
 * notification.setLatestEventInfo(this, "My Notification", "This is a test notification.", contentIntent);
 * nm.notify(1, notification);
 * }
 *
 */
public final class Compatibility
{
    /**
     * Retrieves the API Level of the Android platform.
     *
     * @return The API Level.
     */
    public static int getApiLevel()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Determines if the Android OS level is the same or newer than the version provided.
     *
     * @param version The version to check.
     * @return If the OS version is the same or newer than the parameter, will return true. Otherwise false.
     */
    public static boolean isCompatible(int version)
    {
        return Build.VERSION.SDK_INT >= version;
    }

    /**
     * Determines if the Android OS level is newer than the version provided.
     *
     * @param version The version to check.
     * @return If the OS version is newer than the parameter, will return true. Otherwise false.
     */
    public static boolean isForwardCompatible(int version)
    {
        return Build.VERSION.SDK_INT > version;
    }

    public static boolean isBackwardCompatible(int version)
    {
        return Build.VERSION.SDK_INT < version;
    }
}
