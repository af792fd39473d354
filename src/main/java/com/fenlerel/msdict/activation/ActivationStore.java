/*
 * Reports activation by whether the private file .activated exists. Only FileNotFoundException
 * gives false, so a close failure still returns true.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ActivationStore {
	public static boolean isActivated(Context context)
	{
		InputStream inputStream;
		try {
			inputStream = context.openFileInput(".activated");
			inputStream.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
		}
		
		return true;
	}

}
