/*
 * Talks to the dictionary server over HTTP. connect asks for the header by appending "&header" to
 * the base URL and returns the record count. download fetches one record by appending "&record="
 * and its id, then copies the body to the caller's stream. Redirects are followed by hand and
 * rewrite the base URL, so later requests, getUrl and getMessage use the new address. The
 * timestamp of the last fetched record is kept for getTimestamp.
 */
package com.fenlerel.msdict.download;

import com.fenlerel.debug.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader {
	
	public HttpRecordLoader(String url)
	{
		timestamp = null;
		this.url = url;
	}
	
	private int fetchRecordCount(String url) throws IOException
	{
		int count;
		Assert.logDebug("[RecordHttpLoader] ", "Loading Record count:" + url);
		
		URL u = new URL(url);
		URLConnection c = u.openConnection();
		c.connect();
		String contentType = c.getContentType();

		// The response must carry exactly this content type and a record count above zero, or it
		// is rejected.
		if (contentType == null || !contentType.equals("aplication/x-msdict-header")) 
		{
			throw new IOException("Invalid server response.");
		}

		
		count = c.getHeaderFieldInt("X-MSDict-Record-Count", -1);

		if (count <= 0)
		{
			throw new IOException("Invalid server response.");
		}

		this.totalLength = c.getHeaderFieldInt("X-MSDict-Total-Length", 0);

		Assert.logDebug("[RecordHttpLoader] ", 
				"Record count loaded successfully:" + url + ", RecordCount: " + count + ".");
		
		return count;			
	}

	private void fetchRecord(int record, OutputStream os) throws IOException
	{
		Assert.logDebug("[RecordHttpLoader] ", "Loading record from: " + this.url + "&record=" + record);

		InputStream is = null;
		HttpURLConnection c = null;
		
		try
		{
			while (true)
			{
				URL u = new URL(this.url + "&record=" + record);
				c = (HttpURLConnection) u.openConnection();
				// Redirects are handled below so that the base URL can be taken from Location: for
				// a Location of X&record=5 the new base is X, and the request is repeated.
				c.setInstanceFollowRedirects(false);
				c.connect();
				
				int rc = c.getResponseCode();
				if (rc >= HttpURLConnection.HTTP_MULT_CHOICE &&
					rc <  HttpURLConnection.HTTP_BAD_REQUEST)
				{
					String newloc = c.getHeaderField("Location");
					int pos = (newloc == null) ? -1 : newloc.indexOf("&record=");
					if (pos < 0)
						throw new IOException("Invalid server response.");
					this.url = newloc.substring(0, pos);

					c.disconnect();
					continue;
				}
				
				break;
			}
			
			// An absent timestamp header is stored as "n/a", so once a response gets here,
			// getTimestamp is not null.
			this.timestamp = c.getHeaderField("X-MSDict-Timestamp");
			if (this.timestamp == null)
				this.timestamp = "n/a";
			
			String contentType = c.getContentType();
			if (contentType == null ||
				!contentType.equals("aplication/x-msdict-record")) 
			{
				throw new IOException("Cannot connect to server.");
			}
			
			copyStream(c.getInputStream(), os);
			
			Assert.logDebug("[RecordHttpLoader] ", 
					"Record loaded successfully:" + this.url + "&record=" + record);
		}
		finally
		{
			if (c != null)
			{
				c.disconnect();
				c = null;
			}
			
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e) {}
				is = null;
			}
		}
	}
	
	public String getTimestamp()
	{
		return timestamp;
	}
	
	public void download(int recId, OutputStream os)
		throws IOException
	{
		fetchRecord(recId, os);
	}
	
    void copyStream(InputStream is, OutputStream os) throws IOException
    {
    	byte buf[] = new byte[64*1024-1];
    	
		// Reads until end of stream (-1) and writes only the chunks that hold data.
		for (int len = 0; len != -1;)
		{
			len = is.read(buf);
			if (len > 0)
				os.write(buf, 0, len);
		}	
    }

	public String getMessage() {
		return "The dictionary at " + this.url + " has changed on the server.";
	}

	public String getUrl() {
		return this.url;
	}

	public int connect() throws IOException {
		return fetchRecordCount(this.url + "&header");
	}

	protected int totalLength;
	protected String url;
	protected String timestamp;
}
