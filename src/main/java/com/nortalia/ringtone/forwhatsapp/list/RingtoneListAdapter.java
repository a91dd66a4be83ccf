/*
 * Shows ringtones in a RecyclerView and mixes in native-ad rows and loading rows, which
 * getItemViewType tells apart by the marker name "loading" and the id "nativeAd". The constructor
 * reads limits from SettingsManager, builds displayList from the caller's list, and installs a
 * scroll listener that asks for more data near the end. It also registers two broadcast receivers
 * that hide or show ad rows; unregisterAdsReceivers must be called to release them. Taps on a row
 * go through RingtoneViewHolder, which either plays or stops through the RingtonePlayer singleton
 * or opens DetailActivity. The adapter then refreshes the affected rows by ringtone id.
 */
package com.nortalia.ringtone.forwhatsapp.list;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.BaseActivity;
import com.nortalia.ringtone.forwhatsapp.DetailActivity;
import com.nortalia.ringtone.forwhatsapp.MainActivity;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.RingtonePlayer;
import com.nortalia.ringtone.forwhatsapp.SearchActivity;
import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;
import com.nortalia.ringtone.forwhatsapp.event.EventListener;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RingtoneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RecyclerView recyclerView;
    private List<Ringtone> displayList = new ArrayList<>();
    private Ringtone selectedRingtone;
    /**
     * -2 marks that no position is selected; onTargetClick toggles between a row's position and
     * -2, and setRingtones resets it.
     */
    private int selectedPosition = -2;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Rows of slack before the end that trigger loading: with 30 items and last visible position
     * 25, 30 <= 25 + 5, so onLoadMore fires.
     */
    private int loadMoreThreshold = 5;
    private int totalItemCount;
    private int lastVisiblePosition;
    private boolean autoLoadEnabled = true;
    /**
     * Holds a ringtone id, not a row position; refreshItemById maps it back
     * to a row.
     */
    private int playingRingtoneId = -1;
    /**
     * Number of plays allowed before taps on a row open DetailActivity instead; read from setting
     * max_listen and enforced only while listenLimitEnabled is true.
     */
    private int maxListenCount = 5;
    private boolean listenLimitEnabled;
    private boolean nativeAdsEnabled;
    private int nativeAdInterval = 10;
    /**
     * Counts ad binds and successful loads; bindAdHolder uses it to choose between reusing
     * nativeAd and requesting a new one.
     */
    private int nativeAdCount = 0;
    /**
     * The single loaded native ad shared by all ad rows; bindNativeAd destroys the old one when a
     * new one replaces it.
     */
    private NativeAd nativeAd;
    /**
     * Held weakly so the adapter does not keep the activity alive; getActivity can therefore
     * return null.
     */
    private final WeakReference<BaseActivity> activityRef;
    /**
     * The caller's list, kept by reference: appendRingtones adds into it in place, and without
     * native ads displayList is this same object.
     */
    private List<Ringtone> sourceList;
    private final AdsStateReceiver adsOpenReceiver;
    private ExitAdsReceiver adsExitReceiver;

    public RingtoneListAdapter(BaseActivity context, List<Ringtone> ringtones, RecyclerView recyclerView) {
        activityRef = new WeakReference<>(context);
        sourceList = ringtones;
        this.recyclerView = recyclerView;

        SettingsManager conf = SettingsManager.getInstance();
        maxListenCount = conf.getInt("max_listen", 5);
        listenLimitEnabled = conf.isInterSupported();
        nativeAdsEnabled = conf.isNativeSupported();
        nativeAdInterval = conf.getInt("native_ad_count", nativeAdInterval);
        rebuildDisplayList();

        // The RecyclerView must already have a LinearLayoutManager, since it is cast here and read
        // on every scroll.
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (autoLoadEnabled && loadMoreListener != null) {
                    if (totalItemCount <= lastVisiblePosition + loadMoreThreshold) {
                        loadMoreListener.onLoadMore();
                        // Disarms after one request so further scrolling does not call onLoadMore
                        // again until setAutoLoad(true) re-enables it.
                        autoLoadEnabled = false;
                    }
                }
            }
        });

        // Both receivers are registered on the activity passed in, listen for actions broadcast
        // elsewhere, and stay registered until unregisterAdsReceivers runs.
        adsOpenReceiver = new AdsStateReceiver();
        context.registerReceiver(adsOpenReceiver, new IntentFilter("changeAdsStateshowOpenAds"));
        adsExitReceiver = new ExitAdsReceiver();
        context.registerReceiver(adsExitReceiver, new IntentFilter("changeAdsStateShowDialogExit"));
    }

    /**
     * Returns a fresh ringtone named loading when the list is empty or the position is negative,
     * instead of throwing.
     */
    private Ringtone getRingtoneAt(int position) {
        if (displayList == null || displayList.isEmpty() || position < 0)
            return Ringtone.newRingtone("loading");
        while (position > getItemCount() && position > 0) {
            position--;
        }
        return displayList.get(position);
    }

    /**
     * Linear scan that compares each row's string id with the number's text, so ad rows never
     * match; returns -1 when no row has the id.
     */
    private int findPositionById(int id) {
        for (int i = 0; i < getItemCount(); i++) {
            Ringtone r = getRingtoneAt(i);
            if (r.id().equals(String.valueOf(id)))
                return i;
        }
        return -1;
    }

    /**
     * Static, so every adapter instance adds to and exposes the same list, which outlives any one
     * adapter.
     */
    private static List<EventListener<Ringtone>> observers = new ArrayList<>();

    public static List<EventListener<Ringtone>> getObservers() {
        return observers;
    }

    public void addObserver(EventListener<Ringtone> observer) {
        observers.add(observer);
    }

    /**
     * Besides rebuilding the rows, sets the player's current id to -1, so after a rebuild
     * onItemClick no longer treats any row as the one playing.
     */
    protected void rebuildDisplayList() {
        if (nativeAdsEnabled) {
            displayList = new ArrayList<>();
            // With the default interval 10 and 25 ringtones, the test holds at i = 2, 12 and 22,
            // so three ad rows are added and the display list has 28 entries; the interval must be
            // positive because it is the modulus.
            for (int i = 0; sourceList != null && i < sourceList.size(); i++) {
                displayList.add(sourceList.get(i));
                // Ad placeholder after the third item, then after every nativeAdInterval items
                if (i > 1 && (i + nativeAdInterval - 2) % nativeAdInterval == 0) {
                    displayList.add(Ringtone.newRingtone("nativeAd").id("nativeAd"));
                }
            }
        } else {
            // No copy is made, so the display list and the source list are the same object.
            displayList = sourceList;
        }
        RingtonePlayer player = RingtonePlayer.getInstance();
        player.setCurrentId(-1);
    }

    public BaseActivity getActivity() {
        return activityRef.get();
    }

    /**
     * Clamps a position past the end down to the last row, so with 5 rows position 9 returns row
     * 4; an empty list yields a blank Ringtone.
     */
    public Ringtone getItemAt(int position) {
        while (position >= displayList.size() && position > 0) {
            position--;
        }
        if (displayList != null && !displayList.isEmpty() && position >= 0) {
            return displayList.get(position);
        }
        return new Ringtone();
    }

    /**
     * Exceptions from the rebuild are logged and swallowed, so the RecyclerView is not notified
     * when rebuilding fails.
     */
    public void refreshList() {
        try {
            rebuildDisplayList();
            notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Null is ignored and the current rows stay; a new list also clears the selected position.
     */
    public void setRingtones(List<Ringtone> ringtones) {
        if (ringtones != null) {
            selectedPosition = -2;
            sourceList = ringtones;
            refreshList();
        }
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    /**
     * Call with true after more rows have arrived to let the scroll listener request the next
     * page.
     */
    public void setAutoLoad(boolean autoLoadEnabled) {
        this.autoLoadEnabled = autoLoadEnabled;
    }

    /**
     * Row holder whose three clickable views carry the bound Ringtone under tag
     * id_set_tag_save_ringtone and the row position as the plain tag, both set in
     * onBindViewHolder; the adapter is held weakly.
     */
    public static class RingtoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelativeLayout iconLeftLayout;
        private TextView nameText;
        private ProgressBar progressBar;
        private ImageView targetButton;
        private WeakReference<RingtoneListAdapter> adapterRef;
        private ImageView statusIcon;

        RingtoneViewHolder(View itemView, RingtoneListAdapter adapter) {
            super(itemView);
            adapterRef = new WeakReference<>(adapter);
            this.iconLeftLayout = itemView.findViewById(R.id.layout_icon_left);
            this.nameText = itemView.findViewById(R.id.name_ring);
            this.targetButton = itemView.findViewById(R.id.btn_taget);
            this.progressBar = itemView.findViewById(R.id.progressBarTimeRingDetail);
            this.statusIcon = itemView.findViewById(R.id.icon_list_ringtone_status);
            this.targetButton.setOnClickListener(this);
            this.nameText.setOnClickListener(this);
            this.iconLeftLayout.setOnClickListener(this);
        }

        /**
         * Tapping the ringtone the player reports as current stops it; any other tap checks the
         * listen limit before playing. The ringtone id must parse as an integer.
         */
        private void onItemClick(View view) {
            RingtoneListAdapter adapter = adapterRef.get();
            adapter.selectedRingtone = (Ringtone) view.getTag(R.id.id_set_tag_save_ringtone);
            RingtonePlayer player = RingtonePlayer.getInstance();
            int playingId = Integer.valueOf(adapter.selectedRingtone.id());

            if (playingId == player.getCurrentId()) {
                player.stop();
            } else {
                // With maxListenCount 5 and a stored count of 5, the tap opens DetailActivity
                // through onTargetClick instead of playing, and the count is not increased.
                if (AppUtils.getListenCount() >= adapter.maxListenCount && adapter.listenLimitEnabled) {
                    this.onTargetClick(view);
                } else {
                    player.play(adapter.selectedRingtone, adapter.getActivity(), progressBar, statusIcon);
                    // Refresh the row that was playing before moving playingRingtoneId, then refresh
                    // the new row, so both icons update.
                    adapter.refreshItemById(adapter.playingRingtoneId);
                    adapter.playingRingtoneId = playingId;
                    adapter.refreshItemById(playingId);
                    AppUtils.increaseListenCount();
                }
            }
        }

        /**
         * Toggles selectedPosition between this row's position and -2, stops playback and opens
         * DetailActivity; isPlay is true unless the tap came from the target button, so it is true
         * when reached from onItemClick through the listen limit.
         */
        private void onTargetClick(View view) {
            RingtoneListAdapter adapter = adapterRef.get();
            int position = (int) view.getTag();
            adapter.selectedPosition = position == adapter.selectedPosition ? -2 : position;
            RingtonePlayer.getInstance().stop();
            Ringtone ringtone = (Ringtone) view.getTag(R.id.id_set_tag_save_ringtone);
            boolean isPlay = view.getId() != R.id.btn_taget;
            openDetail(view.getContext(), ringtone, isPlay);
        }

        /**
         * The ringtone travels as its toString text in extra ring_data; FLAG_ACTIVITY_NEW_TASK
         * lets the start work from whatever context the view carries.
         */
        private void openDetail(Context ctx, Ringtone value, boolean isPlay) {
            Intent intent = new Intent(ctx, DetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ring_data", value.toString());
            intent.putExtra("isPlay", isPlay);
            Bundle bundle = ActivityOptions.makeCustomAnimation(ctx, R.anim.show_main_activity,
                    R.anim.hide_start_activity).toBundle();
            ctx.startActivity(intent, bundle);
        }

        @Override
        public void onClick(View v) {
            // Name and left icon go to the play path and the target button goes straight to the
            // detail screen; other ids are ignored.
            switch (v.getId()) {
                case R.id.name_ring:
                case R.id.layout_icon_left:
                    onItemClick(v);
                    break;
                case R.id.btn_taget:
                    onTargetClick(v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Destroys the previously held ad before keeping the new one, so only one loaded ad is held; a
     * fresh NativeAdView is inflated for each display.
     */
    private void bindNativeAd(AdViewHolder holder, NativeAd nativeAd) {
        if (this.nativeAd != null) {
            this.nativeAd.destroy();
        }
        this.nativeAd = nativeAd;

        NativeAdView adView = (NativeAdView) LayoutInflater.from(getActivity())
                .inflate(R.layout.native_ad_unified, null);
        AdsHelper.showNativeAd(this.nativeAd, adView, holder.adPlaceholder);
    }

    /**
     * Returns early when the activity is gone. nativeAdCount rises once per bind and once more per
     * successful load, so a first bind at 0 loads and a success makes the count 2. Binds at 2 and
     * 3 reuse the ad, and the bind at 4 loads again. While nativeAd is still null, every bind
     * issues a new request.
     */
    private void bindAdHolder(AdViewHolder holder) {
        if (getActivity() == null) {
            return;
        }

        // Reuse the loaded ad, except on the first bind and every fourth bind up to 40
        if (this.nativeAd != null && this.nativeAdCount != 0
                && (this.nativeAdCount <= 0 || this.nativeAdCount % 4 != 0 || this.nativeAdCount >= 41)) {

            this.nativeAdCount++;
            NativeAdView adView = (NativeAdView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.native_ad_unified, null);
            AdsHelper.showNativeAd(this.nativeAd, adView, holder.adPlaceholder);
            return;
        }

        this.nativeAdCount++;

        String adUnitId = "";
        // The ad unit id depends on which activity hosts the list.
        if (getActivity() instanceof MainActivity) {
            adUnitId = getActivity().getString(R.string.admod_ad_native_unit_id);
        } else if (getActivity() instanceof SearchActivity) {
            adUnitId = getActivity().getString(R.string.admod_ad_native_search_id);
        }

        // A one-element array lets the listener below reach the builder and rebuild from it to
        // retry, since the anonymous class can only capture effectively final variables.
        final AdLoader.Builder[] ref = new AdLoader.Builder[1];
        ref[0] = new AdLoader.Builder(getActivity(), adUnitId);
        ref[0].forNativeAd(nativeAd -> bindNativeAd(holder, nativeAd));
        ref[0].withNativeAdOptions(AdsHelper.buildNativeAdOptions());
        ref[0].withAdListener(new AdListener() {
            // Lives in the listener instance, which every retry built from the same builder
            // reuses, so all retries share one count.
            int count = 0;

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);

                AppUtils.logMessage("load native failed: " + error.getMessage() + " ==> count " + this.count);
                holder.adPlaceholder.setVisibility(View.GONE);
                // Count 0 and 1 retry and count 2 gives up, so there are at most three requests,
                // and each failure hides the placeholder.
                if (this.count < 2) {
                    this.count++;
                    ref[0].build().loadAd(AdsHelper.buildAdRequest());
                } else {
                    AnalyticsTracker.getInstance().logEvent("Natived Ads load fail final");
                    AdsHelper.finishNativeAdRequest();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Increments the adapter's counter, not this listener's count, adding the second
                // step per successful load that bindAdHolder's reuse rule relies on.
                nativeAdCount++;
                AppUtils.logMessage("load native ad success ");
                holder.adPlaceholder.setVisibility(View.VISIBLE);
                AdsHelper.finishNativeAdRequest();
            }
        });
        ref[0].build();

        ref[0].build().loadAd(AdsHelper.buildAdRequest());
    }

    /**
     * -1 means no ringtone is playing; ids not in the display list are skipped, so nothing is
     * notified for them.
     */
    private void refreshItemById(int id) {
        if (id != -1) {
            int position = findPositionById(id);
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Compares with selectedRingtone, the last tapped ringtone, rather than playingRingtoneId. The
     * matching row hands its recycled progress bar and icon to the player, so playback updates the
     * views now on screen. selectedRingtone must be non-null.
     */
    private void updatePlayingIcon(RingtoneViewHolder holder, Ringtone item) {
        RingtonePlayer player = RingtonePlayer.getInstance();
        if (item.id().equals(selectedRingtone.id())) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.icon_playing);
            player.setupIconView(holder.progressBar, holder.statusIcon);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            int icon = item.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download;
            holder.statusIcon.setImageResource(icon);
        }
    }

    /**
     * Only the row of the last tapped ringtone shows the target button; selectedRingtone must be
     * non-null.
     */
    private void updateSelectionIndicator(RingtoneViewHolder holder, Ringtone ringtone) {
        boolean show = ringtone.id().equals(selectedRingtone.id());
        holder.targetButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(final OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    /**
     * Must be called once the adapter is done, since the constructor registered both receivers on
     * the activity. A cleared activity reference shows up as a NullPointerException and is logged
     * like a failed unregister.
     */
    public void unregisterAdsReceivers() {
        if (adsOpenReceiver != null) {
            try {
                getActivity().unregisterReceiver(adsOpenReceiver);
            } catch (NullPointerException | IllegalStateException e) {
                AppUtils.logError(e, "Error unregisterAdsStateReceiver");
            }
        }
        if (adsExitReceiver != null) {
            try {
                getActivity().unregisterReceiver(adsExitReceiver);
            } catch (NullPointerException | IllegalStateException e) {
                AppUtils.logError(e, "Error unregisterAdsStateReceiver");
            }
        }
    }

    /**
     * Null or empty input changes nothing. With no source list the new list is adopted and fully
     * refreshed; otherwise rows are added in place and the view scrolls to the first new row.
     */
    public void appendRingtones(List<Ringtone> ringtones) {
        if (ringtones == null || ringtones.isEmpty())
            return;
        if (this.sourceList == null) {
            this.sourceList = ringtones;
            refreshList();
        } else {
            // With interval 10, 13 ringtones show as 15 rows; appending 10 gives 23 ringtones and
            // 26 rows with ads after 2, 12 and 22, so 11 rows are reported inserted from position
            // 15.
            int oldSize = displayList.size();
            sourceList.addAll(ringtones);
            rebuildDisplayList();
            // The rows before oldSize are unchanged by the rebuild, so only the appended range is new.
            notifyItemRangeInserted(oldSize, displayList.size() - oldSize);
            recyclerView.scrollToPosition(oldSize);
        }
    }

    /**
     * Hides bound ad rows while an open ad is shown and shows them otherwise; a missing
     * show-open-ads extra counts as shown, and a true detail extra makes the receiver ignore the
     * broadcast. Only rows with a bound holder change; the others are made visible when next
     * bound.
     */
    private class AdsStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean stateShowOpenAdsDetail = intent.getBooleanExtra("changeAdsStateshowOpenAdsDetail", false);
            boolean stateShowOpenAds = intent.getBooleanExtra("changeAdsStateshowOpenAds", true);

            if (stateShowOpenAdsDetail || recyclerView == null || getItemCount() <= 0) {
                return;
            }

            for (int i = 0; i < getItemCount(); i++) {
                Ringtone item = getItemAt(i);
                if (item == null || !"nativeAd".equals(item.id())) {
                    continue;
                }

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if (holder instanceof AdViewHolder) {
                    AdViewHolder adHolder = (AdViewHolder) holder;
                    adHolder.adPlaceholder.setVisibility(stateShowOpenAds ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Works like AdsStateReceiver for the exit dialog: ad rows hide while it shows, and a missing
     * extra counts as not shown, which makes them visible.
     */
    private class ExitAdsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isShowDialogExit = intent.getBooleanExtra("changeAdsStateShowDialogExit", false);

            if (recyclerView == null || getItemCount() <= 0) {
                return;
            }

            for (int i = 0; i < getItemCount(); i++) {
                Ringtone item = getItemAt(i);
                if (item == null || !"nativeAd".equals(item.id())) {
                    continue;
                }

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if (holder instanceof AdViewHolder) {
                    AdViewHolder adHolder = (AdViewHolder) holder;
                    adHolder.adPlaceholder.setVisibility(isShowDialogExit ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Ringtone rows get their name and online or download icon, then selection and playing state
     * once any ringtone has been tapped. Ad rows are made visible before bindAdHolder decides
     * whether to reuse or load an ad.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RingtoneViewHolder) {
            RingtoneViewHolder ringViewHolder = (RingtoneViewHolder) holder;
            Ringtone value = getRingtoneAt(position);

            ringViewHolder.nameText.setText(value.name());
            int icon = value.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download;
            ringViewHolder.statusIcon.setImageResource(icon);

            ringViewHolder.iconLeftLayout.setTag(R.id.id_set_tag_save_ringtone, value);
            ringViewHolder.nameText.setTag(R.id.id_set_tag_save_ringtone, value);
            ringViewHolder.targetButton.setTag(R.id.id_set_tag_save_ringtone, value);

            // onTargetClick reads the plain tag back as an int to toggle the selected position.
            ringViewHolder.iconLeftLayout.setTag(position);
            ringViewHolder.nameText.setTag(position);
            ringViewHolder.targetButton.setTag(position);

            if (selectedRingtone != null) {
                this.updateSelectionIndicator(ringViewHolder, value);
                this.updatePlayingIcon(ringViewHolder, value);
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadHolder = (LoadingViewHolder) holder;
            loadHolder.progressBar.setIndeterminate(true);
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            adHolder.adPlaceholder.setVisibility(View.VISIBLE);
            bindAdHolder(adHolder);
        }
    }

    /**
     * View types must match getItemViewType: 0 is a ringtone row, 2 an ad row, and anything else
     * the loading row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ringtone_row, parent, false);
            return new RingtoneViewHolder(v, this);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_row_item, parent, false);
            return new AdViewHolder(v);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    /**
     * The loading check runs first, so a null entry or one named loading is a loading row even if
     * its id is nativeAd.
     */
    @Override
    public int getItemViewType(int position) {
        Ringtone item = displayList.get(position);
        if (item == null || item.name().equals("loading")) {
            return 1;
        }
        if (item.id().equals("nativeAd"))
            return 2;
        return 0;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout adPlaceholder;

        public AdViewHolder(View itemView) {
            super(itemView);
            adPlaceholder = itemView.findViewById(R.id.ad_placeholder);
            // Starts invisible; onBindViewHolder and the ad listener make it visible.
            adPlaceholder.setVisibility(View.INVISIBLE);
        }
    }
}
