/*
 * Shows one day's glucose readings, for the user or a chosen sub-account, as a line chart with
 * last, minimum and maximum summaries, and lets the user change the day, start a measurement, open
 * more info or share a screenshot. On creation it shows a progress dialog and calls getData, which
 * fetches the sub-account list. Either setAdapter fills the spinner, whose getView starts
 * getGlucoReport, or the report is fetched directly. getGlucoReport requests readings between
 * currentstartSelection and currentstartSelectionEnd, keeps those on that day, and plots and
 * summarizes them. The arrows and the date picker move both bounds and then refetch through
 * incrementDecrementdata. State is shared through the static pDialog, window and file, and through
 * Constant and AppInstance fields.
 */
package com.braveto.sugartrend.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.ble.DeviceItem;
import com.braveto.sugartrend.ble.ScanBLE;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.constant.GlucoseReportSummary;
import com.braveto.sugartrend.constant.IDeviceSelectListener;
import com.braveto.sugartrend.constant.SubAccountList;
import com.braveto.sugartrend.font.Regular;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.EncryDecryHelper;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.LoggingManager;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObject2;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;
import com.braveto.sugartrend.utils.UIToastUtil;
import com.braveto.sugartrend.view.MyMarkerView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own listener for chart selection, view clicks, date picks, device choice in the BLE
 * scan popup and that popup's dismissal, so every callback lands on this instance.
 */
public class GlucoseChartFragment extends BaseFragment implements OnChartValueSelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, IDeviceSelectListener, PopupWindow.OnDismissListener {

    /**
     * The scan popup opened by the Measure button when no device is connected. It is static so the
     * static onLedeviceFound can forward found devices to it, and it stays set after the popup is
     * dismissed.
     */
    static BleScanPopupWindow window;
    /**
     * Recreated in every onCreateView and shared by the sub-account and report requests; their
     * callbacks dismiss it, so each show needs a matching dismiss path.
     */
    private static ProgressDialog pDialog;
    Regular hr_measure_title;
    Button btn_moreinfo_hr, btn_share_hr, btn_measurenow_glucose;
    TextView txt_date_time_hr;
    TextView last_value_lable, last_value, last_value_lable_date, min_value_lable, min_value, max_value_lable, max_value;
    ImageView img_leftarrow_hr, hr_datepicker, img_rightarrow_hr;
    LineChart chart_view;
    ProgressBar progressBar;
    Spinner spin_sub_users;
    /**
     * Epoch milliseconds of the start (00:00:00) and end (23:59:59) of the selected day in local
     * time. They are sent as strings to the report API and decide which readings are plotted.
     */
    private long currentstartSelection, currentstartSelectionEnd;
    private DatePickerDialog datePickerDialog;
    /**
     * Holds the last position passed to the spinner adapter's getView.
     */
    int nowpos = 0;
    /**
     * count is the number of times setAdapter has built the sub-user adapter. While it is zero,
     * getView and the selection restore leave Constant.LIST_POSITION as stored, so the first
     * render keeps the previously chosen account.
     */
    int count = 0, pCount = 0;
    /**
     * Compared against "Guest User" before every fetch. It is always taken from Constant.subUsers
     * at Constant.LIST_POSITION, so it follows the list index rather than the spinner's text.
     */
    String selectedUserName = ""; //for getting selected user's name
    AlertDialog dialogSubscription;
    RetrofitObjectSugar retrofitObject1;
    RetrofitObject2 retrofitObject;
    /**
     * Set true by the spinner's getView just before it starts a report request and reset by that
     * request's callbacks, so repeated getView calls during layout do not stack requests. Other
     * callers of getGlucoReport do not set it.
     */
    boolean isRunning = false;
    /**
     * Written by store just before the share button reads it in onClick, so the two calls must
     * stay in that order.
     */
    private static File file;

    /**
     * Binds and styles the views, shows the wait dialog and starts getData. Android calls
     * onViewCreated right after this returns and sets the day bounds there. The report request
     * only starts from getData's asynchronous callback, so the bounds are set before they are
     * read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.glucose_chart());
        //-------------------------------------------
        View v = inflater.inflate(R.layout.layout_glucose_chartfragment,
                null, false);
        last_value_lable = (TextView) v.findViewById(R.id.last_value_lable);
        last_value = (TextView) v.findViewById(R.id.last_value);
        last_value_lable_date = (TextView) v.findViewById(R.id.last_value_lable_date);

        min_value_lable = (TextView) v.findViewById(R.id.min_value_lable);
        min_value = (TextView) v.findViewById(R.id.min_value);
        max_value_lable = (TextView) v.findViewById(R.id.max_value_lable);
        max_value = (TextView) v.findViewById(R.id.max_value);

        hr_measure_title = (Regular) v.findViewById(R.id.hr_measure_title);
        txt_date_time_hr = (TextView) v.findViewById(R.id.txt_date_time_hr);
        img_leftarrow_hr = (ImageView) v.findViewById(R.id.img_leftarrow_hr);
        hr_datepicker = (ImageView) v.findViewById(R.id.hr_datepicker);
        img_rightarrow_hr = (ImageView) v.findViewById(R.id.img_rightarrow_hr);
        btn_moreinfo_hr = (Button) v.findViewById(R.id.btn_moreinfo_hr);
        btn_share_hr = (Button) v.findViewById(R.id.btn_share_hr);
        btn_measurenow_glucose = (Button) v.findViewById(R.id.btn_measurenow_glucose);
        spin_sub_users = (Spinner) v.findViewById(R.id.spin_sub_users);
        txt_date_time_hr.setText(getDate2());
        // A fresh dialog replaces the static one for this view. It stays up until getData's
        // callback or one of its error branches dismisses it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        pDialog.setMessage(getActivity().getResources().getString(R.string.pl_wait));
        pDialog.setIndeterminate(true);
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
        /*---------------------- For setting the adapter ----------------------------*/
        try {
            // A one-item "You" list so the spinner shows something before the sub-account list
            // arrives. setAdapter later replaces this adapter.
            ArrayList<String> categories = new ArrayList<String>();
            categories.add("You");
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_new, categories);
            dataAdapter2.setDropDownViewResource(R.layout.spinner_item_dropdown_new);
            spin_sub_users.setAdapter(dataAdapter2);
        } catch (NullPointerException e) {
            Log.e("Spinner Exception", e.toString());
        }
        /*---------------------- until here --------------------------------------------*/
        Button next = (Button) v.findViewById(R.id.btn_measurenow_glucose);

        FontHelper.setFont(MyApplication.sRegular,
                txt_date_time_hr,
                hr_measure_title,
                last_value_lable,
                min_value_lable,
                min_value,
                max_value_lable,
                max_value,
                last_value_lable_date);

        FontHelper.setFont(MyApplication.sBold,
                last_value_lable,
                last_value,
                btn_moreinfo_hr,
                btn_measurenow_glucose,
                btn_share_hr);

        FontHelper.setViewFont(MyApplication.sRegular, v
                , R.id.last_measurements_lbl
                , R.id.tip_lbl
                , R.id.txt_tips
                , R.id.txt_date_time_hr);
        FontHelper.setViewFont(MyApplication.sBold, v
                , R.id.btn_moreinfo_hr
                , R.id.btn_measurenow_glucose
                , R.id.btn_share_hr);

        // initChart looks up the same chart again from onViewCreated. Both point at this layout's
        // view, so the marker set here stays attached.
        chart_view = (LineChart) v.findViewById(R.id.chart_view);
        // The marker view draws a popup over the highlighted entry when the user taps a point.
        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.layout_markerview_lay);
        mv.setChartView(chart_view);
        chart_view.setMarker(mv);
        /*----------------------------------------------------*/
        next.setOnClickListener(this);
        img_leftarrow_hr.setOnClickListener(this);
        hr_datepicker.setOnClickListener(this);
        btn_share_hr.setOnClickListener(this);
        img_rightarrow_hr.setOnClickListener(this);
        btn_moreinfo_hr.setOnClickListener(this);
        /*----------------------------------------------------*/
        initDatePicker();
        // initDatePicker has just run. setEndDateStr calls datePickerDialog.updateDate and would
        // fail on a null dialog, so this order must be kept.
        Date now = new Date();
        setEndDateStr(now);
        getData();
        return v;
    }

    /**
     * The 1990/1/1 passed to the constructor is replaced at once with today's date. Calendar.MONTH
     * is 0-based, which is the month form DatePickerDialog takes.
     */
    private void initDatePicker() {
        datePickerDialog = new DatePickerDialog(getActivity(), R.style.report_datepicker, this, 1990, 1, 1);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        datePickerDialog.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initChart(view);
        setDate();
    }

    /**
     * Sets the bounds to today from 00:00:00 to 23:59:59 in the default time zone. Milliseconds
     * are not cleared, so both bounds carry the current millisecond of the second. For example,
     * run at x.437 s, the start is 00:00:00.437.
     */
    private void setDate() {
        Date myDateTime = new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String filterDateStr = sdf.format(myDateTime);
        Calendar calstart = Calendar.getInstance();
        Date day = new Date(new Date().getTime());
        calstart.setTime(day);
        calstart.set(Calendar.HOUR_OF_DAY, 0);
        calstart.set(Calendar.MINUTE, 0);
        calstart.set(Calendar.SECOND, 0);
        Calendar calend = Calendar.getInstance();
        calend.setTime(day);
        calend.set(Calendar.HOUR_OF_DAY, 23);
        calend.set(Calendar.MINUTE, 59);
        calend.set(Calendar.SECOND, 59);
        currentstartSelection = calstart.getTimeInMillis();
        currentstartSelectionEnd = calend.getTimeInMillis();

        Log.e("Date", sdf.format(currentstartSelection) + "====" + sdf.format(currentstartSelectionEnd));
    }

    void loaddata() {
        // Builds a fixed curve of 24 points at x = 1 to 24, with y from 1.5 to 3.0, and styles it
        // the same way as loaddata(ArrayList).
        ArrayList<Entry> yVals2 = new ArrayList<Entry>();
        for (int i = 1; i < 8; i++) {
            yVals2.add(new Entry(i, 1.5f));
        }
        yVals2.add(new Entry(8, 2.0f));
        yVals2.add(new Entry(9, 2.5f));
        yVals2.add(new Entry(10, 3.f));
        yVals2.add(new Entry(11, 2.5f));
        yVals2.add(new Entry(12, 2.0f));
        yVals2.add(new Entry(13, 1.5f));
        yVals2.add(new Entry(14, 2.0f));
        yVals2.add(new Entry(15, 2.5f));
        yVals2.add(new Entry(16, 2.0f));
        yVals2.add(new Entry(17, 1.5f));
        yVals2.add(new Entry(18, 1.5f));
        yVals2.add(new Entry(19, 1.5f));
        yVals2.add(new Entry(20, 1.5f));
        yVals2.add(new Entry(21, 2.0f));
        yVals2.add(new Entry(22, 2.5f));
        yVals2.add(new Entry(23, 2.0f));
        yVals2.add(new Entry(24, 1.5f));
        LineDataSet setComp2 = new LineDataSet(yVals2, "");
        setComp2.isDrawCirclesEnabled();
        setComp2.setCircleRadius(3f);
        setComp2.setLineWidth(2.5f);
        // A value text size of 0 hides the numeric label next to each point.
        setComp2.setValueTextSize(0f);
        setComp2.setColor(Color.WHITE);
        // A one-element color array gives every circle the same black color.
        setComp2.setCircleColors(new int[]{Color.BLACK});
        setComp2.setHighlightEnabled(true);
        setComp2.setDrawHighlightIndicators(true);
        chart_view.setHighlightPerTapEnabled(true);
        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add("0");
        xVals.add("1");
        xVals.add("2");
        xVals.add("3");
        xVals.add("4");
        xVals.add("5");

        LineData data = new LineData(setComp2);
        chart_view.setData(data);
        chart_view.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart_view.getAxisRight().setEnabled(false);
        YAxis lowerLeft = chart_view.getAxisLeft();
        lowerLeft.setEnabled(false);
        lowerLeft.setTextColor(Color.TRANSPARENT);
        lowerLeft.setDrawGridLines(true);
        // The vertical range is fixed at 1 to 5 whatever the data holds, so every day's plot
        // shares one scale. The axis itself is hidden.
        lowerLeft.setAxisMaximum(5);
        lowerLeft.setAxisMinimum(1);
        Description myDescription = new Description();
        myDescription.setText("");
        chart_view.setDescription(myDescription);
        chart_view.getLegend().setEnabled(false);
        XAxis bottomAxis = chart_view.getXAxis();
        bottomAxis.setTextColor(Color.WHITE);
        bottomAxis.setDrawAxisLine(false);
        bottomAxis.setDrawGridLines(false);
        // Replaces the white background set in initChart.
        chart_view.setBackgroundColor(Color.parseColor("#87d2e1"));
        chart_view.invalidate();
    }

    /**
     * Plots the given entries with the shared styling. A line data set in this charting library
     * expects entries in ascending x order, so callers sort first, as getGlucoReport does with
     * EntryXComparator.
     */
    void loaddata(ArrayList<Entry> yVals2) {

        LineDataSet setComp2 = new LineDataSet(yVals2, "");
        setComp2.isDrawCirclesEnabled();
        setComp2.setCircleRadius(3f);
        setComp2.setLineWidth(2.5f);
        setComp2.setValueTextSize(0f);
        setComp2.setColor(Color.WHITE);
        setComp2.setCircleColors(new int[]{Color.BLACK});
        setComp2.setHighlightEnabled(true);
        setComp2.setDrawHighlightIndicators(true);
        // Lets a tap highlight the nearest point, which the marker view from onCreateView then
        // shows.
        chart_view.setHighlightPerTapEnabled(true);

        LineData data = new LineData(setComp2);
        // setData replaces whatever the chart held before, and invalidate at the end forces a
        // redraw with the new axes and colors.
        chart_view.setData(data);
        chart_view.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart_view.getAxisRight().setEnabled(false);
        YAxis lowerLeft = chart_view.getAxisLeft();
        lowerLeft.setEnabled(false);
        lowerLeft.setTextColor(Color.TRANSPARENT);
        lowerLeft.setDrawGridLines(true);
        lowerLeft.setAxisMaximum(5);
        lowerLeft.setAxisMinimum(1);
        Description myDescription = new Description();
        myDescription.setText("");
        chart_view.setDescription(myDescription);
        chart_view.getLegend().setEnabled(false);
        XAxis bottomAxis = chart_view.getXAxis();
        bottomAxis.setTextColor(Color.WHITE);
        bottomAxis.setDrawAxisLine(false);
        bottomAxis.setDrawGridLines(false);
        chart_view.setBackgroundColor(Color.parseColor("#87d2e1"));
        chart_view.invalidate();
    }

    /**
     * Selecting a point triggers no action here; the marker view handles its display.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    /**
     * Dispatches on the clicked view's id. The blocks are separate ifs, but the ids differ, so
     * each click runs one block.
     */
    @Override

    public void onClick(View v) {
        // The Measure button needs an active subscription. Without a connected device it opens the
        // BLE scan popup. With one, it checks the plan's sub-account limit and opens the
        // calibration or measure screen after settings load.
        if (v.getId() == R.id.btn_measurenow_glucose) {
            // Launch Measure Now page
            if (Constant.IS_SUBSCRIPTION) {
                // Scanning starts before the popup is shown, and onDismiss stops it when the popup
                // closes.
                if (!GlobalData.status_Connected) {
                    MainActivityNew mainActivity = (MainActivityNew) getActivity();
                    mainActivity.startScanning();
                    window = new BleScanPopupWindow();
                    final PopupWindow popup = window.show(mainActivity, getView(), this, this);
                    View container;
                    // From API 23 the popup's content view is wrapped in one extra parent, so the
                    // window root is two levels up; on API 22 and lower it is one level up. The
                    // dim flags only take effect on that root's window LayoutParams.
                    if (Build.VERSION.SDK_INT > 22) {
                        //API 23
                        container = (View) popup.getContentView().getParent().getParent();
                    } else {
                        //API 22
                        container = (View) popup.getContentView().getParent();
                    }
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
                    // FLAG_DIM_BEHIND with dimAmount 0.75 darkens the screen behind the popup to
                    // 75%.
                    params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    params.dimAmount = 0.75f;
                    wm.updateViewLayout(container, params);
                } else {
                    // Any exception here, such as a NumberFormatException from activeSubAccounts,
                    // is logged and the tap does nothing more.
                    try {
                        int subAcPosition = activeSubAccounts();
                        // Position 0 is the user's own account and 1..n are sub-accounts. A
                        // position above the active count is outside the plan. For example, with 2
                        // active and position 3, only the toast is shown.
                        if (Constant.LIST_POSITION <= subAcPosition) {
                            ((MainActivityNew) getActivity()).loadSettings(new MainActivityNew.ISettingsListener() {
                                @Override
                                public void onSettings() {
                                    // Runs after loadSettings finishes. The flag chooses
                                    // calibration first or the measure screen directly.
                                    if (Constant.showCalibrationFlag) {
                                        HealthModeCalibrationFragment measureFrag = new HealthModeCalibrationFragment();
                                        GlobalData.isMain = false;
                                        switchFragment(measureFrag, getResources().getString(R.string.health_mode_calibration), false);
                                    } else {
                                        // The measure screen is opened with empty calibration
                                        // values and isHealth 0, marking a measurement made
                                        // without calibration.
                                        FragmentGlucoseMeasure measureFrag = new FragmentGlucoseMeasure();
                                        GlobalData.isMain = false;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("calibrationValue", "");
                                        bundle.putString("calibrationLevel", "");
                                        bundle.putInt("isHealth", 0);
                                        measureFrag.setArguments(bundle);
                                        switchFragment(measureFrag, getResources().getString(R.string.glucose_measure_title), false);
                                    }
                                }

                                @Override
                                public void onError() {
                                    // Uses the application context, which stays valid even if the
                                    // fragment has detached by the time this callback runs.
                                    Toast.makeText(MyApplication.getInstance(), "Unable to fetch settings. Check your internet connection", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.subscription_pack_allow), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("exception", e.toString());
                    }
                }
            } else {
                showSubscriptionDialog();
            }
        }
        // The left arrow steps back one day. It is blocked for a guest or for a position above the
        // active sub-account count, and there is no lower bound on the date.
        if (v.getId() == R.id.img_leftarrow_hr) {
            int subAcPosition = activeSubAccounts();
            if (selectedUserName.equalsIgnoreCase("Guest User")) {
                return;
            } else if (Constant.LIST_POSITION > subAcPosition) {
                return;
            }
            incrementOrDecrement(false);
        }
        // Same guard as the arrows; the chosen date arrives in onDateSet.
        if (v.getId() == R.id.hr_datepicker) {
            int subAcPosition = activeSubAccounts();
            if (selectedUserName.equalsIgnoreCase("Guest User")) {
                return;
            } else if (Constant.LIST_POSITION > subAcPosition) {
                return;
            }
            datePickerDialog.show();
        }
        // store writes Share.png into the cache, replacing any earlier one, and sets the static
        // file. shareImage then sends that same file.
        if (v.getId() == R.id.btn_share_hr) {
            store(takeScreenShot(getActivity()), "Share.png");
            shareImage(file);
        }
        // Moves forward only while today is later than the selected day, compared by day alone.
        // The comparator returns Date.compareTo, so the result is -1, 0 or 1. With yesterday
        // selected it returns 1 and steps; with today selected it returns 0 and shows the
        // no-future toast.
        if (v.getId() == R.id.img_rightarrow_hr) {
            int subAcPosition = activeSubAccounts();
            if (selectedUserName.equalsIgnoreCase("Guest User")) {
                return;
            } else if (Constant.LIST_POSITION > subAcPosition) {
                return;
            }
            Date aDate = new Date(currentstartSelection);
            Date now = new Date();
            Comparator<Date> aComp = byDayComparator();
            if (aComp.compare(now, aDate) == 1) {
                incrementOrDecrement(true);
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_future_date), Toast.LENGTH_SHORT).show();
            }
        }
        // Constant.FROM is set globally and also passed in the bundle, so the more-info screen can
        // tell it was opened from the chart.
        if (v.getId() == R.id.btn_moreinfo_hr) {

            MoreInfoFragment fragment = new MoreInfoFragment();
            MainActivityNew mainActivityNew = (MainActivityNew) getActivity();
            GlobalData.isMain = false;
            Bundle bundle = new Bundle();
            Constant.FROM = "Chart";
            bundle.putString("from", Constant.FROM);
            fragment.setArguments(bundle);
            mainActivityNew.switchConent(fragment, false, getResources().getString(R.string.more_info));
            mainActivityNew.setAppTitleNew(false, getResources().getString(R.string.more_info));
        }
    }

    /**
     * Does nothing when the fragment is detached or the host is not MainActivityNew.
     */
    private void switchFragment(Fragment f, String title, Boolean isMain) {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivity = (MainActivityNew) this.getActivity();
            mainActivity.switchConent(f, isMain, title);
        }
    }

    // The number of active sub-accounts, 0 while no sub-account list has loaded.
    private int activeSubAccounts() {
        // A non-numeric value makes parseInt throw NumberFormatException to the caller.
        if (AppInstance.subAccountList == null || AppInstance.subAccountList.getFirstSubAccountsActive() == null) {
            return 0;
        }
        return Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive());
    }

    //----------------------------------- Comparator function ---------------

    public Comparator<Date> byDayComparator() {
        // Orders dates by local calendar day only. Any two times on the same day compare as 0; for
        // example, 09:00 and 21:30 of one day give 0.
        return new Comparator<Date>() {
            // Clears hour, minute, second and millisecond in the default zone, so only the day is
            // left to compare.
            private Date truncateToDay(Date dt) {
                final Calendar cal =
                        Calendar.getInstance(TimeZone.getDefault());
                cal.setTime(dt);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                return cal.getTime();
            }

            @Override
            public int compare(Date left, Date right) {
                // Date.compareTo returns exactly -1, 0 or 1, which the == 1 and == 0 checks in
                // onClick and incrementOrDecrement rely on.
                return truncateToDay(left).compareTo(truncateToDay(right));
            }
        };
    }

    /**
     * Nothing is done when the chart highlight is cleared.
     */
    @Override
    public void onNothingSelected() {
    }

    /**
     * Receives the picked day with a 0-based month, as delivered by DatePicker.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Log.i("DATEPICKER", year + " " + month + " " + dayOfMonth);
        Calendar calstart = Calendar.getInstance();
        // Sets midnight of the picked day; milliseconds keep the value from Calendar.getInstance.
        calstart.set(year, month, dayOfMonth, 0, 0, 0);
        // Compares that midnight with now. Today's midnight is never after now, so today is
        // accepted, while any later day is rejected with a toast and the selection is left as it
        // was.
        if ((calstart.getTime().getTime() > new Date().getTime())) {
            UIToastUtil.setMRLongToast(getActivity(), getActivity().getResources().getString(R.string.no_future_date));
        } else {
            currentstartSelection = calstart.getTime().getTime();
            // The end is built with a separate GregorianCalendar at 23:59:59 of the same day.
            currentstartSelectionEnd = new GregorianCalendar(year, month, dayOfMonth, 23, 59, 59).getTimeInMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM | HH:mm");
            // setEndDateStr just below overwrites this text with the midnight time and also syncs
            // the picker to the chosen day.
            txt_date_time_hr.setText(sdf.format(currentstartSelection));
            setEndDateStr(calstart.getTime());
            // Refetches the report for the new bounds, or blanks the view for a guest or an
            // out-of-plan position.
            incrementDecrementdata();
        }
    }

    private String getDateforPic() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM-HH:mm");
        return sdf.format(new Date());
    }

    private String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM HH:mm");
        return sdf.format(new Date());
    }

    /**
     * The header format: day/month, a bar, then 24-hour time. setEndDateStr and selectedEndDate
     * use the same pattern, so they must stay in step.
     */
    private String getDate2() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM | HH:mm");
        return sdf.format(new Date());
    }

    /**
     * Turns a server timestamp in yyyy-MM-dd HH:mm:ss form into day, full month name and time for
     * the last-reading label.
     */
    private String getDate3(String value) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateformat2 = new SimpleDateFormat("dd MMMM HH:mm");
        Date date = null;
        try {
            // If parsing fails, date stays null and the format call below throws. getGlucoReport's
            // catch absorbs that, so the label keeps its old text.
            date = dateformat.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateformat2.format(date);
    }

    //---------------- For getting Subaccount Details --------------------------------------
    public void getData() {
        try {
            // The user's own id from preferences. When it is empty, no request is sent and only
            // the dialog is dismissed.
            String Sonidhelo = PrefUtils.getString(getActivity(), "User_Info_UserId_Helo", "");
            if (!Sonidhelo.equalsIgnoreCase("")) {
                // Builds the API service from the shared Retrofit instance.
                RetroJson mService = retrofitObject1.getInstance().create(RetroJson.class);
                // The request carries the device id and a lowercase MD5 hex digest of a decrypted
                // constant followed by that same device id.
                String msgDigest = md5(EncryDecryHelper.getInstance().decrypt("m45NAvQ3d3B96O6ktfX2Uu5sVrPi92Ycdy5BuYu0grb3IGUMlqwqrVdkkImgKx+a") + getIMEI(getActivity()));
                mService.get_all_subaccount1("getallsubaccount", Sonidhelo, getIMEI(getActivity()), msgDigest, "YOUR_APP_ID").enqueue(new Callback<SubAccountList>() {
                    @Override
                    public void onResponse(Call<SubAccountList> call, final Response<SubAccountList> response) {
                        // The dialog is dismissed before the result is checked, so it closes on
                        // both success and error responses.
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        try {
                            if (response.isSuccessful()) {
                                // A new list is assigned here; setAdapter clears and refills it.
                                Constant.subUsers = new ArrayList<>();
                                // Retrofit on Android delivers callbacks on the main thread, so
                                // this Handler posts to the main looper. After 500 ms the body is
                                // stored and either the spinner is built or the report is fetched
                                // directly.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // AppInstance.subAccountList is shared with
                                        // activeSubAccounts, setAdapter and getGlucoReport, which
                                        // all read it later.
                                        AppInstance.subAccountList = response.body();
                                        if ((AppInstance.subAccountList.getSubaccount() != null) && (AppInstance.subAccountList.getSubaccount().size() > 0)) {
                                            setAdapter();
                                        } else {
                                            getGlucoReport();
                                        }
                                    } // end of run
                                }, 500);
                            } else {
                                // On a non-success response the error body is read as JSON and
                                // nothing is shown. A body that is not JSON lands in the catch
                                // below.
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                            }
                        } catch (Exception e) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<SubAccountList> call, Throwable t) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        t.printStackTrace();
                    }
                });
            } else if (pDialog.isShowing()) {
                // No stored id means no request, so the dialog is closed here.
                pDialog.dismiss();
            }
        } catch (Throwable e) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    // -----------------------------------  For setting spinner adapter ---------------------------------------------------
    public void setAdapter() {
        try {
            // Names are added at the same indices as the sub-accounts, then "You" is inserted at
            // 0, shifting every name up by one. Spinner position p > 0 therefore maps to
            // sub-account p - 1, as getGlucoReport expects. For example, sub-accounts A and B give
            // ["You", "A", "B"], and position 2 is B.
            Constant.subUsers.clear();
            if ((AppInstance.subAccountList != null) && (AppInstance.subAccountList.getSubaccount().size() > 0)) {
                for (int i = 0; i < AppInstance.subAccountList.getSubaccount().size(); i++) {
                    if (AppInstance.subAccountList.getSubaccount().get(i).getName() != null) {
                        Constant.subUsers.add(i, AppInstance.subAccountList.getSubaccount().get(i).getName());
                    } else {
                        // A null name becomes "" so later indices stay aligned with the
                        // sub-account list.
                        Constant.subUsers.add(i, "");
                    }
                }
                Constant.subUsers.add(0, "You");
                // getView runs whenever the spinner lays out its selected item, and the code uses
                // it as the selection hook. Each call re-reads Constant.LIST_POSITION and then
                // either blanks the summaries or starts a fetch.
                ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_new, Constant.subUsers) {

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        nowpos = position;
                        // After the first build (count > 0), and with no request in flight, the
                        // rendered position becomes the chosen account. On the first build it is
                        // left alone, so a restored selection survives.
                        if (count > 0 && !isRunning) {
                            Constant.LIST_POSITION = position;
                        }
                        /*----------------------------- Setting parameter for API Call --------------------*/
                        selectedUserName = Constant.subUsers.get(Constant.LIST_POSITION);
                        /*------------------------------------------------------------------------------*/
                        int subAcPosition = activeSubAccounts();
                        // Guest users and positions above the active count get an empty chart and
                        // zeroed summaries instead of a request. For example, with 1 active and
                        // position 2 the view is blanked.
                        if (selectedUserName.equalsIgnoreCase("Guest User")) {
                            chart_view.clear();
                            last_value.setText("0");
                            last_value_lable_date.setText("--");
                            min_value.setText("0");
                            max_value.setText("0");
                        } else if (Constant.LIST_POSITION > subAcPosition) {
                            chart_view.clear();
                            last_value.setText("0");
                            last_value_lable_date.setText("--");
                            min_value.setText("0");
                            max_value.setText("0");
                        } else {
                            chart_view.clear();
                            // Only one report request comes from getView at a time; the response
                            // or failure clears isRunning.
                            if (!isRunning) {
                                isRunning = true;
                                getGlucoReport();
                            }
                        }
                        // Rendering continues after the fetch decision, so the label is drawn even
                        // while the request is pending.
                        View view = super.getView(position, convertView, parent);
                        TextView tv = (TextView) view.findViewById(android.R.id.text1);
                        FontHelper.setFont(MyApplication.sRegular, tv);
                        // The "You" entry is shown as hint text instead of normal text, giving the
                        // own-account choice the hint style.
                        if (position == 0) {
                            tv.setHint(tv.getText().toString());
                            tv.setText("");
                        }
                        return view;
                    }
                };
                // Setting the adapter makes the spinner lay out and call getView, which may start
                // the first fetch.
                dataAdapter2.setDropDownViewResource(R.layout.spinner_item_dropdown_new);
                spin_sub_users.setAdapter(dataAdapter2);
                // Restores a previously chosen account by name. getPosition returns the first
                // equal item, so with duplicate names the first match is selected.
                if (Constant.LIST_POSITION != 0) {
                    selectedUserName = Constant.subUsers.get(Constant.LIST_POSITION);
                    ArrayAdapter myAdap = (ArrayAdapter) spin_sub_users.getAdapter(); //cast to an ArrayAdapter
                    int spinnerPosition = myAdap.getPosition(selectedUserName);
                    spin_sub_users.setSelection(spinnerPosition);
                    // On later builds the stored position is replaced by that found index, which
                    // differs from the old one only when names repeat.
                    if (count > 0) {
                        Constant.LIST_POSITION = spinnerPosition;
                    }
                }
                // Marks that one build has finished, which enables position tracking in getView.
                count++;
            } else {
                // With no sub-accounts the user's own report is fetched directly.
                selectedUserName = "You";
                getGlucoReport();
            }
        } catch (Exception e) {
            // For example, a null sub-account list from the response ends up here and is only
            // logged.
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Returns Settings.Secure.ANDROID_ID for this device, which getData sends and also mixes into
     * the digest.
     */
    private static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Each byte is masked to 0..255 and left-padded to two hex digits, for example 0x0A
            // becomes "0a", giving 32 characters for the 16-byte MD5 result.
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hashing throws, in which case an empty digest is sent.
        return "";
    }

    /*------------------------------------ Initialize Chart View ------------------------------*/
    private void initChart(View v) {
        // Runs from onViewCreated. It turns on touch, drag, scale and highlight-on-drag; the white
        // background is later replaced by the plotting methods.
        chart_view = (LineChart) v.findViewById(R.id.chart_view);
        chart_view.getDescription().setEnabled(false);
        chart_view.setTouchEnabled(true);
        chart_view.setDragDecelerationFrictionCoef(0.9f);
        // enable scaling and dragging
        chart_view.setDragEnabled(true);
        chart_view.setScaleEnabled(true);
        chart_view.setDrawGridBackground(false);
        chart_view.setHighlightPerDragEnabled(true);
        // set an alternative background color
        chart_view.setBackgroundColor(Color.WHITE);
        // Adds 20 units of padding to the right of the chart content.
        chart_view.setExtraRightOffset(20f);
    }

    /*------------------------------- Function for increment and decrement the Date -----------------------------------*/
    private void incrementOrDecrement(boolean step) {
        // Moves the selected day by one. Calendar.add handles month and year rollovers, so
        // stepping back from the first of a month lands on the previous month's last day. The
        // start is normalized to 00:00:00.000.
        Calendar cal = Calendar.getInstance();
        Date aDate = new Date();
        aDate.setTime(currentstartSelection);
        cal.setTime(aDate);
        if (step) {
            cal.add(Calendar.DATE, 1);
        } else {
            cal.add(Calendar.DATE, -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        //---------
        Calendar nextDate = Calendar.getInstance();
        // The end is moved from its own old value and reset to 23:59:59; its milliseconds are
        // kept.
        Date nDate = new Date();
        nDate.setTime(currentstartSelectionEnd);
        nextDate.setTime(nDate);
        if (step) {
            nextDate.add(Calendar.DATE, 1);
        } else {
            nextDate.add(Calendar.DATE, -1);
        }
        nextDate.set(Calendar.HOUR_OF_DAY, 23);
        nextDate.set(Calendar.MINUTE, 59);
        nextDate.set(Calendar.SECOND, 59);
        //-------------------------------------------
        currentstartSelection = cal.getTimeInMillis();
        // Both bounds are stored before incrementDecrementdata reads them for the new request.
        currentstartSelectionEnd = nextDate.getTimeInMillis();
        // The header first shows the new day at 00:00, and the picker moves to that day.
        setEndDateStr(cal.getTime());
        incrementDecrementdata();
        Comparator<Date> aComp = byDayComparator();
        // When the new day is today, the header shows the current time instead of midnight.
        if (aComp.compare(cal.getTime(), new Date()) == 0) {
            txt_date_time_hr.setText(getDate2());
        }
    }

    /**
     * Shows the given date, including its time, in the header, so a midnight date reads 00:00. The
     * picker is also moved to that day, which needs initDatePicker to have run.
     */
    private void setEndDateStr(Date date) {
        /*--------------------- setting the selected date into the text view -------------------*/
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM | HH:mm", Locale.getDefault());
        String filterDateStr = formatter.format(date);
        txt_date_time_hr.setText(filterDateStr);
        /*--------------------------------------------------------------------------------------*/
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is 0-based, as updateDate expects.
        now.setTime(date);
        datePickerDialog.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    private void incrementDecrementdata() {
        // The round trip through Calendar stores currentstartSelection back with the same value.
        Calendar cal = Calendar.getInstance();
        Date aDate = new Date();
        aDate.setTime(currentstartSelection);
        cal.setTime(aDate);
        //--------------
        currentstartSelection = cal.getTimeInMillis();
        /**********************************************/
        int subAcPosition = activeSubAccounts();
        // Same guard as the arrows in onClick: a guest or an out-of-plan position gets blank
        // values, anything else refetches.
        if (selectedUserName.equalsIgnoreCase("Guest User")) {
            chart_view.clear();
            last_value.setText("0");
            last_value_lable_date.setText("--");
            min_value.setText("0");
            max_value.setText("0");
        } else if (Constant.LIST_POSITION > subAcPosition) {
            chart_view.clear();
            last_value.setText("0");
            last_value_lable_date.setText("--");
            min_value.setText("0");
            max_value.setText("0");
        } else {
            getGlucoReport();
        }
    }
    //------------------------------------ the end ------------------------------------------------------

    private void xAxisDate(ArrayList<Entry> values) {
        // Clears first, then plots only a non-empty list. An empty or null list leaves the chart
        // cleared, showing the library's no-data state.
        chart_view.clear();
        if (values != null && values.size() > 0) {
            Log.e("Values", values.toString());
            loaddata(values);
        } else {
            chart_view.clear();
        }
    }

    /**
     * Plots the values with the shared styling but without the highlight settings of
     * loaddata(ArrayList).
     */
    private void loadHourChart(ArrayList<Entry> values) {
        LineDataSet setComp2 = new LineDataSet(values, "");
        setComp2.isDrawCirclesEnabled();
        setComp2.setCircleRadius(3f);
        setComp2.setLineWidth(2.5f);
        setComp2.setValueTextSize(0f);
        setComp2.setColor(Color.WHITE);
        setComp2.setCircleColors(new int[]{Color.BLACK});
        LineData data = new LineData(setComp2);
        chart_view.setData(data);
        chart_view.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart_view.getAxisRight().setEnabled(false);
        YAxis lowerLeft = chart_view.getAxisLeft();
        lowerLeft.setEnabled(false);
        lowerLeft.setTextColor(Color.TRANSPARENT);
        lowerLeft.setDrawGridLines(true);
        lowerLeft.setAxisMaximum(5);
        lowerLeft.setAxisMinimum(1);
        Description myDescription = new Description();
        myDescription.setText("");
        chart_view.setDescription(myDescription);
        chart_view.getLegend().setEnabled(false);
        XAxis bottomAxis = chart_view.getXAxis();
        bottomAxis.setTextColor(Color.WHITE);
        bottomAxis.setDrawAxisLine(false);
        bottomAxis.setDrawGridLines(false);
        chart_view.setBackgroundColor(Color.parseColor("#87d2e1"));
        chart_view.invalidate();
    }

    /*------------------------------- Getting End Timestamp -----------------------------------------*/
    private long setEndTodayDate() {
        // End of today at 23:59:59 in the default zone, returned in epoch seconds. Dividing by
        // 1000 drops the milliseconds.
        Calendar endOfToday = Calendar.getInstance();
        endOfToday.setTime(new Date());
        endOfToday.set(Calendar.SECOND, 59);
        endOfToday.set(Calendar.MINUTE, 59);
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        return endOfToday.getTimeInMillis() / 1000l;
    }

    /**
     * Parses the header text back into a date. The pattern has no year, so SimpleDateFormat fills
     * the year with its epoch default, not the current year.
     */
    private long selectedEndDate() {
        String displayDate = txt_date_time_hr.getText().toString();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM | HH:mm", Locale.getDefault());
        Calendar calStart = Calendar.getInstance();
        try {
            // On a parse failure the fields below are not set, so calStart stays at the current
            // time.
            calStart.setTime(formatter.parse(displayDate));
            calStart.set(Calendar.SECOND, 59);
            calStart.set(Calendar.MINUTE, 59);
            calStart.set(Calendar.HOUR_OF_DAY, 23);
        } catch (ParseException e) {
            Log.d("selectedStartDate", e.getMessage());
        }
        return calStart.getTimeInMillis() / 1000l;
    }
    /*-----------------------------------------------------------------------------------------------*/

    /*-------------------------- API call for getting Glucose Report ----------------------------------*/
    public void getGlucoReport() {
        // show can throw once the activity is finishing, so it is wrapped and only logged.
        try {
            if (!pDialog.isShowing()) {
                pDialog.show();
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        try {
            // Chooses whose report to load. A set Constant.REPORT_ID wins once and is reset to "".
            // Otherwise position 0 is the user's own id and any other position is sub-account
            // LIST_POSITION - 1. With no list or no sub-accounts the own id is used.
            String SonidHelo = "";
            if (AppInstance.subAccountList != null) {
                if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                    if (Constant.REPORT_ID != "") {
                        SonidHelo = Constant.REPORT_ID;
                        Constant.REPORT_ID = "";
                    } else {
                        if (Constant.LIST_POSITION == 0) {
                            SonidHelo = PrefUtils.getString(getActivity(), "User_Info_UserId_Helo", "");
                        } else {
                            SonidHelo = AppInstance.subAccountList.getSubaccount().get(Constant.LIST_POSITION - 1).getSonidhelo();
                        }
                    }
                } else {
                    SonidHelo = PrefUtils.getString(getActivity(), "User_Info_UserId_Helo", "");
                }
            } else {
                SonidHelo = PrefUtils.getString(getActivity(), "User_Info_UserId_Helo", "");
            }
            if (!SonidHelo.equalsIgnoreCase("") && SonidHelo != null) {

                RetroJson mService = retrofitObject1.getInstance().create(RetroJson.class);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                //-------------------------------
                Log.e("Date", sdf.format(currentstartSelection) + "====" + sdf.format(currentstartSelectionEnd));
                // Both bounds go to the server as millisecond strings.
                Log.e("TimeStamp", currentstartSelection + "====" + currentstartSelectionEnd);
                //------------------------------
                mService.getGlucoReport(SonidHelo, String.valueOf(currentstartSelection), String.valueOf(currentstartSelectionEnd)).enqueue(new Callback<GlucoseReportSummary>() {
                    @Override
                    public void onResponse(Call<GlucoseReportSummary> call, Response<GlucoseReportSummary> response) {
                        // Cleared first so the next getView can fetch again even if handling below
                        // throws.
                        isRunning = false;
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        try {
                            if (response.isSuccessful()) {
                                // Stored globally as well, where other screens can read the last
                                // report.
                                AppInstance.glucoseReportSummary = response.body();
                                //--------------------------------------------
                                if (AppInstance.glucoseReportSummary.getData() != null) {
                                    if (AppInstance.glucoseReportSummary.getData().getResultdata().size() != 0) {
                                        /*---------------------- For x Axis value ---------------------------*/
                                        ArrayList<Entry> values2 = new ArrayList<Entry>();
                                        // Parses each reading's timestamp. Readings on the
                                        // selected day, compared as dd/MM/yyyy, are kept; readings
                                        // on any other day are skipped.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                                        for (int i = 0; i < AppInstance.glucoseReportSummary.getData().getResultdata().size(); i++) {
                                            String measuredate = AppInstance.glucoseReportSummary.getData().getResultdata().get(i).getMeasuredate();
                                            Calendar calSt = Calendar.getInstance();
                                            try {
                                                // If a timestamp fails to parse, calSt stays at the
                                                // current time, so that reading is kept only when
                                                // today is selected and is plotted at the current
                                                // clock time.
                                                calSt.setTime(sdf.parse(measuredate));
                                            } catch (ParseException e) {
                                                Log.d("selectedStartDate", e.getMessage());
                                            }
                                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                            SimpleDateFormat sdf3 = new SimpleDateFormat("HH.mm", Locale.getDefault());
                                            String dateValue = sdf2.format(currentstartSelection);
                                            String timeValue = sdf2.format(calSt.getTimeInMillis());
                                            if (dateValue.equalsIgnoreCase(timeValue)) {
                                                // A non-numeric output throws NumberFormatException,
                                                // which ends all handling of this response in the
                                                // catch below and leaves the chart cleared.
                                                double value = Double.parseDouble(AppInstance.glucoseReportSummary.getData().getResultdata().get(i).getNumericOutput());
                                                // x is the time written as HH.mm and read as a
                                                // float, so minutes become hundredths, not fractions
                                                // of an hour: 14:05 gives 14.05 and 14:30 gives
                                                // 14.3. Values run from 0.0 to 23.59.
                                                float time = Float.parseFloat(sdf3.format(calSt.getTimeInMillis()));
                                                values2.add(new Entry(time, (float) value));
                                            }
                                        }
                                        // Sorting by x is needed because the server's order is not
                                        // relied on for plotting.
                                        Collections.sort(values2, new EntryXComparator());
                                        xAxisDate(values2);
                                        // Draws the line from left to right over 2.5 seconds.
                                        chart_view.animateX(2500);
                                        /*---------------------------------------------------------------*/
                                        if (!"-1".equals(AppInstance.glucoseReportSummary.getData().getResultdata().get(AppInstance.glucoseReportSummary.getData().getResultdata().size() - 1).getAlgoritmOutput())) {
                                            // The last element in the server's list is treated as
                                            // the latest reading. Its output is shown as a level
                                            // through valueGet, and the step is skipped when its
                                            // algorithm output is "-1".
                                            int value1 = Integer.parseInt(AppInstance.glucoseReportSummary.getData().getResultdata().get(AppInstance.glucoseReportSummary.getData().getResultdata().size() - 1).getNumericOutput());
                                            String result = valueGet(value1);
                                            last_value.setText(result);
                                        }
                                        // The date of that same last element goes through getDate3
                                        // for display.
                                        if (!"".equals(AppInstance.glucoseReportSummary.getData().getResultdata().get(AppInstance.glucoseReportSummary.getData().getResultdata().size() - 1).getMeasuredate())) {
                                            String value = AppInstance.glucoseReportSummary.getData().getResultdata().get(AppInstance.glucoseReportSummary.getData().getResultdata().size() - 1).getMeasuredate();
                                            value = getDate3(value);
                                            last_value_lable_date.setText(value);
                                        }
                                        // The server's min and max are truncated by intValue
                                        // before mapping, so 2.7 becomes 2, which is borderline.
                                        if (AppInstance.glucoseReportSummary.getData().getMinValue() != null) {
                                            String result = valueGet(AppInstance.glucoseReportSummary.getData().getMinValue().intValue());
                                            min_value.setText(result);
                                        }
                                        if (AppInstance.glucoseReportSummary.getData().getMaxValue() != null) {
                                            String result = valueGet(AppInstance.glucoseReportSummary.getData().getMaxValue().intValue());
                                            max_value.setText(result);
                                        }
                                    } else {
                                        // With no readings the chart is cleared, but the last, min
                                        // and max texts keep the previous day's values.
                                        chart_view.clear();
                                        Toast.makeText(getActivity(), getResources().getString(R.string.no_data_for_date), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                chart_view.clear();
                                // Shows the server's uiMessage. A non-JSON body or a missing key
                                // throws into the catch, which only logs it.
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                Toast.makeText(getActivity(), jObjError.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<GlucoseReportSummary> call, Throwable t) {
                        // On a network failure the flag is cleared, the dialog closed and the
                        // chart emptied. The toast uses the application context, since the
                        // fragment may be detached.
                        isRunning = false;
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        chart_view.clear();
                        t.printStackTrace();
                        Toast.makeText(MyApplication.getInstance(), MyApplication.getInstance().getResources().getString(R.string.no_response_from_server), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Throwable e) {
            // Covers exceptions thrown while building or sending the request, such as an index out
            // of range for the chosen sub-account.
            isRunning = false;
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            e.printStackTrace();
            chart_view.clear();
        }
    }
    /*--------------------------------------- until here (Glucose Report API) --------------------------------------------------*/

    public String valueGet(int level) {
        // Maps a level to its label: 1 is normal, 2 is borderline, and any other value, including
        // 0 or a negative, is high. For example, valueGet(3) and valueGet(0) both return the high
        // label.
        String result = "";
        if (level == 1) {
            result = getResources().getString(R.string.normal);
        } else if (level == 2) {
            result = getResources().getString(R.string.border_line);
        } else {
            result = getResources().getString(R.string.glucose_high);
        }
        return result;
    }

    /*----------------------------------------------- For Share Image ---------------------------------*/
    private static Bitmap takeScreenShot(Activity activity) {
        // Captures the whole window from the decor view's drawing cache, then crops off the status
        // bar.
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap drawingCache = view.getDrawingCache();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is taken as the status bar height. For example, with a
        // 1080x1920 display and frame.top 63, the result is 1080x1857 starting at y = 63.
        int statusBarHeight = frame.top;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay()
                .getHeight();
        Bitmap screenshot = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, width, height - statusBarHeight);
        // The crop is made before the cache is destroyed, so the returned bitmap stays usable.
        view.destroyDrawingCache();
        return screenshot;
    }

    public static Bitmap getScreenShot(View view) {
        // Copies the root view's drawing cache into a new bitmap and turns caching off again;
        // nothing is cropped.
        View screenView = view.getRootView();
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public static void store(Bitmap bm, String fileName) {
        // The file goes in a SugarTrend folder under the app cache, created on first use.
        final String dirPath = MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/SugarTrend";
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        // The static file is set before writing, so even when the write fails the share step uses
        // this path.
        file = new File(dirPath, fileName);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value 85 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void shareImage(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The authority must match a FileProvider declared for the app, and the cache folder must
        // be covered by its paths; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".com.braveto.sugartrend", file);
        // Grants the chosen app read access to the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            // The chooser lists apps that accept an image; when none is found the no-app toast is
            // shown.
            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.share_screen)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_app), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectClick(DeviceItem item) {
        // Called from the scan popup when the user picks a device. The connect result is only
        // logged here.
        try {
            boolean result = ScanBLE.getInstance(getActivity()).connect(item);
            LoggingManager.getSugarMeasureInstance().log("connect status = " + result);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Closing the scan popup stops the scan started by the Measure button.
     */
    @Override
    public void onDismiss() {
        ((MainActivityNew) getActivity()).stopScanning();
    }

    /**
     * Static entry point for delivering found devices. It does nothing until a popup has been
     * created, and the log shows true while window is still null.
     */
    public static void onLedeviceFound(DeviceItem item) {
        LoggingManager.getSugarMeasureInstance().log("onLedeviceFound window=" + (window == null));
        if (window != null) {
            window.onLedeviceFound(item);
        }
    }

    //--------------------------- ShowAlert Dialog for purchase subscription -----------------------
    public void showSubscriptionDialog() {
        // OK opens the subscription screen with Constant.FROM set to "Chart"; Cancel only
        // dismisses. The dialog is kept in dialogSubscription.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.subscription_expired));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
                //----------------------------------
                SubscriptionInfoFragment fragment = new SubscriptionInfoFragment();
                MainActivityNew mainActivityNew = (MainActivityNew) getActivity();
                Constant.FROM = "Chart";
                GlobalData.isMain = false;
                mainActivityNew.switchConent(fragment, false, "");
                mainActivityNew.setAppTitleNew();

            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // nothing to do when cancelled
                dialog.dismiss();
            }
        });
        dialogSubscription = builder.create();
        dialogSubscription.show();
    }
}
