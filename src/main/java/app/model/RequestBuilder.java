/*
 * Fluent holder for an activity, key, path and tag, each set through a setter that returns the
 * same instance so calls can be chained. Title and text colors have getters only and stay at
 * UNSET. getContext returns the stored activity typed as Context, so it is null until setActivity
 * is called.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class RequestBuilder {

    /**
     * Sentinel for "no value yet"; titleColor and textColor start here and no shown setter
     * changes them.
     */
    public static int UNSET = -10000;
    private Activity activity;
    private String key;
    private String path;
    private String tag;

    private int titleColor = UNSET;
    /**
     * Copies titleColor at construction, so both start equal to UNSET.
     */
    private int textColor = titleColor;

    private RequestBuilder() {
    }

    /**
     * The constructor is private, so create is the only way to get an instance.
     */
    public static RequestBuilder create() {
        return new RequestBuilder();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns the same object as getActivity, only typed as Context.
     */
    public Context getContext() {
        return this.activity;
    }

    public RequestBuilder setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public String getKey() {
        return key;
    }

    public RequestBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public RequestBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * The preferences argument is ignored, and returning this keeps a call chain valid.
     */
    public RequestBuilder withPreferences(SharedPreferences pref) {
        // Note; Not Implemented
        return this;
    }

    public String getPath() {
        return path;
    }

    public RequestBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

}
