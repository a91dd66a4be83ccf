/*
 * Offers to unlock a ringtone by watching a video and reports the choice as an UNLOCK_ITEM_INTENT
 * broadcast carrying isApproved. Both buttons go through UnlockButtonListener, which records
 * whether the watch-video button was pressed and calls sendUnlockResult; back sends false. A tap
 * outside also closes the window, and onDestroy then sends false only if nothing went out before,
 * with resultSent keeping it from sending a second result.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogUnlockRingtone extends AppCompatActivity {
    protected TextView messageView;
    private boolean watchVideoClicked = false;
    private boolean resultSent = false;

    private class UnlockButtonListener implements View.OnClickListener {
        private UnlockButtonListener() {
        }

        @Override
        public void onClick(View view) {
            // True only for btn_watch_video, so btn_no gives false.
            DialogUnlockRingtone.this.watchVideoClicked = view.getId() == R.id.btn_watch_video;
            DialogUnlockRingtone dialogUnlockRingtone = DialogUnlockRingtone.this;
            dialogUnlockRingtone.sendUnlockResult(Boolean.valueOf(dialogUnlockRingtone.watchVideoClicked));
        }
    }

    protected int getMessageResId() {
        return R.string.msg_popup_unlock_ringtone;
    }

    protected void sendUnlockResult(Boolean approved) {
        // Set first so that onDestroy, which runs after the finish below, does not broadcast
        // again.
        resultSent = true;
        Intent intent = new Intent("UNLOCK_ITEM_INTENT");
        intent.putExtra("SendFrom", getClass().getSimpleName());
        intent.putExtra("isApproved", approved);
        getApplicationContext().sendBroadcast(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The broadcast and finish happen first; onDestroy sends nothing more.
        sendUnlockResult(Boolean.FALSE);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        if (bundle != null) {
            bundle.clear();
        }
        super.onCreate(bundle);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_unlock_item);
        // Unlike the base dialogs, a tap outside closes this window without any click handler,
        // which is why onDestroy checks for an unsent result.
        setFinishOnTouchOutside(true);
        findViewById(R.id.btn_no).setOnClickListener(new UnlockButtonListener());
        findViewById(R.id.btn_watch_video).setOnClickListener(new UnlockButtonListener());
        this.messageView = (TextView) findViewById(R.id.txtMessageDialog);
        // txtMessageDialog must be in dialog_unlock_item, since the view is used without a null
        // check.
        this.messageView.setText(getMessageResId());
    }

    @Override
    protected void onDestroy() {
        // An exit that sent no result yet, such as a tap outside, sends false here.
        if (!this.watchVideoClicked && !this.resultSent) {
            sendUnlockResult(Boolean.FALSE);
        }
        super.onDestroy();
    }
}
