/*
 * Persists the app's settings and cached server data in one SharedPreferences file named
 * "ship_preference", with a lazily created shared instance handed out by get(). Value objects are
 * stored as Gson JSON strings (ActivityVo uses its own getJson/JSONObject form), and their getters
 * turn missing or unparsable data into null or an empty list. Each setter opens an editor and
 * calls commit(), so the write is synchronous. The allowed-app set is different: it is loaded into
 * memory once by the constructor, edited there, and written back only when saveAllowApp() or
 * addCommonAllowApp() runs. Location choice works in a fixed order: initSavedLocation matches the
 * stored id against a fresh list, then saveCurrentLocation writes the chosen id and name back.
 */
package com.mivenia.xspeed.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivenia.xspeed.utils.LogUtil;
import com.mivenia.xspeed.utils.SmartRouteUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class Config {
    private static final String GATEWAY_TEST = "203.0.113.10:8888";
    private static final String GATEWAY_2 = "www.gw2.example";
    private static final String GATEWAY_3 = "www.gw3.example";
    private static final String GATEWAY_4 = "www.gw4.example";
    private static final String GATEWAY_5 = "www.gw5.example";
    private static final String CHANNEL_TEST = "apptest";
    private static final String GATEWAY_6 = "www.gw6.example";

    private static final int SAVED_GATEWAY_SIZE = 5;

    public static final String I_USERNAME = "I_USERNAME";
    private static final String KEY_USERNAME = "KEY_USERNAME";
    private static final String KEY_CHANNEL = "KEY_CHANNEL";
    private static final String KEY_ALIAS = "KEY_ALIAS";
    private static final String KEY_VERSION = "KEY_VERSION";
    private static final String KEY_USERVO = "KEY_USERVO";
    private static final String KEY_NOTICEVO_LIST = "KEY_NOTICEVO_LIST";
    private static final String KEY_SS_CHECK = "KEY_SS_CHECK";
    private static final String KEY_LOCATION_LIST = "KEY_LOCATION_LIST";
    private static final String KEY_PAY_CONFIG_LIST = "KEY_PAY_CONFIG_LIST";
    private static final String KEY_CURRENT_LANGUAGE = "KEY_CURRENT_LANGUAGE";
    private static final String KEY_CURRENT_LOCATION = "KEY_CURRENT_LOCATION";
    private static final String KEY_CURRENT_LOCATION_NAME = "KEY_CURRENT_LOCATION_NAME";
    private static final String KEY_SHOW_PURCHASE = "KEY_SHOW_PURCHASE";
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    private static final String KEY_FAKE_MODE = "KEY_FAKE_MODE";
    private static final String KEY_API_ROOT = "KEY_API_ROOT";
    private static final String KEY_GEO = "KEY_GEO";
    private static final String KEY_RUN_COUNT = "KEY_RUN_COUNT";
    private static final String KEY_TEMP_ORDER_ID = "KEY_TEMP_ORDER_ID";
    private static final String KEY_ALLOW_INIT = "KEY_ALLOW_INIT";
    private static final String KEY_ALLOW_APPS = "KEY_ALLOW_APPS";
    private static final String KEY_ALLOW_ALL = "KEY_ALLOW_ALL";
    private static final String KEY_PRODUCT_LIST = "KEY_PRODUCT_LIST";
    private static final String KEY_BATTERY_SAVE_SKIP = "KEY_BATTERY_SAVE_SKIP";
    private static final String KEY_HUA_WEI_ALERT_SKIP = "KEY_HUA_WEI_ALERT_SKIP";
    private static final String KEY_PAY_FROM_ALIPAY = "KEY_PAY_FROM_ALIPAY";
    private static final String KEY_PAY_FROM_WX = "KEY_PAY_FROM_WX";
    private static final String KEY_SS_APK = "KEY_SS_CHECK";
    private static final String KEY_TS_ENABLE = "KEY_TS_ENABLE";
    private static final String KEY_TS_UPDATE_TIME = "KEY_TS_UPDATE_TIME_";
    private static final String KEY_SHARE = "KEY_SHARE";

    private static final String KEY_API_GATEWAY = "KEY_API_GATEWAY";
    private static final String KEY_ACTIVITY = "KEY_ACTIVITY";

    /**
     * In-memory flag only; it is never written to preferences, so it resets whenever a new Config
     * is built.
     */
    private boolean splashFlag;

    private static Config config;
    private Context context;
    private SharedPreferences pref;


    /**
     * Synchronized so that add, remove and contains can run from different threads, but iterating
     * it elsewhere still needs outside locking.
     */
    private Set<String> allowApps = Collections.synchronizedSet(new HashSet<>());


    /**
     * Captured once when the instance is built, so later changes to the default locale are not
     * seen unless setSystemCurrentLocal is called.
     */
    private Locale systemCurrentLocal = Locale.getDefault();



    /**
     * Lazily creates the shared instance on the first call under the class lock; the Context
     * passed on later calls is ignored.
     */
    public static synchronized Config get(Context context) {
        if (config == null) {
            config = new Config(context);
        }
        return config;
    }

    public boolean getSplashFlag() {
        return splashFlag;
    }

    public void setSplashFlag(boolean splashFlag) {
        this.splashFlag = splashFlag;
    }



    /**
     * Reads, increments and commits the counter, returning the new value: the first call on a
     * fresh install stores and returns 1.
     */
    public int addRunCount() {
        int runCount = pref.getInt(KEY_RUN_COUNT, 0);
        runCount++;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_RUN_COUNT, runCount);
        editor.commit();
        return runCount;
    }


    /**
     * Loads the allowed-app set from its "@@"-joined string right away, so containAllowApp works
     * without a separate load step.
     */
    public Config(Context context) {
        this.context = context;
        pref = context.getSharedPreferences("ship_preference", Context.MODE_MULTI_PROCESS);
        allowApps.addAll(stringToSet(pref.getString(KEY_ALLOW_APPS, "")));
    }




    /**
     * Besides the JSON blob, copies the username and channel into their own keys; an empty or null
     * channel is skipped so it never overwrites a stored one, whereas a null username is written
     * as is.
     */
    public void setUserVo(UserVo uservo) {
        if (uservo != null) {
            Editor editor = pref.edit();
            editor.putString(KEY_USERVO, (new Gson()).toJson(uservo));
            editor.commit();
            this.setUsername(uservo.getUsername());
            String channel = uservo.getChannel();
            if (channel != null && channel.length() > 0)
                this.setChannel(channel);
        }
    }


    public void setNoticeVos(List<NoticeVo> noticeVos) {
        if (noticeVos != null) {
            Editor editor = pref.edit();
            editor.putString(KEY_NOTICEVO_LIST, (new Gson()).toJson(noticeVos));
            editor.commit();
        }
    }

    /**
     * Returns null both when nothing is stored and when the JSON fails to parse; callers must
     * handle null, unlike the location and product getters.
     */
    public List<NoticeVo> getNoticeVos() {
        String data = pref.getString(KEY_NOTICEVO_LIST, null);
        if (data != null) {
            try {
                Type type = new TypeToken<List<NoticeVo>>() {
                }.getType();
                return new Gson().fromJson(data, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setShareVo(ShareVo shareVo) {
        if (shareVo != null) {
            Editor editor = pref.edit();
            editor.putString(KEY_SHARE, (new Gson()).toJson(shareVo));
            editor.commit();
        }
    }

    public ShareVo getShareVo() {
        String data = pref.getString(KEY_SHARE, null);
        if (data != null) {
            try {
                return new Gson().fromJson(data, ShareVo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void removeUserVo() {
        Editor editor = pref.edit();
        editor.remove(KEY_USERVO);
        editor.commit();
    }

    /**
     * A null argument deletes the stored entry instead of leaving the old one in place.
     */
    public void setActivityVo(ActivityVo activityVo) {
        Editor editor = pref.edit();
        if (activityVo != null) {
            editor.putString(KEY_ACTIVITY, activityVo.getJson());
        } else {
            editor.remove(KEY_ACTIVITY);
        }
        editor.commit();
    }

    public ActivityVo getActivityVo() {
        String data = pref.getString(KEY_ACTIVITY, null);
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                return new ActivityVo(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public UserVo getUserVo() {
        String data = pref.getString(KEY_USERVO, null);
        if (data != null) {
            try {
                return new Gson().fromJson(data, UserVo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setUsername(String username) {
        Editor editor = pref.edit();
        editor.putString(KEY_USERNAME, username);
        editor.commit();
    }

    public String getUsername() {
        return pref.getString(KEY_USERNAME, null);
    }

    public void setChannel(String channel) {
        Editor editor = pref.edit();
        editor.putString(KEY_CHANNEL, channel);
        editor.commit();
    }

    public String getChannel() {
        return pref.getString(KEY_CHANNEL, "");
    }

    public void setAlias(String alias) {
        Editor editor = pref.edit();
        editor.putString(KEY_ALIAS, alias);
        editor.commit();
    }

    public String getAlias() {
        return pref.getString(KEY_ALIAS, "");
    }

    /**
     * An empty list is ignored so the previously stored list survives; the list must not be null
     * because size() is called on it.
     */
    public void setLocationList(List<LocationVo> locations) {
        if (locations.size() > 0) {
            Editor editor = pref.edit();
            LogUtil.d(new Gson().toJson(locations));
            editor.putString(KEY_LOCATION_LIST, (new Gson()).toJson(locations));
            editor.commit();
        }
    }

    /**
     * Falls back to a new empty list when nothing is stored or parsing fails.
     */
    public List<LocationVo> getLocationList() {
        String data = pref.getString(KEY_LOCATION_LIST, null);
        if (data != null) {
            try {
                Type type = new TypeToken<List<LocationVo>>() {
                }.getType();
                return new Gson().fromJson(data, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<LocationVo>();
    }

    public void setProductList(List<ProductVo> products) {
        if (products.size() > 0) {
            Editor editor = pref.edit();
            editor.putString(KEY_PRODUCT_LIST, (new Gson()).toJson(products));
            editor.commit();
        }
    }

    public List<ProductVo> getProductList() {
        String data = pref.getString(KEY_PRODUCT_LIST, null);
        if (data != null) {
            try {
                Type type = new TypeToken<List<ProductVo>>() {
                }.getType();
                return new Gson().fromJson(data, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<ProductVo>();
    }


    /**
     * Unlike the location and product setters, this writes even an empty list, replacing whatever
     * was stored.
     */
    public void setPayConfigList(List<PayConfigVo> configList) {
        Editor editor = pref.edit();
        editor.putString(KEY_PAY_CONFIG_LIST, (new Gson()).toJson(configList));
        editor.commit();
    }

    public Collection<PayConfigVo> getPayConfigList() {
        String data = pref.getString(KEY_PAY_CONFIG_LIST, null);
        if (data != null) {
            try {
                Type type = new TypeToken<List<PayConfigVo>>() {
                }.getType();
                return new Gson().fromJson(data, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<PayConfigVo>();
    }


    public String getCurrentLanguage() {
        // When nothing has been stored, the fixed default string shown here is returned, so
        // callers must treat that value as "not chosen".
        return pref.getString(KEY_CURRENT_LANGUAGE, "自动");
    }

    public void setCurrentLanguage(String currentLanguage) {
        Editor editor = pref.edit();
        editor.putString(KEY_CURRENT_LANGUAGE, currentLanguage);
        editor.commit();
    }

    public Locale getSystemCurrentLocal() {
        return systemCurrentLocal;
    }

    public void setSystemCurrentLocal(Locale systemCurrentLocal) {
        this.systemCurrentLocal = systemCurrentLocal;
    }



    public String getCurrentLocation() {
        return pref.getString(KEY_CURRENT_LOCATION, null);
    }

    public String getCurrentLocationName() {
        return pref.getString(KEY_CURRENT_LOCATION_NAME, null);
    }

    /**
     * Builds a probe LocationVo carrying only the stored id, so the lookup depends on
     * LocationVo.equals matching on id. If no match is found, the first entry is used; an empty
     * list yields null and leaves the stored location untouched. A chosen entry is always written
     * back through saveCurrentLocation.
     */
    public LocationVo initSavedLocation(List<LocationVo> locationVoList) {
        String currentLocationId = config.getCurrentLocation();
        LocationVo resultLocationVo = null;

        LocationVo compareVo = new LocationVo();
        compareVo.setId(currentLocationId);

        if (locationVoList.contains(compareVo)) {
            int index = locationVoList.indexOf(compareVo);
            resultLocationVo = locationVoList.get(index);
        } else if (locationVoList.size() > 0) {
            resultLocationVo = locationVoList.get(0);
        }

        if (resultLocationVo != null)
            saveCurrentLocation(resultLocationVo);

        return resultLocationVo;
    }

    public void saveCurrentLocation(LocationVo location) {
        if (location == null)
            return;
        config.setCurrentLocation(location.getId(), location.getName());
    }

    public void setCurrentLocation(String currentLocation, String currentLocationName) {
        Editor editor = pref.edit();
        editor.putString(KEY_CURRENT_LOCATION, currentLocation);
        editor.putString(KEY_CURRENT_LOCATION_NAME, currentLocationName);
        editor.commit();
    }


    /**
     * Resolves the id once and caches it, so later calls return the same value. The order is:
     * unique ID, then OAID when supported and non-empty, then the pseudo ID. The result is stored
     * even if it is empty, and an empty stored string is returned as is on later calls because
     * only null triggers the lookup.
     */
    public String getRandomDeviceId() {
        String deviceId = pref.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = DeviceID.getUniqueID(context);
            if (TextUtils.isEmpty(deviceId)) {
                if (DeviceID.supportedOAID(context)) {
                    deviceId = DeviceID.getOAID();
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = DeviceID.getPseudoID();
                    }
                } else {
                    deviceId = DeviceID.getPseudoID();
                }
            }

            Editor editor = pref.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.commit();
        }

        return deviceId;
    }

    public boolean isFakeMode() {
        return pref.getBoolean(KEY_FAKE_MODE, false);
    }


    public String getGateWayApi() {
        return pref.getString(KEY_API_ROOT, "");
    }


    public void saveGateWayApi(String value) {
        Editor editor = pref.edit();
        editor.putString(KEY_API_ROOT, value);
        editor.commit();
    }


    /**
     * Changes the in-memory set only; call saveAllowApp to persist.
     */
    public void addAllowApp(String app) {
        allowApps.add(app);
    }

    public void removeAllowApp(String app) {
        allowApps.remove(app);
    }

    public boolean containAllowApp(String app) {
        return allowApps.contains(app);
    }

    /**
     * Serializes the whole current set, so removals made through removeAllowApp are persisted here
     * too.
     */
    public void saveAllowApp() {
        Editor editor = pref.edit();
        editor.putString(KEY_ALLOW_APPS, setToString(allowApps));
        editor.commit();
    }

    public void setAllowAllApp(boolean isOn) {
        Editor editor = pref.edit();
        editor.putBoolean(KEY_ALLOW_ALL, isOn);
        editor.commit();
    }

    /**
     * Merges the common app set into the existing set without removing anything, then persists
     * immediately.
     */
    public void addCommonAllowApp() {
        Set<String> apps = SmartRouteUtil.getCommonAppSet();
        for (String app : apps) {
            allowApps.add(app);
        }
        saveAllowApp();
    }

    public boolean isAllowAllApp() {
        // Defaults to true, so with no stored choice every app counts as allowed.
        return pref.getBoolean(KEY_ALLOW_ALL, true);
    }

    /**
     * Returns the live synchronized set, not a copy; changes made by callers affect this instance
     * and are persisted on the next save.
     */
    public Set<String> getAllowAppSet() {
        return allowApps;
    }

    // Allowed apps are stored as a single string joined with "@@"
    private Set<String> stringToSet(String appStr) {
        // Empty pieces are dropped, so "" gives an empty set and "a@@@@b" gives {a, b}; a null
        // input also gives an empty set.
        Set<String> apps = new HashSet<String>();
        if (appStr != null) {
            String[] appArray = appStr.split("@@");
            for (String app : appArray) {
                if (app.length() > 0) {
                    apps.add(app);
                }
            }
        }
        return apps;
    }

    private String setToString(Set<String> apps) {
        StringBuilder sb = new StringBuilder("");
        for (String app : apps) {
            if (sb.length() > 0) {
                sb.append("@@");
            }
            sb.append(app);
        }
        return sb.toString();
    }


    /**
     * Defaults to false, and the setter below can only turn it on.
     */
    public boolean isAllowAppInit() {
        return pref.getBoolean(KEY_ALLOW_INIT, false);
    }


    public void setAllowAppInit() {
        Editor editor = pref.edit();
        editor.putBoolean(KEY_ALLOW_INIT, true);
        editor.commit();
    }

    public void setKeyBatterySaveSkip(boolean skip) {
        Editor editor = pref.edit();
        editor.putBoolean(KEY_BATTERY_SAVE_SKIP, skip);
        editor.commit();
    }

    public boolean getKeyBatterySaveSkip() {
        return pref.getBoolean(KEY_BATTERY_SAVE_SKIP, false);
    }

}
