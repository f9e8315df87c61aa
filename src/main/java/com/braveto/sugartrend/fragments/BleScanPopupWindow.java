/*
 * Shows a centered popup that lists BLE devices found by a scan, and separately a dialog that
 * offers a firmware update. show() inflates the layout and wires a RecyclerView adapter; a row's
 * connect button hands its device to the callback and then closes the popup. onLedeviceFound()
 * adds later scan results to that adapter. The popup, context, activity and firmware dialog live
 * in static fields, so show() must run before showPopup(), which relies on the activity that
 * show() stores.
 */
package com.braveto.sugartrend.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.adapter.BleDeviceListAdapter;
import com.braveto.sugartrend.ble.DeviceItem;
import com.braveto.sugartrend.constant.IDeviceSelectListener;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.LoggingManager;

public class BleScanPopupWindow {
    /**
     * Static, so it is shared by every instance; closeWindow() nulls it, so a second close does
     * nothing.
     */
    static PopupWindow popWindow;
    RecyclerView recyclerView;
    BleDeviceListAdapter bleDeviceListAdapter;
    IDeviceSelectListener callback;
    ProgressBar progress_bar;
    static Context mContext;
    /**
     * Set by show() from its context; the cast means show() must receive a MainActivityNew or it
     * throws ClassCastException.
     */
    static MainActivityNew mainActivity=null;
    static AlertDialog dialogFirmware = null;

    public PopupWindow show(final Activity context, View containerView, IDeviceSelectListener callback,
                            PopupWindow.OnDismissListener dismissListener) {
        this.callback = callback;
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.ble_scan_popup_window, null, false);
        progress_bar = (ProgressBar) popupView.findViewById(R.id.progress_bar);
        bleDeviceListAdapter = new BleDeviceListAdapter();
        progress_bar.setVisibility(View.VISIBLE);
        mContext=context;
        mainActivity=(MainActivityNew)mContext;
        View.OnClickListener connectClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (v.getId() == R.id.btnConnect) {
                        // The button's tag must be an Integer row position; any other tag throws
                        // here and is only logged by the catch below.
                        int position = (Integer) v.getTag();
                        DeviceItem deviceItem = bleDeviceListAdapter.getItem(position);
                        // The chosen MAC is stored globally before the callback runs, so the
                        // callback can already read it.
                        Constant.DEVICE_MAC_ID = deviceItem.getDeviceMac();
                        MainActivityNew.mactivity_activity_second_title_icon_location.setImageDrawable(context.getResources().getDrawable(R.drawable.extense));
                        LoggingManager.getSugarMeasureInstance().log("connect click = " + deviceItem.getDeviceMac());
                        if (BleScanPopupWindow.this.callback != null) {
                            BleScanPopupWindow.this.callback.onConnectClick(deviceItem);
                        }

                        int fragId = MainActivityNew.currentFragment.current_fragment;

                        // Runs only after the callback returns; if anything above throws, the
                        // popup stays open.
                        closeWindow();
                    }
                } catch (Exception e) {
                    Log.e("Exception", e.toString(), e);
                }

            }
        };
        bleDeviceListAdapter.setListener(connectClickListener);
        recyclerView = (RecyclerView) popupView.findViewById(R.id.deviceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(bleDeviceListAdapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        Button close = (Button) popupView.findViewById(R.id.buttonClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });

        TextView title = (TextView) popupView.findViewById(R.id.title);
        FontHelper.setFont(MyApplication.sLight, title);

        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Example on a 1080x1920 screen: baseHeight 1745, heightMargin 345 and widthMargin 54,
        // giving a 1026x1400 popup.
        int baseHeight = (int) (size.y / 1.1f);
        int widthMargin = (int) (size.x * 0.05f);
        int heightMargin = (int) (size.y * 0.18f);


        // Passing true makes the popup focusable, so it takes key and touch input ahead of the
        // activity.
        popWindow = new PopupWindow(popupView,
                size.x - widthMargin,
                baseHeight-heightMargin,
                true);


        popWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        // Starts the firmware fetch while the popup opens, and showPopup() later compares its
        // result.
        MainActivityNew.getFirmware();
        popWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        // Set after showing, and it fires on every dismiss, including the ones made by
        // closeWindow().
        popWindow.setOnDismissListener(dismissListener);
        return popWindow;
    }

    /**
     * A result that arrives before show() has built the adapter is dropped; the first log prints
     * true in that case.
     */
    public void onLedeviceFound(DeviceItem deviceItem) {
        LoggingManager.getSugarMeasureInstance().log("onLedeviceFound bleDeviceListAdapter=" + (bleDeviceListAdapter == null));
        if (bleDeviceListAdapter != null) {
            bleDeviceListAdapter.add(deviceItem);
            LoggingManager.getSugarMeasureInstance().log("onLedeviceFound bleDeviceListAdapter.size=" + bleDeviceListAdapter.getItemCount());
        }
    }


    /**
     * Guarded by the null check, so the close button and the connect button can both call this
     * without dismissing twice.
     */
    private void closeWindow() {

        if (popWindow != null) {

            popWindow.dismiss();

            popWindow = null;

        }

    }
    /**
     * Offers the update only when the fetched firmware and the device's version are both known and
     * they differ; otherwise it fetches again.
     */
    public static void showPopup()
    {
        Log.v("Firmware", "showPopup()");
        // "--" marks an unknown device version, and it takes the same refetch branch as a missing
        // firmware result.
        if(AppInstance.firmware!=null && !Constant.FIRMWARE_VERSION.equalsIgnoreCase("--"))
        {
            // Only the first entry of the fetched list is checked, against the device version
            // after verConvert(), and case is ignored.
            if(!AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase(MainActivityNew.verConvert(Constant.FIRMWARE_VERSION))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(mainActivity.getResources().getString(R.string.new_update_available));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // OK opens UpdateFragment with FROM set to "Main" and isMain cleared, then
                        // refreshes the activity title.
                        UpdateFragment updateFragment = new UpdateFragment();
                        Constant.FROM = "Main";
                        GlobalData.isMain = false;
                        mainActivity.switchConent(updateFragment, false, mainActivity.getResources().getString(R.string.setting_checkforupdates_title));
                        mainActivity.setAppTitleNew();
                    }
                });

                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Kept in a static field, so each new prompt replaces the reference to the last
                // one.
                dialogFirmware = builder.create();
                dialogFirmware.show();
            }
        }
        else
        {
            MainActivityNew.getFirmware();
        }
    }
}
