/*
 * Runs a sign-up/login screen where the user picks phone or email mode, types the account twice,
 * ticks two boxes and submits it to a server. The mode radio group switches each field's keyboard,
 * length filter, hint and the country row. Focus and editor listeners validate the text and copy
 * it into phone or emailqqString, which later decide the request and the next screen. A 200 ms
 * timer enables the button only while both boxes are ticked, and a connectivity receiver keeps
 * isConnected current. Every network reply comes back to this activity and is routed by request
 * code to a PIN screen, LoginHelper or the main screens.
 */
package com.braveto.sugartrend.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braveto.sugartrend.GlobalData;
import com.braveto.sugartrend.MyApplication;
import com.braveto.sugartrend.R;
import com.braveto.sugartrend.constant.CountrySpinnerItem;
import com.braveto.sugartrend.constant.PerInfo;
import com.braveto.sugartrend.helper.LoginHelper;
import com.braveto.sugartrend.net.HttpNetworkAccess;
import com.braveto.sugartrend.net.NetWorkAccessTools;
import com.braveto.sugartrend.utils.FontHelper;
import com.braveto.sugartrend.utils.HttpCommonUtil;
import com.braveto.sugartrend.utils.HttpUtil;
import com.braveto.sugartrend.utils.LoggingManager;
import com.braveto.sugartrend.utils.PrefUtils;
import com.braveto.sugartrend.utils.UIToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every request it starts, so one set of callbacks serves all of them and
 * the request code is the only way to tell replies apart.
 */
public class LoginActivity extends Activity implements
		NetWorkAccessTools.RequestTaskListener<JSONObject> {
	private static final String TAG = "LoginActivity";
	/**
	 * Request codes switched on in onRequestSuccess; they must stay distinct from one another.
	 */
	private static final int REQUESTCODE_GET_PIN = 291;
	private static final int REQUESTCODE_ADD_USER_LOCAL = 292;
	private static final int REQUESTCODE_BEARER_TOKEN = 124578;
	private static final int REQUESTCODE_USER_LOGIN_LOCAL = 293;

	private EditText account;
	private EditText account_Confirm;

	private TextView tv_Country;
	private TextView tvuse_policy;
	private TextView tvuser_license_agreement;
	private TextView tvprivacy_policy;
	private TextView tvierms_of_service;
	private RadioGroup radioGroup;
	private RadioButton radioButton_Email, radioButton_Phone;
	LinearLayoutCompat spinner_layout;
	private TextView text_1, text_2;
	Spinner select_country;
	private Button login;
	private CheckBox CheckBox1, CheckBox2;
	private TextView tvLegal;
	private TextView tvRegistration;
	private List<CountrySpinnerItem> countrySpinnerItems;
	private LoginHelper mLoginHelper1,mLoginHelper2;
	private View view;
	ConnectivityReceiver connectivityReceiver;
	protected ProgressDialog pd;
	private Timer time;
	/**
	 * input and inputConfirm hold the last text read from the two fields; input stays null until
	 * the account is validated for the first time.
	 */
	private String countryName, input, inputConfirm;
	/**
	 * prefix is the raw code of the selected country; phone and emailqqString are set by
	 * validation so that at most one is non-empty, and callSubmit takes the email path whenever
	 * emailqqString is non-empty.
	 */
	private String prefix = "";
	private String phone = "";
	private String emailqqString = "";
	private String token = "";
	/**
	 * Mirror the two checkboxes; submit stops silently unless both are true.
	 */
	private boolean isEnable_box1 = false;
	private boolean isEnable_box2 = false;

	/**
	 * Allows surrounding spaces, word characters joined by optional dots or hyphens before the @,
	 * and an alphanumeric domain ending in an alphabetic suffix; for example "a.b@x-y.com"
	 * matches, while "a@b" fails because there is no final dot and suffix.
	 */
	private static final String regexp_email = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
	/**
	 * String.matches tests the whole text, so "0123" passes and "+39 12" fails; the empty string
	 * also passes, which is why submit checks for emptiness first.
	 */
	private static final String regexp_Phone = "\\d*";
	private boolean isPhone;
	private int position;

	
	// 联网判断
	public boolean isConnected = false; // 是否连接网络

	/**
	 * The receiver reads the current network state as soon as it is built. initView hides the
	 * country row and setDefulat then shows it again, so these two calls must stay in this order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_input_phone_or_number);
		position = 0;
		isPhone= true;

		connectivityReceiver = new ConnectivityReceiver(this);

		initView();
		setDefulat();

	}

	private void initData() {
		countrySpinnerItems = new ArrayList<>();
		try {
			InputStream is = getAssets().open("PrefissIntern.txt");
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String str;
			while ((str = reader.readLine()) != null) {
				String[] tag = str.split(";");
				if (tag.length == 2)
					countrySpinnerItems.add(new CountrySpinnerItem(tag[0].trim(),
							tag[1].trim()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts both fields into phone mode with empty text, a phone keyboard, phone hints and a
	 * visible country row and prefix labels. The 12-character filter is applied in initView, not
	 * here.
	 */
	private void setDefulat() {

		radioButton_Phone
		.setTextColor(getResources().getColor(R.color.white));
		radioButton_Email
				.setTextColor(getResources().getColor(R.color.white));
		account.setInputType(InputType.TYPE_CLASS_PHONE);
		account_Confirm.setInputType(InputType.TYPE_CLASS_PHONE);
		account.setText(null);
		account_Confirm.setText(null);
		spinner_layout.setVisibility(View.VISIBLE);
		account.setHint(R.string.phone_hint);
		account_Confirm.setHint(R.string.phone_hint_confirm);
		text_1.setVisibility(View.VISIBLE);
		text_2.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds the views, loads the country list and installs every listener; the button starts
	 * unclickable and only the timer or request callbacks change that.
	 */
	private void initView() {
		tvuse_policy = (TextView) findViewById(R.id.use_policy);
		tvuser_license_agreement = (TextView) findViewById(R.id.user_license_agreement);
		tvprivacy_policy = (TextView) findViewById(R.id.privacy_policy);
		tvierms_of_service = (TextView) findViewById(R.id.ierms_of_service);
		// LinkMovementMethod makes the links inside these legal texts respond to taps.
		tvuse_policy.setMovementMethod(LinkMovementMethod.getInstance());
		tvuser_license_agreement.setMovementMethod(LinkMovementMethod
				.getInstance());
		tvprivacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
		tvierms_of_service.setMovementMethod(LinkMovementMethod.getInstance());
		radioButton_Email = (RadioButton) findViewById(R.id.regi_info_email_rb);
		radioButton_Phone = (RadioButton) findViewById(R.id.regi_info_phone_rb);

		spinner_layout = (LinearLayoutCompat) findViewById(R.id.spinner_layout);
		select_country = (Spinner) findViewById(R.id.select_country);
		// Must run after select_country is bound, because it reaches into that spinner's popup.
		spinnerHeight();
		// The list has to exist before the adapter is built further down.
		countrySpinnerItems = getCountries();
		text_1 = (TextView) findViewById(R.id.text_1);
		text_2 = (TextView) findViewById(R.id.text_2);

		spinner_layout.setVisibility(View.GONE);

		radioGroup = (RadioGroup) findViewById(R.id.regi_info_rg);
		account = (EditText) findViewById(R.id.registration_account);
		account_Confirm = (EditText) findViewById(R.id.registration_account_Confirm);

		login = (Button) findViewById(R.id.get_pin_bt);
		login.setClickable(false);
		CheckBox1 = (CheckBox) findViewById(R.id.checkBox_1);
		CheckBox2 = (CheckBox) findViewById(R.id.checkBox_2);

		tvLegal = (TextView) findViewById(R.id.tvLegal);
		tvRegistration = (TextView) findViewById(R.id.tvRegistration);
		FontHelper.setFont(MyApplication.sLight, tvLegal, tvuse_policy,
				tvuser_license_agreement, tvprivacy_policy,
				tvierms_of_service);
		FontHelper.setFont(MyApplication.sBold, tvRegistration);
		FontHelper.setFont(MyApplication.sRegular, account, account_Confirm,
				text_1, text_2);
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"fonts/NeoSansPro-Regular_0.ttf");
		CheckBox1.setTypeface(typeface);
		CheckBox2.setTypeface(typeface);
		radioButton_Email.setTypeface(typeface);
		radioButton_Phone.setTypeface(typeface);
		login.setTypeface(typeface);
		
		// Tapping anywhere on the country row opens the spinner's dropdown.
		spinner_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				select_country.performClick();
			}
		});

		CheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					isEnable_box1 = true;
				} else {
					isEnable_box1 = false;
				}
			}
		});
		CheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					isEnable_box2 = true;
				} else {
					isEnable_box2 = false;
				}
			}
		});
		// Applies the 12-character phone filter when the layout starts with the phone button
		// checked, because the group listener below only fires on later changes.
		if (radioButton_Phone.isChecked()) {
			editTextFilter(1);
			account.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			account_Confirm.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// Each mode switch clears both fields and their errors, so text typed in one mode is never
		// validated against the other mode's pattern.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.regi_info_phone_rb) {
							isPhone=true;
							position=0;
							radioButton_Phone.setTextColor(getResources()
									.getColor(R.color.white));
							radioButton_Email.setTextColor(getResources()
									.getColor(R.color.white));
							account.setInputType(InputType.TYPE_CLASS_PHONE);
							// editTextFilter(1) caps both fields at 12 characters; the email
							// branch below passes 0, which gives 200.
							editTextFilter(1);
							account_Confirm
									.setInputType(InputType.TYPE_CLASS_PHONE);
							spinner_layout.setVisibility(View.VISIBLE);
							// 清空EditText绘制的代码
							account.setCompoundDrawablesRelativeWithIntrinsicBounds(
									0, 0, 0, 0);
							account_Confirm
									.setCompoundDrawablesRelativeWithIntrinsicBounds(
											0, 0, 0, 0);
							account.setHint(R.string.phone_hint);
							account_Confirm
									.setHint(R.string.phone_hint_confirm);
							text_1.setVisibility(View.VISIBLE);
							text_2.setVisibility(View.VISIBLE);
						} else if (checkedId == R.id.regi_info_email_rb) {
							editTextFilter(0);
							isPhone=false;
							radioButton_Email.setTextColor(getResources()
									.getColor(R.color.white));
							radioButton_Phone.setTextColor(getResources()
									.getColor(R.color.white));
							account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							account_Confirm
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
							spinner_layout.setVisibility(View.GONE);
							account.setHint(R.string.email_hint);
							account_Confirm
									.setHint(R.string.email_hint_confirm);
							text_1.setVisibility(View.GONE);
							text_2.setVisibility(View.GONE);
							account.setCompoundDrawablesRelativeWithIntrinsicBounds(
									R.drawable.icon_mail, 0, 0, 0);

							account_Confirm
									.setCompoundDrawablesRelativeWithIntrinsicBounds(
											R.drawable.icon_mail_verify, 0, 0,
											0);

						}
						account.setText(null);
						account_Confirm.setText(null);
						account.setError(null);
						account_Confirm.setError(null);

					}
				});

		// getView is overridden only for the closed spinner: at position 0 the entry's text is
		// moved into the hint and the text is blanked, so it reads as a placeholder. The dropdown
		// rows use their own layout and keep normal text.
		ArrayAdapter<CountrySpinnerItem> adapterSpinner = new ArrayAdapter<CountrySpinnerItem>(
				getBaseContext(), R.layout.spinner_item, countrySpinnerItems) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);

				FontHelper.setFont(MyApplication.sRegular, tv);

				// the first entry is shown as a hint
				if (position == 0) {
					tv.setHint(tv.getText().toString());
					tv.setText("");
				}

				return view;

			}
		};
		adapterSpinner
				.setDropDownViewResource(R.layout.spinner_item_dropdown);
		select_country.setAdapter(adapterSpinner);
		select_country
				.setOnItemSelectedListener(new MyOnItemSelectedListener());
		
	
		// Any edit re-enables the confirmation field and re-attaches the blur validator, so the
		// account is not validated on focus loss until the user has typed in it.
		account.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				account_Confirm.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				account.setOnFocusChangeListener(focusChangeListener);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// Returns false so the keyboard's default action, such as moving to the next field, still
		// runs after validation.
		account.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				validateAccount();
				return false;
			}
		});
		
		// validateReAccount returns false on every path, so here too the keyboard's default action
		// still runs.
		account_Confirm
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						return validateReAccount();
					}
				});
		// Typing in the confirmation field attaches its blur validator and, once the text has
		// changed, detaches the account's validator. The account's validator comes back on its
		// next edit.
		account_Confirm.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.d("ZABQQ","account_ConfirmaddTextChangedListener");
				account_Confirm.setOnFocusChangeListener(confirmFocusChangeListener);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				account.setOnFocusChangeListener(null);
			}
		});
		// The button is made unclickable before submit so a second tap cannot send twice. Early
		// returns in submit, or onRequestFinish, make it clickable again.
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login.setClickable(false);
				submit();
			}
		});

	}


	/**
	 * In phone mode the text must be digits only, and in email mode it must match the email
	 * pattern. The && operators bind before ||, so the test reads (phone and not digits) or (email
	 * and not email-shaped). On success the text is sorted by its content: email-shaped text goes
	 * to emailqqString, and anything else is trimmed into phone. For example, "3331234567" in
	 * phone mode sets phone to that value and clears emailqqString, with the same split written to
	 * GlobalData.
	 */
	private void validateAccount() {
		input = account.getText().toString();
		Log.i(TAG, "2 input = " + input.toString());
		if (isPhone&&!input.matches(regexp_Phone)||!isPhone&&!input.matches(regexp_email)) {
			account.setError(getString(R.string.error_incorrect_parameters));
		} else {

			if (account.getText().toString().matches(regexp_email)) {

				emailqqString = account.getText().toString();
				GlobalData.INTIAL_EMAIL = emailqqString;
				GlobalData.INTIAL_PHONE = "";
				Log.d("ZABQQ",emailqqString+"setOnEditorActionListener");
				phone = "";
			} else {
				emailqqString = "";
				phone = account.getText().toString().trim();
				GlobalData.INTIAL_EMAIL = "";
				GlobalData.INTIAL_PHONE = phone;
			}

			account.setError(null);

		}
	}

	/**
	 * For a non-empty confirmation it checks the format first and then an exact match with the
	 * account. An empty confirmation puts the error on the account field, not on the confirmation.
	 * In phone mode a format error is only shown while the account has no error of its own.
	 */
	private boolean validateReAccount() {
		inputConfirm = account_Confirm.getText().toString();
		Log.d("ZABQQ","3 inputConfirm = " + inputConfirm.toString());

		if (inputConfirm == null) {
			return false;
		}
		if (!inputConfirm.equals(null) && !inputConfirm.equals("")) {
			if ((account.getError() == null&&isPhone&&!inputConfirm.matches(regexp_Phone))||!isPhone&&!inputConfirm.matches(regexp_email)) {
				account_Confirm.setError(getString(R.string.error_incorrect_parameters));
			} else {
				if (inputConfirm.compareTo(account.getText().toString()) != 0) {
					account_Confirm.setError(getString(R.string.not_matching));
					return false;
				}
				account_Confirm.setError(null);
			}
		} else {
			account.setError(getString(R.string.error_incorrect_parameters));
		}
		return false;
	}
	
	/**
	 * Runs only on focus loss and repeats validateAccount's checks and assignments; the two must
	 * be changed together.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {		
				input = account.getText().toString();
				Log.d("ZABQQ",input);
				if (input!=null&&isPhone&&!input.matches(regexp_Phone)||!isPhone&&!input.matches(regexp_email)) {
					account.setError(getString(R.string.error_incorrect_parameters));
				} else {
					
					if (account.getText().toString().matches(regexp_email)) {

						emailqqString = account.getText().toString();
						GlobalData.INTIAL_EMAIL = emailqqString;
						GlobalData.INTIAL_PHONE = "";
						Log.d("ZABQQ",emailqqString+"OnFocusChangeListener");
						phone = "";
					} else {
						emailqqString = "";
						phone = account.getText().toString().trim();
						GlobalData.INTIAL_EMAIL = "";
						GlobalData.INTIAL_PHONE = phone;
					}
					
					account.setError(null);

					 
				}
				Log.i(TAG, "1 input = " + input.toString());
			}
		}
	};
	
	/**
	 * Runs on both focus gain and loss, and stops at once while the account field shows an error,
	 * so only one error is shown at a time. An account read as empty is flagged on every focus
	 * change. The format and match checks run only on blur and only after input has been read.
	 */
	View.OnFocusChangeListener confirmFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			inputConfirm = account_Confirm.getText().toString();
			if(account.getError()!=null) return;
			if("".equals(input))
			{
				account.setError(getString(R.string.error_incorrect_parameters));
			}
			if (!hasFocus && inputConfirm!=null && input!=null) { 
				  
				if (isPhone&&!inputConfirm.matches(regexp_Phone)||!isPhone&&!inputConfirm.matches(regexp_email)) {
					account_Confirm.setError(getString(R.string.error_incorrect_parameters));
				} else if (inputConfirm.compareTo(account.getText().toString()) != 0) {
					account_Confirm.setError(getString(R.string.not_matching));
				}
				Log.i(TAG, "4 inputConfirm = " + inputConfirm.toString());
			}
		}
	};

	/**
	 * 注册网络状态监听
	 *
	 */
	class ConnectivityReceiver extends BroadcastReceiver {

		public ConnectivityReceiver(Context context) {
			ConnectivityManager connectivityManager = null;
			NetworkInfo networkInfo = null;

			// 获取网络连接管理器
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			networkInfo = connectivityManager.getActiveNetworkInfo();

			// With no active network isConnected keeps its current value, which is false at
			// startup.
			if (networkInfo != null) {
				isConnected = networkInfo.getState() == NetworkInfo.State.CONNECTED;
			}
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			context.registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// CONNECTIVITY_ACTION is the same action string registered in the constructor. Any
			// other intent is only logged.
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				isNetworkAvailable(context);
			} else {
				Log.w(LoginActivity.TAG, "onReceived() called: " + intent);
				return;
			}
		}

		/**
		 * 判断设备是否网络已连接
		 */
		private boolean isNetworkAvailable(Context context) {
			// Scans every network and sets isConnected to true on the first one found CONNECTED,
			// or to false if none is. onReceive ignores the return value and relies on the field
			// alone.
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							if (!isConnected) {
								isConnected = true;
							}
							return true;
						}
					}
				}
			}
			isConnected = false;

			return false;
		}

		/**
		 * 注销receiver
		 *
		 */
		public void cleanup(Context context) {
			context.unregisterReceiver(this);
		}
	}

	/**
	 * A new Timer is made on every resume because onPause cancels the old one, and a cancelled
	 * Timer cannot take new tasks. It polls the checkboxes at once and then every 200 ms.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		time = new Timer();
		time.schedule(new IsCheck(), 0, 200);

	}

	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate and dismisses any dialogs still held by
		// the two helpers.
		connectivityReceiver.cleanup(this);
		if(mLoginHelper1!=null)
		mLoginHelper1.dissMissDialog();
		if(mLoginHelper2!=null)
		mLoginHelper2.dissMissDialog();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (time != null) {
			time.cancel();
		}

	}

	/**
	 * Checks run in this order: empty account, empty confirmation, country chosen (phone mode
	 * only), match, format of the mode, connectivity, both boxes. Each early return re-enables the
	 * button the click handler disabled, except the country check, which relies on IsCheck's next
	 * tick.
	 */
	private void submit() {

		// If the user submitted without ever leaving the account field or pressing its keyboard
		// action, nothing has been classified yet, so it is validated here so that callSubmit can
		// choose between email and phone.
		if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(emailqqString)) {
			validateAccount();
		}
		String mAccount = account.getText().toString();
		String mAccount_Confirm = account_Confirm.getText().toString();

		if (TextUtils.isEmpty(mAccount)) {
			account.setError(getResources().getString(R.string.error_null));
			login.setClickable(true);
			return;
		} else if (TextUtils.isEmpty(mAccount_Confirm)) {
			account_Confirm
					.setError(getResources().getString(R.string.error_null));
			login.setClickable(true);
			return;
		} else if (select_country.getSelectedItemPosition() == 0&&isPhone) {
			UIToastUtil.setMRLongToast(getApplicationContext(), getResources()
					.getString(R.string.select_country));
			return;

		} else if (!mAccount.equals(mAccount_Confirm)) {
			Log.i(TAG, "mAccount = "+mAccount+"  mAccount_Confirm = "+mAccount_Confirm);
			account_Confirm.setError(getResources().getString(
					R.string.not_matching));
			login.setClickable(true);
			return;
		} else if (isPhone&&!mAccount.matches(regexp_Phone)||!isPhone&&!mAccount.matches(regexp_email)) {
			account.setError(getResources().getString(R.string.error_incorrect_parameters));
			login.setClickable(true);
			return;
		}
		else {
			// 打印输入的账户
			LoggingManager.getInstance().log(
					"Account == Acount Confirmation: " + mAccount);
		}
		if (!isConnected) {
			UIToastUtil.setMRLongToast(getApplicationContext(), getResources()
					.getString(R.string.text_toast_loginnocnn));
			login.setClickable(true);
			return;
		}
		
		if (!isEnable_box1){
			login.setClickable(true);
			return;
		}
		
		if (!isEnable_box2){
			login.setClickable(true);
			return;
		}
		
		
		// Without a stored token, one is fetched first and its reply, under
		// REQUESTCODE_BEARER_TOKEN, goes on to callSubmit. With a token, the request is sent
		// straight away.
		String bearer_token = PrefUtils.getString(this, "bearer_token", "");
		PrefUtils.getString(this, "token_time", "");
		if (TextUtils.isEmpty(bearer_token)) {
			getBearerToken();
		} else {
			callSubmit();
		}
	}
	
	/**
	 * The email path passes the account text as the email and false. The phone path passes the raw
	 * prefix, the account text and true. Both post to the login URL under REQUESTCODE_GET_PIN.
	 */
	private void callSubmit(){
		

		HashMap<String, String> parameters_registration;
		if (!TextUtils.isEmpty(emailqqString)) {
			parameters_registration = HttpCommonUtil.getRegistParams(this, null,
					null, account.getText().toString(), false);
		} else {
			parameters_registration = HttpCommonUtil.getRegistParams(this, prefix,
					account.getText().toString(), null, true);
		}
		NetWorkAccessTools.initNetWorkAccessTools(this).postRequest(
				HttpCommonUtil.getLoginUrl(),
				parameters_registration, null, REQUESTCODE_GET_PIN, this);
	}
	
	private void getBearerToken() {
		// This activity serves as both the context and the listener for the reply.
		HttpNetworkAccess.getBearerToken(this, this);
	}

	
	/**
	 * UserIDHelo comes from the relaunch intent and UserIDLocal from the add-user reply; both jump
	 * methods require both to be non-empty.
	 */
	private String UserIDHelo = "";
	private String UserIDLocal = "";
	/**
	 * Handles this activity being started again with the intent built in theUserAlreadyExist. That
	 * intent carries an empty "identify", so the restore branch is skipped and phone, prefix and
	 * emailqqString keep their values. A non-empty UserIDHelo is posted under
	 * REQUESTCODE_ADD_USER_LOCAL with the action string as given.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		UserIDHelo = intent.getStringExtra("UserIDHelo");
		String identify_back = intent.getStringExtra("identify");
		if(identify_back!=null&&!identify_back.equals(null)&&!identify_back.equals(""))
		{
			Log.i(TAG, "identify = "+identify_back);
			 if(identify_back.equals("phone")) {
				phone = intent.getStringExtra("phone");
				prefix = intent.getStringExtra("prefix");
				countryName = intent.getStringExtra("countryName");
			} else
			{
				emailqqString = intent.getStringExtra("email");
			}
		}
		
		if (TextUtils.isEmpty(UserIDHelo)) {
			UIToastUtil.setMRLongToast(
					getApplicationContext(),
					getApplication().getResources().getString(
							R.string.reg_have_error));
		} else {
			Map<String, String> params = NetWorkAccessTools.getParameterMap(
					new String[] { "userId" }, UserIDHelo);
			HttpNetworkAccess.postReq(this,
					HttpUtil.getPHPUrlWithAction("fF+SG/AG/N0="), params,
					REQUESTCODE_ADD_USER_LOCAL, this);
		}

	}

	/**
	 * The null check means a second request cannot stack a second dialog while one is shown. Any
	 * exception, for example from showing a dialog after the window is gone, is only logged.
	 */
	@Override
	public void onRequestStart(int requestCode) {
		try {
			findViewById(R.id.get_pin_bt).setClickable(false);
			Log.d(TAG, "onRequestStart");
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setTitle(getString(R.string.text_title_dialog_registration));
				pd.setMessage(getString(R.string.text_text_dialog_registration));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
		} catch (Exception e) {
			Log.e("Exception", e.toString(), e);
		}
	}

	@Override
	public void onRequestLoading(int requestCode, long done, long total) {
		Log.d(TAG, "RequestLoading");
	}
	
	/**
	 * The dialog is dismissed and cleared first so the next request can show a new one.
	 */
	@Override
	public void onRequestSuccess(JSONObject result, int requestCode) {
		try {

			Log.i(TAG, "RequestSuccess  = " + result.toString());
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			switch (requestCode) {
			case REQUESTCODE_GET_PIN:
				// If "success" is missing the value stays 0 and the user gets the error toast.
				int statusCode_getPIN = 0;
				try {
					statusCode_getPIN = result.getInt("success");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Status 1 goes to PIN confirmation, with an "update" of "0" marking a new user.
				// Status 2 means the user already exists.
				if (statusCode_getPIN == 1) {

					String update = result.optString("update");
					Log.d(TAG, "update = "+update);
					if ("0".equals(update)) {
						MyApplication.isNewUser = true;
						theUserisNewAndFirstRegistration();
					} else {
						MyApplication.isNewUser = false;
						theUserHasRegistedButToGetPIN();
					}

				}

				else if (statusCode_getPIN == 2) {
					MyApplication.isNewUser = false;
					theUserAlreadyExist(result);
				}
				else {
					Toast.makeText(this, getString(R.string.reg_have_error), Toast.LENGTH_SHORT)
							.show();
				}

				// The account is saved whatever the status. For a phone it is stored as raw prefix
				// plus number, so prefix "0039" and phone "3331234567" give "00393331234567", not
				// the "+39" form shown in the labels.
				if (!TextUtils.isEmpty(emailqqString)) {
					PrefUtils.setString(this, PerInfo.SP_USER_LOGIN_ACCOUNT,
							emailqqString);
				} else {
					PrefUtils.setString(
							this,
							PerInfo.SP_USER_LOGIN_ACCOUNT,
							prefix + phone);
				}

				break;
			case REQUESTCODE_BEARER_TOKEN:
				callSubmit();
				break;

			case REQUESTCODE_ADD_USER_LOCAL:
				Log.i(TAG, "RequestSuccess  = :::::  2222 ");
				Log.i(TAG, "RequestSuccess  = :::::2 " + result.toString());
				try {
					// id is preferred and userId is the fallback. If both are absent, UserIDLocal
					// becomes "0", which is not empty. A missing "token" throws, so token keeps
					// its earlier value.
					int id = result.optInt("id", 0);
					int userId = result.optInt("userId", 0);

					UserIDLocal = ((id == 0 ? userId : id)) + "";
					token = result.getString("token");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (TextUtils.isEmpty(UserIDLocal)
						|| TextUtils.isEmpty(token)) {
					Toast.makeText(this, getString(R.string.reg_have_error), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case REQUESTCODE_USER_LOGIN_LOCAL:
				Log.i(TAG, "RequestSuccess  = 1111");
				int statusCodeLocal = 0;
				try {
					statusCodeLocal = result.getInt("statusCode");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "RequestSuccess  = 1111:" + statusCodeLocal);
				// Status 1 sends a new user to WGNActivity and a returning user to the main flow;
				// anything else shows the error toast.
				if (statusCodeLocal == 1) {
					if (MyApplication.isNewUser) {
						jump2WGNActivity();
					} else {
						jump2ContentMainActivity();
					}
				} else {
					Toast.makeText(this, getString(R.string.reg_have_error), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}

		} catch (Exception e) {
			Log.e("Exception", e.toString(), e);
		}
	}
	
	//注册过但未收到PIN码
	private void theUserHasRegistedButToGetPIN() {
		// Opens the email PIN screen when an email was captured, and otherwise the phone PIN
		// screen with phone, prefix and country. finish removes this screen, so Back does not
		// return to it.
		Intent intent;
		if (!TextUtils.isEmpty(emailqqString)) {
			intent = new Intent(this, RegistrationConfirmPINWithEmail.class);
			intent.putExtra("email", emailqqString);
		} else {
			intent = new Intent(this, RegistrationConfirmPINWithPhone.class);
			intent.putExtra("phone", phone);
			intent.putExtra("prefix", prefix);
			intent.putExtra("countryName", countryName);
		}

		startActivity(intent);
		finish();

	}
	
	//新用户首次注册
	private void theUserisNewAndFirstRegistration() {
		// Builds the same intent and extras as theUserHasRegistedButToGetPIN, and also finishes
		// this screen.
		Intent intent;
		if (!TextUtils.isEmpty(emailqqString)) {
			intent = new Intent(this, RegistrationConfirmPINWithEmail.class);
			intent.putExtra("email", emailqqString);
		} else {
			intent = new Intent(this, RegistrationConfirmPINWithPhone.class);
			intent.putExtra("phone", phone);
			intent.putExtra("prefix", prefix);
			intent.putExtra("countryName", countryName);
		}

		startActivity(intent);
		finish();
	}
	//用户已存在
	private void theUserAlreadyExist(JSONObject result) {
		// Stores UserIDHelo, builds an intent back to this activity for onNewIntent, and saves the
		// contact as prefix plus phone or as the email. If the reply has no "UserIDHelo", the
		// JSONException stops it before anything is stored or launched.
		Intent intent = new Intent(this, LoginActivity.class);
		try {
			Log.v(TAG,
					"REQUEST_CODE_ADD_USER_LOCAL::::"
							+ result.getString("UserIDHelo"));
			PrefUtils.setString(this, "User_Info_UserId_Helo",
					result.getString("UserIDHelo"));
			intent.putExtra("UserIDHelo", result.getString("UserIDHelo"));
			intent.putExtra("identify", "");
			if(phone!=null&&!phone.equalsIgnoreCase(""))
			{
				PrefUtils.setString(getApplicationContext(), "DETAIL", prefix+phone);
			}else
			{
				PrefUtils.setString(getApplicationContext(), "DETAIL", emailqqString);
			}
			
			mLoginHelper1=new LoginHelper(LoginActivity.this, intent);
			mLoginHelper1.addUser();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing but show a toast unless both IDs are present. Otherwise it stores both IDs and
	 * passes every contact field to LoginHelper with WGNActivity as the target.
	 */
	private void jump2WGNActivity() {

		if (TextUtils.isEmpty(UserIDHelo) || TextUtils.isEmpty(UserIDLocal)) {
			Toast.makeText(this, getString(R.string.reg_have_error), Toast.LENGTH_SHORT).show();
		} else {
			PrefUtils.setString(getApplicationContext(),
					"User_Info_UserId_Helo",
					UserIDHelo);
			PrefUtils.setString(getApplicationContext(),
					"User_Info_UserId", UserIDLocal);
			Intent intent = new Intent(this, WGNActivity.class); 
			intent.putExtra("countryName", countryName);
			intent.putExtra("prefix", prefix);
			intent.putExtra("phone", phone);
			intent.putExtra("email", emailqqString);
			mLoginHelper2=new LoginHelper(LoginActivity.this, intent);
			mLoginHelper2.addUser();
		}
	}

	/**
	 * QUICK_START defaults to false, so until it is set the user goes to QuickStartActivity
	 * instead of MainActivityNew.
	 */
	private void jump2ContentMainActivity() {
		if (TextUtils.isEmpty(UserIDHelo) || TextUtils.isEmpty(UserIDLocal)) {
			Toast.makeText(this, getString(R.string.reg_have_error), Toast.LENGTH_SHORT).show();
		} else {
			PrefUtils.setString(getApplicationContext(),
					"User_Info_UserId_Helo",
					UserIDHelo);
			PrefUtils.setString(getApplicationContext(),
					"User_Info_UserId", UserIDLocal);
			startActivity(new Intent(this, PrefUtils.getBoolean(this, PerInfo.QUICK_START, false) ? MainActivityNew.class : QuickStartActivity.class));
			finish();
		}
	}

	@Override
	public void onRequestFail(int requestCode) {

		try {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			Toast.makeText(this, getString(R.string.reg_have_error), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("Exception", e.toString(), e);
		}
	}

	@Override
	public void onRequestFinish() {
		// get_pin_bt is the same view as the login field.
		findViewById(R.id.get_pin_bt).setClickable(true);

	}

	/**
	 * On a finger-down outside the focused EditText the soft keyboard is hidden before normal
	 * dispatch. Other actions follow the window and then onTouchEvent, as an Activity does by
	 * default.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Finishes on any back-key event, whether down or up, then still passes the event on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Compares the touch with the field's window position using strict bounds. A field at (40,
	 * 300) sized 600 by 120 keeps the keyboard for a touch at (100, 350) and hides it for (100,
	 * 500); a touch exactly on an edge counts as outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on the Timer's thread and posts the check to the UI thread, since views may only be
	 * touched there. While both boxes are ticked it makes the button clickable again within 200
	 * ms, including after submit's country check returns.
	 */
	public class IsCheck extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CheckBox1.isChecked() && CheckBox2.isChecked()) {
						login.setClickable(true);
					} else {
						login.setClickable(false);
					}
				}
			});
		}
	}
	
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		/**
		 * prefix and countryName take the selected entry even at position 0. The labels show the
		 * normalized prefix only for a real choice, and position 0 or a code of "-1" clears the
		 * labels and their tags.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			parent.getItemAtPosition(pos);
			prefix = ((CountrySpinnerItem) select_country.getSelectedItem())
					.getCode();
			countryName = ((CountrySpinnerItem) select_country.getSelectedItem())
					.getName();

			if (pos > 0&&!prefix.equals("-1")) {

				text_1.setText(getNormalizedPrefix(prefix));
				text_2.setText(getNormalizedPrefix(prefix));
				text_1.setTag(prefix);
				text_2.setTag(prefix);

			} else {
				text_1.setText("");
				text_2.setText("");
				text_1.setTag("");
				text_2.setTag("");
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Only a leading "00" is replaced, so "0039" becomes "+39" and "39" stays as it is.
	 */
	private String getNormalizedPrefix(String prefix) {
        return prefix.startsWith("00") ? prefix.replaceFirst("00", "+") : prefix;
    }

	
	/**
	 * Reads each asset line as two parts split on ";" and trimmed, and skips lines with any other
	 * number of parts. File order is kept, so the first valid line becomes the hint entry at
	 * position 0. On an IOException the list holds whatever was read before the failure.
	 */
	private List<CountrySpinnerItem> getCountries() {
		List<CountrySpinnerItem> countries = new ArrayList<CountrySpinnerItem>();
		try {
			InputStream is = getApplicationContext().getAssets().open("PrefissIntern.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String str;
			while ((str = reader.readLine()) != null) {
				String[] tag = str.split(";");
				if (tag.length == 2) {
					countries.add(new CountrySpinnerItem(tag[0].trim(), tag[1].trim()));
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return countries;
	}
	
	
	/**
	 * Uses reflection to reach the spinner's private popup field and caps the dropdown at 500
	 * pixels. If the field is absent, not accessible, or holds a different popup type, the error
	 * is swallowed and the default height stays.
	 */
	private void spinnerHeight() {
		try {
			Field popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			ListPopupWindow popupWindow = (ListPopupWindow) popup
					.get(select_country);
			popupWindow.setHeight(500);
		} catch (ClassCastException e) {

		} catch (NoClassDefFoundError e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
	}
	
	/**
	 * An argument of 1 gives a limit of 12 characters and any other value gives 200. The new array
	 * replaces any filters already set on both fields.
	 */
	public void editTextFilter(int maxNumber) {
		int maxLength = 200;
		if (maxNumber ==1) {
			maxLength= 12;
		}
		InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
		account.setFilters(filters);
		account_Confirm.setFilters(filters);
	}
}
