/*
 * Builds the main screen, keeps the pair/measure button in step with the Bluetooth connection, and
 * routes button clicks to account management, device scanning or measurement, and reports.
 * onCreateView registers a receiver for CONNECTED and BLE_CONNECTION_LOST broadcasts, wires the
 * views and calls getData. getData fetches the sub-accounts over Retrofit and, after two 500 ms
 * delays, calls the static setAdapter to refill the sub-user spinner. State is shared through
 * static fields and the Constant, GlobalData and AppInstance holders: Constant.LIST_POSITION holds
 * the spinner choice, Constant.REPORT_ID the account id for reports, and the report and
 * measurement paths compare LIST_POSITION with the active sub-account count. onDestroyView
 * unregisters the receiver that onCreateView registered, so the two must pair up.
 */
package com.braveto.sugartrend.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.ble.DeviceItem;
import com.braveto.sugartrend.ble.ScanBLE;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.constant.IDeviceSelectListener;
import com.braveto.sugartrend.constant.SubAccountList;
import com.braveto.sugartrend.font.Regular;
import com.braveto.sugartrend.net.HttpNetworkAccess;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.EncryDecryHelper;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.LoggingManager;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObject2;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Main screen fragment: sub-user selection, account management, device pairing,
 * measurement start and reports.
 */
public class SugarMainContentFragment extends BaseFragment implements View.OnClickListener, IDeviceSelectListener, PopupWindow.OnDismissListener {

    private AppCompatTextView txtMeasurementStatus,txtExtenseStatus;


    private LinearLayout main_layout;

    /**
     * Static, so the receiver and other code reach the buttons of the most recently created view;
     * each onCreateView overwrites them.
     */
    public static AppCompatButton buttonAccManagement, buttonReport, buttonPairExtense;
    AlertDialog dialogSubscription;
    static AlertDialog dialogFirmware;
    private IntentFilter intentFilter;
    /**
     * Application context set in onCreateView; static so the static setAdapter can build its
     * adapter and read preferences, and so getData, md5 token building and receiver registration
     * share one context.
     */
    static Context mContext;
    private static ProgressDialog pDialog;
    private RadioGroup radioGroup;
    /**
     * count is the number of completed setAdapter runs; once it is above zero, the adapter's
     * getView copies each rendered position into Constant.LIST_POSITION.
     */
    private static int count, counts;
    /**
     * Last position passed to the spinner adapter's getView; setAdapter copies it into
     * LIST_POSITION after restoring the selection.
     */
    private static int nowpos;

    /**
     * rb tracks the checked radio button; it is set by the group listener and by
     * validateGlucoseType, and startMeasurements reads its label.
     */
    private RadioButton rb, radioButton1, radioButton2;

    private Regular hr_select_button, hr_select_button1;
    /**
     * Static so the static setAdapter can swap the adapter on the spinner of the current view.
     */
    private static Spinner spin_sub_user;
    public static int called = 0;
    private ButtonReceiver buttonReceiver;
    static RetrofitObject2 retrofitObject1;
    static RetrofitObjectSugar retrofitObject;
    static RetroJson retroJson;
    /**
     * retrofit and retroJson are assigned on each getData call.
     */
    static Retrofit retrofit;
    /**
     * Scan popup created on each pair click while disconnected; null until then, so devices
     * reported earlier by onLedeviceFound are dropped.
     */
    BleScanPopupWindow window;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.main());
        // The application context keeps the receiver registration and the static field from
        // holding the activity.
        mContext = getActivity().getApplicationContext();
        buttonReceiver = new ButtonReceiver();
        intentFilter = new IntentFilter();
        // ButtonReceiver changes the pair button only for CONNECTED and BLE_CONNECTION_LOST.
        intentFilter.addAction("CONNECTED");
        intentFilter.addAction("BLE_CONNECTION_LOST");
        intentFilter.addAction("BYTE_VALUE");
        // Registered on the application context until onDestroyView unregisters it.
        mContext.registerReceiver(buttonReceiver, intentFilter);
        // Cleared so no earlier account id carries over; the spinner adapter's getView sets it
        // again when it renders.
        Constant.REPORT_ID = "";
        View view = inflater.inflate(R.layout.layout_sugar_main_1, container, false);
        buttonAccManagement = (AppCompatButton) view.findViewById(R.id.buttonAccManagement);
        buttonPairExtense = (AppCompatButton) view.findViewById(R.id.buttonPairExtense);
        // Disconnected shows the grey "pair" button, connected shows the "start measurement"
        // button; onResume and ButtonReceiver apply the same two states.
        if (!GlobalData.status_Connected) {
            buttonPairExtense.setText(getResources().getString(R.string.pair_extense));
            buttonPairExtense.setBackground(getResources().getDrawable(R.drawable.grey_button));
        } else {
            buttonPairExtense.setText(getResources().getString(R.string.start_measurement));
            buttonPairExtense.setBackground(getResources().getDrawable(R.drawable.button_bg));
        }
        buttonReport = (AppCompatButton) view.findViewById(R.id.buttonReport);

        main_layout = (LinearLayout) view.findViewById(R.id.main_layout);
        spin_sub_user = (Spinner) view.findViewById(R.id.spin_sub_user);
        // Closes the activity's popup when the spinner is touched; returning false lets the
        // spinner still handle the touch and open its dropdown.
        spin_sub_user.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivityNew.popupWindow.isShowing()){
                    MainActivityNew.popupWindow.dismiss();
                }
                return false;
            }
        });
        // Index 0 is the main user "You"; index i from 1 upward maps to sub-account i-1, as
        // setAdapter lays the list out.
        spin_sub_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Constant.LIST_POSITION = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        try {
            // Single placeholder entry shown until the getData response makes setAdapter install
            // the full list.
            String[] userArray = new String[]{"You"};
            ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item_new, userArray);
            arrayAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown_new);
            spin_sub_user.setAdapter(arrayAdapter);
        } catch (NullPointerException ne) {
            Log.e("Spinner Exception", ne.toString());
        }
        hr_select_button = (Regular) view.findViewById(R.id.hr_select_button);
        hr_select_button1 = (Regular) view.findViewById(R.id.hr_select_button1);

        txtExtenseStatus = (AppCompatTextView) view.findViewById(R.id.txtExtenseStatus);
        txtMeasurementStatus = (AppCompatTextView) view.findViewById(R.id.txtMeasurementStatus);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Clearing and then checking radioButton1 gives a default selection, so
        // validateGlucoseType normally finds a checked button.
        radioGroup.clearCheck();
        radioButton1 = (RadioButton) view.findViewById(R.id.radioButton1);
        radioButton1.setChecked(true);
        radioButton2 = (RadioButton) view.findViewById(R.id.radioButton2);
        // Keeps rb pointing at the button that just became checked.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This will get the radiobutton that has changed in its check state
                rb = (RadioButton) group.findViewById(checkedId);
            }
        });
        // The title uses the bold font; the buttons and status texts use the regular one.
        FontHelper.setViewFont(MyApplication.sBold, view, R.id.hr_select_button);

        FontHelper.setViewFont(MyApplication.sRegular, view, R.id.buttonAccManagement, R.id.hr_select_button1, R.id.buttonPairExtense,
                R.id.buttonReport, R.id.txtExtenseStatus, R.id.txtMeasurementStatus);


        buttonAccManagement.setOnClickListener(this);
        buttonPairExtense.setOnClickListener(this);
        buttonReport.setOnClickListener(this);
        // Starts an asynchronous fetch; the view is returned with the placeholder spinner before
        // any response arrives.
        getData();
        return view;
    }

    /**
     * Receives the connection broadcasts; getResources throws when the fragment is not attached to
     * an activity, and the catch logs that instead of failing.
     */
    public class ButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BLE_CONNECTION_LOST")) {
                try {
                    buttonPairExtense.setText(getResources().getString(R.string.pair_extense));
                    buttonPairExtense.setBackground(getResources().getDrawable(R.drawable.grey_button));

                } catch (Exception ne) {
                    Log.e("Exception", ne.toString());
                }
            } else if (intent.getAction().equals("CONNECTED")) {
                try {
                    buttonPairExtense.setText(getResources().getString(R.string.start_measurement));
                    buttonPairExtense.setBackground(getResources().getDrawable(R.drawable.button_bg));

                } catch (Exception ne) {
                    Log.e("Exception", ne.toString());
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Every branch first dismisses the activity's popup so it does not stay over the next
        // screen.
        if (v.getId() == R.id.buttonAccManagement) {
            if (MainActivityNew.popupWindow.isShowing()){
                MainActivityNew.popupWindow.dismiss();
            }
            // Only position 0, the main user, may open account management; any sub-user selection
            // shows a toast instead.
            if (Constant.LIST_POSITION == 0) {
                AccountFragment fragAccount = new AccountFragment();
                GlobalData.isMain = false;
                Bundle bundleAccount = new Bundle();
                bundleAccount.putString("KEY", "LEFT_FLAG");
                fragAccount.setArguments(bundleAccount);
                switchFragment(fragAccount, getResources().getString(R.string.account_management), false);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.onlyMainUser), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.buttonPairExtense) {

            if (MainActivityNew.popupWindow.isShowing()){
                MainActivityNew.popupWindow.dismiss();
            }
            // Without an active subscription both the pair and the report buttons only show the
            // subscription dialog.
            if (Constant.IS_SUBSCRIPTION) {
                // Disconnected: start a BLE scan and show the device popup. Connected: load
                // settings first, and only onSettings continues to proceedToNext; onError leaves
                // the screen unchanged.
                if (!GlobalData.status_Connected) {

                    MainActivityNew activity = (MainActivityNew) getActivity();
                    activity.startScanning();
                    window = new BleScanPopupWindow();
                    View anchor = this.getView();
                    // This fragment is both the device-select listener, so a picked device reaches
                    // onConnectClick, and the dismiss listener, so closing the popup reaches
                    // onDismiss and stops scanning.
                    PopupWindow popupWindow = window.show(activity, anchor, this, this);
                    View container;
                    // The code takes the popup window's root view two parents above the content
                    // view on API levels above 22 and one parent above otherwise, then adds
                    // FLAG_DIM_BEHIND with a 0.75 dim amount so the screen behind the popup
                    // darkens.
                    if (Build.VERSION.SDK_INT > 22) {
                        container = (View) popupWindow.getContentView().getParent().getParent();
                    } else {
                        container = (View) popupWindow.getContentView().getParent();
                    }
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
                    p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    p.dimAmount = 0.75f;
                    wm.updateViewLayout(container, p);
                } else {
                    MainActivityNew activity = (MainActivityNew) getActivity();
                    activity.loadSettings(new MainActivityNew.ISettingsListener() {
                        @Override
                        public void onSettings() {
                            proceedToNext();
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            } else {
                showSubscriptionDialog();
            }
        } else if (v.getId() == R.id.buttonReport) {

            if (MainActivityNew.popupWindow.isShowing()){
                MainActivityNew.popupWindow.dismiss();
            }
            try {
                if (Constant.IS_SUBSCRIPTION) {
                    // The active count arrives as a string; positions up to and including it are
                    // allowed. Example: "2" allows positions 0, 1 and 2, while 3 gets the
                    // subscription toast. A parse failure or missing sub-account list lands in the
                    // catch, which only logs.
                    int active_sub_user = Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive());
                    if (Constant.LIST_POSITION <= active_sub_user) {
                        if (Constant.subUsers != null && Constant.subUsers.size() > 0 ) {
                            // A sub-user named "Guest User", matched without regard to case,
                            // cannot open reports.
                            if (Constant.subUsers.get(Constant.LIST_POSITION).equalsIgnoreCase("Guest User")) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.exceptGuestUser), Toast.LENGTH_LONG).show();
                            } else {
                                GlucoseChartFragment setting = new GlucoseChartFragment();
                                GlobalData.isMain = false;
                                switchFragment(setting, getResources().getString(R.string.app_name), false);
                            }
                        } else {
                            // With no sub-user list yet, for example before getData has answered,
                            // the chart opens directly.
                            GlucoseChartFragment setting = new GlucoseChartFragment();
                            GlobalData.isMain = false;
                            switchFragment(setting, getResources().getString(R.string.app_name), false);
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.subscription_pack_allow_rep), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    showSubscriptionDialog();
                }
            } catch (Exception exp) {
                Log.e("E",exp.toString(),exp);
            }
        }
    }

    /**
     * Method used to switch fragment.
     *
     * @param to     Fragment object.
     * @param title  title shown for the fragment.
     * @param isMain boolean value - true or false.
     */
    private void switchFragment(Fragment to, String title, Boolean isMain) {
        // Returns when the fragment is detached; the switch only happens when the host is
        // MainActivityNew, otherwise nothing occurs.
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivity = (MainActivityNew) getActivity();
            mainActivity.switchConent(to, isMain, title);
        }

    }

    @SuppressLint("ResourceType")
    private boolean validateGlucoseType() {
        // Returns false with a toast when no button is checked, since getCheckedRadioButtonId is
        // -1 then; as a side effect it refreshes rb for startMeasurements.
        rb = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        if (rb == null && radioGroup.getCheckedRadioButtonId() <= -1) {
            Toast.makeText(getContext(), getActivity().getResources().getString(R.string.select_measurement_type), Toast.LENGTH_SHORT).show();
            radioGroup.requestFocus();
            radioGroup.performClick();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        try {
            // Resets the measuring flag and the report id each time the screen returns, and
            // redraws the button because the connection may have changed while paused.
            Constant.ISMEASURE = false;
            Constant.REPORT_ID = "";
            if (!GlobalData.status_Connected) {
                buttonPairExtense.setText(getResources().getString(R.string.pair_extense));
                buttonPairExtense.setBackground(getResources().getDrawable(R.drawable.grey_button));
            } else {
                buttonPairExtense.setText(getResources().getString(R.string.start_measurement));
                buttonPairExtense.setBackground(getResources().getDrawable(R.drawable.button_bg));
            }
        } catch (Exception ne) {
            Log.e("Exception", ne.toString(), ne);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView on the same application context.
        mContext.unregisterReceiver(buttonReceiver);
    }

    public void getData() {
        // Offline, only a toast is shown; online, the request is skipped when the stored user id
        // is "0".
        if (HttpNetworkAccess.isNetworkAvailableIntime(getActivity())) {
            try {
                String str_post_url = "getallsubaccount";
                String str_UserId = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                if (!str_UserId.equalsIgnoreCase("0")) {
                    // Device token is the ANDROID_ID; the access token is the MD5 hex of a
                    // decrypted fixed string followed by that same ANDROID_ID.
                    String str_device_token = getIMEI(mContext);
                    String str_access_token = md5(EncryDecryHelper.getInstance().decrypt("m45OFhJ2e8Z64G8puaR1Px9vCuLc14Adry5VgSn6vim4ZOUJbzwadHncpHihJc+b") + getIMEI(mContext));
                    String str_device_type = "150772944267202414";
                    retrofit = RetrofitObjectSugar.getInstance();
                    retroJson = retrofit.create(RetroJson.class);
                    retroJson.get_all_subaccount1(str_post_url, str_UserId, str_device_token, str_access_token,
                            str_device_type).enqueue(new Callback<SubAccountList>() {
                        @Override
                        public void onResponse(Call<SubAccountList> call, final Response<SubAccountList> response) {
                            try {
                                if (response.isSuccessful()) {
                                    // Retrofit delivers this callback on the main thread on
                                    // Android, so the Handler posts there; after 500 ms the body
                                    // is stored, a fresh subUsers list is made, and after another
                                    // 500 ms setAdapter fills it, about one second after the
                                    // response.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppInstance.subAccountList = response.body();
                                            if (AppInstance.subAccountList.getSubaccount() != null &&
                                                    AppInstance.subAccountList.getSubaccount().size() > 0) {
                                                Constant.subUsers = new ArrayList<String>();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppInstance.subAccountList = response.body();
                                                        // The count is checked again before setAdapter; a
                                                        // body with no sub-accounts leaves the placeholder
                                                        // spinner in place.
                                                        if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                                                            setAdapter();
                                                        }

                                                    }
                                                }, 500);
                                            }

                                        }
                                    }, 500);
                                } else {
                                    try {
                                        // The error body is only parsed as JSON and discarded;
                                        // read or parse failures are printed.
                                        new JSONObject(response.errorBody().string());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<SubAccountList> call, Throwable throwable) {
                            // Network failures are printed only; the spinner keeps its current
                            // entries.
                            throwable.printStackTrace();
                        }
                    });

                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Names are copied in server order, with null names as "", then "You" is inserted at index 0,
     * so sub-account i sits at spinner index i+1. Example: sub-accounts [A, null] give ["You",
     * "A", ""]. Any exception is logged and count is not incremented.
     */
    public static void setAdapter() {
        try {
            Constant.subUsers.clear();
            for (int i = 0; i < AppInstance.subAccountList.getSubaccount().size(); i++) {
                if (AppInstance.subAccountList.getSubaccount().get(i).getName() != null) {
                    Constant.subUsers.add(i, AppInstance.subAccountList.getSubaccount().get(i).getName());
                } else {
                    Constant.subUsers.add(i, "");
                }
            }
            Constant.subUsers.add(0, "You");
            // getView runs for each rendered spinner view and updates the shared state: position 0
            // shows "You" as a hint with empty text and sets REPORT_ID to the stored main user id,
            // while a LIST_POSITION of 1 or more sets REPORT_ID to the getSonidhelo of sub-account
            // LIST_POSITION-1.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item_new, Constant.subUsers) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    nowpos = position;
                    if (count > 0) {
                        Constant.LIST_POSITION = position;
                    }
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    FontHelper.setFont(MyApplication.sRegular, tv);
                    if (position == 0) {
                        Constant.LIST_POSITION = 0;
                        tv.setHint(tv.getText().toString());
                        tv.setText("");
                        Constant.REPORT_ID = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
                    } else if (Constant.LIST_POSITION >= 1) {
                        Constant.REPORT_ID = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
                    }
                    return v;
                }
            };
            arrayAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown_new);
            // Selection 0 is set before the new adapter goes in, so the main user is the default.
            spin_sub_user.setSelection(0);
            spin_sub_user.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
            // Restores an earlier sub-user choice by name: getPosition returns the first equal
            // entry, so with duplicate names the first one is selected; then LIST_POSITION takes
            // the last rendered position and REPORT_ID follows it.
            if (Constant.LIST_POSITION != 0) {
                String item = Constant.subUsers.get(Constant.LIST_POSITION);
                @SuppressWarnings("unchecked")
                ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spin_sub_user.getAdapter();
                int spinnerPosition = myAdap.getPosition(item);
                spin_sub_user.setSelection(spinnerPosition);
                Constant.LIST_POSITION = nowpos;
                Constant.REPORT_ID = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
            }
            // Counts successful runs; from the second render cycle onward getView drives
            // LIST_POSITION.
            count++;
        } catch (Exception ne) {
            Log.e("Exception", ne.toString());
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID; it serves as the device token and as part of the
     * access token.
     */
    private static String getIMEI(Context mContext) {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Hashes the default-charset bytes of s and returns 32 lowercase hex characters, two per byte;
     * on any exception it prints the trace and returns "".
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash

            MessageDigest digest = MessageDigest

                    .getInstance("MD5");

            digest.update(s.getBytes());

            byte messageDigest[] = digest.digest();

            // Create Hex String

            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigest : messageDigest) {

                // Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes 255 and
                // gives "ff"; a byte 0x0A gives "a", padded below to "0a".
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

    @Override
    public void onConnectClick(DeviceItem deviceItem) {
        try {
            boolean retValue = ScanBLE.getInstance(getActivity()).connect(deviceItem);
            LoggingManager.getSugarMeasureInstance().log("connect status = " + retValue);
        } catch (Exception ne) {
            Log.e("Exception", ne.toString());
        }

    }

    @Override
    public void onDismiss() {
        // Stops scanning when the popup closes; if the fragment is detached the activity is null,
        // and the resulting exception is logged by the catch.
        MainActivityNew activity = (MainActivityNew) getActivity();
        try {
            activity.stopScanning();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Forwards each found device to the open scan popup; the log line records whether the popup is
     * missing.
     */
    public void onLedeviceFound(DeviceItem item) {
        LoggingManager.getSugarMeasureInstance().log("onLedeviceFound window=" + (window == null));
        if (window != null) {
            window.onLedeviceFound(item);
        }

    }

    /**
     * Checks the active sub-account limit and the selected type, then opens a screen: the
     * wellness-only label leads to the glucose measurement with empty calibration and isHealth 0;
     * any other type leads to health-mode calibration when showCalibrationFlag is set, else to the
     * same measurement screen.
     */
    public void startMeasurements() {
        try {
            int activeSub = Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive());
            if (Constant.LIST_POSITION <= activeSub) {
                if (!validateGlucoseType()) {
                    return;
                }
                // The type is decided by comparing the checked button's label with the
                // wellness_only string, so the two texts must stay equal.
                if (rb.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.wellness_only))) {
                    final FragmentGlucoseMeasure setting = new FragmentGlucoseMeasure();
                    GlobalData.isMain = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("calibrationValue", "");
                    bundle.putString("calibrationLevel", "");
                    bundle.putInt("isHealth", 0);
                    setting.setArguments(bundle);
                    switchFragment(setting, getResources().getString(R.string.glucose), false);
                } else {
                    if (Constant.showCalibrationFlag) {
                        final HealthModeCalibrationFragment setting = new HealthModeCalibrationFragment();
                        GlobalData.isMain = false;
                        switchFragment(setting, getResources().getString(R.string.health_mode_calibration), false);
                    } else {
                        final FragmentGlucoseMeasure setting = new FragmentGlucoseMeasure();
                        GlobalData.isMain = false;
                        Bundle bundle = new Bundle();
                        bundle.putString("calibrationValue", "");
                        bundle.putString("calibrationLevel", "");
                        bundle.putInt("isHealth", 0);
                        setting.setArguments(bundle);
                        switchFragment(setting, getResources().getString(R.string.glucose), false);
                    }
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.subscription_pack_allow), Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception ex) {
            Log.e("exception", ex.toString());
        }
    }

    /**
     * OK opens the subscription info screen with FROM set to "Main" and refreshes the activity
     * title; cancel only closes the dialog. Failures while building the dialog are logged.
     */
    public void showSubscriptionDialog() {
        try {
            final MainActivityNew mainActivity = (MainActivityNew) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage(getActivity().getResources().getString(R.string.subscription_expired));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SubscriptionInfoFragment subscriptionInfoFragment = new SubscriptionInfoFragment();
                    Constant.FROM = "Main";
                    GlobalData.isMain = false;
                    mainActivity.switchConent(subscriptionInfoFragment, false, "");
                    mainActivity.setAppTitleNew();
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                }
            });
            dialogSubscription = builder.create();
            dialogSubscription.show();
        } catch (Exception popEx) {
            Log.e("PopWindow--->", popEx.toString(), popEx);
        }
    }

    /**
     * Runs after settings load on the connected path; it changes the button text but not its
     * background, applies the same sub-account limit as startMeasurements without checking the
     * radio type, and uses the glucose_measure_title title.
     */
    private void proceedToNext() {
        try {
            buttonPairExtense.setText(getResources().getString(R.string.start_measurement));
            int activeSub = Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive());
            if (Constant.LIST_POSITION <= activeSub) {
                if (Constant.showCalibrationFlag) {
                    final HealthModeCalibrationFragment setting = new HealthModeCalibrationFragment();
                    GlobalData.isMain = false;
                    switchFragment(setting, getResources().getString(R.string.health_mode_calibration), false);
                } else {
                    final FragmentGlucoseMeasure setting = new FragmentGlucoseMeasure();
                    GlobalData.isMain = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("calibrationValue", "");
                    bundle.putString("calibrationLevel", "");
                    bundle.putInt("isHealth", 0);
                    setting.setArguments(bundle);
                    switchFragment(setting, getResources().getString(R.string.glucose_measure_title), false);
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.subscription_pack_allow), Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception ex) {
            Log.e("exception", ex.toString());
        }
    }

}
