// Stand-in for TedPermission's TedPermission: only what SugarTrend calls.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Checks a set of permissions. The ones not held are asked for when the context is an Activity; as
 * the answer cannot be awaited here, they are checked again on the main looper right after: all held
 * -> onPermissionGranted(), else the denied message (with its title) is toasted and
 * onPermissionDenied gets those still missing. The listener is always called on the main thread,
 * after check() returns. The rationale title and the settings button text are ignored.
 */
public class TedPermission {

    private static final int REQUEST_CODE = 2000;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];
        private String deniedTitle;
        private String deniedMessage;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRationaleTitle(String title) {
            return this;
        }

        public Builder setDeniedTitle(String title) {
            deniedTitle = title;
            return this;
        }

        public Builder setDeniedMessage(String message) {
            deniedMessage = message;
            return this;
        }

        public Builder setGotoSettingButtonText(String text) {
            return this;
        }

        public void check() {
            ArrayList<String> denied = denied();
            if (!denied.isEmpty() && context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), REQUEST_CODE);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> stillDenied = denied();
                    if (stillDenied.isEmpty()) {
                        if (listener != null) {
                            listener.onPermissionGranted();
                        }
                        return;
                    }
                    if (!TextUtils.isEmpty(deniedMessage)) {
                        String text = TextUtils.isEmpty(deniedTitle) ? deniedMessage : deniedTitle + "\n" + deniedMessage;
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                    if (listener != null) {
                        listener.onPermissionDenied(stillDenied);
                    }
                }
            });
        }

        private ArrayList<String> denied() {
            ArrayList<String> denied = new ArrayList<String>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            return denied;
        }
    }
}
