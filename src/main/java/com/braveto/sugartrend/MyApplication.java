package com.braveto.sugartrend;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braveto.sugartrend.utils.AppInstance;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: shared typefaces, a main-thread handler, the Calligraphy default font and the
 * AppInstance holders the screens read.
 */
public class MyApplication extends Application {

    private static final String FONT_REGULAR = "fonts/NeoSansPro-Regular_0.ttf";

    private static MyApplication instance;

    public static Typeface sRegular, sBold, sLight, sItalic;

    /**
     * Set by the login flow: true when the server reports a first registration.
     */
    public static boolean isNewUser = false;

    /**
     * Sent as the "vipFlag" header; 0 is an ordinary user.
     */
    public static int Application_Vip = 0;

    public final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Only the regular face ships; the other styles are derived from it.
        sRegular = Typeface.createFromAsset(getAssets(), FONT_REGULAR);
        sBold = Typeface.create(sRegular, Typeface.BOLD);
        sItalic = Typeface.create(sRegular, Typeface.ITALIC);
        sLight = sRegular;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(FONT_REGULAR)
                .setFontAttrId(R.attr.fontPath)
                .build());
        AppInstance.getAppInstance();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
