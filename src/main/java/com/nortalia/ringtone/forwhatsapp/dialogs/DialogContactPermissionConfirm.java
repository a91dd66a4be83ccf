/*
 * Asks for two permissions in one window, ringtone-setting or storage access plus contacts, and
 * reports the answer as a CloseDetailActivity broadcast with SendFrom set to this class's simple
 * name. The base onCreate builds the window first; this class then fills both title and
 * description pairs and renames the buttons allow and deny.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogContactPermissionConfirm extends BaseConfirmDialog {
    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", DialogContactPermissionConfirm.class.getSimpleName());
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    public int getSecondMessageResId() {
        findViewById(R.id.second_message).setVisibility(View.VISIBLE);
        return R.string.permission_require;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        int descriptionRes;
        if (bundle != null) {
            bundle.clear();
        }
        super.onCreate(bundle);
        // From Android 10 (API 29, Q) the first pair explains the ringtone-setting permission;
        // older versions get the storage wording instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTitle1(R.string.permission_set_ring_title);
            descriptionRes = R.string.permission_set_ringtone;
        } else {
            setTitle1(R.string.permission_storage_title);
            descriptionRes = R.string.permission_storage;
        }
        setDescription1(descriptionRes);
        setTitle2(R.string.permission_contact_title);
        setDescription2(R.string.permission_contact);
        setPositiveButtonText(R.string.allow);
        setNegativeButtonText(R.string.deny);
    }
}
