/*
 * Collects a ringtone request (name, singer, email and a new-or-update choice) and sends it as a
 * URL fetch in the background. initContent sets the layout and calls initViews, which binds the
 * fields and fills in the email saved by an earlier submit. clickSubmit checks the connection,
 * then the name, then the email, stores the email, builds the URL from a ModelRequest through
 * RequestConfig, and hands it to SendRequestTask before clearing the form. The task holds the
 * activity only weakly and shows the msg_after_request toast if the activity is still there when
 * it ends.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalia.ringtone.forwhatsapp.model.ModelRequest;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import java.lang.ref.WeakReference;

public class RequestNewRingActivity extends BaseAdActivity implements View.OnClickListener{

	private EditText nameEdit;
	private EditText singerEdit;
	private EditText mailEdit;
	private RadioGroup typeGroup;


	/**
	 * Tapping a label moves focus to its edit field through onClick, since this activity is
	 * registered as each label's listener.
	 */
	private void initViews() {
		RadioButton newRingButton = findViewById(R.id.radioButton_newring);
		newRingButton.setTypeface(AppUtils.getTypeface(getApplicationContext()));

		RadioButton updateButton = findViewById(R.id.radioButton_update);
		updateButton.setTypeface(AppUtils.getTypeface(getApplicationContext()));

		nameEdit = findViewById(R.id.edt_name);
		singerEdit = findViewById(R.id.edt_siger);
		mailEdit = findViewById(R.id.edt_mail);
		typeGroup = findViewById(R.id.radioGroup_seclect);

		TextView nameTxt = findViewById(R.id.tv_name);
		TextView singerTxt = findViewById(R.id.tv_singer);
		TextView mailTxt = findViewById(R.id.tv_mail);

		nameTxt.setOnClickListener(this);
		singerTxt.setOnClickListener(this);
		mailTxt.setOnClickListener(this);
		
		// The email comes from what clickSubmit stored last time; an empty value leaves the field
		// as the layout defines it.
		String mail = SettingsManager.getInstance().getEmail();
		if(!TextUtils.isEmpty(mail)){
			mailEdit.setText(mail);
		}
	}

	/**
	 * Any checked id other than the new-ring button maps to "update", including -1, which
	 * RadioGroup returns when nothing is checked.
	 */
	private String getRequestType(){
		if(typeGroup.getCheckedRadioButtonId()==R.id.radioButton_newring){
			return "new";
		}
		return "update";
	}

	/**
	 * The email field is kept so the next request can reuse it.
	 */
	private void clearInputs(){
		nameEdit.setText("");
		singerEdit.setText("");
		nameEdit.requestFocus();
	}

	@Override
	protected void initContent(Bundle savedInstanceState) {
		// The layout must be set before findAdViews and initViews look up their views.
		setContentView(R.layout.activity_request_new_ring);
		findAdViews();
		initViews();
	}

	public void clickBack(View view) {
		super.onBackPressed();
	}

	public void clickSubmit(View v) {
		if (InternetChecker.checkInternet(getApplicationContext(), true)) {
			boolean isValid = true;
			// The name is checked before the email, so when both are bad only the name toast shows
			// and the name field gets focus.
			if (AppUtils.isEmpty(nameEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_name_empty), Toast.LENGTH_SHORT)
						.show();
				nameEdit.requestFocus();
				isValid = false;
			} else if (!AppUtils.isValidEmail(mailEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_email_invalid),
                        Toast.LENGTH_SHORT).show();
				mailEdit.requestFocus();
				isValid = false;
			} else {
				isValid = true;
			}
			
			if(isValid){
				// Saved before sending, so a later visit prefills this address even if the request
				// fails.
				SettingsManager.getInstance().setEmail(mailEdit.getText().toString());
				
				ModelRequest request = new ModelRequest(getRequestType(), nameEdit.getText(), singerEdit.getText(), mailEdit.getText());
				String requestUrl = RequestConfig.getInstance().createFeedbackRequest(request).getUrl();
				// The thread pool lets this request run without waiting behind other AsyncTasks on
				// the default serial executor.
				new SendRequestTask(this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
				// The form is cleared at once, not after the request ends; the URL is already
				// built, so clearing does not change what is sent.
				clearInputs();
			}
			
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.internet_disconnected), Toast.LENGTH_LONG)
					.show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_name:
			nameEdit.requestFocus();
			break;
		case R.id.tv_singer:
			singerEdit.requestFocus();
			break;
		case R.id.tv_mail:
			mailEdit.requestFocus();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RingtonePlayer.getInstance().pause();
	}

	/**
	 * The weak reference keeps the task from holding a closed activity; if it is gone, the fetch
	 * is skipped and its response is never read.
	 */
	private static class SendRequestTask extends AsyncTask<String, Void, Void> {
		private WeakReference<RequestNewRingActivity> activityRef;

		public SendRequestTask(RequestNewRingActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(String... params) {
			RequestNewRingActivity activity = activityRef.get();
			if (activity != null && activity.getApplicationContext() != null) {
				RingtoneRepository.fetchText(params[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			RequestNewRingActivity activity = activityRef.get();
			// The toast shows only if the activity can still be reached when the background work
			// ends.
			if (activity != null && activity.getApplicationContext() != null) {
				Toast.makeText(activity.getApplicationContext(),
						activity.getString(R.string.msg_after_request), Toast.LENGTH_LONG).show();
			}
		}
	}
}
