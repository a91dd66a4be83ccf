/*
 * Maps each user action to a pair of Android string resource ids, one returned by getSuccessResId
 * and one by getErrorResId. Each constant fixes its pair through the private constructor, and the
 * getters only read those ids back.
 */
package com.nortalia.ringtone.forwhatsapp.action;

import com.nortalia.ringtone.forwhatsapp.R;

public enum ActionMessage {
    RINGTONE(R.string.default_ringtone_success, R.string.default_ringtone_error),
    NOTIFICATION(R.string.default_notification_success, R.string.default_notification_error),
    ALARM(R.string.default_alarm_success, R.string.default_alarm_error),
    DOWNLOAD(R.string.download_success, R.string.download_error),
    FAVORITE(R.string.favorite_success, R.string.unfavorite_success);

    private int errorResId;
    private int successResId;

    /**
     * The arguments arrive success first, then error, which is the reverse of the field
     * declaration order, so new constants must list the success id first.
     */
    private ActionMessage(int successResId, int errorResId) {
        this.successResId = successResId;
        this.errorResId = errorResId;
    }

    public int getErrorResId() {
        return errorResId;
    }

    public int getSuccessResId() {
        return successResId;
    }
}
