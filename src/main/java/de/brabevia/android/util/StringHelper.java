/*
 * Reads an InputStream one character at a time, using the platform default charset, into a String;
 * an IOException is logged and whatever was read until then is returned.
 */
package de.brabevia.android.util;

import de.brabevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringHelper {
	/**
	 * Converts InputStream to String
	 */
	public static String convertInputStreamToString(InputStream inputStream) {
		String result = "";

		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))){
			int i;
			while ((i = bufferedReader.read()) != -1) {
				result += (char) i;
			}
		} catch (IOException ioException){
			ZLog.e("IOException during ConvertInputStreamToString!");
		}

		return result;
	}



}
