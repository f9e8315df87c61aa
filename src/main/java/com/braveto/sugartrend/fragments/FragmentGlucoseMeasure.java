/*
 * Runs one glucose measurement, from meal selection to a result fetched from the server. Continue
 * checks the meal spinners and, when there is network and a connected device,
 * showLayout(layout_measurements) resets the capture state and asks ScanBLE for PPG data.
 * Broadcasts handled by MeasurementReceiver then drive a 25-second countdown, a PPG preview graph
 * and repeat prompts. Proceed to result calls calculateGlucose, whose upload returns a measureId;
 * getGlucoseResult2 uses it to fetch the value, and readCalibration then fills the calibration
 * counts. Views and counters live in static fields set in onCreateView, so the static helpers and
 * the receiver work only after it has run.
 */
package com.braveto.sugartrend.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.github.anastr.speedviewlib.components.Indicators.ImageIndicator;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.ble.DeviceItem;
import com.braveto.sugartrend.ble.ScanBLE;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.constant.GlucoReport;
import com.braveto.sugartrend.constant.IDeviceSelectListener;
import com.braveto.sugartrend.constant.ReadCalibration;
import com.braveto.sugartrend.font.Regular;
import com.braveto.sugartrend.http.HttpGetTask;
import com.braveto.sugartrend.http.HttpPostListener;
import com.braveto.sugartrend.net.HttpNetworkAccess;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.HorizontalDottedProgress;
import com.braveto.sugartrend.utils.HttpUtil;
import com.braveto.sugartrend.utils.ICallback;
import com.braveto.sugartrend.utils.LoggingManager;
import com.braveto.sugartrend.utils.PPGProcessing;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObject2;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;
import com.braveto.sugartrend.view.GlucoseMeter;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


/**
 * Serves as the click listener for the buttons wired in onCreateView. It is also the
 * IDeviceSelectListener whose onConnectClick gets the device picked in the scan popup, and the
 * popup's dismiss listener, which stops scanning. Most widgets are static so that the static
 * helpers, the receiver and NetworkTask can reach them. Each onCreateView overwrites them, so they
 * refer to the most recently created view.
 */
public class FragmentGlucoseMeasure extends BaseFragment implements View.OnClickListener, IDeviceSelectListener, PopupWindow.OnDismissListener {
    /**
     * Receivers match actions by exact string, so senders must use these same values. onCreateView
     * and startRepatMeasurement register these five constants together with the literal actions
     * "BLE_CONNECTION_LOST" and "BYTE_VALUE".
     */
    public static final String BROADCAST_ACTION_MESURMENT_START = "MEASUREMENT_START";
    public static final String BROADCAST_ACTION_DATA_RECEIVE_START = "DATA_RECEIVE_START";
    public static final String BROADCAST_DATA_UPLOADED = "DATA_UPLOADED";
    public static final String BROADCAST_DATA_NOT_UPLOADED = "DATA_NOT_UPLOADED";
    public static final String BROADCAST_EXIT_MEASUREMENT = "EXIT_MEASUREMENT";
    /**
     * Length of the countdown in seconds. truesecond is reset to it before each run, and
     * progressListener divides count by it. Changing it changes both the displayed start value and
     * the progress scale.
     */
    static final int MEASUREMENTS_TIME = 25;
    Button glucose_confirm_store, glucose_calibrate, glucose_cancel, btn_try_again, btn_moreinfo_hr;
    /**
     * Guards against a second countdown. onReceive starts progress only while this is false.
     * stopProgress and showLayout(layout_measurements) clear it so the next capture can start one.
     */
    public static boolean progressStrated;
    /**
     * Posts the reachability check. onCreateView schedules it, and the runnable reposts itself
     * until onDestroyView removes all its callbacks.
     */
    private static Handler mHandler;
    /**
     * NetworkTask sets this to 0 or 1 so the system-ok image is switched on once per connected
     * period. A disconnected device resets it to 0, which allows the image again after
     * reconnection.
     */
    static int view_count;
    /**
     * Shared period in milliseconds for the reachability poll, the rescan loop started from
     * Continue and the connect check in onConnectClick.
     */
    private static int delay = 3000;
    /**
     * progressBar is the countdown bar fed by progressListener. progress_bar is the transfer
     * indicator, shown from DATA_RECEIVE_START until DATA_UPLOADED or until NetworkTask finds the
     * device disconnected.
     */
    static ProgressBar progress_bar, progressBar;
    private static int min1, max1;
    private static ImageIndicator imageIndicator;
    private static ImageSpeedometer imageSpeedometer;
    Spinner spinner1, spinner2;
    static double random1, random2;
    static double min2, max2;
    /**
     * Number of countdown ticks since the last reset. startProgress, startRepatMeasurement,
     * onMeasurementComplete and showCalibrationDialog each reset it, and progressListener turns it
     * into a percentage.
     */
    static int count;
    static double mmolL;
    static int progressVal;
    private static int mgDl;
    private static boolean isOnline;
    private static AppCompatImageView img_extense_state, img_extense_state2, img_encrypt_data;
    public static AppCompatTextView txtAdjusting;
    private static AppCompatTextView txt1, system_error, system_ok, txt2, txtd3, txt4, txtd5, txtd7, txt6;
    /**
     * Created on the main thread in onCreateView, so its posts run there. It carries the countdown
     * ticks and the PPG results posted by MeasurementReceiver. stopProgress and onDestroyView
     * clear everything queued on it.
     */
    static Handler handler;
    private static int extenseDelay = 5000;
    /**
     * Runs the rescan loop that Continue starts when the device is not connected.
     */
    static Handler extenseHandler;
    /**
     * Chooses the panel that showLayout(layout_measurements) builds: 1 shows the connection error,
     * 2 the internet error, 3 the system error, and anything else the normal waiting state.
     * showLayout resets it to 0 after reading, so each value affects a single call.
     */
    static int error_count;
    /**
     * Seconds left on the countdown display. progressListener shows it zero-padded and decrements
     * it until it reaches 0.
     */
    static int truesecond = MEASUREMENTS_TIME;
    static TextView txt_measurements_in_progress, measurement_progress_time, txtDontShake, label7;
    TextView lable_seconds, txt_measurements_complete;
    /**
     * prescription_lay, layout_measurements and layout_measurement_complete are the three panels
     * that showLayout swaps. layBelowSystem belongs to the measuring panel and is hidden when the
     * result panel opens.
     */
    static LinearLayout layout_measurements, layout_measurement_complete, lay_progress, prescription_lay, layBelowSystem;
    private static float glucose_level = 2.0f;
    /**
     * The activity captured in onCreateView. Static methods use it for strings and drawables, and
     * the receiver is registered and unregistered on it.
     */
    public static Context mContext;
    private static View view;
    private AppCompatTextView txtGlucose, txtHand, txtOk;
    static TextView txt_level, date_time;
    TextView txt_mgdl, txt_mmol, daily_trend;
    GraphView graphView;
    Regular hr_select_button;
    HorizontalDottedProgress horizontal_progress;
    LinearLayout layoutPPG;
    LinearLayout main_layout;
    public static RelativeLayout relProgress;
    public static RelativeLayout relError;
    TextView lbl_measurement_taken;
    public static RelativeLayout belowcontent;
    static GlucoseMeter glucoseMeter;
    AppCompatButton buttonProceedToResult;
    LayoutInflater inflater;
    /**
     * Sent as the upload's calibration value field. onCreateView replaces it from the
     * "calibrationValue" argument when arguments exist; otherwise, because the field is static, a
     * value stored by an earlier instance stays. calibrationLevels goes into the calibration level
     * field.
     */
    static String calibrationValues = "";
    static String calibrationLevels = "";
    private static ArrayList<String> subUsers;
    /**
     * The PPG file body for the upload. calculateGlucose assigns it only when the file exists.
     * Being static, it keeps the last assigned body between calls and between fragment instances.
     */
    static RequestBody requestFile;
    static RetrofitObjectSugar retrofitObject1;
    RetrofitObject2 retrofitObject;

    // Counts down the measurement seconds and advances the progress bar once per second
    static Runnable progressListener = new Runnable() {
        @Override
        public void run() {
            // Runs once per second on handler, first posted one second after a reset. Each run
            // shows the current truesecond and then decrements it, so the display goes 25, 24 and
            // so on down to 0 over 26 ticks.
            count++;
            // count advances once per tick and is scaled against the 25-second window: count 5
            // gives 20, and count 25 gives 100.
            progressVal = (int) (count / (double) MEASUREMENTS_TIME * 100);
            progressBar.setProgress(progressVal);
            // Pads single digits so the seconds field keeps two characters: 7 shows as "07" and 12
            // as "12".
            measurement_progress_time.setText((truesecond < 10 ? "0" + truesecond : truesecond) + "");
            // At zero the tick stops reposting, which ends the chain. By then count is 26, because
            // the display started at 25, and progressVal is 104 (26 / 25 * 100, truncated).
            if (truesecond == 0) {
                return;
            }
            truesecond--;
            // Because the tick reposts from inside run, one tick is pending at a time.
            // handler.removeCallbacksAndMessages in stopProgress and onDestroyView ends the chain
            // early.
            handler.postDelayed(this, 1000);
        }
    };

    private boolean is_measuring = false;

    /**
     * Latest fix from mLocationCallback. calculateGlucose sends its latitude and longitude, or
     * empty strings while it is still null.
     */
    private Location mCurrentLocation;
    private LocationRequest mLocationRequest;
    /**
     * The desired and fastest intervals are equal, so updates are requested every 5000 ms and are
     * not delivered faster than that.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Built once in init from mLocationRequest. startLocationUpdates checks it against the
     * device's location settings before requesting any updates.
     */
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private String mLastUpdateTime;
    /**
     * init sets it to false, and startLocationUpdates sets it to true. onPause unboxes it, which
     * works because onCreateView calls init before the first onResume.
     */
    private Boolean mRequestingLocationUpdates;
    /**
     * Request code for the resolution dialog started in startLocationUpdates. The answer goes to
     * the activity passed there.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;
    private String PPG_TAG = "PPG_TAG";

    /**
     * Whether the upload is for a sub-account. calculateGlucose sets it from
     * Constant.LIST_POSITION just before sending it.
     */
    boolean isSubUser = false;

    /**
     * onSensorParams builds paramsText. sensorParams keeps the same text for the upload's final
     * field and stays empty until parameters arrive.
     */
    String paramsText = "";
    String sensorParams = "";


    public FragmentGlucoseMeasure() {

    }

    public boolean enableMeal = true;
    private IntentFilter intentFilter;
    /**
     * startRepatMeasurement replaces it. It is unregistered on Proceed to result and in
     * onDestroyView, each time inside a try, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private MeasurementReceiver measurementReceiver;

    /**
     * Builds the whole screen. It sets mContext and registers the receiver first, then inflates,
     * binds and styles the views, creates the main-thread handlers, starts the reachability poll,
     * reads the arguments and prepares the location objects. mContext must be assigned before
     * showLayout(prescription_lay), which reads it. init must run here because onResume uses the
     * clients it creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        updateFragmentInfo(FragmentInfo.glucose_measure());
        mContext = getActivity();
        MainActivityNew.setBT();
        measurementReceiver = new MeasurementReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_MESURMENT_START);
        intentFilter.addAction(BROADCAST_ACTION_DATA_RECEIVE_START);
        intentFilter.addAction(BROADCAST_DATA_UPLOADED);
        intentFilter.addAction(BROADCAST_DATA_NOT_UPLOADED);
        intentFilter.addAction("BLE_CONNECTION_LOST");
        intentFilter.addAction(BROADCAST_EXIT_MEASUREMENT);
        intentFilter.addAction("BYTE_VALUE");
        // The receiver is registered on the activity context, so it stays active until one of the
        // unregister calls, whatever the fragment's visibility.
        mContext.registerReceiver(measurementReceiver, intentFilter);

        // This local view shadows the static field until the later assignment to
        // FragmentGlucoseMeasure.view copies it. With a null parent, the root's layout parameters
        // come from the inflater's defaults.
        View view = inflater.inflate(R.layout.fragment_glucose_measurements, null);

        spinner1 = (Spinner) view.findViewById(R.id.glucose_measurements_taken_1);
        spinner2 = (Spinner) view.findViewById(R.id.glucose_measurements_taken_2);
        // The spinners are filled before their listeners are set. Their array order matters,
        // because onClick maps the timing entries by index.
        setupSpinner(inflater, R.array.glucose_measurements_taken_1, spinner1);
        setupSpinner(inflater, R.array.glucose_measurements_taken_2, spinner2);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Before meal needs no timing, so the second spinner is disabled and a hint is
                // shown. Any other choice, including the placeholder, enables it again. The
                // comparison uses the displayed text, so the array entry and R.string.before_meal
                // must match apart from case.
                if (spinner1.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.before_meal))) {
                    spinner2.setEnabled(false);
                    Toast.makeText(getActivity(), getResources().getString(R.string.before_meal_time), Toast.LENGTH_LONG).show();
                } else {
                    spinner2.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        prescription_lay = (LinearLayout) view.findViewById(R.id.prescription_lay);
        prescription_lay.setVisibility(View.VISIBLE);
        // Shared by calculateGlucose and getGlucoResult. It is cancelable, so the user can dismiss
        // it before a response arrives, and each callback checks isShowing before dismissing it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.prog_dialog_pls_w8));
        progressDialog.setTitle(getString(R.string.prog_dialog_loading));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);


        main_layout = (LinearLayout) view.findViewById(R.id.main_layout);
        layoutPPG = (LinearLayout) view.findViewById(R.id.layoutPPG);
        // Starts on the main layout with the normal title. The PPG preview appears only after data
        // has been uploaded.
        showPPGLayout(false);

        graphView = (GraphView) view.findViewById(R.id.graph);
        buttonRepeatMeasurement = (AppCompatButton) view.findViewById(R.id.buttonRepeatMeasurement);
        buttonProceedToResult = (AppCompatButton) view.findViewById(R.id.buttonProceedToResult);
        buttonRepeatMeasurement.setOnClickListener(this);
        buttonProceedToResult.setOnClickListener(this);

        FontHelper.setFont(MyApplication.sRegular, (TextView) view.findViewById(R.id.label1), (TextView) view.findViewById(R.id.label2), (TextView) view.findViewById(R.id.label3), (TextView) view.findViewById(R.id.label4), (TextView) view.findViewById(R.id.label5));

        // The measuring panel, the below-system row, the encrypt image, the dotted progress, the
        // countdown, the error view and the below-content view all start hidden. showLayout,
        // startProgress and stopProgress switch them later.
        layout_measurements = (LinearLayout) view.findViewById(R.id.layout_measurements);
        layout_measurements.setVisibility(View.GONE);

        layBelowSystem = (LinearLayout) view.findViewById(R.id.layBelowSystem);
        layBelowSystem.setVisibility(View.GONE);

        imageSpeedometer = (ImageSpeedometer) view.findViewById(R.id.imageSpeedometer);
        img_extense_state = (AppCompatImageView) view.findViewById(R.id.img_extense_state);
        img_extense_state2 = (AppCompatImageView) view.findViewById(R.id.img_extense_state2);
        img_encrypt_data = (AppCompatImageView) view.findViewById(R.id.img_encrypt_data);
        img_encrypt_data.setVisibility(View.GONE);
        layout_measurement_complete = (LinearLayout) view.findViewById(R.id.layout_measurement_complete);

        txt_measurements_in_progress = (TextView) view.findViewById(R.id.txt_measurements_in_progress);
        measurement_progress_time = (TextView) view.findViewById(R.id.measurement_progress_time);
        lable_seconds = (TextView) view.findViewById(R.id.lable_seconds);
        txtDontShake = (TextView) view.findViewById(R.id.txtDontShake);
        label7 = (TextView) view.findViewById(R.id.label7);
        txt_measurements_complete = (TextView) view.findViewById(R.id.txt_measurements_complete);
        progressBar = (ProgressBar) view.findViewById(R.id.glucose_progressBar);
        progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        horizontal_progress = (HorizontalDottedProgress) view.findViewById(R.id.horizontal_progress);
        horizontal_progress.setVisibility(View.GONE);
        relProgress = (RelativeLayout) view.findViewById(R.id.relProgress);
        relProgress.setVisibility(View.GONE);
        relError = (RelativeLayout) view.findViewById(R.id.relError);

        relError.setVisibility(View.GONE);
        belowcontent = (RelativeLayout) view.findViewById(R.id.belowcontent);
        belowcontent.setVisibility(View.GONE);


        GlobalData.isMainFragment = false;

        // Fonts are applied only after the views are bound, because FontHelper receives the view
        // references directly.
        FontHelper.setFont(MyApplication.sRegular, label7, txt_measurements_in_progress, lable_seconds, txtDontShake, txt_measurements_complete);
        FontHelper.setFont(MyApplication.sLight, measurement_progress_time);

        FragmentGlucoseMeasure.view = view;
        this.inflater = inflater;
        // Opens on the meal selection panel and sets the default activity title through
        // showLayout.
        showLayout(prescription_lay);

        // The handlers are recreated with each view, so the static references point at handlers on
        // the current main looper. onDestroyView clears extenseHandler and handler together with
        // mHandler.
        extenseHandler = new Handler();
        handler = new Handler();
        glucose_handler = new Handler();

        // Shows the starting value, for example "25", before any countdown runs.
        measurement_progress_time.setText((truesecond < 10 ? "0" + truesecond : truesecond) + "");

        mHandler = new Handler();
        // Reachability poll: the first run comes 3000 ms after the view is created, then one every
        // 3000 ms, whatever the result. NetworkTask changes the screen only while
        // Constant.ISMEASURE is set.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new NetworkTask().execute("");
                } catch (Exception e) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
                }


                mHandler.postDelayed(this, delay);
            }
        }, delay);

        Bundle arguments = this.getArguments();
        // Without arguments, both statics keep whatever an earlier instance stored. isHealths is
        // sent as the isHealth field of the upload.
        if (arguments != null) {
            calibrationValues = arguments.getString("calibrationValue");
            isHealths = arguments.getInt("isHealth");
        }


        initMeasurements();
        // Must come before onResume, which calls startLocationUpdates on the mSettingsClient
        // created in init.
        init();

        // Result-panel views. getGlucoseResult2, getGlucoResult and readCalibration fill them
        // after the upload.
        date_time = (TextView) view.findViewById(R.id.date_time);
        txt_level = (TextView) view.findViewById(R.id.txt_level);
        lbl_measurement_taken = (TextView) view.findViewById(R.id.lbl_measurement_taken);
        daily_trend = (TextView) view.findViewById(R.id.daily_trend);
        txt_mmol = (TextView) view.findViewById(R.id.txt_mmol);
        txt_mgdl = (TextView) view.findViewById(R.id.txt_mgdl);
        glucoseMeter = (GlucoseMeter) view.findViewById(R.id.glucose_meter);
        system_ok = (AppCompatTextView) view.findViewById(R.id.system_ok);
        system_error = (AppCompatTextView) view.findViewById(R.id.system_error);
        txt1 = (AppCompatTextView) view.findViewById(R.id.txt1);
        txt2 = (AppCompatTextView) view.findViewById(R.id.txt2);
        txtd3 = (AppCompatTextView) view.findViewById(R.id.txtd3);
        txt4 = (AppCompatTextView) view.findViewById(R.id.txt4);
        txtd5 = (AppCompatTextView) view.findViewById(R.id.txtd5);
        txt6 = (AppCompatTextView) view.findViewById(R.id.txt6);
        txtd7 = (AppCompatTextView) view.findViewById(R.id.txtd7);

        glucose_calibrate = (Button) view.findViewById(R.id.glucose_calibrate);
        btn_moreinfo_hr = (Button) view.findViewById(R.id.btn_moreinfo_hr);
        glucose_confirm_store = (Button) view.findViewById(R.id.glucose_confirm_store);
        glucose_cancel = (Button) view.findViewById(R.id.glucose_cancel);
        glucose_cancel.setVisibility(View.GONE);
        btn_try_again = (Button) view.findViewById(R.id.btn_try_again);
        txtGlucose = (AppCompatTextView) view.findViewById(R.id.txtGlucose);
        txtHand = (AppCompatTextView) view.findViewById(R.id.txtHand);
        txtOk = (AppCompatTextView) view.findViewById(R.id.txtOk);
        hr_select_button = (Regular) view.findViewById(R.id.hr_select_button);


        txtAdjusting = (AppCompatTextView) view.findViewById(R.id.txtAdjusting);
        txtAdjusting.setVisibility(View.VISIBLE);
        // Shows the selected sub-user's name when sub-accounts exist and the selection is not the
        // main user at position 0. A missing list or index throws; the exception is logged and the
        // button keeps its layout text.
        try {
            buttonAccUser = (AppCompatButton) view.findViewById(R.id.buttonAccUser);
            if (AppInstance.subAccountList.getSubaccount().size() > 0 && Constant.LIST_POSITION != 0) {
                buttonAccUser.setText(Constant.subUsers.get(Constant.LIST_POSITION));
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        resetDeviceCalibration = (AppCompatButton) view.findViewById(R.id.resetDeviceCalibration);
        buttonContinue = (AppCompatButton) view.findViewById(R.id.buttonContinue);
        // Button labels and listeners are set after binding. All of the listeners route to onClick
        // in this fragment.
        buttonContinue.setText(getActivity().getResources().getString(R.string.continues));
        buttonContinue.setOnClickListener(this);

        resetDeviceCalibration.setOnClickListener(this);

        glucose_calibrate.setOnClickListener(this);

        glucose_confirm_store.setOnClickListener(this);
        glucose_cancel.setOnClickListener(this);
        btn_try_again.setOnClickListener(this);
        btn_moreinfo_hr.setOnClickListener(this);


        FontHelper.setFont(MyApplication.sLight, measurement_progress_time, date_time, lbl_measurement_taken, txtd3, txtd5, txtd7);
        FontHelper.setFont(MyApplication.sRegular, txt_level, daily_trend, txtGlucose, txtHand, txtOk, hr_select_button, txt2, txt4, txt6, txt_mgdl, txt_mmol);
        // Bold, regular and light fonts are split by role. The buttons and status texts use bold.
        FontHelper.setFont(MyApplication.sBold, resetDeviceCalibration, txt1, btn_moreinfo_hr, glucose_calibrate, glucose_confirm_store, glucose_cancel, system_ok, buttonContinue, system_error, btn_try_again);

        return view;
    }

    // Validate spinner
    public boolean validateSpin() {
        // Returns false after a toast and opens the spinner at fault. This happens when the meal
        // type is still the placeholder, or when a type other than before meal has no timing.
        // Before meal passes without a timing. All checks compare the displayed text with string
        // resources.
        if (spinner1.getSelectedItem().equals(getResources().getString(R.string.sel_meal_type))) {
            Toast.makeText(getActivity(), getResources().getString(R.string.pl_sel_meal_type), Toast.LENGTH_LONG).show();
            spinner1.requestFocus();
            spinner1.performClick();
            return false;
        } else {
            if (spinner1.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.before_meal))) {
                return true;
            } else {
                if (spinner2.getSelectedItem().equals(getResources().getString(R.string.sel_meal_time))) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.pl_sel_meal_time), Toast.LENGTH_LONG).show();
                    spinner2.requestFocus();
                    spinner2.performClick();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the string array for the resource id and shows it through SpinnerAdapter with the
     * custom row layouts.
     */
    private void setupSpinner(LayoutInflater inflater, @ArrayRes int stringArrId, Spinner spinner) {
        String[] arr = getResources().getStringArray(stringArrId);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(inflater, getActivity(), R.layout.glucose_spinner_item_layout, arr);
        spinner.setAdapter(spinnerAdapter);
    }

    /**
     * Uses one row layout for the closed spinner and another for the dropdown, both holding a
     * TextView lbl_txt. Rows are recycled through convertView, so each call rewrites the text, and
     * for dropdown rows also the black colour.
     */
    class SpinnerAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;

        public SpinnerAdapter(LayoutInflater inflater, @NonNull Context context, int resource, String[] objects) {
            super(context, resource, objects);
            this.inflater = inflater;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // parameters; the spinner attaches it itself.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.glucose_spinner_item_layout, parent, false);

            TextView textView = (TextView) convertView.findViewById(R.id.lbl_txt);
            textView.setText(getItem(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.glucose_spinner_dropdown_item_layout, parent, false);

            TextView textView = (TextView) convertView.findViewById(R.id.lbl_txt);
            textView.setText(getItem(position));
            // Dropdown rows are forced to black text, whatever the row layout's own colour.
            textView.setTextColor(Color.BLACK);
            return convertView;
        }
    }

    /**
     * Creates the location clients and a callback that keeps the last fix and its time. It then
     * builds a high-accuracy request and a settings request that wraps it for the check in
     * startLocationUpdates. No updates are requested here.
     */
    private void init() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        mSettingsClient = LocationServices.getSettingsClient(getActivity());
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation gives the newest fix in the batch, and the time is formatted in
                // the default locale.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

            }
        };
        mRequestingLocationUpdates = false;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    private void startLocationUpdates() {
        try {
            // Set before the asynchronous check returns, so onPause removes updates even when the
            // check later fails.
            mRequestingLocationUpdates = true;
            // The listeners are tied to the activity, so they are dropped if it stops before the
            // settings task completes.
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    Log.e("Location", "All location settings are satisfied. Started location updates!");
                    // Updates are delivered on the calling thread's looper. onResume runs on the
                    // main thread, so mLocationCallback runs there as well. The permission lint is
                    // suppressed because onResume calls this only after checkPermissions succeeds.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                }
            })
                    .addOnFailureListener(getActivity(), new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // RESOLUTION_REQUIRED opens the system dialog that lets the user
                                // turn location on. SETTINGS_CHANGE_UNAVAILABLE only logs, so
                                // updates stay off.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    Log.e("Location", "Location settings are not satisfied. Attempting to upgrade location settings ");
                                    try {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sie) {
                                        Log.i("Location", "PendingIntent unable to execute request.");
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                    Log.e("Location", errorMessage);
                            }

                        }
                    });
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }
    }

    /**
     * Removes mLocationCallback from the fused client and logs once the task completes. onPause
     * calls it only when updates were requested.
     */
    public void stopLocationUpdates() {
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.e("Location->", "Location updates stopped!");
                        }
                    });
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }
    }

    /**
     * Opens this app's system details page, where the user can grant location access. onResume
     * calls it whenever the fine-location permission is missing, so each resume without the
     * permission opens the page again.
     */
    private void openSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", "com.braveto.sugartrend", null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }
    }

    /**
     * Checks only ACCESS_FINE_LOCATION. Any exception, for example when the fragment has no
     * activity, yields false.
     */
    private boolean checkPermissions() {
        boolean flag = false;
        try {
            int permissionState = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            flag = permissionState == PackageManager.PERMISSION_GRANTED;

        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }

        return flag;

    }

    /**
     * Starts location updates when the permission is held and otherwise sends the user to the
     * settings page. This happens on every resume.
     */
    @Override
    public void onResume() {
        if (checkPermissions()) {
            startLocationUpdates();
        } else {
            openSettings();
        }
        super.onResume();
    }

    /**
     * Stops updates only if startLocationUpdates has run since init.
     */
    @Override
    public void onPause() {
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
        super.onPause();
    }

    /**
     * Sends a GET with no parameters to URL. If the JSON reply has "success" equal to 1, it stores
     * "value" in glucose_level and toasts it. Malformed replies are ignored, and transport errors
     * are toasted.
     */
    private void getMeasurements() {
        new HttpGetTask(URL, new HashMap<>(), new HttpPostListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("success") == 1) {
                        glucose_level = (float) jsonObject.getDouble("value");
                        MyApplication.getInstance().showToast(glucose_level + " ");
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onError(String error) {
                MyApplication.getInstance().showToast(error);
            }
        }).exec();
    }

    /**
     * Formats the current time as a two-digit day, the full month name and 24-hour time in the
     * default locale. The result is shown in date_time when the result panel opens.
     */
    private static String getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM HH:mm");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * A sortable timestamp with seconds in the default time zone, sent as the calTime field.
     */
    private static String getDate2() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    AppCompatButton buttonAccUser;
    AppCompatButton resetDeviceCalibration;
    AppCompatButton buttonContinue;
    AppCompatButton buttonRepeatMeasurement;
    AlertDialog calibrationDialog;

    /**
     * Swaps between the main layout and the PPG preview and sets the matching title. The title is
     * skipped when the fragment has no activity, for example after it is detached.
     */
    private void showPPGLayout(boolean show) {
        MainActivityNew activity = (MainActivityNew) getActivity();
        if (show) {
            main_layout.setVisibility(View.GONE);
            layoutPPG.setVisibility(View.VISIBLE);
            if (activity != null) {
                activity.setAppTitleNew(false, getString(R.string.glucose_measure_title_check_ppg_signal));
            }
        } else {
            layoutPPG.setVisibility(View.GONE);
            main_layout.setVisibility(View.VISIBLE);
            if (activity != null) {
                activity.setAppTitleNew(false, getString(R.string.glucose_measure_title));
            }
        }
    }

    /**
     * Picks one of three panels by comparing the view's identity with the static layouts; any
     * other view leaves the screen unchanged. It reads only statics, so static code, the receiver
     * and NetworkTask can call it, but onCreateView must already have set them and mContext.
     */
    private static void showLayout(View view) {
        Activity activity;
        MainActivityNew mainActivityNew;
        // The selection panel also restores the activity's default title through the no-argument
        // setAppTitleNew.
        if (view == prescription_lay) {
            activity = (Activity) mContext;
            if (activity instanceof MainActivityNew) {
                mainActivityNew = (MainActivityNew) activity;
                if (mainActivityNew != null) {
                    mainActivityNew.setAppTitleNew();
                }
            }
            prescription_lay.setVisibility(View.VISIBLE);
            layout_measurements.setVisibility(View.GONE);
            layout_measurement_complete.setVisibility(View.GONE);
        } else if (view == layout_measurements) {
            activity = (Activity) mContext;
            if (activity instanceof MainActivityNew) {
                mainActivityNew = (MainActivityNew) activity;
                if (mainActivityNew != null) {
                    mainActivityNew.setAppTitleNew(false, mContext.getString(R.string.glucose_measure_title));
                }
            }
            // A capture starts only when the device is connected. ISMEASURE turns on NetworkTask
            // and the connection-lost handling, a new dataMain buffer replaces the previous
            // capture, the PPG arrays and Constant.count are cleared, and getPPG asks the device
            // to begin. Without a connection the panel still appears, but no capture starts.
            if (GlobalData.status_Connected) {
                try {
                    Constant.ISMEASURE = true;
                    Constant.dataMain = new byte[80014];
                    ScanBLE.getInstance(mContext);
                    ScanBLE.mPPGarray.clear();
                    ScanBLE.getInstance(mContext);
                    ScanBLE.mPPGindexes.clear();
                    Constant.count = 0;//Reset counter
                    progressStrated = false;// a capture left before its data came must not block this countdown
                    ScanBLE.getInstance(mContext).getPPG();
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            }
            // The measuring panel replaces the selection and result panels in every case. The
            // error_count branches below then decide what appears inside it.
            prescription_lay.setVisibility(View.GONE);
            layout_measurement_complete.setVisibility(View.GONE);
            layout_measurements.setVisibility(View.VISIBLE);
            layBelowSystem.setVisibility(View.VISIBLE);
            // Each error branch resets error_count to 0 straight away, so a later call without a
            // new error shows the normal waiting state.
            if (error_count == 1) {
                error_count = 0;
                relError.setVisibility(View.VISIBLE);
                txtAdjusting.setVisibility(View.GONE);
                imageSpeedometer.setVisibility(View.GONE);
                belowcontent.setVisibility(View.GONE);
                img_encrypt_data.setVisibility(View.GONE);
                relProgress.setVisibility(View.GONE);
                txtDontShake.setVisibility(View.GONE);
                img_extense_state.setVisibility(View.VISIBLE);
                img_extense_state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ble_error));
                img_extense_state2.setVisibility(View.GONE);
                txt_measurements_in_progress.setText(mContext.getResources().getString(R.string.oops));
                system_error.setVisibility(View.VISIBLE);
                system_ok.setVisibility(View.GONE);
                system_error.setText(mContext.getResources().getString(R.string.extense_con_prob));
                // Also swaps the activity's location title icon for the disabled image. Only the
                // connection error does this.
                MainActivityNew.mactivity_activity_second_title_icon_location.setImageDrawable(mContext.getResources().getDrawable(R.drawable.extense_disabled));
            } else if (error_count == 2) {
                // The internet and system errors also stop the device measurement and set
                // Constant.STOP_TIMER. The connection error skips both.
                if (GlobalData.status_Connected) {
                    ScanBLE.getInstance(mContext).stopMeasure();
                }


                Constant.STOP_TIMER = true;
                error_count = 0;
                relError.setVisibility(View.VISIBLE);
                txtAdjusting.setVisibility(View.GONE);
                imageSpeedometer.setVisibility(View.GONE);
                belowcontent.setVisibility(View.GONE);
                img_encrypt_data.setVisibility(View.GONE);
                relProgress.setVisibility(View.GONE);
                txtDontShake.setVisibility(View.GONE);
                img_extense_state.setVisibility(View.VISIBLE);
                // Each error branch differs only in its image and message: the internet error uses
                // ai_error and the system error uses system_not.
                img_extense_state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ai_error));
                img_extense_state2.setVisibility(View.GONE);
                txt_measurements_in_progress.setText(mContext.getResources().getString(R.string.oops));
                system_error.setVisibility(View.VISIBLE);
                system_ok.setVisibility(View.GONE);
                system_error.setText(mContext.getResources().getString(R.string.internet_con_prob));

            } else if (error_count == 3) {

                if (GlobalData.status_Connected) {
                    ScanBLE.getInstance(mContext).stopMeasure();
                }

                Constant.STOP_TIMER = true;
                error_count = 0;
                relError.setVisibility(View.VISIBLE);
                txtAdjusting.setVisibility(View.GONE);
                imageSpeedometer.setVisibility(View.GONE);
                belowcontent.setVisibility(View.GONE);
                img_encrypt_data.setVisibility(View.GONE);
                relProgress.setVisibility(View.GONE);
                txtDontShake.setVisibility(View.GONE);
                img_extense_state.setVisibility(View.VISIBLE);
                img_extense_state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.system_not));
                img_extense_state2.setVisibility(View.GONE);
                txt_measurements_in_progress.setText(mContext.getResources().getString(R.string.oops));
                system_error.setVisibility(View.VISIBLE);
                system_ok.setVisibility(View.GONE);
                system_error.setText(mContext.getResources().getString(R.string.system_not_working));

            } else {
                // Normal waiting state: the adjusting hint and the finger prompt show while the
                // device prepares. The countdown stays hidden until MEASUREMENT_START reaches the
                // receiver.
                error_count = 0;
                txtAdjusting.setVisibility(View.VISIBLE);
                txtDontShake.setText(mContext.getResources().getString(R.string.put_finger_in));
                system_ok.setVisibility(View.VISIBLE);
                txt_measurements_in_progress.setText(mContext.getResources().getString(R.string.measurement_progress_ecg));
                img_extense_state.setVisibility(View.VISIBLE);
                img_extense_state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.extense_ai));
                txtDontShake.setVisibility(View.VISIBLE);
                belowcontent.setVisibility(View.VISIBLE);
                relError.setVisibility(View.GONE);
                imageSpeedometer.setVisibility(View.GONE);
                system_error.setVisibility(View.GONE);
                img_extense_state2.setVisibility(View.GONE);
                // The data-transfer image is set while it is hidden, so stopProgress only has to
                // make it visible.
                img_extense_state2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.data_transfer));
            }

        } else if (view == layout_measurement_complete) {
            // Result panel. layBelowSystem is hidden too, because it belongs to the measuring
            // screen.
            try {
                prescription_lay.setVisibility(View.GONE);
                layout_measurements.setVisibility(View.GONE);
                layBelowSystem.setVisibility(View.GONE);
                layout_measurement_complete.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("Exception", e.toString(), e);
            }

        }
    }

    /**
     * Called once per capture, when MEASUREMENT_START first arrives. It hides the adjusting hint,
     * shows the countdown panel, resets truesecond to 25 and count and progress to 0, and posts
     * the first tick one second later.
     */
    public static void startProgress() {
        txtAdjusting.setVisibility(View.GONE);
        txt_measurements_in_progress.setText(mContext.getResources().getString(R.string.measurement_progress_ecg));
        img_extense_state.setVisibility(View.VISIBLE);
        img_extense_state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.extense_ai));
        txtDontShake.setVisibility(View.VISIBLE);
        txtDontShake.setText(mContext.getResources().getString(R.string.put_finger_in));
        belowcontent.setVisibility(View.GONE);
        relError.setVisibility(View.GONE);
        imageSpeedometer.setVisibility(View.GONE);
        system_error.setVisibility(View.GONE);
        img_extense_state2.setVisibility(View.GONE);
        relProgress.setVisibility(View.VISIBLE);
        relError.setVisibility(View.GONE);
        truesecond = MEASUREMENTS_TIME;
        progressVal = 0;
        count = 0;
        progressBar.setProgress(0);
        // The first tick runs one second after the reset. Until then the display keeps whatever
        // was last set.
        handler.postDelayed(progressListener, 1000);

    }


    /**
     * Called when data reception begins. It clears progressStrated and cancels every pending post
     * on handler, which ends the countdown chain. It then switches to the remove-finger prompt
     * with the encrypt and transfer images.
     */
    public static void stopProgress() {
        progressStrated = false;
        txtAdjusting.setVisibility(View.GONE);
        relProgress.setVisibility(View.GONE);
        belowcontent.setVisibility(View.VISIBLE);
        img_encrypt_data.setVisibility(View.VISIBLE);
        img_encrypt_data.setImageDrawable(mContext.getResources().getDrawable(R.drawable.extense_encrypt_data));
        relError.setVisibility(View.GONE);
        system_ok.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        progressBar.setProgress(0);
        img_extense_state.setVisibility(View.GONE);
        txtDontShake.setText(mContext.getResources().getString(R.string.remove_finger_in));
        img_extense_state2.setVisibility(View.VISIBLE);

    }


    /**
     * Dispatches on the view id; each listener set in onCreateView routes here.
     */
    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.buttonRepeatMeasurement) {
            // Clearing shown lets a later device connection open the measuring panel again.
            shown = false;
            showPPGLayout(false);
            startRepatMeasurement();
        } else if (v.getId() == R.id.buttonProceedToResult) {
            // Clearing CONTINUE and ISMEASURE stops NetworkTask and the connection-lost branch
            // from redrawing the measuring panel over the result. The receiver is unregistered, so
            // device broadcasts are ignored until a repeat registers a new one.
            shown = false;
            showPPGLayout(false);
            Constant.CONTINUE = false;
            Constant.ISMEASURE = false;
            showLayout(layout_measurement_complete);
            date_time.setText(getDate());
            calculateGlucose();
            try {
                mContext.unregisterReceiver(measurementReceiver);
            } catch (Exception e) {
                Log.e("Exception", e.toString(), e);
            }
        } else if (v.getId() == R.id.glucose_cancel) {
            // Sends the same upload again. calculateGlucose makes this button visible after
            // failures and hides it after a success.
            calculateGlucose();
        } else if (v.getId() == R.id.resetDeviceCalibration) {
            showCalibrationDialog();
        } else if (v.getId() == R.id.buttonContinue) {
            if (!validateSpin()) {
                return;
            } else {
                // The lowercased meal type becomes Constant.MEAL_TYPE for the upload, and a
                // successful upload clears it.
                String mealName = spinner1.getSelectedItem().toString().toLowerCase();
                String timer = spinner2.getSelectedItem().toString();
                int minutes = 0;

                // Before meal maps to 480 minutes. Otherwise the chosen timing's index k in the
                // array, from 1 to 16, maps to 30 × k minutes: index 3 gives 90 and index 16 gives
                // 480. Index 0 is the placeholder, which validateSpin rejects. An unmatched string
                // leaves 0.
                if (spinner1.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.before_meal))) {
                    minutes = 480;
                } else {
                    if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[1])) {
                        minutes = 30;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[2])) {
                        minutes = 60;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[3])) {
                        minutes = 90;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[4])) {
                        minutes = 120;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[5])) {
                        minutes = 150;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[6])) {
                        minutes = 180;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[7])) {
                        minutes = 210;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[8])) {
                        minutes = 240;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[9])) {
                        minutes = 270;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[10])) {
                        minutes = 300;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[11])) {
                        minutes = 330;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[12])) {
                        minutes = 360;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[13])) {
                        minutes = 390;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[14])) {
                        minutes = 420;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[15])) {
                        minutes = 450;
                    } else if (timer.equalsIgnoreCase(getActivity().getResources().getStringArray(R.array.glucose_measurements_taken_2)[16])) {
                        minutes = 480;
                    }
                }

                Constant.MEAL_TYPE = mealName;
                // Stored as text in the static DetailMealTime, which calculateGlucose sends as
                // detailMealTime.
                DetailMealTime = String.valueOf(minutes);

                Constant.STOP_TIMER = false;

                // Measuring needs both network and a connected device. Without the device, the
                // user is asked to reconnect and a rescan loop runs every 3000 ms.
                if (HttpNetworkAccess.isNetworkAvailableIntime(getActivity())) {
                    if (GlobalData.status_Connected) {
                        showLayout(layout_measurements);
                    } else {
                        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.extense_reconnect), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        final MainActivityNew mainActivityNew = new MainActivityNew();
                        MainActivityNew.setBT();

                        // Keep scanning while Bluetooth is on and the device is not connected yet
                        extenseHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The loop ends when Bluetooth is off or a device connects.
                                // removeCallbacksAndMessages(null) also drops anything else queued
                                // on extenseHandler. Scan failures are ignored and retried on the
                                // next run.
                                if (MainActivityNew.btAdapter.getState() != BluetoothAdapter.STATE_OFF && !GlobalData.status_Connected) {
                                    try {
                                        mainActivityNew.scan();
                                        Log.e("Still", "==Scanning");

                                    } catch (Exception ignore) {
                                    }
                                    extenseHandler.postDelayed(this, delay);
                                } else {
                                    extenseHandler.removeCallbacksAndMessages(null);
                                    Log.e("Stopped", "==Scanning");
                                }
                            }
                        }, delay);

                    }

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.btn_try_again) {
            // Try again first requires network. With a connected device it clears error_count and
            // reopens the measuring panel. Otherwise scanning starts and the scan popup opens,
            // with this fragment as the device listener and the dismiss listener.
            shown = false;
            Constant.STOP_TIMER = false;
            if (HttpNetworkAccess.isNetworkAvailableIntime(getActivity())) {
                if (GlobalData.status_Connected) {
                    error_count = 0;
                    showLayout(layout_measurements);
                } else {

                    MainActivityNew.setBT();
                    if (!GlobalData.status_Connected) {
                        MainActivityNew mainActivity = (MainActivityNew) getActivity();
                        mainActivity.startScanning();


                        // Kept static so that onLedeviceFound, which is static, can pass scan
                        // results to the open popup.
                        window = new BleScanPopupWindow();
                        PopupWindow popup = window.show(mainActivity, getView(), this, this);
                        View container;

                        // The popup's window parameters belong to an ancestor of its content view:
                        // the grandparent above API 22 and the parent otherwise. Updating those
                        // parameters through the WindowManager with FLAG_DIM_BEHIND and a dim
                        // amount of 0.75 dims the screen behind the popup.
                        if (Build.VERSION.SDK_INT > 22) {
                            container = (View) popup.getContentView().getParent().getParent();
                        } else {
                            container = (View) popup.getContentView().getParent();
                        }
                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();

                        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        params.dimAmount = 0.75f;
                        wm.updateViewLayout(container, params);

                    }

                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.glucose_confirm_store) {
            try {


                // A sub-user named "Guest User" cannot open the chart. Anyone else, or a missing
                // sub-user list, moves on to GlucoseChartFragment. An index outside the list
                // throws, and the exception is only logged.
                if (Constant.subUsers != null) {
                    if (Constant.subUsers.get(Constant.LIST_POSITION).equalsIgnoreCase("Guest User")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.exceptGuestUser), Toast.LENGTH_LONG).show();
                    } else {
                        //Open GlucoseChartFragment
                        GlucoseChartFragment glucoseChartFragment = new GlucoseChartFragment();
                        MainActivityNew activity = (MainActivityNew) getActivity();
                        GlobalData.isMain = false;
                        activity.switchConent(glucoseChartFragment, false, getResources().getString(R.string.app_name));
                        activity.setAppTitleNew(false, getResources().getString(R.string.app_name));
                    }
                } else {
                    //Open GlucoseChartFragment
                    GlucoseChartFragment glucoseChartFragment = new GlucoseChartFragment();
                    MainActivityNew activity = (MainActivityNew) getActivity();
                    GlobalData.isMain = false;
                    activity.switchConent(glucoseChartFragment, false, getResources().getString(R.string.app_name));
                    activity.setAppTitleNew(false, getResources().getString(R.string.app_name));
                }

            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        } else if (v.getId() == R.id.glucose_calibrate) {
            // Clears shown and opens the health mode calibration screen in place of this fragment.
            shown = false;
            HealthModeCalibrationFragment healthModeCalibrationFragment = new HealthModeCalibrationFragment();
            MainActivityNew activity = (MainActivityNew) getActivity();
            GlobalData.isMain = false;
            activity.switchConent(healthModeCalibrationFragment, false, getResources().getString(R.string.health_mode_calibration));
            activity.setAppTitleNew(false, getResources().getString(R.string.health_mode_calibration));
        } else if (v.getId() == R.id.btn_moreinfo_hr) {
            MoreInfoFragment moreInfoFragment = new MoreInfoFragment();
            MainActivityNew activity = (MainActivityNew) getActivity();
            GlobalData.isMain = false;
            Bundle bundle = new Bundle();

            // The origin "Measurement" is passed both as a bundle argument and through
            // Constant.FROM before the info screen opens.
            Constant.FROM = "Measurement";
            bundle.putString("from", "Measurement");
            moreInfoFragment.setArguments(bundle);
            activity.switchConent(moreInfoFragment, false, getResources().getString(R.string.more_info));
            activity.setAppTitleNew(false, getResources().getString(R.string.more_info));
        } else if (v.getId() == R.id.glucose_measurements_taken_1) {
            spinner1.performClick();
        }
    }

    private void startRepatMeasurement() {
        // Resets the countdown display to 25 and the counters, and shows the cancel button. Only
        // when connected does it re-register the receiver and reopen the measuring panel, which
        // restarts the capture; when disconnected only the display resets.
        txtAdjusting.setVisibility(View.VISIBLE);
        relProgress.setVisibility(View.GONE);
        img_encrypt_data.setVisibility(View.GONE);
        truesecond = MEASUREMENTS_TIME;
        measurement_progress_time.setText((truesecond < 10 ? "0" + truesecond : truesecond) + "");
        progressVal = 0;
        count = 0;
        progressBar.setProgress(0);
        glucose_cancel.setVisibility(View.VISIBLE);
        if (GlobalData.status_Connected) {
            try {
                // Proceeding to the result unregisters the receiver, so a repeat must register a
                // fresh one before the measuring screen waits for broadcasts; one still registered,
                // as on a repeat from the signal screen, is unregistered first. Nothing is
                // registered while the device is disconnected.
                try {
                    mContext.unregisterReceiver(measurementReceiver);
                } catch (Exception e) {
                    Log.e("Exception", e.toString(), e);
                }
                measurementReceiver = new MeasurementReceiver();
                intentFilter = new IntentFilter();
                intentFilter.addAction(BROADCAST_ACTION_MESURMENT_START);
                intentFilter.addAction(BROADCAST_ACTION_DATA_RECEIVE_START);
                intentFilter.addAction(BROADCAST_DATA_UPLOADED);
                intentFilter.addAction(BROADCAST_DATA_NOT_UPLOADED);
                intentFilter.addAction("BLE_CONNECTION_LOST");
                intentFilter.addAction(BROADCAST_EXIT_MEASUREMENT);
                intentFilter.addAction("BYTE_VALUE");
                mContext.registerReceiver(measurementReceiver, intentFilter);
                // Registration comes before showLayout, so broadcasts from the capture that
                // showLayout starts are received.
                showLayout(layout_measurements);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }
    }

    private void onMeasurementComplete() {
        // Resets the countdown and starts a new tick chain one second later. Unlike startProgress,
        // it changes no prompt text.
        relProgress.setVisibility(View.GONE);
        img_encrypt_data.setVisibility(View.GONE);
        truesecond = MEASUREMENTS_TIME;
        progressVal = 0;
        count = 0;
        progressBar.setProgress(0);
        handler.postDelayed(progressListener, 1000);

    }

    /**
     * Resolves the account id, builds a multipart form and enqueues it. The form holds the PPG
     * file, meal data, location, app and firmware versions and the sensor parameters. A success
     * stores the returned measureId as "Glucose_ID" and calls getGlucoseResult2. Every failure
     * path clears "Glucose_ID" and dismisses the dialog. All of them leave the cancel button
     * visible for a retry, except the error_code -1 reply, which asks for a repeat instead.
     */
    public void calculateGlucose() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        try {
            String _sonId = "";

            // Position 0 of Constant.LIST_POSITION is the main user, whose id comes from
            // preferences. A position p above 0 selects sub-account p - 1, so position 2 sends the
            // id of the second sub-account.
            if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                if (Constant.LIST_POSITION == 0) {
                    _sonId = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                    isSubUser = false;
                } else {
                    _sonId = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
                    isSubUser = true;
                }

            } else {
                _sonId = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                isSubUser = false;
            }

            // An empty id or "0" stops before any request. PrefUtils is read with "" as the
            // default, so a missing id ends up here.
            if (_sonId.equalsIgnoreCase("") || _sonId.equalsIgnoreCase("0") || _sonId == null) {
                glucose_cancel.setVisibility(View.VISIBLE);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                PrefUtils.setString(mContext, "Glucose_ID", "");
                Toast.makeText(mContext, mContext.getResources().getString(R.string.no_response_from_server), Toast.LENGTH_LONG).show();
            } else {
                RetroJson retrofitObject = RetrofitObjectSugar.getInstance().create(RetroJson.class);

                // The PPG capture is read from this file on external storage. When present, it is
                // sent as "PPGfile"; otherwise an empty part with an empty file name keeps the
                // field in the form.
                String fileName = Environment.getExternalStorageDirectory() + "/SugarTrend/PPgArray.bin";
                File file = new File(fileName);
                try {
                    if (file.exists()) {
                        requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                MultipartBody.Part fileToUpload = null;
                if (requestFile != null) {
                    fileToUpload = MultipartBody.Part.createFormData("PPGfile", file.getName(), requestFile);
                } else {
                    fileToUpload = MultipartBody.Part.createFormData("PPGfile", "", RequestBody.create(MediaType.parse("multipart/form-data"), ""));
                }

                // The text fields are plain-text parts. devicePPGData, deviceId, fingerPrint1,
                // fasting and hba1c are sent empty.
                RequestBody sonid = RequestBody.create(MediaType.parse("text/plain"), _sonId);
                RequestBody calTime = RequestBody.create(MediaType.parse("text/plain"), getDate2());
                RequestBody calibrationValue = RequestBody.create(MediaType.parse("text/plain"), calibrationValues);
                RequestBody calibrationLevel = RequestBody.create(MediaType.parse("text/plain"), calibrationLevels);
                RequestBody detailMealTime = RequestBody.create(MediaType.parse("text/plain"), DetailMealTime);
                RequestBody mealType = RequestBody.create(MediaType.parse("text/plain"), Constant.MEAL_TYPE);
                RequestBody isHealth = RequestBody.create(MediaType.parse("text/plain"), isHealths + "");
                RequestBody devicePPGData = RequestBody.create(MediaType.parse("text/plain"), "");
                RequestBody deviceId = RequestBody.create(MediaType.parse("text/plain"), "");
                int vercode = 0;
                String lat = "", lng = "", appVersion = "";
                // The version code becomes appVersion, and coordinates are added only once a
                // location fix exists. If the package lookup throws, the location lines are
                // skipped, so appVersion, lat and lng all stay empty.
                try {
                    PackageManager pm = getActivity().getPackageManager();
                    PackageInfo pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                    vercode = pInfo.versionCode;
                    appVersion = String.valueOf(vercode);
                    if (mCurrentLocation != null) {
                        lat = String.valueOf(mCurrentLocation.getLatitude());
                        lng = String.valueOf(mCurrentLocation.getLongitude());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String fingerPrint = "";
                RequestBody longitude1 = RequestBody.create(MediaType.parse("text/plain"), lng);
                RequestBody latitude1 = RequestBody.create(MediaType.parse("text/plain"), lat);

                RequestBody fingerPrint1 = RequestBody.create(MediaType.parse("text/plain"), fingerPrint);
                // Constant.DEVICE_MAC_ID identifies the connected device in the form.
                RequestBody macAddress = RequestBody.create(MediaType.parse("text/plain"), Constant.DEVICE_MAC_ID);
                RequestBody fasting = RequestBody.create(MediaType.parse("text/plain"), "");
                RequestBody hba1c = RequestBody.create(MediaType.parse("text/plain"), "");

                // The final field carries sensorParams, the sensor parameters captured by
                // onSensorParams in this fragment. It is sent empty when none have arrived.
                Call<JsonObject> call = retrofitObject.calculateGlucose(
                        sonid,
                        calTime,
                        fileToUpload,
                        calibrationValue,
                        calibrationLevel,
                        detailMealTime,
                        mealType,
                        isHealth,
                        devicePPGData,
                        deviceId,
                        longitude1,
                        latitude1,
                        fingerPrint1,
                        macAddress,
                        fasting,
                        hba1c,
                        isSubUser,
                        appVersion,
                        RequestBody.create(MediaType.parse("text/plain"), UpdateFragment.verConvert(Constant.FIRMWARE_VERSION)),
                        0,
                        11,
                        1,
                        RequestBody.create(MediaType.parse("text/plain"), sensorParams == null ? "" : sensorParams));
                // On Android, Retrofit delivers these callbacks on the main thread, so the views
                // are updated directly. A success logs the body, clears MEAL_TYPE and stores the
                // measureId. Unless the reply carries subscriptionLimitExpired, it then fetches
                // the result at once.
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            if (response.isSuccessful()) {
                                LoggingManager.getSugarMeasureInstance().log(response.body().toString());
                                Constant.MEAL_TYPE = "";
                                if (response.body() != null) {
                                    glucose_cancel.setVisibility(View.GONE);
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    Toast.makeText(mContext, jsonObject.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    PrefUtils.setString(mContext, "Glucose_ID", data.getString("measureId"));
                                    // Only the presence of subscriptionLimitExpired is checked;
                                    // its value does not matter.
                                    if (!jsonObject.has("subscriptionLimitExpired")) {
                                        getGlucoseResult2();
                                    }
                                }
                            } else {
                                // An error reply with error_code -1 hides the cancel button and
                                // offers a repeat measurement. Other error replies toast their
                                // uiMessage. "Glucose_ID" is cleared in both cases, so no outdated
                                // id reaches getGlucoseResult2.
                                if (String.valueOf(response.errorBody()) != null) {
                                    glucose_cancel.setVisibility(View.VISIBLE);
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    PrefUtils.setString(mContext, "Glucose_ID", "");
                                    String errorStr = response.errorBody().string();
                                    LoggingManager.getSugarMeasureInstance().log(errorStr);
                                    JSONObject jsonObject = new JSONObject(errorStr);
                                    if (jsonObject.has("error_code") && jsonObject.getInt("error_code") == -1) {
                                        glucose_cancel.setVisibility(View.GONE);
                                        //Show user repeat measurement popup
                                        repeatMeasurement();
                                    } else
                                        Toast.makeText(mContext, jsonObject.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // A reply that cannot be parsed, such as one without "data" or
                            // "measureId", is handled like a failure.
                            glucose_cancel.setVisibility(View.VISIBLE);
                            PrefUtils.setString(mContext, "Glucose_ID", "");
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            e.printStackTrace();
                            LoggingManager.getSugarMeasureInstance().log(e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                        // Transport failures, such as no connection or a timeout, leave the cancel
                        // button visible for a retry.
                        glucose_cancel.setVisibility(View.VISIBLE);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        PrefUtils.setString(mContext, "Glucose_ID", "");
                        Log.e("Error", t.toString());
                        LoggingManager.getSugarMeasureInstance().log(t.toString());
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.no_response_from_server), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions while building the request, for example from a missing sub-account list,
            // end here before anything is sent.
            glucose_cancel.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Log.e("Measure-->", e.toString(), e);
            PrefUtils.setString(mContext, "Glucose_ID", "");
            Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
            LoggingManager.getSugarMeasureInstance().log(e.toString());
        }
    }

    /**
     * Created in onCreateView, so the methods that show it must run after that.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only by getMeasurements.
     */
    String URL = "http://192.168.11.7:8080/result";
    String imagePath;

    /**
     * Returns the device's Settings.Secure ANDROID_ID value.
     */
    private static String getIMEI(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform charset, two characters
     * per byte, so the 16-byte digest gives 32 characters. Any failure returns "".
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0 to 255, and the loop pads short
                // results: 10 gives "a" and then "0a", while -1 gives "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An inner class, so it reaches this fragment's fields. Besides broadcasts, it receives
     * PPGProcessing results through ICallback. Those results are posted to handler so the toast
     * and the graph change on the main thread.
     */
    public class MeasurementReceiver extends BroadcastReceiver implements ICallback {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                if (action.equals(BROADCAST_ACTION_MESURMENT_START)) {
                    // Repeated start broadcasts during one capture start only one countdown,
                    // because progressStrated is checked first.
                    if (!progressStrated) {
                        progressStrated = true;
                        startProgress();
                    }
                } else if (action.equals(BROADCAST_ACTION_DATA_RECEIVE_START)) {
                    stopProgress();
                    progress_bar.setVisibility(View.VISIBLE);
                } else if (action.equals(BROADCAST_DATA_UPLOADED)) {
                    progress_bar.setVisibility(View.GONE);
                    if (GlobalData.status_Connected) {
                        ScanBLE.getInstance(getActivity()).stopMeasure();
                    }
                    showPPGLayout(true);

                    // The last argument is true only while no sensor parameters are stored under
                    // MainActivityNew.sensor_params_key().
                    new PPGProcessing(this, null, TextUtils.isEmpty(PrefUtils.getString(MyApplication.getInstance(), MainActivityNew.sensor_params_key(), ""))).start();
                    Constant.ISMEASURE = false;
                    ScanBLE.getInstance(getActivity()).getFirmwareVersion();
                } else if (action.equals(BROADCAST_DATA_NOT_UPLOADED)) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                    repeatMeasurement();
                } else if (action.equals("BLE_CONNECTION_LOST")) {
                    // A connection loss matters only while ISMEASURE is set; it then redraws the
                    // measuring panel with the connection error.
                    if (Constant.ISMEASURE) {
                        error_count = 1;
                        showLayout(layout_measurements);
                    }
                } else if (action.equals(BROADCAST_EXIT_MEASUREMENT)) {
                    // The device ended the measurement, so the indexes and the counter are cleared
                    // and the meal selection panel returns.
                    ScanBLE.getInstance(mContext);
                    ScanBLE.mPPGindexes.clear();
                    Constant.count = 0;//Reset counter
                    showLayout(prescription_lay);
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString(), e);
            }
        }

        @Override
        public void onError(String message) {
            // Only a toast is shown. The preview stays empty, and the user can still proceed or
            // repeat.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Unable to draw ppg", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onReady(float[] ppg, float[] ecg1, float[] ecg2, float[] ecg3, float[] ecg4, float[] ecg5, float[] ecg6, float[] LED1550_DCval, float[] LED1550_ACval, float heartRate, float lf, float hf) {
            // Only the LED1550 AC series is drawn, in green, on the preview graph. The plot
            // replaces any earlier one, so after a repeat only the latest capture shows.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    plot(graphView, LED1550_DCval, LED1550_ACval, Color.GREEN);
                }
            });


        }

        @Override
        public void onSensorParams(byte[] params) {
            // Builds a comma list by stripping the brackets from Arrays.toString: the bytes {1,
            // -2} give "[1, -2]" and then "1, -2". The text goes to sensorParams for the upload
            // and to preferences, so later DATA_UPLOADED broadcasts pass false to PPGProcessing.
            paramsText = Arrays.toString(params);
            paramsText = paramsText.replaceFirst("\\[", "");
            paramsText = paramsText.replace("]", "");
            sensorParams = paramsText;
            PrefUtils.setString(MyApplication.getInstance(), MainActivityNew.sensor_params_key(), paramsText);
        }

        /**
         * Verbose log helpers for PPG processing values.
         */
        private void log(String str, float[] data) {
            Log.v("PPG-Processing", str + " = " + Arrays.toString(data));
        }

        private void log(String str, float val) {
            Log.v("PPG-Processing", str + " = " + val);
        }

        private void plot(GraphView graph, float[] dc, float[] ac, int color) {
            // Removes earlier series first and draws only ac; the axis label text size and
            // vertical label width are both set to 18.
            graph.removeAllSeries();
            graph.addSeries(series(ac, color));
            graph.getGridLabelRenderer().setTextSize(18f);
            graph.getGridLabelRenderer().setLabelVerticalWidth(18);
        }

        private LineGraphSeries<DataPoint> series(float[] data, int color) {
            // Each sample becomes a point at its index: {0.5, 0.7} gives (0, 0.5) and (1, 0.7). An
            // empty array gives an empty series.
            DataPoint[] dp = new DataPoint[data.length];
            for (int i = 0; i < data.length; i++) {
                dp[i] = new DataPoint(i, data[i]);
            }
            LineGraphSeries<DataPoint> series = new LineGraphSeries<>(dp);
            series.setColor(color);
            series.setThickness(3);
            return series;
        }

    }

    /**
     * Shown when the server replies with error_code -1, when numericOutput is negative, or when
     * DATA_NOT_UPLOADED arrives. OK runs startRepatMeasurement, and the dialog is kept in
     * dialogWrongPPG.
     */
    private void repeatMeasurement() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.user_must_repeat_measurement));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startRepatMeasurement();
            }
        });
        dialogWrongPPG = builder.create();
        dialogWrongPPG.show();
    }

    /**
     * Maps a four-digit firmware code to a dotted version: "0105" gives "1.5" and "0200" gives
     * "2". Any other code returns "". A null code throws inside the try, so it also returns "".
     */
    private String verConvert(String version) {
        try {


            if (version.equalsIgnoreCase("0101")) {
                return "1.1";
            } else if (version.equalsIgnoreCase("0102")) {
                return "1.2";
            } else if (version.equalsIgnoreCase("0103")) {
                return "1.3";
            } else if (version.equalsIgnoreCase("0104")) {
                return "1.4";
            } else if (version.equalsIgnoreCase("0105")) {
                return "1.5";
            } else if (version.equalsIgnoreCase("0106")) {
                return "1.6";
            } else if (version.equalsIgnoreCase("0107")) {
                return "1.7";
            } else if (version.equalsIgnoreCase("0108")) {
                return "1.8";
            } else if (version.equalsIgnoreCase("0109")) {
                return "1.9";
            } else if (version.equalsIgnoreCase("0200")) {
                return "2";
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }

        return "";
    }

    /**
     * Offers to restart the capture. When connected, Continue clears the PPG indexes and counter,
     * returns to meal selection with the "don't shake" prompt and resets the countdown values.
     * When not connected it only closes the dialog, and Cancel just closes it.
     */
    private void showCalibrationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(getActivity().getResources().getString(R.string.If_you_trying_new));
        builder.setPositiveButton(R.string.continues, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (GlobalData.status_Connected) {
                    try {
                        ScanBLE.getInstance(mContext);
                        ScanBLE.mPPGindexes.clear();
                        Constant.count = 0;//Reset counter
                        showPPGLayout(false);
                        showLayout(prescription_lay);
                        txtAdjusting.setVisibility(View.VISIBLE);
                        txtDontShake.setText(getResources().getString(R.string.dont_shake));
                        img_encrypt_data.setVisibility(View.GONE);
                        truesecond = MEASUREMENTS_TIME;
                        progressVal = 0;
                        count = 0;//Reset counter
                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                }
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        calibrationDialog = builder.create();
        calibrationDialog.show();
    }

    /**
     * Unregisters the receiver, catching a second unregister, then clears ISMEASURE and stops the
     * poll, the rescan loop and the countdown. It stops the device measurement if connected and
     * sets STOP_TIMER. shown is reset, so a new view can open the measuring panel again.
     */
    @Override
    public void onDestroyView() {
        try {
            mContext.unregisterReceiver(measurementReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }
        try {

            shown = false;
            MainActivityNew mainActivityNew = new MainActivityNew();
            Constant.ISMEASURE = false;
            mHandler.removeCallbacksAndMessages(null);
            extenseHandler.removeCallbacksAndMessages(null);
            handler.removeCallbacksAndMessages(null);
            if (GlobalData.status_Connected) {
                ScanBLE.getInstance(getActivity()).stopMeasure();
            }

            Constant.STOP_TIMER = true;

        } catch (Exception e) {

            Log.e("Exception", e.toString());
        }
        super.onDestroyView();
    }

    /**
     * Fetches the result as a GlucoReport for the current account and the stored "Glucose_ID", and
     * only when there is network. On success it labels the level and sets the meter after 200 ms.
     * If setLevel returns false, it tries once more after another 200 ms.
     */
    public void getGlucoResult() {
        if (HttpNetworkAccess.isNetworkAvailableIntime(getActivity())) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            try {
                String sonid = "";
                boolean isSubAccount = false;

                if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                    if (Constant.LIST_POSITION == 0) {
                        sonid = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                    } else {
                        sonid = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
                        isSubAccount = true;
                    }

                } else {
                    sonid = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                }

                String glucoseId = PrefUtils.getString(mContext, "Glucose_ID", "");
                // Both the account id and a "Glucose_ID" from a successful upload are required.
                if (sonid.equalsIgnoreCase("") || sonid.equalsIgnoreCase("0") || sonid == null || glucoseId.equalsIgnoreCase("") || glucoseId == null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                } else {
                    RetroJson retrofitObject = RetrofitObjectSugar.getInstance().create(RetroJson.class);
                    Call<GlucoReport> call = retrofitObject.getGlucoResult(sonid, glucoseId, isSubAccount);
                    call.enqueue(new Callback<GlucoReport>() {
                        @Override
                        public void onResponse(Call<GlucoReport> call, Response<GlucoReport> response) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            try {
                                if (response.isSuccessful()) {
                                    LoggingManager.getSugarBleInstance().log(response.body().toString());
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    Toast.makeText(mContext, jsonObject.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                                    if (!jsonObject.has("subscriptionLimitExpired")) {
                                        AppInstance.glucoReport = response.body();
                                        if (AppInstance.glucoReport.getData() != null) {
                                            // The report's first data entry supplies the value,
                                            // truncated to an int for the label and the meter.
                                            txt_level.setText(glucoseMeter.getLabel(AppInstance.glucoReport.getData().get(0).getNumericOutput().intValue()));
                                            glucose_handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!glucoseMeter.setLevel(AppInstance.glucoReport.getData().get(0).getNumericOutput().intValue())) {
                                                        glucose_handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                glucoseMeter.setLevel(AppInstance.glucoReport.getData().get(0).getNumericOutput().intValue());
                                                            }
                                                        }, 200);
                                                    } else {
                                                        glucoseMeter.setLevel(AppInstance.glucoReport.getData().get(0).getNumericOutput().intValue());
                                                    }
                                                }
                                            }, 200);
                                        }
                                    }
                                } else {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    Toast.makeText(mContext, jObjError.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<GlucoReport> call, Throwable t) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            t.printStackTrace();
                        }
                    });

                }

            } catch (Throwable e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(mContext, mContext.getResources().getString(R.string.text_toast_loginnocnn), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set by onConnectClick once it opens the measuring panel. The navigation buttons and
     * onDestroyView clear it, so the next connection can open the panel again.
     */
    boolean shown = false;
    /**
     * Delays meter updates in 200 ms steps; it is created with the view on the main thread.
     */
    static Handler glucose_handler;

    /**
     * Fetches the result of the last upload, using the same account choice as calculateGlucose and
     * the stored "Glucose_ID". A numericOutput below 0 asks for a repeat. A value of 0 shows a
     * details message and clears "Glucose_ID". A value above 0 refreshes the calibration counts,
     * shows the mg/dL and mmol/L texts, and sets the meter label and needle. With no id, nothing
     * is sent and nothing is shown.
     */
    public void getGlucoseResult2() {
        String sonid = "";
        boolean isSubAccount = false;
        try {


            if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                if (Constant.LIST_POSITION != 0) {
                    isSubAccount = true;
                    sonid = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
                } else {
                    sonid = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                    isSubAccount = false;
                }

            } else {
                sonid = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                isSubAccount = false;
            }

            String glucoseId = PrefUtils.getString(mContext, "Glucose_ID", "");
            if (!sonid.equalsIgnoreCase("") && !sonid.equalsIgnoreCase("0") && sonid != null && !glucoseId.equalsIgnoreCase("") && glucoseId != null) {
                RetroJson retrofitObject = RetrofitObjectSugar.getInstance().create(RetroJson.class);
                Call<JsonObject> call = retrofitObject.getGlucoResult2(sonid, glucoseId, isSubAccount);
                call.enqueue(new Callback<JsonObject>() {
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            // Goes on only when Retrofit produced a body or an error body.
                            if (response.body() != null || response.errorBody() != null) {

                                if (response.isSuccessful()) {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    LoggingManager.getSugarMeasureInstance().log(response.body().toString());
                                    if (jsonObject.has("subscriptionLimitExpired")) {
                                        Toast.makeText(getActivity(), jsonObject.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // getJSONArray and getJSONObject(0) throw on a missing
                                        // "data" or an empty array. The catch below turns that
                                        // into a calibration refresh and the failure toast.
                                        JSONArray dataArr = jsonObject.getJSONArray("data");
                                        if (dataArr != null) {
                                            JSONObject object = dataArr.getJSONObject(0);

                                            // For example, "-1" brings up the repeat dialog, "0"
                                            // the details message and "5.4" the result display.
                                            // The parsed value also stays in the static
                                            // NumericOutput.
                                            NumericOutput = Float.parseFloat(object.getString("numericOutput"));
                                            if (NumericOutput < 0) {
                                                glucose_cancel.setVisibility(View.GONE);
                                                repeatMeasurement();
                                            } else {
                                                if (NumericOutput == 0) {
                                                    Toast.makeText(mContext, getActivity().getString(R.string.your_details), Toast.LENGTH_LONG).show();
                                                    glucose_cancel.setVisibility(View.VISIBLE);
                                                    PrefUtils.setString(mContext, "Glucose_ID", "");
                                                } else {
                                                    readCalibration();
                                                    // Both texts show only when each field is present,
                                                    // not empty and not the string "null", which
                                                    // org.json returns for a JSON null; otherwise both
                                                    // are hidden.
                                                    if (object.getString("mgdl_result") != null && object.getString("mmoll_result") != null && !object.getString("mgdl_result").equalsIgnoreCase("null") && !object.getString("mmoll_result").equalsIgnoreCase("null") && !object.getString("mgdl_result").equalsIgnoreCase("") && !object.getString("mmoll_result").equalsIgnoreCase("")) {
                                                        txt_mgdl.setVisibility(View.VISIBLE);
                                                        txt_mmol.setVisibility(View.VISIBLE);
                                                        txt_mgdl.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.mgdl) + "  " + object.getString("mgdl_result") + "</b>"));
                                                        txt_mmol.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.mmol) + "  " + object.getString("mmoll_result") + "</b>"));
                                                    } else {
                                                        txt_mgdl.setVisibility(View.GONE);
                                                        txt_mmol.setVisibility(View.GONE);
                                                    }
                                                    txt_level.setText(glucoseMeter.getLabel(Float.parseFloat(object.getString("numericOutput"))));
                                                    glucose_handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // When setLevel returns false, it gets one more try
                                                                // 200 ms later. A true result leads to the level
                                                                // being set a second time straight away.
                                                                if (!glucoseMeter.setLevel(Float.parseFloat(object.getString("numericOutput")))) {
                                                                    glucose_handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                glucoseMeter.setLevel(Float.parseFloat(object.getString("numericOutput")));
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }, 200);
                                                                } else {
                                                                    glucoseMeter.setLevel(Float.parseFloat(object.getString("numericOutput")));
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, 200);

                                                }
                                            }
                                        }

                                    }
                                } else if (String.valueOf(response.errorBody()) != null) {
                                    // Error replies still refresh the calibration counts, then
                                    // toast a general failure followed by the server's uiMessage.
                                    readCalibration();
                                    Toast.makeText(mContext, getResources().getString(R.string.unfortunately), Toast.LENGTH_SHORT).show();
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    LoggingManager.getSugarMeasureInstance().log(response.errorBody().toString());
                                    Toast.makeText(mContext, jObjError.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // Parse errors and any exception in the success path take the same
                            // route as an error reply: a calibration refresh and the failure
                            // toast.
                            readCalibration();
                            e.printStackTrace();
                            LoggingManager.getSugarMeasureInstance().log(e.toString());
                            Toast.makeText(mContext, getResources().getString(R.string.unfortunately), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        readCalibration();
                        t.printStackTrace();
                        LoggingManager.getSugarMeasureInstance().log(t.toString());
                        Toast.makeText(mContext, getResources().getString(R.string.unfortunately), Toast.LENGTH_SHORT).show();
                    }
                });

            }

        } catch (Throwable e) {
            readCalibration();
            e.printStackTrace();
            LoggingManager.getSugarMeasureInstance().log(e.toString());
            Toast.makeText(mContext, getResources().getString(R.string.unfortunately), Toast.LENGTH_SHORT).show();
        }

    }

    AlertDialog dialogWrongPPG;

    /**
     * Fetches the main user's calibration counts and writes the low, medium and high lines. With
     * no data, or on any failure, the lines read 0. It also updates Constant.showCalibrationFlag,
     * which becomes false when no data comes back. Because it is static, any callback can call it
     * once onCreateView has set the views and mContext.
     */
    public static void readCalibration() {
        try {
            String userid = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
            // Only an id of "0" skips the request, leaving the lines as they were.
            if (!userid.equalsIgnoreCase("0")) {
                RetroJson retroInterface = RetrofitObjectSugar.getInstance().create(RetroJson.class);
                Call<ReadCalibration> retroPost = retroInterface.readCalibration(userid);
                retroPost.enqueue(new Callback<ReadCalibration>() {
                    @Override
                    public void onResponse(Call<ReadCalibration> call, Response<ReadCalibration> response) {
                        try {
                            if (response.isSuccessful()) {
                                AppInstance.readCalibration = response.body();
                                if (AppInstance.readCalibration.getData() != null) {
                                    Constant.showCalibrationFlag = AppInstance.readCalibration.getData().getShowCalibrationFlag();
                                    // Each line combines the level label, the count from the reply
                                    // and the stored-measurement text.
                                    txt2.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.low_level) + "</b>") + " " + AppInstance.readCalibration.getData().getFasten() + " " + mContext.getResources().getString(R.string.measurement_stored));
                                    txt4.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.medium_level) + "</b>") + " " + AppInstance.readCalibration.getData().getNormal() + " " + mContext.getResources().getString(R.string.measurement_stored));
                                    txt6.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.high_level) + "</b>") + " " + AppInstance.readCalibration.getData().getHigh() + " " + mContext.getResources().getString(R.string.measurement_stored));
                                } else {
                                    Constant.showCalibrationFlag = false;
                                    Toast.makeText(mContext, AppInstance.readCalibration.getUiMessage(), Toast.LENGTH_LONG).show();
                                    txt2.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.low_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                                    txt4.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.medium_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                                    txt6.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.high_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                                }
                            } else {
                                try {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    txt2.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.low_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                                    txt4.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.medium_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                                    txt6.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.high_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            txt2.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.low_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                            txt4.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.medium_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                            txt6.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.high_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ReadCalibration> call, Throwable t) {
                        txt2.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.low_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                        txt4.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.medium_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                        txt6.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.high_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
                        t.printStackTrace();
                    }


                });
            }
        } catch (Throwable e) {
            txt2.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.low_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
            txt4.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.medium_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
            txt6.setText(Html.fromHtml("<b>" + mContext.getResources().getString(R.string.high_level) + "</b>") + " 0 " + mContext.getResources().getString(R.string.measurement_stored));
            e.printStackTrace();
        }
    }

    /**
     * The last numericOutput parsed by getGlucoseResult2.
     */
    static double NumericOutput;
    static String MealTypess = "";
    /**
     * Minutes since the meal, as chosen on Continue, held as text and sent as detailMealTime.
     */
    static String DetailMealTime = "";
    /**
     * Taken from the "isHealth" argument and sent as the isHealth field.
     */
    static int isHealths;


    /**
     * Connects to the device chosen in the scan popup; the result is only logged. After 3000 ms
     * the measuring panel opens whether or not the link is up. showLayout starts a capture only if
     * GlobalData.status_Connected is true by then.
     */
    @Override
    public void onConnectClick(final DeviceItem deviceItem) {
        try {
            boolean isConnected = ScanBLE.getInstance(getActivity()).connect(deviceItem);
            LoggingManager.getSugarMeasureInstance().log("connect status = " + isConnected);
            final Handler nHand = new Handler();
            // This checks 3000 ms after a connection is requested and is posted again only until
            // shown is set, so the measuring screen opens once.
            nHand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!shown) {
                            shown = true;
                            showLayout(layout_measurements);
                            nHand.removeCallbacks(null);
                        }
                    } catch (Exception e) {
                        Log.e("Handler", e.toString(), e);
                    }
                    if (!shown) {
                        nHand.postDelayed(this, delay);
                    }
                }
            }, delay);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * When the popup closes, scanning stops on the hosting activity. A detached fragment gives a
     * null activity, and the resulting exception is caught.
     */
    @Override
    public void onDismiss() {
        MainActivityNew activity = (MainActivityNew) getActivity();
        try {
            activity.stopScanning();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }


    static BleScanPopupWindow window;

    /**
     * Static entry point for scan results, which forwards each device to the open popup. The log
     * prints true when no popup exists.
     */
    public static void onLedeviceFound(DeviceItem deviceItem) {


        LoggingManager.getSugarMeasureInstance().log("onLedeviceFound window=" + (null == window));
        if (null != window)
            window.onLedeviceFound(deviceItem);
    }

    private void initMeasurements() {
    }

    // Checks internet reachability by opening a socket to a public DNS server (or to the server setting)
    class NetworkTask extends AsyncTask<String, Void, Boolean> {

        private Exception exception;

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                Socket sock = new Socket();
                sock.connect(HttpUtil.getReachabilityAddress("8.8.8.8", 53), 1500);
                sock.close();
                return true;
            } catch (Exception e) {
                exception = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (Constant.ISMEASURE && result) {
                isOnline = true;
                if (!GlobalData.status_Connected) {
                    view_count = 0;
                    if (Constant.ISMEASURE) {
                        error_count = 1;
                        showLayout(layout_measurements);
                        progress_bar.setVisibility(View.GONE);
                    }
                } else if (Constant.ISMEASURE && view_count == 0) {
                    view_count = 1;
                    system_error.setVisibility(View.GONE);
                    system_ok.setVisibility(View.VISIBLE);
                    img_extense_state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.system_ok));
                }
            }
        }
    }

}
