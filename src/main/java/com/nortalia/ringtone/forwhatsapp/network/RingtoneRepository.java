/*
 * Builds request URLs through RequestConfig, loads them through ApiClient and parses the JSON with
 * Gson or org.json into keyword, ringtone, notification, app and storage models. List requests go
 * through fetchSource, which uses ApiClient's cache. Notifications, reports and locale info use
 * fetchText, which does not cache. The keywords and the top and latest ringtone lists live in
 * static fields guarded by synchronized methods, and they are fetched again whenever they are
 * empty. When a fetch yields nothing and full data is enabled, bundled lists from DataManager are
 * returned instead. Errors are logged and turned into empty lists, empty strings or null rather
 * than thrown.
 */
package com.nortalia.ringtone.forwhatsapp.network;

import android.text.TextUtils;
import android.util.Log;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.data.DataManager;
import com.nortalia.ringtone.forwhatsapp.model.ModelMoreApp;
import com.nortalia.ringtone.forwhatsapp.model.Notify;
import com.nortalia.ringtone.forwhatsapp.model.ObjectJson;
import com.nortalia.ringtone.forwhatsapp.model.OriginStorage;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import app.image.HttpHelper;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Repository cho các request và cache dữ liệu ringtone.
 */
public class RingtoneRepository {
    private static final String TAG = "com.nortalia.ringtone.forwhatsapp.r.a";

    /**
     * An empty list means "not loaded", so the next getKeywords call fetches again.
     */
    private static List<String> keywords = new ArrayList<>();

    /**
     * Null or empty triggers a fetch in getTopRingtones. Callers receive copies of this list.
     */
    private static List<Ringtone> topRingtones = null;

    private static List<Ringtone> latestRingtones = null;

    /**
     * Sets the fields to empty lists rather than null. isNullOrEmpty treats both the same, so the
     * next getter call refetches.
     */
    public static synchronized void clearCache() {
        keywords = new ArrayList<>();
        topRingtones = new ArrayList<>();
        latestRingtones = new ArrayList<>();
    }

    /**
     * Get keywords.
     *
     * @return the keywords from server
     */
    public static synchronized List<String> getKeywords() {
        // On a hit the stored list object itself is returned. A fresh load returns a copy instead.
        if (!isNullOrEmpty(keywords)) {
            return keywords;
        }
        // Resetting first means a failed or partial parse leaves an empty or partial list, and
        // only an empty one is refetched later.
        keywords = new ArrayList<>();
        try {
            String data = fetchSource(RequestConfig.getInstance().createTagRequest());
            if (!TextUtils.isEmpty(data)) {
                ObjectJson<Map> response = new Gson().fromJson(data, ObjectJson.getType(Map.class));
                if (response.getData().size() > 0) {
                    Map tag = response.getData().get(0);
                    // Keywords come from the "keyword" field of the first data element, split on
                    // commas and trimmed. For example, "pop, rock,,jazz" gives "pop", "rock", ""
                    // and "jazz".
                    String[] tags = ((String) tag.get("keyword")).split(",");

                    for (String key : tags) {
                        key = key.trim();
                        keywords.add(key);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "getKeywords", "Exception: " + RequestConfig.getInstance().createTagRequest());
        }

        // The bundled country list is returned without being stored, so keywords stays empty and
        // the next call tries the server again.
        if(shouldUseLocalFallback(keywords)) {
            return DataManager.getCountryList(MainApplication.getInstance().getApplicationContext());
        }
        return new ArrayList<>(keywords);
    }

    /**
     * Expects an object whose "data" array has items with required "url", "images" and "id" fields
     * and an optional "name" that defaults to "Test". A missing required field stops the loop, and
     * the items parsed so far are returned.
     */
    public static List<ModelMoreApp> parseMoreApps(String response) {
        List<ModelMoreApp> data = new ArrayList<>();
        try {
            // Null text, empty text, or text with no '{' gives an empty list without attempting to
            // parse.
            if (response != null && !response.isEmpty() && response.contains("{")) {
                JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    ModelMoreApp app = new ModelMoreApp();
                    JSONObject object = jsonArray.getJSONObject(i);
                    app.setmLink(object.getString("url"));
                    app.setmLinkImage(object.getString("images"));
                    app.setmTilte(object.optString("name", "Test"));
                    app.setId(object.getString("id"));
                    data.add(app);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
        return data;
    }

    public static List<ModelMoreApp> getMoreApps() {
        List<ModelMoreApp> data = new ArrayList<>();
        try {
            // Goes through the cached path, so repeated calls reuse ApiClient's stored response.
            data = parseMoreApps(fetchSource(RequestConfig.getInstance().createNewsRequest()));
        } catch (Exception e) {
            AppUtils.logError(e, "getMoreApps", "Exception: " + RequestConfig.getInstance().createNewsRequest().getUrl());
        }
        return data;
    }

    /**
     * Sends the first and last open times, the mobile id and the comma-joined viewed ids through
     * the report builder's generic fields. It returns only notifications whose id is not already
     * in viewed. Missing open times default to the current time.
     */
    public static List<Notify> getNotifies(String mobileId, Set<String> viewed) {
        List<Notify> items = new ArrayList<>();
        try {
            String firstOpenTime = String.valueOf(SettingsManager.getInstance().getLong("FirstOpenTime", Long.valueOf(System.currentTimeMillis())));
            String lastOpenTime = String.valueOf(SettingsManager.getInstance().getLong("LastOpenTime", Long.valueOf(System.currentTimeMillis())));

            RequestConfig.ReportBuilder builder = RequestConfig.getInstance().createReportBuilder();
            builder.setReportType(firstOpenTime);
            builder.setReportId(lastOpenTime);
            builder.setReportReason(mobileId);
            // The order of the ids follows the set's iteration order.
            builder.setPage(TextUtils.join(",", viewed));

            String json = fetchText(builder.getRequest().getUrl());
            if (json != null && json.length() > 0) {
                ObjectJson<Notify> response = new Gson().fromJson(json, ObjectJson.getType(Notify.class));
                // With an empty viewed set every item is kept, so the per-item membership check is
                // skipped.
                if (!viewed.isEmpty()) {
                    for (Notify tmp : response.<Notify>getData()) {
                        if (!viewed.contains(tmp.getId())) {
                            items.add(tmp);
                        }
                    }
                } else {
                    items.addAll(response.<Notify>getData());
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, "getNotifies", "Exception");
        }

        return items;
    }

    public static OriginStorage getOriginStorage() {
        try {
            String place = RequestConfig.getInstance().getLocaleInfo();
            // Not cached. An empty response or an error makes the method return null.
            String json = fetchText(place);
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                return gson.fromJson(json, OriginStorage.getType());
            }
        } catch (Exception e) {
            AppUtils.logError(e, "getOriginStorage");
        }
        return null;
    }

    /**
     * Fetches through the cache and parses the list. Each parsed item is passed through
     * isOnline(true), and the result of that call is what gets stored.
     */
    private static List<Ringtone> parseRingtoneList(UrlSource url) {
        List<Ringtone> items = new ArrayList<>();

        try {
            String data = fetchSource(url);
            if (data != null && !data.isEmpty()) {
                Gson gson = new Gson();
                final ObjectJson<Ringtone> response = gson.fromJson(data, ObjectJson.getType(Ringtone.class));
                for (Ringtone ringtone : response.<Ringtone>getData()) {
                    items.add(ringtone.isOnline(true));
                }
            }
        }  catch (Exception e) {
            AppUtils.logError(e, TAG, "Exception");
        }

        return items;
    }

    /**
     * Routes through ApiClient.getCachedData, so empty responses are never stored and identical
     * URLs are served from memory.
     */
    private static String fetchSource(UrlSource url) {
        return loadSource(url, true);
    }

    /**
     * With isCache false the request goes straight to loadText. Either way an exception is logged
     * and turned into an empty string.
     */
    public static String loadSource(UrlSource url, boolean isCache) {
        try {
            return isCache ? ApiClient.getCachedData(url.getUrl()) : ApiClient.loadText(url.getUrl());
        } catch (Exception e) {
            AppUtils.logError(e, TAG, "getSource Exception");
            return "";
        }
    }

    public static String fetchText(String url) {
        try {
            // Passes false, so failures on this path are never reported to Crashlytics, even for
            // /rest/ URLs.
            return ApiClient.loadTextOrFallback(url, false);
        } catch (Exception e) {
            AppUtils.logError(e, "Exception");
            return "";
        }
    }

    public static List<Ringtone> getSuggestions(String key, int page) {
        List<Ringtone> items = new ArrayList<>();
        try {
            RequestConfig.SuggestionFactory urlFactory = RequestConfig.getInstance().createSuggestionFactory();
            // The key is URL-encoded before it goes into the request. Unlike parseRingtoneList,
            // items here are not passed through isOnline.
            RequestConfig.SuggestionRequest url = urlFactory.createSuggestion(urlEncode(key));
            url.setPage(page);

            String data = fetchSource(url);
            if (!TextUtils.isEmpty(data)) {
                ObjectJson response = new Gson().fromJson(data, ObjectJson.getType(Ringtone.class));
                items.addAll((List<Ringtone>) response.getData());
            }
        } catch (Exception e) {
            AppUtils.logError(e, "getSuggestion", "Exception");
        }

        return items;
    }

    private static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Bundled data is used only when the list is empty and the full-data setting is on.
     */
    private static boolean shouldUseLocalFallback(List<?> list) {
        return isNullOrEmpty(list) && SettingsManager.getInstance().isFullDataEnabled();
    }

    private static List<Ringtone> copyList(List<Ringtone> list) {
        // A shallow copy lets callers reorder or trim their list without changing the cached one.
        return new ArrayList<>(list);
    }

    public static List<Ringtone> getSearchRingtones(String key, int page) {
        RequestConfig.RingtoneListFactory urlFactory = RequestConfig.getInstance().createRingtoneListFactory();
        RequestConfig.RingtoneListRequest req = urlFactory.createRingtoneList(urlEncode(key));
        req.setPage(page);
        // Results are not kept in a static field. Only ApiClient's response cache holds them.
        return parseRingtoneList(req);
    }

    public static void postReport(String mobileId, String link, String type) {
        RequestConfig requestConfig = RequestConfig.getInstance();
        // Only mobileId is encoded here; link and type go to the setters as given. The server's
        // reply is ignored.
        RequestConfig.ExistsRequest checkExists = requestConfig.createExistsRequest(urlEncode(mobileId));
        checkExists.setFilterValue(link);
        checkExists.setStatus(type);

        fetchText(checkExists.getUrl());
    }

    /**
     * Returns the milliseconds spent connecting and reading the whole body, or -1 on any error. It
     * uses a 2 s connect timeout and a 1 s read timeout.
     */
    public static long measureResponseTime(String link) {
        long start;
        try {
            start = System.currentTimeMillis();
            URL url = new URL(link);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(1000);
            con.setConnectTimeout(2000);
            con.connect();

            AppUtils.logMessage(link + " status: " + HttpHelper.readStreamToString(con.getInputStream()));
            con.disconnect();
            return System.currentTimeMillis() - start;

        } catch (Exception e) {
            AppUtils.logError(e, "timeToGetFile");
            return -1;
        }
    }

    public static synchronized List<Ringtone> getTopRingtones() {
        if(isNullOrEmpty(topRingtones)) {
            List<Ringtone> ringtones = parseRingtoneList(RequestConfig.getInstance().createRingtoneRequest());
            topRingtones = ringtones;
            if (shouldUseLocalFallback(topRingtones)) {
                // The bundled list is returned without being stored, so topRingtones stays empty
                // and the next call retries the server.
                return DataManager.getTopDownRingtones(MainApplication.getInstance().getApplicationContext());
            }
        }
        return copyList(topRingtones);
    }

    public static synchronized List<Ringtone> getLatestRingtones() {
        if (isNullOrEmpty(latestRingtones)) {
            List<Ringtone> ringtones = parseRingtoneList(RequestConfig.getInstance().createCategoryRequest());
            latestRingtones = ringtones;
            if (shouldUseLocalFallback(latestRingtones)) {
                // The same pattern as getTopRingtones: the bundled list is not stored, so the
                // server is tried again next time.
                return DataManager.getTopNewRingtones(MainApplication.getInstance().getApplicationContext());
            }
        }
        return copyList(latestRingtones);
    }

    /**
     * Url encode.
     *
     * @param key the key
     * @return the string
     */
    public static String urlEncode(String key){
        try {
            // Trims the key, encodes it as UTF-8 and turns '+' into "%20". For example, " hello
            // world " becomes "hello%20world". If an exception occurs (a null key throws on trim,
            // and the catch block swallows it), the key is returned unchanged, so null stays null.
            key = URLEncoder.encode(key.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {}
        return key;
    }

}
