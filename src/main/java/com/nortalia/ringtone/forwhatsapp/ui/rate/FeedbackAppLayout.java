/*
 * A feedback panel in a rating flow. Once inflated, it fills a checkbox list from a string array
 * and wires its send and close buttons to a RateDialogListener using code 4. setRateStatus
 * supplies the star count and status text for the report. On send, getFeedbackForm builds the
 * report from the app version, the rating, the checked items and the free text through the
 * feedback_form resource. It then appends device, screen, memory and storage figures and passes
 * the result in a Bundle under FeedbackContentKey.
 */
package com.nortalia.ringtone.forwhatsapp.ui.rate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedbackAppLayout extends LinearLayout {

  /**
   * Set only by setRateStatus; if that is never called, the report shows 0 stars and a null
   * status.
   */
  private int starCount;
  private String rateStatus;

  private EditText feedbackEditText;
  private FeedbackAdapter adapter;
  private RateDialogListener callback;

  public FeedbackAppLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * True only when the state string is exactly MEDIA_MOUNTED, so a read-only mount counts as not
   * mounted.
   */
  private boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return state.equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * Does nothing without a callback; building the report casts the context to Activity, so the
   * view must sit in an Activity.
   */
  private void onSendClicked(View view) {
    if (callback != null) {
      Bundle data = new Bundle();
      data.putString("FeedbackContentKey", getFeedbackForm());
      callback.onDialogAction(4, data);
    }
  }

  private void onCloseClicked(View view) {
    if (callback != null) {
      callback.onDialogDismiss(4);
    }
  }

  /**
   * Free bytes are available blocks times block size, formatted by formatSize; Unknown when
   * storage is not mounted.
   */
  private String getAvailableExternalMemorySize() {
    if (isExternalStorageMounted()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSizeLong();
      long availableBlocks = stat.getAvailableBlocksLong();
      return formatSize(availableBlocks * blockSize);
    } else {
      return "Unknown";
    }
  }

  private String getAvailableInternalMemorySize() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSizeLong();
    long availableBlocks = stat.getAvailableBlocksLong();
    return formatSize(availableBlocks * blockSize);
  }

  /**
   * If the package lookup fails, the version stays Unknown and the code stays -1, and the report
   * is still built.
   */
  private String getFeedbackForm() {
    String appName = getContext().getString(R.string.app_name);
    String appVersion = "Unknown";
    int versionCode = -1;
    try {
      PackageInfo pInfo = getContext().getPackageManager()
          .getPackageInfo(getContext().getPackageName(), 0);
      appVersion = pInfo.versionName;
      versionCode = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Example: starCount 1 gives "1 star", while 0 or 3 give "0 stars" and "3 stars".
    String rate;
    if (starCount == 1) {
      rate = " star";
    } else {
      rate = " stars";
    }
    rate = starCount + rate;

    String selected;
    StringBuilder builder;
    // Each checked item ends with a newline, so three picks give three lines; reading them also
    // logs analytics events.
    if (adapter != null) {
      List<String> itemsSelected = adapter.getCheckedFeedback();
      builder = new StringBuilder();
      for (String text : itemsSelected) {
        builder.append(text).append("\n");
      }
      selected = builder.toString();
    } else {
      selected = "";
    }

    // Set in onFinishInflate, so the report needs the layout to have been inflated.
    String others = feedbackEditText.getText().toString();
    String form = getContext().getString(R.string.feedback_form, appName, appVersion,
        versionCode, rate, rateStatus, selected, others);
    DisplayMetrics metrics = new DisplayMetrics();
    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

    int height = metrics.heightPixels;
    int width = metrics.widthPixels;
    // Reported in dpi: the scale factor times DENSITY_DEFAULT (160), so a scale of 2.0 gives
    // 320.0.
    float density = getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT;

    ActivityManager actManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    actManager.getMemoryInfo(memInfo);
    long totalMemory = memInfo.totalMem;
    long availableMemory = memInfo.availMem;

    String extraMemory = "\n" +
        "VERSION.RELEASE : " + Build.VERSION.RELEASE + "\n" +
        "VERSION.SDK.NUMBER : " + Build.VERSION.SDK_INT + "\n" +
        "CPU : " + Build.CPU_ABI + "\n" +
        "Hardware : " + Build.HARDWARE + "\n" +
        "Model : " + Build.MODEL + "\n" +
        "Screen size : " + width + "x" + height + "\n" +
        "Screen density : " + density + "\n" +
        "Total memory : " + formatSize(totalMemory) + "\n" +
        "Free memory : " + formatSize(availableMemory) + "\n" +
        "Total external storage : " + getTotalExternalMemorySize() + "\n" +
        "Free external storage : " + getAvailableExternalMemorySize() + "\n" +
        "Total internal storage : " + getTotalInternalMemorySize() + "\n" +
        "Free internal storage : " + getAvailableInternalMemorySize();

    return form + extraMemory;
  }

  /**
   * Total is block count times block size; Unknown when external storage is not mounted.
   */
  private String getTotalExternalMemorySize() {
    if (isExternalStorageMounted()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSizeLong();
      long totalBlocks = stat.getBlockCountLong();
      return formatSize(totalBlocks * blockSize);
    } else {
      return "Unknown";
    }
  }

  private String getTotalInternalMemorySize() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSizeLong();
    long totalBlocks = stat.getBlockCountLong();
    return formatSize(totalBlocks * blockSize);
  }

  /**
   * Picks the largest binary unit whose value is strictly above 1, with at most two decimals and a
   * locale-dependent separator. Example: 1536 gives kb 1.5 and prints "1.5 KB". Exactly 1024 gives
   * kb 1.0, which is not above 1, so it prints "1024 Bytes".
   */
  public String formatSize(long size) {
    DecimalFormat df = new DecimalFormat("#.##");
    double kb = size / 1024D;
    double mb = size / 1048576D;
    double gb = size / 1073741824D;
    double tb = size / 1099511627776D;
    String result;
    if (tb > 1) {
      result = df.format(tb) + " TB";
    } else if (gb > 1) {
      result = df.format(gb) + " GB";
    } else if (mb > 1) {
      result = df.format(mb) + " MB";
    } else if (kb > 1) {
      result = df.format(kb) + " KB";
    } else {
      result = df.format(size) + " Bytes";
    }
    return result;
  }

  /**
   * A new adapter is made on each inflation, so checked state starts empty.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    RecyclerView listFeedback = findViewById(R.id.list_feedback);
    feedbackEditText = findViewById(R.id.edt_others_feedback);

    findViewById(R.id.btn_send).setOnClickListener(view -> onSendClicked(view));

    findViewById(R.id.btn_close_feedback).setOnClickListener(view -> onCloseClicked(view));

    adapter = new FeedbackAdapter();
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    listFeedback.setLayoutManager(layoutManager);
    listFeedback.setAdapter(adapter);
  }

  public void setCallback(RateDialogListener callback) {
    this.callback = callback;
  }

  /**
   * Missing keys give a star count of 0 and a null status, the standard Bundle defaults.
   */
  public void setRateStatus(Bundle status) {
    this.rateStatus = status.getString("RateStatusKey");
    this.starCount = status.getInt("StarCountKey");
  }

  /**
   * Checked state is kept by position rather than in the views, because recycled rows are reused
   * for other positions.
   */
  private class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

    private SparseBooleanArray checkedItems;
    private List<String> feedbackItems;

    FeedbackAdapter() {
      this.checkedItems = new SparseBooleanArray();
      this.feedbackItems = Arrays.asList(getResources().getStringArray(R.array.feedback_list));
    }

    /**
     * Only true entries are stored; unchecking removes the key, so the array's size equals the
     * number of checked rows.
     */
    private void setItemChecked(int position, CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
        checkedItems.put(position, true);
      } else {
        checkedItems.delete(position);
      }
    }

    @Override
    public void onBindViewHolder(FeedbackViewHolder holder, int position) {
      holder.checkBox.setText(feedbackItems.get(position));
      // The old listener is cleared before setChecked, so restoring a recycled row's state does
      // not write into the position that row showed before.
      holder.checkBox.setOnCheckedChangeListener(null);
      holder.checkBox.setChecked(checkedItems.get(position));
      holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
          setItemChecked(position, buttonView, isChecked));
    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.feedback_row, parent, false);
      return new FeedbackViewHolder(itemView);
    }

    /**
     * Keys come out in ascending order; each logs FeedbackDefault_<position> with value 1, and an
     * item is added only when its position is inside the list. Example: checked 2 and 0 yields
     * items 0 then 2.
     */
    List<String> getCheckedFeedback() {
      List<String> selectedFeedback = new ArrayList<>();
      for (int i = 0; i < checkedItems.size(); i++) {
        int feedbackId = checkedItems.keyAt(i);
        AnalyticsTracker.getInstance().logEventWithValue("FeedbackDefault_" + feedbackId, 1);
        if (feedbackId < feedbackItems.size()) {
          selectedFeedback.add(feedbackItems.get(feedbackId));
        }
      }
      return selectedFeedback;
    }

    @Override
    public int getItemCount() {
      return feedbackItems.size();
    }

    private class FeedbackViewHolder extends RecyclerView.ViewHolder {

      CheckBox checkBox;

      FeedbackViewHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.selected_feedback);
      }
    }
  }
}
