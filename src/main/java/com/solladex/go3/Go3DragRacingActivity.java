/*
 * Runs a drag-race timing screen: a gauge shows RPM data polled from the shared Go3Manager every
 * 330 ms and speed from GPS, while mDragState_ follows the device's timer messages from reset (0)
 * through ready (1), started (2) and finished (3, or 4 once a GPS fix has been logged after the
 * finish). A reset is sent on resume and repeated every 2 s until message 0x8f confirms it. When a
 * run ends, the result is added to the list adapter after 1.5 s, written to a private file and
 * shown in a popup that hides itself after 5 s. Swipes reset the timer or reopen the results; the
 * result code tells the caller whether anything was saved.
 */
package com.solladex.go3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Go3DragRacingActivity extends Activity implements IDeviceDataIn,IDeviceStateChange {
    /**
     * Set once any result is written and never cleared, so Back reports 1 for the whole visit.
     */
    private boolean mHasSavedResult_;
    private float mResult_;
    // 0: waiting for reset confirmation, 1: ready, 2: started, 3: finished, 4: finished with GPS logged
    private byte mDragState_;
    private int mMaxRPM_;
    private ImageView mStartLight_,mEndLight_;
    private Go3Manager mGM_;
    private Go3GaugeView mGauge_;
    private AdapterDragTimerResult mDRR_;
    private Handler mHandler_;
    private GestureDetector mGesture_;
    private PopupWindow mDragRacingResult_;
    private GPSData mLastGPSData_;
    private ArrayList<GPSData> mLogGPSData_;
    private String mTitle_;
    private String mResultFName_;
    /**
     * Request code for the location settings screen; onActivityResult matches it.
     */
    private static final int REQUEST_GPS = 11111111;

    private GestureDetector.OnGestureListener mOnGesture_ = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch anywhere closes an open popup and is consumed; with no popup it passes on to
            // the views.
            return hideResult();
        }

        @Override
        public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY)
        {
            boolean msg = true;
            // A mostly horizontal fling resets the timer unless it is already ready (state 1); a
            // mostly vertical one shows the results with no auto-hide (delay -1); an equal or zero
            // fling is not consumed.
            if(velocityX!=0 && Math.abs(velocityX)>Math.abs(velocityY))
            {
                if(mDragState_ != 1)
                    resetDragTimer();
            }
            else if(velocityY!=0 && Math.abs(velocityX)<Math.abs(velocityY))
                showResult(-1);
            else
                msg = false;
            return msg;
        }
    };

    private Runnable mRuntime_ = new Runnable() {
        @Override public void run() {
            mGM_.getRuntimeData();
            // Reposts itself, so polling runs until onStop removes it.
            mHandler_.postDelayed(this,330);
        }
    };

    private Runnable mCheckReset = new Runnable() {
        @Override public void run() {
            // If the reset confirmation (0x8f) has not arrived within 2 s, the state is still 0
            // and the reset is sent again. This repeats until setResetState runs.
            mHandler_.removeCallbacks(mCheckReset);
            // A confirmed reset has already moved the state to 1, so the check ends there.
            if(mDragState_ == 0)
                resetDragTimer();
        }
    };

    private Runnable mAutoHideResult_ = new Runnable() {
        @Override public void run() {
            // Removed first so a pending hide cannot fire twice.
            mHandler_.removeCallbacks(mAutoHideResult_);
            hideResult();
        }
    };

    private Runnable mShowResult_ = new Runnable() {
        @Override public void run() {
            mHandler_.removeCallbacks(mShowResult_);
            // Left with Back before the result came: the caller was told there is none.
            if(isFinishing())
                return;
            // The 1.5 s wait after the finish lets a GPS fix arrive, moving the state to 4 so
            // speed and distance can be recorded.
            addResult();
            showResult(5000);
        }
    };

    private void checkGPS() {
        // Only warns; if the user comes back from settings with GPS still off, onActivityResult
        // closes the screen.
        if(!mGM_.isGPSReady())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_dt_gps)

            .setMessage(R.string.alerm_dt_gps)
            .setCancelable(false)
            .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),REQUEST_GPS);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void resetDragTimer(){
        mDragState_ = 0;
        // Each call posts a new check, so retries continue every 2 s while the state stays 0.
        mGM_.sendResetTimer((byte)100);
        mHandler_.postDelayed(mCheckReset,2000);
    }

    private void setResetState() {
        // Entered on confirmation 0x8f. The max RPM and the GPS log are cleared so the next run
        // records its own peak and fixes.
        mDragState_ = 1;
        mStartLight_.setImageResource(R.drawable.light_3);
        mEndLight_.setImageResource(R.drawable.light_3);
        mMaxRPM_ = 0;
        mLogGPSData_ = new ArrayList<>();
    }

    @SuppressLint("InflateParams")
    private void showResult(int delay) {
        // A popup already open is reused, so only the auto-hide timer is added.
        if(mDragRacingResult_==null) {
            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.popupwindow_timer_result, null, false);
            // The popup is sized from the gauge: a 1000 x 800 gauge gives an 800 x 320 window.
            mDragRacingResult_ = new PopupWindow(view,mGauge_.getWidth() * 4 / 5,mGauge_.getHeight() * 2 / 5, true);

            mDragRacingResult_.setBackgroundDrawable(new BitmapDrawable());
            mDragRacingResult_.showAtLocation(mGauge_,Gravity.CENTER,0,0);
            mDragRacingResult_.setAnimationStyle(R.style.LaptimerAnimation);
            mDragRacingResult_.setFocusable(true);
            mDragRacingResult_.setOutsideTouchable(true);

            ListView lv = (ListView) view.findViewById(R.id.lvwTimerResult);
            View header = li.inflate(R.layout.adapter_dragtimer_resultheader,null,false);
            lv.addHeaderView(header);

            lv.setAdapter(mDRR_);
        }
        // Zero or negative delay leaves the popup open until a touch or timer hides it.
        if(delay>0)
            mHandler_.postDelayed(mAutoHideResult_,delay);
    }

    private void addResult() {
        if(mDragState_ >= 3)
        {
            // Float.MIN_VALUE stands for no speed or distance when fewer than two fixes were
            // logged.
            float velocity = Float.MIN_VALUE;
            float distance = Float.MIN_VALUE;
            if(mDragState_==4)
            {
                int size = mLogGPSData_.size();
                if(size >1)
                {
                    // Speed is the last fix's; distance is the straight line from the first fix
                    // (the one taken at the start) to the last, not the path length.
                    velocity = mLogGPSData_.get(size - 1).GPSSpeed;
                    float r[] = new float[1];
                    GPSData s = mLogGPSData_.get(0);
                    GPSData e = mLogGPSData_.get(size-1);
                    Location.distanceBetween(s.Latitude,s.Longitude,e.Latitude,e.Longitude,r);
                    distance = r[0];
                }
            }
            // The file is written only when the adapter accepts the row.
            if(mDRR_.addData(mResult_,velocity,distance,mMaxRPM_)) {
                DataOutputStream doST;
                try {
                    // MODE_PRIVATE replaces the file, so it holds only the latest result.
                    doST = new DataOutputStream(new BufferedOutputStream(openFileOutput(mResultFName_,Context.MODE_PRIVATE)));
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",getResources().getConfiguration().locale);
                    String date = sf.format(c.getTime());
                    // Record layout: date text, the tag "autosaved", drag time, speed, distance,
                    // peak RPM, fix count, then each fix as written by saveGPSData.
                    doST.writeUTF(date);
                    doST.writeUTF("autosaved");
                    doST.writeFloat(mResult_);
                    doST.writeFloat(velocity);
                    doST.writeFloat(distance);
                    doST.writeInt(mMaxRPM_);
                    if(mLogGPSData_!=null)
                    {
                        int nCnt = mLogGPSData_.size();
                        doST.writeInt(nCnt);
                        for(int i=0;i<nCnt;i++)
                        {
                            GPSData tmp = mLogGPSData_.get(i);
                            tmp.saveGPSData(doST);
                        }
                    }
                    else
                    {
                        doST.writeInt(0);
                    }
                    doST.close();
                    // Set only after a full write and close; an I/O failure leaves the flag as it
                    // was.
                    mHasSavedResult_ = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean hideResult() {
        boolean msg = false;
        if(mDragRacingResult_!=null) {
            mDragRacingResult_.dismiss();
            mDragRacingResult_ = null;
            msg = true;
        }
        return msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go3_drag_racing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mGM_ = (Go3Manager)getApplication();
        mHasSavedResult_ = false;
        mGauge_ = (Go3GaugeView) findViewById(R.id.gvDragracing);
        mStartLight_ = (ImageView) findViewById(R.id.img_dc_start);
        mEndLight_ = (ImageView) findViewById(R.id.img_dc_end);

        mDragState_ = 0;
        mHandler_ = new Handler();
        mGesture_ = new GestureDetector(this,mOnGesture_);
        // The adapter lives as long as this activity, so results list only runs from the current
        // visit.
        mDRR_ = new AdapterDragTimerResult(getLayoutInflater());
        Intent in = getIntent();
        mTitle_ = in.getStringExtra("racingtitle");
        mResultFName_ = in.getStringExtra("resultfilename");

        TextView view = (TextView) findViewById(R.id.txt_id_dragracing);
        view.setText(mTitle_);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.go3_drag_racing, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGM_.IStateChanged = this;
        mGM_.IDataIn = this;
        mGM_.registerGPSService();
        // Every resume starts with a fresh reset, so a run in progress when the screen was left is
        // discarded.
        resetDragTimer();
        // Removed before posting so repeated resumes never start two polling loops.
        mHandler_.removeCallbacks(mRuntime_);
        mHandler_.postDelayed(mRuntime_,330);
        checkGPS();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler_.removeCallbacks(mRuntime_);
        // A pending reset retry is dropped here; the next onResume sends a new reset.
        mHandler_.removeCallbacks(mCheckReset);
        mGM_.unregisterGPSService();
        mGM_.IDataIn = null;
    }

    @Override
    public void onBackPressed() {
        if(mHasSavedResult_)
            setResult(1);
        else
            setResult(0);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == REQUEST_GPS){
            if(!mGM_.isGPSReady())
            {
                // Result 888888 tells the caller the screen closed because GPS stayed off.
                setResult(888888);
                finish();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {

        if(!mGesture_.onTouchEvent(ev))
            return super.dispatchTouchEvent(ev);
        else
            return true;
    }

    @Override
    public void onStateChange(Go3State oldstate,Go3State newstate) {

    }

    @Override
    public void onNotifyMesasge(byte msgid, String msg) {
        if(msgid == (byte)0x8f)
            setResetState();
    }

    @Override
    public void onRuntimeData(Go3DB.RuntimeData rd) {
        mGauge_.setValue(rd);
        mGauge_.invalidate();
        // Peak RPM is tracked while ready and during the run (states 1 and 2).
        if(mDragState_ == 1 || mDragState_ == 2) {
            // Peak RPM is taken while ready and running (states 1 and 2); setResetState sets it to
            // 0 for each run.
            if(rd.RPM > mMaxRPM_)
                mMaxRPM_ = rd.RPM;
        }
    }

    @Override
    public void onTimerData(Go3DB.TimerData tdata) {
        if(mDragState_==1) {
            // An end seen in state 1 means the start was not reported separately, so the run
            // finishes from ready; the end check comes first so one message carrying both ends the
            // run.
            if(tdata.isDragEnd()) {
                mDragState_ = 3;

                mEndLight_.setImageResource(R.drawable.light_1);
                mResult_ = tdata.getDragTime();
                mHandler_.postDelayed(mShowResult_,1500);
            }
            else if(tdata.isDragStart()) {
                mDragState_ = 2;
                if(mLastGPSData_!=null)
                    mLogGPSData_.add(0,mLastGPSData_);
                mStartLight_.setImageResource(R.drawable.light_1);
            }
        }
        else if(mDragState_ ==2) {
            if(tdata.isDragEnd())
            {
                mDragState_ = 3;
                mEndLight_.setImageResource(R.drawable.light_1);
                mResult_ = tdata.getDragTime();
                mHandler_.postDelayed(mShowResult_,1500);
            }
        }
    }

    @Override
    public void onGPS(GPSData gdata) {
        mGauge_.setVelocity((int)gdata.GPSSpeed);
        mLastGPSData_ = new GPSData(gdata);
        if(mLogGPSData_ == null)
            mLogGPSData_ = new ArrayList<>();
        // Fixes are logged from the start (2) until the first one after the finish (3), which
        // moves the state to 4 and stops the log.
        if(mDragState_>=2 && mDragState_<=3) {
            mLogGPSData_.add(mLastGPSData_);
            if(mDragState_ == 3)
                mDragState_ = 4;
        }
    }

    @Override
    public void onBootloader(byte[] data,int lens) {

    }
}
