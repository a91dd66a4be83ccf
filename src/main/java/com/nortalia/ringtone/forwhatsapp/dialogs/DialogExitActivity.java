/*
 * Shows the rate-or-feedback prompt on leaving the app. The first stage offers Yes, No and Later;
 * No turns the same window into a feedback form with Send and Cancel. Every button gets its own
 * ExitButtonListener whose option string picks the branch, and the Yes, Later, Send and Cancel
 * branches each show a thank-you toast and then close the task's activities with finishAffinity.
 * The dontshowagain setting records whether the prompt should come back, and destroying this
 * window always passes true to MainActivity.setShowRater.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nortalia.ringtone.forwhatsapp.MainActivity;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import app.rating.promo.RateDialog;

public class DialogExitActivity extends AppCompatActivity {
    private EditText feedbackInput;
    private Button rateCancelButton;
    private Button rateLaterButton;
    private Button rateNoButton;
    private Button rateSendButton;
    private Button rateYesButton;

    private class ExitButtonListener implements View.OnClickListener {
        private String option = "";

        public ExitButtonListener(String option) {
            this.option = option;
        }

        @Override
        public void onClick(View view) {
            DialogExitActivity dialogExitActivity = DialogExitActivity.this;
            // "Later" asks to be shown again and "Yes" (rated) not, though both close the app.
            if (this.option.equals("Later")) {
                SettingsManager.getInstance().setBoolean("dontshowagain", Boolean.FALSE);
                Toast.makeText(dialogExitActivity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            } else if (this.option.equals("Yes")) {
                SettingsManager.getInstance().setBoolean("dontshowagain", Boolean.TRUE);
                Toast.makeText(dialogExitActivity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                // Opens the rating link for this package name and records a ClickRateApp event
                // through the application.
                RateDialog.openLink(dialogExitActivity, dialogExitActivity.getPackageName());
                ((MainApplication) dialogExitActivity.getApplication()).trackEvent("ClickRateApp", "ClickRateApp", "1");
            } else if (this.option.equals("No")) {
                // No keeps the window open in feedback mode; the return skips the finishAffinity
                // below.
                DialogExitActivity.this.showFeedbackMode();
                SettingsManager.getInstance().setBoolean("dontshowagain", Boolean.FALSE);
                return;
            } else if (this.option.equals("Send")) {
                String feedback = DialogExitActivity.this.feedbackInput.getText().toString();
                // Only text that is non-blank after trimming is posted, though the untrimmed text
                // is what gets sent; the thank-you toast shows either way.
                if (!TextUtils.isEmpty(feedback.trim())) {
                    new SendFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{feedback});
                }
                Toast.makeText(dialogExitActivity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            } else if (this.option.equals("Cancel")) {
                Toast.makeText(dialogExitActivity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            } else {
                // An unmatched option string leaves the window open and changes nothing.
                return;
            }
            // Closes this activity and the ones below it in the task that share its affinity.
            DialogExitActivity.this.finishAffinity();
        }
    }

    /**
     * Static, so it holds no reference to the activity, which may already be finishing while it
     * runs; the report uses the e-mail stored in settings and the tag "exit".
     */
    private static class SendFeedbackTask extends AsyncTask<String, Void, Void> {
        private SendFeedbackTask() {
        }

        @Override
        protected Void doInBackground(String... args) {
            RingtoneRepository.postReport(args[0], SettingsManager.getInstance().getEmail(), "exit");
            return null;
        }
    }

    /**
     * All five buttons and the feedback field must exist in activity_dialog_exit, since none is
     * null-checked.
     */
    private void setupRateButtons() {
        this.feedbackInput = (EditText) findViewById(R.id.feedbackForm);
        Button button = (Button) findViewById(R.id.btn_rate_no);
        this.rateNoButton = button;
        button.setOnClickListener(new ExitButtonListener("No"));
        Button button2 = (Button) findViewById(R.id.btn_rate_yes);
        this.rateYesButton = button2;
        button2.setOnClickListener(new ExitButtonListener("Yes"));
        Button button3 = (Button) findViewById(R.id.btn_rate_later);
        this.rateLaterButton = button3;
        button3.setOnClickListener(new ExitButtonListener("Later"));
        Button button4 = (Button) findViewById(R.id.btn_rate_send);
        this.rateSendButton = button4;
        button4.setOnClickListener(new ExitButtonListener("Send"));
        Button button5 = (Button) findViewById(R.id.btn_rate_cancel);
        this.rateCancelButton = button5;
        button5.setOnClickListener(new ExitButtonListener("Cancel"));
    }

    /**
     * Second stage: swaps Yes, No and Later for Send and Cancel, shows the text field and retitles
     * second_message, which must be in the layout.
     */
    private void showFeedbackMode() {
        this.rateSendButton.setVisibility(View.VISIBLE);
        this.rateCancelButton.setVisibility(View.VISIBLE);
        this.rateLaterButton.setVisibility(View.GONE);
        this.rateYesButton.setVisibility(View.GONE);
        this.rateNoButton.setVisibility(View.GONE);
        this.feedbackInput.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.second_message)).setText(getString(R.string.rate_title));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        if (bundle != null) {
            bundle.clear();
        }
        super.onCreate(bundle);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        // Needs the content view in place, since it looks every button up by id.
        setupRateButtons();
    }

    @Override
    protected void onDestroy() {
        // Runs however the window closes, so setShowRater(true) is called even after back or a
        // close without a button.
        MainActivity.setShowRater(true);
        super.onDestroy();
    }
}
