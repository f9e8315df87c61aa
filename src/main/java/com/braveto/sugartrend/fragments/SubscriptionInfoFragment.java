/*
 * Shows the signed-in user's subscription state and drives a single action button from it. When
 * the view is created, initView binds the widgets, shows a blocking progress dialog and calls
 * getSubscriptionInfo. That method fetches the data through Retrofit, stores the body in
 * AppInstance.subscriptionInfo, fills the plan, status and expiry fields, and sets the button's
 * label. onClick branches on that label: the "measure now" label either opens a BLE scan popup or
 * moves to a calibration or measurement screen, and any other label opens a store page in a
 * browser. The static window field lets the static onLedeviceFound pass scan results to the open
 * popup, and dismissing the popup stops scanning.
 */
package com.braveto.sugartrend.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.ble.DeviceItem;
import com.braveto.sugartrend.ble.ScanBLE;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.constant.IDeviceSelectListener;
import com.braveto.sugartrend.constant.SubscriptionInfo;
import com.braveto.sugartrend.net.HttpNetworkAccess;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.LoggingManager;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SubscriptionInfoFragment extends BaseFragment implements View.OnClickListener, IDeviceSelectListener, PopupWindow.OnDismissListener {
    private static final String TAG = SubscriptionInfoFragment.class.getSimpleName();
    /**
     * Shared across all instances; retrofit and retroJson are reassigned from it on every
     * getSubscriptionInfo call.
     */
    static RetrofitObjectSugar retrofitObject;
    static Retrofit retrofit;
    static RetroJson retroJson;
    private Activity mActivity;
    private AppCompatButton buttonUpgradeNow;
    private LayoutInflater mInflater;
    private View view;
    private AppCompatTextView txtSub, txtSubtext;
    private EditText etYourSub, etStatus, etExpDate;

    /**
     * Static so that the static onLedeviceFound can reach the popup; a new one replaces it each
     * time a scan popup opens.
     */
    static BleScanPopupWindow window;
    /**
     * Created in initView before the fetch starts, because every exit path of getSubscriptionInfo
     * and its callback calls isShowing or dismiss on it.
     */
    private ProgressDialog progressDialog;
    private LinearLayout main_layout;

    public SubscriptionInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.subcriptinInfo());
        view = inflater.inflate(R.layout.layout_subscription_info, container, false);
        initView(view);
        // Assigned only after initView has run, so initView and the fetch it starts call
        // getActivity() directly instead of using this field.
        mActivity = getActivity();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the views and applies the regular font to the button and the two headings only, not to
     * the three edit fields. It then shows a non-cancelable, indeterminate dialog and starts the
     * fetch, so the screen stays blocked until the request ends.
     */
    private void initView(View view) {
        buttonUpgradeNow = (AppCompatButton) view.findViewById(R.id.buttonUpgradeNow);
        txtSub = (AppCompatTextView) view.findViewById(R.id.txtSub);
        txtSubtext = (AppCompatTextView) view.findViewById(R.id.txtSubtext);
        etYourSub = (EditText) view.findViewById(R.id.etYourSub);
        etStatus = (EditText) view.findViewById(R.id.etStatus);
        etExpDate = (EditText) view.findViewById(R.id.etExpDate);
        main_layout = (LinearLayout) view.findViewById(R.id.main_layout);
        FontHelper.setViewFont(MyApplication.sRegular, view, R.id.buttonUpgradeNow, R.id.txtSub,R.id.txtSubtext);
        buttonUpgradeNow.setOnClickListener(this);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.prog_dialog_pls_w8));
        progressDialog.setTitle(getString(R.string.prog_dialog_loading));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        getSubscriptionInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the soft keyboard using the window token of whichever view currently has focus in the
     * host activity.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onClick(View v) {
        // The branch is chosen by the button's visible text, which the fetch callback sets. Until
        // a response sets it, the text comes from the layout.
        if (v.getId() == R.id.buttonUpgradeNow) {
            // Case-insensitive match against the measure_now string, which the callback sets only
            // for a paid plan whose status is "Active".
            if (buttonUpgradeNow.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.measure_now))) {
                if (!GlobalData.status_Connected) {
                    MainActivityNew activity = (MainActivityNew) getActivity();
                    // Scanning starts before the popup opens, and onDismiss stops it again, so
                    // opening and closing the popup bracket one scan.
                    activity.startScanning();
                    window = new BleScanPopupWindow();
                    // This fragment serves both as the device-select listener, which receives
                    // onConnectClick, and as the dismiss listener.
                    PopupWindow popupWindow = window.show(activity, getView(), this, this);
                    View container;
                    // The popup's decor view sits one level higher from API 23 on
                    if (android.os.Build.VERSION.SDK_INT > 22) {
                        container = (View) popupWindow.getContentView().getParent().getParent();
                    } else {
                        container = (View) popupWindow.getContentView().getParent();
                    }
                    // Adds FLAG_DIM_BEHIND with a dim amount of 0.75 to the popup window's own
                    // layout params and pushes them back through the window manager. The container
                    // must be the view the popup added to the window, or the params cast would not
                    // hold.
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
                    WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
                    p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    p.dimAmount = 0.75f;
                    wm.updateViewLayout(container, p);
                } else {

                    try {
                        // Allows measuring only while LIST_POSITION is within the parsed active
                        // sub-account count. With a count of "3", position 2 proceeds and position
                        // 4 shows the toast. If the string doesn't parse, the catch below only
                        // logs it and the click does nothing.
                        if (Constant.LIST_POSITION <= Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive())) {
                            // When the calibration flag is set, the calibration screen comes
                            // first; otherwise the measurement screen opens directly.
                            if (Constant.showCalibrationFlag) {
                                HealthModeCalibrationFragment mhealthModeCalibration = new HealthModeCalibrationFragment();
                                // isMain is cleared globally, and switchFragment is passed false,
                                // so the new screen is not treated as the main one.
                                GlobalData.isMain = false;
                                switchFragment(mhealthModeCalibration, getResources().getString(R.string.health_mode_calibration), false);
                            } else {
                                FragmentGlucoseMeasure mFragmentGlucoseMeasure = new FragmentGlucoseMeasure();
                                GlobalData.isMain = false;
                                // The measurement screen receives an empty calibration value and
                                // level, with isHealth set to 0.
                                Bundle bundle = new Bundle();
                                bundle.putString("calibrationValue", "");
                                bundle.putString("calibrationLevel", "");
                                bundle.putInt("isHealth", 0);
                                mFragmentGlucoseMeasure.setArguments(bundle);
                                switchFragment(mFragmentGlucoseMeasure, getResources().getString(R.string.glucose_measure_title), false);
                            }
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.subscription_pack_allow), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("exception", e.toString());
                    }


                }
            } else {
                // Any label other than "measure now" (activate, renew, upgrade or the layout
                // default) opens the store page in an external browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.vendor.example/store")));
            }
        }
    }

    /**
     * Calendar months are zero-based, so the 1-based month is shifted by one. The age is the
     * difference in years, minus one only when the birth month is the current month and the birth
     * day is later than today. For example, born on day 20 of the current month with today being
     * day 10 gives one year less.
     */
    public Integer getAge(Integer year, Integer month, Integer day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.set(year, month - 1, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (month == today.get(Calendar.MONTH) + 1) {
            if (day > today.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        }
        return age;
    }

    // Utility function
    public void showSnackbar(String msg) {
        // Anchored to main_layout, so this works only after initView has bound it.
        Snackbar.make(main_layout, msg, Snackbar.LENGTH_SHORT).show();

    }

    // Switch fragment
    private void switchFragment(Fragment fragment, String title, Boolean isMain) {
        // Returns silently once the fragment is detached. It delegates only when the host is
        // MainActivityNew and otherwise does nothing.
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivity = (MainActivityNew) getActivity();
            mainActivity.switchConent(fragment, isMain, title);
        }
    }

    /**
     * Checks connectivity first; offline, it dismisses the dialog and shows a toast without
     * sending a request. Online, it reads the stored user id and skips the request when that id is
     * "0". Otherwise it enqueues an asynchronous call whose callback fills the views on the main
     * thread.
     */
    public void getSubscriptionInfo() {
        if (HttpNetworkAccess.isNetworkAvailableIntime(getActivity())) {
            try {
                if (!progressDialog.isShowing())
                    progressDialog.show();

                String userID = PrefUtils.getString(getActivity(), "User_Info_UserId_Helo", "");
                if (!userID.equalsIgnoreCase("0")) {
                    // Builds a new service interface on every call rather than caching it.
                    retrofit = retrofitObject.getInstance();
                    retroJson = retrofit.create(RetroJson.class);
                    retroJson.getSubscriptionInfo(userID)
                            .enqueue(new Callback<SubscriptionInfo>() {
                                @Override
                                public void onResponse(Call<SubscriptionInfo> call, Response<SubscriptionInfo> response) {
                                    // Any exception while filling the views, such as a null body
                                    // or data, falls to the catch at the end, which only dismisses
                                    // the dialog and prints the trace.
                                    try {
                                        // Check success of call.
                                        if (response.isSuccessful()) {
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            // Cached in the static AppInstance field before the
                                            // views are filled.
                                            AppInstance.subscriptionInfo = response.body();
                                            // First case: no paid plan and no trial, with both
                                            // lists null or both empty. The screen then shows the
                                            // inactive text and an "activate" label.
                                            if ((AppInstance.subscriptionInfo.getData().getSubPlan() == null && AppInstance.subscriptionInfo.getData().getTrail() == null) || (AppInstance.subscriptionInfo.getData().getSubPlan().size() == 0 && AppInstance.subscriptionInfo.getData().getTrail().size() == 0)) {
                                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_sub_plan), Toast.LENGTH_LONG).show();
                                                txtSub.setText(getActivity().getResources().getString(R.string.subscription_inactive));
                                                txtSubtext.setText(getActivity().getResources().getString(R.string.to_enjoy_activate));
                                                buttonUpgradeNow.setText(getActivity().getResources().getString(R.string.activate_now));
                                            } else if (AppInstance.subscriptionInfo.getData().getSubPlan() != null && AppInstance.subscriptionInfo.getData().getSubPlan().size() > 0) {
                                                // Any status other than "Active", in any letter
                                                // case, gets the expired text and a "renew" label,
                                                // while the three fields are filled the same way.
                                                if (AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getSubscriptionStatus().equalsIgnoreCase("Active")) {
                                                    etYourSub.setText(AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getPlanTitle());
                                                    etStatus.setText(AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getSubscriptionStatus());
                                                    etExpDate.setText(getDate(AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getEndTimestamp()));

                                                    txtSub.setText(getActivity().getResources().getString(R.string.congrats));
                                                    txtSubtext.setText(getActivity().getResources().getString(R.string.to_enjoy_cong));
                                                    buttonUpgradeNow.setText(getActivity().getResources().getString(R.string.measure_now));
                                                } else {
                                                    etYourSub.setText(AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getPlanTitle());
                                                    etStatus.setText(AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getSubscriptionStatus());
                                                    etExpDate.setText(getDate(AppInstance.subscriptionInfo.getData().getSubPlan().get(0).getEndTimestamp()));

                                                    txtSub.setText(getActivity().getResources().getString(R.string.subscription_expiredd));
                                                    txtSubtext.setText(getActivity().getResources().getString(R.string.to_enjoy_renew));
                                                    buttonUpgradeNow.setText(getActivity().getResources().getString(R.string.renew_now));
                                                }
                                            } else if (AppInstance.subscriptionInfo.getData().getTrail() != null && AppInstance.subscriptionInfo.getData().getTrail().size() > 0) {
                                                // The trial end date is in seconds and is scaled to
                                                // milliseconds to compare with the clock. The L
                                                // suffix makes the product a long: 2,000,000,000 ×
                                                // 1000 would overflow an int. Both trial branches
                                                // set the same headings and "upgrade" label and
                                                // differ only in the status field.
                                                if (System.currentTimeMillis() > (AppInstance.subscriptionInfo.getData().getTrail().get(0).getEndDate() * 1000L)) {
                                                    etYourSub.setText(getActivity().getResources().getString(R.string.trial));
                                                    etStatus.setText(getResources().getString(R.string.expired));
                                                    etExpDate.setText(getDate(AppInstance.subscriptionInfo.getData().getTrail().get(0).getEndDate()));

                                                    txtSub.setText(getActivity().getResources().getString(R.string.subscription_incomplete));
                                                    txtSubtext.setText(getActivity().getResources().getString(R.string.to_enjoy_n));
                                                    buttonUpgradeNow.setText(getActivity().getResources().getString(R.string.upgrade_now));
                                                } else {
                                                    etYourSub.setText(getResources().getString(R.string.trial));
                                                    etStatus.setText(getResources().getString(R.string.active));
                                                    etExpDate.setText(getDate(AppInstance.subscriptionInfo.getData().getTrail().get(0).getEndDate()));

                                                    txtSub.setText(getActivity().getResources().getString(R.string.subscription_incomplete));
                                                    txtSubtext.setText(getActivity().getResources().getString(R.string.to_enjoy_n));
                                                    buttonUpgradeNow.setText(getActivity().getResources().getString(R.string.upgrade_now));
                                                }

                                            } else {
                                                txtSub.setText(getActivity().getResources().getString(R.string.subscription_incomplete));
                                                txtSubtext.setText(getActivity().getResources().getString(R.string.to_enjoy_n));
                                                buttonUpgradeNow.setText(getActivity().getResources().getString(R.string.upgrade_now));
                                            }
                                        } else {
                                            // On a non-2xx response, the dialog closes and the
                                            // views keep their layout text.
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            try {
                                                JSONObject errorObject = new JSONObject(response.errorBody().string());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    } catch (Exception e) {
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<SubscriptionInfo> call, Throwable t) {
                                    // A transport failure only closes the dialog and prints the
                                    // trace; no message is shown.
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    t.printStackTrace();
                                }
                            });
                }
            } catch (Throwable e) {
                // Catches anything thrown while building or enqueuing the request, so the dialog
                // doesn't stay up.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                e.printStackTrace();
            }
        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            Toast.makeText(getActivity(), getResources().getString(R.string.internet_con_prob), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Treats the value as seconds since the epoch and casts it to long before multiplying by 1000,
     * so large values don't overflow an int. It formats as dd/MM/yyyy in the device's default time
     * zone and returns an empty string if formatting throws.
     */
    public String getDate(int timestamp) {
        String date = "";
        try {
            Date mydate = new Date((long) timestamp * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            date = sdf.format(mydate);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        return date;
    }

    @Override
    public void onConnectClick(DeviceItem device) {
        try {
            boolean status = ScanBLE.getInstance(getActivity()).connect(device);
            LoggingManager.getSugarMeasureInstance().log("connect status = " + status);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

    }

    @Override
    public void onDismiss() {
        ((MainActivityNew) getActivity()).stopScanning();
    }

    /**
     * Static, so the scan code can forward a found device without holding a fragment reference.
     * The log records whether no popup exists, and the device is dropped in that case.
     */
    public static void onLedeviceFound(DeviceItem item) {
        LoggingManager.getSugarMeasureInstance().log("onLedeviceFound window=" + (window == null));
        if (window != null) {
            window.onLedeviceFound(item);
        }
    }

}
