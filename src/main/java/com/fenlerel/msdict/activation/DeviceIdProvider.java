/*
 * Finds a device id and keeps the activation database on disk. The id is the telephony id, else
 * the Wi-Fi MAC address, reduced to digits; failing those, a saved preference, else eight random
 * digits. getFilteredDeviceId caches the id, and ensureCode hashes it into the code that
 * matchesCode compares. loadDatabase reads entries and the id from the private file or an external
 * copy, and saveDatabase writes both copies. imeiFlag marks an id that came from telephony, so it
 * is stored as a marker and read again from the device on load.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class DeviceIdProvider extends ActivationDatabase {
	
	/**
	 * True when cachedDeviceId came from the telephony id; writeDatabase then stores "IMEI" in its
	 * place.
	 */
	private boolean imeiFlag;
	Context context;
	/**
	 * Negative until ensureCode computes it; computeChecksum never returns below 0, so -1 means
	 * not yet computed.
	 */
	private int cachedCode = -1;
	/**
	 * Set by readDatabase or storeId; getFilteredDeviceId treats an empty value as missing.
	 */
	private String cachedDeviceId = null;

	
	public DeviceIdProvider(Context context)
	{
		this.context = context;
	}
	/**
	 * Returns the raw telephony id, not reduced to digits. Returns null when there is no phone
	 * radio or the id holds no digit.
	 */
	public static String readPhoneId(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			Log.v("OfficeSuite", "Device type is " + tm.getPhoneType());
			imei = tm.getDeviceId();
			Log.v("OfficeSuite", "Device id from phone is |" + imei + "|");
			if (imei != null && keepDigits(imei).length() == 0)
				imei = null;
		}
		return imei;
	}
	/**
	 * Keeps only ASCII 0-9, so "0a:1b:2c" gives "012".
	 */
	private static String keepDigits(String imei)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < imei.length(); ++i)
		{
			char c = imei.charAt(i);
			if (c >= '0' && c <= '9')
				buffer.append(c);
		}
		return buffer.toString();
	}
	
	/**
	 * Persists through saveDatabase, which writes only when entries exist, so without a database
	 * the id lives only in memory.
	 */
	private void storeId(String id, boolean imeiFlag)
	{
		cachedDeviceId = id;
		this.imeiFlag = imeiFlag;
		saveDatabase();
	}
	/**
	 * Returns the raw id, possibly null, paired with true only when it came from telephony; the
	 * MAC fallback keeps the flag false.
	 */
	public static Pair getDeviceIdentity(Context context)
	{
		boolean imeiFlag = false;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		
		if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			Log.v("OfficeSuite", "Device type is " + tm.getPhoneType());
			imei = tm.getDeviceId();
			Log.v("OfficeSuite", "Device id from phone is |" + imei + "|");
			if (imei != null && keepDigits(imei).length() == 0)
				imei = null;
			if (imei != null)
				imeiFlag = true;
		}
		
		if (imei == null)
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null)
			{
				try
				{
					Log.v("OfficeSuite", "Wifi manager found.");
					
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null)
					{
						imei = wifiInfo.getMacAddress();
						Log.v("OfficeSuite", "Mac address is |" + imei + "|");
					}
					
				}
				catch(Exception e)
				{
					// Any failure reading Wi-Fi info is logged and leaves the id null.
					e.printStackTrace();
				}
			}
		}
		Log.v("OfficeSuite", "Device id is |" + imei + "|");

		return new Pair(imei, imeiFlag);
	}
	/**
	 * Never returns an empty id: digits of the device id, else the saved "deviceId" preference,
	 * else a random one. The flag is true only when telephony digits supplied the id.
	 */
	public static Pair resolveDeviceId(Context context)
	{
		Pair deviceId = getDeviceIdentity(context);
		
		String imei = null;
		boolean imeiFlag = false;
		if (deviceId != null)
		{
			imei = (String) deviceId.first;
			imeiFlag = ((Boolean)deviceId.second).booleanValue();
		}
		if (imei != null)
			imei = keepDigits(imei);
		
		if (imei == null || imei.length() == 0)
			imei = loadStoredDeviceId(context);
		
		if (imei == null || imei.length() == 0)
			imei = generateRandomId();
		
		return new Pair(imei, imeiFlag);
	}
	
	/**
	 * Ignores its argument and returns the in-memory id.
	 */
	private String getCachedDeviceId(Context context)
	{
		return cachedDeviceId;
	}

	
	private static String loadStoredDeviceId(Context context)
	{
		// A missing key gives an empty string, which the caller treats as no id.
		SharedPreferences prefs = context.getSharedPreferences("com.fenlerel.office.rs", Context.MODE_PRIVATE);
		String id = prefs.getString("deviceId", "");
		return id;
	}
	
	/**
	 * Path of the external copy: a .nomedia file under Android/data/.<package name> on external
	 * storage.
	 */
	private final File getNoMediaFile()
	{
		String noMediaFileStr = Environment.getExternalStorageDirectory().getPath() +
					"/Android/data/." + context.getPackageName() + "/.nomedia";
		File noMediaFile = new File(noMediaFileStr);
		return noMediaFile;
	}

	/**
	 * Eight digits from a time-seeded Random, each 0-9; this method does not save them.
	 */
	private static String generateRandomId()
	{
		StringBuilder sb = new StringBuilder();
		Random r = new Random(System.currentTimeMillis());
		for (int i = 0; i < 8; ++i)
			sb.append(r.nextInt(10));
		return sb.toString();
	}
	/**
	 * Undoes sign extension: byte -1 (0xFF) becomes 255.
	 */
	protected short toUnsignedShort(byte x)
	{
	    return (short) ((short)x & 0xff);
	}
	
	@Override
	synchronized void loadDatabase()
	{
		// Reset so that a missing or failed private file lets the external copy be tried.
		entries = null;
		
		try
		{
			readDatabase(context.openFileInput(".mssnDatabase"));
		}
		catch (FileNotFoundException e)
		{
			// do nothing
		}
		
		// try the application external data folder
		if (entries == null)
		{
			// Reached only when the private file was missing or unreadable, since readDatabase
			// leaves entries null on IOException.
			File databaseFile = getNoMediaFile();
            if (databaseFile.exists()) {
				try
				{
					readDatabase(new FileInputStream(databaseFile));
				}
				catch (FileNotFoundException e)
				{
					// do nothing
				}
            }
		}
	}
	/**
	 * Layout: an int count, then for each entry seven unsigned bytes and an int (11 bytes), then
	 * an optional UTF device id. Two entries take 4 + 22 bytes before the id.
	 */
	void readDatabase(FileInputStream inputStream)
	{
		DataInputStream inputReader = null;
		
		entries = null;
		
		try
		{
			inputReader = new DataInputStream(inputStream);
			
			// read the length of the database
			int dbLength = inputReader.readInt();
			
			// read the entries
			entries = new Vector<>(dbLength, 3);
			for (int i = 0; i < dbLength; ++i)
			{
				DatabaseEntry entry = new DatabaseEntry();
				
				// read all the data pieces
				entry.byte0 = toUnsignedShort(inputReader.readByte());
				entry.byte1 = toUnsignedShort(inputReader.readByte());
				entry.byte2 = toUnsignedShort(inputReader.readByte());
				entry.code.bytes[0] = toUnsignedShort(inputReader.readByte());
				entry.code.bytes[1] = toUnsignedShort(inputReader.readByte());
				entry.code.bytes[2] = toUnsignedShort(inputReader.readByte());
				entry.code.bytes[3] = toUnsignedShort(inputReader.readByte());
				entry.value = inputReader.readInt();
				
				// add the new entry
				entries.addElement(entry);
			}
			
            // The trailing id is optional: any failure here keeps the entries and leaves
            // cachedDeviceId as it was.
            try {
                cachedDeviceId = inputReader.readUTF();
                if (cachedDeviceId != null)
                {
                	// The marker means the id came from telephony and its digits were not written,
                	// so it is resolved again from the device.
                	if (cachedDeviceId.equals("IMEI"))
                	{
                		Pair deviceId = DeviceIdProvider.resolveDeviceId(context);
                		cachedDeviceId = (String) deviceId.first;
                		imeiFlag = ((Boolean)deviceId.second).booleanValue();
                	}
                	else
                	{
                		// A stored literal id that equals the current telephony id is still
                		// flagged as a telephony id.
                		String imei = readPhoneId(context);
	                	if (imei != null && cachedDeviceId.equals(imei))
	                		imeiFlag = true;
                	}
                }
            }
            catch (Exception e) {
            }
		}
		catch (FileNotFoundException e)
		{
			// A short or damaged file discards every entry read so far.
			entries = null;
		}
		catch (IOException e)
		{
			entries = null;
		}
		finally
		{
			if (inputReader != null)
			{
				try
				{
					inputReader.close();
				}
				catch (IOException e)
				{
				}
			}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Writes the layout readDatabase expects, and closes the caller's stream here.
	 */
	synchronized void writeDatabase(FileOutputStream outputStream)
	{
		DataOutputStream outputWriter = null;
		try
		{
			outputWriter = new DataOutputStream(outputStream);
			
			// write the length of the database
			int dbLength = 0;
			// Counted first because the header must equal the number of entries written, and null
			// slots are skipped.
			for (int i = 0; i < entries.size(); ++i)
				if (entries.elementAt(i) != null)
					++dbLength;
			
			outputWriter.writeInt(dbLength);
			
			// write the entries
			for (int i = 0; i < entries.size(); ++i)
			{
				if (entries.elementAt(i) != null)
				{
					// Only the low 8 bits of each short field are written, matching
					// toUnsignedShort on read.
					DatabaseEntry entry = (DatabaseEntry) entries.elementAt(i);
					
					// write all the data pieces
					outputWriter.writeByte(entry.byte0 & 0xff);
					outputWriter.writeByte(entry.byte1 & 0xff);
					outputWriter.writeByte(entry.byte2 & 0xff);
					outputWriter.writeByte(entry.code.bytes[0] & 0xff);
					outputWriter.writeByte(entry.code.bytes[1] & 0xff);
					outputWriter.writeByte(entry.code.bytes[2] & 0xff);
					outputWriter.writeByte(entry.code.bytes[3] & 0xff);
					outputWriter.writeInt(entry.value);
				}
			}
			// Nothing follows the entries when no id is cached, which readDatabase tolerates.
			if (cachedDeviceId != null)
			{
				// A telephony id is stored as the marker "IMEI" rather than as its digits.
				if (imeiFlag)
					outputWriter.writeUTF("IMEI");
				else
					outputWriter.writeUTF(cachedDeviceId);
			}
			outputWriter.close();
			// Nulling after close keeps the catch block from closing them again.
			outputWriter = null;
			outputStream.close();
			outputStream = null;
		}
		catch (IOException e)
		{
			// close the file and delete it as a measure of emergency
			if (outputWriter != null)
			{
				try
				{
					outputWriter.close();
				}
				catch (IOException e1)
				{
				}
				outputWriter = null;
			}
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e1)
				{
				}
				outputStream = null;
			}
			// On failure, the private-folder copy is deleted by name, whichever stream was being
			// written.
			context.deleteFile(".mssnDatabase");
		}
	}
	/**
	 * Computes the device code on first use, then compares; ensureCode may throw
	 * DeviceIdException.
	 */
	@Override
	boolean matchesCode(int code)
	{
		ensureCode();
		return code == cachedCode;
	}
	@Override
	synchronized void saveDatabase()
	{
		// Nothing is written until a database has been loaded or created.
		if (entries != null)
		{
			FileOutputStream fileOutputStream = null;
			
			// try to save the database to the application external data folder
			File databaseFile = getNoMediaFile();
			// Creates the external folder and removes the old file before rewriting it.
			databaseFile.getParentFile().mkdirs();
			databaseFile.delete();
			try
			{
				fileOutputStream = new FileOutputStream(databaseFile);
				writeDatabase(fileOutputStream);
			}
			catch (Throwable ex)
			{
			}
			
			// try to save the database to the private application data folder
			try
			{
				fileOutputStream = context.openFileOutput(".mssnDatabase", Context.MODE_PRIVATE);
				writeDatabase(fileOutputStream);
			}
			catch (Throwable ex)
			{
			}
		}
	}
	/**
	 * Returns the cached id. When the cache is null or empty, it resolves, caches and persists a
	 * new one.
	 */
	public String getFilteredDeviceId(Context context)
	{
		String id = getCachedDeviceId(context);

		if (id == null || id.length() == 0)
		{
			Pair deviceId = resolveDeviceId(context);
			id = (String) deviceId.first;
			this.storeId(id, ((Boolean) deviceId.second).booleanValue());
			Log.v("OfficeSuite", "Filtered device Id is |" + id + "|");
		}
		
		return id;
	}
	/**
	 * True even when the cached id is empty.
	 */
	public boolean hasStoredId() {
		boolean result = cachedDeviceId != null;
		return result;
	}
	@Override
	public String getDeviceId() {
		return getFilteredDeviceId(context);
	}
	@SuppressWarnings("deprecation")
	void ensureCode()
	{
		
		// Computed once per instance; later changes to the id do not refresh it.
		if (cachedCode < 0)
		{
			String deviceId = getFilteredDeviceId(context);
			if (deviceId.length() <= 0)
			{
				throw new DeviceIdException("Cannot access phone IMEI or MAC address. Please start your Wi-Fi.");
			}
			else
			{
				cachedCode = DeviceCodeUtil.computeChecksum(deviceId);
			}
		}
	}
	
    /**
     * Deletes both files only; the in-memory id, flag and entries stay until reloaded.
     */
    public void clearStoredId() {
        try {
            File databaseFile = getNoMediaFile();
            databaseFile.delete();
            context.deleteFile(".mssnDatabase");
        }
        catch (Throwable e) {
        }
    }

}
