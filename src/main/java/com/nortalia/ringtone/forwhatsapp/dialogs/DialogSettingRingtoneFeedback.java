/*
 * After a ringtone, alarm or notification sound has been set, shows a congratulation with rate,
 * share and feedback options, then collects feedback in the same window. afterCreate reads the
 * sound type and id from the launching intent, widens the window, and wires the optional rate,
 * share and close views. finishWithResult works in two steps for yes: the first press reveals the
 * feedback input, and the e-mail input when no e-mail is stored; the second posts them on a
 * background task, stores a typed e-mail and broadcasts CloseDetailActivity. The feedbackSent and
 * rateAppClicked flags carry that state between presses.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import app.rating.promo.RateDialog;

public class DialogSettingRingtoneFeedback extends BaseConfirmDialog {
    /**
     * Becomes true on the first yes press, when the form opens, so the next yes press sends.
     */
    private boolean feedbackSent = false;
    /**
     * Replaced in afterCreate by the ringtoneId extra; a missing extra makes it null, and the tag
     * then reads, for example, "alarm_null".
     */
    private String ringtoneId = "1000000";
    private String ringtoneType = "";
    /**
     * Once set, a no answer in finishWithResult neither broadcasts nor finishes.
     */
    private boolean rateAppClicked = false;

    /**
     * Static, so it keeps no reference to the dialog. Blank feedback posts nothing. Example:
     * {"Nice", "alarm_42"} posts with e-mail "" and tag "alarm_42"; {"Nice", "a@b", "alarm_42"}
     * adds the e-mail; a single argument uses tag "ring_1000000".
     */
    private static class FeedbackSendTask extends AsyncTask<String, Void, Void> {
        private FeedbackSendTask() {
        }

        // Arguments: feedback text, optional e-mail, then the ringtone tag
        @Override
        protected Void doInBackground(String... args) {
            String feedback = args[0];
            if (feedback != null && feedback.trim().length() > 0) {
                String email = "";
                String tag;
                if (args.length > 2) {
                    email = args[1];
                    tag = args[2];
                } else {
                    tag = args.length > 1 ? args[1] : "ring_1000000";
                }
                RingtoneRepository.postReport(feedback, email, tag);
            }
            return null;
        }
    }

    @Override
    protected void afterCreate(Bundle bundle) {
        super.afterCreate(bundle);
        // Example: a 1080-pixel-wide screen gives (int)(1080 × 0.95) = 1026 pixels, with the
        // height set by the content.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.btn_yes)).setText(R.string.feedback_message);
        findViewById(R.id.feedback_input).setVisibility(View.GONE);
        // This is read after the base onCreate, so the second message set there is set again for
        // this type.
        this.ringtoneType = getIntent().getStringExtra("SETTING_CONFIRM_SUCCESS");
        this.ringtoneId = getIntent().getStringExtra("ringtoneId");
        this.secondMessageView.setText(getSecondMessageResId());
        this.feedbackSent = false;
        // Once rate_app_key is true the rate button stays hidden; a rate click opens the store
        // link, sets that key and finishes without any result broadcast.
        if (findViewById(R.id.btn_rate_app) != null) {
            if (SettingsManager.getInstance().getBoolean("rate_app_key")) {
                findViewById(R.id.btn_rate_app).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_rate_app).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RateDialog.openLink(DialogSettingRingtoneFeedback.this.getApplicationContext(), DialogSettingRingtoneFeedback.this.getPackageName());
                        DialogSettingRingtoneFeedback.this.rateAppClicked = true;
                        SettingsManager.getInstance().setBoolean("rate_app_key", Boolean.TRUE);
                        DialogSettingRingtoneFeedback.this.finish();
                    }
                });
            }
        }
        if (findViewById(R.id.btn_share_app) != null) {
            findViewById(R.id.btn_share_app).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.shareApp(DialogSettingRingtoneFeedback.this);
                }
            });
        }
        // The close icon finishes directly, so no result broadcast goes out.
        if (findViewById(R.id.icon_close) != null) {
            findViewById(R.id.icon_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogSettingRingtoneFeedback.this.finish();
                }
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_feedback_ringtone;
    }

    /**
     * getClass() gives the run-time class, so a subclass would report its own name as SendFrom.
     */
    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", getClass().getSimpleName());
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    protected int getSecondMessageResId() {
        // The literal goes first, so a null type is safe and falls through to the ringtone
        // wording; getFeedbackMessageResId maps the type the same way.
        if ("alarm".equals(this.ringtoneType)) {
            return R.string.msg_congratulations_new_alarm;
        }
        if ("notify".equals(this.ringtoneType)) {
            return R.string.msg_congratulations_new_notification;
        }
        return R.string.msg_congratulations_new_ringtone;
    }

    // First press switches to the feedback form, second press sends it
    @Override
    protected void finishWithResult(boolean approved) {
        if (approved) {
            if (!this.feedbackSent) {
                this.feedbackSent = true;
                findViewById(R.id.btn_rate_app).setVisibility(View.GONE);
                findViewById(R.id.btn_share_app).setVisibility(View.GONE);
                findViewById(R.id.feedback_input).setVisibility(View.VISIBLE);
                // The e-mail field appears only when no e-mail is stored yet.
                if (TextUtils.isEmpty(SettingsManager.getInstance().getEmail())) {
                    findViewById(R.id.email_input).setVisibility(View.VISIBLE);
                }
                ((TextView) findViewById(R.id.btn_yes)).setText(R.string.send);
                ((TextView) findViewById(R.id.second_message)).setText(getFeedbackMessageResId());
                return;
            }
            // The thank-you shows before sending, even when the feedback is blank and the task
            // posts nothing.
            Toast.makeText(getApplicationContext(), R.string.msg_feedback_thank_you, Toast.LENGTH_LONG).show();
            try {
                String feedback = String.valueOf(((EditText) findViewById(R.id.feedback_input)).getText());
                String email = String.valueOf(((EditText) findViewById(R.id.email_input)).getText());
                // No typed e-mail uses the two-argument form; a typed one is saved first, then
                // sent. Example: type "notify", id "7" and e-mail "x@y" give {feedback, "x@y",
                // "notify_7"}.
                if (TextUtils.isEmpty(email)) {
                    new FeedbackSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{feedback, this.ringtoneType + "_" + this.ringtoneId});
                } else {
                    SettingsManager.getInstance().setEmail(email);
                    new FeedbackSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{feedback, email, this.ringtoneType + "_" + this.ringtoneId});
                }
            } catch (Exception e) {
                // A failure while reading the inputs or starting the task is logged, and the
                // dialog still finishes below with true.
                AppUtils.logError(e);
            }
            super.finishWithResult(true);
        } else if (!this.rateAppClicked) {
            // A no from btn_no or back broadcasts false and finishes, unless the rate button was
            // used.
            super.finishWithResult(false);
        }
    }

    protected int getFeedbackMessageResId() {
        if ("alarm".equals(this.ringtoneType)) {
            return R.string.msg_feedback_new_alarm;
        }
        if ("notify".equals(this.ringtoneType)) {
            return R.string.msg_feedback_new_notification;
        }
        return R.string.msg_feedback_new_ringtone;
    }
}
