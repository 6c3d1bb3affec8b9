/*
 * Stand-in for Firebase Remote Config (not served here, and no config server is reachable): the values
 * are the app's in-app defaults, read from the defaults XML given to setDefaultsAsync; a fetch
 * completes at once and activates them.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private static Object app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    /** One instance per application, as the real one is per app install: a new one starts with no values. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null || app != ActivityThread.currentApplication()) {
            instance = new FirebaseRemoteConfig();
            app = ActivityThread.currentApplication();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads a {@code <defaultsMap>} of {@code <entry><key/><value/></entry>} from res/xml. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) { key = null; value = null; }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) defaults.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /** Defaults become active only for keys that hold no value yet (a test's setTestValue stays). */
    public Task<Boolean> activate() {
        boolean changed = !active.keySet().containsAll(defaults.keySet());
        defaults.forEach(active::putIfAbsent);
        return Tasks.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        return activate();
    }

    /** Test hook: a value as if fetched from the server and activated. */
    public void setTestValue(String key, String value) {
        active.put(key, value);
    }

    public String getString(String key) {
        String v = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return v == null ? "" : v;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        String v = getString(key);
        return v.equalsIgnoreCase("true") || v.equals("1");
    }
}
