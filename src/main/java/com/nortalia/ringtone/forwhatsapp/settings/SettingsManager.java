/*
 * Reads and writes app settings through one private SharedPreferences file, using a lazily created
 * singleton bound to the application context. Several flags and strings are read from preferences
 * once and cached in nullable fields, so later writes are not seen until clearCachedValues resets
 * some of them or create builds a new instance. Writes go through put, which commits
 * synchronously. The country from getCountry also drives getServerDomain, which picks a REST base
 * URL from a stored server list by country, then by region, and otherwise falls back to a stored
 * domain.
 */
package com.nortalia.ringtone.forwhatsapp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsManager {
    /**
     * Used as reward_count when that preference was never stored. At 0, shouldShowRewardAds always
     * returns true.
     */
    public static int defaultRewardCount = 0;
    private static SettingsManager instance;
    private boolean adsStyleFlag = false;
    private String adsStyle = null;
    /**
     * "OT" acts as a marker for an unresolved country: getCountry reloads it from preferences
     * while it still equals "OT".
     */
    private String country = "OT";
    private String email = "";
    /**
     * A null value in this field and the Boolean fields below means the value has not been loaded
     * from preferences yet.
     */
    private Boolean fullData = null;
    private Boolean logPlay;
    private Boolean playHandler = null;
    private SharedPreferences prefs;
    private Boolean supportAdaptiveBanner = null;
    private Boolean supportInter = null;
    private Boolean supportNative = null;

    private SettingsManager(Context context) {
        this.prefs = context.getSharedPreferences("whatsappringv4_dev3_pref", Context.MODE_PRIVATE);
    }

    /**
     * Returns null while MainApplication has no instance, and getServerBaseUrl dereferences the
     * result without a check.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = create(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    // Server list is stored as "KEY:host;KEY:host", keyed by country code or region name
    private String getServerBaseUrl() {
        String serverString = getStringWithDefault("ha_servers_key", null);
        if (TextUtils.isEmpty(serverString)) {
            return null;
        }
        String[] servers = serverString.split(";");
        if (servers.length == 0) {
            return null;
        }
        Map<String, String> serverMap = new HashMap<>();
        for (String server : servers) {
            // Only the first two colon-separated parts are kept, so "EU:h:8080" maps EU to "h".
            // When a key appears twice, the later entry wins.
            String[] parts = server.split(":");
            if (parts.length < 2) {
                continue;
            }
            serverMap.put(parts[0], parts[1]);
        }
        String country = SettingsManager.getInstance().getCountry();
        String result = serverMap.get(country.toUpperCase());
        if (!TextUtils.isEmpty(result)) {
            return "https://" + result + "/ringtonegz/rest/";
        }
        ServerRegion serverRegion;
        String euCountry = ",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,"
                + "md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,";
        // Regions are tried in the order EU, AS, EA. A country in none of them keeps the null
        // result from the direct lookup, and the method returns null.
        if (euCountry.contains(country.toLowerCase())) {
            serverRegion = ServerRegion.EU;
            result = serverMap.get(serverRegion.name());
        } else {
            String asCountry = ",af,am,az,bh,bd,bt,bn,kh,cx,cc,io,ge,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,"
                    + "ps,ph,qa,sa,sg,lk,sy,tj,th,tr,tm,ae,vn,";
            if (asCountry.contains(country.toLowerCase())) {
                serverRegion = ServerRegion.AS;
                result = serverMap.get(serverRegion.name());
            } else if (",tw,jp,kr,hk,cn,".contains(country.toLowerCase())) {
                serverRegion = ServerRegion.EA;
                result = serverMap.get(serverRegion.name());
            }
        }
        if (!TextUtils.isEmpty(result)) {
            return "https://" + result + "/ringtonegz/rest/";
        }
        return null;
    }

    /**
     * Replaces any existing singleton without a check, which drops every cached value in it.
     */
    public static SettingsManager create(Context context) {
        instance = new SettingsManager(context);
        return instance;
    }

    public void setBoolean(String key, Boolean value) {
        put(key, value);
    }

    public SettingsManager setStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).commit();
        return this;
    }

    /**
     * A null value removes the key. Types other than those listed write nothing, but commit still
     * runs. commit writes synchronously, so it blocks the calling thread.
     */
    public SettingsManager put(String key, Object value) {
        SharedPreferences.Editor editor = edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            editor.putString(key, String.valueOf(value));
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        }
        editor.commit();
        return this;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        // A blank email is not saved. A saved email is trimmed, but the cached field keeps the
        // untrimmed text.
        if (!TextUtils.isEmpty(email)) {
            put("user_email_key", email.trim());
        }
        this.email = email;
    }

    /**
     * The count stops at reward_count plus one. With reward_count 2, calls move it 0→1→2→3 and
     * then leave it at 3.
     */
    public void incrementRewardAdsCount() {
        int rewardCount = getInt("reward_count", defaultRewardCount);
        int showCount = getInt("showRewardAdsCount", 0);
        if (showCount <= rewardCount) {
            put("showRewardAdsCount", showCount + 1);
        }
    }

    public boolean shouldShowRewardAds() {
        int rewardCount = getInt("reward_count", defaultRewardCount);
        int showCount = getInt("showRewardAdsCount", 0);
        // With reward_count 2, this is true only while the count equals 2, so an increment to 3
        // turns it off. A negative reward_count always gives false.
        if (rewardCount == 0 || (rewardCount > 0 && showCount == rewardCount)) {
            return true;
        }
        return false;
    }

    /**
     * Only these three caches are reset; logPlay, playHandler, supportNative and
     * supportAdaptiveBanner keep their first loaded values.
     */
    public void clearCachedValues() {
        this.supportInter = null;
        this.fullData = null;
        this.adsStyle = null;
    }

    public SharedPreferences.Editor edit() {
        return this.prefs.edit();
    }

    public synchronized String getAdsStyle() {
        if (this.adsStyle == null) {
            this.adsStyle = getStringWithDefault("STYLE_ADS_KEY", "admob_validate");
        }
        return this.adsStyle;
    }

    public boolean getBoolean(String key) {
        return getBooleanWithDefault(key, false);
    }

    public boolean getBooleanWithDefault(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    public synchronized String getCountry() {
        if ("OT".equalsIgnoreCase(this.country)) {
            // setCountry only changes memory. If preferences hold "OT" or the locale code resolves
            // to "OT", this lookup runs on every call.
            this.country = getStringWithDefault("setting_country", MainApplication.resolveLocaleCode());
        }
        return this.country;
    }

    public synchronized String getEmail() {
        if (TextUtils.isEmpty(this.email)) {
            this.email = getStringWithDefault("user_email_key", "");
        }
        return this.email;
    }

    public int getInt(String key, int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    /**
     * defValue is unboxed, so passing null throws a NullPointerException.
     */
    public long getLong(String key, Long defValue) {
        return this.prefs.getLong(key, defValue.longValue());
    }

    /**
     * Without full data the fixed RequestConfig.tagPathFormat is used. Otherwise the region URL is
     * used, falling back to the stored "setting_domain".
     */
    public String getServerDomain() {
        if (!isFullDataEnabled()) {
            return RequestConfig.tagPathFormat;
        }
        String serverByRegion = getServerBaseUrl();
        if (TextUtils.isEmpty(serverByRegion)) {
            return getStringWithDefault("setting_domain", RequestConfig.tagPathFormat);
        }
        AppUtils.logMessage(">>>>>>>>>serverByRegion: " + serverByRegion);
        return serverByRegion;
    }

    public SharedPreferences getPreferences() {
        return this.prefs;
    }

    public String getString(String key) {
        return getStringWithDefault(key, "");
    }

    public String getStringWithDefault(String key, String defValue) {
        return this.prefs.getString(key, defValue);
    }

    public Set<String> getStringSet(String key) {
        return getStringSetWithDefault(key, new HashSet());
    }

    /**
     * Wrapping the result in a new HashSet gives callers a set they can change without touching
     * the one held by preferences.
     */
    public Set<String> getStringSetWithDefault(String key, Set<String> defValue) {
        return new HashSet(this.prefs.getStringSet(key, defValue));
    }

    public boolean isFullDataEnabled() {
        if (this.fullData == null) {
            this.fullData = Boolean.valueOf(getBoolean("getfulldata"));
        }
        return this.fullData.booleanValue();
    }

    public synchronized boolean isLogPlayEnabled() {
        if (this.logPlay == null) {
            this.logPlay = Boolean.valueOf(getBoolean("log_play"));
        }
        return this.logPlay.booleanValue();
    }

    public boolean isPlayHandlerEnabled() {
        if (this.playHandler == null) {
            this.playHandler = Boolean.valueOf(getBooleanWithDefault("play_handler", true));
        }
        return this.playHandler.booleanValue();
    }

    // In "random" style the flag alternates on every call
    public boolean isAdsStyleEnabled() {
        if (getAdsStyle().equals("random")) {
            this.adsStyleFlag = !this.adsStyleFlag;
        } else {
            boolean enabled = true;
            if (!this.adsStyle.equals("admob_validate")) {
                if (!this.adsStyle.equals("only_admob")) {
                    enabled = false;
                }
            }
            this.adsStyleFlag = enabled;
        }
        return this.adsStyleFlag;
    }

    public boolean isAdaptiveBannerSupported() {
        if (this.supportAdaptiveBanner == null) {
            this.supportAdaptiveBanner = Boolean.valueOf(getBoolean("support_adaptive_banner"));
        }
        return this.supportAdaptiveBanner.booleanValue();
    }

    /**
     * Not cached, so a change to "openAd" takes effect on the next call.
     */
    public boolean isAppOpenAdsSupported() {
        return getBooleanWithDefault("openAd", true);
    }

    public boolean isInterSupported() {
        if (this.supportInter == null) {
            this.supportInter = Boolean.valueOf(getBoolean("supportInter"));
        }
        return this.supportInter.booleanValue();
    }

    public boolean isNativeSupported() {
        if (this.supportNative == null) {
            this.supportNative = Boolean.valueOf(getBoolean("supportNative"));
        }
        return this.supportNative.booleanValue();
    }

    /**
     * These constant names double as the keys looked up in the stored server list.
     */
    enum ServerRegion {
        EU,
        AS,
        EA
    }
}
