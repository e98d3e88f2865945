/*
 * Drives MainActivity under Robolectric the way a user would, starting it from WelcomeActivity's
 * own intent so the "ssid" extra is the one the launcher builds. wifination answers calls by
 * posting to EventBus, which runs subscribers on the main thread, so each test drains the loopers
 * with deliver or idle before it asserts. Results are read from the files in MyApp.sLocalPath, the
 * content resolver's recorded inserts, view state, shared preferences and wifination's private
 * statics. The static controller main is set by startMain, shared with VideoListTest, and torn
 * down after each test.
 */
package com.fenbetix.fenbetix3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbetix.fenbetix3.view.VideoActivity;
import com.joyhonest.wifination.wifination;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.simple.eventbus.EventBus;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

/**
 * Native graphics gives bitmaps real pixels and sizes, which the width and height checks on
 * written JPEGs depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Static so that startMain and VideoListTest, through a static import, reach the same running
     * screen; it is null between tests.
     */
    static ActivityController<MainActivity> main;

    /** Starts the app from its launcher, with the phone on Wi-Fi at ip or on none, and lets the camera connect. */
    static MainActivity startMain(String ip) throws Exception {
        // With null the shadow's connection info is left as it is, and the no-Wi-Fi test expects
        // WelcomeActivity to read that as no address and send "0".
        if (ip != null) setWifiAddress(ip);
        // setup runs create, start and resume; WelcomeActivity starts MainActivity and finishes
        // inside onCreate, so it must already be finishing here.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.isFinishing());
        // Robolectric only records the started intent, so it is passed on by hand to build
        // MainActivity with the same extras.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        deliver();
        return main.get();
    }

    /**
     * WifiInfo is built reflectively and given the address; the shadow WifiManager then returns it
     * from getConnectionInfo, which both WelcomeActivity and F_GetWifiType read.
     */
    static void setWifiAddress(String ip) throws Exception {
        WifiInfo info = WifiInfo.class.getDeclaredConstructor().newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Runs what is due on the main thread and on the camera's thread, and what the camera posts back. */
    static void deliver() {
        // Advances the paused main clock by 100 ms, running main-thread tasks that fall due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Background loopers are drained so their work runs now; loopers whose thread has
            // ended are skipped, since nothing can run on them.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        // Picks up the runnables that EventBus posted to the main looper from those other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every insert the app made through the content resolver in this test, in order; each gallery
     * save adds one, so index 0 is the first save.
     */
    static List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
    }

    /**
     * listFiles gives no order, so callers that care sort the result.
     */
    static File[] localFiles(String ending) {
        return new File(MyApp.sLocalPath).listFiles((dir, name) -> name.endsWith(ending));
    }

    /**
     * MyApp's static flags outlive a test, so one test's recording or connection would leak into
     * the next without this reset.
     */
    @Before
    public void freshProcess() {
        MyApp.bisRecording = false;
        MyApp.bIsConnect = false;
    }

    @After
    public void close() {
        // Runs the activity's own teardown before the next test; the null check covers a test that
        // failed before startMain set main.
        if (main != null) main.pause().stop().destroy();
        main = null;
    }

    private static void click(int id) {
        main.get().findViewById(id).performClick();
        // Runs what the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last dialog shown in this test, or null when none was.
     */
    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutWifiTheDialogOffersTheWifiSettings() throws Exception {
        MainActivity activity = startMain(null);
        Dialog dialog = latestDialog();
        // With no Wi-Fi address the screen opens the dialog by itself; OK must dismiss it and open
        // the system Wi-Fi settings.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onTheCameraWifiNoDialogShowsAndCancelCloses() throws Exception {
        startMain("192.168.25.1");
        // On an address in this subnet no dialog appears, so wifiDialog is called directly to
        // check that Cancel dismisses it and starts nothing.
        assertNull(latestDialog());
        main.get().wifiDialog();
        latestDialog().findViewById(R.id.cancel).performClick();
        assertFalse(latestDialog().isShowing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void liveViewShowsTheCameraPicture() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        // Connecting posts the picture through ReceiveBMP; it is expected to be the bg resource,
        // so only its width is compared.
        assertTrue(MyApp.bIsConnect);
        ImageView picture = activity.findViewById(R.id.DispImageView);
        Bitmap frame = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.bg).getWidth(), frame.getWidth());
    }

    @Test
    public void tappingThePictureHidesAndShowsTheControls() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        // The first tap hides the controls and the second brings them back, while the record time
        // stays INVISIBLE because nothing is recording.
        click(R.id.DispImageView);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_photo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_files).getVisibility());
        click(R.id.DispImageView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_photo).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_recordTime).getVisibility());
    }

    @Test
    public void rotateFlipsThePicture() throws Exception {
        startMain("192.168.25.1");
        click(R.id.btn_rotate);
        // bFlip is private, so it is read by reflection; each rotate click toggles it.
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(wifination.class, "bFlip"));
        click(R.id.btn_rotate);
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(wifination.class, "bFlip"));
    }

    @Test
    public void resolutionDialogStoresTheChoiceAndMarksTheCurrentOne() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        click(R.id.btn_resolution);
        Dialog dialog = latestDialog();
        // The colour marks the current choice, so before any choice the second entry, tv2, is the
        // current one.
        assertEquals(Color.parseColor("#339966"), ((TextView) dialog.findViewById(R.id.tv2)).getCurrentTextColor());
        dialog.findViewById(R.id.r1).performClick();
        // Choosing r1 stores 480 under "solution" and moves the mark from tv2 to tv1.
        assertEquals(480, activity.getSharedPreferences("fenbetix", Context.MODE_PRIVATE).getInt("solution", 0));
        assertEquals(Color.parseColor("#339966"), ((TextView) dialog.findViewById(R.id.tv1)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) dialog.findViewById(R.id.tv2)).getCurrentTextColor());

        // the stored choice sizes the next photo
        click(R.id.btn_photo);
        // write scales the picture to the size naSetRecordWH set, so after the 480 choice the snap
        // is expected at 480 by 640.
        File[] photos = localFiles(".jpg");
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
    }

    @Test
    public void photoIsWrittenAndPutInTheGallery() throws Exception {
        startMain("192.168.25.1");
        click(R.id.btn_photo);
        assertEquals(1, localFiles(".jpg").length);
        // 720 rather than wifination's starting 1280 shows that MainActivity sets the record size
        // before the first snap.
        assertEquals(720, BitmapFactory.decodeFile(localFiles(".jpg")[0].getPath()).getWidth());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
        // The gallery copy goes in as an image under the same name as the local file.
        assertEquals(localFiles(".jpg")[0].getName(), inserts().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // a second snap waits 200 ms; then camera key 1 takes one
        Thread.sleep(2);
        EventBus.getDefault().post(1, "OnGetGP_Status");
        // Camera key 1 within 200 ms of the last snap is ignored; Thread.sleep moves real time
        // only, not the paused clock that the test expects to gate it.
        assertEquals(1, localFiles(".jpg").length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After 200 ms of main clock the same key takes a second photo.
        EventBus.getDefault().post(1, "OnGetGP_Status");
        assertEquals(2, localFiles(".jpg").length);
    }

    @Test
    public void recordStartsTheTimerAndStopSavesTheVideo() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        click(R.id.btn_record);
        assertTrue(MyApp.bisRecording);
        // getCreatedFromResId tells which drawable the button's background was loaded from.
        assertEquals(R.mipmap.videoing, shadowOf(activity.findViewById(R.id.btn_record).getBackground()).getCreatedFromResId());
        // The timer runs on the main clock: 66 s gives naGetRecordTime 66000 ms, shown as 1 minute
        // and 6 seconds, "01:06".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        TextView time = activity.findViewById(R.id.tv_recordTime);
        assertEquals("01:06", time.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stopping runs naStopRecord_All, which writes the file and posts "01" plus its path, so
        // the gallery gets a video insert.
        click(R.id.btn_record);
        assertFalse(MyApp.bisRecording);
        assertEquals(R.mipmap.video, shadowOf(activity.findViewById(R.id.btn_record).getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals(1, localFiles(".mp4").length);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
    }

    @Test
    public void leavingTheScreenStopsTheRecordingAndReturningShowsItStopped() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        click(R.id.btn_record);
        // Pausing alone must end the recording and save it: one file and one insert.
        main.pause();
        assertEquals(1, localFiles(".mp4").length);
        assertEquals(1, inserts().size());

        // After resume and delivery the screen must show the stopped state, and a new click must
        // start a fresh recording.
        main.resume();
        deliver();
        assertFalse(MyApp.bisRecording);
        assertEquals(R.mipmap.video, shadowOf(activity.findViewById(R.id.btn_record).getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_recordTime).getVisibility());
        click(R.id.btn_record);
        assertTrue(MyApp.bisRecording);
    }

    @Test
    public void whileRecordingResolutionAndGalleryDoNothing() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        click(R.id.btn_record);
        click(R.id.btn_resolution);
        click(R.id.btn_gallery);
        // While recording neither button may open anything.
        assertNull(latestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryOpensTheVideoList() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        click(R.id.btn_gallery);
        assertEquals(VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionIsBitZeroOfTheLowByteAndGatesPhotoAndRecord() throws Exception {
        startMain("192.168.25.1");
        // Connection is bit 0 of the low byte: 0x101 has low byte 0x01 and connects, 0x100 has low
        // byte 0x00 and disconnects although bit 8 is set.
        EventBus.getDefault().post(0x101, "SDStatus_Changed");
        assertTrue(MyApp.bIsConnect);
        EventBus.getDefault().post(0x100, "SDStatus_Changed");
        assertFalse(MyApp.bIsConnect);
        click(R.id.btn_photo);
        click(R.id.btn_record);
        // Disconnected, photo and record must do nothing.
        assertEquals(0, localFiles(".jpg").length);
        assertFalse(MyApp.bisRecording);
    }

    @Test
    public void savedNamesPickImageOrVideoAndShortOnesAreIgnored() throws Exception {
        startMain("192.168.25.1");
        File file = new File(MyApp.sLocalPath, "a.mp4");
        // The file must exist for the gallery copy to open it.
        file.createNewFile();
        // "0" is shorter than the two-character prefix and must be ignored without an insert.
        EventBus.getDefault().post("0", "SavePhotoOK");
        assertEquals(0, inserts().size());
        // The test expects a "02" prefix on an .mp4 path to be inserted as a video.
        EventBus.getDefault().post("02" + file.getPath(), "SavePhotoOK");
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
    }

    @Test
    public void zoomKeysStepClampAndShowTheLabel() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        TextView label = activity.findViewById(R.id.tv_scale);
        // One key 4 raises the zoom from X1.0 to X1.2, so a step is 0.2; the label shows for under
        // 500 ms, then goes.
        EventBus.getDefault().post(4, "OnGetGP_Status");
        assertEquals("X1.2", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, label.getVisibility());
        // Six more steps would reach 2.4, but the zoom clamps at 2.0, and wifination's fScal holds
        // the same value.
        for (int i = 0; i < 6; i++) EventBus.getDefault().post(4, "OnGetGP_Status");
        assertEquals("X2.0", label.getText().toString());
        assertEquals(2f, ReflectionHelpers.<Float>getStaticField(wifination.class, "fScal"), 0f);
        // Six key 5 steps from 2.0 would reach 0.8, but the zoom clamps at 1.0.
        for (int i = 0; i < 6; i++) EventBus.getDefault().post(5, "OnGetGP_Status");
        assertEquals("X1.0", label.getText().toString());
    }

    @Test
    public void backClosesTheMainScreen() throws Exception {
        MainActivity activity = startMain("192.168.25.1");
        // Only the key-down event is sent; it alone must finish the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiTypeFollowsThePhonesSubnet() throws Exception {
        // The first three octets of the phone's address pick the type; the assertion message names
        // the subnet, so a failure shows which one.
        String[] subnets = {"192.168.234", "192.168.25", "192.168.123", "203.0.113", "192.168.26",
                "192.168.27", "192.168.28", "192.168.30", "192.168.29"};
        int[] types = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        MainActivity activity = startMain("10.0.0.1");
        assertEquals(7, activity.F_GetWifiType());
        for (int i = 0; i < subnets.length; i++) {
            // Changing the connection info is enough, since F_GetWifiType reads it again on each
            // call without a restart.
            setWifiAddress(subnets[i] + ".1");
            assertEquals(subnets[i], types[i], activity.F_GetWifiType());
        }
    }
}
