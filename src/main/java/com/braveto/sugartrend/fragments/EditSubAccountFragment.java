/*
 * Shows a form for editing one sub-account, picked by its index in the shared
 * AppInstance.subAccountList, and sends the edited values to the server through Retrofit.
 * onCreateView inflates the layout, initView finds the views and attaches filters and listeners,
 * and then, if arguments are present, setData fills the fields from the list entry at the index
 * given under "position". onClick routes the events: the birthday field opens a date picker that
 * writes the date and the derived age, the update button runs validate and then sendData, and the
 * back button returns to AccountFragment. sendData shows a blocking progress dialog, posts the
 * update, and on success moves back to the account list through clearAll.
 */
package com.braveto.sugartrend.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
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
import com.braveto.sugartrend.constant.Subaccount;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.EncryDecryHelper;
import com.braveto.sugartrend.utils.FontHelper;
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

public class EditSubAccountFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AccountFragment.class.getSimpleName();
    private View view;
    private AppCompatButton buttonAccUser, buttonBackToList, buttonAddAccount;
    private EditText etName, etSurName, etBday,etNickName,etAge;
    private AppCompatTextView textGender;
    private RadioGroup radioGroup;
    private RadioButton radioButton1, radioButton2;
    /**
     * The radio button picked for gender. The checked-change listener sets it and validate sets it
     * again; sendData sends its label text as the gender value.
     */
    private RadioButton rb;
    Retrofit retrofit;
    RetrofitObjectSugar retrofitObject;
    RetroJson retroJson;
    private LinearLayout main_layout;
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * Created by sendData and dismissed on each of its exits, so the blocking dialog never stays
     * on screen.
     */
    private ProgressDialog pDialog;
    private AppCompatTextView txtMeasurementStatus;
    /**
     * Index into AppInstance.subAccountList.getSubaccount(), shared by setData and sendData. It
     * stays 0 when the fragment gets no arguments.
     */
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.edit_sub_account());


        view = inflater.inflate(R.layout.layout_add_sub_account, container, false);
        // initView has to run before setData, because setData writes into the views that initView
        // looks up.
        initView(view);

        mActivity = getActivity();
        Bundle bundle = getArguments();
        if(bundle!=null) {
            position = bundle.getInt("position");
            setData();
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initView(View view) {
        buttonAccUser = (AppCompatButton) view.findViewById(R.id.buttonAccUser);
        buttonBackToList = (AppCompatButton) view.findViewById(R.id.buttonBackToList);
        buttonAddAccount = (AppCompatButton) view.findViewById(R.id.buttonAddAccount);
        // The layout is shared with the add-account form, so the submit button is relabelled as an
        // update button here.
        buttonAddAccount.setText(getActivity().getResources().getString(R.string.update));
        txtMeasurementStatus = (AppCompatTextView) view.findViewById(R.id.txtMeasurementStatus);

        try  {
            if (AppInstance.subAccountList.getSubaccount() != null && AppInstance.subAccountList.getSubaccount().size() > 0) {
                // Remaining slots are the active limit parsed from getFirstSubAccountsActive()
                // minus the current sub-account count; a limit of "5" with 3 sub-accounts shows 2.
                // If the limit is not numeric, parseInt throws, the catch below logs it, and the
                // text is left as the layout had it.
                int temp = Integer.parseInt(AppInstance.subAccountList.getFirstSubAccountsActive()) - AppInstance.subAccountList.getSubaccount().size();
                txtMeasurementStatus.setText(getActivity().getResources().getString(R.string.you_can_manage_2) + " " + temp + " " + getActivity().getResources().getString(R.string.accounts));
            } else {
                // With no sub-accounts the message shows 0 rather than the limit.
                txtMeasurementStatus.setText(getActivity().getResources().getString(R.string.you_can_manage_2) + " " + "0" + " " + getActivity().getResources().getString(R.string.accounts));
            }
        }catch (Exception e){
            Log.e("Exception occured" , e.toString(),e);
        }
        etName = (EditText) view.findViewById(R.id.etName);
        etSurName = (EditText) view.findViewById(R.id.etSurName);
        // Each typed or pasted chunk is kept only when every character is an ASCII letter or a
        // space. Otherwise "" is returned, which drops the whole chunk, so pasting "Ann1" inserts
        // nothing. An empty source, as in a deletion, passes unchanged.
        etName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }

                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        }
        });


        // Uses the same letters-and-spaces rule as the name field.
        etSurName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }

                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        }
        });

        etBday = (EditText) view.findViewById(R.id.etBday);

        etNickName = (EditText) view.findViewById(R.id.etNickName);

        etAge= (EditText) view.findViewById(R.id.etAge);
        textGender = (AppCompatTextView) view.findViewById(R.id.textGender);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        radioGroup.clearCheck();
        radioButton1 = (RadioButton) view.findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) view.findViewById(R.id.radioButton2);

        main_layout = (LinearLayout) view.findViewById(R.id.oxygenation_main_layout);

        // Reaching the birthday field by focus, not just by a tap, calls performClick, so onClick
        // opens the date picker either way.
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
                // Keeps rb in step with the user's choice. validate reads the checked id again
                // anyway before it trusts rb.
                rb = (RadioButton) group.findViewById(checkedId);

            }
        });

        // Returning true consumes every editor action on the age field, so the keyboard never
        // moves focus by itself. Only the Next action also hides the keyboard and clears focus.
        etAge.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                }

                return true;
            }
        });

        FontHelper.setViewFont(MyApplication.sRegular, view, R.id.buttonAccUser, R.id.buttonBackToList,
                R.id.buttonAddAccount,R.id.txtMeasurementStatus, R.id.etName, R.id.etAge, R.id.etSurName, R.id.etBday, R.id.etNickName, R.id.textGender, R.id.radioButton1,
                R.id.radioButton2);

        // All four views share this fragment as listener, and onClick tells them apart by view id.
        buttonAccUser.setOnClickListener(this);
        buttonBackToList.setOnClickListener(this);
        buttonAddAccount.setOnClickListener(this);
        etBday.setOnClickListener(this);
    }


    public void setData(){
        // Fills the form only when the list has entries, and position must be within its range or
        // get throws IndexOutOfBoundsException.
        if(AppInstance.subAccountList.getSubaccount()!= null && AppInstance.subAccountList.getSubaccount().size()>0) {
            etName.setText(AppInstance.subAccountList.getSubaccount().get(position).getName());
            etSurName.setText(AppInstance.subAccountList.getSubaccount().get(position).getSurname());
            // A stored birth date of "0000-00-00" or "" leaves the field blank, so validate will
            // ask for a date before an update can be sent.
            if(!AppInstance.subAccountList.getSubaccount().get(position).getDateborn().equalsIgnoreCase("0000-00-00") && !AppInstance.subAccountList.getSubaccount().get(position).getDateborn().equalsIgnoreCase(""))
                etBday.setText(AppInstance.subAccountList.getSubaccount().get(position).getDateborn());
            etAge.setText("" + AppInstance.subAccountList.getSubaccount().get(position).getAge());
            etNickName.setText("" + AppInstance.subAccountList.getSubaccount().get(position).getNickname());

            // Only gender "M" (any case) checks radioButton1. Any other value, including an empty
            // one, checks radioButton2. Either call also fires the radio listener, which sets rb.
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

    private void hideKeyboard() {
        // Hides the soft keyboard using the window token of whichever view currently has focus in
        // the activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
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
        int id = v.getId();
        switch (id) {
            case R.id.etBday: {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                // The picker opens on today's date, but the maximum date set below limits what can
                // be chosen.
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // DatePicker reports months from 0, so 1 is added for the text; for
                        // example, index 2 becomes month 3.
                        int month = monthOfYear + 1;
                        boolean twoDigitMonth, twoDigitDay;
                        // month / 10 == 0 holds only for months 1 to 9, so those need a leading
                        // zero. The day uses the same test below.
                        if (month / 10 == 0 && month / 100 == 0) {
                            twoDigitMonth = false;
                        } else {
                            twoDigitMonth = true;
                        }

                        if (dayOfMonth / 10 == 0 && dayOfMonth / 100 == 0) {
                            twoDigitDay = false;

                        } else {
                            twoDigitDay = true;
                        }

                        // These checks can run one after another, and the last one that matches
                        // decides the text. For month index 2 and day 7 of year Y, the first sets
                        // "Y-03-7", the second "Y-3-07", and the third the final "Y-03-07". Any
                        // part below 10 ends up zero-padded.
                        if (!twoDigitMonth)
                            etBday.setText(String.valueOf(year) + "-0" + String.valueOf(month) + "-" + String.valueOf(dayOfMonth));
                        if (!twoDigitDay)
                            etBday.setText(String.valueOf(year) + "-" + String.valueOf(month) + "-0" + String.valueOf(dayOfMonth));
                        if (!twoDigitMonth && !twoDigitDay)
                            etBday.setText(String.valueOf(year) + "-0" + String.valueOf(month) + "-0" + String.valueOf(dayOfMonth));
                        if (twoDigitMonth && twoDigitDay)
                            etBday.setText(String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(dayOfMonth));

                        // Passes the 0-based monthOfYear, which is what getAge expects.
                        etAge.setText(""+getAge(year,monthOfYear,dayOfMonth));
                    }
                }, mYear, mMonth, mDay);

                // Latest selectable birth date is five years ago
                Calendar calendar = Calendar.getInstance();
                // The latest date allowed is five years before today, which matches the minimum
                // age of 5 that validate checks.
                calendar.add(Calendar.YEAR, -5);
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

                datePickerDialog.show();
                break;
            }


            case R.id.buttonAddAccount: {
                // sendData runs only after every field passes validate, so sendData can assume rb
                // is set and the age text is numeric.
                if (validate()) {
                    sendData();
                }
            }

            break;

            case R.id.buttonBackToList:
                // Goes back to the list with KEY set to "LEFT_FLAG" and GlobalData.isMain cleared.
                // clearAll does not pass this argument.
                AccountFragment fragment = new AccountFragment();
                GlobalData.isMain = false;
                Bundle bundle = new Bundle();
                bundle.putString("KEY","LEFT_FLAG");
                fragment.setArguments(bundle);
                switchFragment(fragment, getResources().getString(R.string.account_management), false);
                break;

        }
    }


    /**
     * Takes a 0-based month. The age is the difference in years, less one if this year's birthday
     * has not come yet. With today at month index 2, day 10, and a birth at month index 5 ten
     * years earlier, the difference is 10 and the result is 9.
     */
    public Integer getAge(Integer year, Integer month, Integer day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // Only the YEAR of dob is read after this; month and day are compared using the parameters
        // directly.
        dob.set(year, month, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // Adding 1 to both sides gives the same result as comparing the 0-based months.
        if (month+1 > today.get(Calendar.MONTH)+1) {
            age--;
        } else {
            // In the birth month itself, a birth day later than today's day means the birthday is
            // still to come.
            if (month+1 == today.get(Calendar.MONTH)+1 && day > today.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        }

        return age;
    }



    @SuppressLint("ResourceType")
    private boolean validate() {
        // Checks run in a fixed order: name, surname, age, birthday, then gender. The first
        // failure shows a snackbar, marks the field and returns false, so only one error appears
        // at a time. The equals("") test catches an empty field; the trim test catches one holding
        // only spaces.
        if (etName.getText().toString().equals("")) {
            showSnackbar(getResources().getString(R.string.pl_enter_name));
            etName.requestFocus();
            etName.setError(getResources().getString(R.string.pl_enter_name));
            return false;
        } else if (etName.getText().toString().trim().length() < 1) {
            showSnackbar(getResources().getString(R.string.name_must_big));
            etName.requestFocus();
            etName.setError(getResources().getString(R.string.name_must_big));
            return false;
        } else if (etSurName.getText().toString().equals("")) {
            showSnackbar(getResources().getString(R.string.pl_enter_surname));
            etSurName.requestFocus();
            etSurName.setError(getResources().getString(R.string.pl_enter_surname));
            return false;
        } else if (etSurName.getText().toString().trim().length() < 1) {
            showSnackbar(getResources().getString(R.string.surname_must_big));
            etSurName.requestFocus();
            etSurName.setError(getResources().getString(R.string.surname_must_big));
            return false;
        }  else if(etAge.getText().toString().equals("")){
            showSnackbar(getResources().getString(R.string.enter_age));
            etBday.requestFocus();
            etBday.setError(getResources().getString(R.string.enter_age));
            return false;
        }else if(Integer.parseInt(etAge.getText().toString().trim()) < 5){
            showSnackbar(getResources().getString(R.string.enter_age));
            etBday.requestFocus();
            etBday.setError(getResources().getString(R.string.enter_age));
            return false;
        }else if(Integer.parseInt(etAge.getText().toString().trim()) > 120){
            showSnackbar(getResources().getString(R.string.users_older));
            etBday.requestFocus();
            etBday.setError(getResources().getString(R.string.users_older));
            return false;
        }
        else if (etBday.getText().toString().equals("")) {
            showSnackbar(getResources().getString(R.string.enter_dob));
            etBday.setError(getResources().getString(R.string.enter_dob));
            etBday.requestFocus();
            etBday.performClick();
            return false;
        }

        // Looks up the checked button again instead of relying on the listener's last value. It
        // fails below only when no button is checked.
        rb = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());

        if ((rb == null) && (radioGroup.getCheckedRadioButtonId() <= -1)) {
            showSnackbar(getResources().getString(R.string.pl_select_gender));
            radioGroup.requestFocus();
            radioGroup.performClick();
            return false;
        }
        // Clears an error left on the birthday field by an earlier failed attempt.
        etBday.setError(null);
        return true;
    }

    public void showSnackbar(String text) {
        // The snackbar is anchored to the form's main layout, found in initView.
        Snackbar.make(main_layout, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when the fragment is detached or the host activity is not a MainActivityNew.
     */
    private void switchFragment(Fragment fragment, String title, Boolean isMain) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivityNew = (MainActivityNew) getActivity();
            mainActivityNew.switchConent(fragment, isMain, title);
        }
    }


    public void sendData() {
        // The dialog cannot be cancelled, so the form stays blocked until one of the branches
        // below dismisses it.
        pDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.pl_wait), true);
        pDialog.setCancelable(false);

        try {
            String subaccount_id = AppInstance.subAccountList.getSubaccount().get(position).getSonidhelo();
            // A sub-account id of "0" or "" is never sent; the dialog is simply dismissed.
            if (!subaccount_id.equalsIgnoreCase("0") && !subaccount_id.equalsIgnoreCase("") && subaccount_id!=null) {
                retrofit = RetrofitObjectSugar.getInstance();
                retroJson = retrofit.create(RetroJson.class);
                // The request carries the action name, the sub-account id, and the device id from
                // getIMEI. It also carries an MD5 hex token over a decrypted value joined with
                // that device id, an application id string, the trimmed form fields, and the
                // gender label.
                Call<JsonObject> call = retroJson.profile_update_subAccount("updatesubaccount", subaccount_id,
                        getIMEI(getActivity()),
                        md5(EncryDecryHelper.getInstance().decrypt("m45NAvQ3d3B96O6ktfX2Uu5sVrPi92Ycdy5BuYu0grb3IGUMlqwqrVdkkImgKx+a") + getIMEI(getActivity())),
                        "APP_ID_PLACEHOLDER", etName.getText().toString().trim(), etSurName.getText().toString().trim(),
                        etAge.getText().toString().trim(),
                        rb.getText().toString().trim(), etBday.getText().toString().trim());


                call.enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        pDialog.dismiss();
                        try {
                            if (response.body() != null) {
                                if (response.isSuccessful()) {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    // A body holding "subscriptionLimitExpired" shows the server's
                                    // "uiMessage" and keeps the form open. Any other successful
                                    // body confirms the update and returns to the list.
                                    if (jsonObject.has("subscriptionLimitExpired")) {
                                        Toast.makeText(getActivity(),jsonObject.getString("uiMessage"),Toast.LENGTH_SHORT).show();
                                    } else {
                                        showSnackbar(getActivity().getResources().getString(R.string.sub_user_upated));
                                        clearAll();
                                    }
                                } else {
                                    showSnackbar("Error");
                                }
                            }
                            // Any error body shows a generic "Error" snackbar.
                            if (response.errorBody() != null) {
                                showSnackbar("Error");
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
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
                        // On a network failure the dialog is dismissed and the error is only
                        // logged; the user sees no message.
                        pDialog.dismiss();
                        t.printStackTrace();
                    }
                });


            } else {
                pDialog.dismiss();
            }
        }catch (Throwable e){
            pDialog.dismiss();
            e.printStackTrace();
        }
    }

    private void clearAll() {
        // Returns to the account list after a successful update, without the "LEFT_FLAG" argument
        // that the back button passes.
        AccountFragment fragment = new AccountFragment();
        GlobalData.isMain = false;
        switchFragment(fragment, getResources().getString(R.string.account_management), false);
    }
    /**
     * Returns Settings.Secure.ANDROID_ID, which is used as the device id in the request and in the
     * MD5 token.
     */
    private static String getIMEI(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset, as 32 lowercase hex
     * characters. If hashing throws, it returns "".
     */
    private static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255. The loop then pads single
                // digits, so byte 0x0A gives "a", which becomes "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);

                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
