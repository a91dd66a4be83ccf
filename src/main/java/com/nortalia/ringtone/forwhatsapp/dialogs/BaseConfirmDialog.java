/*
 * Shows a title-less confirmation window as an activity and reports the user's yes or no answer as
 * a broadcast. onCreate inflates the layout from getLayoutResId, fills the first and second
 * message views from the overridable resource getters, looks up the optional title and description
 * views, wires both buttons to one listener, and last calls the afterCreate hook. A button press
 * or back goes to finishWithResult, which asks the subclass for a result intent, broadcasts it
 * through the application context when it is not null, and finishes. The title, description and
 * button setters rely on views that onCreate has already found.
 */
package com.nortalia.ringtone.forwhatsapp.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nortalia.ringtone.forwhatsapp.R;

public abstract class BaseConfirmDialog extends AppCompatActivity {
    private Button negativeButton;
    private Button positiveButton;
    protected TextView title1View;
    protected TextView title2View;
    protected TextView description1View;
    protected TextView description2View;
    protected TextView firstMessageView;
    protected TextView secondMessageView;

    /**
     * Shared by both buttons: the answer is true only for the btn_yes id, so btn_no or any other
     * view gives false.
     */
    private class BaseButtonListener implements View.OnClickListener {
        private BaseButtonListener() {
        }

        @Override
        public void onClick(View view) {
            BaseConfirmDialog.this.finishWithResult(view.getId() == R.id.btn_yes);
        }
    }

    /**
     * Hook run as the last step of onCreate, after every view lookup, so overrides can change the
     * views it found.
     */
    protected void afterCreate(Bundle bundle) {
    }

    protected abstract Intent buildResultIntent(boolean approved);

    protected int getFirstMessageResId() {
        return R.string.empty;
    }

    protected int getLayoutResId() {
        return R.layout.dialog_permission_confirmation;
    }

    protected int getSecondMessageResId() {
        return R.string.empty;
    }

    /**
     * A null intent from buildResultIntent skips the broadcast, but the activity still finishes.
     */
    protected void finishWithResult(boolean approved) {
        Intent resultIntent = buildResultIntent(approved);
        if (resultIntent != null) {
            getApplicationContext().sendBroadcast(resultIntent);
        }
        finish();
    }

    protected void setDescription1(int resId) {
        TextView textView = this.description1View;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            this.description1View.setText(getString(resId));
        }
    }

    protected void setDescription2(int resId) {
        TextView textView = this.description2View;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            this.description2View.setText(getString(resId));
        }
    }

    protected void showSecondMessage() {
        TextView textView = this.secondMessageView;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            this.secondMessageView.setText(getSecondMessageResId());
        }
    }

    /**
     * Not null-checked, so the layout must contain btn_no before this is called.
     */
    protected void setNegativeButtonText(int resId) {
        this.negativeButton.setText(getString(resId));
    }

    protected void setPositiveButtonText(int resId) {
        this.positiveButton.setText(getString(resId));
    }

    protected void setTitle1(int resId) {
        TextView textView = this.title1View;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            this.title1View.setText(getString(resId));
        }
    }

    protected void setTitle2(int resId) {
        TextView textView = this.title2View;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            this.title2View.setText(getString(resId));
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a no: the false result is broadcast before the default back handling
        // runs.
        finishWithResult(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Saved state is emptied before the superclass sees it, so nothing from an earlier
        // instance is restored.
        if (bundle != null) {
            bundle.clear();
        }
        super.onCreate(bundle);
        // The no-title feature must be requested before setContentView, or the
        // call fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
        // Outside taps do not close the window, so closing goes through the buttons or back, both
        // of which report a result.
        setFinishOnTouchOutside(false);
        this.firstMessageView = (TextView) findViewById(R.id.first_message);
        TextView textView = this.firstMessageView;
        if (textView != null) {
            textView.setText(getFirstMessageResId());
        }
        this.secondMessageView = (TextView) findViewById(R.id.second_message);
        TextView textView2 = this.secondMessageView;
        if (textView2 != null) {
            textView2.setText(getSecondMessageResId());
        }
        this.title1View = (TextView) findViewById(R.id.title1);
        this.title2View = (TextView) findViewById(R.id.title2);
        this.description1View = (TextView) findViewById(R.id.description1);
        this.description2View = (TextView) findViewById(R.id.description2);
        Button button = (Button) findViewById(R.id.btn_no);
        this.negativeButton = button;
        if (button != null) {
            button.setOnClickListener(new BaseButtonListener());
        }
        Button button2 = (Button) findViewById(R.id.btn_yes);
        this.positiveButton = button2;
        // btn_yes is required in the layout; unlike btn_no it is used without a null check.
        button2.setOnClickListener(new BaseButtonListener());
        afterCreate(bundle);
    }
}
