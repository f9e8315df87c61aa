/*
 * Shows the health-mode calibration step, where the user types one glucose reading from 1 to 800
 * and then moves on to the glucose measurement screen. onCreateView inflates the layout and passes
 * it to initView. initView binds the views, applies fonts, attaches the range filter and uses
 * AppInstance.readCalibration to decide whether the skip button appears. onClick builds a
 * FragmentGlucoseMeasure with a Bundle: the typed value once validate() passes, or empty values on
 * the skip path. switchFragment then asks the hosting MainActivityNew to swap that fragment in,
 * and GlobalData.isMain is cleared before each switch.
 */
package com.braveto.sugartrend.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.activities.MainActivityNew;
import com.braveto.sugartrend.constant.FragmentInfo;
import com.braveto.sugartrend.font.Regular;
import com.braveto.sugartrend.utils.AppInstance;
import com.braveto.sugartrend.utils.Constant;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.RetroJson;
import com.braveto.sugartrend.utils.RetrofitObject2;
import com.braveto.sugartrend.utils.RetrofitObjectSugar;

import java.security.MessageDigest;
import java.util.Calendar;

import retrofit2.Retrofit;

public class HealthModeCalibrationFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = AccountFragment.class.getSimpleName();
    private View view;
    private int position;
    private AppCompatTextView txtSkipData, txtGlucose, txtSixtyFour, txtLowLevel, txtMediumLevel, txtNotePad, img_sixf, txt_stored;
    private Regular hr_select_button;
    private EditText etValue;
    private LinearLayout main_layout;
    private AppCompatButton buttonContinue, buttonSkip, buttonAccUser;
    private Activity mActivity;
    private LayoutInflater mInflater;
    LayoutInflater inflater;
    private ProgressDialog progressDialog;
    RetrofitObject2 retrofitObject;
    static RetrofitObjectSugar retrofitObject1;
    RetroJson retroJson;
    private ProgressDialog pDialog;
    Retrofit retrofit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateFragmentInfo(FragmentInfo.calibration());
        view = inflater.inflate(R.layout.layout_sugar_04, container, false);
        this.inflater = inflater;
        // initView calls getActivity() itself wherever it needs the activity, so it does not
        // depend on mActivity, which is only assigned after it returns.
        initView(view);
        mActivity = getActivity();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) {
        txtSkipData = (AppCompatTextView) view.findViewById(R.id.txtSkipData);
        txtGlucose = (AppCompatTextView) view.findViewById(R.id.txtGlucose);
        txtSixtyFour = (AppCompatTextView) view.findViewById(R.id.txtSixtyFour);
        txtNotePad = (AppCompatTextView) view.findViewById(R.id.txtNotePad);
        img_sixf = (AppCompatTextView) view.findViewById(R.id.img_sixf);

        // The dialog is built here but initView never shows it. Being indeterminate it shows a
        // spinner rather than a percentage, and being cancelable it can be dismissed with back.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.prog_dialog_pls_w8));
        progressDialog.setTitle(getString(R.string.prog_dialog_loading));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);


        hr_select_button = (Regular) view.findViewById(R.id.hr_select_button);
        main_layout = (LinearLayout) view.findViewById(R.id.main_layout);
        etValue = (EditText) view.findViewById(R.id.etValue);
        // A keystroke is rejected when the text it would leave does not parse to a number from 1
        // to 800. A leading "0" is therefore refused, so validate() mostly has to handle the empty
        // field.
        etValue.setFilters(new InputFilter[]{new InputFilterMinMax("1", "800")});
        buttonContinue = (AppCompatButton) view.findViewById(R.id.buttonContinue);
        buttonSkip = (AppCompatButton) view.findViewById(R.id.buttonSkip);
        buttonAccUser = (AppCompatButton) view.findViewById(R.id.buttonAccUser);
        buttonContinue.setText(getActivity().getResources().getString(R.string.continues));
        // The sub-account label is replaced only when the sub-account list is non-empty and
        // Constant.LIST_POSITION is not 0; position 0 keeps the layout's text. Any exception, for
        // example a null subAccountList or a position past the end of subUsers, is logged and the
        // label stays as it was.
        try {
            if (AppInstance.subAccountList.getSubaccount().size() > 0) {
                if (Constant.LIST_POSITION != 0) {
                    buttonAccUser.setText(Constant.subUsers.get(Constant.LIST_POSITION));
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }
        FontHelper.setViewFont(MyApplication.sRegular, view,
                R.id.etValue,
                R.id.buttonContinue,
                R.id.txtSkipData,
                R.id.hr_select_button,
                R.id.txtGlucose,
                R.id.txtSixtyFour,
                R.id.txtNotePad
        );
        FontHelper.setViewFont(MyApplication.sBold, view,
                R.id.img_sixf
        );
        buttonContinue.setOnClickListener(this);
        buttonSkip.setOnClickListener(this);
        txtSkipData.setOnClickListener(this);
        // Wrapping the text in <u> tags makes Html.fromHtml render the skip link underlined.
        txtSkipData.setText(Html.fromHtml("<u>" + getResources().getString(R.string.skip_step) + "</u>"));

        // The skip button is shown when the stored calibration has any of fasten, high or normal
        // above 0, checked in that order. It is hidden when there is no data or all three are 0 or
        // below. If reading the data throws, the exception is only logged and the button keeps the
        // visibility the layout gave it.
        try {
            if (AppInstance.readCalibration.getData() != null) {
                if (AppInstance.readCalibration.getData().getFasten().intValue() > 0) {
                    buttonSkip.setVisibility(View.VISIBLE);
                } else {
                    if (AppInstance.readCalibration.getData().getHigh().intValue() > 0) {
                        buttonSkip.setVisibility(View.VISIBLE);
                    } else {
                        if (AppInstance.readCalibration.getData().getNormal().intValue() > 0) {
                            buttonSkip.setVisibility(View.VISIBLE);
                        } else {
                            buttonSkip.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                buttonSkip.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the view that currently has focus.
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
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
        switch (v.getId()) {
            case R.id.buttonContinue:
                // Only a value that passes validate() moves on. The trimmed text goes as
                // calibrationValue with isHealth 1, and no calibrationLevel key is put, unlike the
                // skip path below.
                if (validate()) {
                    try {
                        FragmentGlucoseMeasure fragmentGlucoseMeasure;
                        fragmentGlucoseMeasure = new FragmentGlucoseMeasure();
                        GlobalData.isMain = false;
                        Bundle bundle = new Bundle();
                        bundle.putString("calibrationValue",etValue.getText().toString().trim());
                        bundle.putInt("isHealth", 1);
                        fragmentGlucoseMeasure.setArguments(bundle);
                        switchFragment(fragmentGlucoseMeasure, getResources().getString(R.string.glucose_measure_title), false);
                    } catch (Exception e) {
                        Log.e("Exception", e.toString(), e);
                    }
                }
                break;
            case R.id.buttonSkip:
                FragmentGlucoseMeasure fragmentGlucoseMeasure;
                fragmentGlucoseMeasure = new FragmentGlucoseMeasure();
                GlobalData.isMain = false;
                Bundle bundle = new Bundle();
                // Skipping sends empty strings for both calibration keys and isHealth 0, so the
                // next screen gets no reading from this step.
                bundle.putString("calibrationValue", "");
                bundle.putString("calibrationLevel", "");
                bundle.putInt("isHealth", 0);
                fragmentGlucoseMeasure.setArguments(bundle);
                switchFragment(fragmentGlucoseMeasure, getResources().getString(R.string.glucose_measure_title), false);
                break;
        }
    }
    /**
     * Computes whole years from a 1-based month. The month is shifted by one for Calendar, while
     * the comparison adds one to today's Calendar.MONTH so both sides use the same scale. The raw
     * year difference drops by one when this year's birthday is still ahead, for example birth
     * month 9 while today is in month 5, or the same month with a later day.
     */
    public Integer getAge(Integer year, Integer month, Integer day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dob.set(year, month - 1, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        if (month > (today.get(Calendar.MONTH) + 1) || (month == (today.get(Calendar.MONTH) + 1) && day > today.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        return age;
    }

    @SuppressLint("ResourceType")
    private boolean validate() {
        // The empty case needs its own check because Float.parseFloat("") would throw rather than
        // return a value.
        if (etValue.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getResources().getString(R.string.pl_enter_value), Toast.LENGTH_SHORT).show();
            etValue.requestFocus();
            return false;
        } else if ((Float.parseFloat(etValue.getText().toString()) < 1) || (Float.parseFloat(etValue.getText().toString()) > 800)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.pl_enter_value_bet), Toast.LENGTH_SHORT).show();
            etValue.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Keystroke filter that keeps the field's text a number within an inclusive range. The String
     * constructor parses both bounds with Float.parseFloat, so bad bound text throws when the
     * filter is built.
     */
    public class InputFilterMinMax implements InputFilter {
        private float min, max;

        public InputFilterMinMax(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            this.min = Float.parseFloat(min);
            this.max = Float.parseFloat(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // This parses the text as it would be after the edit. Typing "0" after "8" gives
                // 80, which is accepted. Typing "1" after "80" gives 801, which is rejected. A
                // deletion is never undone, since returning "" deletes just the same.
                float input = Float.parseFloat(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Returning "" replaces the incoming text with nothing, rejecting the keystroke, while
            // the null above keeps it as typed. Text that does not parse, such as a lone ".", also
            // ends here.
            return "";
        }

        // Check if input c is in between min a and max b and
        // returns corresponding boolean
        private boolean isInRange(float a, float b, float c) {
            // The bounds may come in either order: with a=800 and b=1 the second branch runs, and
            // c=5 still counts as in range. Both ends are inclusive.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    public void showSnackbar(String message) {
        Snackbar.make(main_layout, message, Snackbar.LENGTH_SHORT).show();
    }

    private void switchFragment(Fragment fragment, String title, Boolean isMain) {
        // Does nothing once the fragment is detached or when the host is not MainActivityNew, so
        // no crash occurs during teardown.
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainActivityNew) {
            MainActivityNew mainActivity = (MainActivityNew) getActivity();
            mainActivity.switchConent(fragment, isMain, title);
        }
    }

    /**
     * Leaves this screen for AccountFragment under the account management title, clearing
     * GlobalData.isMain first like the other switches.
     */
    private void clearAll() {
        AccountFragment accountFragment;
        accountFragment = new AccountFragment();
        GlobalData.isMain = false;
        switchFragment(accountFragment, getResources().getString(R.string.account_management), false);
    }

    /**
     * Reads the Settings.Secure.ANDROID_ID value through the given context's content resolver.
     */
    private static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the lowercase hex MD5 of s, encoded with the platform default charset by getBytes().
     * It returns "" when hashing throws.
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so -1 gives "ff" instead
                // of "ffffffff". The padding loop turns 10 into "0a", so the 16-byte digest always
                // yields 32 characters.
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
}
