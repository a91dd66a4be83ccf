package com.nortalia.ringtone.forwhatsapp.network;

/**
 * The abstract Url source.
 */
public abstract class UrlSource {
    /**
     * Gets url.
     *
     * @return the url
     */
    public abstract String getUrl();

    @Override
    public String toString() {
        // Printing a source gives its URL.
        return getUrl();
    }
}
