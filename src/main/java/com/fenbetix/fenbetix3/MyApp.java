package com.fenbetix.fenbetix3;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyApp extends Application {

    public static boolean bisRecording = false;
    public static boolean bIsConnect = false;
    /** The folder where photos and videos are kept. */
    public static String sLocalPath;

    private static MyApp app;
    private static MediaActionSound shutterSound;
    private static ConnectivityManager.NetworkCallback wifiCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        File dir = getExternalFilesDir(null);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        sLocalPath = dir.getAbsolutePath();
        shutterSound = new MediaActionSound();
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public static void PlayBtnVoice() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public static void PlayPhotoMusic() {
        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * A name made of the date and time down to the millisecond, so that names sort by time:
     * yyyyMMdd_HHmmss_SSS plus ".mp4" or ".jpg". With bLocal it is the whole path in sLocalPath.
     */
    public static String getFileNameFromDate(boolean bVideo, boolean bLocal) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
                + (bVideo ? ".mp4" : ".jpg");
        return bLocal ? sLocalPath + "/" + name : name;
    }

    /** File Uris of the photos (.jpg) or the videos (.mp4) in sLocalPath. */
    public static List<Uri> F_GetAllLocalFiles(boolean bPhoto) {
        List<Uri> list = new ArrayList<>();
        File[] files = new File(sLocalPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(bPhoto ? ".jpg" : ".mp4")) {
                    list.add(Uri.fromFile(file));
                }
            }
        }
        return list;
    }

    /** Copies the file into the phone's gallery, as an image or as a video, under its own name. */
    public static void F_Save2ToGallery(String sPath, boolean bPhoto) {
        File file = new File(sPath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, bPhoto ? "image/jpeg" : "video/mp4");
        Uri uri = app.getContentResolver().insert(bPhoto ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Deletes the file that a Uri string from F_GetAllLocalFiles names. */
    public static void DeleteImage(String sUri) {
        new File(Uri.parse(sUri).getPath()).delete();
    }

    /**
     * Asks for a Wi-Fi network and binds the process to it once it is available, so that traffic
     * to the camera goes over Wi-Fi while mobile data is on.
     */
    public static void forceSendRequestByWifiData(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifiCallback != null) {
            cm.unregisterNetworkCallback(wifiCallback);
        }
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                cm.bindProcessToNetwork(network);
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        cm.requestNetwork(request, wifiCallback);
    }
}
