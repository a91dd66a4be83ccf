package com.nortalia.ringtone.forwhatsapp.action;

import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.nortalia.ringtone.forwhatsapp.R;

/**
 * What the detail screen does with a ringtone. The toasts come from the matching ActionMessage; a
 * contact ringtone shares the ringtone's. The success key is the value the success and feedback
 * dialogs compare ("notify", "alarm") and the prefix of the feedback tag.
 */
public enum SettingType {
    /**
     * The int is the RingtoneManager type the sound is set as. The column flags the MediaStore
     * entry for that use.
     */
    RINGTONE(ActionMessage.RINGTONE, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone"),
    NOTIFICATION(ActionMessage.NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "notify"),
    ALARM(ActionMessage.ALARM, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "alarm"),
    /**
     * Applied like RINGTONE, but its success key "contact" keeps its dialog and feedback tag
     * apart.
     */
    CONTACT_RINGTONE(ActionMessage.RINGTONE, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "contact"),
    /**
     * 0 is no RingtoneManager type, since downloads and favourites are not applied as a sound.
     */
    DOWNLOAD(ActionMessage.DOWNLOAD, 0, MediaStore.Audio.AudioColumns.IS_MUSIC, "download"),
    FAVORITE(ActionMessage.FAVORITE, 0, MediaStore.Audio.AudioColumns.IS_MUSIC, "favorite");

    private ActionMessage message;
    private int ringtoneType;
    private String columnName;
    private String successKey;

    private SettingType(ActionMessage message, int ringtoneType, String columnName, String successKey) {
        this.message = message;
        this.ringtoneType = ringtoneType;
        this.columnName = columnName;
        this.successKey = successKey;
    }

    public int getSuccessMessageResId() {
        return message.getSuccessResId();
    }

    public int getFailMessageResId() {
        return message.getErrorResId();
    }

    /**
     * Shown while an online ringtone is processed; an online ringtone can only be downloaded.
     */
    public int getLabelResId() {
        return R.string.downloading;
    }

    public int getRingtoneType() {
        return ringtoneType;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getSuccessKey() {
        return successKey;
    }

    public String getPrefKey() {
        // For example, NOTIFICATION gives "id_notify".
        return "id_" + successKey;
    }

    public String getName() {
        return name();
    }
}
