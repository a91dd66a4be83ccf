package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

 /**
  * Report backed by one or more files on disk; the first file names and locates the report, and
  * removal deletes every file in the array.
  */
 class z implements o0 {
    private final File[] a_4;
    private final Map<String, String> b;
    private final String c;

    public z(String identifier, File[] files) {
        this.a_4 = files;
        this.b = new HashMap<>(p0.g_3);
        this.c = identifier;
    }

    @Override 
    public Map<String, String> a() {
        // Callers get a read-only view, so the copied headers cannot be changed through it.
        return Collections.unmodifiableMap(this.b);
    }

    @Override 
    public File[] b() {
        return this.a_4;
    }

    @Override 
    public String c() {
        // Assumes a non-empty array; an empty one throws ArrayIndexOutOfBoundsException here and
        // in f().
        return this.a_4[0].getName();
    }

    @Override 
    public String d() {
        return this.c;
    }

    @Override 
    public o0.a e() {
        return o0.a.JAVA;
    }

    @Override 
    public File f() {
        return this.a_4[0];
    }

    @Override 
    public void remove() {
        for (File file : this.a_4) {
            g.a.a.a.c_2.p().j("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }
    }
}
