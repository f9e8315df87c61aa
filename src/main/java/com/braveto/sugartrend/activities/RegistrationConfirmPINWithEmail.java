/*
 * Confirms the PIN mailed during an email registration, or asks for a new one. onClick posts
 * either the typed PIN to the login URL or a resend request to the profile URL through
 * NetWorkAccessTools, with this activity as the listener. The two request codes tell
 * onRequestSuccess which reply it holds. onRequestStart makes both controls unclickable and shows
 * a progress dialog, and onRequestFinish makes them clickable again. A confirmed PIN is handed to
 * LoginHelper in an intent that carries the returned user id and the email; onDestroy dismisses
 * that helper's dialog.
 */
package com.braveto.sugartrend.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.helper.LoginHelper;
import com.braveto.sugartrend.net.NetWorkAccessTools;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.HttpCommonUtil;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.UIToastUtil;

import org.json.JSONObject;

/**
 * The PIN screen of an email registration: the phone screen's layout and confirm flow, showing the
 * address the PIN was mailed to. Its resend asks for a new PIN by email.
 */
public class RegistrationConfirmPINWithEmail extends Activity implements
        View.OnClickListener, NetWorkAccessTools.RequestTaskListener<JSONObject> {
    /**
     * The request codes come back with each reply and pick its branch in onRequestSuccess; they
     * must stay distinct.
     */
    private static final int REQUESTCODE_RE_GET_PIN = 0x124;
    private static final int REQUESTCODE_CONFIRM_PIN = 0x125;
    private static final String TAG = "RegistrationConfirmPINWithEmail";
    protected ProgressDialog pd;
    private String email = "";
    /**
     * Created only after a confirmed PIN, so it stays null until then and onDestroy checks for
     * that.
     */
    private LoginHelper mLoginHelper;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration_confirm_your_pin_with_phone);
        // Shown only after a successful resend; its OK button does nothing but dismiss it.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.get_pin_call_dialog);
        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // getStringExtra gives null when the extra is absent; onResume then closes the screen.
        email = getIntent().getStringExtra("email");
        TextView regist_reget_pin_tv = (TextView) findViewById(R.id.regist_reget_pin_tv);
        regist_reget_pin_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        regist_reget_pin_tv.getPaint().setAntiAlias(true);
        regist_reget_pin_tv.setOnClickListener(this);
        findViewById(R.id.regist_confirm_bt).setOnClickListener(this);
        FontHelper.setFont(MyApplication.sBold, (TextView) findViewById(R.id.tvSendingPin));
        FontHelper.setFont(MyApplication.sRegular, (TextView) findViewById(R.id.regist_confirm_bt));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TextUtils.isEmpty covers both null and "", so the screen never runs without an address
        // to confirm.
        if (TextUtils.isEmpty(email)) {
            finish();
            return;
        }
        TextView registration_desc = (TextView) findViewById(R.id.registration_desc_phone);
        FontHelper.setFont(MyApplication.sRegular, registration_desc);
        // The address is appended directly after the string resource, for example "...sent to "
        // followed by the address.
        registration_desc.setText(getResources().getString(R.string.regist_email_desc) + email);
    }

    @Override
    protected void onDestroy() {
        if (mLoginHelper != null) {
            mLoginHelper.dissMissDialog();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.regist_confirm_bt:
                TextView show_pin = (TextView) findViewById(R.id.wew);
                // A blank or all-space PIN only shows a toast and sends no request; the sent value
                // is trimmed the same way.
                if (TextUtils.isEmpty(show_pin.getText().toString().trim())) {
                    UIToastUtil.setToast(getApplicationContext(), getResources().getString(R.string.reg_reget_pin_cannt_null));
                } else {
                    NetWorkAccessTools.initNetWorkAccessTools(this).postRequest(HttpCommonUtil.getLoginUrl(),
                            HttpCommonUtil.getPinParams(this, show_pin.getText().toString().trim()), null,
                            REQUESTCODE_CONFIRM_PIN, this);
                }
                break;
            case R.id.regist_reget_pin_tv:
                // Asks for a new PIN for this email address; the reply shows the dialog or a
                // failure toast.
                NetWorkAccessTools.initNetWorkAccessTools(this).postRequest(HttpCommonUtil.getProfileUrl(),
                        HttpCommonUtil.regetPin(this, true, email, null, null), null, REQUESTCODE_RE_GET_PIN, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestStart(int requestCode) {
        findViewById(R.id.regist_confirm_bt).setClickable(false);
        findViewById(R.id.regist_reget_pin_tv).setClickable(false);
        // Each request gets a new dialog in pd, which both the success and the fail path dismiss
        // and clear.
        pd = new ProgressDialog(this);
        pd.setTitle(getString(R.string.text_title_dialog_registration));
        pd.setMessage(getString(R.string.text_text_dialog_registration));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    public void onRequestLoading(int requestCode, long current, long count) {
    }

    @Override
    public void onRequestSuccess(JSONObject json, int requestCode) {
        Log.d(TAG, "onRequestSuccess and the json is " + json.toString());
        // Dismissed before the reply is read, so an error toast or the login flow does not appear
        // under the spinner.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        // A missing or non-numeric "success" counts as a failure.
        boolean success = json.optInt("success", -1) == 1;
        switch (requestCode) {
            case REQUESTCODE_RE_GET_PIN:
                if (success) {
                    dialog.show();
                } else {
                    UIToastUtil.setToast(getApplicationContext(), getResources().getString(R.string.reg_reget_pin_failure));
                }
                break;
            case REQUESTCODE_CONFIRM_PIN:
                // On success the email is also stored under "DETAIL" before LoginHelper takes over
                // with the intent.
                if (success) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("UserIDHelo", json.optString("UserIDHelo"));
                    intent.putExtra("identify", "email");
                    intent.putExtra("email", email);
                    PrefUtils.setString(getApplicationContext(), "DETAIL", email);
                    mLoginHelper = new LoginHelper(this, intent);
                    mLoginHelper.addUser();
                } else {
                    // A rejected PIN leaves the screen open so the user can retype it or ask for a
                    // new one.
                    UIToastUtil.setToast(getApplicationContext(), getResources().getString(R.string.reg_reget_pin_error));
                }
                break;
        }
    }

    @Override
    public void onRequestFail(int requestCode) {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        // Any network failure gives the same toast, whichever request failed; onRequestFinish
        // still restores the controls.
        UIToastUtil.setToast(getApplicationContext(), getResources().getString(R.string.reg_have_error));
    }

    @Override
    public void onRequestFinish() {
        findViewById(R.id.regist_confirm_bt).setClickable(true);
        findViewById(R.id.regist_reget_pin_tv).setClickable(true);
    }

    @Override
    public void onBackPressed() {
        // Back always opens LoginActivity and closes this screen rather than returning to the
        // previous one.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
