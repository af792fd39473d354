/*
 * Checks a key with the voucher server on its own thread. run calls verify, which sends one GET
 * with the key, ids, device model and manufacturer. It reports the first byte of a 2xx body
 * through onResult. A non-2xx status, a missing body or any exception becomes onError instead;
 * cancel only suppresses reporting, and the request itself runs on.
 */
package com.fenlerel.msdict.activation;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoucherVerifier extends Thread {
	
	private Context context;
	private ActivationListener listener;
	private String key;
	private String imei;
	private String hash;
	private String productId;
	private String siteId;
	/**
	 * Written by cancel on another thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private boolean checkOnly;
	/**
	 * True after a response when no result was reported, which triggers the generic error below.
	 */
	private boolean succeeded;

	public VoucherVerifier(Context context, ActivationListener listener, String key,
			String imei, String hash, int productId, int siteId, boolean checkOnly) {
		this.context = context;
		this.listener = listener;
		this.key = key;
		this.imei = imei;
		this.hash = hash;
		this.productId = new Integer(productId).toString();
		this.siteId = new Integer(siteId).toString();
		this.checkOnly = checkOnly;
	}
	
	private void reportResult(int result)
	{
		if (listener != null)
			listener.onResult(result);
	}
	private void verify() throws Throwable
	{
		String device = Build.DEVICE;
		if (device == null)
			device = "";
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer == null)
			manufacturer = "";
		
		// -Dmsdict.voucher.url=... points the check at another server (a test's stand-in)
		String server = System.getProperty("msdict.voucher.url", "https://www.vendor.example/voucher_verify.php");
		// Each value is URL-encoded as UTF-8; platform is fixed at 16.
		String url = String.format(server + "?key=%1$s&PID=%2$s&SiteID=%3$s&platform=16&device=%4$s&manufacturer=%5$s", 
				URLEncoder.encode(key, "UTF-8"),
				URLEncoder.encode(productId, "UTF-8"),
				URLEncoder.encode(siteId, "UTF-8"),
				URLEncoder.encode(device, "UTF-8"),
				URLEncoder.encode(manufacturer, "UTF-8"));
		
		if (imei != null)
		{
			url += "&imei=" + URLEncoder.encode(imei, "UTF-8");
		}
		if (hash != null)
		{
			url += "&hash=" + URLEncoder.encode(hash, "UTF-8");
		}
		if (checkOnly)
			url += "&check=true";
		
		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(request);
	
		succeeded = true;
		if (response.getStatusLine().getStatusCode() / 100 == 2)
		{
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				InputStream inputStream = entity.getContent();
				int result = inputStream.read();
				try
				{
					inputStream.close();
				}
				catch (IOException ex)
				{
				}
				// Only the first byte matters: ASCII '2' (50) becomes 2; other bytes pass through
				// unchanged, and an empty body gives -1.
				if (result >= '0' && result <= '9')
					result -= '0';
				
				// Cleared so the fallback error below is not also sent.
				succeeded = false;
				if (!cancelled)
					reportResult(result);
			}
		}
		
		if (succeeded && !cancelled && listener != null)
			listener.onError(new NetworkErrorException("Activation failed."));
	}

	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public void run() {
		// Reset at the start of run, so cancel only takes effect once the thread is running.
		cancelled = false;
		succeeded = false;
		try
		{
			verify();
		}
		catch (Throwable ex)
		{
			if (!cancelled && listener != null)
				listener.onError(ex);
		}
	}

}
