/*
 * Shows the signed-in user's sub-accounts in a list, with how many more slots they may use, and
 * opens a separate screen to add one. Each time the fragment resumes, getData shows a blocking
 * progress dialog, requests the list over Retrofit, and fills the list and two count texts half a
 * second after a successful reply. The views, context, dialog and pending calls sit in static
 * fields so the static getData and deleteSubAccount can reach them, which means onCreateView must
 * run before either is called. A successful delete calls getData again to refresh the screen, and
 * onDestroyView cancels any pending call and closes the dialog.
 */
package com.braveto.sugartrend.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.adapter.AccountListAdapter;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.constant.SubAccountList;
import com.braveto.sugartrend.font.Regular;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.EncryDecryHelper;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Acts as its own click listener for the two buttons; a bare instance does nothing until the host
 * attaches it and creates its view.
 */
public class AccountFragment extends BaseFragment implements
        View.OnClickListener {
    private static final String TAG = "AccountFragment";
    private AppCompatButton buttonAccUser, buttonAddAccount;
    private View view;
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * Static so the static request methods can use it; it is replaced each time a view is created,
     * so it always points at the latest layout.
     */
    static LinearLayout main_layout;
    static Context mContext;
    /**
     * One dialog shared by getData and deleteSubAccount; a new request overwrites the reference,
     * and every callback dismisses whatever this field holds at that moment.
     */
    private static ProgressDialog pDialog;
    /**
     * Kept so onDestroyView can cancel the request in flight; each getData call replaces it.
     */
    private static Call<SubAccountList> subAccountCall;
    private static Call<JsonObject> deleteCall;
    private static AccountListAdapter bottomAdapter;

    private static ListView listBottomItem;
    static Retrofit retrofit;
    static RetroJson retroJson;
    private Regular hr_select_button;
    static RetrofitObjectSugar retrofitObject;
    private static AppCompatTextView txtRemaining, txtMeasurementStatus;
    private static TextView txtIsSchedule;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.account());
        view = mInflater.inflate(R.layout.layout_subaccount_main, container,
                false);
        // Views are bound before the context is set, but nothing in initView reads mContext, so
        // the order does not matter here.
        initView(view);
        mActivity = getActivity();
        // onResume runs after onCreateView, so by the time getData reads this field it holds the
        // current activity.
        mContext = getActivity();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) {
        main_layout=(LinearLayout)view.findViewById(R.id.main_layout);
        buttonAccUser = (AppCompatButton) view.findViewById(R.id.buttonAccUser);
        buttonAddAccount = (AppCompatButton) view
                .findViewById(R.id.buttonAddAccount);
        hr_select_button = (Regular) view.findViewById(R.id.hr_select_button);
        txtRemaining = (AppCompatTextView) view.findViewById(R.id.txtRemaining);
        txtMeasurementStatus = (AppCompatTextView) view.findViewById(R.id.txtMeasurementStatus);
        txtIsSchedule = (TextView) view.findViewById(R.id.txtIsData);
        listBottomItem = (ListView) view.findViewById(R.id.listBottomItem);

        // Applies the app's regular typeface to both buttons and to the empty-list text in one
        // call.
        FontHelper.setViewFont(MyApplication.sRegular, view,
                R.id.buttonAccUser, R.id.buttonAddAccount, R.id.txtIsData);

        // onClick has a case only for buttonAddAccount, so a tap on buttonAccUser passes through
        // the switch with no effect.
        buttonAccUser.setOnClickListener(this);
        buttonAddAccount.setOnClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Splits a count of seconds into hours, minutes and seconds, padding each part to two digits:
     * 3725 gives hour 1, leftover 125, minute 2, second 5, so "01:02:05". Hours are not capped, so
     * 360000 seconds gives "100:00:00".
     */
    private String turnSecLong2Str(long seconds) {
        int hour, min, sec;

        hour = (int) (seconds / 3600);

        // Subtracting whole hours first keeps the minute count below 60; the same is then done for
        // minutes to get the seconds.
        long minsec = seconds - (hour * 3600);
        min = (int) (minsec / 60);

        sec = (int) (minsec - (min * 60));

        StringBuilder sb = new StringBuilder();

        sb.append(hour >= 10 ? String.valueOf(hour) : "0" + hour);
        sb.append(":");
        sb.append(min >= 10 ? String.valueOf(min) : "0" + min);
        sb.append(":");
        sb.append(sec >= 10 ? String.valueOf(sec) : "0" + sec);

        return sb.toString();

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after this would dismiss the dialog of a gone screen and fill its views.
        if (subAccountCall != null) subAccountCall.cancel();
        if (deleteCall != null) deleteCall.cancel();
        if (pDialog != null) pDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the first ten characters of at most four non-empty entries, in order, skipping null
     * and "" entries. For example, "abcdefghijkl" becomes "abcdefghij". Any non-empty entry
     * shorter than ten characters makes subSequence throw.
     */
    public ArrayList<String> getFourDaysList(List<String> link) {
        ArrayList<String> fourDays = new ArrayList<String>();
        for (int i = 0; i < link.size(); i++) {
            if (link.get(i) == null || "".equals(link.get(i))) {
                continue;
            }
            // The size is checked before adding, so the loop stops after exactly four entries have
            // been taken.
            if (fourDays.size() == 4) {
                break;
            }
            fourDays.add((String) link.get(i).subSequence(0, 10));
        }

        return fourDays;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means the list is refreshed after returning from the
        // add-account screen.
        getData();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.buttonAddAccount:
                Fragment addSubAccountFragment = new AddSubAccountFragment();
                GlobalData.isMain = false;
                Bundle bundle = new Bundle();
                bundle.putString("KEY", "LEFT_FLAG");
                addSubAccountFragment.setArguments(bundle);
                // Passes false for isMain and uses the account-management string as the title of
                // the new screen.
                switchFragment(
                        addSubAccountFragment,
                        getResources().getString(
                                R.string.account_management), false);

                break;
        }
    }


    /**
     * Returns true when there is no dialog, it has no Dialog yet, or it is hidden, meaning nothing
     * from it is on screen.
     */
    public boolean isShowDiaLog(DialogFragment dialog) {
        return (dialog == null || dialog.getDialog() == null || !dialog
                .getDialog().isShowing());
    }


    /**
     * Does nothing when the fragment is detached or when the host is not a MainActivityNew.
     */
    private void switchFragment(Fragment fragment, String title, Boolean isMain) {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivity = (MainActivityNew) getActivity();
            mainActivity.switchConent(fragment, isMain, title);
        }
    }


    public static void getData() {
        // The dialog is opened before the try block so that every exit path, including the catch,
        // can dismiss it.
        pDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.pl_wait), true);
        pDialog.setCancelable(false);
        try {
            String userId = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
            // A stored id of "0" skips the request entirely, and only the dialog is closed.
            if (!userId.equalsIgnoreCase("0")) {
                retrofit = retrofitObject.getInstance();
                retroJson = retrofit.create(RetroJson.class);

                // Sends the action name, the user id, the device id from getIMEI, and a signature:
                // the MD5 hex of a value decrypted by EncryDecryHelper with that device id
                // appended, so the signature differs per device.
                subAccountCall = retroJson.get_all_subaccount1("getallsubaccount", userId, getIMEI(mContext),
                        md5(EncryDecryHelper.getInstance().decrypt("m45NAvQ3d3B96O6ktfX2Uu5sVrPi92Ycdy5BuYu0grb3IGUMlqwqrVdkkImgKx+a") + getIMEI(mContext)),  "YOUR_COMPANY_KEY");
                subAccountCall.enqueue(new Callback<SubAccountList>() {
                            @Override
                            public void onResponse(Call<SubAccountList> call, final Response<SubAccountList> response) {

                                // Dismissed first so the dialog closes on every outcome of the
                                // reply, including one that throws below.
                                pDialog.dismiss();
                                try {
                                    if (response.isSuccessful()) {
                                        txtIsSchedule.setVisibility(View.GONE);
                                        listBottomItem.setVisibility(View.VISIBLE);

                                        // Handler() binds to the looper of the thread running this
                                        // callback, and Retrofit on Android runs callbacks on the
                                        // main thread, so the views are filled there 500 ms later.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The reply is kept in the shared AppInstance field
                                                // so other code can read the same list.
                                                AppInstance.subAccountList = response.body();

                                                if (AppInstance.subAccountList.getSubaccount() != null &&
                                                        AppInstance.subAccountList.getSubaccount().size() > 0) {

                                                    txtIsSchedule.setVisibility(View.GONE);
                                                    bottomAdapter = new AccountListAdapter(mContext, AppInstance.subAccountList.getSubaccount());
                                                    listBottomItem.setAdapter(bottomAdapter);
                                                    bottomAdapter.notifyDataSetChanged();



                                                    ///Create Slot Remaining
                                                    if(AppInstance.subAccountList.getSubaccount().size() < Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive())){
                                                        // Remaining slots are the parsed limit minus the
                                                        // number of sub-accounts: a limit of "5" with 3
                                                        // sub-accounts shows 2 in both texts.
                                                        txtRemaining.setText((Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive())-AppInstance.subAccountList.getSubaccount().size())
                                                                +" "+mContext.getResources().getString(R.string.slot_remain));
                                                        txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                                                                +" "+(Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive())-AppInstance.subAccountList.getSubaccount().size())
                                                                +" "+mContext.getResources().getString(R.string.accounts));
                                                    }else {
                                                        // When the count has reached or passed the limit,
                                                        // zero is shown, so the text never goes negative.
                                                        txtRemaining.setText("0 " +mContext.getResources().getString(R.string.slot_remain));
                                                        txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                                                                +" 0 "+mContext.getResources().getString(R.string.accounts));
                                                    }
                                                } else {
                                                    txtIsSchedule.setVisibility(View.VISIBLE);

                                                    // The list is null or empty here: no slot is used.
                                                    if(0 < Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive())){
                                                        // With no sub-accounts listed, the whole limit is
                                                        // available: a limit of "5" shows 5.
                                                        txtRemaining.setText(Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive())
                                                                +" "+mContext.getResources().getString(R.string.slot_remain));
                                                        txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                                                                +" "+Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive())
                                                                +" "+mContext.getResources().getString(R.string.accounts));
                                                    }else {
                                                        txtRemaining.setText("0"+mContext.getResources().getString(R.string.slot_remain));
                                                        txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                                                                +" 0 "+mContext.getResources().getString(R.string.accounts));
                                                    }

                                                }

                                            }
                                        }, 500);

                                    } else {
                                        // The error body is parsed only as a check; if it is not
                                        // JSON, the catch below sets the same zero texts.
                                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                        txtIsSchedule.setVisibility(View.VISIBLE);
                                        listBottomItem.setVisibility(View.GONE);

                                        txtRemaining.setText("0"+mContext.getResources().getString(R.string.slot_remain));
                                        txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                                                +" 0 "+mContext.getResources().getString(R.string.accounts));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    txtRemaining.setText("0"+mContext.getResources().getString(R.string.slot_remain));
                                    txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                                            +" 0 "+mContext.getResources().getString(R.string.accounts));
                                }
                            }

                            @Override
                            public void onFailure(Call<SubAccountList> call, Throwable t) {
                                // A call cancelled by onDestroyView returns here without touching
                                // the dialog or views of a screen that no longer exists.
                                if (call.isCanceled()) return;
                                pDialog.dismiss();
                                t.printStackTrace();
                                txtRemaining.setText("0"+mContext.getResources().getString(R.string.slot_remain));
                                txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                                        +" 0 "+mContext.getResources().getString(R.string.accounts));
                            }
                        });
            } else {
                pDialog.dismiss();
            }
        } catch (Throwable e) {
            // Catches failures while building or enqueuing the request, such as a failing decrypt,
            // and shows zero slots.
            pDialog.dismiss();
            e.printStackTrace();
            txtRemaining.setText("0"+mContext.getResources().getString(R.string.slot_remain));
            txtMeasurementStatus.setText(mContext.getResources().getString(R.string.you_can_manage_2)
                    +" 0 "+mContext.getResources().getString(R.string.accounts));
        }
    }

    /**
     * Sends only the sub-account id, with no device signature; on success it shows a snackbar and
     * reloads through getData, which opens a fresh dialog.
     */
    public static void deleteSubAccount(String accountUserId) {
        pDialog = ProgressDialog.show(mContext, "", mContext.getResources()
                .getString(R.string.pl_wait), true);
        pDialog.setCancelable(false);
        try {
            String userId = PrefUtils.getString(mContext, "User_Info_UserId_Helo", "");
            if (!userId.equalsIgnoreCase("0")) {
                retrofit = retrofitObject.getInstance();
                retroJson = retrofit.create(RetroJson.class);

                deleteCall = retroJson.delete_all_subaccount1(accountUserId);
                deleteCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                        pDialog.dismiss();
                        try {
                            // A non-null body that is successful counts as a deleted account; a
                            // non-null error body is reported as "Error" in the separate check
                            // below.
                            if (response.body() != null) {
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    showSnackbar(mContext.getResources().getString(R.string.sub_user_delete));
                                    // Reloads the list so both the rows and the slot counts
                                    // reflect the deletion.
                                    getData();
                                } else {
                                    showSnackbar("Error");
                                }
                            }
                            if (response.errorBody() != null) {
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                showSnackbar("Error");
                            }
                        } catch (Exception e) {
                            // Any parse failure here is only logged; the dialog was already
                            // dismissed above.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Like the list request, a cancelled delete leaves the UI untouched.
                        if (call.isCanceled()) return;
                        pDialog.dismiss();
                        t.printStackTrace();
                    }
                });
            } else {
                pDialog.dismiss();
            }
        } catch (Throwable e) {
            pDialog.dismiss();
            e.printStackTrace();
        }
    }

    public static void showSnackbar(String msg) {
        // Anchored on the layout of the most recently created view, so the message appears on the
        // current screen.
        Snackbar snackbar = Snackbar.make(main_layout, msg, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }


    private static String getIMEI(Context context) {
        // Returns Settings.Secure.ANDROID_ID rather than a telephony identifier; this value feeds
        // both the request and its signature.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes, 32 characters long, or "" if the digest
     * cannot be created. getBytes uses the platform default charset.
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes "ff"
                // rather than a negative value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values so each byte takes two characters: 10 becomes "a", then
                // "0a".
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


}
