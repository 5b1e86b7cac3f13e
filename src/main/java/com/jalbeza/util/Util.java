/*
 * Static helpers for screen metrics and dp-to-pixel conversion, for reading assets and file
 * headers, for checks on connectivity, install source and debug builds, and for opening store or
 * email intents. Build flags are read by reflection, either from com.jalbeza.bible.BuildConfig
 * directly or from a BuildConfig class whose package is given by the build_config_package string
 * resource. Many methods catch failures, log them, and return null, false or a zero-filled buffer
 * instead of throwing; invokeDeclaredMethod instead lets reflection errors reach its caller.
 */
package com.jalbeza.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.jalbeza.bible.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class Util {

	/**
	 * 66 abbreviations in canonical order, from "Gen" at index 0 to "Rev" at index 65.
	 */
	public static final String[] PROTESTANT_BOOK_NAME_ABBRE_ARRAY = {"Gen", "Exo", "Lev", "Num", "Deu", "Jos", "Jdg", "Rut",
			"1Sa", "2Sa", "1Ki", "2Ki", "1Ch", "2Ch", "Ezr", "Neh", "Est", "Job", "Psa", "Pro", "Ecc", "Son", "Isa", "Jer",
			"Lam", "Eze", "Dan", "Hos", "Joe", "Amo", "Oba", "Jon", "Mic", "Nah", "Hab", "Zep", "Hag", "Zec", "Mal", "Mat",
			"Mar", "Luk", "Joh", "Act", "Rom", "1Co", "2Co", "Gal", "Eph", "Php", "Col", "1Th", "2Th", "1Ti", "2Ti", "Tit",
			"Phm", "Heb", "Jam", "1Pe", "2Pe", "1Jo", "2Jo", "3Jo", "Jud", "Rev"};

	/**
	 * Unrounded; 10 dp at density 2.75 gives 27.5, while dip2px rounds the same input to 28.
	 */
	public static float convertDp2Px(Context context, float dpValue) {
		return dpValue * getScreenDensity(context);
	}

	/**
	 * loadUrl only runs js as script when it is a javascript: URL; any other string is loaded as a
	 * page.
	 */
	public static void executeJavascript(WebView webView, String js) {
		webView.loadUrl(js);
	}

	public static boolean getBoolConfigValue(String configName) {
		Object value = getBuildConfigValue(configName);
		// A missing field gives false.
		return value != null && (Boolean) value;
	}

	/**
	 * Reads a field of com.jalbeza.bible.BuildConfig; a missing field gives null.
	 */
	public static Object getBuildConfigValue(String configValueName) {
		// getField finds only public fields; a missing field, or one that is not static, ends in
		// null.
		try {
			return BuildConfig.class.getField(configValueName).get(null);
		} catch (Throwable e) {
			return null;
		}
	}

	public static String getTextFromAssetsFile(Context context, String name, String encoding) {
		byte[] bytes = readFileFromAssets(context, name);
		// Null when the asset can't be read; an unknown encoding name makes Charset.forName throw.
		return bytes == null ? null : new String(bytes, Charset.forName(encoding));
	}

	public static void goPaidVersion(Context context) {
		// The target is this app's id with ".paid" appended.
		String id = BuildConfig.APPLICATION_ID + ".paid";
		try {
			// Tries the market: scheme first and falls back to the web page when no activity
			// handles it; an ActivityNotFoundException from the fallback reaches the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}

	/**
	 * Calls a method declared by the object's own class, whatever its access.
	 */
	public static Object invokeDeclaredMethod(Object object, String methodName, Class<?>[] parameterTypes, Object[] args) throws Exception {
		// Inherited methods are not found; NoSuchMethodException and invocation errors reach the
		// caller.
		Method method = object.getClass().getDeclaredMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	public static boolean isMp3File(String filePath, String fileName) {
		// If the file can't be read, head stays all zeros and both tests fail, so the result is
		// false.
		byte[] head = readFileHead(filePath, fileName);
		// An ID3 tag or an MPEG frame sync (11 set bits) starts an mp3 file.
		return (head[0] == 'I' && head[1] == 'D' && head[2] == '3') || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the info is null, which counts as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isZipFile(String filePath, String fileName) {
		byte[] head = readFileHead(filePath, fileName);
		// Matches the zip local header signature PK followed by bytes 3 and 4; an unreadable file
		// gives false.
		return head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
	}

	public static void logException(Context context, String message, Throwable e) {
		Log.e("jalbeza", context.getPackageName() + ":" + message, e);
	}

	private static byte[] readFileHead(String filePath, String fileName) {
		// Always four bytes long, so callers can index 0 to 3 without checks; bytes past a short
		// read, or all of them on failure, stay 0.
		byte[] head = new byte[4];
		try (InputStream in = new FileInputStream(new File(filePath, fileName))) {
			in.read(head);
		} catch (Throwable e) {
			Log.e("jalbeza", fileName, e);
		}
		return head;
	}
	
	public static Object createNewObject(String className){
		Object object = null;
		try {
			Class<?> cls = Class.forName(className);
			// Needs an accessible no-argument constructor; any failure is logged and null is
			// returned.
			object = cls.newInstance();
		} catch (Throwable e) {
			Log.e("jalbeza", e.getMessage(),e);
		}
		return object;
	}
	
	public static int dip2px(Context context, float dpValue) {
		final float scale = getScreenDensity(context);
		double scaled = dpValue * scale;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 27.5 + 0.5
		// gives 28.
		return (int) (scaled + 0.5);
	}

	/**
	 * Reads from the BuildConfig named by resources; a missing or unreadable flag gives false.
	 */
	public static boolean getBoolConfigValue(Context context, String configName){
		Object value = getBuildConfigValue(context, configName);
		Boolean result = Boolean.FALSE;
		if (value != null) {
			result = (Boolean) value;
		}
		return result;
	}

	public static Object getBuildConfigValue(Context context, String configValueName){
		Object value = null;
		try {
			// If the build_config_package resource is absent, getIdentifier returns 0 and
			// getString throws, so the result is null.
			String className = context.getString(context.getResources().getIdentifier("build_config_package", "string", context.getPackageName()))+".BuildConfig";
			Class<?> cls = Class.forName(className);
			Field field = cls.getField(configValueName);
			if (field != null) {
				value = field.get(null);
			}
		} catch (Throwable e) {
		}
		return value;
	}

	public static float getScreenDensity(Context context){
		return context.getResources().getDisplayMetrics().density;
	}

	public static int getScreenHeight(Context context){
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context){
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static boolean invokeStaticBooleanMethod(String methodName, Class<?> cls, Class<?>[] parameterTypes, Object[] args){
		// A null result, from a missing method or a failed call, becomes false.
		Boolean value = Boolean.FALSE;
		Object obj = invokeStaticMethod(methodName, cls, parameterTypes, args);
		if (obj != null) {
			value = (Boolean) obj;
		}
		return value;
	}
	
	public static Object invokeStaticMethod(String methodName, String className, Class<?>[] parameterTypes, Object[] args){
		Object result = null;
		try {
			// An unknown class name is logged and gives null.
			Class<?> cls = Class.forName(className);
			result = invokeStaticMethod(methodName, cls, parameterTypes, args);
		} catch (Throwable e) {
			Log.e("jalbeza", e.getMessage(), e);
		}
		return result;
	}
	
	public static Object invokeStaticMethod(String methodName, Class<?> cls, Class<?>[] parameterTypes, Object[] args){
		Object result = null;
		Method method = null;
		try {
			// Finds public methods, inherited ones included; a missing method gives null without
			// logging.
			method = cls.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
		}
		if (method != null) {
			try {
				// A null receiver means the method must be static; calling an instance method this
				// way throws, and the error is logged.
				result = method.invoke(null, args);
			} catch (Throwable e) {
				Log.e("jalbeza", e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	public static boolean isAppDebug(Context context){
		boolean debug=false;
		String pkgName = context.getPackageName();
		if (pkgName != null && pkgName.trim().length() != 0) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
				// Reads the debuggable flag of the installed package rather than a build constant.
				debug = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(Util.class.getName(), e.getMessage(),e);
			}
		}
		
		return debug;
	}
	
	public static boolean isInstallFromGooglePlay(Context context){
		boolean googlePlay = false;
		try {
			// Compares the recorded installer with the Play Store package name; a null installer
			// gives false.
			googlePlay = "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		} catch (Throwable e) {
			Log.e(Util.class.getName(), e.getMessage(),e);
		}
		return googlePlay;
	}
	
	
    public static byte[] readFileFromAssets(Context context, String name) {
        byte[] buffer = null;
        try (InputStream fis = context.getAssets().open(name)) {
            int size = 0;
            // A 1 KB chunk buffer is reused for each read; after the loop, buffer is replaced by
            // the whole contents.
            buffer = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((size = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, size);
            }
            buffer = bos.toByteArray();
        } catch (Throwable e) {
            Log.e(Util.class.getName(), e.getMessage(),e);
            // Any failure, a missing asset included, returns null rather than a partial buffer.
            return null;
        }
        return buffer;
    }
    
    public static void sendEmail(Context context, String emailAddress, String subject, String body) {
		// Each part is percent-encoded; body is added only when there is a subject, because it is
		// joined with & after ?subject.
		StringBuilder uri = new StringBuilder("mailto:" + Uri.encode(emailAddress)); //$NON-NLS-1$
		if (subject != null) {
			uri.append("?subject=" + Uri.encode(subject)); //$NON-NLS-1$
			if (body != null) {
				uri.append("&body=" + Uri.encode(body)); //$NON-NLS-1$
			}
		}
		String uriString = uri.toString();
		try {
			// ACTION_SENDTO with a mailto URI goes only to email handlers; if there is none, the
			// failure is logged with the URI as tag.
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString)));
		} catch (Throwable e) {
			Log.e(uriString,e.getMessage(),e);
		}
	}
}
