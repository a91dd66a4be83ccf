package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogConfirmWatchAds extends BaseConfirmDialog {
    private Spanned toHtml(String str) {
        // Flag 63 on API 24+ combines the HTML separator flags; older versions fall back to the
        // deprecated single-argument form.
        return Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(str, 63) : Html.fromHtml(str);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_invite_watch_ads;
    }

    @Override
    protected int getFirstMessageResId() {
        return R.string.watch_ads_confirm_ring;
    }

    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("confirmWatchAds");
        intent.putExtra("isApproved", approved);
        return intent;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setWindowAnimations(R.style.style_dialog_watch_ads);
        int i = getResources().getDisplayMetrics().widthPixels;
        // Full-width sheet anchored to the bottom of the screen
        getWindow().setGravity(81);
        // -2 is WRAP_CONTENT, so the height follows the content while the width is the full screen
        // width in pixels.
        getWindow().setLayout(i, -2);
        if (this.firstMessageView != null) {
            this.firstMessageView.setText(toHtml(getBaseContext().getString(getFirstMessageResId())));
        }
    }
}
