/*
 * Invites the user to watch a rewarded ad, using the invite layout, a width of 90% of the screen
 * and the watch-ads window animation. It answers on the same confirmWatchAds action as the
 * watch-ads dialog but adds inviteRewarded set to true.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.nortalia.ringtone.forwhatsapp.R;

public class DialogInviteRewarded extends BaseConfirmDialog {
    @Override
    protected int getFirstMessageResId() {
        return R.string.title_invite_reward;
    }

    @Override
    protected Intent buildResultIntent(boolean approved) {
        Intent intent = new Intent("confirmWatchAds");
        intent.putExtra("isApproved", approved);
        intent.putExtra("inviteRewarded", true);
        return intent;
    }

    @Override
    protected int getSecondMessageResId() {
        return R.string.desc_invite_reward;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Example: a 1080-pixel-wide screen gives (int)(1080 × 0.9) = 972 pixels; the cast drops
        // any fraction.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        getWindow().setWindowAnimations(R.style.style_dialog_watch_ads);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // Always uses the invite layout, whatever layout the base class asks for
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.dialog_invite_rewarded);
    }
}
