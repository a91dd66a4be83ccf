/*
 * Starts the app process and keeps shared settings in line with remote configuration. onCreate
 * sets up the singletons and then starts a background StartupTask. That task calls
 * refreshSettings, which builds a CommonInfo from remote config or config URLs (loadCommonInfo,
 * parseCommonInfo) and applies it in syncSettings. syncSettings resolves the country, sets flags,
 * configures RequestConfig and, when needed, downloads the default ringtone list into
 * SettingsManager. Back on the main thread, the task either schedules a ten-minute switch to full
 * data or calls notifyListChanged, which reloads ringtone data while the list is visible. The
 * static methods share state through SettingsManager, RequestConfig and AppUtils, and they take
 * the class lock.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings.Secure;
import android.text.TextUtils;

import com.nortalia.ringtone.forwhatsapp.model.CommonInfo;
import com.nortalia.ringtone.forwhatsapp.model.DefaultRingtone;
import com.nortalia.ringtone.forwhatsapp.model.JsonSetting;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.model.Settings;
import com.nortalia.ringtone.forwhatsapp.analytics.AnalyticsTracker;
import com.nortalia.ringtone.forwhatsapp.analytics.SafeStarter;
import com.nortalia.ringtone.forwhatsapp.config.SettingsWriter;
import com.nortalia.ringtone.forwhatsapp.data.DataManager;
import com.nortalia.ringtone.forwhatsapp.network.ApiClient;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.service.OriginStorageManager;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.firebase.SecurityToken;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Application subclass whose static instance is set first in onCreate; loadCommonInfo reaches the
 * application context through getInstance(), so the config methods depend on that assignment.
 */
public class MainApplication extends androidx.multidex.MultiDexApplication    {

    private static MainApplication instance;

    /**
     * Overwritten in onCreate with the device's Android ID, SDK level and a suffix, so this
     * initial value holds only until then.
     */
    public static String deviceId = "08A3885D9463AE365B56C859AF40041A";
    public static String appVersion = "_2.3.5";

    /**
     * When true, loadCommonInfo and syncSettings open and close a probe file and a console writer
     * before their real work; being private, it is only set here, and this class never sets it.
     */
    private static boolean debugBuild = false;
    /**
     * Set through setListVisible; while false, syncSettings skips downloading defaults when a
     * cache already exists, notifyListChanged does nothing, and StartupTask does not reload
     * services.
     */
    private boolean listVisible = false;
    private boolean inviteShown = false;
    private boolean invitePending = false;
    private boolean fullAdsMode = false;
    private boolean backgroundEnabled = true;
    private boolean updateOnLaunch = true;

    /**
     * Language_country pairs split on commas; resolveLocaleCode takes the country part of the
     * first entry that starts with the device language.
     */
    private static final List<String> supportedLocales = Arrays.asList("ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,hu_HU,in_ID,it_IT,iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW".split(","));
    private StartupTask startupTask;

    /**
     * Marks a remote-config value as a candidate CommonInfo payload; the string must not be null.
     */
    private static boolean containsCommonInfo(String s) {
        return !s.isEmpty() && s.contains("commonInfo");
    }

    /**
     * For language "pt" the first match is "pt_BR", so "BR" is stored as the country and returned;
     * a language with no entry returns "OT" and stores nothing.
     */
    public static String resolveLocaleCode() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        for (String locale : supportedLocales) {
            if (locale.startsWith(language)) {
                String countryCode = locale.replace(language + "_", "");
                SettingsManager.getInstance().setCountry(countryCode);
                return countryCode;
            }
        }
        return "OT";
    }

    /**
     * Country lookup that falls back to the device locale when the country URL gives no usable
     * answer.
     */
    private static String resolveCountryCode(String url, String currentCountry) {
        return resolveCountry(url, currentCountry, true);
    }

    /**
     * Acts only while the current country is still "OT" and a URL is given; a known country is
     * returned untouched without any request.
     */
    private static String resolveCountry(String url, String currentCountry, boolean useLocaleFallback) {
        if ("OT".equalsIgnoreCase(currentCountry) && !url.isEmpty()) {
            try {
                String response = ApiClient.loadText(url.concat("?lang=").concat(Locale.getDefault().getLanguage()));
                if (response != null) {
                    String countryCode = response.trim().toUpperCase();
                    // Only a two-character reply is accepted: " de\n" becomes "DE" and is stored
                    // under "setting_country", while "DEU" or an empty body is ignored.
                    if (countryCode.length() == 2) {
                        SettingsManager.getInstance().put("setting_country", countryCode);
                        return countryCode;
                    }
                }
                // Without the fallback, an unusable reply leads to the final return, so the caller
                // gets "OT" back.
                if (useLocaleFallback) {
                    return resolveLocaleCode();
                }
            } catch (Exception e) {
                AppUtils.logError(e, "getCountryCode()");
            }
        }
        return currentCountry;
    }

    /**
     * Returns the cached or fetched body of a URL, or "" when it is null, blank or the call
     * throws, so callers test only isEmpty.
     */
    private static String fetchUrlContent(String url) {
        try {
            String cachedData = ApiClient.getCachedData(url);
            if (cachedData != null && !cachedData.trim().isEmpty()) {
                return cachedData;
            }
        } catch (Exception e) {
            AppUtils.logError(e, "MainApplication");
        }
        return "";
    }

    public static MainApplication getInstance() {
        return instance;
    }

    // Points the config storage URL at the EU or Asia region for countries served there
    private static String adjustRegionUrl(String country, String url) {
        String replaced;
        String region;
        // Lists are comma-wrapped so that a two-letter code matches only a whole entry. For "DE",
        // ",de," is found, and a URL containing /configstorage/ and us-west-2 becomes
        // /configstorageeu/ and eu-west-2. "US" and "OT" match neither list and leave the URL
        // unchanged.
        if (",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,".contains(country.toLowerCase())) {
            replaced = url.replace("/configstorage/", "/configstorageeu/");
            region = "eu-west-2";
        } else if (",af,am,az,bh,bd,bt,bn,kh,cx,cc,io,ge,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tj,th,tr,tm,ae,vn,tw,jp,kr,hk,cn,".contains(country.toLowerCase())) {
            replaced = url.replace("/configstorage/", "/configstorageasia/");
            region = "ap-southeast-1";
        } else {
            return url;
        }
        // The region replacement is applied after the path change; a URL without "us-west-2" only
        // gets the new path.
        return replaced.replace("us-west-2", region);
    }

    /**
     * Runs the whole refresh: builds a CommonInfo and applies it. The result is true only when
     * syncSettings stored a fresh default ringtone list.
     */
    public static boolean refreshSettings(MainApplication app) {
        return syncSettings(app, loadCommonInfo(app, null), null);
    }

    /**
     * Builds CommonInfo from the first usable of four sources, tried in order: remote config,
     * config URL, region-adjusted config URL, then remote config again. The method holds the class
     * lock that syncSettings also takes, so a load and a sync never interleave.
     */
    private static synchronized CommonInfo loadCommonInfo(MainApplication context, InputStream configInputStream) {
        synchronized (MainApplication.class) {
            // Debug builds only: probe file and console output
            FileOutputStream fOut = null;
            try {
                if (debugBuild) {
                    File file = new File("fileName");
                    fOut = new FileOutputStream(file);
                }
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                    }
                }
            } catch (Exception e2) {
                AppUtils.logError(e2, "checkBuild Error: " + e2.getMessage());
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                    }
                }
            } catch (Throwable th2) {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                    }
                }
                throw th2;
            }
            if (debugBuild) {
                OutputStreamWriter out = new OutputStreamWriter(System.out);
                try {
                    out.close();
                } catch (IOException e3) {
                } catch (Throwable th3) {
                    throw th3;
                }
            }
            // A supplied stream has its first line read and discarded, and it is then closed.
            if (configInputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(configInputStream));
                try {
                    reader.readLine();
                    try {
                        configInputStream.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "Exception");
                    }
                } catch (IOException e4) {
                    AppUtils.logError(e4, "Exception");
                    if (configInputStream != null) {
                        try {
                            configInputStream.close();
                        } catch (IOException e) {
                            AppUtils.logError(e, "Exception");
                        }
                    }
                } catch (Throwable th4) {
                    if (configInputStream != null) {
                        try {
                            configInputStream.close();
                        } catch (IOException e) {
                            AppUtils.logError(e, "Exception");
                        }
                    }
                    throw th4;
                }
            }
            SettingsManager manager = SettingsManager.getInstance();
            try {
                // Resolved without the locale fallback, so an unknown country stays "OT", which
                // adjustRegionUrl leaves unchanged.
                String countryCode = resolveCountry(RequestConfig.countryUrl, manager.getCountry(), false);
                String fetchConfig = FirebaseRemoteConfig.getInstance().getString(AppUtils.getConfigCacheFile(context.getApplicationContext(), "configs"));
                // The remote-config value is used directly only if it mentions "commonInfo" and
                // has no HTML-escaped quotes. Otherwise the config URL is tried next.
                if (!containsCommonInfo(fetchConfig) || fetchConfig.contains("&quot;")) {
                    String configData = fetchUrlContent(RequestConfig.configUrl);
                    // Config URL content is rejected if it is empty or contains "firebase". In that
                    // case the region-adjusted config URL is tried.
                    if (configData.isEmpty() || configData.contains("firebase")) {
                        String result = fetchUrlContent(adjustRegionUrl(countryCode, RequestConfig.regionConfigUrl));
                        if (!result.isEmpty()) {
                            return parseCommonInfo(result);
                        }
                        // As a last resort the remote-config value is re-read. An escaped value
                        // has its &quot; turned back into quotes, but it is used only while full
                        // data is not yet enabled.
                        fetchConfig = FirebaseRemoteConfig.getInstance().getString(AppUtils.getConfigCacheFile(getInstance().getApplicationContext(), "configs"));
                        if (fetchConfig.contains("&quot;")) {
                            // With full data already enabled, an escaped value is not used, and
                            // control falls through to the default CommonInfo at the end.
                            if (!manager.isFullDataEnabled()) {
                                return parseCommonInfo(fetchConfig.replace("&quot;", "\""));
                            }
                        } else if (!fetchConfig.isEmpty()) {
                            return parseCommonInfo(fetchConfig);
                        }
                    } else {
                        return parseCommonInfo(configData);
                    }
                } else {
                    return parseCommonInfo(fetchConfig);
                }
            } catch (Exception e5) {
                AppUtils.logError(e5, "MainApplication");
            }
            // Reached when a step throws or every source was rejected; the default is built from
            // stored settings.
            return CommonInfo.newCommonInfo(manager);
        }
    }

    /**
     * Reloads the latest, top and more-apps lists, refreshes AppUtils and restarts origin storage.
     * Its callers run it off the main thread.
     */
    private void initServices() {
        RingtoneRepository.getLatestRingtones();
        RingtoneRepository.getTopRingtones();
        RingtoneRepository.getMoreApps();
        AppUtils.refreshAll();
        OriginStorageManager.getInstance().restart();
    }

    /**
     * Applies a CommonInfo: resolves the country, sets the delay, full-data and ad-style flags,
     * and configures RequestConfig. It then downloads the default ringtone list when none is
     * cached or the list is visible, and only if the server reports a newer update. Returns true
     * only after that list, page id and update time were stored.
     */
    public static synchronized boolean syncSettings(MainApplication application, CommonInfo info, InputStream configInputStream) {
        synchronized (MainApplication.class) {
            // Debug builds only: probe file and console output
            FileOutputStream fOut = null;
            try {
                if (debugBuild) {
                    File file = new File("fileName");
                    fOut = new FileOutputStream(file);
                }
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                    }
                }
            } catch (Exception e2) {
                AppUtils.logError(e2, "checkBuild Error: " + e2.getMessage());
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                    }
                }
            } catch (Throwable th2) {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "checkBuild Close Error: " + e.getMessage());
                    }
                }
                throw th2;
            }
            if (debugBuild) {
                OutputStreamWriter out = new OutputStreamWriter(System.out);
                try {
                    out.close();
                } catch (IOException e3) {
                } catch (Throwable th3) {
                    throw th3;
                }
            }
            if (configInputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(configInputStream));
                try {
                    reader.readLine();
                    try {
                        configInputStream.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "Exception");
                    }
                } catch (IOException e4) {
                    AppUtils.logError(e4, "Exception");
                    if (configInputStream != null) {
                        try {
                            configInputStream.close();
                        } catch (IOException e) {
                            AppUtils.logError(e, "Exception");
                        }
                    }
                } catch (Throwable th4) {
                    if (configInputStream != null) {
                        try {
                            configInputStream.close();
                        } catch (IOException e) {
                            AppUtils.logError(e, "Exception");
                        }
                    }
                    throw th4;
                }
            }
            SettingsManager settings = SettingsManager.getInstance();
            // Uses the locale fallback, so an unresolved country ends as the locale's country or
            // "OT".
            String countryCode = resolveCountryCode(info.getCountryCodeURL(), settings.getCountry());
            String delayCountries = info.getDelayCountries();
            // Substring match: delay countries "DE,FR" with country "de" sets the delay. Nothing
            // in this class resets the static flag, so it stays set for the process.
            if (!delayCountries.isEmpty() && delayCountries.toLowerCase().contains(countryCode.toLowerCase())) {
                StartupTask.delayed = true;
            }
            // Full data is switched on here only for non-delayed countries when the server is
            // active; otherwise StartupTask's ten-minute timer turns it on later.
            if (!StartupTask.delayed && !settings.isFullDataEnabled() && info.isActiveServer()) {
                settings.put("getfulldata", Boolean.TRUE);
            }
            if (info.getIfbCountries().toLowerCase().contains(countryCode.toLowerCase())) {
                settings.put("STYLE_ADS_KEY", "only_admob");
            }
            // Cached values are cleared after the puts above so that getServerDomain reflects the
            // new flags.
            settings.clearCachedValues();
            info.setServer(settings.getServerDomain());
            // Published for other code that reads the current configuration.
            AppUtils.currentInfo = info;
            RequestConfig.create(info, Locale.getDefault().getLanguage(), countryCode);
            // The default is used when no update time was ever stored; the server's update time
            // must exceed the stored one for a download.
            Long storedLastUpdate = settings.getLong("setting_last_update", 1457836462781L);
            String currentPageId = settings.getStringWithDefault("defaultPageId", "0");
            Set<String> cachedData = settings.getStringSet("DEFAULT_ONLINE_CACHE_DATA");
            boolean hasNoCachedData = cachedData == null || cachedData.isEmpty();
            // With a cache present and the list hidden, this only waits one second; the check
            // below then fails and the method returns false.
            if (!hasNoCachedData && !application.listVisible) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
            }
            if (hasNoCachedData || application.listVisible) {
                // A server update time of zero forces a download every time. With 5000 stored, a
                // server value of 6000 downloads, and 4000 returns false.
                if (info.getLastUpdate() > storedLastUpdate.longValue() || info.getLastUpdate().longValue() == 0) {
                    try {
                        String response = "";
                        if (!AppUtils.isEmpty(info.getUrlDefaultInfo())) {
                            String adId = AppUtils.getAdvertisingId();
                            // The ad ID and token are appended only when an ad ID is available;
                            // otherwise the query carries no device part.
                            String deviceParam = TextUtils.isEmpty(adId) ? "" : adId.concat(SecurityToken.e(application));
                            // The query has the form "?country=DE&page=0&config=true", then the
                            // device part, then "&appid=" with the app ID.
                            response = ApiClient.getCachedData(info.getUrlDefaultInfo().concat("?country=").concat(countryCode).concat("&page=").concat(currentPageId).concat("&config=true").concat(deviceParam).concat("&appid=").concat(AppUtils.appId));
                        }
                        // Fallback sources are tried only when nothing is cached; with a cache, an
                        // empty primary reply keeps the old data and returns false.
                        if (AppUtils.isEmpty(response) && hasNoCachedData) {
                            if (info.isSupportS3Default()) {
                                response = ApiClient.getCachedData(adjustRegionUrl(countryCode, RequestConfig.defaultDataUrl));
                            } else {
                                // -1 is FirebaseRemoteConfig's success status, so the cached
                                // "default_data" value is read only after a successful fetch.
                                if (FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == -1) {
                                    response = FirebaseRemoteConfig.getInstance().getString(AppUtils.getConfigCacheFile(application.getApplicationContext(), "default_data"));
                                }
                                if (AppUtils.isEmpty(response)) {
                                    application.trackEvent("FirebaseRemoteFailed", "default_data", "1");
                                    response = ApiClient.getCachedData(adjustRegionUrl(countryCode, RequestConfig.defaultDataUrl));
                                }
                            }
                        }
                        if (AppUtils.isEmpty(response)) {
                            return false;
                        }
                        String defaultCountry = "OT";
                        Settings defaultSettings = new Settings(countryCode);
                        JsonSetting jsonSetting = new com.google.gson.Gson().fromJson(response, JsonSetting.getType());
                        boolean countryFound = false;
                        Settings countrySettings = defaultSettings;
                        // The page ID comes from whichever matching entry appears last. For
                        // country DE, [OT, DE] takes DE's page and [DE, OT] takes OT's. With
                        // country "OT", one entry fills both slots.
                        for (Settings s : jsonSetting.getServerInfo()) {
                            if (s.getCountry().equalsIgnoreCase(countryCode)) {
                                currentPageId = s.getPageId();
                                countrySettings = s;
                                countryFound = true;
                            }
                            if (s.getCountry().equalsIgnoreCase(defaultCountry)) {
                                currentPageId = s.getPageId();
                                defaultSettings = s;
                            }
                        }
                        // Uses the country's ringtones when found, else the "OT" entry's; if the
                        // chosen list is empty, the "OT" list is used. Without an "OT" entry,
                        // defaultSettings is the empty new Settings.
                        List<DefaultRingtone> ringtones = (countryFound ? countrySettings : defaultSettings).getRingtones();
                        if (ringtones.isEmpty()) {
                            ringtones = defaultSettings.getRingtones();
                        }
                        // Indices start at 1000, so three ringtones get 1000, 1001 and 1002.
                        Integer defaultIndex = 1000;
                        Set<String> cachedRingtoneData = new HashSet();
                        for (DefaultRingtone defaultRingtone : ringtones) {
                            cachedRingtoneData.add(Ringtone.newRingtone(defaultRingtone.getId(), defaultRingtone.getName(), defaultRingtone.getPath()).setIndex(defaultIndex).toString());
                            defaultIndex = Integer.valueOf(defaultIndex.intValue() + 1);
                        }
                        // The update time is stored last; an exception during parsing stores
                        // nothing, so the next run downloads again.
                        settings.setStringSet("DEFAULT_ONLINE_CACHE_DATA", cachedRingtoneData);
                        settings.put("defaultPageId", currentPageId);
                        settings.put("setting_last_update", info.getLastUpdate());
                        return true;
                    } catch (Exception e) {
                        AppUtils.logError(e, "MainApplication", "Get info error ");
                        return false;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Parses a JSON config into CommonInfo and applies its side effects; it never returns null.
     */
    public static CommonInfo parseCommonInfo(String json) {
        return parseCommonInfoJson(json, null);
    }

    /**
     * Gson parses the JSON. The result is saved through SettingsWriter, and its non-empty URLs
     * override RequestConfig's storage patterns. Any exception, including a null parse result,
     * yields a CommonInfo built from stored settings.
     */
    private static CommonInfo parseCommonInfoJson(String json, InputStream configInputStream) {
        if (configInputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(configInputStream));
            try {
                reader.readLine();
                try {
                    configInputStream.close();
                } catch (IOException e) {
                    AppUtils.logError(e, "Exception");
                }
            } catch (IOException e2) {
                AppUtils.logError(e2, "Exception");
                if (configInputStream != null) {
                    try {
                        configInputStream.close();
                    } catch (IOException e3) {
                        AppUtils.logError(e3, "Exception");
                    }
                }
            } catch (Throwable th2) {
                if (configInputStream != null) {
                    try {
                        configInputStream.close();
                    } catch (IOException e) {
                        AppUtils.logError(e, "Exception");
                    }
                }
                throw th2;
            }
        }
        try {
            JsonSetting jsonSetting = new com.google.gson.Gson().fromJson(json, JsonSetting.getType());
            CommonInfo commonInfo = jsonSetting.getCommonInfo();
            SettingsWriter.saveCommonInfo(commonInfo);
            // Empty fields keep the current RequestConfig values instead of clearing them.
            if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern())) {
                RequestConfig.localeUrlFormat = commonInfo.getOriginStoragePattern();
            }
            if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed())) {
                RequestConfig.storageFallbackUrl = commonInfo.getUrlStorageFailed();
            }
            if (!TextUtils.isEmpty(commonInfo.getDelayConfig())) {
                AppUtils.applyDelayConfig();
            }
            // Copies the remote latest app version into settings whenever remote config has one,
            // independent of the JSON.
            String version = FirebaseRemoteConfig.getInstance().getString("latest_version_app");
            if (!TextUtils.isEmpty(version)) {
                SettingsManager.getInstance().put("latest_version_app", version);
            }
            return commonInfo;
        } catch (Exception e) {
            AppUtils.logError(e, "MainApplication");
            return CommonInfo.newCommonInfo(SettingsManager.getInstance());
        }
    }

    public void setUpdateOnLaunch(boolean updateOnLaunch) {
        this.updateOnLaunch = updateOnLaunch;
    }

    public void setInviteShown(boolean inviteShown) {
        this.inviteShown = inviteShown;
    }

    public void setFullAdsMode(boolean fullAdsMode) {
        this.fullAdsMode = fullAdsMode;
    }

    /**
     * Drops AppUtils' cached info. When the list is visible, it broadcasts a list refresh and then
     * clears network caches and reloads data.
     */
    public void notifyListChanged() {
        AppUtils.cachedInfo = null;
        if (listVisible) {
            Intent intent = new Intent("UpdateListView");
            intent.putExtra("TabName", AppUtils.TabType.LISTRINGTONE.name());
            getApplicationContext().sendBroadcast(intent);
            // Cache clearing and reloading make network calls, so they run on a new thread and not
            // on the caller's.
            new Thread() {
                @Override
                public void run() {
                    ApiClient.clearCaches();
                    MainApplication.this.initServices();
                }
            }.start();
        }
    }

    public boolean getUpdateOnLaunch() {
        return this.updateOnLaunch;
    }

    public boolean getBackgroundEnabled() {
        return this.backgroundEnabled;
    }

    public boolean getInvitePending() {
        return this.invitePending;
    }

    public boolean getInviteShown() {
        return this.inviteShown;
    }

    public boolean getFullAdsMode() {
        return this.fullAdsMode;
    }

    /**
     * Runs the startup refresh off the main thread and reacts to the result on the main thread.
     */
    private static class StartupTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Shared by syncSettings; once true, it keeps syncSettings from turning on full data for
         * the rest of the process.
         */
        private static boolean delayed = false;
        /**
         * Weak, so a pending task does not keep the application alive; both callbacks stop when it
         * is gone.
         */
        private WeakReference<MainApplication> appRef;

        public StartupTask(MainApplication application) {
            this.appRef = new WeakReference(application);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            MainApplication application = this.appRef.get();
            if (application == null) {
                return Boolean.FALSE;
            }
            // On success, service reloading is left to onPostExecute through notifyListChanged.
            if (MainApplication.refreshSettings(application)) {
                return Boolean.TRUE;
            }
            // No new defaults were stored, so a visible list is reloaded directly here.
            if (application.listVisible) {
                application.initServices();
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            super.onPostExecute(loaded);
            MainApplication application = this.appRef.get();
            if (application == null) {
                return;
            }
            try {
                final SettingsManager settings = SettingsManager.getInstance();
                settings.clearCachedValues();
                // Runs on the main thread, which CountDownTimer needs for its Looper; it fires
                // after 600000 ms, and the ticks every 300000 ms do nothing.
                if (!settings.isFullDataEnabled()) {
                    // Switch to full data after ten minutes (delayed countries, inactive server)
                    new CountDownTimer(600000L, 300000L) {
                        @Override
                        public void onFinish() {
                            settings.put("getfulldata", Boolean.TRUE);
                            settings.clearCachedValues();
                            // Cached values were cleared first, so the server domain reflects the
                            // full-data flag just set.
                            RequestConfig.getInstance().setServer(settings.getServerDomain());
                            application.notifyListChanged();
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                } else if (loaded) {
                    application.notifyListChanged();
                }
            } catch (Exception e2) {
                AppUtils.logError(e2, "error on Mainapplication");
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other step, because the startup task's config loading reads the
        // context through getInstance().
        instance = this;

        Context context = getApplicationContext();

        String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        // For example, an Android ID on SDK 33 gives "<id>_sdk33_tg30".
        MainApplication.deviceId = androidId + "_sdk" + Build.VERSION.SDK_INT + "_tg30";
        ApiClient.USER_AGENT_PREFIX = "TPcom/3.0 " + context.getPackageName().replace(".", "_");
        // Must come before the startup task, since syncSettings and loadCommonInfo use
        // SettingsManager.getInstance().
        SettingsManager.create(getApplicationContext());
        AnalyticsTracker.createInstance(getApplicationContext());
        AppUtils.setup(null);
        SafeStarter.safeStart();
        SecurityToken.h(getApplicationContext());
        // The first open is recorded only on API 26 or later, and only while no positive
        // FirstOpenTime is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (SettingsManager.getInstance().getLong("FirstOpenTime", 0L) <= 0L) {
                AppUtils.markFirstOpen(getApplicationContext());
            }
        }
        startupTask = new StartupTask(this);
        // The thread-pool executor lets the task run alongside other AsyncTasks instead of queuing
        // on the serial default.
        startupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainApplication.deviceId);
        // Runs on the main thread while the startup task may still be working.
        DataManager.unzipIfMissing(getApplicationContext());
    }

    /**
     * Forwards to trackEventDetail with a null category.
     */
    public synchronized void trackEvent(String action, String label, String value) {
        trackEventDetail(null, action, label, value);
    }

    public synchronized void trackEventDetail(String category, String action, String label, String value) {
    }

    public synchronized void trackScreen(String screenName) {
    }

    /**
     * Broadcasts a request for the detail screen to close, tagged with this class as sender.
     */
    public void sendCloseDetailBroadcast() {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", "MainApplication");
        getApplicationContext().sendBroadcast(intent);
    }

    public void setListVisible(boolean listVisible) {
        this.listVisible = listVisible;
    }

    public void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    public void setInvitePending(boolean invitePending) {
        this.invitePending = invitePending;
    }
}
