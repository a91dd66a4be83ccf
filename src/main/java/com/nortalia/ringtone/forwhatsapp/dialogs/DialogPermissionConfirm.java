/*
 * Asks for the permission needed to set a ringtone, or for storage access on older versions, and
 * reports the answer as CloseDetailActivity with SendFrom "Dialog". Unlike the contact variant,
 * only the first title and description pair is filled, and second_message keeps whatever
 * visibility the layout gives it.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogPermissionConfirm extends BaseConfirmDialog {
    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", "Dialog");
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    protected int getSecondMessageResId() {
        return R.string.permission_require;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        int descriptionRes;
        if (bundle != null) {
            bundle.clear();
        }
        super.onCreate(bundle);
        // Android 10 (API 29, Q) and later get the ringtone-setting wording; earlier versions the
        // storage wording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTitle1(R.string.permission_set_ring_title);
            descriptionRes = R.string.permission_set_ringtone;
        } else {
            setTitle1(R.string.permission_storage_title);
            descriptionRes = R.string.permission_storage;
        }
        setDescription1(descriptionRes);
        setPositiveButtonText(R.string.allow);
        setNegativeButtonText(R.string.deny);
    }
}
