/*
 * Holds the app's activation and trial state as one process-wide instance, created by init and
 * fetched with getInstance. Construction runs verifyLicense. It loads encrypted state from a
 * private file or from hidden copies under external storage locations, or else tries offline and
 * then DeviceIdProvider-based activation, or else starts a fresh trial bound to a hashed device
 * serial. saveState writes every change back to all those places. An activated key with status 2
 * is rechecked through VoucherVerifier at most once a day, and LicenseCheckListener writes the
 * answer back into the fields here. Status as set here: 0 none, 1 key not 13 digits, 2 13-digit
 * key, 3 DeviceIdProvider activation, 4 offline activation.
 */
package com.fenlerel.msdict.activation;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenseManager
{
    /**
     * Set only by the first init call; getInstance returns null before that.
     */
    private static LicenseManager instance = null;

    /**
     * Stays null if AES can't be obtained; state is then read and written without encryption.
     */
    private Cipher cipher;
    private SecretKeySpec keySpec;

    /**
     * Application context held weakly; methods that need it return or skip saving once it is
     * cleared.
     */
    WeakReference<Context> contextRef;

    /**
     * Version of the last state read, 0 when the file lacks the header; writeState always writes
     * 3.
     */
    private int formatVersion = 3;

    int status;
    /**
     * Hashed device serial the state belongs to; null means no state, and saveState then writes
     * nothing.
     */
    String deviceKey;

    String key;
    boolean activated;

    private int trialLimit;

    private String dataDirName;

    /**
     * Day number (days since the epoch) the trial started on, or -1 once getRemainingDays finds it
     * used up.
     */
    private int dayStamp;

    private int expiryDays;

    private boolean verified;

    private int usageCount;

    private int codeFirst;
    private int codeSecond;
    private int codeThird;

    /**
     * pendingUpdate asks for the device serial to be re-checked; pendingKey holds a new serial
     * that differs from deviceKey until a server check adopts it; lastCheckTime is the epoch
     * millis of the last completed check.
     */
    boolean pendingUpdate = false;
    String pendingKey = null;
    long lastCheckTime = 0;
    /**
     * Device id from DeviceIdProvider, stored from format version 2 on.
     */
    private String fallbackId = null;

    /**
     * Later calls are ignored even with different arguments; the check isn't synchronized.
     */
    public static void init(Context context, int trialLimit, short codeFirst, short codeSecond, short codeThird)
    {
        if (instance == null)
            instance = new LicenseManager(context.getApplicationContext(), trialLimit, codeFirst, codeSecond, codeThird);
    }

    public static LicenseManager getInstance()
    {
        return instance;
    }

    /**
     * Builds dir + dataDirName + "/.nomedia", adding the slash if missing, so "/sdcard" and
     * "/sdcard/" give the same path; initCrypto must have set dataDirName.
     */
    private final File getNomediaFile(Context context, String dir)
    {
        if (!dir.endsWith("/"))
            dir += "/";
        return new File(dir + dataDirName + "/.nomedia");
    }

    /**
     * verifyLicense does its file I/O on the thread calling init.
     */
    private LicenseManager(Context context, int trialLimit, short codeFirst, short codeSecond, short codeThird) {

        this.contextRef = new WeakReference<>(context);
        this.trialLimit = trialLimit;
        this.codeFirst = codeFirst;
        this.codeSecond = codeSecond;
        this.codeThird = codeThird;

        verifyLicense(codeFirst, codeSecond, codeThird);
    }

    /**
     * Only an activated status-2 key is rechecked, and only when a changed serial awaits
     * confirmation or more than a day has passed since the last check.
     */
    private void startServerCheck(Context context)
    {
        if (activated == false)
            return;
        if (status != 2)
            return;
        if (pendingKey != null || isCheckDue())
        {
            VoucherVerifier vv = new VoucherVerifier(context,
                    new LicenseCheckListener(this),
                    key,
                    getStoredSerial(),
                    getCurrentSerial(),
                    getCodeFirst(),
                    getCodeSecond(),
                    true);
            vv.start();
        }
    }

    /**
     * Reads fields in exactly the order writeState writes them, decrypting when the cipher
     * initialises. Any failure in the mandatory part nulls deviceKey, which loadStoredState takes
     * as no state; all streams are closed either way.
     */
    private void readState(Context context, FileInputStream fis)
    {
        DataInputStream dis = null;
        InputStream iis = fis;
        try
        {
            if (cipher != null)
            {
                try
                {
                    cipher.init(Cipher.DECRYPT_MODE, keySpec);
                    iis = new CipherInputStream(fis, cipher);
                }
                catch (Throwable t)
                {
                }
            }
            dis = new DataInputStream(iis);
            deviceKey = dis.readUTF();
            dayStamp = dis.readInt();
            activated = dis.readBoolean();
            status = dis.readInt();
            if (status != 0)
            {
                key = dis.readUTF();
            }

            // read header
            boolean failed = false;
            // Files that end before expiryDays or the version leave formatVersion at 0. The
            // version-1 and later fields are then skipped and the state counts as older than
            // version 1.
            expiryDays = 0;
            try
            {
                expiryDays = dis.readInt();
            }
            catch (Throwable t)
            {
                failed = true;
            }

            formatVersion = 0;
            if (!failed)
            {
                try
                {
                    formatVersion = dis.readInt();
                }
                catch (Throwable t)
                {
                    failed = true;
                }
            }

            if (formatVersion >= 1)
            {
                pendingUpdate = dis.readBoolean();
                lastCheckTime = dis.readLong();
            }

            // Older files carry no fallbackId, so it is resolved from the device now.
            if (formatVersion >= 2)
                fallbackId = dis.readUTF();
            else
                fallbackId = (String) DeviceIdProvider.resolveDeviceId(context).first;

            if (formatVersion >= 3)
            {
                verified = dis.readBoolean();
                usageCount = dis.readInt();
            }

        }
        catch (Throwable t)
        {
            deviceKey = null; // unreadable data, forget any previous state
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException ignore)
                {
                }
            }
            if (iis != fis && iis != null)
            {
                try
                {
                    iis.close();
                }
                catch (IOException ignore)
                {
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }

    /**
     * Always writes format 3 with every optional field; key is written only when status is
     * nonzero, matching readState. Any exception stops the write where it occurred, and the stream
     * is only closed.
     */
    private void writeState(FileOutputStream fos)
    {
        DataOutputStream dos = null;
        OutputStream ios = fos;
        try
        {
            if (cipher != null)
            {
                try
                {
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    ios = new CipherOutputStream(fos, cipher);
                }
                catch (Throwable t)
                {
                }
            }
            dos = new DataOutputStream(ios);
            dos.writeUTF(deviceKey);
            dos.writeInt(dayStamp);
            dos.writeBoolean(activated);
            dos.writeInt(status);
            if (status != 0)
            {
                dos.writeUTF(key);
            }

            // write header
            dos.writeInt(expiryDays);
            dos.writeInt(3);
            dos.writeBoolean(pendingUpdate);
            dos.writeLong(lastCheckTime);
            dos.writeUTF(fallbackId);
            dos.writeBoolean(verified);
            dos.writeInt(usageCount);

            // Closing flushes through the CipherOutputStream, whose close writes the final padded
            // block; without it the encrypted file would be cut short.
            dos.close();
        }
        catch (Throwable t)
        {
            if (dos != null)
            {
                try { dos.close(); } catch (IOException ignore) {}
            }
        }
    }

    /**
     * Order matters: initCrypto must run first because loading needs dataDirName and the key.
     * Stored state wins, then offline activation, then DeviceIdProvider activation; if all fail, a
     * fresh trial starts today under the current device serial.
     */
    private synchronized void verifyLicense(short codeFirst, short codeSecond, short codeThird)
    {
        Context context = contextRef.get();
        if (context == null)
            return;

        initCrypto(context);

        boolean haveKey = true;

        if (!loadStoredState(context))
        {
            haveKey = activateOffline(context);
        }
        if (!haveKey)
        {
            haveKey = tryServerActivation(context, codeFirst, codeSecond, codeThird);
        }

        if (!haveKey)
        {
            deviceKey = getDeviceSerial(context);
            dayStamp = getCurrentDayNumber();
            activated = false;
            verified = false;
            status = 0;
            key = null;
            formatVersion = 3;
            fallbackId = (String) DeviceIdProvider.resolveDeviceId(context).first;
        }
        else
        {
            if (deviceKey == null)
            {
                deviceKey = getDeviceSerial(context);
                formatVersion = 3;
            }
            if (fallbackId == null)
                fallbackId = (String) DeviceIdProvider.resolveDeviceId(context).first;
        }
        // Runs before the pending-update check so state older than version 1 gets its serial
        // re-checked below.
        markPendingMigration(context);

        // check if we have a pending update
        if (pendingUpdate)
        {
            // When the serial changed and the key isn't an activated status 2 key, the new serial
            // is taken at once. Otherwise pendingKey stays set, and startServerCheck sends both
            // serials for LicenseCheckListener to resolve.
            pendingKey = getDeviceSerial(context);
            if (pendingKey.equals(deviceKey))
            {
                // no change, pending update is void
                pendingUpdate = false;
                pendingKey = null;
            }
            else
            {
                // device Id has changed, we must verify the voucher
                if (!activated || status != 2)
                {
                    // this is not a valid key, we can safely replace the devide key
                    deviceKey = pendingKey;
                    pendingUpdate = false;
                    pendingKey = null;
                }
            }
        }

        // Saving even when nothing changed also recreates the copy in every storage location.
        saveState(context);

        // verify our key asynchronously
        startServerCheck(context);
    }

    /**
     * Returns false only when DeviceIdProvider has no stored id. Otherwise it consumes that id
     * with clearStoredId, sets status 3 with the formatted key or leaves the app unactivated, and
     * in both cases sets dayStamp to today.
     */
    private boolean tryServerActivation(Context context, short codeFirst, short codeSecond, short codeThird)
    {
        DeviceIdProvider dip = new DeviceIdProvider(context);
        dip.init(DeviceCodeUtil.FLAG_TWO, (short)trialLimit);
        if (!dip.hasStoredId())
            return false;

        dip.setCodes(codeFirst, codeSecond, codeThird);
        dip.commit();
        if (dip.hasCode())
        {
            String ukey = DeviceCodeUtil.formatCode(dip.getId());
            activated = true;
            status = 3;
            key = ukey;
        }
        else
        {
            status = 0;
            key = null;
            activated = false;
        }
        dayStamp = getCurrentDayNumber();
        fallbackId = dip.getDeviceId();
        dip.clearStoredId();
        return true;
    }

    /**
     * True only for exactly 13 ASCII digits: "0123456789012" passes, a 12-digit string or one
     * containing a letter fails.
     */
    public static boolean isValidKey(String key)
    {
        if (key.length() == 13)
        {
            boolean valid = true;
            for (int i = 0; i < 13; i++)
            {
                char ch = key.charAt(i);
                if (ch < '0' || ch > '9')
                {
                    valid = false;
                    break;
                }
            }
            if (valid)
                return true;
        }
        return false;
    }

    // state stored before format version 1 needs its device key re-checked
    private void markPendingMigration(Context context)
    {
        if (formatVersion < 1)
            pendingUpdate = true;
    }

    /**
     * dataDirName is "." plus the SHA-1 of the package name. The AES key is the 16-byte MD5 of a
     * fixed passphrase, or the raw passphrase bytes if MD5 is unavailable.
     */
    private void initCrypto(Context context)
    {
        String appLabel = context.getPackageName();
        String hash = hashSha1(appLabel);

        dataDirName = "." + hash;

        MessageDigest md5 = null;

        String imeiHash = "<ENCRYPTION_PASSPHRASE>";

        byte[] keyBytes = imeiHash.getBytes();

        try
        {
            md5 = MessageDigest.getInstance("MD5");
            byte[] hashed = md5.digest(keyBytes);
            SecretKeySpec skeySpec = new SecretKeySpec(hashed, "AES");
            keyBytes = skeySpec.getEncoded();
        }
        catch (Throwable t)
        {
        }

        keySpec = new SecretKeySpec(keyBytes, "AES");
        try
        {
            cipher = Cipher.getInstance("AES");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException ignore)
        {
        }
    }

    /**
     * Flags 10 are URL_SAFE plus NO_WRAP, giving a single line with '-' and '_' usable in a path;
     * a 20-byte SHA-1 becomes 28 characters ending in one '='. If SHA-1 were missing, md stays
     * null and the update throws.
     */
    private String hashSha1(String text)
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("myapp", "Error initializing SHA1 message digest");
        }
        try
        {
            md.update(text.getBytes("ASCII"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        byte[] result = md.digest();
        return Base64.encodeToString(result, 10);
    }

    /**
     * Needs both the ActivationStore flag and a stored DeviceIdProvider id; it sets no deviceKey,
     * so verifyLicense fills that in.
     */
    private boolean activateOffline(Context context)
    {
        if (ActivationStore.isActivated(context) == false)
            return false;
        DeviceIdProvider dip = new DeviceIdProvider(context);
        dip.init(DeviceCodeUtil.FLAG_TWO, (short)trialLimit);
        if (!dip.hasStoredId())
            return false;

        activated = true;
        status = 4;
        key = "";
        return true;
    }

    // read mobile information
    // and compute a hashed serial number of this device.
    private String getDeviceSerial(Context ctx)
    {

        // Sources are tried in order IMEI, MAC address, Build.SERIAL, random UUID; when the UUID
        // is reached, every call yields a different serial, which the pending-update check sees as
        // a changed device.
        String devId = null;

        //try to get IMEI
        devId = getImei(ctx);

        // try to use the mac address as serial
        if (devId == null)
        {
            devId = getMacAddress(ctx);
        }

        // try to get the serial for Android device
        if (devId == null)
        {
            devId = getBuildSerial(ctx);
        }

        // fall back to a random id
        if (devId == null)
        {
            devId = generateRandomId(ctx);
        }

        Log.v("SerialNumber2", "Device Id is |" + devId + "|");

        return hashSha1(devId);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private String getBuildSerial(Context ctx)
    {
        String devId = null;

        // Build.SERIAL exists only from API level 9.
        if (Build.VERSION.SDK_INT >= 9)
        {
            devId = Build.SERIAL;
        }

        return devId;
    }

    private String generateRandomId(Context ctx)
    {
        String devId = java.util.UUID.randomUUID().toString();
        return devId;
    }

    private String getMacAddress(Context ctx)
    {
        String devId = null;

        WifiManager wiman = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wiman != null)
        {
            try
            {
                Log.v("SerialNumber2", "Wifi manager found.");
                WifiInfo wi = wiman.getConnectionInfo();
                if (wi != null)
                {
                    devId = wi.getMacAddress();
                    Log.v("SerialNumber2", "Mac address is |" + devId + "|");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return devId;
    }

    private String getImei(Context ctx)
    {
        String devId = null;

        TelephonyManager tman = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tman != null)
        {
            // Devices reporting PHONE_TYPE_NONE skip the IMEI lookup and return null.
            if (tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            {
                Log.v("SerialNumber2", "Device type is " + tman.getPhoneType());
                devId = tman.getDeviceId();
                Log.v("SerialNumber2", "Device id from phone is |" + devId + "|");
            }
        }

        return devId;
    }

    private boolean isCheckDue()
    {
        // Math.abs also makes a clock moved back more than a day trigger a check; 86,400,000 ms
        // fits in an int.
        return Math.abs(System.currentTimeMillis() - lastCheckTime) > 24 * 3600 * 1000;
    }

    private int getCurrentDayNumber()
    {
        long millisecs = System.currentTimeMillis();
        // Whole days since the epoch; 172,800,000 ms gives day 2.
        return (int) (millisecs / 86400000);
    }

    /**
     * Tries the private file first, then each location's .nomedia copy, stopping at the first that
     * reads without failure.
     */
    private boolean loadStoredState(Context context)
    {
        // null is an indication there is no recorded state
        deviceKey = null;

        // try to read from serialization file
        try
        {
            FileInputStream fis = context.openFileInput(".mssnDatabase2");
            readState(context, fis);
        }
        catch (FileNotFoundException e)
        {
        }

        if (deviceKey == null)
        {
            ArrayList<String> locations = StorageLocations.getLocations(context, false);
            for (String loc : locations)
            {
                File file = getNomediaFile(context, loc);
                if (file.exists())
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(file);
                        readState(context, fis);
                    }
                    catch (FileNotFoundException ignore)
                    {
                    }
                    if (deviceKey != null)
                        break;
                }
            }
        }
        return deviceKey != null;
    }

    /**
     * Writes the private file, then deletes and rewrites each external copy, creating its
     * directory; failures to open are skipped silently.
     */
    final void saveState(Context context)
    {
        if (deviceKey == null)
            return;
        try
        {
            FileOutputStream fos = context.openFileOutput(".mssnDatabase2", Context.MODE_PRIVATE);
            writeState(fos);
        }
        catch (FileNotFoundException e)
        {
        }

        ArrayList<String> locations = StorageLocations.getLocations(context, false);
        for (String loc : locations)
        {
            File file = getNomediaFile(context, loc);
            file.getParentFile().mkdirs();
            file.delete();
            try
            {
                FileOutputStream fos = new FileOutputStream(file);
                writeState(fos);
            }
            catch (FileNotFoundException e)
            {
            }
        }
    }

    /**
     * Any key activates. A 13-digit key gets status 2 and becomes subject to the daily server
     * check; any other key gets status 1.
     */
    public synchronized void setKey(String key)
    {
        this.key = key;
        if (isValidKey(key))
        {
            status = 2;
        }
        else
        {
            status = 1;
        }
        activated = true;

        // save any change
        Context context = contextRef.get();
        if (context != null)
            saveState(context);
    }

    public synchronized boolean isActivated()
    {
        return activated;
    }

    /**
     * Remaining days are trialLimit minus days since dayStamp, floored at 0. With trialLimit 14
     * and dayStamp 100, day 110 gives 4. Day 120 or a clock earlier than day 100 gives 0, and
     * dayStamp is then saved as -1 so the trial stays expired.
     */
    public synchronized int getRemainingDays()
    {
        int today = getCurrentDayNumber();
        int remaining;
        if (dayStamp < 0 || today < dayStamp)
            remaining = 0;
        else
            remaining = trialLimit - (today - dayStamp);
        if (remaining < 0)
            remaining = 0;
        if (remaining == 0 && dayStamp != -1)
        {
            dayStamp = -1;
            Context context = contextRef.get();
            if (context != null)
                saveState(context);
        }
        return remaining;
    }

    public synchronized String getStoredSerial()
    {
        // The stored serial is returned only while a changed serial awaits confirmation;
        // getCurrentSerial returns that new serial, else deviceKey.
        return pendingKey == null ?  null : deviceKey;
    }

    public synchronized String getCurrentSerial()
    {
        return pendingKey != null ? pendingKey : deviceKey;
    }

    public synchronized int getCodeFirst()
    {
        return codeFirst;
    }

    public synchronized int getCodeSecond()
    {
        return codeSecond;
    }

    /**
     * Reads the first 13 bytes of the classpath resource /Resources/key; any non-digit byte or
     * early end of stream (-1) gives null.
     */
    public String readKeyResource()
    {
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/Resources/key");
            if (is == null)
                return null;
            StringBuilder sb = new StringBuilder(13);
            for (int i = 0; i < 13; i++)
            {
                int ch = is.read();
                if (ch < '0' || ch > '9')
                    return null;
                sb.append((char)ch);
            }
            if (sb.length() == 13)
                return sb.toString();
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
        return null;
    }
}
