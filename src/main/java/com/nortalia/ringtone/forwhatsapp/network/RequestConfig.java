/*
 * Builds request URLs for the ringtone backend from one process-wide configuration holding the API
 * server, notification server, storage base and a language_country code. getInstance lazily builds
 * it from SettingsManager and CommonInfo, and create() replaces it outright. Inner UrlSource
 * subclasses fill one of the static format strings with String.format when getUrl runs, reading
 * the current singleton, so each format's %s count and order must match what its class passes.
 * resolveStorage chooses the base for file paths, letting override domains win over the stored
 * storage value.
 */
package com.nortalia.ringtone.forwhatsapp.network;

import android.content.Context;
import android.text.TextUtils;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.model.CommonInfo;
import com.nortalia.ringtone.forwhatsapp.model.ModelRequest;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RequestConfig implements Serializable {
    /**
     * Stateless factory; each call returns a fresh list request on page 1 for the given keyword.
     */
    class RingtoneListFactory extends RequestFactory<RingtoneListRequest> {
        RingtoneListFactory() {
        }

        public RingtoneListRequest createRingtoneList(String query) {
            return new RingtoneListRequest(query);
        }
    }

    /**
     * These argument-free formats each take exactly lc, mobileid and client in that order, which
     * UrlFormatRequest.getUrl supplies.
     */
    UrlSource createRingtoneRequest() {
        return new UrlFormatRequest(ringtoneUrlFormat);
    }

    UrlSource createCategoryRequest() {
        return new UrlFormatRequest(categoryUrlFormat);
    }

    UrlSource createTagRequest() {
        return new UrlFormatRequest(tagUrlFormat);
    }

    public UrlSource createNewsRequest() {
        return new UrlFormatRequest(newsUrlFormat);
    }

    RingtoneListFactory createRingtoneListFactory() {
        return new RingtoneListFactory();
    }

    /**
     * The param fills the id slot ahead of lc, mobileid and client, which is why searchBaseFormat
     * goes through ParamRequest rather than UrlFormatRequest.
     */
    public UrlSource createParamRequest(String param) {
        return new ParamRequest(this, searchBaseFormat, param);
    }

    public SearchFactory createSearchFactory() {
        return new SearchFactory();
    }

    public ExistsRequest createExistsRequest(String query) {
        return new ExistsRequest(query);
    }

    /**
     * Falls back to the application instance when no context was captured at construction, and
     * caches it; any exception yields null, which URL builders then pass on to
     * AppUtils.getClientInfo.
     */
    public Context getContext() {
        try {
            if (context == null) {
                context = MainApplication.getInstance();
            }
            return context;
        } catch (Exception e) {
            return null;
        }
    }

    SuggestionFactory createSuggestionFactory() {
        return new SuggestionFactory();
    }

    /**
     * Returns only the formatted path with no server prefix; while localeUrlFormat keeps its empty
     * default, String.format ignores the extra arguments and this returns an empty string.
     */
    public String getLocaleInfo() {
        return new LocaleRequest().getUrl();
    }

    // Default hosts and fallback bases stay empty: the app is pointed at its servers by its config.
    public static String tagPathFormat = "";
    public static String detailUrlFormat = "";
    public static String uploadUrlFormat = "";
    public static String countryUrl = "";

    /**
     * These are relative paths appended to getServer(). Their %s slots fill by position, so
     * reordering query parameters means reordering the String.format arguments in the matching
     * request class.
     */
    public static String tagUrlFormat = "keywords?lc=%s&mobileid=%s&client=%s";


    public static String categoryUrlFormat = "latest?lc=%s&mobileid=%s&client=%s";
    public static String newsUrlFormat = "moreapps?lc=%s&mobileid=%s&client=%s";
    public static String hotUrlFormat = "";
    public static String topUrlFormat = "";
    public static String newestUrlFormat = "";
    public static String ringtoneUrlFormat = "top?lc=%s&mobileid=%s&client=%s";


    /**
     * Four slots: id, lc, mobileid, client. searchUrlFormat below has the same shape and is filled
     * with a tag by SearchRequest.
     */
    public static String searchBaseFormat = "click?id=%s&lc=%s&mobileid=%s&client=%s";
    public static String searchUrlFormat = "download?id=%s&lc=%s&mobileid=%s&client=%s";
    public static String defaultDataUrl = "";
    public static String configUrl = "";

    /**
     * Seven slots: endpoint name ("ringtones" or "suggestion"), keyword, lc, skip, count,
     * mobileid, client.
     */
    public static String listUrlFormat = "%s?keyword=%s&lc=%s&skip=%s&count=%s&mobileid=%s&client=%s";

    /**
     * Appended to ntfServer, not the main server; ReportRequest fills first, last, reason and seen
     * with its type, id, reason and page.
     */
    public static String reportUrlFormat = "notify?lc=%s&first=%s&last=%s&reason=%s&seen=%s&mobileid=%s&client=%s";

    public static String extraUrlFormat = "";
    public static String spareUrlFormat = "";
    public static String auxUrlFormat = "";

    /**
     * Formats only the language_country code and client info, with no server prefix.
     */
    private class LocaleRequest extends UrlSource {
        private LocaleRequest() {
        }

        @Override
        public String getUrl() {
            RequestConfig instance = getInstance();
            return String.format(localeUrlFormat, instance.langCountry, AppUtils.getClientInfo(getContext()));
        }
    }

    /**
     * The reason defaults to "none"; the other fields stay null until set, and String.format
     * writes a null field as the text "null".
     */
    class ReportRequest extends UrlSource {
        private String page;
        private String reportId;
        private String reportReason;
        private String reportType;

        private ReportRequest() {
            this.reportReason = "none";
        }

        @Override
        public String getUrl() {
            RequestConfig instance = getInstance();
            // For example, type "a", id "b" and page "" give
            // notify?lc=en_US&first=a&last=b&reason=none&seen=0&... after the server base.
            return instance.ntfServer + String.format(reportUrlFormat, instance.langCountry, this.reportType, this.reportId, this.reportReason, this.page, MainApplication.deviceId, AppUtils.getClientInfo(getContext()));
        }

        public void setReportType(String reportType) {
            this.reportType = reportType;
        }

        public void setPage(String page) {
            // An empty page becomes "0"; a null page throws NullPointerException from isEmpty.
            this.page = page.isEmpty() ? "0" : page;
        }

        public void setReportId(String reportId) {
            this.reportId = reportId;
        }

        public void setReportReason(String reportReason) {
            this.reportReason = reportReason;
        }
    }

    /**
     * Fluent wrapper: each setter mutates the single ReportRequest made in the constructor and
     * returns this, so getRequest after chaining returns that same configured object.
     */
    class ReportBuilder {
        ReportRequest request = null;

        ReportBuilder() {
            this.request = new ReportRequest();
        }

        public ReportRequest getRequest() {
            return this.request;
        }

        public ReportBuilder setReportType(String reportType) {
            this.request.setReportType(reportType);
            return this;
        }

        ReportBuilder setPage(String page) {
            this.request.setPage(page);
            return this;
        }

        public ReportBuilder setReportId(String reportId) {
            this.request.setReportId(reportId);
            return this;
        }

        ReportBuilder setReportReason(String reason) {
            this.request.setReportReason(reason);
            return this;
        }
    }

    ReportBuilder createReportBuilder() {
        return new ReportBuilder();
    }

    /**
     * Only for formats with exactly three slots (lc, mobileid, client); a format with more would
     * make String.format throw MissingFormatArgumentException.
     */
    class UrlFormatRequest extends UrlSource {
        String urlFormat;

        UrlFormatRequest(String format) {
            this.urlFormat = format;
        }

        @Override
        public String getUrl() {
            // Reads the singleton, not the enclosing instance, so a request made from an older
            // config uses whatever create() last installed.
            RequestConfig instance = getInstance();
            return instance.getServer() + String.format(this.urlFormat, instance.langCountry, MainApplication.deviceId, AppUtils.getClientInfo(getContext()));
        }
    }

    class SuggestionFactory extends RequestFactory<SuggestionRequest> {
        SuggestionFactory() {
        }

        public SuggestionRequest createSuggestion(String query) {
            return new SuggestionRequest(query);
        }
    }

    /**
     * Seven slots filled in order: request type, title, singer, email, lc, mobileid, client, with
     * the model's values inserted as given.
     */
    public class FeedbackRequest extends UrlSource {
        private ModelRequest request;

        public FeedbackRequest(ModelRequest request) {
            this.request = request;
        }

        @Override
        public String getUrl() {
            RequestConfig instance = getInstance();
            return instance.getServer() + String.format(feedbackUrlFormat, this.request.getRequestType(), this.request.getTitle(), this.request.getSigler(), this.request.getEmail(), instance.langCountry, MainApplication.deviceId, AppUtils.getClientInfo(getContext()));
        }
    }

    /**
     * The status default is the literal "exits"; keyword fills text, filterValue fills email and
     * status fills type in existsUrlFormat.
     */
    public class ExistsRequest extends UrlSource {
        private String filterValue = "";
        private String keyword = "";
        private String status = "exits";

        public ExistsRequest(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public String getUrl() {
            RequestConfig instance = getInstance();
            // Reads the server field directly, which holds the same value getServer returns.
            return instance.server + String.format(existsUrlFormat, this.keyword, this.filterValue, this.status, instance.langCountry, MainApplication.deviceId, AppUtils.getClientInfo(getContext()));
        }

        public ExistsRequest setFilterValue(String value) {
            this.filterValue = value;
            return this;
        }

        public ExistsRequest setStatus(String status) {
            this.status = status;
            return this;
        }
    }

    /**
     * createTagRequest builds through the no-argument constructor, so query ends up null and
     * getUrl takes the tag route; createSearchRequest sets query, so getUrl resolves a storage
     * path instead.
     */
    public class SearchFactory extends RequestFactory<SearchRequest> {
        public SearchFactory() {
        }

        public SearchRequest createTagRequest(String tag) {
            SearchRequest request = new SearchRequest();
            request.setTag(tag);
            return request;
        }

        public SearchRequest createSearchRequest(String searchTerm) {
            return new SearchRequest(searchTerm);
        }
    }

    /**
     * Empty base that ties each factory to the UrlSource subtype it produces; it carries no shared
     * behaviour.
     */
    private abstract class RequestFactory<K extends UrlSource> {
        private RequestFactory() {
        }
    }

    /**
     * One page of ringtones for a keyword; the page starts at 1 and is turned into a skip offset
     * in getUrl.
     */
    class RingtoneListRequest extends UrlSource {
        private String keyword = "";
        private int page = 1;

        private RingtoneListRequest(String keyword) {
            this.keyword = keyword;
        }

        RingtoneListRequest setPage(int page) {
            this.page = page;
            return this;
        }

        @Override
        public String getUrl() {
            int count = 20;
            // Pages are 1-based with 20 per page: page 1 gives skip 0, page 3 gives skip 40.
            int skip = (this.page - 1) * 20;
            RequestConfig instance = getInstance();

            return instance.getServer() + String.format(listUrlFormat, "ringtones", this.keyword, instance.langCountry, String.valueOf(skip), String.valueOf(count), MainApplication.deviceId, AppUtils.getClientInfo(getContext()));
        }
    }

    public class SearchRequest extends UrlSource {
        private String query;
        private String tag;

        /**
         * query is reset to null after the "" default, so a tag-only request skips the storage
         * branch in getUrl.
         */
        SearchRequest() {
            this.query = "";
            this.tag = null;
            this.query = null;
        }

        SearchRequest(String searchTerm) {
            this.query = "";
            this.tag = null;
            this.query = searchTerm;
        }

        /**
         * A non-empty query takes precedence and is treated as a file path under the storage base,
         * passed to resolveStorage so override filters can match it. Otherwise a non-empty tag
         * builds a server URL, and with neither the result is null, which callers must handle.
         */
        @Override
        public String getUrl() {
            if (this.query != null && !this.query.isEmpty()) {
                return RequestConfig.this.resolveStorage(query) + this.query;
            }
            if (this.tag == null || this.tag.isEmpty()) {
                return null;
            }
            RequestConfig instance = getInstance();
            return instance.getServer() + String.format(searchUrlFormat, this.tag, instance.langCountry, MainApplication.deviceId, AppUtils.getClientInfo(getContext()));
        }

        SearchRequest setTag(String tag) {
            this.tag = tag;
            return this;
        }
    }

    class SuggestionRequest extends UrlSource {
        private String keyword = "";
        private int page = 1;

        private SuggestionRequest(String keyword) {
            this.keyword = keyword;
        }

        public SuggestionRequest setPage(int page) {
            this.page = page;
            return this;
        }

        /**
         * Skip is fixed at "0" and the page number lands in the count slot, e.g. page 3 produces
         * skip=0&count=3.
         */
        @Override
        public String getUrl() {
            RequestConfig instance = getInstance();
            return instance.getServer() + String.format(listUrlFormat, "suggestion", this.keyword, instance.langCountry, "0", String.valueOf(this.page), MainApplication.deviceId, AppUtils.getClientInfo(getContext()));
        }
    }

    /**
     * Six slots: text, email, type, lc, mobileid, client, filled by ExistsRequest in that order.
     */
    public static String existsUrlFormat = "report?text=%s&email=%s&type=%s&lc=%s&mobileid=%s&client=%s";
    public static String regionConfigUrl = "";
    public static String hotCategory = "";
    public static String localeUrlFormat = "";

    public static String storageFallbackUrl = "";
    private static volatile RequestConfig instance = null;

    /**
     * Double-checked lazy creation; the volatile field makes the check outside the lock safe.
     */
    public static RequestConfig getInstance() {
        if (instance == null) {
            synchronized (RequestConfig.class) {
                if (instance == null) {
                    initialize();
                }
            }
        }
        return instance;
    }

    /**
     * Language comes from the device's default locale and country from settings, e.g. "en" and
     * "US" give langCountry "en_US".
     */
    private static void initialize() {
        SettingsManager settings = SettingsManager.getInstance();
        CommonInfo info = CommonInfo.newCommonInfo(settings);
        create(info, Locale.getDefault().getLanguage(), settings.getCountry());
    }

    /**
     * Replaces the singleton unconditionally and outside the lock, so every later getUrl on any
     * request uses the new config.
     */
    public static RequestConfig create(CommonInfo commonInfo, String language, String country) {
        RequestConfig requestConfig = new RequestConfig(commonInfo, language, country);
        instance = requestConfig;
        return requestConfig;
    }

    @Override
    public String toString() {
        try {
            // Serializes the fields through Gson; if that throws, falls back to a hand-built
            // summary of server, storage, langCountry and the device id.
            return new Gson().toJson(this, new ConfigTypeToken(this).getType());
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n domain:");
            sb.append(server);
            sb.append(",\n storage: ");
            sb.append(storage);
            sb.append(",\n langCountry: ");
            sb.append(langCountry);
            sb.append(",\n ANDROID_ID: ");
            sb.append(MainApplication.deviceId);
            sb.append("\n}");
            return sb.toString();
        }
    }

    private Context context;
    /**
     * The only constructor overwrites this default with language + "_" + country.
     */
    String langCountry = "en_OT";
    /**
     * Comma-split copy of filter; it is consulted only while filter is non-empty, so tokens left
     * over from an earlier setFilter are ignored after filter is cleared.
     */
    private List<String> filterTokens = new ArrayList<>();
    private String server;
    private String ntfServer;
    private String filter = "";
    private String storage;

    public String getLangCountry() {
        return langCountry;
    }

    public FeedbackRequest createFeedbackRequest(ModelRequest request) {
        return new FeedbackRequest(request);
    }

    /**
     * For example, "cdn,static" yields tokens "cdn" and "static"; tokens are not trimmed, so "cdn,
     * static" keeps the leading space in " static".
     */
    public void setFilter(String domainFilter) {
        this.filter = domainFilter;
        if (!TextUtils.isEmpty(filter)) {
            this.filterTokens = Arrays.asList(domainFilter.split(","));
        }
    }

    /**
     * An empty filter matches every path; otherwise a path matches when it contains any token as a
     * substring.
     */
    private boolean matchesFilter(String path) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        }
        for (String token : this.filterTokens) {
            if (path.contains(token)) {
                return true;
            }
        }
        return false;
    }

    public RequestConfig setLangCountry(String langCountry) {
        this.langCountry = langCountry;
        return this;
    }

    public String getServer() {
        return server;
    }

    public RequestConfig setServer(String newServer) {
        this.server = newServer;
        return this;
    }

    /**
     * Passing "" means the nhacchuong check never fires, and domainOverride is returned only when
     * no filter is set, because an empty path contains no non-empty token.
     */
    public String getStorage() {
        return resolveStorage("");
    }

    public static String feedbackUrlFormat = "request?type=%s&title=%s&singer=%s&email=%s&lc=%s&mobileid=%s&client=%s";

    /**
     * Requires non-null server values and storage from CommonInfo; the storage path is normalized
     * to end in the ringstorage folder.
     */
    private RequestConfig(CommonInfo cm, String language, String country) {
        this.server = cm.getServer();
        this.ntfServer = cm.getServerNtf();
        langCountry = language + "_" + country;
        // For example, storage "s" with country "VN" becomes "sVN/ringstorage/" for a coordinator
        // and "s/ringstorage/" otherwise; a path already containing "/ringstorage/" is kept as is.
        String storagePath = cm.getStorage();
        // Coordinator storages get the country appended before the ringtone folder
        if (storagePath.indexOf("/ringstorage/") < 0) {
            if (cm.isCoordinator()) {
                storagePath = storagePath + country;
            }
            storagePath = storagePath + "/ringstorage/";
        }
        this.storage = storagePath;
        // May be null if the application is not yet created; getContext retries the lookup later.
        this.context = MainApplication.getInstance();
    }

    /**
     * Checks in order: paths containing "nhacchuongvn" use nhacchuongOverride, filter-matching
     * paths use domainOverride, and everything else uses the stored storage. The path must be
     * non-null. For example, with filter "cdn" and domainOverride "D", "cdn/a.mp3" resolves to "D"
     * and "x/a.mp3" to the storage base.
     */
    public String resolveStorage(String path) {
        if (path.contains("nhacchuongvn") && !TextUtils.isEmpty(nhacchuongOverride)) {
            return nhacchuongOverride;
        }
        if (!TextUtils.isEmpty(domainOverride) && matchesFilter(path)) {
            return domainOverride;
        }
        if (TextUtils.isEmpty(storage)) {
            // An empty storage is filled from the "setting_storage" preference, or
            // storageFallbackUrl when that is missing, and the result is cached in the field for
            // later calls.
            storage = SettingsManager.getInstance().getStringWithDefault("setting_storage", storageFallbackUrl);
        }
        return storage;
    }

    /**
     * Empty means no override; these are set only through the fluent setters below.
     */
    private String domainOverride = "";
    private String nhacchuongOverride = "";

    public RequestConfig setNhacchuongOverride(String domain) {
        this.nhacchuongOverride = domain;
        return this;
    }

    public RequestConfig setDomainOverride(String override) {
        this.domainOverride = override;
        return this;
    }

}
