/*
 * Installs a process-wide handler for uncaught exceptions whenever a subclass activity is created,
 * and on a crash turns the error into a prefilled email draft. The handler builds the body from
 * the stack traces of the throwable and its causes, plus a block of screen, locale, build and
 * app-version fields. It then starts a send-to activity with a mailto URI, finishes the activity
 * and ends the process. Because onCreate replaces the default handler each time, the most recently
 * created subclass instance is the context that sends the report.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    /**
     * Prints the message first, skipping it when null or empty. It then calls printStackTrace on
     * the throwable and again on each cause in turn, all into one string. A null error gives only
     * the message, or an empty string.
     */
    private String getStackTrace(String message, Throwable error) {
        StringWriter stringWriter = new StringWriter(); PrintWriter printWriter = new PrintWriter(stringWriter);
        if ((message != null && !TextUtils.isEmpty(message))) printWriter.println(message);
        while (error != null) { error.printStackTrace(printWriter);  error = error.getCause(); }
        String string = stringWriter.toString(); printWriter.close(); return string;
    }

    /**
     * On Lollipop and later the read grant travels as a flag on the intent. On older versions each
     * URI in sentUris is granted to packageName one at a time through the context.
     */
    private void grantPermission(Context context,Intent intent, String packageName, List<Uri> sentUris){
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) { intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION ); } else { for( Uri uri : sentUris ) { context.grantUriPermission( packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION ); } };
    }

    /**
     * An ACTION_SENDTO intent with mailto data limits the handlers to email apps. The subject is
     * the package name and the body joins the trace with getPhoneInfo.
     */
    private void handleUncaughtException(Thread thread, Throwable throwable){
	    Intent emailSend = new Intent(android.content.Intent.ACTION_SENDTO);
	    Uri uri = Uri.parse("mailto:crash-report@mail.example"); emailSend.setData(uri);
		String subject = getPackageName() + " Crash Report";
		String body = "The app crashed, but a report will be sent to developer to help fix the issue !\n\n" + getStackTrace(null, throwable) + "\n" + getPhoneInfo() +"\n\nThe email will be sent to app developer. Please do not remove the above content.";
	    
        emailSend.putExtra(Intent.EXTRA_SUBJECT, subject); emailSend.putExtra(Intent.EXTRA_TEXT, body);
        // The draft activity is started before this activity finishes and the process is killed,
        // so the email app is what the user sees next. System.exit follows as a second call to end
        // the process.
        startActivity(emailSend);  finish();
        android.os.Process.killProcess( android.os.Process.myPid()); System.exit(0);
    }

    /**
     * Returns newline-separated KEY=value lines: screen size in pixels, default locale country and
     * language, android.os.Build fields, SDK level and release, and a fixed app version string.
     * The result starts with a newline, so it can be appended directly after other text.
     */
    public String getPhoneInfo(){
    	String phoneInfo = "\nSCREEN_WIDTH=" + getResources().getDisplayMetrics().widthPixels + " SCREEN_HEIGHT=" + getResources().getDisplayMetrics().heightPixels;
        phoneInfo += "\nCOUNTRY=" + Locale.getDefault().getCountry() + " LANGUAGE=" + Locale.getDefault().getLanguage();
        phoneInfo += "\nMANUFACTURER=" + android.os.Build.MANUFACTURER;
        phoneInfo += "\nPRODUCT=" + android.os.Build.PRODUCT;
        phoneInfo += "\nBRAND=" + android.os.Build.BRAND;
        phoneInfo += "\nMODEL=" + android.os.Build.MODEL;
        phoneInfo += "\nBOARD=" + android.os.Build.BOARD + "\nDEVICE=" + android.os.Build.DEVICE + "\nFINGERPRINT=" + android.os.Build.FINGERPRINT;
        phoneInfo += "\nHARDWARE=" + android.os.Build.HARDWARE + "\nHOST=" + android.os.Build.HOST + "\nDISPLAY=" + android.os.Build.DISPLAY + "\nDEVICEID=" + android.os.Build.ID;
        phoneInfo += "\nUSER=" + android.os.Build.USER + "\nSERIAL=" + android.os.Build.SERIAL + "\nSDK_INT=" + Build.VERSION.SDK_INT + "\nANDROID_VERSION=" + Build.VERSION.RELEASE;
        phoneInfo += "\nAPP_VERSION_NAME=1.6";
        return phoneInfo;
    }

	@Override protected void onCreate(Bundle savedInstanceState) {  super.onCreate(savedInstanceState);
        // This sets the default handler for every thread in the process, not only the UI thread.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { @Override public void uncaughtException(Thread thread, Throwable ex) { handleUncaughtException(thread, ex); } });
	}

}
