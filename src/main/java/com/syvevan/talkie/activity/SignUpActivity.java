/*
 * Drives the phone sign-up screen. Three text watchers keep emptiness flags for the phone,
 * password and SMS code fields, and from those flags they enable or disable the SMS-request and
 * confirm buttons. Tapping the SMS button posts the region code plus phone to the SMS endpoint; on
 * an error_code of 0 the button is locked behind a 20-second countdown. Confirm posts phone,
 * password, code and invitation to the sign-up endpoint and passes the returned user credentials
 * to loginIm. Both requests run on OkHttp's background thread and hop back to the main looper
 * before touching views or the loading dialog.
 */
package com.syvevan.talkie.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvevan.talkie.R;
import com.syvevan.talkie.app.ApiHost;
import com.syvevan.talkie.dialog.LoadingDialogFragment;
import com.syvevan.talkie.model.BaseResponse;
import com.syvevan.talkie.model.Country;
import com.syvevan.talkie.model.User;
import com.syvevan.talkie.net.HttpClient;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The flags below start as empty and not counting. updateConfirmButton and updateSmsButton are
 * only called from the text watchers, so the buttons keep their layout state until a field first
 * changes.
 */
public class SignUpActivity extends BaseActivity {
	/**whether the phone number field is empty*/
	private boolean phoneEmpty = true;
	/**whether the password field is empty*/
	private boolean passwordEmpty = true;
	/**whether the sms code field is empty*/
	private boolean smsCodeEmpty = true;
	/**whether the sms countdown is running*/
	private boolean smsCountingDown = false;

	/**
	 * show sign up error
	 * @param resp resp
	 */
	private void showSignUpError(SignUpResp resp){
		// Shows the server's error_message for a non-zero error_code and is called on the main
		// thread from the sign-up callback.
		Toast.makeText(getActivity(), resp.status.error_message,Toast.LENGTH_LONG).show();
	}

	/**
	 * start count down timer
	 * @param resp resp
	 */
	private void startSmsCountdown(BaseResponse resp){
		// Disables the SMS button and sets smsCountingDown, so updateSmsButton, run by the phone
		// watcher, keeps the button disabled while the timer runs even if the phone text changes.
		final TextView smsButton = (TextView) findViewById(R.id.tvSmsCodeRequest);
		smsButton.setEnabled(false);
		smsCountingDown = true;
		// Runs 20 s in total with a tick each second. The label shows millisUntilFinished / 1000
		// with integer division, so 14500 ms left reads "14 seconds remaining".
		CountDownTimer countDownTimer = new CountDownTimer(20000,1000){
			public void onTick(long millisUntilFinished) {
				smsButton.setText(millisUntilFinished / 1000 + " seconds remaining");
			}
			// Clears the flag and re-enables the button so another code can be requested.
			public void onFinish() {
				smsButton.setText("request sms code");
				smsCountingDown = false;
				smsButton.setEnabled(true);
			}
		};
		countDownTimer.start();
	}

	/**
	 * request sms code by api
	 * @param phone phone
	 */
	private void requestSmsCode(String phone){
		// The dialog is shown before the call is queued and is dismissed on each path: network
		// failure, HTTP error (through onFailure) and after parsing.
		final LoadingDialogFragment loading = new LoadingDialogFragment();
		loading.show(getSupportFragmentManager(),"loading");
		Map<String,String> request = new HashMap<>();
		request.put("phone",phone);
		// The body is this map serialised by Gson as a flat JSON object with the keys phone and
		// usage.
		request.put("usage","signup");
		String json = new Gson().toJson(request);
		Request.Builder builder = new Request.Builder();
		Request okHttpRequest = builder.url(ApiHost.getBaseUrl()+"/requestsmscode/").
				post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, json)).build();
		Call call = HttpClient.client.newCall(okHttpRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				// OkHttp invokes callbacks on a background thread, so dialog and Toast work is
				// posted to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						loading.dismiss();
						Toast.makeText(getActivity(),getText(R.string.network_exception),Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if(response.isSuccessful()){
					// string() consumes and closes the body, so it is read exactly once here
					// before parsing.
					String resp = response.body().string();
					Log.e(tag,"requestSmsCode  resp:"+resp);
					try{
						final BaseResponse result = new Gson().fromJson(resp, BaseResponse.class);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// An error_code of 0 means success; any other value shows the
								// server's message instead.
								if(result.status.error_code==0){
									startSmsCountdown(result);
								}else{
									showSmsError(result);
								}
							}
						});
					}catch (Exception e){
						// A parse failure is only logged; the finally block still dismisses the
						// dialog.
						e.printStackTrace();
					}finally {
						// This is posted after the result runnable on the same main queue, so the
						// countdown or error toast runs before the dialog is dismissed.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								loading.dismiss();
							}
						});
					}
				}else{
					// A non-2xx response is closed here and reported as an IOException such as
					// "HTTP 500", reusing onFailure's dismiss-and-toast path.
					response.close();
					onFailure(call,new IOException("HTTP "+response.code()));
				}
			}
		});
	}

	/**
	 * sign up by api
	 * @param phone phone
	 * @param password password
	 * @param code sms code
	 * @param invitation invitation code
	 */
	private void signUp(String phone,String password,String code,String invitation){
		final LoadingDialogFragment loading = new LoadingDialogFragment();
		loading.show(getSupportFragmentManager(),"loading");
		Map<String,String> request = new HashMap<>();
		request.put("phone",phone);
		request.put("password",password);
		request.put("code",code);
		// The invitation code is sent as typed, which may be an empty string.
		request.put("invitation",invitation);
		String json = new Gson().toJson(request);
		Request.Builder builder = new Request.Builder();
		Request okHttpRequest = builder.url(ApiHost.getBaseUrl()+"/users/signup/").
				post(RequestBody.create(HttpClient.MEDIA_TYPE_JSON, json)).build();
		Call call = HttpClient.client.newCall(okHttpRequest);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call,IOException e) {
				e.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						loading.dismiss();
						Toast.makeText(getActivity(),getText(R.string.network_exception),Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onResponse(Call call,Response response) throws IOException {
				if(response.isSuccessful()){
					String resp = response.body().string();
					Log.e(tag, "sign in  resp received");
					try{
						final SignUpResp result = new Gson().fromJson(resp, SignUpResp.class);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// The dialog is dismissed before branching, because this callback
								// has no finally block.
								loading.dismiss();
								if(result.status.error_code==0){
									// On success, the returned user's token, id, type, im_user_id
									// and tc_user_sign are handed to loginIm.
									loginIm(result.user.token,result.user.id,result.user.type,result.user.im_user_id,result.user.tc_user_sign);
								}else{
									showSignUpError(result);
								}
							}
						});

					}catch (Exception e){
						e.printStackTrace();
						// Unlike requestSmsCode, a parse exception here is routed to onFailure, so
						// a malformed body dismisses the dialog and shows the network toast.
						onFailure(call,new IOException(e));
					}
				}else{
					response.close();
					onFailure(call,new IOException("HTTP "+response.code()));
				}
			}
		});
	}

	/**
	 * show sms code error
	 * @param resp resp
	 */
	private void showSmsError(BaseResponse resp){
		Toast.makeText(getActivity(), resp.status.error_message,Toast.LENGTH_LONG).show();
	}

	/**
	 * initialize views
	 */
	private void initViews(){
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.view_sign_up);
		initTitleBar();
		// Opens the country list with request code 0; onActivityResult matches that code to fill
		// in the region label.
		findViewById(R.id.tvPhoneRegionCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//choose region
				startActivityForResult(new Intent().setClass(getActivity(),
						CountryListActivity.class),0);
			}
		});
		findViewById(R.id.tvSmsCodeRequest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Extra guard on the enabled state, which updateSmsButton and the countdown keep
				// in step.
				if(findViewById(R.id.tvSmsCodeRequest).isEnabled()){
					sendSmsCode();
				}
			}
		});
		findViewById(R.id.tvConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSignUp();
			}
		});
		findViewById(R.id.tvSignIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SignInActivity.class));
			}
		});
		final EditText phone = (EditText) findViewById(R.id.etPhone);
		final EditText password = (EditText) findViewById(R.id.etPassword);
		final EditText code = (EditText) findViewById(R.id.etSmsCode);
		// Only afterTextChanged is used: each watcher refreshes the flag for its own field and
		// then re-evaluates the buttons.
		phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				phoneEmpty = TextUtils.isEmpty(s.toString());
				updateConfirmButton();
				// Only the phone field affects the SMS button.
				updateSmsButton();
			}
		});
		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				passwordEmpty = TextUtils.isEmpty(s.toString());
				updateConfirmButton();
			}
		});
		code.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				smsCodeEmpty = TextUtils.isEmpty(s.toString());
				updateConfirmButton();
			}
		});
		((CheckBox)findViewById(R.id.cbEye)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text; unchecked restores the masked password
				// input type.
				if(isChecked){
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					password.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL |
							InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
			}
		});
	}

	/**
	 * init title bar
	 */
	private void initTitleBar(){
		findViewById(R.id.viewTitleBarLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	/**
	 * update sms button status
	 */
	private void updateSmsButton(){
		// Enabled only when the phone field is non-empty and no countdown is running.
		if(phoneEmpty || smsCountingDown){
			findViewById(R.id.tvSmsCodeRequest).setEnabled(false);
		}else{
			findViewById(R.id.tvSmsCodeRequest).setEnabled(true);
		}
	}

	/**
	 * send sms code to phone
	 */
	private void sendSmsCode(){
		EditText phone = (EditText) findViewById(R.id.etPhone);
		TextView regionCode = (TextView) findViewById(R.id.tvPhoneRegionCode);
		String phoneString = phone.getText().toString();
		String regionCodeString = regionCode.getText().toString();
		// The region label text and the phone are joined with no separator, so "+1" and "5550100"
		// give "+15550100"; no format check is done here.
		String fullPhone = regionCodeString+phoneString;
		requestSmsCode(fullPhone);
	}

	/**
	 * update confirm button status
	 */
	private void updateConfirmButton(){
		// Confirm needs phone, password and SMS code; the invitation code is not part of this
		// check.
		if(phoneEmpty || passwordEmpty || smsCodeEmpty){
			findViewById(R.id.tvConfirm).setEnabled(false);
		}else{
			findViewById(R.id.tvConfirm).setEnabled(true);
		}
	}

	/**
	 * submit sign up
	 */
	private void submitSignUp(){
		EditText phone = (EditText) findViewById(R.id.etPhone);
		EditText password = (EditText) findViewById(R.id.etPassword);
		EditText code = (EditText) findViewById(R.id.etSmsCode);
		EditText invitationCode = (EditText) findViewById(R.id.etInviteCode);
		TextView regionCode = (TextView) findViewById(R.id.tvPhoneRegionCode);
		String phoneString = phone.getText().toString();
		String passwordString = password.getText().toString();
		String codeString = code.getText().toString();
		String invitationCodeString = invitationCode.getText().toString();
		String regionCodeString = regionCode.getText().toString();
		// The fields are read at tap time rather than from the flags, so the values sent are
		// whatever the views hold now.
		signUp(regionCodeString+phoneString, passwordString, codeString, invitationCodeString);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK result for request code 0 updates the label; a cancelled pick keeps the
		// previous region.
		if(resultCode == Activity.RESULT_OK && requestCode==0){
			//region has been selected
			Country country = (Country) data.getSerializableExtra("com.syvevan.talkie.extra.COUNTRY");
			// The Country's area_code becomes the prefix that sendSmsCode and submitSignUp prepend
			// to the phone number.
			TextView region = (TextView) findViewById(R.id.tvPhoneRegionCode);
			region.setText(country.area_code);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	/**
	 * sign up response
	 */
	private static class SignUpResp extends BaseResponse {
		/**
		 * Gson fills this from the response's user object, alongside the inherited status.
		 */
		User user;
	}
}
