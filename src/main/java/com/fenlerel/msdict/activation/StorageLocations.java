package com.fenlerel.msdict.activation;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

public class StorageLocations {
	/**
	 * The roots of the external storage that is mounted now; with readOnly
	 * also storage that is mounted read-only.
	 */
	public static ArrayList<String> getLocations(Context context, boolean readOnly)
	{
		ArrayList<String> locations = new ArrayList<>();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| (readOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)))
			locations.add(Environment.getExternalStorageDirectory().getPath());
		return locations;
	}
}
