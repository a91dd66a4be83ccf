/*
 * UrlFormatRequest variant that fills the first slot with one extra argument, ahead of lc,
 * mobileid and client, for formats such as searchBaseFormat. Server and language come from the
 * current singleton, while the context comes from the creating config.
 */
package com.nortalia.ringtone.forwhatsapp.network;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.MainApplication;

class ParamRequest extends RequestConfig.UrlFormatRequest {

    @Override
    public String getUrl() {
        RequestConfig instance = RequestConfig.getInstance();
        return instance.getServer() + String.format(urlFormat, this.argument, instance.langCountry, MainApplication.deviceId, AppUtils.getClientInfo(this.outer.getContext()));
    }

    final String argument;

    final RequestConfig outer;

    ParamRequest(RequestConfig config, String format, String param) {
        // Qualified super call: UrlFormatRequest is an inner class, so it needs an enclosing
        // RequestConfig, supplied here.
        config.super(format);
        this.outer = config;
        this.argument = param;
    }
}
