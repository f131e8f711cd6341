// Stand-in for Firebase Crashlytics (crash-reporting service): not the real library. It reports
// nothing; it only remembers whether collection was switched on.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile Boolean collectionEnabled;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCrashlyticsCollectionEnabled(Boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Stand-in only: the last value set, or null if none was. */
    public Boolean getCollectionEnabled() {
        return collectionEnabled;
    }
}
