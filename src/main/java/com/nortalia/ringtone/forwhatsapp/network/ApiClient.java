/*
 * Fetches HTTP resources with OkHttp for media downloads and text API calls. When a request fails
 * it tries once more on an alternate URL. It also keeps a small in-memory response cache and
 * records the skew between the device clock and the server clock. downloadMedia and
 * loadTextOrFallback reject empty or loopback URLs, offline state and disallowed network use
 * before calling openInputStream. On failure they build an alternate address with buildFallbackUrl
 * and try it. getCachedData wraps loadText with a SparseArray keyed by a URL hash, and clearCaches
 * empties that array together with RingtoneRepository's lists. The code shares static state in
 * responseCache, RequestConfig.storageFallbackUrl and AppUtils.timeOffset, and counts repeated
 * socket failures in NetworkErrorToaster.
 */
package com.nortalia.ringtone.forwhatsapp.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.CountryException;
import com.nortalia.ringtone.forwhatsapp.InternetChecker;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;

import app.image.HttpHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * The network api client.
 */
public class ApiClient {
    /**
     * The User-Agent prefix.
     */
    public static String USER_AGENT_PREFIX = "TPcom/3.0 ";

    /**
     * Maps the hash of a normalized URL to its response text. While a load is in flight the entry
     * holds an empty string.
     */
    private static final SparseArray<String> responseCache = new SparseArray<>();

    /**
     * Resets RingtoneRepository's keyword and ringtone lists along with this response cache, so
     * the next calls fetch fresh data, then asks the VM to collect garbage.
     */
    public static void clearCaches() {
        RingtoneRepository.clearCache();
        responseCache.clear();
        System.gc();
    }

    /**
     * Returns an alternate URL for a failed request, or an empty string when the URL matches
     * neither the mp3 pattern nor the /rest/ pattern. Callers treat the empty string as "no
     * fallback".
     */
    private static String buildFallbackUrl(String urlDownload) {
        String fallbackLink = "";
        if (urlDownload.contains("mp3")) {
            if (urlDownload.contains(RequestConfig.storageFallbackUrl)) {
                // Each fallback for a URL containing the current fallback URL switches the shared
                // URL between the two formats, so the next fallback uses the other host.
                RequestConfig.storageFallbackUrl = RequestConfig.storageFallbackUrl.equalsIgnoreCase(RequestConfig.detailUrlFormat) ?
                        RequestConfig.uploadUrlFormat : RequestConfig.detailUrlFormat;
            }
            // Normalizes both storage path spellings to "/ringstorage/" so a single pattern can
            // rewrite the host part.
            fallbackLink = urlDownload.replace("/ringtonestorage/", "/ringstorage/");
            fallbackLink = fallbackLink.replaceFirst("(http.*)/ringstorage/", RequestConfig.storageFallbackUrl);
        } else if (urlDownload.contains("/rest/")) {
            fallbackLink = urlDownload.replaceFirst("(http.*)/rest/", RequestConfig.newestUrlFormat) + "&error=true";
        }
        return fallbackLink;
    }

    /**
     * Load input stream input stream.
     *
     * @param urlDownload the url download
     * @param timeout      the timeout
     * @param retry       the retry
     * @return the input stream
     * @throws IOException                        the io exception
     * @throws KeyManagementException             the key management exception
     * @throws KeyStoreException                  the key store exception
     * @throws NoSuchAlgorithmException           the no such algorithm exception
     * @throws NoSuchProviderException            the no such provider exception
     */
    public static InputStream openInputStream(String urlDownload, int timeout, boolean retry) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Used only for the elapsed-time log line after a successful response.
        long startTime = System.currentTimeMillis();
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);

        OkHttpClient client = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        // Appends the platform's http.agent property to the fixed prefix.
        requestBuilder.addHeader("User-Agent", USER_AGENT_PREFIX + System.getProperty("http.agent"));
        // Setting Accept-Encoding by hand means OkHttp does not decompress the body on its own.
        // That is why gzip is unwrapped further down.
        requestBuilder.addHeader("Accept-Encoding", "zip, deflate, sdch");
        requestBuilder.url(urlDownload);

        Response response = client.newCall(requestBuilder.build()).execute();

        int statusCode = response.code();
        // Status 203 is handled as a failure along with every 4xx and 5xx code. A 3xx status only
        // reaches this check if following redirects did not resolve it.
        if (statusCode >= 400 || statusCode == 203) {
            // Nested calls pass retry=false, so each original request gets at most one extra
            // attempt.
            if (retry) {
                try {
                    response.close();
                } catch (Exception ignore) {}

                // A 203 response gets a single retry with a gcm_id parameter appended, and only
                // when the two string resources are equal. Otherwise it falls through to close and
                // return null.
                if (statusCode == 203) {
                    Context ctx = MainApplication.getInstance().getApplicationContext();
                    if (ctx.getString(R.string.gcm_defaultSenderId)
                            .equalsIgnoreCase(ctx.getString(R.string.gcm_id))) {
                        String fallbackLink = urlDownload + "&gcm_id=" + ctx.getString(R.string.gcm_defaultSenderId);
                        return openInputStream(fallbackLink, timeout, false);
                    }
                } else {
                    String fallbackLink = buildFallbackUrl(urlDownload);
                    if (!TextUtils.isEmpty(fallbackLink)) {
                        return openInputStream(fallbackLink, timeout, false);
                    }
                }
            }
            // Reached when retry is off, or no alternate URL applies. Callers must handle a null
            // stream.
            response.close();
            return null;
        }

        // The returned stream holds the response open, so the caller is responsible for closing
        // it.
        InputStream inputStream = response.body().byteStream();
        // Runs only on successful responses, so the server Date header is read from valid replies
        // only.
        updateTimeOffset(response, urlDownload);
        AppUtils.logMessage("sendGetInputStream " + urlDownload + " " + (System.currentTimeMillis() - startTime) + "ms");

        if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
            return new GZIPInputStream(inputStream);
        }
        return inputStream;
    }

    /**
     * Download media input stream.
     *
     * @param urlDownload the url download
     * @return the input stream
     */
    public static InputStream downloadMedia(String urlDownload) {
        // Empty or loopback URLs return null before any connectivity check or request.
        if (TextUtils.isEmpty(urlDownload) || urlDownload.contains("/localhost") || urlDownload.contains("/127.0.0.1")) {
            return null;
        }

        Context ctx = MainApplication.getInstance().getApplicationContext();
        // When the device is offline the method returns null without attempting a request or a
        // fallback.
        if (!InternetChecker.isOnline(ctx)) return null;
        if (TextUtils.isEmpty(urlDownload) || urlDownload.contains("/localhost") || urlDownload.contains("/127.0.0.1")) {
            return null;
        }

        try {
            // When network use is not allowed the try block falls through and the method returns
            // null at the end.
            if (AppUtils.isNetworkAllowed(MainApplication.getInstance())) {
                return openInputStream(urlDownload, 60000, true);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "Download mp3 error: " + urlDownload);
            String errorMsg = String.valueOf(e.getMessage());

            // Socket-level failures count toward the network toast and give up immediately with no
            // fallback.
            if (e instanceof SocketException || errorMsg.contains("Network is unreachable")) {
                NetworkErrorToaster.getInstance().recordError();
                return null;
            } else if (errorMsg.contains("No address associated")) {
                NetworkErrorToaster.getInstance().recordError();
            }

            // Failures other than the socket-level case above are reported to Crashlytics before
            // the alternate URL is tried.
            com.crashlytics.android.Crashlytics.logException(new CountryException("Download mp3 error: " + urlDownload + " | \n", e));

            //fallback
            String fallbackLink = buildFallbackUrl(urlDownload);
            if (!TextUtils.isEmpty(fallbackLink)) {
                try {
                    // Passes retry=false, so the alternate URL is tried exactly once.
                    return openInputStream(fallbackLink, 60000, false);
                } catch (Exception e2) {
                    AppUtils.logError(e, "Download mp3 error again: " + fallbackLink);
                }
            }
        }
        return null;
    }

    /**
     * Load text string.
     *
     * @param url the url
     * @return the string
     */
    public static String loadText(String url) {
        // Passes true, so a failed /rest/ call is reported to Crashlytics.
        return loadTextOrFallback(url, true);
    }

    /**
     * Load text or fallback string.
     *
     * @param url      the url
     * @param isUpload whether a failed /rest/ request is reported to Crashlytics
     * @return the string
     */
    public static String loadTextOrFallback(String url, boolean isUpload) {
        // Return values differ by case. An empty or loopback URL, or an offline device, gives an
        // empty string. Disallowed network gives null. An error path may give either null or an
        // empty string.
        if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
            return "";
        }

        Context ctx = MainApplication.getInstance().getApplicationContext();
        if (!InternetChecker.isOnline(ctx)) return "";

        try {
            if (!AppUtils.isNetworkAllowed(MainApplication.getInstance())) {
                return null;
            }
            // Uses a 15-second connect timeout, shorter than the 60 seconds used for media
            // downloads.
            return HttpHelper.readStreamToString(openInputStream(url, 15000, true));
        } catch (Exception e) {
            AppUtils.logError(e, "Load data from API error:" + url);

            String errorMsg = String.valueOf(e.getMessage());

            if (e instanceof SocketException || errorMsg.contains("Network is unreachable")) {
                NetworkErrorToaster.getInstance().recordError();
                return null;
            } else {
                // Only the first attempt can report to Crashlytics, because the fallback call
                // below passes false.
                if(isUpload && url.contains("/rest/")) {
                    com.crashlytics.android.Crashlytics.logException(new CountryException("Load data from API error: " + url + " | \n", e));
                }

                String fallbackLink = buildFallbackUrl(url);
                if (!TextUtils.isEmpty(fallbackLink)) {
                    try {
                        // Runs the whole text-loading routine again for the alternate URL,
                        // including its connectivity checks.
                        return loadTextOrFallback(fallbackLink, false);
                    } catch (Exception e2) {
                        AppUtils.logError(e, "Load data from API error again: " + fallbackLink);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Gets cache data.
     *
     * @param url the url
     * @return the cached data
     */
    public static String getCachedData(String url) {
        // Drops everything from "mobileid=" onward when that parameter appears after the first
        // character. The server prefix is also removed, so the same resource maps to one key
        // across devices and hosts.
        int idx = url.indexOf("mobileid=");
        String cacheKey = idx > 0 ? url.substring(0, idx) : url;
        Integer hashcode = cacheKey.replace(RequestConfig.getInstance().getServer(), "").hashCode();

        if (responseCache.indexOfKey(hashcode) >= 0) {
            return responseCache.get(hashcode);
        }

        // SparseArray keeps its keys sorted, so removeAtRange drops the ten entries with the
        // smallest hash values rather than the oldest ones. On older platforms the whole cache is
        // cleared instead.
        if(responseCache.size() > 20) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                responseCache.removeAtRange(0, 10);
            } else {
                responseCache.clear();
            }
        }

        // Puts a placeholder in place before loading. Any lookup for this key that arrives before
        // the load finishes gets an empty string.
        responseCache.put(hashcode, "");

        String data = loadText(url);
        // Empty results are removed instead of being cached, so a later call retries the request.
        if (!TextUtils.isEmpty(data)) {
            responseCache.put(hashcode, data);
        } else {
            responseCache.remove(hashcode);
        }
        return data;
    }

    /**
     * Records the device-minus-server clock difference once per process. After the first value is
     * stored, AppUtils.timeOffset is no longer zero and later calls skip the calculation.
     */
    private static void updateTimeOffset(Response response, String server) {
        try {
            // Skips mp3 and jpg URLs, so only API responses set the offset.
            if (AppUtils.timeOffset == 0 && !server.contains(".mp3") && !server.contains(".jpg")) {
                Calendar date = Calendar.getInstance();
                date.setTime(response.headers().getDate("Date"));
                long serverTime = date.getTimeInMillis();

                // Server dates at or before the fixed cutoff are ignored and leave the offset at
                // zero.
                if (serverTime > 1560333889000L) {
                    long skewSeconds = (System.currentTimeMillis() - serverTime) / 1000L;
                    // A skew within 150 seconds either way is stored as 1, meaning "measured,
                    // treat as in sync". For example, a device 200 s ahead of the server gives 200
                    // and stores 200000 ms.
                    if (skewSeconds <= 150 && skewSeconds >= -150) {
                        AppUtils.timeOffset = 1;
                    } else {
                        AppUtils.timeOffset = skewSeconds * 1000L;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Counts network errors in a two-minute window and shows a "checking network" toast on the
     * tenth error.
     */
    private static class NetworkErrorToaster {
        /** The constant instance. */
        private static NetworkErrorToaster instance;

        /** The Error count. */
        int errorCount = 0;

        /** The window start time. */
        long windowStartTime = 0;

        /**
         * The error window starts when the single instance is first created.
         */
        private NetworkErrorToaster (){
            super();
            windowStartTime = System.currentTimeMillis();
            errorCount = 0;
        }

        /**
         * Gets instance.
         *
         * @return the instance
         */
        public static NetworkErrorToaster getInstance() {
            // The instance is created lazily on first use.
            if(instance == null)
                instance = new NetworkErrorToaster();

            return instance;
        }

        /**
         * Records a network error and shows a toast after repeated errors.
         *
         */
        public void recordError() {
            // Once more than 120 s have passed since the window started, the count restarts at
            // zero.
            if(System.currentTimeMillis() - windowStartTime > 120000) {
                windowStartTime = System.currentTimeMillis();
                errorCount = 0;
            }

            errorCount++;
            // Showing the toast also resets the window, so at most one toast appears per ten
            // errors.
            if (errorCount == 10) {
                windowStartTime = System.currentTimeMillis();
                errorCount = 0;
                // Errors may be recorded on background threads, so the toast is posted to the main
                // looper.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        Context ctx = MainApplication.getInstance().getApplicationContext();
                        Toast.makeText(ctx, R.string.msg_toast_checking_network, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
