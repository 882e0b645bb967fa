/*
 * Small static helpers over an Android Context: the installed package's version code and name,
 * handing a download to the system DownloadManager, hashing text to MD5 hex, and the screen width.
 * The methods share no state and need no call order. Each one reads what it needs from the Context
 * passed in, or from the text alone in the case of md5.
 */
package com.syvevan.talkie.net;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {

    /**
     * versionCode of the installed app, or 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 asks for no extra package details, and only the plain versionCode field is
            // read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package name, so this checked exception is not expected
            // here; 0 stands for an unknown version.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * versionName of the installed app, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Hands the url (a new app package) to the system DownloadManager, which shows its progress
     * and completion as a notification.
     */
    public static void enqueueDownload(Context context, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The APK MIME type is stored with the download, so the finished file is handled as an app
        // package.
        request.setMimeType("application/vnd.android.package-archive");
        // VISIBLE_NOTIFY_COMPLETED keeps the notification shown while the file downloads and after
        // it finishes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id that enqueue returns is not kept, so callers can't query or cancel this
        // download through it.
        downloadManager.enqueue(request);
    }

    /**
     * MD5 of the UTF-8 bytes of text, as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff rather than
                // ffffffff. %02x pads 10 to 0a, which keeps two digits per byte and 32 for the
                // 16-byte digest.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this branch is not expected; rethrowing
            // unchecked spares callers a try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
