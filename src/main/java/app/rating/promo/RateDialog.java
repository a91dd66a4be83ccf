/*
 * Builds and shows a non-cancelable exit dialog offering a shuffled set of promoted apps and,
 * space permitting, a native ad. When online, show() hands a background fetch of the app list to
 * PromoListTask, which fills the grid and only then shows the dialog. When offline, show()
 * switches to an error layout and shows the dialog at once. A one-shot layout listener then
 * decides whether to load the ad. Tapping an app opens its store or web link, pings an optional
 * tracking URL and closes the app, as the exit button does.
 */
package app.rating.promo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.image.HttpHelper;
import com.nortalia.ringtone.forwhatsapp.model.ModelMoreApp;
import app.model.RequestBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RateDialog {

    private static final String TAG = "a";

    /**
     * Shared with the adapter and both tasks; set to null when the user cancels or the app closes.
     */
    private RequestBuilder config;
    /**
     * Assigned in loadList before the fetch starts; PromoListTask.onPostExecute reads it to attach
     * the adapter.
     */
    private GridView gridView;

    private RateDialog(RequestBuilder requestBuilder) {
        this.config = requestBuilder;
    }

    /**
     * Requests one native ad for the unit id taken from the string resources. When the ad arrives
     * it is bound into the dialog's ad view, and onAdLoaded makes that view visible. Video ads
     * start muted.
     */
    private void initAd(final Context context, final ExitDialog dialog) {
        AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(StringRes.adUnitString));
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                NativeAdView adView = dialog.findViewById(IdRes.nativeAdView);
                bindNativeAd(nativeAd, adView);
            }
        });
        VideoOptions videoOptions = (new VideoOptions.Builder()).setStartMuted(true).build();
        NativeAdOptions.Builder options = new NativeAdOptions.Builder();
        options.setVideoOptions(videoOptions);
        builder.withNativeAdOptions(options.build());
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                dialog.findViewById(IdRes.nativeAdView).setVisibility(View.VISIBLE);
            }
        };
        builder.withAdListener(adListener);
        builder.build().loadAd(new AdManagerAdRequest.Builder().build());
    }

    /**
     * Returns a new instance on each call; nothing is cached.
     */
    public static synchronized RateDialog create(RequestBuilder config) {
        return new RateDialog(config);
    }

    public static void openLink(Context context, String url) {
        RateDialog.openLinkFrom(context, url, null);
    }

    private static void openLinkFrom(Context context, String url, InputStream stream) {
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            try {
                reader.readLine();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // Append Play Store referrer parameters unless the link already has a referrer or is a policy link
            if (url.indexOf("referrer") < 0 && url.indexOf("policy") < 0) {
                // The package name with its dots turned into underscores becomes utm_medium, so a
                // package a.b.c gives utm_medium%3Da_b_c.
                String name = context.getPackageName();
                name = name.replace(".", "_");
                url = url + "&referrer=utm_source%3Dtpcom%26utm_medium%3D" + name + "%26utm_campaign%3Dmoreapp";
            }
            Intent intent;
            // Links starting with http open in any viewer. Anything else is treated as a package
            // id and opened in the Play Store app, falling back to the Play web page if that
            // activity is not found.
            if (url.startsWith("http")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClassName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                    context.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException ex) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url));
                }
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e("Error: ", "tag", ex);
        }
    }

    /**
     * Registers each asset view with the ad view, then fills it. A missing body is hidden with
     * INVISIBLE so its space stays; other missing assets use GONE. setNativeAd comes last, after
     * every asset view is registered and filled.
     */
    private void bindNativeAd(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(IdRes.adHeadline));
        adView.setBodyView(adView.findViewById(IdRes.adBody));
        adView.setCallToActionView(adView.findViewById(IdRes.adCallToAction));
        adView.setIconView(adView.findViewById(IdRes.adIcon));
        adView.setStarRatingView(adView.findViewById(IdRes.adStars));
        adView.setAdvertiserView(adView.findViewById(IdRes.adAdvertiser));
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        if (nativeAd.getBody() == null) {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getStarRating() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.GONE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView())).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Turns the content area into an error panel. The title shows the error string in capitals,
     * the promo grid and the offline-hidden view are removed, and the area gets the fixed height
     * from DimenRes.
     */
    private static void showErrorState(ExitDialog dialog) {
        LinearLayout layout = dialog.findViewById(IdRes.contentLayout);
        TextView title = layout.findViewById(IdRes.titleText);
        title.setText(StringRes.errorMessage);
        title.setAllCaps(true);
        layout.findViewById(IdRes.offlineHiddenView).setVisibility(View.GONE);
        layout.findViewById(IdRes.promoGrid).setVisibility(View.GONE);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = (int) layout.getContext().getResources().getDimension(DimenRes.promoErrorHeight);
        layout.setLayoutParams(params);
    }

    /**
     * Both color helpers skip recoloring when the config holds UNSET.
     */
    private void applyTitleColor(ExitDialog dialog) {
        if (config.getTitleColor() != RequestBuilder.UNSET) {
            ((TextView) dialog.findViewById(IdRes.titleText)).setTextColor(config.getTitleColor());
        }
    }

    private void applyAdvertiserColor(ExitDialog dialog) {
        if (config.getTextColor() != RequestBuilder.UNSET) {
            ((TextView) dialog.findViewById(IdRes.secondaryText)).setTextColor(config.getTextColor());
        }
    }

    /**
     * The fetch URL is config.getKey(). The task shows the dialog itself once the list is
     * processed, so show() does not show it on this path.
     */
    private void loadList(ExitDialog dialog) {
        gridView = dialog.findViewById(IdRes.promoGrid);
        PromoListTask.start(this, config.getKey(), dialog);
    }

    public void show() {
        final ExitDialog exitDialog = new ExitDialog(config.getActivity());
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(false);
        exitDialog.setContentView(LayoutRes.layoutDialog);

        // The dialog width is 90% of the screen, so a 1080 px wide screen gives 972 px; the height
        // wraps the content.
        final DisplayMetrics metrics = exitDialog.activity.getResources().getDisplayMetrics();
        int widthPx = (int) (metrics.widthPixels * 0.9);
        exitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        exitDialog.getWindow().setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);

        exitDialog.findViewById(IdRes.exitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.closeApp();
            }
        });
        exitDialog.findViewById(IdRes.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config = null;
                exitDialog.cancel();
            }
        });

        // Offline, no fetch is started, so the error state is built and the dialog is shown right
        // away.
        if (AppUtils.isOnline(config.getContext())) {
            loadList(exitDialog);
        } else {
            showErrorState(exitDialog);
            applyTitleColor(exitDialog);
            applyAdvertiserColor(exitDialog);
            exitDialog.show();
        }

        // Load the native ad only when it still fits on screen next to the dialog
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int dialogHeight = exitDialog.getWindow().getDecorView().getHeight();
                int adViewHeight = exitDialog.findViewById(IdRes.nativeAdView).getHeight();
                // The ad loads only when the space left beside the dialog exceeds the ad view's
                // height. A 1920 px screen, a 1400 px dialog and a 400 px ad leave 520 > 400, so
                // it loads; otherwise the ad view is removed.
                if (metrics.heightPixels - dialogHeight > adViewHeight) {
                    initAd(config.getContext(), exitDialog);
                } else {
                    exitDialog.findViewById(IdRes.nativeAdView).setVisibility(View.GONE);
                }
                // The listener unregisters itself, so the check runs on the first layout pass
                // only.
                ViewTreeObserver observer = exitDialog.getWindow().getDecorView().getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);
            }
        };
        exitDialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Dialog bound to the host activity. Its show and dismiss send CLOSE_WAIT broadcasts, and
     * closeApp ends the activity task.
     */
    private class ExitDialog extends Dialog {

        private Activity activity;

        public ExitDialog(Activity activity) {
            super(activity);
            this.activity = activity;
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        /**
         * With an activity, shows the exit toast, cancels the dialog, finishes the activity and
         * its affinity, and drops config. Without an activity, the process exits.
         */
        public void closeApp() {
            if (activity != null) {
                Toast.makeText(this.activity, StringRes.exitMessage, Toast.LENGTH_LONG).show();
                cancel();
                activity.finish();
                activity.finishAffinity();
                config = null;
                System.gc();
            } else {
                System.exit(0);
            }
        }

        @Override
        public void dismiss() {
            // cancel() goes through dismiss(), so both the cancel button and closeApp send
            // CLOSE_WAIT with showRater set to true.
            if (this.activity != null) {
                Intent intent = new Intent("CLOSE_WAIT");
                intent.putExtra("showRater", true);
                activity.sendBroadcast(intent);
            }
            super.dismiss();
        }

        @Override
        public void show() {
            // Any failure to show the dialog closes the app rather than leaving it without the
            // dialog.
            try {
                super.show();
                activity.sendBroadcast(new Intent("CLOSE_WAIT"));
            } catch (Exception e) {
                closeApp();
            }
        }
    }

    /**
     * Requests a URL on the shared thread pool and closes the response without reading it;
     * failures are only logged.
     */
    private static class UrlPingTask extends AsyncTask<String, Void, Void> {
        public UrlPingTask() {
            super();
        }

        public static void ping(String url) {
            new UrlPingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                InputStream in = HttpHelper.openStream(urls[0]);
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error: ", TAG, e);
            }
            return null;
        }
    }

    /**
     * Fetches and parses the app list off the main thread, fills the owner's grid on the main
     * thread, and also handles taps on grid cells.
     */
    private static class PromoListTask extends AsyncTask<String, Void, List<ModelMoreApp>> implements AdapterView.OnItemClickListener {

        private ExitDialog dialog;
        private RateDialog owner;

        public PromoListTask(RateDialog owner, ExitDialog dialog) {
            super();
            this.owner = owner;
            this.dialog = dialog;
        }

        public static void start(RateDialog owner, String url, ExitDialog dialog) {
            new PromoListTask(owner, dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        @Override
        protected List<ModelMoreApp> doInBackground(String... urls) {
            String text = null;
            try {
                InputStream stream = HttpHelper.openStream(urls[0]);
                text = HttpHelper.readStreamToString(stream);
            } catch (Exception e) {
                Log.e("Error: ", TAG, e);
            }
            return HttpHelper.parseAppList(text);
        }

        @Override
        protected void onPostExecute(List<ModelMoreApp> list) {
            super.onPostExecute(list);
            // An empty list shows the error state. Otherwise the list is shuffled and at most four
            // entries are shown, so ten fetched apps give four random cells and two give both. The
            // dialog is shown in either case.
            if (list.isEmpty()) {
                RateDialog.showErrorState(this.dialog);
            } else {
                Collections.shuffle(list);
                List<ModelMoreApp> shownApps = list.subList(0, Math.min(list.size(), 4));
                owner.gridView.setAdapter(new PromoListAdapter(owner.config, shownApps, owner.config.getPath()));
                owner.gridView.setOnItemClickListener(this);
                owner.applyTitleColor(this.dialog);
                owner.applyAdvertiserColor(this.dialog);
            }
            this.dialog.show();
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View itemView, int position, long id) {
            // The entry comes from the tag the adapter set in getView, not from the position.
            ModelMoreApp info = (ModelMoreApp) itemView.getTag(IdRes.itemTag);
            String url = info.getmLink();
            if (!AppUtils.isBlank(url)) {
                RateDialog.openLink(owner.config.getContext(), url);
            }
            // The config tag is a format string whose placeholder receives the entry id, producing
            // the tracking URL to ping.
            if (!AppUtils.isBlank(owner.config.getTag())) {
                UrlPingTask.ping(String.format(owner.config.getTag(), info.getId()));
            }
            // Every tap ends the app, even when no link was opened.
            dialog.closeApp();
        }
    }
}
