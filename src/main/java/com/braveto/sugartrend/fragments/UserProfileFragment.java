/*
 * Lets the user view and edit a profile's name, surname and birth date. When the view is built,
 * initView wires the form: letter-only filters, a birthday field that opens a date picker, a
 * gender radio group and the save button. getData then fetches the profile with Retrofit, using
 * the user id stored in preferences, and fills the fields half a second after the response
 * arrives. Save runs validate and then sendData, which posts the trimmed values and shows the
 * server's message in a Snackbar. Both requests share one ProgressDialog field, which is shown
 * before each call and dismissed in its callbacks.
 */
package com.braveto.sugartrend.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.constant.ProfileDetails;
import com.braveto.sugartrend.constant.Subaccount;
import com.braveto.sugartrend.constant.UserProfile;
import com.braveto.sugartrend.font.Regular;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "UserProfileFragment";
    private AppCompatTextView textGender;
    private EditText etName, etSurName, etBday, etNickName, etAge;
    private AppCompatButton buttonAddAccount;
    private View view;
    private Regular hr_measure_title;
    private RadioGroup radioGroup;
    private RadioButton radioButton1, radioButton2;
    private RadioButton rb;
    private LayoutInflater mInflater;
    private LinearLayout main_layout;
    /**
     * Index of the list entry that fills the form; nothing in this class changes it from 0.
     */
    private int position=0;
    private Activity mActivity;
    /**
     * Shared by getData and sendData; each call replaces it and its callbacks dismiss whichever
     * dialog is current.
     */
    private ProgressDialog pDialog;
    RetrofitObjectSugar retrofitObject;
    Retrofit retrofit;
    RetroJson retroJson;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.profile());
        view = inflater.inflate(R.layout.layout_profile, container, false);
        // initView must run before getData, because the response callback writes into the EditText
        // fields it looks up.
        initView(view);
        mActivity=getActivity();

        getData();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View v) {
        buttonAddAccount = v.findViewById(R.id.buttonAddAccount);
        buttonAddAccount.setText(getActivity().getResources().getString(R.string.save));
        buttonAddAccount.setAllCaps(false);
        hr_measure_title = v.findViewById(R.id.hr_measure_title);
        hr_measure_title.setVisibility(View.VISIBLE);

        String detail = PrefUtils.getString(getActivity(),"DETAIL","");
        if (!detail.equalsIgnoreCase("")){
            if (detail.matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")) {
                hr_measure_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_mail, 0, 0, 0);
                hr_measure_title.setCompoundDrawablePadding(18);
            } else {
                hr_measure_title.setCompoundDrawablePadding(18);
                hr_measure_title.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.reg_mobile_select_country, 0, 0, 0);
            }
            hr_measure_title.setText(detail);
        }


        etName = v.findViewById(R.id.etName);
        etSurName = v.findViewById(R.id.etSurName);
        // Returning the source keeps the typed text and returning "" drops it. The regex is tested
        // on the whole inserted chunk, so pasting "Ann2" drops all four characters, not only the
        // digit.
        etName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        }});

        // Same rule as the name field: only letters and spaces are accepted, checked per inserted
        // chunk.
        etSurName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        }});
        etBday = v.findViewById(R.id.etBday);
        etNickName = v.findViewById(R.id.etNickName);
        etAge = v.findViewById(R.id.etAge);
        textGender = v.findViewById(R.id.textGender);
        radioGroup =  v.findViewById(R.id.radioGroup);
        // No gender is selected until setData checks one of the two buttons.
        radioGroup.clearCheck();
        radioButton1 = v.findViewById(R.id.radioButton1);
        radioButton2 = v.findViewById(R.id.radioButton2);
        main_layout = v.findViewById(R.id.oxygenation_main_layout);

        // Focusing the birthday field, for example by moving to it from the keyboard, runs onClick
        // as a tap does, so the date picker opens either way.
        etBday.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etBday.performClick();
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // When the group is cleared, the id passed is -1 (View.NO_ID), and findViewById
                // returns null for it, so rb becomes null.
                rb = group.findViewById(checkedId);
            }

        });
        etAge.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, so the IME's default handling never
                // runs for this field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // hideKeyboard runs first, while this field still has focus, because it takes
                    // the window token from the activity's focused view.
                    hideKeyboard();
                    v.clearFocus();
                }
                return true;
            }
        });
        FontHelper.setViewFont(MyApplication.sRegular,
                v,
                R.id.buttonAddAccount,
                R.id.etName,
                R.id.etAge,
                R.id.etSurName,
                R.id.etBday,
                R.id.etNickName,
                R.id.textGender,
                R.id.radioButton1,
                R.id.radioButton2);

        // Both views route to this fragment's onClick, which branches on the view id.
        buttonAddAccount.setOnClickListener(this);
        etBday.setOnClickListener(this);

    }

    /**
     * Fills the form, including age and gender, from the sub-account at position, and does nothing
     * when that list is null or empty. A birth date of "0000-00-00" or "" leaves the birthday
     * field unchanged. A gender of "M" in any case checks the first radio button; any other value
     * checks the second.
     */
    public void setData(){
        if (AppInstance.subAccountList.getSubaccount()!=null && AppInstance.subAccountList.getSubaccount().size()>0) {

            etName.setText(AppInstance.subAccountList.getSubaccount().get(position).getName());
            etSurName.setText(AppInstance.subAccountList.getSubaccount().get(position).getSurname());

            if (!AppInstance.subAccountList.getSubaccount().get(position).getDateborn().equalsIgnoreCase("0000-00-00") &&
                    !AppInstance.subAccountList.getSubaccount().get(position).getDateborn().equalsIgnoreCase("")) {
                etBday.setText(AppInstance.subAccountList.getSubaccount().get(position).getDateborn());
            }

            etAge.setText(""+AppInstance.subAccountList.getSubaccount().get(position).getAge());

            if (AppInstance.subAccountList.getSubaccount().get(position).getGender().equalsIgnoreCase("M")) {
                radioButton1.setChecked(true);
                radioButton2.setChecked(false);
            } else {
                radioButton1.setChecked(false);
                radioButton2.setChecked(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Needs the activity to have a focused view, otherwise getCurrentFocus gives null.
     * HIDE_NOT_ALWAYS leaves a keyboard up if it was explicitly forced open.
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

    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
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

    public void onResume() {
        super.onResume();
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Save sends data only after every check in validate passes. The birthday branch opens a
        // date picker set to today's date.
        switch (v.getId()) {
            case R.id.buttonAddAccount:
                if (validate()) {
                    sendData();
                }
                break;
            case R.id.etBday:
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datepicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        boolean two_digit_month = false;
                        boolean two_digit_day = false;
                        // monthOfYear is zero-based, so it is shifted by one first; each flag
                        // becomes true once its value reaches 10.
                        if ((monthOfYear + 1) / 10 == 0 && (monthOfYear + 1) / 100 == 0) {
                            two_digit_month = false;
                        } else {
                            two_digit_month = true;
                        }
                        if (dayOfMonth / 10 == 0 && dayOfMonth / 100 == 0) {
                            two_digit_day = false;
                        } else {
                            two_digit_day = true;
                        }

                        // The four ifs run in order and later ones overwrite earlier text, so one
                        // zero-padded form remains. Month index 2 and day 5 match the first,
                        // second and third ifs, and the third leaves year-03-05. Month index 10
                        // and day 5 match only the second and give year-11-05.
                        if (!two_digit_month)
                            etBday.setText(year + "-0" + (monthOfYear + 1) + "-" + dayOfMonth);
                        if (!two_digit_day)
                            etBday.setText(year + "-" + (monthOfYear + 1) + "-0" + dayOfMonth);
                        if (!two_digit_month && !two_digit_day)
                            etBday.setText(year + "-0" + (monthOfYear + 1) + "-0" + dayOfMonth);
                        if (two_digit_month && two_digit_day)
                            etBday.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        // The zero-based month is passed on unchanged, which is what getAge
                        // compares against Calendar.MONTH.
                        etAge.setText("" + getAge(year, monthOfYear, dayOfMonth));
                    }
                }, year, month, day);

                Calendar maxCal = Calendar.getInstance();
                // The newest date that can be picked is five years before now, so a later birth
                // date cannot be chosen.
                maxCal.add(Calendar.YEAR, -5);
                datepicker.getDatePicker().setMaxDate(maxCal.getTimeInMillis());
                datepicker.show();
                break;
        }
    }

    /**
     * Age as the difference in years, minus one when the birthday month is later than the current
     * month, or equals it and its day is later; born 2000-05-20 with today 2024-05-10 gives
     * 24 - 1 = 23.
     */
    public Integer getAge(Integer year, Integer month, Integer day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // Only the year is read back from dob; the month and day comparison below uses the
        // arguments directly.
        dob.set(year, month, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // month is zero-based, as Calendar.MONTH
        if (month > today.get(Calendar.MONTH) || month == today.get(Calendar.MONTH) && day > today.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }

    @SuppressLint("ResourceType")
    private boolean validate() {

        if (etName.getText().toString().equals("")) {
            showSnackbar(getResources().getString(R.string.pl_enter_name));
            etName.requestFocus();
            etName.setError(getResources().getString(R.string.pl_enter_name));
            return false;
        }

        else if(etName.getText().toString().trim().length()<1){
            showSnackbar(getResources().getString(R.string.name_must_big));
            etName.requestFocus();
            etName.setError(getResources().getString(R.string.name_must_big));
            return false;
        }

            if (etSurName.getText().toString().equals("")) {
                showSnackbar(getResources().getString(R.string.pl_enter_surname));
                etSurName.requestFocus();
                etSurName.setError(getResources().getString(R.string.pl_enter_surname));
                return false;
            }

          else if(etSurName.getText().toString().trim().length()<1){
                showSnackbar(getResources().getString(R.string.surname_must_big));
                etSurName.requestFocus();
                etSurName.setError(getResources().getString(R.string.surname_must_big));
                return false;
            }

            else if(etBday.getText().toString().equals("")) {
                showSnackbar(getResources().getString(R.string.enter_dob));
                etBday.setError(getResources().getString(R.string.enter_dob));
                etBday.requestFocus();
                // Reopens the date picker so the missing birth date can be chosen at once.
                etBday.performClick();
                return false;
            }

            else {
                // Clears a leftover birthday error once every check has passed.
                etBday.setError(null);
                return true;
            }
    }

    public void showSnackbar(String message) {
        // Anchored on the form's root layout, so the message appears over this screen.
        Snackbar snackbar = Snackbar.make(main_layout, message, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    /**
     * Does nothing when the fragment is detached or when its host is not MainActivityNew;
     * otherwise the host activity swaps in the given fragment with its title.
     */
    private void switchFragment(Fragment fragment, String title, Boolean isMain) {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivity = (MainActivityNew) getActivity();
            mainActivity.switchConent(fragment, isMain, title);
        }
    }
    public void sendData(){

        // The dialog cannot be dismissed by the user, so only the callbacks or the error paths
        // below close it.
        pDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.pl_wait), true);
        pDialog.setCancelable(false);
        try{
            String userId = PrefUtils.getString(getActivity(),"User_Info_UserId_Helo","");

            // The request is sent only when a user id is stored; otherwise the dialog is closed at
            // once.
            if(!userId.equalsIgnoreCase("") && !userId.equalsIgnoreCase("")&&(userId)!=null) {

                retrofit = retrofitObject.getInstance();
                retroJson = retrofit.create(RetroJson.class);
                // The birthday goes as shown in the field, which is year-month-day from the picker
                // or whatever the server returned.
                Call<JsonObject> call = retroJson.updateUserProfile(userId,etName.getText().toString().trim(),etSurName.getText().toString().trim(),
                        etBday.getText().toString().trim());
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Dismissed before parsing so the dialog closes whatever the outcome of
                        // the parse.
                        pDialog.dismiss();
                        try {
                            if (response.body() != null) {
                                if (response.isSuccessful()) {
                                    // The Gson body is converted to org.json through its string
                                    // form. statusCode is compared as the text "200", ignoring
                                    // case, and uiMessage is shown on success.
                                    JSONObject object = new JSONObject(response.body().toString());

                                    if (object.getString("statusCode").equalsIgnoreCase("200")) {
                                        showSnackbar(object.getString("uiMessage"));

                                    } else {
                                        showSnackbar("Error");

                                    }
                                }

                            }
                            // For a non-2xx reply Retrofit leaves body null and fills errorBody,
                            // whose uiMessage is shown instead.
                            if (response.errorBody() != null) {
                                JSONObject object = new JSONObject(response.errorBody().string());
                                showSnackbar(object.getString("uiMessage"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure closes the dialog and logs the error without telling
                        // the user.
                        pDialog.dismiss();
                        t.printStackTrace();
                    }
                });

            } else {
                pDialog.dismiss();
            }
        }catch (Throwable e){
            // Closes the dialog if building or sending the call throws, so the blocking dialog
            // does not stay up.
            pDialog.dismiss();
            e.printStackTrace();
        }

    }
    private void clearAll() {
        AccountFragment fragment = new AccountFragment();
        GlobalData.isMain = false;
        switchFragment(fragment, getResources().getString(R.string.account_management), false);

    }
    private static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void getData() {
        try {

            pDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.pl_wait), true);
            pDialog.setCancelable(false);
            String userId = PrefUtils.getString(getActivity(),"User_Info_UserId_Helo","");
            // Only a stored id of exactly "0" skips the request; the default empty id is still
            // sent.
            if(!userId.equalsIgnoreCase("0")) {
                retrofit = retrofitObject.getInstance();
                retroJson = retrofit.create(RetroJson.class);
                Call<UserProfile> call = retroJson.getUserProfile(userId);
                call.enqueue(new Callback<UserProfile>() {
                    @Override
                    public void onResponse(Call<UserProfile> call, final Response<UserProfile> response) {
                        pDialog.dismiss();
                        try {
                            if (response.isSuccessful()) {
                                // Retrofit delivers callbacks on the Android main thread, so this
                                // Handler posts to the main looper and the fields are filled 500
                                // ms later.
                                new Handler().postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                // The response is kept in AppInstance.userProfile
                                                // for other screens, even when it has no entries.
                                                AppInstance.userProfile = response.body();

                                                if(AppInstance.userProfile.getData()!=null && AppInstance.userProfile.getData().size()>0) {
                                                    etName.setText(AppInstance.userProfile.getData().get(position).getName());
                                                    etSurName.setText(AppInstance.userProfile.getData().get(position).getSurname());
                                                    // A "0000-00-00" or empty birthday from the server
                                                    // leaves the field unchanged.
                                                    if (!AppInstance.userProfile.getData().get(position).getBirthday().equalsIgnoreCase("0000-00-00")&&
                                                            !AppInstance.userProfile.getData().get(position).getBirthday().equalsIgnoreCase("")) {
                                                        etBday.setText(AppInstance.userProfile.getData().get(position).getBirthday());
                                                    }
                                                }else{
                                                    try {
                                                        // requireActivity throws IllegalStateException if
                                                        // the fragment was detached during the delay; that
                                                        // case is only logged.
                                                        Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.no_user_found), Toast.LENGTH_SHORT).show();
                                                    }catch (IllegalStateException ex){
                                                        Log.e("exce",ex.toString(),ex);
                                                    }
                                                }
                                            }
                                        }, 500);

                            } else {
                                try{
                                    // On an unsuccessful reply the server's uiMessage is read from
                                    // errorBody; any read or parse failure is logged.
                                    JSONObject object = new JSONObject(response.errorBody().string());
                                    showSnackbar(object.getString("uiMessage"));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void onFailure(Call<UserProfile> call, Throwable t) {
                        t.printStackTrace();
                        pDialog.dismiss();
                    }
                });

            }else {
                pDialog.dismiss();
            }
        }catch (Throwable t){
          t.printStackTrace();
        }

    }
}
