/*
 * Keeps app-wide settings in one shared instance: device storage paths, a device identifier and
 * user preferences stored in the default SharedPreferences. setContext must run first, because it
 * loads the preferences, picks the storage folder, computes the storage reserve and reads the
 * device ID. Every getter either throws IllegalStateException until then or depends on state it
 * sets. The user-agent string combines the build version, the device ID and a model name read from
 * system properties.
 */
package com.syvolio.oxygenapp.player.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.syvolio.oxygenapp.player.BuildConfig;
import com.syvolio.oxygenapp.player.R;
import com.syvolio.oxygenapp.player.application.helper.SystemPropertiesHelper;

/**
 * SettingsManager holds info about application settings.
 * Singleton pattern. Use getInstance() static method to use.
 */
public class SettingsManager{

    private String TAG = "OxygenPlayerLog-" + this.getClass().getSimpleName();

    /**
     * Process-wide static flags that live outside the singleton; no method in this class reads or
     * writes them.
     */
    public static boolean IsTouchCatcherServiceRunning = false;
    public static boolean IsRunningInFastStartMode = false;
    public static boolean IsFastStartModeInterruptedByUser = false;
    
    /**
     * Created lazily by the first getInstance call; every later call returns the same object.
     */
    private static SettingsManager instance = null;
    private SharedPreferences _prefs = null;
    /**
     * The empty string and zero defaults here mean "setContext not called yet", and the matching
     * getters throw while they still hold.
     */
    private String _localStoragePath = "";
    private long _localStorageReserveSize = 0;
    private String _uuid = "";
    private Context _context;

    //region Setting preference identifiers
    public static final String ID_FIRST_RUN =               "FIRST_RUN";
    public static final String ID_AUTOSTART =               "AUTOSTART";
    public static final String ID_SHOW_STATUS =             "SHOW_STATUS";
    public static final String ID_SHOW_RESTART_TIME =       "SHOW_RESTART_TIME";
    public static final String ID_SERVER_ADDRESS =          "SERVER_ADDRESS";
    public static final String ID_CLEAR_CACHE =             "CLEAR_CACHE";
    public static final String ID_PASSWORD =                "PASSWORD";
    public static final String ID_SCREENSAVER =             "SCREENSAVER";
    public static final String ID_SCREENSAVER_TIME =        "SCREENSAVER_TIME";
    //endregion

    public static final int LOCAL_STORAGE_RESERVE_SIZE_MB = 512;

    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /**
     * Must be called before any other getter. Calling it again replaces the preferences, storage
     * path, reserve size, ID and context with values from the new context.
     */
    public void setContext(Context context){
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Log.i(TAG, "Environment.isExternalStorageEmulated() = " + Environment.isExternalStorageEmulated());
        Log.i(TAG, "Environment.isExternalStorageRemovable() = " + Environment.isExternalStorageRemovable());
        Log.i(TAG, "Environment.getExternalStorageState() = " + Environment.getExternalStorageState());

        // on general purpose devices where there is an external storage option other than internal storage
        if (context.getExternalFilesDir(null) != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External app storage is used only when the app-specific external directory exists
            // and the media is mounted; otherwise files go to internal app storage.
            _localStoragePath = context.getExternalFilesDir(null).toString();
            Log.i(TAG, "Using external/shared storage for writing files: "  + _localStoragePath);
        }
        else {
            _localStoragePath = context.getFilesDir().toString();
            Log.i(TAG, "Using internal storage for writing files: "  + _localStoragePath);
        }
        // 512 * 1024 * 1024 = 536,870,912 bytes, which still fits in an int before it is widened
        // to long.
        _localStorageReserveSize = LOCAL_STORAGE_RESERVE_SIZE_MB * 1024 * 1024;
        _uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG,"System-specific UUID: " + _uuid);

        // Kept so getServerAddress can look up the default address resource later.
        _context = context;
    }

    public boolean isFirstRun(){
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        // Defaults to true, so a device with no stored flag counts as a first run.
        return _prefs.getBoolean(ID_FIRST_RUN,  true);
    }
    public boolean isAutostartEnabled(){
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        return _prefs.getBoolean(ID_AUTOSTART,  false);
    }
    public boolean showStatusEabled(){
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        return _prefs.getBoolean(ID_SHOW_STATUS,  false);
    }
    public boolean hasServerAddress(){
        return !TextUtils.isEmpty(getServerAddress());
    }
    public String getServerAddress(){
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        // An empty stored value is treated the same as a missing one.
        String defServerAddress = _prefs.getString(ID_SERVER_ADDRESS, "");
        if (TextUtils.isEmpty(defServerAddress)){
            // Stores the resource default, so later calls read it from preferences and no longer
            // fall back.
            this.setServerAddress(_context.getResources().getString(R.string.settings_default_server_address));
            defServerAddress = _context.getResources().getString(R.string.settings_default_server_address);
        }
        return defServerAddress;
    }
    public void setServerAddress(String newServerAddress) {
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        _prefs.edit().putString(ID_SERVER_ADDRESS, newServerAddress).apply();
    }
    public String getPassword() {
        if (_prefs == null){
            throw new IllegalStateException("_prefs");
        }
        // Returns null when no password has been stored.
        return _prefs.getString(ID_PASSWORD, null);
    }
    public boolean isPasswordSet(){
        if (_prefs == null){
            throw new IllegalStateException("_prefs");
        }
        // An empty string counts as no password, the same as a missing entry.
        return !TextUtils.isEmpty(_prefs.getString(ID_PASSWORD, null));
    }
    public int getShowRestartMinutes(){
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        // The value is stored as a string and parsed here, so a non-numeric value makes this throw
        // NumberFormatException; the default "0" gives zero minutes.
        return Integer.parseInt(_prefs.getString(ID_SHOW_RESTART_TIME,  "0"));
    }
    public String getLocalStoragePath(){
        if (_localStoragePath.isEmpty()) {
            throw new IllegalStateException("Context hasn't been set yet!");
        }
        return _localStoragePath;
    }
    public long getLocalStorageReserveSize(){
        if (_localStorageReserveSize == 0) {
            throw new IllegalStateException("Context hasn't been set yet!");
        }
        return _localStorageReserveSize;
    }
    public String getUUID() {
        if (_uuid.isEmpty()) {
            throw new IllegalStateException("Context hasn't been set yet!");
        }
        return _uuid;
    }
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
    public long getScreensaverTime(){
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        // Stored as a string like the restart time, and parsed to long with a default of "0".
        return Long.parseLong(_prefs.getString(ID_SCREENSAVER_TIME,  "0"));
    }
    public boolean isScreensaverEnabled(){
        if (_prefs == null){
            throw new IllegalStateException("prefs");
        }
        return _prefs.getBoolean(ID_SCREENSAVER,  false);
    }
    public String getUserAgentString() {
        String appVersionCode = getVersion();

        // Tries the first model property and falls back to the second only when the first read is
        // null or empty.
        String modelName = SystemPropertiesHelper.Companion.read("ro.vendor.product.model");
        if (modelName == null || modelName.isEmpty()) {
            modelName = SystemPropertiesHelper.Companion.read("ro.ebot.display.model");
        }
        Log.i(TAG, "Read system model: " + modelName);

        // Produces the form "ADAPI/APIv1 (UUID:<id>) ADAPI/<version> (MODEL:<model>)", and throws
        // if setContext has not provided the ID.
        return "ADAPI/APIv1 (UUID:" + getUUID() + ") ADAPI/" + appVersionCode + " (MODEL:" + modelName + ")";
    }
}
