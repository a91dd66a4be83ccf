/*
 * Drives the ringtone request screen, the invite, rate and feedback dialogs that follow setting a
 * ringtone, the exit dialog and the set-feedback dialog with Robolectric clicks, then checks
 * toasts, focus, saved settings, started intents and what the server wrote to its log. Before each
 * test the host is booted and the log's current length is kept, so newLog returns only text
 * appended during that test. After each click, click idles the main looper so posted work such as
 * new dialogs and toasts has run before the asserts. Tests share the SettingsManager singleton and
 * read the latest dialog and toast from Robolectric's shadows.
 */
package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortalia.ringtone.forwhatsapp.dialogs.DialogExitActivity;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogSettingRingtoneFeedback;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogSettingRingtoneSuccess;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Requesting a ringtone, the invite / rate / feedback flow, and the exit and set-feedback dialogs,
 * run as a person runs them against the stand-in server, whose log shows what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestAndRatingTest {

    /**
     * The application the tests build intents against and read strings and resources from.
     */
    private Application app;
    /**
     * Character length of the server log when the test began; newLog cuts the log at this offset.
     */
    private long logStart;

    @Before
    public void setUp() throws Exception {
        // Booting comes first and the log length is read after it, so anything logged while
        // booting counts as before this test.
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        // Example: if the log already holds 1200 characters, newLog later returns
        // serverLog().substring(1200), the part this test caused.
        logStart = serverLog().length();
    }

    /** Lets this test's background tasks end here, so none reports into the next test. */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    @Test
    public void requestReachesServerAndClearsNameAndSinger() throws Exception {
        // A stored email, checked below to be filled into the mail field when the screen opens.
        SettingsManager.getInstance().setEmail("fan@example.com");
        Activity screen = AppHost.launch(new Intent(app, RequestNewRingActivity.class));
        EditText name = screen.findViewById(R.id.edt_name);
        EditText singer = screen.findViewById(R.id.edt_siger);
        EditText mail = screen.findViewById(R.id.edt_mail);
        assertEquals("fan@example.com", mail.getText().toString());

        // The update choice is what the server later logs as type=update.
        click(screen.findViewById(R.id.radioButton_update));
        name.setText("Blue Sky");
        singer.setText("Ann Lee");
        mail.setText("ann@example.org");
        // The submit button is found by its label, not by an id.
        click(withText(screen, "Send request"));

        // A successful send empties name and singer, while the email typed last is saved to
        // settings.
        assertEquals("", name.getText().toString());
        assertEquals("", singer.getText().toString());
        assertEquals("ann@example.org", SettingsManager.getInstance().getEmail());
        String afterRequest = screen.getString(R.string.msg_after_request);
        // The toast follows background work, so runUntil polls for up to 10 s instead of asserting
        // at once.
        assertTrue(AppHost.runUntil(() -> afterRequest.equals(ShadowToast.getTextOfLatestToast()), 10000));
        String sent = newLog();
        // Passing the new log as the message shows everything received if the check fails; the
        // trailing comma lets further fields follow.
        assertTrue(sent, sent.contains(" request {type=update, title=Blue Sky, singer=Ann Lee, email=ann@example.org,"));
    }

    @Test
    public void requestChecksNameEmailAndNetworkAndLabelsFocusFields() throws Exception {
        Activity screen = AppHost.launch(new Intent(app, RequestNewRingActivity.class));
        EditText name = screen.findViewById(R.id.edt_name);
        EditText singer = screen.findViewById(R.id.edt_siger);
        EditText mail = screen.findViewById(R.id.edt_mail);
        View submit = withText(screen, "Send request");

        // Tapping a field's label moves focus into that field.
        click(screen.findViewById(R.id.tv_mail));
        assertTrue(mail.hasFocus());
        click(screen.findViewById(R.id.tv_singer));
        assertTrue(singer.hasFocus());

        // With the name empty the first check fails: its toast shows and focus goes to the name
        // field.
        click(submit);
        assertEquals(screen.getString(R.string.msg_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(name.hasFocus());

        name.setText("Blue Sky");
        // A name is now present, so the malformed email is the check that fails.
        mail.setText("not-an-email");
        click(submit);
        assertEquals(screen.getString(R.string.msg_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(mail.hasFocus());

        mail.setText("ann@example.org");
        // The shadow ConnectivityManager reports no active default network, so the network check
        // fails before anything is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setDefaultNetworkActive(false);
        click(submit);
        assertEquals(screen.getString(R.string.internet_disconnected), ShadowToast.getTextOfLatestToast());
        // A failed check keeps the typed name, and no request reaches the server log.
        assertEquals("Blue Sky", name.getText().toString());
        assertFalse(newLog().contains(" request "));
    }

    /** Declining to try the new ringtone closes the detail screen; the screen below invites. */
    private AlertDialog inviteAfterRingtoneSet() throws Exception {
        // SearchActivity is built and set up, then paused, so resuming it after the detail screen
        // closes is what brings up the dialog awaited below.
        ActivityController<SearchActivity> below = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class)).setup();
        below.pause();
        Activity detail = AppHost.launch(new Intent(app, DetailActivity.class)
                .putExtra("ring_data", Ringtone.newRingtone("7", "Song", "song.mp3").toString()));
        Activity success = AppHost.launch(new Intent(detail, DialogSettingRingtoneSuccess.class)
                .putExtra("SETTING_CONFIRM_SUCCESS", "ringtone"));
        // Answering no in the success dialog also finishes the detail screen behind it.
        click(success.findViewById(R.id.btn_no));
        assertTrue(detail.isFinishing());
        below.resume();
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog invite = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Holding the like button marks the latest alert as the invite dialog rather than some
        // other dialog.
        assertNotNull(invite.findViewById(R.id.btn_like_invite));
        return invite;
    }

    @Test
    public void fiveStarsLeadToStorePage() throws Exception {
        AlertDialog invite = inviteAfterRingtoneSet();
        click(invite.findViewById(R.id.btn_like_invite));
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(invite.isShowing());
        // The rating bar's children are clicked as single stars: index 4 is the fifth star.
        click(((ViewGroup) rate.findViewById(R.id.ratingBar)).getChildAt(4));
        click(rate.findViewById(R.id.btn_rate));
        AlertDialog store = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The rate dialog's button opens a store prompt, and that prompt's own btn_rate opens the
        // store page.
        click(store.findViewById(R.id.btn_rate));

        assertFalse(store.isShowing());
        assertTrue(SettingsManager.getInstance().getBoolean("rate_app_key"));
        // getNextStartedActivity takes the next intent the application started, here the store
        // page.
        assertStorePage(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fewerStarsLeadToFeedbackReport() throws Exception {
        AlertDialog invite = inviteAfterRingtoneSet();
        click(invite.findViewById(R.id.btn_like_invite));
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Index 2 is the third star, which the report later gives as 3 stars.
        click(((ViewGroup) rate.findViewById(R.id.ratingBar)).getChildAt(2));
        TextView status = rate.findViewById(R.id.txt_rate_status);
        assertEquals(app.getString(R.string.rate_just_ok_status), status.getText().toString());
        click(rate.findViewById(R.id.btn_rate));

        AlertDialog feedback = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView reasons = feedback.findViewById(R.id.list_feedback);
        String[] feedbackList = app.getResources().getStringArray(R.array.feedback_list);
        // One row per entry of the feedback_list string array.
        assertEquals(feedbackList.length, reasons.getAdapter().getItemCount());
        // Ticks the first reason; its text must then appear in the report.
        click((CheckBox) reasons.getChildAt(0));
        ((EditText) feedback.findViewById(R.id.edt_others_feedback)).setText("More rock please");
        click(feedback.findViewById(R.id.btn_send));

        // The thank-you toast shows at once, while the report reaches the server later, hence the
        // wait.
        assertEquals(app.getString(R.string.title_popup_thank), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.runUntil(() -> newLog().contains(" report "), 10000));
        String sent = newLog();
        assertTrue(sent, sent.contains("type=ringtone_7"));
        // The report carries the ticked reason, the free text, the star count and device details
        // such as screen size.
        assertTrue(sent, sent.contains(feedbackList[0]) && sent.contains("More rock please")
                && sent.contains("3 stars") && sent.contains("Screen size"));
    }

    @Test
    public void dislikeDismisses() throws Exception {
        AlertDialog invite = inviteAfterRingtoneSet();
        // Dislike only closes the invite; the rated flag stays false.
        click(invite.findViewById(R.id.btn_dislike_invite));
        assertFalse(invite.isShowing());
        assertFalse(SettingsManager.getInstance().getBoolean("rate_app_key"));
    }

    @Test
    public void exitDialogRateOpensStoreAndClosesApp() throws Exception {
        Activity exit = AppHost.launch(new Intent(app, DialogExitActivity.class));
        click(exit.findViewById(R.id.btn_rate_yes));
        assertTrue(exit.isFinishing());
        assertEquals(exit.getString(R.string.thanks_for_use), ShadowToast.getTextOfLatestToast());
        // Rating from the exit dialog opens the store page while finishing the dialog with a
        // thank-you toast.
        assertStorePage(shadowOf(app).getNextStartedActivity());
        // Rated: not to be asked again.
        assertTrue(SettingsManager.getInstance().getBoolean("dontshowagain"));
    }

    @Test
    public void exitDialogLaterCloses() throws Exception {
        Activity exit = AppHost.launch(new Intent(app, DialogExitActivity.class));
        click(exit.findViewById(R.id.btn_rate_later));
        assertTrue(exit.isFinishing());
        assertEquals(exit.getString(R.string.thanks_for_use), ShadowToast.getTextOfLatestToast());
        // Later: to be asked again.
        assertTrue(SettingsManager.getInstance().getPreferences().contains("dontshowagain"));
        assertFalse(SettingsManager.getInstance().getBoolean("dontshowagain"));
    }

    @Test
    public void exitDialogNoTurnsIntoFeedbackReportedAsExit() throws Exception {
        SettingsManager.getInstance().setEmail("fan@example.com");
        Activity exit = AppHost.launch(new Intent(app, DialogExitActivity.class));
        click(exit.findViewById(R.id.btn_rate_no));
        // No does not close the dialog; it swaps the rate buttons for a feedback form.
        assertFalse(exit.isFinishing());
        EditText form = exit.findViewById(R.id.feedbackForm);
        assertTrue(form.isShown());
        assertFalse(exit.findViewById(R.id.btn_rate_yes).isShown());
        form.setText("Too many ads");
        click(exit.findViewById(R.id.btn_rate_send));
        assertTrue(exit.isFinishing());
        assertEquals(exit.getString(R.string.thanks_for_use), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.runUntil(() -> newLog().contains(" report "), 10000));
        // The exit report takes the email stored in settings, since this dialog asks for none.
        assertTrue(newLog(), newLog().contains("report {text=Too many ads, email=fan@example.com, type=exit,"));
    }

    @Test
    public void setFeedbackSendsTypeAndIdAndSavesEmail() throws Exception {
        // The extras pick the alarm wording and id 42, which together give the report type
        // alarm_42.
        Activity dialog = AppHost.launch(new Intent(app, DialogSettingRingtoneFeedback.class)
                .putExtra("SETTING_CONFIRM_SUCCESS", "alarm").putExtra("ringtoneId", "42"));
        TextView second = dialog.findViewById(R.id.second_message);
        assertEquals(dialog.getString(R.string.msg_congratulations_new_alarm), second.getText().toString());
        // The first yes reveals the two inputs and switches the message; the second yes below
        // sends.
        click(dialog.findViewById(R.id.btn_yes));
        EditText feedback = dialog.findViewById(R.id.feedback_input);
        EditText email = dialog.findViewById(R.id.email_input);
        assertTrue(feedback.isShown() && email.isShown());
        assertEquals(dialog.getString(R.string.msg_feedback_new_alarm), second.getText().toString());
        feedback.setText("Loud enough");
        email.setText("ann@example.org");
        click(dialog.findViewById(R.id.btn_yes));

        assertTrue(dialog.isFinishing());
        // The email typed here is saved to settings as well as sent.
        assertEquals("ann@example.org", SettingsManager.getInstance().getEmail());
        assertTrue(AppHost.runUntil(() -> newLog().contains(" report "), 10000));
        assertTrue(newLog(), newLog().contains("report {text=Loud enough, email=ann@example.org, type=alarm_42,"));
    }

    @Test
    public void setFeedbackNotifyTextRateAndShare() throws Exception {
        Activity dialog = AppHost.launch(new Intent(app, DialogSettingRingtoneFeedback.class)
                .putExtra("SETTING_CONFIRM_SUCCESS", "notify").putExtra("ringtoneId", "42"));
        assertEquals(dialog.getString(R.string.msg_congratulations_new_notification),
                ((TextView) dialog.findViewById(R.id.second_message)).getText().toString());
        click(dialog.findViewById(R.id.btn_share_app));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing goes through a chooser that wraps the actual share intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with id= and this app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));

        click(dialog.findViewById(R.id.btn_rate_app));
        // Rating from here opens the store page, sets the rated flag and closes the dialog.
        assertStorePage(shadowOf(app).getNextStartedActivity());
        assertTrue(SettingsManager.getInstance().getBoolean("rate_app_key"));
        assertTrue(dialog.isFinishing());
    }

    /**
     * Checks a VIEW intent whose data names this app's package in a details?id= link.
     */
    private void assertStorePage(Intent intent) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().contains("details?id=" + app.getPackageName()));
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs what the click posted to the main looper; work on background threads is not
        // waited for here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withText(Activity activity, String text) {
        // Searches the whole decor view, so buttons without an id can be found by their label.
        View found = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    private static View find(View view, String text) {
        // contentEquals compares against the CharSequence, so styled text matches too; the search
        // is depth-first and the first match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File logFile() {
        // The log path comes from the stub.server.log system property, defaulting to
        // target/stub-server.log relative to the working directory.
        return new File(System.getProperty("stub.server.log", "target/stub-server.log"));
    }

    private static String serverLog() {
        try {
            // A missing file reads as empty, making logStart 0; the whole file is read again, as
            // UTF-8, on every call.
            return logFile().exists()
                    ? new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            // IO errors are rethrown unchecked so serverLog can be called inside the lambdas
            // passed to runUntil.
            throw new RuntimeException(e);
        }
    }

    /** What the server received since the test began. */
    private String newLog() {
        // Relies on the log only growing: if it were shorter than logStart, substring would throw
        // StringIndexOutOfBoundsException.
        return serverLog().substring((int) logStart);
    }
}
