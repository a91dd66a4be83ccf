// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (not served): -1 is a successful
// last fetch.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    int getLastFetchStatus();
}
