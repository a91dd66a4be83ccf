/*
 * Tells the user a network connection is needed and shows that message through afterCreate; it
 * sends no broadcast, because buildResultIntent returns null.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogRequireInternet extends BaseConfirmDialog {
    @Override
    protected void afterCreate(Bundle bundle) {
        super.afterCreate(bundle);
        showSecondMessage();
    }

    @Override
    protected Intent buildResultIntent(boolean approved) {
        return null;
    }

    @Override
    protected int getSecondMessageResId() {
        return R.string.msg_toast_connect_network;
    }

    @Override
    protected void finishWithResult(boolean approved) {
        if (approved) {
            // On yes, the system Settings screen is started before the base method finishes this
            // dialog.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1111);
        }
        super.finishWithResult(approved);
    }
}
