/*
 * Confirms that a sound was set and picks both its title and its message from the
 * SETTING_CONFIRM_SUCCESS extra: "alarm", "notify", or anything else, including a missing extra,
 * for the ringtone wording. The base onCreate calls each getter to fill first_message and
 * second_message, and the answer goes out as CloseDetailActivity with the run-time class name as
 * SendFrom.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogSettingRingtoneSuccess extends BaseConfirmDialog {
    @Override
    protected int getFirstMessageResId() {
        String type = getIntent().getStringExtra("SETTING_CONFIRM_SUCCESS");
        if ("alarm".equals(type)) {
            return R.string.title_popup_set_alarm_succes;
        }
        if ("notify".equals(type)) {
            return R.string.title_popup_set_notifi_succes;
        }
        return R.string.title_popup_set_ringtone_succes;
    }

    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", getClass().getSimpleName());
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    protected int getSecondMessageResId() {
        String type = getIntent().getStringExtra("SETTING_CONFIRM_SUCCESS");
        if ("alarm".equals(type)) {
            return R.string.msg_popup_set_alarm_succes;
        }
        if ("notify".equals(type)) {
            return R.string.msg_popup_set_notifi_succes;
        }
        return R.string.msg_popup_set_ringtone_succes;
    }
}
