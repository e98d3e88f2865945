/*
 * Stand-in for the Wi-Fi camera's SDK (a native library that drives the camera, a device), which
 * no registry here serves: written from MainActivity's calls, with only the members it calls. The
 * stand-in camera's picture is the resource given to F_AdjBackGround; it reports through EventBus
 * as the camera does: SDStatus_Changed, ReceiveBMP and SavePhotoOK.
 */
package com.joyhonest.wifination;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import org.simple.eventbus.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;

public class wifination {
    public static Context appContext;

    private static Bitmap picture;
    private static boolean bRevBmp;
    private static int nRota;
    private static boolean bFlip;
    private static float fScal = 1;
    private static int nRecordW = 1280, nRecordH = 720;
    private static String sRecordPath;
    private static long nRecordStart;

    public static void F_AdjBackGround(Context context, int resId) {
        picture = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void naSetRevBmp(boolean b) {
        bRevBmp = b;
    }

    public static void naSetCameraDataRota(int rota) {
        nRota = rota;
    }

    public static void naSetFlip(boolean b) {
        bFlip = b;
    }

    public static void naSetScal(float scal) {
        fScal = scal;
    }

    public static void naSetRecordWH(int w, int h) {
        nRecordW = w;
        nRecordH = h;
    }

    /** Opens the stream: the camera reports itself connected and, when asked for bitmaps, sends its picture. */
    public static void naInit(String s) {
        EventBus.getDefault().post(1, "SDStatus_Changed");
        if (bRevBmp) {
            EventBus.getDefault().post(picture, "ReceiveBMP");
        }
    }

    /** Closes the stream; the stand-in's stream is the one frame that naInit sent, so nothing stays open. */
    public static void naStop() {
    }

    public static void naSnapPhoto(String path, int n) {
        write(path);
        EventBus.getDefault().post("00" + path, "SavePhotoOK");
    }

    public static void naStartRecord(String path, int n) {
        sRecordPath = path;
        nRecordStart = SystemClock.elapsedRealtime();
    }

    /** Milliseconds since the recording started, 0 when not recording. */
    public static int naGetRecordTime() {
        return sRecordPath == null ? 0 : (int) (SystemClock.elapsedRealtime() - nRecordStart);
    }

    /** Ends a recording: no encoder runs here, so the file holds the picture. Does nothing when not recording. */
    public static void naStopRecord_All() {
        if (sRecordPath == null) {
            return;
        }
        String path = sRecordPath;
        sRecordPath = null;
        write(path);
        EventBus.getDefault().post("01" + path, "SavePhotoOK");
    }

    /** Writes the picture, scaled to the size naSetRecordWH set, as a JPEG file. */
    private static void write(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createScaledBitmap(picture, nRecordW, nRecordH, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
