/*
 * Hosts the main screen of a glucose app. It swaps fragments in one content frame, keeps a
 * Bluetooth link to a paired device and runs a chain of server calls at startup. After onCreate,
 * getUserToken fetches a token and then getSubscriptionInfo picks the fragment to show. That leads
 * to readCalibration, then getFirmware, which checks firmware and ends in getVersionInfo and
 * getAppUpdatePath for the app update check. Much of the state is static and shared with fragments
 * and helpers: the adapter, the popup menu, the progress dialog, currentFragment, and flags in
 * GlobalData and Constant. A receiver registered in onResume and removed in onPause handles device
 * connect, disconnect and firmware-version broadcasts.
 */
package com.braveto.sugartrend.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.ble.DeviceItem;
import com.braveto.sugartrend.ble.ScanBLE;
import com.braveto.sugartrend.ble.ScanCallBack;
import com.braveto.sugartrend.constant.ApkUpdate;
import com.braveto.sugartrend.constant.Firmware;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.constant.ReadCalibration;
import com.braveto.sugartrend.constant.SubscriptionInfo;
import com.braveto.sugartrend.fragments.AccountFragment;
import com.braveto.sugartrend.fragments.BleScanPopupWindow;
import com.braveto.sugartrend.fragments.FragmentGlucoseMeasure;
import com.braveto.sugartrend.fragments.GlucoseChartFragment;
import com.braveto.sugartrend.fragments.SubscriptionFragment;
import com.braveto.sugartrend.fragments.SubscriptionInfoFragment;
import com.braveto.sugartrend.fragments.SugarMainContentFragment;
import com.braveto.sugartrend.fragments.UpdateFragment;
import com.braveto.sugartrend.fragments.UserProfileFragment;
import com.braveto.sugartrend.net.HttpNetworkAccess;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.LoggingManager;
import com.braveto.sugartrend.utils.MyExceptionHandler;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainActivityNew extends FragmentActivity implements View.OnClickListener, ScanCallBack {

    /**
     * Action that makes MeasurementReceiver rerun getFirmwareInfo. It is heard only between
     * onResume and onPause, while the receiver is registered.
     */
    public static final String BROADCAST_FIRMWARE_VERSION = "FIRMWARE_VERSION";
    /**
     * Actions that the receiver maps to the connected and disconnected states. The filter built in
     * onCreate and the checks in onReceive both use these exact strings.
     */
    public final String BROADCAST_ACTION_HELO_CONNECTED = "com.braveto.connector_plus.ACTION_HELO_CONNECTED", BROADCAST_ACTION_HELO_DISCONNECTED = "com.braveto.connector_plus.ACTION_HELO_DISCONNECTED";
    /**
     * Set in onCreate and read by the static server methods, so those methods work only after an
     * activity has been created. Being static, it always points at the most recently created
     * instance.
     */
    public static Context mContext;
    public static ImageView mactivity_activity_second_title_icon_location;
    public static PopupWindow popupWindow;
    public static BluetoothAdapter btAdapter;
    public static DeviceItem deviceItem;
    static Handler bt_handler;
    public static ImageView iv_topmenu_mainble;
    /**
     * Which fragment is on screen, replaced through updateFragmentInfo. onLedeviceFound,
     * onBackPressed, handleBackPress, onClick and the firmware callback all read current_fragment
     * from it, so it must be set before any of them runs.
     */
    public static FragmentInfo currentFragment;
    static RetrofitObjectSugar retrofitObject;
    static Retrofit retrofit;
    static RetroJson retroJson;
    /**
     * Installed version code. getVersionInfo fills it in and getAppUpdatePath compares it with the
     * server's code; it stays -1 until getVersionInfo has run.
     */
    static int versionCode = -1;
    static String versionName = "";
    static AlertDialog dialogFirmware;
    /**
     * Full download path of the offered update, built as filepath + "/" + filename from the first
     * server entry. It is filled only when that entry has a higher version code.
     */
    static String UPDATE_URL = "";
    /**
     * File_Name holds the offered update's file name. setting holds the last sensor setting string
     * read by getSugarSensorInfo, including the literal "null" when the server sends that.
     */
    static String File_Name = "", setting;
    /**
     * Version status of the offered update, parsed as an integer from the server's string.
     */
    static int versionStatus;
    static MainActivityNew mainActivity;
    /**
     * Guard for getVersionInfo: the update request starts only while it is 0, and the first
     * request raises it to 1. onDestroy resets it to 0, so the next activity instance checks
     * again.
     */
    static int count;
    /**
     * One dialog shared by the startup chain and the update check. Each step shows it if it is
     * hidden and dismisses it when the step finishes. loadSettings replaces it with a new
     * instance.
     */
    private static ProgressDialog progressDialog;
    /**
     * Period, in milliseconds, of the self-reposting adapter poll started in onResume.
     */
    private static int delay = 2000;
    View popupView;
    TextView txtProfile, txtFirmware, txtSubscription, pop_logout;
    /**
     * True while the device icon blinks. It keeps startBlinkingAnimation from stacking animations
     * and keeps stopBlinking from clearing twice.
     */
    boolean start_blinking;
    /**
     * The main content fragment last placed in the frame. It is replaced each time the main screen
     * is rebuilt, so onLedeviceFound forwards to the newest instance.
     */
    SugarMainContentFragment mainFragment;
    private ImageView iv_topmenu;
    private AppCompatImageView device_name;
    private TextView device_title;
    FrameLayout contentmain_framelayout;
    private MeasurementReceiver heloMeasurementReceiver;
    private IntentFilter intentFilter;
    Animation startAnimation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        mContext = this;
        // Installed first, so crashes in any later setup step reach the app's own handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        // Shown at once and kept up, because it cannot be cancelled, until a later step of the
        // startup chain dismisses it, such as the subscription answer or the update check.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.prog_dialog_pls_w8));
        progressDialog.setTitle(getString(R.string.prog_dialog_loading));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        contentmain_framelayout = (FrameLayout) findViewById(R.id.contentmain_framelayout);
        mactivity_activity_second_title_icon_location = (ImageView) findViewById(R.id.mactivity_activity_second_title_icon_location);
       // The device icon blinks until the receiver sees the connected broadcast and calls
       // stopBlinking.
       startBlinkingAnimation();

        iv_topmenu = (ImageView) findViewById(R.id.iv_topmenu_maincontent);
        iv_topmenu.setOnClickListener(this);
        iv_topmenu_mainble = (ImageView) findViewById(R.id.iv_topmenu_mainble);
        iv_topmenu_mainble.setOnClickListener(this);
        device_title = (TextView) findViewById(R.id.device_title);
        device_name = (AppCompatImageView) findViewById(R.id.device_name);
        device_name.setBackground(getResources().getDrawable(R.drawable.logo_small));

        bt_handler = new Handler();
        // Starts the server chain. Its callbacks later replace the fragment placed just below, so
        // the main fragment shown here is only what the user sees until the subscription answer
        // arrives.
        getUserToken();

        mainFragment = new SugarMainContentFragment();
        // commitAllowingStateLoss lets the replacement go through even after the activity's state
        // has been saved. The same call is used for every fragment swap in this class.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();

        // Receiver for connection, bonding and firmware version broadcasts
        heloMeasurementReceiver = new MeasurementReceiver();
        // Built only here. registerReceiver in onResume uses this filter, so it must exist before
        // the first resume.
        intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_HELO_CONNECTED);
        intentFilter.addAction(BROADCAST_ACTION_HELO_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BROADCAST_FIRMWARE_VERSION);
        try {
            // Asks for location, storage and Bluetooth permissions. Scanning starts from
            // permissionlistener only after the user grants them. Any exception from the request
            // is logged and ignored.
            TedPermission.with(this).setPermissionListener(permissionlistener).setDeniedMessage(getResources().getString(R.string.if_you_reject)).setPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN).check();
        } catch (Exception e) {
            Log.e("Exception Occured", e.toString());
        }

        // Null on hardware without Bluetooth. Every later use checks for null before touching it.
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.layout_popup, null);
        // The menu is 400 px wide with content height, and onClick shows it anchored under the BLE
        // menu icon.
        popupWindow = new PopupWindow(popupView, 400, WindowManager.LayoutParams.WRAP_CONTENT);

        // Any touch on the content area closes an open menu. Returning false leaves the event
        // unconsumed, so the touched views still receive it.
        contentmain_framelayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });

        // All four menu entries and the device icon report to onClick, which tells them apart by
        // view id.
        txtProfile = (TextView) popupView.findViewById(R.id.pop_profile);
        txtFirmware = (TextView) popupView.findViewById(R.id.pop_firmware);
        txtSubscription = (TextView) popupView.findViewById(R.id.pop_subscription);
        pop_logout = (TextView) popupView.findViewById(R.id.pop_logout);
        txtProfile.setOnClickListener(this);
        txtFirmware.setOnClickListener(this);
        txtSubscription.setOnClickListener(this);
        pop_logout.setOnClickListener(this);
        mactivity_activity_second_title_icon_location.setOnClickListener(this);

    }

    /**
     * After a grant, connects to the stored device unless Bluetooth is off. A denial does nothing,
     * so without permissions no connect is started from here.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            try {
                if (btAdapter != null && btAdapter.getState() != BluetoothAdapter.STATE_OFF) {
                    scan();
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {

        }
    };

    /**
     * Reads the stored MAC through the ble package's PrefUtils, not the utils one. An empty MAC
     * goes to onPairedDeviceNotFound, which is empty in this class, so nothing happens. A stored
     * MAC with no live connection is connected directly, using an empty device name. When already
     * connected the method does nothing.
     */
    public void scan() {
        String mac = com.braveto.sugartrend.ble.PrefUtils.getString(MyApplication.getInstance(), "mac", "");
        if (TextUtils.isEmpty(mac)) {
            onPairedDeviceNotFound();
        } else if (!GlobalData.status_Connected) {
            ScanBLE.getInstance(MyApplication.getInstance()).connect(new DeviceItem("", mac));
        }
    }

    /**
     * Fades the icon from full to zero alpha over 1000 ms and back again, with no end, so one full
     * blink takes 2 s. While the flag is set, a repeat call does nothing.
     */
    private void startBlinkingAnimation() {
        if (start_blinking) {
            return;
        }
        start_blinking = true;
        Animation animation = new AlphaAnimation(1, 0);

        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        mactivity_activity_second_title_icon_location.startAnimation(animation);
    }

    /**
     * Clears the animation only if one was started, and resets the flag so the next
     * startBlinkingAnimation can run.
     */
    private void stopBlinking() {
        if (start_blinking) {
            mactivity_activity_second_title_icon_location.clearAnimation();
            start_blinking = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause. Connection and firmware broadcasts reach the
        // activity only between the two calls.
        registerReceiver(heloMeasurementReceiver, intentFilter);

        // Every 2000 ms, marks the link as disconnected if Bluetooth has been turned off, so the
        // next scan() tries to reconnect. The runnable reposts itself, so it keeps running until
        // onPause or onDestroy removes all callbacks from bt_handler.
        bt_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (btAdapter != null && btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        GlobalData.status_Connected = false;
                    }
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
                bt_handler.postDelayed(this, delay);
            }
        }, delay);

        // On each resume, an adapter that is off is asked to turn on and scan() is called. An
        // adapter that is on scans only when not connected. Transitional states, such as turning
        // on or off, skip both.
        try {
            if (btAdapter != null) {
                if (btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    try {
                        btAdapter.enable();
                        scan();
                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                } else if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    if (!GlobalData.status_Connected) {
                        scan();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    @Override
    protected void onPause() {
        try {
            // Removing all callbacks stops the self-reposting poll. Both calls sit in one try, so
            // a receiver that is already unregistered only logs, although the poll is then left
            // running.
            unregisterReceiver(heloMeasurementReceiver);
            bt_handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        super.onPause();
    }


    @Override
    public void onLedeviceFound(DeviceItem deviceItem) {
        LoggingManager.getSugarMeasureInstance().log("onLedeviceFound mainFragment=" + (mainFragment == null));
        if (currentFragment.current_fragment == FragmentInfo.SUGAR_MAIN_CONTENT_FRAGMENT) {
            mainFragment.onLedeviceFound(deviceItem);
        }

        if (currentFragment.current_fragment == FragmentInfo.GLUCOSE_CHART_FRAGMENT) {
            GlucoseChartFragment.onLedeviceFound(deviceItem);
        }
        if (currentFragment.current_fragment == FragmentInfo.SUBSCRIPTION_INFO_FRAGMENT) {
            SubscriptionInfoFragment.onLedeviceFound(deviceItem);
        }
        if (currentFragment.current_fragment == FragmentInfo.GLUCOSE_MEASURE_FRAGMENT) {
            FragmentGlucoseMeasure.onLedeviceFound(deviceItem);
        }
    }

    /**
     * ScanCallBack callbacks that take no action here. Scan failures and scan start and finish
     * events are ignored, and scan() relies on onPairedDeviceNotFound doing nothing.
     */
    @Override
    public void onFailure(String reason) {
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanFinished() {
    }

    @Override
    public void onPairedDeviceNotFound() {
    }


    void toast(String msg) {
    }

    /**
     * Wraps an action name in an otherwise empty intent and broadcasts it. The class uses it to
     * announce BLE_CONNECTION_LOST and CONNECTED to any receiver registered for those actions.
     */
    private void sendBroadcast(String broadCastMessage) {
        Intent intent = new Intent();
        intent.setAction(broadCastMessage);
        sendBroadcast(intent);
    }

    /**
     * Static, so fragments can call it without an instance. It asks the adapter to turn on only
     * when it is fully off, and does nothing when the adapter is on, turning on, or missing.
     */
    public static void setBT() {
        try {
            if (btAdapter != null) {
                if (btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    try {
                        btAdapter.enable();
                        Log.e("BT", "enable");
                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Acts only when the adapter is on. It disconnects, announces the loss, clears the connected
     * flag and then updates the UI. The flags are set before the UI steps, so an exception in a UI
     * step still leaves them updated; the exception is only logged and the remaining steps are
     * skipped.
     */
    public void unsetBT() {
        if (btAdapter != null) {
            if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
                try {
                    ScanBLE.getInstance(this).disconnect();
                    sendBroadcast("BLE_CONNECTION_LOST");
                    GlobalData.status_Connected = false;
                    Constant.IS_DISCONNECTED = true;
                    SugarMainContentFragment.buttonPairExtense.setText(getResources().getString(R.string.pair_extense));
                    SugarMainContentFragment.buttonPairExtense.setBackground(getResources().getDrawable(R.drawable.grey_button));
                    mactivity_activity_second_title_icon_location.setImageDrawable(getResources().getDrawable(R.drawable.extense_disabled));
                    Log.e("BT", "disable");
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            }
        }
    }

    /**
     * Results come back to this activity through the ScanCallBack methods, such as
     * onLedeviceFound.
     */
    public void startScanning() {
        try {
            ScanBLE.getInstance(this).scan(MainActivityNew.this);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    public void stopScanning() {
        try {
            ScanBLE.getInstance(this).stopScan();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Replaces the content frame, then sets the header. A non-main screen gets a back arrow, the
     * given title and a hidden BLE menu icon. The main screen gets the logo and the BLE menu icon,
     * and the back arrow is hidden. isMain is a boxed Boolean that is unboxed in the comparison,
     * so passing null throws NullPointerException.
     */
    public void switchConent(Fragment fragment, Boolean isMain, String title) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, fragment).commitAllowingStateLoss();

        if (isMain == false) {
            iv_topmenu.setImageResource(R.drawable.back);
            iv_topmenu.setVisibility(View.VISIBLE);
            iv_topmenu.setOnClickListener(this);
            device_name.setVisibility(View.GONE);
            device_title.setVisibility(View.VISIBLE);
            device_title.setText(title);
            iv_topmenu_mainble.setVisibility(View.INVISIBLE);
        } else {
            iv_topmenu.setVisibility(View.INVISIBLE);
            device_name.setVisibility(View.VISIBLE);
            device_title.setVisibility(View.GONE);
            iv_topmenu_mainble.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the same two header states as switchConent without changing the fragment.
     */
    public void setAppTitleNew(boolean isMain, String title) {
        if (isMain == false) {
            iv_topmenu.setImageResource(R.drawable.back);
            iv_topmenu.setVisibility(View.VISIBLE);
            iv_topmenu.setOnClickListener(this);
            device_name.setVisibility(View.GONE);
            device_title.setVisibility(View.VISIBLE);
            device_title.setText(title);
            iv_topmenu_mainble.setVisibility(View.INVISIBLE);
        } else {
            iv_topmenu.setVisibility(View.INVISIBLE);
            device_name.setVisibility(View.VISIBLE);
            device_title.setVisibility(View.GONE);
            iv_topmenu_mainble.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mixes both header states: back arrow shown, logo shown and title emptied. The update dialog
     * calls it right after switchConent, which overrides the title that switchConent just set.
     */
    public void setAppTitleNew() {
        iv_topmenu.setImageResource(R.drawable.back);
        iv_topmenu.setVisibility(View.VISIBLE);
        iv_topmenu.setOnClickListener(this);
        device_name.setVisibility(View.VISIBLE);
        device_title.setVisibility(View.INVISIBLE);
        device_title.setText("");
    }

    /**
     * Chooses the firmware version in this order: the stored "FIRMWARE_VERSION" preference, then
     * Constant.FIRMWARE_VERSION unless it is "--", then, if connected, a request to the device.
     * Codes pass through verConvert first. The request branch leaves the version empty for this
     * run.
     */
    public static void getFirmwareInfo() {
        try {
            String firmware_version = "";
            if (!PrefUtils.getString(mContext, "FIRMWARE_VERSION", "").equalsIgnoreCase("")) {
                firmware_version = verConvert(PrefUtils.getString(mContext, "FIRMWARE_VERSION", ""));
            } else if (!Constant.FIRMWARE_VERSION.equalsIgnoreCase("--")) {
                firmware_version = verConvert(Constant.FIRMWARE_VERSION);
            } else if (GlobalData.status_Connected) {
                ScanBLE.getInstance(mContext).getFirmwareVersion();
            }
            // Unknown codes convert to "" and the device-request branch also leaves "", so both
            // fall back to "2.5". For example, a stored "0210" becomes "" in verConvert, and "2.5"
            // is sent to the server.
            if (firmware_version.equalsIgnoreCase("--") || firmware_version.equalsIgnoreCase("")) {
                firmware_version = "2.5";
            }
            if (!firmware_version.equalsIgnoreCase("--") && !firmware_version.equalsIgnoreCase("")) {
                // Overwrites the shared static retrofit and retroJson on each call.
                // readCalibration and getSubscriptionInfo reuse the same fields.
                retrofit = retrofitObject.getInstance();
                retroJson = retrofit.create(RetroJson.class);
                Call<Firmware> callCheckFirmware = retroJson.checkFirmware(firmware_version);
                callCheckFirmware.enqueue(new Callback<Firmware>() {
                    @Override
                    public void onResponse(Call<Firmware> call, Response<Firmware> response) {
                        try {
                            if (response.isSuccessful()) {

                                // Caching the response makes later getFirmware calls skip this
                                // request and go straight to getVersionInfo.
                                AppInstance.firmware = response.body();

                                // The firmware popup opens only when the server returns a
                                // non-empty data list and the main content fragment is on screen.
                                if (AppInstance.firmware.getData() != null && AppInstance.firmware.getData().size() > 0 && currentFragment.current_fragment == FragmentInfo.SUGAR_MAIN_CONTENT_FRAGMENT) {
                                    BleScanPopupWindow.showPopup();
                                }

                                // Success, error response, exception and network failure all end
                                // in getVersionInfo, so the app update check always follows the
                                // firmware check.
                                getVersionInfo();
                            } else {
                                getVersionInfo();
                                try {
                                    JSONObject errObject = new JSONObject(response.errorBody().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            getVersionInfo();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<Firmware> call, Throwable t) {
                        getVersionInfo();
                        t.printStackTrace();
                    }
                });
            } else {
                getVersionInfo();
            }
        } catch (Throwable e) {
            getVersionInfo();
            e.printStackTrace();
        }
    }

    // Maps the device firmware code to the version string sent to the server
    public static String verConvert(String version) {
        // Matches whole four-digit codes only, ignoring case. For example, "0205" becomes "2.5",
        // "0200" becomes "2" and "0300" becomes "3.0". Any other code, including "0201" and
        // "0202", returns "". A null argument throws inside the try, is logged, and also gives "".
        String result = "";
        try {
            if (version.equalsIgnoreCase("0101")) {
                result = "1.1";
            } else if (version.equalsIgnoreCase("0102")) {
                result = "1.2";
            } else if (version.equalsIgnoreCase("0103")) {
                result = "1.3";
            } else if (version.equalsIgnoreCase("0104")) {
                result = "1.4";
            } else if (version.equalsIgnoreCase("0105")) {
                result = "1.5";
            } else if (version.equalsIgnoreCase("0106")) {
                result = "1.6";
            } else if (version.equalsIgnoreCase("0107")) {
                result = "1.7";
            } else if (version.equalsIgnoreCase("0108")) {
                result = "1.8";
            } else if (version.equalsIgnoreCase("0109")) {
                result = "1.9";
            } else if (version.equalsIgnoreCase("0200")) {
                result = "2";
            } else if (version.equalsIgnoreCase("0203")) {
                result = "2.3";
            } else if (version.equalsIgnoreCase("0204")) {
                result = "2.4";
            } else if (version.equalsIgnoreCase("0205")) {
                result = "2.5";
            } else if (version.equalsIgnoreCase("0206")) {
                result = "2.6";
            } else if (version.equalsIgnoreCase("0207")) {
                result = "2.7";
            } else if (version.equalsIgnoreCase("0208")) {
                result = "2.8";
            } else if (version.equalsIgnoreCase("0209")) {
                result = "2.9";
            } else if (version.equalsIgnoreCase("0300")) {
                result = "3.0";
            }
        } catch (Exception ex) {
            Log.e("Exception", ex.toString(), ex);
        }
        return result;
    }

    /**
     * Sends the installed version code and a fixed platform label. The shared progress dialog
     * stays up until the answer or failure dismisses it.
     */
    public static void getAppUpdatePath() {
        try {
            if (!progressDialog.isShowing())
                progressDialog.show();
            Call<ApkUpdate> callApkUpdate = RetrofitObjectSugar.getInstance().create(RetroJson.class).getAppUpdatePath(String.valueOf(versionCode), "android sugar");
            callApkUpdate.enqueue(new Callback<ApkUpdate>() {
                @Override
                public void onResponse(Call<ApkUpdate> call, Response<ApkUpdate> response) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        if (response.isSuccessful()) {
                            AppInstance.apkUpdate = response.body();
                            if (AppInstance.apkUpdate != null) {
                                // Offers an update only when the first entry's code is non-zero
                                // and higher than the installed one. For example, installed 12 and
                                // server 14 opens the dialog, while server 12 or 0 does nothing.
                                // The method reads entry 0, so an empty list throws into the catch
                                // below, which dismisses the dialog.
                                if (AppInstance.apkUpdate.getData() != null && AppInstance.apkUpdate.getData().get(0).getVersionCode() != 0 && versionCode < AppInstance.apkUpdate.getData().get(0).getVersionCode()) {
                                    UPDATE_URL = AppInstance.apkUpdate.getData().get(0).getFilepath() + "/" + AppInstance.apkUpdate.getData().get(0).getFilename();
                                    File_Name = AppInstance.apkUpdate.getData().get(0).getFilename();
                                    // Non-numeric status text throws NumberFormatException into
                                    // the catch before any dialog is built. UPDATE_URL and
                                    // File_Name are already set by then.
                                    versionStatus = Integer.parseInt(AppInstance.apkUpdate.getData().get(0).getVersionStatus());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setMessage(mContext.getResources().getString(R.string.new_app_update_available)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // mContext is cast back to MainActivityNew so this
                                            // static code can call instance methods. Constant.FROM
                                            // is set to "Main" and GlobalData.isMain to false
                                            // before the update screen opens.
                                            mainActivity = (MainActivityNew) mContext;
                                            UpdateFragment updateFragment = new UpdateFragment();
                                            Constant.FROM = "Main";
                                            GlobalData.isMain = false;
                                            mainActivity.switchConent(updateFragment, false, mContext.getResources().getString(R.string.setting_checkforupdates_title));
                                            mainActivity.setAppTitleNew();
                                        }
                                    }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    // Kept in the static dialogFirmware, so only the most recent
                                    // update dialog is referenced.
                                    dialogFirmware = builder.create();
                                    dialogFirmware.show();
                                }
                            } else {
                                if (response.errorBody() != null) {
                                    JSONObject errObject = new JSONObject(response.errorBody().toString());
                                }
                            }
                        } else {
                            if (response.errorBody() != null) {
                                JSONObject errObject = new JSONObject(response.errorBody().toString());
                            }
                        }
                    } catch (Exception e) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ApkUpdate> call, Throwable t) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    t.printStackTrace();
                }
            });
        } catch (Throwable e) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the installed version name and code on every call. Only a call made while count is
     * 0 starts the update request. Every firmware path and getFirmware end here, and returning to
     * the main screen reruns that chain, so the guard prevents a second update dialog until
     * onDestroy resets count.
     */
    private static void getVersionInfo() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
            if (count == 0) {
                count++;
                getAppUpdatePath();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Each id is tested in its own if, and a view has one id, so one click runs at most one
        // branch.
        if (v.getId() == R.id.iv_topmenu_maincontent) {
            handleBackPress();

        }


        // Logout, firmware and subscription entries need Constant.LIST_POSITION 0, the main
        // account. With a sub-account selected they only show a toast. The profile entry is open
        // to every account.
        if (v.getId() == R.id.pop_logout) {
            popupWindow.dismiss();
            if (Constant.LIST_POSITION == 0) {
                exit2Login();
            } else {
                Toast.makeText(MainActivityNew.this, getResources().getString(R.string.onlyMainUser), Toast.LENGTH_LONG).show();
            }
        }
        if (v.getId() == R.id.pop_profile) {
            popupWindow.dismiss();
            UserProfileFragment profileFragment = new UserProfileFragment();
            GlobalData.isMain = false;
            switchConent(profileFragment, false, getResources().getString(R.string.profile));
        }
        if (v.getId() == R.id.pop_firmware) {
            popupWindow.dismiss();
            if (Constant.LIST_POSITION == 0) {
                UpdateFragment updateFragment = new UpdateFragment();
                GlobalData.isMain = false;
                // The update fragment gets empty calibration arguments and isHealth 0. The
                // subscription info fragment below gets the same, minus calibrationLevel.
                Bundle bundle = new Bundle();
                bundle.putString("calibrationValue", "");
                bundle.putString("calibrationLevel", "");
                bundle.putInt("isHealth", 0);
                updateFragment.setArguments(bundle);
                switchConent(updateFragment, false, getResources().getString(R.string.setting_checkforupdates_title));
            } else {
                Toast.makeText(MainActivityNew.this, getResources().getString(R.string.onlyMainUser), Toast.LENGTH_LONG).show();
            }
        }

        if (v.getId() == R.id.pop_subscription) {
            popupWindow.dismiss();
            if (Constant.LIST_POSITION == 0) {
                SubscriptionInfoFragment subscriptionInfoFragment = new SubscriptionInfoFragment();
                GlobalData.isMain = false;
                Bundle bundle = new Bundle();
                bundle.putString("calibrationValue", "");
                bundle.putInt("isHealth", 0);
                subscriptionInfoFragment.setArguments(bundle);
                switchConent(subscriptionInfoFragment, false, getResources().getString(R.string.sub_info));
            } else {
                Toast.makeText(MainActivityNew.this, getResources().getString(R.string.onlyMainUser), Toast.LENGTH_LONG).show();
            }
        }

        if (v.getId() == R.id.iv_topmenu_mainble) {
            // Toggles the menu, which opens as a dropdown 40 px below the BLE icon.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAsDropDown(iv_topmenu_mainble, 0, 40);
            }
        }
        if (v.getId() == R.id.mactivity_activity_second_title_icon_location) {
            // Restarts blinking, which does nothing if the icon is already blinking, so it blinks
            // until the next connected broadcast.
            startBlinkingAnimation();

            // Tapping the device icon while connected drops the connection and the stored device address
            if (GlobalData.status_Connected && currentFragment.current_fragment != FragmentInfo.SUBSCRIPTION_FRAGMENT) {
                com.braveto.sugartrend.ble.PrefUtils.setString(getApplicationContext(), "mac", "");
                unsetBT();
                // Rebuilds the main screen only if no main fragment exists or it is not attached,
                // so its pair button reflects the reset done by unsetBT.
                if (mainFragment == null || !mainFragment.isAdded()) {
                    mainFragment = new SugarMainContentFragment();
                    switchConent(mainFragment, true, "");
                }
            }
        }
    }

    /**
     * On the main content fragment, the default back behaviour runs. Everywhere else, back follows
     * the same routing as the header back arrow.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment.current_fragment == FragmentInfo.SUGAR_MAIN_CONTENT_FRAGMENT) {
            super.onBackPressed();
            return;
        }
        handleBackPress();
    }

    /**
     * Add or edit sub-account returns to account management. More info returns to the chart or the
     * measure screen, chosen by Constant.FROM being "Chart". Subscription info returns to the
     * chart or the main screen. Anything else returns to the main screen.
     */
    void handleBackPress() {
        if (currentFragment.current_fragment == FragmentInfo.ADD_SUB_ACCOUNT_FRAGMENT || currentFragment.current_fragment == FragmentInfo.EDIT_SUB_ACCOUNT_FRAGMENT) {
            switchConent(new AccountFragment(), false, getResources().getString(R.string.account_management));
        } else if (currentFragment.current_fragment == FragmentInfo.MORE_INFO_FRAGMENT) {
            if (Constant.FROM.equalsIgnoreCase("Chart")) {
                GlucoseChartFragment glucoseChartFragment = new GlucoseChartFragment();
                switchConent(glucoseChartFragment, false, getResources().getString(R.string.app_name));
            } else {
                FragmentGlucoseMeasure glucoseMeasureFragment = new FragmentGlucoseMeasure();
                switchConent(glucoseMeasureFragment, false, getResources().getString(R.string.glucose_measure_title));
            }
        } else if (currentFragment.current_fragment == FragmentInfo.SUBSCRIPTION_INFO_FRAGMENT) {
            if (Constant.FROM.equalsIgnoreCase("Chart")) {
                GlucoseChartFragment glucoseChartFragment = new GlucoseChartFragment();
                switchConent(glucoseChartFragment, false, getResources().getString(R.string.app_name));
            } else {
                mainFragment = new SugarMainContentFragment();
                switchConent(mainFragment, true, "");
                // Returning to the main screen reruns getSubscriptionInfo. That call replaces the
                // fragment again and reruns readCalibration and the firmware and update steps.
                getSubscriptionInfo();
            }
        } else {
            mainFragment = new SugarMainContentFragment();
            switchConent(mainFragment, true, "");
            getSubscriptionInfo();
        }

    }

    /**
     * Fragments report themselves here, and every check of the current screen reads the value
     * stored by the latest call.
     */
    public void updateFragmentInfo(FragmentInfo info) {
        currentFragment = info;
    }

    public void getUserToken() {
        if (HttpNetworkAccess.isNetworkAvailableIntime(this)) {
            try {
                String sharedPreferences_wgtuser_id_Email = PrefUtils.getString(MainActivityNew.this, "User_Info_UserId", "");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

                RetroJson retroJson = RetrofitObjectSugar.getInstance().create(RetroJson.class);
                Call<JsonObject> callTakeReading = retroJson.getToken("YOUR_APP_ID", "YOUR_APP_SECRET");
                callTakeReading.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            // On success, the "token" field of the body is saved in preferences
                            // and in Constant.TOKEN. An error response or an exception reuses the
                            // token saved by an earlier run. Every callback path then calls
                            // getSubscriptionInfo, so the chain continues even without a fresh
                            // token.
                            if (response.isSuccessful()) {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                PrefUtils.setString(MainActivityNew.this, "Token", jsonObject.getString("token"));
                                Constant.TOKEN = jsonObject.getString("token");
                            } else {
                                String reponse_failure = response.errorBody().toString();
                                JSONObject errObject = new JSONObject(response.errorBody().string());
                                Constant.TOKEN = PrefUtils.getString(MainActivityNew.this, "Token", "");
                            }
                            getSubscriptionInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Constant.TOKEN = PrefUtils.getString(MainActivityNew.this, "Token", "");
                            getSubscriptionInfo();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        t.printStackTrace();
                        Toast.makeText(MainActivityNew.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                        Constant.TOKEN = PrefUtils.getString(MainActivityNew.this, "Token", "");
                        getSubscriptionInfo();
                    }
                });
            } catch (Exception e) {
                Constant.TOKEN = PrefUtils.getString(MainActivityNew.this, "Token", "");
            }
        } else {
            Toast.makeText(MainActivityNew.this, getResources().getString(R.string.text_toast_loginnocnn), Toast.LENGTH_LONG).show();
            Constant.TOKEN = PrefUtils.getString(MainActivityNew.this, "Token", "");
        }
    }

    /**
     * Asks for confirmation first. The positive button clears preferences and scheduled jobs,
     * finishes this activity, clears cached app state and opens LoginActivity; the negative button
     * only closes the dialog.
     */
    private void exit2Login() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.logout));
        dialog.setMessage(getString(R.string.excited_hint));
        dialog.setIcon(R.drawable.icon_maindata_fatigue);
        dialog.setPositiveButton(getString(R.string.excited_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String wgtUserId = PrefUtils.getString(MainActivityNew.this, "User_Info_UserId", "");
                if (!wgtUserId.equals("")) {
                    int wgtuser_id_sp = Integer.parseInt(wgtUserId);
                    PrefUtils.setString(MainActivityNew.this, "User_Info_UserId", "");
                    PrefUtils.removeAllSp(MainActivityNew.this);
                }
                if (GlobalData.status_Connected) {
                    GlobalData.status_Connected = false;
                }

                // Runs whether or not a user id was stored, so preferences are cleared in every
                // case.
                PrefUtils.removeAllSp(MainActivityNew.this);
                // JobScheduler exists only from API 21, hence the check. cancelAll removes every
                // job this app has scheduled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((JobScheduler) getSystemService(MainActivityNew.this.JOB_SCHEDULER_SERVICE)).cancelAll();
                }
                MainActivityNew.this.finish();
                dialog.dismiss();

                // Cached server data and global flags are reset. Constant.SUB_SHOWN goes back to
                // false, so a later session can show the subscription screen again.
                AppInstance.clear();
                GlobalData.isFriendMainPage = false;
                GlobalData.GlobalData_datedata = null;
                Constant.SUB_SHOWN = false;
                Intent intent = new Intent(MainActivityNew.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(getString(R.string.excited_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Decides which screen to show from the subscription answer and sets Constant.IS_SUBSCRIPTION.
     * Every answered path, and every error path, ends in readCalibration, which carries the chain
     * forward.
     */
    public void getSubscriptionInfo() {
        if (HttpNetworkAccess.isNetworkAvailableIntime(this)) {
            try {
                if (!progressDialog.isShowing())
                    progressDialog.show();
                String userId = PrefUtils.getString(MainActivityNew.this, "User_Info_UserId_Helo", "");
                // A user id of "0" sends no request and calls no readCalibration, so the chain
                // stops here.
                if (userId.equalsIgnoreCase("0")) {
                } else {
                    retrofit = retrofitObject.getInstance();
                    retroJson = retrofit.create(RetroJson.class);
                    Call<SubscriptionInfo> callSubscriptionInfo = retroJson.getSubscriptionInfo(userId);
                    callSubscriptionInfo.enqueue(new Callback<SubscriptionInfo>() {
                        @Override
                        public void onResponse(Call<SubscriptionInfo> call, Response<SubscriptionInfo> response) {
                            try {
                                if (response.isSuccessful()) {
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    AppInstance.subscriptionInfo = response.body();
                                    // Neither a plan nor a trial: the BLE menu icon is disabled
                                    // and the user is marked not subscribed. The subscription
                                    // screen is shown unless Constant.SUB_SHOWN says it already
                                    // was.
                                    if ((AppInstance.subscriptionInfo.getData().getSubPlan() == null && AppInstance.subscriptionInfo.getData().getTrail() == null) || (AppInstance.subscriptionInfo.getData().getSubPlan().size() == 0 && AppInstance.subscriptionInfo.getData().getTrail().size() == 0)) {
                                        iv_topmenu_mainble.setEnabled(false);
                                        iv_topmenu_mainble.setClickable(false);
                                        Constant.IS_SUBSCRIPTION = false;
                                        if (!Constant.SUB_SHOWN) {
                                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, new SubscriptionFragment()).commitAllowingStateLoss();
                                        }
                                        readCalibration();
                                    } else if (AppInstance.subscriptionInfo.getData().getSubPlan() != null && AppInstance.subscriptionInfo.getData().getSubPlan().size() > 0) {
                                        iv_topmenu_mainble.setEnabled(true);
                                        iv_topmenu_mainble.setClickable(true);
                                        if (AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getSubscriptionStatus().equalsIgnoreCase("Active")) {
                                            Constant.IS_SUBSCRIPTION = true;
                                            mainFragment = new SugarMainContentFragment();
                                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                        } else {
                                            Constant.IS_SUBSCRIPTION = false;
                                            mainFragment = new SugarMainContentFragment();
                                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                        }
                                        readCalibration();
                                    } else if (AppInstance.subscriptionInfo.getData().getTrail() != null && AppInstance.subscriptionInfo.getData().getTrail().size() > 0) {
                                        iv_topmenu_mainble.setEnabled(true);
                                        iv_topmenu_mainble.setClickable(true);
                                        // Trial end date is in seconds
                                        if (System.currentTimeMillis() > (long) AppInstance.subscriptionInfo.getData().getTrail().get(0).getEndDate() * 1000) {
                                            Constant.IS_SUBSCRIPTION = false;
                                            mainFragment = new SugarMainContentFragment();
                                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                        } else {
                                            if (AppInstance.subscriptionInfo.getData().getSubPlan() != null && AppInstance.subscriptionInfo.getData().getSubPlan().size() > 0) {
                                                if (AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getSubscriptionStatus().equalsIgnoreCase("Active")) {
                                                    Constant.IS_SUBSCRIPTION = true;
                                                } else {
                                                    Constant.IS_SUBSCRIPTION = false;
                                                }
                                            } else {
                                                // An unexpired trial with no plan counts as
                                                // subscribed.
                                                Constant.IS_SUBSCRIPTION = true;
                                            }
                                            mainFragment = new SugarMainContentFragment();
                                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                        }
                                        readCalibration();
                                    } else {
                                        iv_topmenu_mainble.setEnabled(true);
                                        iv_topmenu_mainble.setClickable(true);
                                        Constant.IS_SUBSCRIPTION = false;
                                        mainFragment = new SugarMainContentFragment();
                                        MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();

                                        readCalibration();
                                    }
                                } else {
                                    // A non-2xx answer counts as not subscribed and shows the main
                                    // screen. The chain still continues with readCalibration.
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    try {
                                        JSONObject errObject = new JSONObject(response.errorBody().string());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Constant.IS_SUBSCRIPTION = false;
                                    mainFragment = new SugarMainContentFragment();
                                    MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                    readCalibration();
                                }
                            } catch (Exception e) {
                                // Any exception while reading the answer, for example a missing
                                // data object, takes the same fallback as an error response.
                                Constant.IS_SUBSCRIPTION = false;
                                mainFragment = new SugarMainContentFragment();
                                MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                readCalibration();
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<SubscriptionInfo> call, Throwable t) {
                            Constant.IS_SUBSCRIPTION = false;
                            mainFragment = new SugarMainContentFragment();
                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();

                            readCalibration();
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            t.printStackTrace();
                        }
                    });
                }
            } catch (Throwable e) {
                Constant.IS_SUBSCRIPTION = false;
                mainFragment = new SugarMainContentFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();

                readCalibration();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                e.printStackTrace();
            }
        } else {
            // Offline: marked not subscribed, the main screen is shown, and readCalibration still
            // runs before the toast.
            Constant.IS_SUBSCRIPTION = false;
            mainFragment = new SugarMainContentFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();

            readCalibration();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(MainActivityNew.this, getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts seconds since the epoch to "dd/MM/yyyy" in the device's default time zone. The long
     * cast keeps the multiplication in long, so timestamp 60 becomes 60,000 ms without overflow.
     * "" is returned only when formatting throws.
     */
    public String getDate(int timestamp) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date date = new Date((long) timestamp * 1000);
            return formatter.format(date);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        return "";
    }

    /**
     * Loads the selected user's calibration settings and stores the show-calibration flag. Every
     * path that gets past the user id check calls getFirmware, so the firmware and update checks
     * follow.
     */
    public void readCalibration() {
        if (HttpNetworkAccess.isNetworkAvailableIntime(this)) {
            try {
                String userId = PrefUtils.getString(MainActivityNew.this, "User_Info_UserId_Helo", "");
                // A user id of "0" skips the request and does not call getFirmware, so the chain
                // ends here.
                if (userId.equalsIgnoreCase("0")) {
                } else {
                    retrofit = retrofitObject.getInstance();
                    retroJson = retrofit.create(RetroJson.class);
                    Call<ReadCalibration> callReadCalibration = retroJson.readCalibration(userId);
                    callReadCalibration.enqueue(new Callback<ReadCalibration>() {
                        @Override
                        public void onResponse(Call<ReadCalibration> call, Response<ReadCalibration> response) {
                            try {
                                // Called before the response is inspected, so the firmware check
                                // starts whatever the calibration result is.
                                getFirmware();
                                if (response.isSuccessful()) {

                                    AppInstance.readCalibration = response.body();

                                    if (AppInstance.readCalibration.getData() != null) {
                                        // The flag comes from the server data. A missing data
                                        // object sets it to false.
                                        Constant.showCalibrationFlag = AppInstance.readCalibration.getData().getShowCalibrationFlag();
                                    } else {
                                        Constant.showCalibrationFlag = false;
                                    }
                                } else {
                                    try {

                                        // The error body is read before the status check. A 403
                                        // substitutes the default calibration; any other error
                                        // leaves AppInstance.readCalibration as it was.
                                        String errorBodyStr = response.errorBody().string();

                                        if (response.code() == 403) {// fall back to the default calibration
                                            AppInstance.readCalibration = ReadCalibration.getdefault();
                                        }

                                        JSONObject errObject = new JSONObject(errorBodyStr);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception ex) {
                                getFirmware();
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ReadCalibration> call, Throwable t) {
                            getFirmware();
                            t.printStackTrace();
                        }
                    });
                }
            } catch (Throwable e) {
                getFirmware();
                e.printStackTrace();
            }
        } else {
            getFirmware();
            Toast.makeText(MainActivityNew.this, getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the trial status for the stored user and chooses the screen from the answer. A body
     * that parses with a first data entry of status "Active" means subscribed and shows the main
     * screen; other statuses show the subscription screen. A 403 also counts as subscribed. Every
     * callback path ends in readCalibration.
     */
    public void checkSubscriptionTrial() {
        try {
            if (!progressDialog.isShowing())
                progressDialog.show();
            String userId = PrefUtils.getString(MainActivityNew.this, "User_Info_UserId_Helo", "");
            // An empty or "0" user id sends no request and reaches no readCalibration.
            if (userId.equalsIgnoreCase("") || userId.equalsIgnoreCase("0") || userId == null) {
            } else {
                Call<JsonObject> callsubscriptionTrial = RetrofitObjectSugar.getInstance().create(RetroJson.class).checkSubscriptionTrial(userId);
                callsubscriptionTrial.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            if (response.body() != null) {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                if (response.isSuccessful()) {
                                    JSONArray arrayData = jsonObject.getJSONArray("data");
                                    if (arrayData != null) {
                                        // Only the first element of the data array is read. An
                                        // empty array throws into the catch, which still calls
                                        // readCalibration.
                                        if (arrayData.getJSONObject(0).getString("status").equalsIgnoreCase("Active")) {
                                            Constant.IS_SUBSCRIPTION = true;
                                            mainFragment = new SugarMainContentFragment();
                                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                        } else {
                                            Constant.IS_SUBSCRIPTION = false;
                                            MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, new SubscriptionFragment()).commitAllowingStateLoss();
                                        }
                                    }
                                } else if (response.code() == 403) {
                                    Constant.IS_SUBSCRIPTION = true;
                                    mainFragment = new SugarMainContentFragment();
                                    MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                                } else {
                                    if (String.valueOf(response.errorBody()) != null) {
                                        Constant.IS_SUBSCRIPTION = false;
                                        MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, new SubscriptionFragment()).commitAllowingStateLoss();
                                    }
                                }
                            } else if (response.code() == 403) {
                                Constant.IS_SUBSCRIPTION = true;
                                mainFragment = new SugarMainContentFragment();
                                MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, mainFragment).commitAllowingStateLoss();
                            } else if (String.valueOf(response.errorBody()) != null) {
                                Constant.IS_SUBSCRIPTION = false;
                                MainActivityNew.this.getSupportFragmentManager().beginTransaction().replace(R.id.contentmain_framelayout, new SubscriptionFragment()).commitAllowingStateLoss();
                            }

                            readCalibration();
                        } catch (Exception e) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            readCalibration();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        readCalibration();
                        t.printStackTrace();
                    }
                });
            }
        } catch (Throwable e) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            readCalibration();
            e.printStackTrace();
        }
    }

    /**
     * 关键字构造
     */
    public static String sensor_params_key() {
        // With a selected ID of "42" the key is "sensor_adjustment_params_42", so each user's
        // sensor settings are stored separately. An empty ID gives the bare prefix.
        return "sensor_adjustment_params_" + getHeloID(MyApplication.getInstance());
    }

    /**
     * 获取选中用户的ID
     */
    public static String getHeloID(Context context) {
        // With sub-accounts, position 0 is the logged-in user's stored ID, and position n is
        // sub-account n-1; for example, 2 reads get(1). With no sub-accounts the stored ID is used
        // whatever the position. Any exception is logged and "" is returned.
        String heloID = "";
        try {
            if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                if (Constant.LIST_POSITION == 0) {
                    heloID = PrefUtils.getString(context, "User_Info_UserId_Helo", "");
                } else {
                    heloID = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
                }
            } else {
                heloID = PrefUtils.getString(context, "User_Info_UserId_Helo", "");
            }
        } catch (Exception e) {
            Log.e("Exception-->Alex--", e + "");
        }
        return heloID;
    }

    /**
     * True only for text that parses as a JSON array. Objects, bare numbers, empty text and null
     * all return false after printing the stack trace.
     */
    public static boolean isValid(String json) {
        try {
            JSONArray array = new JSONArray(json);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each element is read as an int, and its low 8 bits are kept, so 200 becomes byte -56 and 300
     * becomes 44. Text that is not a JSON array returns an empty array. If an element is not a
     * number, reading stops and the array keeps the bytes set so far plus zeros; for example,
     * [1,"x",3] gives {1,0,0}.
     */
    public static byte[] parseSettings(String json) {
        byte params[] = {};
        try {
            JSONArray jsonArray = new JSONArray(json);

            params = new byte[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++)
                params[i] = (byte) (jsonArray.getInt(i) & 0xff);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Strips one leading and one trailing double quote, then wraps the text in brackets if it
     * neither starts with "[" nor ends with "]". For example, "\"1,2,3\"" becomes "[1,2,3]", and a
     * lone quote becomes "[]". Text with only one bracket, such as "[1,2", is left as it is. Null
     * or empty input is returned unchanged.
     */
    private String trimSensorParam(String sensorParam) {
        if (!TextUtils.isEmpty(sensorParam)) {
            if (sensorParam.startsWith("\"")) {
                sensorParam = sensorParam.substring(1);
            }
            if (sensorParam.endsWith("\"") && sensorParam.length() > 0) {
                sensorParam = sensorParam.substring(0, sensorParam.length() - 1);
            }
            if (!sensorParam.startsWith("[") && !sensorParam.endsWith("]")) {
                sensorParam = "[" + sensorParam + "]";
            }
        }
        return sensorParam;
    }

    /**
     * 传感器自适应调整
     */
    public void sensor_params_adjustment(String params) {
        // Normalises the text first. Empty input stays empty and takes the clearing branch below.
        String paramsFix = trimSensorParam(params);
        if (!TextUtils.isEmpty(paramsFix)) {
            final byte[] sensorParams = parseSettings(paramsFix);
            Toast.makeText(getApplicationContext(), "Applying settings", Toast.LENGTH_LONG).show();
            // The normalised string is stored under the selected user's key before the device is
            // touched, so it is saved even when no device is connected.
            PrefUtils.setString(MyApplication.getInstance(), MainActivityNew.sensor_params_key(), paramsFix);
            // After 1 s, and only if a device is connected then, the bytes are sent with the flag
            // set to false, and the firmware version is requested again. If no device is
            // connected, only the stored string remains.
            MyApplication.getInstance().mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GlobalData.status_Connected) {
                        Constant.FINGERNEW = true;
                        Constant.HASSENSORPARAM = true;
                        ScanBLE.getInstance(MyApplication.getInstance()).fingerPrintAdjustment(sensorParams, false);
                        ScanBLE.getInstance(MyApplication.getInstance()).getFirmwareVersion();
                    }
                }
            }, 1000);
        } else {
            // Clears the stored string for the selected user. After 1 s a connected device
            // receives an 11-byte block of zeros with the flag set to true, and
            // Constant.HASSENSORPARAM becomes false.
            PrefUtils.setString(MyApplication.getInstance(), MainActivityNew.sensor_params_key(), "");
            MyApplication.getInstance().mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte temporary[] = new byte[11];
                    for (int i = 0; i < temporary.length; i++) {
                        temporary[i] = 0;
                    }
                    if (GlobalData.status_Connected) {
                        Constant.FINGERNEW = true;
                        Constant.HASSENSORPARAM = false;
                        ScanBLE.getInstance(MyApplication.getInstance()).fingerPrintAdjustment(temporary, true);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Picks the user the same way getHeloID does, fetches that user's sensor setting and applies
     * it through sensor_params_adjustment. Every outcome resets SugarMainContentFragment.called to
     * 0.
     */
    public void getSugarSensorInfo() {
        try {
            String userId = "";

            if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                if (Constant.LIST_POSITION == 0) {
                    userId = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                } else {
                    userId = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
                }
            } else {
                userId = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
            }
            // An empty or "0" user id sends no request, and no settings are applied or cleared.
            if (userId.equalsIgnoreCase("") || userId.equalsIgnoreCase("0") || userId == null) {
            } else {
                Call<JsonObject> callSugarSensorInfo = RetrofitObjectSugar.getInstance().create(RetroJson.class).getSugarSensorInfo(userId);
                callSugarSensorInfo.enqueue(new Callback<JsonObject>() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            SugarMainContentFragment.called = 0;
                            // None of the branches below run when the body is null, so no settings
                            // are applied or cleared in that case.
                            if (response.body() != null) {
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    Log.v("sensor_par", jsonObject.toString());
                                    JSONArray arrayData = jsonObject.getJSONArray("data");
                                    if (arrayData != null) {
                                        setting = arrayData.getJSONObject(0).getString("setting");
                                        // The server can send the literal text "null". That, or an
                                        // empty value, clears the settings instead of applying
                                        // them.
                                        if (setting != null && !setting.equalsIgnoreCase("null") && !setting.equalsIgnoreCase("")) {
                                            sensor_params_adjustment(setting);
                                        } else {
                                            sensor_params_adjustment("");
                                        }
                                    }


                                } else {
                                    // Shows the error body's uiMessage, then clears the settings.
                                    // A parse failure here goes to the catch, which also clears
                                    // them.
                                    if (String.valueOf(response.errorBody()) != null) {
                                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                        Toast.makeText(mContext, jsonObject.getString("uiMessage"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    sensor_params_adjustment("");
                                }
                            }
                        } catch (Exception e) {
                            sensor_params_adjustment("");

                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        SugarMainContentFragment.called = 0;
                        t.printStackTrace();
                        sensor_params_adjustment("");

                    }
                });
            }
        } catch (Throwable e) {
            sensor_params_adjustment("");

            SugarMainContentFragment.called = 0;
            e.printStackTrace();

        }
    }

    /**
     * Inner callback of loadSensorInfo. It receives the raw setting string, which is "" when the
     * server has none, or an error signal.
     */
    interface ISettingsDelegate {
        void onSettings(String settings);

        void onError();
    }

    /**
     * Outer callback of loadSettings. It is told only of success or failure, after any settings
     * have been applied.
     */
    public static interface ISettingsListener {
        void onSettings();

        void onError();
    }

    /**
     * Replaces the shared progress dialog with a new one, so later show and dismiss calls
     * elsewhere act on this instance. Both outcomes dismiss it. Success applies the settings, with
     * "" clearing them, before notifying the listener.
     */
    public void loadSettings(final ISettingsListener callback) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading settings");
        progressDialog.setTitle(getString(R.string.prog_dialog_loading));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        loadSensorInfo(new ISettingsDelegate() {
            @Override
            public void onSettings(String settings) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                sensor_params_adjustment(settings);

                if (callback != null) {
                    callback.onSettings();
                }
            }

            @Override
            public void onError() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(getApplicationContext(), "Error on loading settings", Toast.LENGTH_LONG).show();

                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Picks the user through getHeloID. An invalid id reports onError at once. An empty data array
     * yields "" instead of an exception, and the literal "null" also becomes "". A non-2xx answer,
     * a null body or any exception reports onError. Either callback may be null.
     */
    public void loadSensorInfo(final ISettingsDelegate callback) {
        try {
            String userId = MainActivityNew.getHeloID(this);
            if (userId.equalsIgnoreCase("") || userId.equalsIgnoreCase("0") || userId == null) {
                if (callback != null) {
                    callback.onError();
                }
            } else {
                Call<JsonObject> callSugarSensorInfo = RetrofitObjectSugar.getInstance().create(RetroJson.class).getSugarSensorInfo(userId);
                callSugarSensorInfo.enqueue(new Callback<JsonObject>() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            SugarMainContentFragment.called = 0;
                            if (response.body() != null) {
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    JSONArray arrayData = jsonObject.getJSONArray("data");
                                    String setting = "";
                                    if (arrayData != null && arrayData.length() > 0) {
                                        setting = arrayData.getJSONObject(0).getString("setting");
                                        if (setting != null && setting.equalsIgnoreCase("null")) {
                                            setting = "";
                                        }
                                    }

                                    if (callback != null) {
                                        callback.onSettings(setting);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }
                            } else if (callback != null) {
                                callback.onError();
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        SugarMainContentFragment.called = 0;
                        t.printStackTrace();
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                });
            }
        } catch (Throwable e) {
            SugarMainContentFragment.called = 0;
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // count goes back to 0 so the next instance runs the update check again. The poll is
            // stopped and the device is disconnected before the receiver is removed.
            count = 0;
            bt_handler.removeCallbacksAndMessages(null);
            unsetBT();
            Constant.SUB_SHOWN = false;
            // onPause has normally unregistered the receiver already, so this second call throws
            // IllegalArgumentException. It is the last step in the try, so the steps before it
            // have already run, and the exception is only logged.
            unregisterReceiver(heloMeasurementReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        super.onDestroy();
    }

    /**
     * An inner class, so it can update this activity's views and call its private
     * sendBroadcast(String). The UI work is posted through runOnUiThread.
     */
    public class MeasurementReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(BROADCAST_ACTION_HELO_DISCONNECTED)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-announces the loss as BLE_CONNECTION_LOST, marks the link as
                        // disconnected and shows the disabled device icon. Blinking is not
                        // restarted here.
                        sendBroadcast("BLE_CONNECTION_LOST");
                        Constant.IS_DISCONNECTED = true;
                        mactivity_activity_second_title_icon_location.setImageDrawable(getResources().getDrawable(R.drawable.extense_disabled));
                    }
                });

            } else if (intent.getAction().equals(BROADCAST_ACTION_HELO_CONNECTED)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast("CONNECTED");
                        Constant.IS_DISCONNECTED = false;

                        // Blinking stops once a device connects. The icon switches to the enabled
                        // image, and the firmware version is requested 2 s later.
                        stopBlinking();
                        MyApplication.getInstance().mainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ScanBLE.getInstance(MainActivityNew.this).getFirmwareVersion();
                            }
                        }, 2000);

                        mactivity_activity_second_title_icon_location.setImageDrawable(getResources().getDrawable(R.drawable.extense));

                    }
                });
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // The bond state is read, but every case only breaks, so bond changes have no
                // effect.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        break;
                    case BluetoothDevice.BOND_NONE:
                        break;
                }
            } else if (intent.getAction().equals(BROADCAST_FIRMWARE_VERSION)) {
                // A firmware version broadcast reruns the firmware check. That check reads the
                // stored version first, before Constant.FIRMWARE_VERSION.
                getFirmwareInfo();
            }
        }
    }

    /**
     * A cached firmware answer skips the firmware request and goes straight to the version and
     * update check. Without one, getFirmwareInfo runs, and it ends in getVersionInfo too.
     */
    public static void getFirmware() {
        if (AppInstance.firmware == null) {
            getFirmwareInfo();
        } else {
            getVersionInfo();
        }
    }

}
