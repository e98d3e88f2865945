/*
 * Runs the live camera screen. It shows frames that arrive through the EventBus, takes photos and
 * toggles recordings at a saved resolution, and reacts to device key and connection events.
 * onCreate registers for events and starts a background HandlerThread. onResume then opens the
 * stream on that thread through F_OpenStream, and onPause stops recording and the stream.
 * MyApp.bIsConnect and MyApp.bisRecording are shared state: the SD-status subscriber, the photo
 * and record paths and the button guards read or write them. The chosen resolution is kept under
 * the "solution" preference and is reapplied before recordings and before photos taken while not
 * recording.
 */
package com.fenbetix.fenbetix3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joyhonest.wifination.wifination;
import com.fenbetix.fenbetix3.view.CustomDialog;
import com.fenbetix.fenbetix3.view.VideoActivity;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class MainActivity extends Activity {

    private Button btn_photo,btn_record,btn_resolution,btn_rotate,btn_gallery;
    private TextView tv_scale,tv_recordTime,tv_resolution,tv_rotate,tv_video,tv_files;
    private ImageView DispImageView;

    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;

    /**
     * Flip state passed to wifination.naSetFlip. The rotate button toggles it, and it starts
     * unflipped for each new activity instance.
     */
    private boolean bFlip=false;
    /**
     * Holds the last flag passed to paiORlu: 0 for a photo, any other value for the record toggle.
     */
    private int paiORlu=0;
    /**
     * Zoom factor, changed in steps of 0.2 by getkey and kept between 1 and 2.
     */
    private float scal=1;
    private String filename;

    /**
     * Whether the controls are shown. Tapping the image flips it and calls showView or hideView.
     */
    private boolean isShow=true;

    /**
     * Elapsed recording time in whole seconds. RecTimeRunable refreshes it, and it is reset to 0
     * when recording stops.
     */
    private int RecTime = 0;
    private final Handler RecHandler = new Handler();
    /**
     * Reposts itself every 400 ms on RecHandler, so the timer stops only through
     * removeCallbacksAndMessages. The millisecond count becomes whole seconds and is split into
     * minutes and seconds: 125000 ms gives 125 s, shown as 02:05.
     */
    private final Runnable RecTimeRunable = () -> {
        RecTime = wifination.naGetRecordTime()/1000;
        int shi,miao;
        shi=RecTime/60;
        miao=RecTime%60;
        tv_recordTime.setText(String.format("%02d:%02d",shi,miao));
        RecHandler.postDelayed(this.RecTimeRunable, 400);
    };



    /**
     * Cleared when a photo is taken and set again 200 ms later, so photo requests arriving inside
     * that window are dropped.
     */
    boolean bCanSnap=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so wifination has an application context before any of the other calls into it
        // below.
        wifination.appContext=getApplicationContext();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main2);
        this.getWindow().setNavigationBarColor(Color.parseColor("#000000"));
        // 黑色状态栏
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#000000"));


        // Registers the @Subscriber methods for frame, SD status, key and saved-photo events;
        // onDestroy unregisters them.
        EventBus.getDefault().register(this);
        wifination.F_AdjBackGround(getApplicationContext(), R.mipmap.bg);

        sharedPreferences = this.getSharedPreferences("fenbetix", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The background thread must be started here, before onResume runs, because F_OpenStream
        // posts openRunnable to openHandler on this thread's Looper.
        hThread = new HandlerThread("MyHandlerThread");
        hThread.start();
        openHandler = new Handler(hThread.getLooper());//自定义线程传入Looper
        String ss=getIntent().getStringExtra("ssid");
        // Any ssid extra other than "1" shows the Wi-Fi prompt before the views are set up.
        if(!ss.equals("1"))
        {
            wifiDialog();
        }
        initView();

    }


    /**
     * Finds the views and wires their listeners. The record time label starts invisible and the
     * zoom label gone until showScale uses it.
     */
    private void initView() {
        tv_resolution=findViewById(R.id.tv_resolution);
        tv_rotate=findViewById(R.id.tv_rotate);
        tv_video=findViewById(R.id.tv_video);
        tv_files=findViewById(R.id.tv_files);

        DispImageView = findViewById(R.id.DispImageView);
        DispImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        DispImageView.setOnClickListener(v -> {
            isShow =!isShow;
            if(isShow){
                showView();
            }else{
                hideView();
            }
        });


        btn_rotate=findViewById(R.id.btn_rotate);
        btn_rotate.setOnClickListener(v -> {
            bFlip=!bFlip;
            wifination.naSetFlip(bFlip);
            MyApp.PlayBtnVoice();
        });

        btn_resolution=findViewById(R.id.btn_resolution);
        // Resolution changes and the gallery are both refused while MyApp.bisRecording is true, so
        // the record size cannot be changed from here during a recording.
        btn_resolution.setOnClickListener(v -> {
            MyApp.PlayBtnVoice();
            if(MyApp.bisRecording)
            {
                return;
            }
            solutionDialog();
        });

        btn_gallery=findViewById(R.id.btn_gallery);
        btn_gallery.setOnClickListener(v -> {
            MyApp.PlayBtnVoice();
            if(MyApp.bisRecording)
            {
                return;
            }
            Intent i=new Intent(MainActivity.this,VideoActivity.class);
            startActivity(i);
            overridePendingTransition(0, 0);
        });

        tv_scale=findViewById(R.id.tv_scale);
        tv_scale.setVisibility(View.GONE);

        tv_recordTime=findViewById(R.id.tv_recordTime);
        tv_recordTime.setVisibility(View.INVISIBLE);

        btn_photo=findViewById(R.id.btn_photo);
        btn_photo.setOnClickListener(v -> {
            paiORlu(0);
        });

        btn_record=findViewById(R.id.btn_record);
        btn_record.setOnClickListener(v -> {
            paiORlu(1);
        });
    }

    /**
     * Restores every control. The record time label returns only while a recording runs, so an
     * idle timer stays hidden.
     */
    private void showView(){
        btn_rotate.setVisibility(View.VISIBLE);
        btn_record.setVisibility(View.VISIBLE);
        btn_photo.setVisibility(View.VISIBLE);
        btn_resolution.setVisibility(View.VISIBLE);
        btn_gallery.setVisibility(View.VISIBLE);
        btn_resolution.setVisibility(View.VISIBLE);
        tv_resolution.setVisibility(View.VISIBLE);
        tv_rotate.setVisibility(View.VISIBLE);
        tv_video.setVisibility(View.VISIBLE);
        tv_files.setVisibility(View.VISIBLE);
        if(MyApp.bisRecording){
            tv_recordTime.setVisibility(View.VISIBLE);
        }else{
            tv_recordTime.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Uses GONE for the controls but INVISIBLE for the record time label, so that label keeps its
     * layout space.
     */
    private void hideView(){
        btn_rotate.setVisibility(View.GONE);
        btn_record.setVisibility(View.GONE);
        btn_photo.setVisibility(View.GONE);
        btn_resolution.setVisibility(View.GONE);
        btn_gallery.setVisibility(View.GONE);
        btn_resolution.setVisibility(View.GONE);
        tv_resolution.setVisibility(View.GONE);
        tv_rotate.setVisibility(View.GONE);
        tv_video.setVisibility(View.GONE);
        tv_files.setVisibility(View.GONE);
        tv_recordTime.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows the prompt without dimming the screen behind it. OK dismisses it and opens the system
     * Wi-Fi settings screen; Cancel only dismisses it.
     */
    public void wifiDialog(){
        final CustomDialog dialog = new CustomDialog(MainActivity.this, R.style.customDialog, R.layout.wifi_connect_dialog_layout);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0f;
        window.setAttributes(lp);
        TextView no = dialog.findViewById(R.id.cancel);
        no.setOnClickListener(v -> {
            dialog.dismiss();
        });
        TextView yes = dialog.findViewById(R.id.ok);
        yes.setOnClickListener(v -> {
            dialog.dismiss();
            Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
            startActivity(wifiSettingsIntent);
            overridePendingTransition(0, 0);
        });
    }

    /**
     * A flag of 0 takes a photo, and any other value toggles recording. Both paths do nothing
     * while MyApp.bIsConnect is false.
     */
    private void paiORlu(int flag){
        paiORlu=flag;
        if(paiORlu==0){
            if(MyApp.bIsConnect&&bCanSnap)
            {
                bCanSnap=false;
                MyApp.PlayPhotoMusic();
                // The size is reapplied only when not recording. A stored 720 sets 720 by 1280,
                // and any stored value other than 480, 720 or 1080 leaves the current size
                // unchanged.
                if(!MyApp.bisRecording)
                {
                    int sol=sharedPreferences.getInt("solution",720);
                    if(sol==480){
                        wifination.naSetRecordWH(480, 640);
                    }else if (sol==720){
                        wifination.naSetRecordWH(720, 1280);
                    }else if(sol==1080){
                        wifination.naSetRecordWH(1080, 1920);
                    }
                }


                filename=MyApp.getFileNameFromDate(false, true);
                wifination.naSnapPhoto(filename, 0);
                // Re-enables photos after 200 ms, on the main thread that created this Handler.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    bCanSnap=true;
                }, 200);
            }
        }
        else{
            if(MyApp.bIsConnect)
            {
                // Stopping clears the timer callbacks and resets the button image. Starting
                // applies the stored size, shows the timer and begins polling it.
                if(MyApp.bisRecording)
                {
                    tv_recordTime.setVisibility(View.INVISIBLE);
                    wifination.naStopRecord_All();
                    RecHandler.removeCallbacksAndMessages(null);
                    RecTime=0;
                    btn_record.setBackgroundResource(R.mipmap.video);
                }
                else{
                    int sol =sharedPreferences.getInt("solution",720);
                    if(sol==480){
                        wifination.naSetRecordWH(480, 640);
                    }else if (sol==720){
                        wifination.naSetRecordWH(720, 1280);
                    }else if(sol==1080){
                        wifination.naSetRecordWH(1080, 1920);
                    }
                    tv_recordTime.setVisibility(View.VISIBLE);
                    recFilename=MyApp.getFileNameFromDate(true, true);
                    wifination.naStartRecord(recFilename, 0);
                    RecHandler.post(RecTimeRunable);
                    btn_record.setBackgroundResource(R.mipmap.videoing);
                    RecHandler.post(RecTimeRunable);

                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        MediaStore.Video.Media.getContentUri(recFilename);
                    }, 500);
                }
                // The shared flag flips only after the start or stop call, and only when
                // connected, so a press while disconnected leaves the state unchanged.
                MyApp.bisRecording=!MyApp.bisRecording;
            }
        }
    }

    /**
     * Name of the current recording, kept in a field so the delayed runnable in paiORlu can read
     * it.
     */
    private String recFilename;

    @Subscriber(tag = "ReceiveBMP")
    private void ReceiveBMP(Bitmap bmp) {
        // Shows each frame posted under the ReceiveBMP tag, replacing the previous one.
        DispImageView.setImageBitmap(bmp);
    }

    @Subscriber(tag = "SDStatus_Changed")
    private  void SDStatus_Changed (int SDStatus)
    {
        // Only bit 0 of the low byte counts. 0x0103 gives low byte 0x03, so bIsConnect becomes
        // true; 0x0102 makes it false.
        byte lowByte =(byte) SDStatus;
        MyApp.bIsConnect=((lowByte & 1) !=0);
    }

    @Subscriber(tag = "OnGetGP_Status")
    private void getkey(int key){
        // Only the low byte selects the action: 1 takes a photo as the photo button does, 4 zooms
        // in and 5 zooms out. Other values are ignored.
        byte lowByte=(byte)key;
        if(lowByte==1){ //拍照按键
            paiORlu(0);
        }
        else if(lowByte==5){ //缩小按键
            // Clamped to the range 1 to 2. A zoom-out at 1.0 gives 0.8, which is pulled back to 1
            // and shown as X1.0.
            scal=scal-0.2f;
            if (scal<1)scal=1;
            if (scal>2)scal=2;
            wifination.naSetScal(scal);
            showScale("X"+Math.round(scal*100)/100.0f);
        }
        else if(lowByte==4){ //放大按键
            // A zoom-in from 1.0 gives 1.2; rounding to two decimals shows it as X1.2. At 2.0 the
            // result stays at 2.
            scal=scal+0.2f;
            if (scal<1)scal=1;
            if (scal>2)scal=2;
            wifination.naSetScal(scal);
            showScale("X"+Math.round(scal*100)/100.0f);
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the stream each time the screen returns, including after the gallery or the
        // Wi-Fi settings.
        F_OpenStream();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops any recording and the stream, and the flag, timer and REC button
        // show it stopped. onResume reopens the stream.
        wifination.naStopRecord_All();
        MyApp.bisRecording=false;
        RecHandler.removeCallbacksAndMessages(null);
        RecTime=0;
        tv_recordTime.setVisibility(View.INVISIBLE);
        btn_record.setBackgroundResource(R.mipmap.video);
        wifination.naStop();
    }

    @Override
    public void onDestroy() {
        // Drops queued timer and open work before quitting the background thread, and unregisters
        // first so no further events reach this activity.
        EventBus.getDefault().unregister(this);
        RecHandler.removeCallbacksAndMessages(null);
        openHandler.removeCallbacksAndMessages(null);
        hThread.quit();
        super.onDestroy();
    }

    /**
     * Highlights the stored choice (default 720) in #339966 and the others in white. A tap
     * recolours the rows, applies the size at once and commits the new value synchronously, so the
     * next photo or recording reads it.
     */
    public void solutionDialog(){
        final CustomDialog dialog = new CustomDialog(MainActivity.this, R.style.customDialog, R.layout.solution_dialog_layout);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0;
        window.setAttributes(lp);
        TextView tv1=dialog.findViewById(R.id.tv1);
        TextView tv2=dialog.findViewById(R.id.tv2);
        TextView tv3=dialog.findViewById(R.id.tv3);
        RelativeLayout r1=dialog.findViewById(R.id.r1);
        RelativeLayout r2=dialog.findViewById(R.id.r2);
        RelativeLayout r3=dialog.findViewById(R.id.r3);
        int solution=sharedPreferences.getInt("solution",720);
        if(solution==480){
            tv1.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
        }
        else if(solution==720){
            tv2.setTextColor(Color.parseColor("#339966"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
        }
        else if(solution==1080){
            tv3.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
        }

        r1.setOnClickListener(v -> {
            MyApp.PlayBtnVoice();
            tv1.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
            wifination.naSetRecordWH(480, 640);
            editor.putInt("solution", 480);
            editor.commit();
        });
        r2.setOnClickListener(v -> {
            MyApp.PlayBtnVoice();
            tv2.setTextColor(Color.parseColor("#339966"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
            wifination.naSetRecordWH(720, 1280);
            editor.putInt("solution", 720);
            editor.commit();
        });
        r3.setOnClickListener(v -> {
            MyApp.PlayBtnVoice();
            tv3.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
            wifination.naSetRecordWH(1080, 1920);
            editor.putInt("solution", 1080);
            editor.commit();
        });
    }



    private HandlerThread hThread ;
    private  Handler openHandler;

    /**
     * Runs on the main thread. After 50 ms it clears any pending openRunnable on the background
     * thread and posts a new one 50 ms later, so resumes close together leave a single pending
     * open.
     */
    private void F_OpenStream()
    {
        MyApp.forceSendRequestByWifiData(this);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            openHandler.removeCallbacksAndMessages(null);
            openHandler.postDelayed(openRunnable, 50);
        }, 50); //延时50毫秒执行
    }

    /**
     * Runs on hThread and sets bitmap delivery and a 90 degree data rotation before calling
     * naInit.
     */
    Runnable openRunnable =() ->
    {
        wifination.naSetRevBmp(true);
        wifination.naSetCameraDataRota(90);
        wifination.naInit("");
    };
    /**
     * Set to true when F_GetWifiType matches one of its address prefixes.
     */
    boolean lianjie=false;
    /**
     * Classifies the current network by its IPv4 address minus the last octet. It returns the code
     * paired with the matching prefix, and 7 when none match. The SSID is also read, stripped of
     * quotes and cut to its last four characters.
     */
    public int F_GetWifiType() {
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String szTmp=null;
        if (connectionInfo != null) {
            szTmp = connectionInfo.getSSID();
        }
        if (szTmp != null) {
            szTmp = szTmp.replace("\"", "");
            if (szTmp.length() > 4) {
                szTmp = szTmp.substring(szTmp.length() - 4);
            }
        }
        int ip = connectionInfo.getIpAddress(); // 得到IPV4地址
        String ipString = intToIp(ip);
        ipString=ipString.substring(0, ipString.lastIndexOf("."));
        if(ipString.equalsIgnoreCase("203.0.113")){lianjie=true; return 3;}
        if(ipString.equalsIgnoreCase("192.168.234")){lianjie=true; return 0;}
        if(ipString.equalsIgnoreCase("192.168.25")){ lianjie=true; return 1;}
        if(ipString.equalsIgnoreCase("192.168.26")){ lianjie=true; return 4;}
        if(ipString.equalsIgnoreCase("192.168.30")){lianjie=true; return 7;}
        if(ipString.equalsIgnoreCase("192.168.27")){lianjie=true; return 5;}
        if(ipString.equalsIgnoreCase("192.168.28")){lianjie=true; return 6;}
        if(ipString.equalsIgnoreCase("192.168.29")){lianjie=true; return 8;}
        if(ipString.equalsIgnoreCase("192.168.123")){lianjie=true; return 2;}
        return 7;
    }

    /**
     * Reads the lowest byte as the first octet, matching the byte order of WifiInfo.getIpAddress.
     */
    private  String intToIp( int ip) {
        return (ip & 0xFF)+ "."+((ip >> 8 ) & 0xFF) + "."+((ip >> 16 ) & 0xFF)+ "."+(ip >> 24 & 0xFF);
    }

    /**
     * Shows the zoom text for 500 ms. Each call posts its own hide, so an earlier hide can end a
     * later label sooner than 500 ms.
     */
    void showScale(String scale){

        tv_scale.setText(scale);
        tv_scale.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_scale.setVisibility(View.GONE);
            }
        }, 500); //延时500毫秒执行
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of Back finishes the activity. Repeats and all other keys go
        // to the default dispatch.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0) {
            Exit();
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }

    private void Exit(){
        finish();
    }

    @Subscriber(tag = "SavePhotoOK")
    private  void SavePhotoOK(final String FileName)
    {
        // The first two characters are a numeric prefix and the rest is the path. 00/x.jpg gives
        // prefix 0 and calls F_Save2ToGallery with true; any other number passes false. Names
        // under five characters are ignored, and a non-numeric prefix makes parseInt throw
        // NumberFormatException.
        if(FileName.length()<5)return;
        final String prefix = FileName.substring(0, 2);

        final String path = FileName.substring(2, FileName.length());

        if( Integer.parseInt(prefix)==0)
        {
            MyApp.F_Save2ToGallery(path,true);
        }
        else
        {
            MyApp.F_Save2ToGallery(path,false);
        }


    }


}
