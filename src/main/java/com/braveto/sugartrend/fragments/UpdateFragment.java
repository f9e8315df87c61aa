/*
 * Runs the update screen for both the installed app and the paired meter's firmware. On creation
 * it fills the version labels, asks the server for the latest app package and registers a
 * receiver. A BATTERY_VALUE broadcast makes it request the device's firmware version. A
 * FIRMWARE_VERSION broadcast shows that version, unregisters the receiver and asks the server for
 * the latest firmware, which is downloaded if it differs. updateFirmware then checks battery and
 * connection and switches the device to DFU mode behind a progress dialog, while app packages are
 * downloaded on button press and handed to the system installer.
 */
package com.braveto.sugartrend.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.ble.ScanBLE;
import com.braveto.sugartrend.constant.ApkUpdate;
import com.braveto.sugartrend.constant.ApkUpdateData;
import com.braveto.sugartrend.constant.Firmware;
import com.braveto.sugartrend.constant.FirmwareDetails;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;
import com.braveto.sugartrend.view.LongTouchButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Fragment that handles both update buttons itself through onClick. Much of its state sits in
 * static fields, so the labels, dialog and context are reachable without an instance and are
 * overwritten whenever another instance creates its view.
 */
public class UpdateFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "UpdateFragment";
    private LayoutInflater mInflater;

    private View view;
    private Button bt_checkapp;
    private LongTouchButton bt_checkfirmware;
    /**
     * Horizontal progress dialog shared by both download tasks; each task replaces it in
     * onPreExecute and dismisses it in onPostExecute, so only one download should run at a time.
     */
    private static ProgressDialog pDialog;
    /**
     * Firmware download address; getFirmware overwrites it with the server's firmware path before
     * starting DownloadFileFromURL.
     */
    private String fileURL = "https://updates.example/uploads/firmware/5b80148b380aeER_STARTUP";
    /**
     * Retrofit instance and API proxy cached by getFirmware; getAppUpdatePath builds its own proxy
     * instead of using these.
     */
    static Retrofit retrofit;
    static RetroJson retroJson;
    static RetrofitObjectSugar retrofitObject;
    /**
     * Root layout used as the anchor for every snackbar from showSnackbar; it must have been set
     * by initView before any snackbar is shown.
     */
    static LinearLayout main_layout;
    /**
     * Firmware progress dialog and its child views, created by showTranslateDialog and published
     * statically so the progress bar and percentage text can be updated from outside this
     * fragment.
     */
    public static android.app.Dialog dialog_firmware;
    public static ProgressBar progressbar_firm;
    public static android.support.v7.widget.AppCompatImageView img_close;
    public static AppCompatTextView tvPercentage;
    /**
     * Filled by getVersionInfo from the package manager; versionCode stays -1 until then and is
     * sent to the server by getAppUpdatePath.
     */
    String versionName = "";
    static Context mContext;
    public static final String BROADCAST_BATTERY = "BATTERY_VALUE";
    public static final String BROADCAST_FIRMWARE_VERSION = "FIRMWARE_VERSION";
    private MeasurementReceiver measurementReceiver;
    private IntentFilter intentFilter;
    private Activity mActivity;
    /**
     * Broadcast action sent by both download tasks on failure; the receiver answers it by showing
     * downloadError in a snackbar.
     */
    public static final String NOFILE_ON_SERVER = "NOFILE_ON_SERVER";
    /**
     * Full download address and bare file name of the newest app package, set from the first
     * server entry in getAppUpdatePath; an empty UPDATE_URL makes the app button fetch the path
     * again instead of downloading.
     */
    String UPDATE_URL = "";
    String File_Name = "";
    int versionCode = -1;
    public static TextView tv_new_version_app;
    public static TextView tv_old_version_app;
    public static TextView tv_version_judge_app;

    public static TextView tv_new_version_firmware;
    public static TextView tv_old_version_firmware;
    public static TextView tv_version_judge_firmware;
    private ProgressDialog progressDialog;
    /**
     * Server-reported status of the newest app package; only the value 1 lets the app button start
     * a download, any other value shows the already-updated toast.
     */
    int versionStatus = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tells the base fragment which screen is active before the view exists.
        updateFragmentInfo(FragmentInfo.update());

        view = inflater.inflate(R.layout.layout_update_fragment, container, false);

        // initView must run first: it binds the labels written by getVersionInfo and creates the
        // progressDialog that getAppUpdatePath shows.
        initView(view);
        getVersionInfo();
        // getVersionInfo has to come before this call, since the request carries versionCode,
        // which would otherwise still be -1.
        getAppUpdatePath();
        mActivity = getActivity();
        mContext = getActivity();

        // The receiver covers battery, firmware-version, connection and download-failure actions;
        // actions without a matching branch in onReceive are ignored.
        measurementReceiver = new MeasurementReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_BATTERY);
        intentFilter.addAction(BROADCAST_FIRMWARE_VERSION);
        intentFilter.addAction("CONNECTED");
        intentFilter.addAction("FIRMWARE_UPDATED");
        intentFilter.addAction("FIRMWARE_FAILED");
        intentFilter.addAction(NOFILE_ON_SERVER);

        // Registered before the battery request below, so a reply broadcast sent afterwards
        // reaches this receiver.
        getActivity().registerReceiver(measurementReceiver, intentFilter);
        try {
            // Setting ISBATTERY before getBattery marks the request as a battery query; the
            // BATTERY_VALUE broadcast that follows starts the firmware-version chain.
            if (GlobalData.status_Connected) {
                Constant.ISBATTERY = true;
                ScanBLE.getInstance(getActivity()).getBattery();
            }

        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        return view;
    }


    /**
     * Builds and shows the non-cancelable firmware progress dialog, then binds its progress bar,
     * percentage text and close icon into the static fields.
     */
    private void showTranslateDialog() {

        ViewGroup vg = new ViewGroup(getActivity()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
            }
        };


        // Transparent window background and no title, so only the custom layout is visible.
        dialog_firmware = new Dialog(getActivity());
        dialog_firmware.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog_firmware.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back key and outside taps cannot close it; the close icon is the only way out.
        dialog_firmware.setCancelable(false);
        dialog_firmware.setContentView(R.layout.layout_firmware_update);

        dialog_firmware.show();

        progressbar_firm = (ProgressBar) dialog_firmware.findViewById(R.id.progressBar);
        tvPercentage = (AppCompatTextView) dialog_firmware.findViewById(R.id.tvPercentage);
        img_close = (AppCompatImageView) dialog_firmware.findViewById(R.id.img_close);
        // The close icon only dismisses once the progress bar reads 100; at any lower value, for
        // example 60, it shows the cannot-stop toast and the dialog stays.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog_firmware != null && dialog_firmware.isShowing()) {
                    if (progressbar_firm.getProgress() == 100)
                        dialog_firmware.dismiss();
                    else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cant_stop), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the buttons and labels, routes both button clicks to this fragment's onClick, and
     * prepares the indeterminate, non-cancelable loading dialog used while the app update path is
     * fetched.
     */
    private void initView(View view) {
        main_layout = (LinearLayout) view.findViewById(R.id.main_layout);
        bt_checkapp = (Button) view.findViewById(R.id.btn_check_appversion);
        bt_checkfirmware = (LongTouchButton) view.findViewById(R.id.btn_check_firmware);

        tv_version_judge_app = (TextView) view.findViewById(R.id.tv_check_version_app);
        tv_new_version_app = (TextView) view.findViewById(R.id.tv_check_version_new_app);
        tv_old_version_app = (TextView) view.findViewById(R.id.tv_check_version_old_app);

        tv_version_judge_firmware = (TextView) view.findViewById(R.id.tv_check_version_firmware);
        tv_new_version_firmware = (TextView) view.findViewById(R.id.tv_check_version_new_firmware);
        tv_old_version_firmware = (TextView) view.findViewById(R.id.tv_check_version_old_firmware);

        bt_checkapp.setOnClickListener(this);
        bt_checkfirmware.setOnClickListener(this);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.prog_dialog_pls_w8));
        progressDialog.setTitle(getString(R.string.prog_dialog_loading));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        FontHelper.setViewFont(MyApplication.sRegular, view, R.id.buttonAccUser, R.id.buttonAddAccount, R.id.txtIsData);



    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The receiver sets measurementReceiver to null after unregistering itself on
     * FIRMWARE_VERSION; the null check here keeps it from being unregistered twice.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (measurementReceiver != null) {
            getActivity().unregisterReceiver(measurementReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Each time the screen resumes, a connected device gets a new battery request, which restarts
     * the battery, firmware-version and server chain through the receiver; without a connection
     * the user is told to reconnect and a scan is started.
     */
    @Override
    public void onResume() {
        if (GlobalData.status_Connected) {
            try {
                Constant.ISBATTERY = true;
                ScanBLE.getInstance(getActivity()).getBattery();
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        } else {
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.extense_reconnect), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            new MainActivityNew().scan();
        }
        super.onResume();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns true when there is nothing on screen for the given dialog fragment: the fragment,
     * its dialog, or the dialog's showing state is missing or false.
     */
    public boolean isShowDiaLog(DialogFragment dialog) {
        return (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    /**
     * 切换Fragment
     *
     * @param fragment 目标Fragment
     */
    private void switchFragment(Fragment fragment, String title, Boolean isMain) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof MainActivityNew) {
            ((MainActivityNew) getActivity())
                    .switchConent(fragment, isMain, title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_appversion:
                // versionStatus 1 means the server offered a newer package; the download only
                // starts if getAppUpdatePath already stored a URL, otherwise the path is requested
                // again and the user must press once more.
                if (versionStatus == 1) {

                    if (!UPDATE_URL.equalsIgnoreCase("")) {
                        new DownloadAPKFromURL().execute(UPDATE_URL);
                    } else
                        getAppUpdatePath();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.app_updated), Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_check_firmware:


                // The firmware button skips any version lookup of its own and relies on
                // AppInstance.firmware and the labels already filled by the receiver chain.
                updateFirmware();

                break;
            default:
                break;
        }
    }

    /**
     * Needs main_layout from initView; called from the receiver and from getFirmware's error path.
     */
    public static void showSnackbar(String msg) {
        Snackbar.make(main_layout, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Builds base/name and rejects it unless its canonical path starts with the canonical base
     * path plus a separator. For example, name "app.apk" resolves inside the folder, while
     * "../x.apk" resolves to the parent and throws IOException.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        // The trailing separator keeps a sibling folder sharing the same prefix, such as
        // SugarTrend2 next to SugarTrend, from passing the startsWith check.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Downloads the app package named by File_Name into the SugarTrend folder on external storage,
     * showing percentage progress, then opens the system installer; apkFile stays null when
     * anything fails.
     */
    class DownloadAPKFromURL extends AsyncTask<String, String, String> {
        File appDir;
        File apkFile;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getResources().getString(R.string.downloading_apk_pl_wait));
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            super.onPreExecute();
        }

        /**
         * The content length comes from the first connection and the bytes are read from a second
         * stream opened on the same URL.
         */
        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Only a single folder level is created; if mkdir fails, opening the output stream
                // throws and the catch reports the error.
                appDir = new File(Environment.getExternalStorageDirectory().toString()
                        + "/SugarTrend");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
                // File_Name comes from the server response, so it is checked to stay inside appDir
                // before anything is written.
                apkFile = resolveInside(appDir, File_Name);
                OutputStream output = new FileOutputStream(apkFile);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percentage of bytes received so far, computed in long arithmetic before the
                    // int cast; for example 4096 of 8192 bytes gives "50".
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error:-->", e.getMessage());
                // A null apkFile tells onPostExecute to skip the installer; the message is kept in
                // downloadError for the NOFILE_ON_SERVER handler to show.
                apkFile = null;
                downloadError=e.getMessage();
                sendBroadcast(NOFILE_ON_SERVER);
            }

            return null;
        }

        /**
         * Runs on the UI thread with the string from publishProgress, parsed back to an int for
         * the bar.
         */
        protected void onProgressUpdate(String... progress) {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // Stops quietly after a failed download or when the fragment is no longer attached,
            // since getActivity and getResources need an attached fragment.
            if (apkFile == null || !isAdded()) {
                return;
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();

            // The read grant lets the installer open the content URI that FileProvider builds for
            // the downloaded file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus a fixed suffix and must match a FileProvider
            // declared for this app, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(mContext,
                    mContext.getApplicationContext()
                            .getPackageName() + ".com.braveto.sugartrend", apkFile),
                    "application/vnd.android.package-archive");
            Log.d("Lofting", "About to install new .apk");
            getActivity().startActivity(intent);
        }
    }

    /**
     * Maps the device's four-digit firmware code to the dotted version string the server uses,
     * ignoring case. For example "0205" gives "2.5", while any code not in the table, such as
     * "0201", gives an empty string.
     */
    public static String verConvert(String versioncode) {
        String version = "";
        try {
            if (versioncode.equalsIgnoreCase("0101"))
                version = "1.1";
            else if (versioncode.equalsIgnoreCase("0102"))
                version = "1.2";
            else if (versioncode.equalsIgnoreCase("0103"))
                version = "1.3";
            else if (versioncode.equalsIgnoreCase("0104"))
                version = "1.4";
            else if (versioncode.equalsIgnoreCase("0105"))
                version = "1.5";
            else if (versioncode.equalsIgnoreCase("0106"))
                version = "1.6";
            else if (versioncode.equalsIgnoreCase("0107"))
                version = "1.7";
            else if (versioncode.equalsIgnoreCase("0108"))
                version = "1.8";
            else if (versioncode.equalsIgnoreCase("0109"))
                version = "1.9";
            else if (versioncode.equalsIgnoreCase("0200"))
                version = "2";
            else if (versioncode.equalsIgnoreCase("0203"))
                version = "2.3";
            else if (versioncode.equalsIgnoreCase("0204"))
                version = "2.4";
            else if (versioncode.equalsIgnoreCase("0205"))
                version = "2.5";
            else if (versioncode.equalsIgnoreCase("0206"))
                version = "2.6";
            else if (versioncode.equalsIgnoreCase("0207"))
                version = "2.7";
            else if (versioncode.equalsIgnoreCase("0208"))
                version = "2.8";
            else if (versioncode.equalsIgnoreCase("0209"))
                version = "2.9";
            else if (versioncode.equalsIgnoreCase("0300")) {
                version = "3.0";
            }
        } catch (Exception e) {
            // A null code throws on equalsIgnoreCase and ends up here, so the method returns the
            // empty string.
            Log.e("Exception", e.toString(), e);
        }
        return version;
    }

    /**
     * Downloads the firmware image into the SugarTrend folder on external storage and, on success,
     * hands over to updateFirmware.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getResources().getString(R.string.downloading_pl_wait));
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                int lenghtOfFile = conection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                File appDir = new File(Environment.getExternalStorageDirectory().toString()
                        + "/SugarTrend");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
                // The file name is fixed, so every download overwrites the previous image.
                OutputStream output = new FileOutputStream(appDir + "/" + "ER_STARTUP");

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Same percentage formula as the app download: total times 100 divided by the
                    // reported content length.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);

                }

                output.flush();

                output.close();
                input.close();
                // Returning the URL marks success; the null returned after an exception makes
                // onPostExecute skip updateFirmware.
                return f_url[0];
            } catch (Exception e) {
                Log.e("Error:-->", e.getMessage());
                downloadError=e.getMessage();
                sendBroadcast(NOFILE_ON_SERVER);
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            if (file_url == null || !isAdded()) {
                return;
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
            // Starts the battery check and DFU switch now that the image is stored locally.
            updateFirmware();

        }
    }

    /**
     * Posts the firmware success or failure toast onto the UI thread, so it may be called from a
     * background thread; it needs mContext to be the MainActivityNew activity set in onCreateView.
     */
    public static void showFirmwareToast(final boolean value) {

        ((MainActivityNew) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (value) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.update_firmwire_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.update_firmware_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Asks the server for the newest app package matching the installed versionCode. When the
     * first entry has a non-zero version code, it fills the new-version label, UPDATE_URL,
     * File_Name and versionStatus for the app button. Error bodies are read as JSON and their
     * uiMessage is toasted.
     */
    public void getAppUpdatePath() {
        try {
            if (!progressDialog.isShowing())
                progressDialog.show();
            PrefUtils.getString(getActivity(), "User_Info_UserId_Helo", "");
            RetrofitObjectSugar.getInstance().create(RetroJson.class).getAppUpdatePath(String.valueOf(versionCode), "android sugar").enqueue(new Callback<ApkUpdate>() {
                @Override
                public void onResponse(Call<ApkUpdate> call, Response<ApkUpdate> response) {

                    // Every outcome, including success, failure and exceptions, dismisses the
                    // loading dialog shown above.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    try {
                        if (response.isSuccessful()) {
                            AppInstance.apkUpdate = response.body();
                            if (AppInstance.apkUpdate != null) {
                                // Only the first data entry is used; an empty list throws here and
                                // is caught below, leaving the URL and status unchanged.
                                if (AppInstance.apkUpdate.getData() != null && AppInstance.apkUpdate.getData().get(0).getVersionCode() != 0.0) {

                                    tv_new_version_app.setText(getResources().getString(R.string.latest_version)+" " + AppInstance.apkUpdate.getData().get(0).getVersionCode());
                                    // For example, filepath ".../apk" and filename "app.apk" give
                                    // ".../apk/app.apk".
                                    UPDATE_URL = AppInstance.apkUpdate.getData().get(0).getFilepath() + "/" + AppInstance.apkUpdate.getData().get(0).getFilename();
                                    File_Name = AppInstance.apkUpdate.getData().get(0).getFilename();
                                    // A non-numeric status throws NumberFormatException, which the
                                    // catch below absorbs, so versionStatus stays at its previous
                                    // value.
                                    versionStatus = Integer.parseInt(AppInstance.apkUpdate.getData().get(0).getVersionStatus());
                                }
                            } else if (response.errorBody() != null) {
                                // Reached when a successful response has no body; its error body,
                                // if any, is shown to the user.
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                Toast.makeText(getActivity(), jsonObject.getString("uiMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } else if (response.errorBody() != null) {
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            Toast.makeText(getActivity(), jsonObject.getString("uiMessage"), Toast.LENGTH_SHORT).show();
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
     * Requests the latest firmware for the device's current version; nothing is sent while the
     * version is the placeholder "--" or "0000".
     */
    public void getFirmware() {
        try {
            if (!Constant.FIRMWARE_VERSION.equalsIgnoreCase("--") && !Constant.FIRMWARE_VERSION.equalsIgnoreCase("0000")) {
                retrofit = RetrofitObjectSugar.getInstance();
                retroJson = retrofit.create(RetroJson.class);

                // The server receives the dotted form from verConvert, for example "2.5" for code
                // "0205", or an empty string for unknown codes.
                retroJson.checkFirmware(verConvert(Constant.FIRMWARE_VERSION)).enqueue(new Callback<Firmware>() {
                    @Override
                    public void onResponse(Call<Firmware> call, final Response<Firmware> response) {
                        try {
                            if (response.isSuccessful()) {
                                // Handling of the response waits 500 ms on a Handler on the
                                // calling thread before touching the labels.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppInstance.firmware = response.body();
                                        if (response.body().getData() != null && response.body().getData().size() > 0) {
                                            try {
                                                tv_new_version_firmware.setText(getResources().getString(R.string.latest_version)+" " + AppInstance.firmware.getData().get(0).getVersion_no());
                                                // Any difference from the converted device version,
                                                // including a server version that is lower, starts
                                                // the firmware download.
                                                if (!AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase(verConvert(Constant.FIRMWARE_VERSION))) {
                                                    fileURL = AppInstance.firmware.getData().get(0).getFirmware_path();
                                                    new DownloadFileFromURL().execute(fileURL);
                                                }
                                            } catch (Exception e) {
                                                Log.e("Exception", e.toString());
                                            }
                                        } else {
                                            try {
                                                // An empty list means nothing newer, so the device's
                                                // own version is shown as the latest and the
                                                // server's uiMessage is toasted.
                                                tv_new_version_firmware.setText(getResources().getString(R.string.latest_version)+" " + verConvert(Constant.FIRMWARE_VERSION));
                                                Toast.makeText(getActivity(), AppInstance.firmware.getUiMessage(), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                Log.e("Exception", e.toString());
                                            }
                                        }
                                    }
                                }, 500);
                            } else {
                                // Non-successful responses are expected to carry a JSON error body
                                // with uiMessage; parsing failures are only logged.
                                try {
                                    showSnackbar(new JSONObject(response.errorBody().string()).getString("uiMessage"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<Firmware> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the installed package's version name and code; the installed-version label shows the
     * numeric versionCode, not the name.
     */
    private void getVersionInfo() {
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;
            tv_old_version_app.setText(getResources().getString(R.string.installed_version)+" " + String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static final String md5(final String stringToHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(stringToHash.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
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
        return "";
    }

    private static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Holds the last download error message between the background task and the NOFILE_ON_SERVER
     * handler, which clears it after showing it.
     */
    private String downloadError="";
    /**
     * Inner receiver that moves the update chain forward from broadcasts: battery reply, firmware
     * version, reconnection and download failure.
     */
    public class MeasurementReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(BROADCAST_BATTERY)) {
                try {
                    if (!Constant.BATTERY_VALUE.equalsIgnoreCase("")) {
                        // Whatever the battery value, including an empty string, ISMEASURE is
                        // cleared and the firmware version is requested; the low-battery rule only
                        // blocks the update in updateFirmware.
                        if (Constant.BATTERY_VALUE.equalsIgnoreCase("20") || Integer.parseInt(Constant.BATTERY_VALUE) < 20) {
                            Constant.ISMEASURE = false;
                            ScanBLE.getInstance(getActivity()).getFirmwareVersion();
                        } else {
                            Constant.ISMEASURE = false;
                            ScanBLE.getInstance(getActivity()).getFirmwareVersion();
                        }
                    } else {
                        Constant.ISMEASURE = false;
                        ScanBLE.getInstance(getActivity()).getFirmwareVersion();
                    }
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            } else if (intent.getAction().equals(BROADCAST_FIRMWARE_VERSION)) {
                try {
                    // Constant.FIRMWARE_VERSION holds the device's four-digit code, shown here in
                    // dotted form, for example "0300" as "3.0".
                    tv_old_version_firmware.setText(context.getResources().getString(R.string.installed_version)+" " + verConvert(Constant.FIRMWARE_VERSION));
                    // Unregisters itself after the first firmware version, so later broadcasts,
                    // including NOFILE_ON_SERVER, no longer reach this receiver; the null makes
                    // onDestroyView skip its own unregister.
                    mContext.unregisterReceiver(measurementReceiver);
                    measurementReceiver = null;
                    FragmentActivity activity = getActivity();
                    // getFirmware touches resources and labels, so it only runs while the fragment
                    // is still attached.
                    if (isAdded() && activity != null) {
                        getFirmware();
                    }

                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            } else if (intent.getAction().equals("CONNECTED")) {
                // After a reconnection, the battery is requested again to restart the chain.
                try {
                    Constant.ISBATTERY = true;
                    ScanBLE.getInstance(getActivity()).getBattery();
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            } else if (intent.getAction().equals(NOFILE_ON_SERVER)) {
                // Shows and clears the message saved by the failing download task.
                try {
                    showSnackbar(downloadError);
                    downloadError="";

                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            }
        }
    }

    /**
     * Sends an implicit broadcast through the host activity; this needs the fragment to be
     * attached, since getActivity is dereferenced.
     */
    private void sendBroadcast(String action) {

        final Intent intent = new Intent();
        intent.setAction(action);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Checks battery and connection, then decides whether to flash the firmware. It compares the
     * device version with AppInstance.firmware and the two labels, and switches the device to DFU
     * mode with the progress dialog when they differ. If the server data is missing, it asks for
     * the firmware version and server info again instead.
     */
    public void updateFirmware() {
        try {
            // Resets the ScanBLE packet counter before a new transfer and asks for a fresh battery
            // reading; the decision below still uses the BATTERY_VALUE cached from earlier
            // replies.
            ScanBLE.packagecount = 0;
            Constant.ISBATTERY = true;
            ScanBLE.getInstance(getActivity()).getBattery();
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        if (!Constant.BATTERY_VALUE.equalsIgnoreCase("")) {
            // A value of 20 or below blocks the update; for example "15" shows the low-battery
            // toast and stops. The string check for "20" and the numeric check for below 20
            // together cover 20 and under.
            if (Constant.BATTERY_VALUE.equalsIgnoreCase("20") || Integer.parseInt(Constant.BATTERY_VALUE) < 20) {
                Toast.makeText(getActivity(), getResources().getString(R.string.extense_battery_low), Toast.LENGTH_SHORT).show();
            } else {
                Constant.ISMEASURE = false;
                ScanBLE.getInstance(getActivity()).getFirmwareVersion();
                try {
                    // A null AppInstance.firmware or an empty data list throws here, and the catch
                    // below refetches instead of updating.
                    if (!Constant.FIRMWARE_VERSION.equalsIgnoreCase("--") && AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase(verConvert(Constant.FIRMWARE_VERSION))) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.upto_date), Toast.LENGTH_SHORT).show();
                    } else if (AppInstance.firmware.getData().get(0).getVersion_no() != null) {
                        // Both labels are split on ": ", so the label resources must end with a
                        // colon for index 1 to exist; otherwise the exception also lands in the
                        // catch below.
                        String latest_version = tv_new_version_firmware.getText().toString().split(": ")[1];
                        String curr_version = tv_old_version_firmware.getText().toString().split(": ")[1];
                        if (!latest_version.equalsIgnoreCase(curr_version)) {
                            // An empty or "0" server version means no usable image, so nothing is
                            // done.
                            if (!AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase("") && !AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase("0")) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.updating_firmware), Toast.LENGTH_SHORT).show();
                                // DFU mode is requested only while connected; the progress dialog
                                // is shown first, so its static views exist before progress
                                // arrives.
                                if (GlobalData.status_Connected) {
                                    showTranslateDialog();
                                    Constant.ISMEASURE = false;
                                    ScanBLE.getInstance(getActivity()).setDFUMode();
                                } else {
                                    MainActivityNew.setBT();
                                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.extense_reconnect), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                    new MainActivityNew().scan();
                                }
                            }

                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.upto_date), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Error path: with a connection, it re-requests the firmware version and
                    // server info so a later press can proceed; without one, the user is asked to
                    // reconnect and a scan is started.
                    if (GlobalData.status_Connected) {
                        Constant.ISMEASURE = false;
                        ScanBLE.getInstance(getActivity()).getFirmwareVersion();
                        FragmentActivity activity = getActivity();
                        if (isAdded() && activity != null) {
                            getFirmware();
                        }
                    } else {
                        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.extense_reconnect), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        new MainActivityNew().scan();
                    }
                    Log.e("Exception", e.toString());
                }
            }
        } else {
            // No cached battery value: the battery check is skipped and the update is decided on
            // the device and server versions alone.
            Constant.ISMEASURE = false;
            ScanBLE.getInstance(getActivity()).getFirmwareVersion();
            try {
                // The device counts as up to date only when its version is known, that is neither
                // "--" nor "0000", and equals the server's first entry in dotted form.
                if (!Constant.FIRMWARE_VERSION.equalsIgnoreCase("--") && !Constant.FIRMWARE_VERSION.equalsIgnoreCase("0000") && AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase(verConvert(Constant.FIRMWARE_VERSION))) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.upto_date), Toast.LENGTH_SHORT).show();

                } else if (AppInstance.firmware.getData().get(0).getVersion_no() != null && !AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase("") && !AppInstance.firmware.getData().get(0).getVersion_no().equalsIgnoreCase("0")) {
                    // Unlike the branch above, this path compares no label texts; any non-empty
                    // server version other than "0" starts the update.
                    Toast.makeText(getActivity(), getResources().getString(R.string.updating_firmware), Toast.LENGTH_SHORT).show();
                    if (GlobalData.status_Connected) {
                        showTranslateDialog();
                        Constant.ISMEASURE = false;
                        ScanBLE.getInstance(getActivity()).setDFUMode();
                    } else {
                        MainActivityNew.setBT();
                        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.extense_reconnect), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        new MainActivityNew().scan();
                    }
                }
            } catch (Exception e) {
                // Same recovery as the battery branch: refetch the firmware data when connected,
                // otherwise prompt for reconnection and scan.
                if (GlobalData.status_Connected) {
                    Constant.ISMEASURE = false;
                    ScanBLE.getInstance(getActivity()).getFirmwareVersion();
                    FragmentActivity activity = getActivity();
                    if (isAdded() && activity != null) {
                        getFirmware();
                    }
                } else {
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.extense_reconnect), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    new MainActivityNew().scan();
                }
                Log.e("Exception", e.toString());
            }
        }
    }
}
