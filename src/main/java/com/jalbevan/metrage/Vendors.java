/*
 * Keeps the app's settings and flags in one private SharedPreferences file, reached through typed
 * read and save helpers that callers give a key and a Context. is_coded and rateUs_enabled turn
 * stored strings into flags. appInstalledOrNot asks the package manager whether a package is
 * installed. downloadUrl fetches a whole HTTP body as text, and getEmail picks a device account.
 */
package com.jalbevan.metrage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Vendors 
{
	// the subscribe server; the stubs/ replacement listens here on this machine
	public static final String main_url = "http://localhost:8765/" ;
	
	// stored under "code" once the upgrade is bought
	public static final String code_pro = "metrage-pro" ;
	
	private static final String PREF_NAME = "metrage" ;
	
	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) ;
	}
	
	public static String read_from_pref(String key, String def, Context context)
	{
		return prefs(context).getString(key, def) ;
	}
	
	public static Integer read_from_pref(String key, int def, Context context)
	{
		return prefs(context).getInt(key, def) ;
	}
	
	public static void save_to_pref(String key, String value, Context context)
	{
		// commit writes synchronously, so a read right after sees the value; its boolean result is
		// dropped.
		prefs(context).edit().putString(key, value).commit() ;
	}
	
	public static void save_to_pref(String key, int value, Context context)
	{
		prefs(context).edit().putInt(key, value).commit() ;
	}
	
	public static boolean is_coded(Context context)
	{
		// A missing key reads as the empty default, so a fresh install counts as not upgraded.
		return read_from_pref("code", "", context).equals(code_pro) ;
	}
	
	public static boolean rateUs_enabled(Context context)
	{
		// Only the exact string "n_done" turns rating off; a missing or other value leaves it on.
		return !read_from_pref("rateUs_enabled", "", context).equals("n_done") ;
	}
	
	public static boolean appInstalledOrNot(Context context, String packageName)
	{
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) ;
			return true ;
		} catch (PackageManager.NameNotFoundException e) {
			return false ;
		}
	}
	
	public static String downloadUrl(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection() ;
		// Each wait is capped at 10 s and then throws, and an error status also comes out of
		// getInputStream as an IOException.
		conn.setConnectTimeout(10000) ;
		conn.setReadTimeout(10000) ;
		try {
			InputStream in = conn.getInputStream() ;
			ByteArrayOutputStream out = new ByteArrayOutputStream() ;
			byte[] buffer = new byte[1024] ;
			// Reads 1 KB at a time until read returns -1, holding the whole body in memory before
			// decoding it as UTF-8.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n) ;
			}
			return out.toString("UTF-8") ;
		} finally {
			conn.disconnect() ;
		}
	}
	
	public static class UserEmailFetcher 
	{
		public static String getEmail(Context context)
		{
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google") ;
			// Null when the device has no Google account; with several, the first one returned is
			// used.
			return accounts.length > 0 ? accounts[0].name : null ;
		}
	}
}
