package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.WindowManager;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogConfirmWatchAds extends BaseConfirmDialog {
    private Spanned toHtml(String html) {
        // API 24+ uses the compact mode; older versions fall back to the
        // deprecated single-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(html);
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
        int width = getResources().getDisplayMetrics().widthPixels;
        // Full-width sheet anchored to the bottom of the screen
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The height follows the content while the width is the full screen
        // width in pixels.
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        if (this.firstMessageView != null) {
            this.firstMessageView.setText(toHtml(getBaseContext().getString(getFirstMessageResId())));
        }
    }
}
