/*
 * Wraps an identifier and an array of report files behind the o0 interface. The first file in the
 * array is the primary file and supplies the report name. Headers start as a copy of p0.g_3 and
 * are handed out read-only. remove logs and deletes every file in the array.
 */
package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

 class z implements o0 {
    private final File[] files;
    private final Map<String, String> headers;
    private final String identifier;

    public z(String identifier, File[] files) {
        this.files = files;
        this.headers = new HashMap<>(p0.g_3);
        this.identifier = identifier;
    }

    @Override 
    public Map<String, String> a() {
        return Collections.unmodifiableMap(this.headers);
    }

    @Override 
    public File[] b() {
        return this.files;
    }

    @Override 
    public String c() {
        // Indexes the first element, so this and f() throw ArrayIndexOutOfBoundsException when the
        // array is empty.
        return this.files[0].getName();
    }

    @Override 
    public String d() {
        return this.identifier;
    }

    @Override 
    public o0.a e() {
        return o0.a.JAVA;
    }

    @Override 
    public File f() {
        return this.files[0];
    }

    @Override 
    public void remove() {
        for (File file : this.files) {
            g.a.a.a.c_2.p().j("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }
    }
}
