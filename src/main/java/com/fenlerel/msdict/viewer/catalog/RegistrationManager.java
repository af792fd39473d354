/*
 * Singleton RegistrationInfo that persists itself, taking its app id from Flags.APP_ID and its
 * trial length from DictionaryManager.getDownloadState. Data is read from the private file
 * .reginfo and, if that fails, from a per-version-code file on external storage. Every change and
 * every feature query is followed by saveRegistration, which writes both copies when the data is
 * dirty. The device id is made on first request from the phone's device id, else from the Wi-Fi
 * MAC address digits, else from two random numbers, and saved at once.
 */
package com.fenlerel.msdict.viewer.catalog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.fenlerel.constants.Flags;
import com.fenlerel.msdict.activation.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class RegistrationManager extends RegistrationInfo {
    protected static RegistrationManager instance;

    Context context;

    /**
     * Constructing this also creates the DictionaryManager singleton if needed, then loads the
     * stored data.
     */
    protected RegistrationManager(Context ctx) {
        super(Flags.APP_ID,
            DictionaryManager.getInstance(ctx).getDownloadState());

        context = ctx.getApplicationContext();
        loadRegistration();
    }

    public static RegistrationManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new RegistrationManager(ctx);
            // load clears entries before reading, so this second load after the constructor's own
            // leaves the same data.
            instance.loadRegistration();
        }
        return instance;
    }

    /**
     * Builds a fresh instance instead of using the singleton, so the id comes from the stored
     * files; when none is stored, one is generated and saved.
     */
    public static String getRegistrationId(Context ctx) {
        RegistrationManager mgr = new RegistrationManager(ctx);
        return mgr.getDeviceId();
    }

    /**
     * Keeps only ASCII digits, e.g. "a1-b2" becomes "12"; a string with no digits gives an empty
     * result.
     */
    private static String digitsOnly(String str) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            final char ch = str.charAt(i);
            if (ch >= '0' && ch <= '9') {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns <external storage>/Android/data/.<package>/<versionCode>, so each version code has
     * its own copy. The folder is created on every call, and a missing package raises
     * NameNotFoundException.
     */
    static File getRegistrationFile(Context ctx)
    throws PackageManager.NameNotFoundException {
        File sdDir = Environment.getExternalStorageDirectory();
        File cacheDir = new File(sdDir, "/Android/data/." + ctx.getPackageName());
        cacheDir.mkdirs();
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
        int versionCode = info.versionCode;
        File f = new File(cacheDir, String.valueOf(versionCode));
        return f;
    }

    String generateDeviceId() {
        TelephonyManager phone = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            String deviceId = phone.getDeviceId();
            if (deviceId != null) {
                return digitsOnly(deviceId);
            }
        }

        WifiManager wifi = (WifiManager)
            context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            String macAddress = info.getMacAddress();
            if (macAddress != null) {
                return digitsOnly(macAddress);
            }
        }

        Random rand = new Random();
        // nextInt(65535) gives 0 to 65534, so the id looks like "123-4567".
        String deviceId = "" + rand.nextInt(65535);
        deviceId += "-";
        deviceId += rand.nextInt(65535);
        return deviceId;
    }

    @Override
    public boolean isFeatureEnabled(int featureId, int variantId) {
        // The base lookup can create an entry and mark the data dirty, so even a read is followed
        // by a save. An off flag then falls back to LicenseManager activation when an instance
        // exists.
        boolean result = super.isFeatureEnabled(featureId, variantId);
        saveRegistration();
        if (!result) {
            LicenseManager manager = LicenseManager.getInstance();
            if (manager != null) {
                result = manager.isActivated();
            }
        }
        return result;
    }

    @Override
    public String getDeviceId() {
        // Generated lazily on first request and written out at once, so later loads return the
        // same id.
        String deviceId = super.getDeviceId();
        if (deviceId == null) {
            deviceId = generateDeviceId();
            super.setDeviceId(deviceId);
            saveRegistration();
        }
        return deviceId;
    }

    @Override
    public void enableFeature(int featureId, int variantId) {
        super.enableFeature(featureId, variantId);
        saveRegistration();
    }

    /**
     * Tries the private file, then the external one; the first that opens wins. A file that opens
     * but fails mid-read still ends the search, because load swallows read errors. If neither
     * opens, the defaults stay.
     */
    protected void loadRegistration() {
        try {
            InputStream in = context.openFileInput(".reginfo");
            load(in);
            in.close();
            return;
        } catch (IOException ioe) {
        }

        try {
            InputStream in = new FileInputStream(getRegistrationFile(context));
            load(in);
            in.close();
            return;
        } catch (Exception e) {
        }
    }

    @Override
    public void disableFeature(int featureId, int variantId) {
        super.disableFeature(featureId, variantId);
        saveRegistration();
    }

    /**
     * Writes the private copy first, then the external copy, ignoring any failure. isDirty is
     * checked once, so the second write runs even though save cleared dirty after the first.
     */
    public void saveRegistration() {
        if (isDirty()) {
            try {
                OutputStream out = context.openFileOutput(".reginfo", Context.MODE_PRIVATE);
                try {
                    save(out);
                } finally {
                    out.close();
                }
            } catch (IOException ioe) {
            }

            try {
                OutputStream out = new FileOutputStream(getRegistrationFile(context));
                try {
                    save(out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the remaining days straight from the LicenseManager instance, with no null check here
     * unlike isFeatureEnabled.
     */
    public int getLicenseCount() {
        return LicenseManager.getInstance().getRemainingDays();
    }
}
