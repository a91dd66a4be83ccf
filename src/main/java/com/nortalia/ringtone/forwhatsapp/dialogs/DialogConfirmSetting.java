/*
 * Asks to confirm setting the sound and answers with a SETTING_CONFIRM broadcast carrying
 * isApproved; fetching the second message also makes the second_message view visible.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.view.View;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogConfirmSetting extends BaseConfirmDialog {
    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("SETTING_CONFIRM");
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    protected int getSecondMessageResId() {
        findViewById(R.id.second_message).setVisibility(View.VISIBLE);
        return R.string.setting_confirm_ring;
    }
}
