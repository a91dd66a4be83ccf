/*
 * Asks to confirm a ringtone reset and answers with a RESET_CONFIRM broadcast carrying isApproved;
 * fetching the second message also makes second_message visible, which works because the base
 * calls it after setContentView.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.view.View;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogConfirmResetRingtone extends BaseConfirmDialog {
    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("RESET_CONFIRM");
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    protected int getSecondMessageResId() {
        findViewById(R.id.second_message).setVisibility(View.VISIBLE);
        return R.string.msg_confirm_reset_ringtone;
    }
}
