/*
 * Drives a lap-timer screen that shows live gauge values from the application object (cast to
 * Go3Manager) and records laps sent in through the IDeviceDataIn and IDeviceStateChange callbacks.
 * A Handler polls for runtime data every 330 ms, and onRuntimeData tracks the RPM range between
 * laps, which onTimerData attaches to each finished lap before passing it to the result adapter.
 * Gestures drive the screen: a horizontal fling offers to save recorded laps, a vertical fling
 * lists saved .lp3 files, a long press shows results, and a touch down closes the result or start
 * popup. Each .lp3 file starts with a date string and a remark written by writeUTF, followed by
 * what saveLapData writes, so every reader must consume those two strings first. Each popup field
 * is non-null only between its show and hide calls, and the show methods build a popup only when
 * its field is null.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Go3LapTimerActivity extends Activity implements IDeviceDataIn, IDeviceStateChange {

    /**
     * Set true once a lap numbered above zero arrives and cleared by resetTimer; both the
     * long-press result view and the fling-to-save path need it set.
     */
    private boolean mIsNeedSaved_=false;
    private Go3Manager mGM_;
    private Go3GaugeView mView_;
    private Handler mHandler_;
    private GestureDetector mGesture_;
    /**
     * These start at the opposite integer limits so the first RPM sample sets both, and they go
     * back to those limits after each lap; a lap with no sample in between keeps the limits as its
     * range.
     */
    private int mMaxRPM_=Integer.MIN_VALUE,mMinRPM_=Integer.MAX_VALUE;
    private PopupWindow mLapResult_,mHistoryList_,mShowStart_,mShowOneLap_;
    private AdapterLaptimerResultList mLPR_;
    private AdapterLaptimerFileList mLPF_;
    private ArrayList<LaptimerFileList> mItems_;
    private EditText mFilename_,mRemark_;
    private String mStrName_,mStrRemark_;
    private CheckBox mchkSaveToSD_;
    /**
     * Holds timer data loaded from a chosen history file; it is left null when the load throws.
     */
    private Go3DB.TimerData mClickTD_;
    private GestureDetector.OnGestureListener mOnGesture_ = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            if (mIsNeedSaved_) showResult(-1);
        }
        @Override
        public boolean onDown(MotionEvent e) {
            // The start popup is closed only when no result popup was open, because || stops at
            // the first true; returning true consumes the touch in dispatchTouchEvent.
            return hideResult() || hideStart();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean r=false;
            // Whichever axis has the larger speed wins, so vx=300, vy=-300 matches neither branch
            // and returns false.
            if ( (velocityX!=0) && (Math.abs(velocityX)>Math.abs(velocityY)) ) {
                endingCurrentLap();
                r=true;
            } else if ( (velocityY!=0) && (Math.abs(velocityX)<Math.abs(velocityY)) ) {
                showHistory();
                r=true;
            }
            return r;
        }
    };

    private Runnable mRuntime_ = new Runnable() {
        @Override
        public void run() {
            mGM_.getRuntimeData();
            // Reposting itself gives a poll roughly every 330 ms until onStop removes it.
            mHandler_.postDelayed(this,330);
        }
    };
    private Runnable mAutoHideResult_ = new Runnable() {
        @Override
        public void run() {
            // showStart and the other show methods post a new hide on every call, so removing
            // pending copies first lets one run stand for all of them.
            mHandler_.removeCallbacks(mAutoHideResult_);
            hideResult();
        }
    };
    private Runnable mAutoHideStart_ = new Runnable() {
        @Override
        public void run() {
            mHandler_.removeCallbacks(mAutoHideStart_);
            hideStart();
        }
    };
    private Runnable mAutoHideOneLap_ = new Runnable() {
        @Override
        public void run() {
            mHandler_.removeCallbacks(mAutoHideOneLap_);
            hideOneLap();
        }
    };

    /**
     * A positive delay schedules an auto-hide; callers pass -1 to keep the popup until a touch
     * closes it. The adapter must already hold the data, since an existing popup is not rebuilt.
     */
    private void showResult(int delay) {
        if (mLapResult_==null) {
            LayoutInflater inflater = getLayoutInflater();
            View parent = inflater.inflate(R.layout.popupwindow_timer_result,null,false);
            // Sized from the gauge view, so a 1000x600 view gives a 600x400 popup.
            mLapResult_ = new PopupWindow(parent,mView_.getWidth()*3/5,mView_.getHeight()*2/3,true);
            mLapResult_.setBackgroundDrawable(new BitmapDrawable());
            mLapResult_.showAtLocation(mView_,Gravity.CENTER,0,0);
            mLapResult_.setAnimationStyle(R.style.LaptimerAnimation);
            mLapResult_.setFocusable(true);
            mLapResult_.setOutsideTouchable(true);
            //-----listview
            ListView lv = (ListView) parent.findViewById(R.id.lvwTimerResult);
            // The header takes list position 0, which the click listener below allows for.
            lv.addHeaderView(inflater.inflate(R.layout.adapter_laptimer_resultheader,null,false));
            lv.setAdapter(mLPR_);
        }
        if (delay>0) mHandler_.postDelayed(mAutoHideResult_,delay);
    }
    private void showHistory() {
        // The list is refilled only when not already showing: internal files first (mode 0), then
        // external ones (mode 1), in that order in mItems_.
        if (mHistoryList_==null || !mHistoryList_.isShowing()) {
            mLPF_.resetItems();
            mItems_.clear();
            getLP3Info(getLP3File(0),0);
            getLP3Info(getLP3File(1),1);

            LayoutInflater inflater = getLayoutInflater();
            View parent = inflater.inflate(R.layout.popupwindow_laptimer_filelist,null,false);
            mHistoryList_ = new PopupWindow(parent,mView_.getWidth()*3/5,mView_.getHeight()*2/3,true);
            mHistoryList_.setBackgroundDrawable(new BitmapDrawable());
            mHistoryList_.showAtLocation(mView_,Gravity.CENTER,0,0);
            mHistoryList_.setAnimationStyle(R.style.LaptimerAnimation);
            mHistoryList_.setFocusable(true);
            mHistoryList_.setOutsideTouchable(true);
            //-----listview
            ListView lv = (ListView) parent.findViewById(R.id.lvwLaptimerFileList);
            lv.addHeaderView(inflater.inflate(R.layout.adapter_laptimer_filelistheader,null,false));
            lv.setAdapter(mLPF_);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // position 0 is the header row
                    if (arg2<1) return;
                    // Nulling the field lets the next vertical fling build the list again.
                    mHistoryList_.dismiss();
                    mHistoryList_=null;
                    mClickTD_ =null;
                    // Position 1 is mItems_ index 0 because of the header row.
                    LaptimerFileList lf = mItems_.get(arg2-1);
                    getTimerData(lf);
                    // mClickTD_ was cleared above, so it holds new data only if getTimerData
                    // loaded the file.
                    mLPR_.setTimerData(mClickTD_);
                    showResult(-1);
                }
            });
        }
    }
    private void showStart() {
        if (mShowStart_==null) {
            View parent = getLayoutInflater().inflate(R.layout.popupwindow_laptimer_showstart,null,false);
            mShowStart_ = new PopupWindow(parent,mView_.getWidth()/3,mView_.getHeight()/5,true);
            mShowStart_.setBackgroundDrawable(new BitmapDrawable());
            mShowStart_.showAtLocation(mView_,Gravity.CENTER,0,0);
            mShowStart_.setAnimationStyle(R.style.LaptimerAnimation);
            mShowStart_.setFocusable(true);
            mShowStart_.setOutsideTouchable(true);
        }
        // Each call posts another two-second hide, even when the popup was already up.
        mHandler_.postDelayed(mAutoHideStart_,2000);
    }
    private void showOneLap(Go3DB.TimerData ct) {
        if (mShowOneLap_==null) {
            View parent = getLayoutInflater().inflate(R.layout.popupwindow_laptimer_showonelap,null,false);
            mShowOneLap_ = new PopupWindow(parent,mView_.getWidth()/3,mView_.getHeight()/5,true);
            mShowOneLap_.setBackgroundDrawable(new BitmapDrawable());
            mShowOneLap_.showAtLocation(mView_,Gravity.CENTER,0,0);
            mShowOneLap_.setAnimationStyle(R.style.LaptimerAnimation);
            mShowOneLap_.setFocusable(true);
            mShowOneLap_.setOutsideTouchable(true);
            TextView bestlap = (TextView) parent.findViewById(R.id.txt_lp_bestlap);
            bestlap.setText(String.format("%d - %s",ct.getBestLap(), Tools.millsecToHHMMSS(ct.getBestLapTime())));
            TextView clap = (TextView) parent.findViewById(R.id.txt_lp_currentlap);
            clap.setText(String.format(getString(R.string.txt_lt_fmtclap),ct.getCurrentLap()));
            TextView clapTime = (TextView) parent.findViewById(R.id.txt_lp_currenttime);
            clapTime.setText(Tools.millsecToHHMMSS(ct.getLapTime(-1)));
        }
        // The one-lap popup closes itself after five seconds unless a touch or another path hides
        // it first.
        mHandler_.postDelayed(mAutoHideOneLap_,5000);
    }
    private boolean hideResult() {
        boolean r=false;
        if (mLapResult_!=null) {
            mLapResult_.dismiss();
            mLapResult_=null;
            r=true;
        }
        return r;
    }
    private boolean hideStart() {
        boolean r=false;
        if (mShowStart_!=null) {
            mShowStart_.dismiss();
            mShowStart_=null;
            r=true;
        }
        return r;
    }
    private boolean hideOneLap() {
        boolean r=false;
        if (mShowOneLap_!=null) {
            mShowOneLap_.dismiss();
            mShowOneLap_=null;
            r=true;
        }
        return r;
    }
    /**
     * Reads only the date and remark header of each .lp3 file in the directory and tags each entry
     * with mode, so getTimerData can find the directory again; a file that fails to open or read
     * is skipped after a stack trace.
     */
    private void getLP3Info(File file,int mode) {
        if (file!=null) {
            DataInputStream di;
            String[] flist = file.list();
            for (String name:flist) {
                if (name.endsWith(".lp3")) {
                    try (FileInputStream is = new FileInputStream( new File(file,name) )) {
                        di = new DataInputStream(is);
                        String date = di.readUTF();
                        String rk = di.readUTF();
                        LaptimerFileList lf = new LaptimerFileList();
                        lf.mFilename = name;
                        lf.mDataTime=date;
                        lf.mRemark = rk;
                        lf.mMode=mode;
                        mItems_.add(lf);
                        di.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Mode 0 gives the app's internal files directory; any other mode gives the external "lapdata"
     * directory when storage is mounted or mounted read-only, else null, which both readers check
     * for.
     */
    private File getLP3File(int mode) {
        File dir=null;
        if (mode==0) {
            dir = getFilesDir();
        } else {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                dir = getExternalFilesDir("lapdata");
            }
        }
        return dir;
    }
    /**
     * Returns false only when writing failed, after telling the user so.
     */
    private boolean saveLP3File(boolean isSaveSD) {
        DataOutputStream os=null;

        try {
            if (isSaveSD) {
                String state = Environment.getExternalStorageState();
                // Only a writable mount counts here, unlike getLP3File, so a read-only card gets
                // the no-SD toast.
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Toast.makeText(Go3LapTimerActivity.this,R.string.toast_fm_nosd,Toast.LENGTH_SHORT).show();
                    return true;
                }
                File file = new File(getExternalFilesDir("lapdata"),mStrName_);
                os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            } else {
                // MODE_PRIVATE replaces any internal file with the same name.
                os = new DataOutputStream(new BufferedOutputStream(openFileOutput(mStrName_, Context.MODE_PRIVATE)));
            }

            //-----datetime,remark----
            Calendar c = Calendar.getInstance();
            // The date and then the remark must come first, in this order, because getLP3Info
            // reads them and getTimerData skips them.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);
            String date = sf.format(c.getTime());
            os.writeUTF(date);
            os.writeUTF(mStrRemark_);
            mGM_.saveLapData(os);

            // Closing here flushes the buffered bytes before the success toast, so a flush error
            // still reaches the failure toast.
            os.close();
            Toast.makeText(Go3LapTimerActivity.this,R.string.toast_fm_showsaveok,Toast.LENGTH_SHORT).show();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (os!=null) try { os.close(); } catch (IOException e) { }
        }
        Toast.makeText(Go3LapTimerActivity.this,R.string.toast_lt_savefail,Toast.LENGTH_SHORT).show();
        return false;
    }
    private void saveLapdata() {
        long mi = System.currentTimeMillis();
        // The default name comes from a string resource formatted with the current time in
        // milliseconds.
        String dname = String.format(getString(R.string.filefmt_laptime),mi);

        AlertDialog.Builder builder = new AlertDialog.Builder(Go3LapTimerActivity.this);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The .lp3 suffix is what getLP3Info filters on, so a name without it would not be
                // listed.
                mStrName_ = String.format("%s.lp3",mFilename_.getText().toString());
                mStrRemark_ = mRemark_.getText().toString();
                // A failed write keeps the recorded laps; a save refused for want of external
                // storage drops them all the same.
                if (saveLP3File(mchkSaveToSD_.isChecked())) resetTimer();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,null);
        AlertDialog dialog = builder.create();
        // The fields are set before show and are read later by the OK listener.
        View view = dialog.getLayoutInflater().inflate(R.layout.dialog_save_inputname,null);
        dialog.setView(view);
        mFilename_ = (EditText) view.findViewById(R.id.etfilename);
        mRemark_ = (EditText) view.findViewById(R.id.etremark);
        mchkSaveToSD_ = (CheckBox) view.findViewById(R.id.chkSaveToSD);
        mFilename_.setText(dname);
        dialog.show();
    }
    private void resetTimer() {
        // Also clears the result list and the save flag; onResume calls this every time, so laps
        // not yet saved are dropped when the screen returns.
        mGM_.sendResetTimer((byte)0xff);
        mLPR_.reset();
        mIsNeedSaved_=false;
    }
    private void endingCurrentLap() {
        if (mIsNeedSaved_) saveLapdata();
    }
    private void getTimerData(LaptimerFileList lf) {
        DataInputStream di;
        // The directory comes from the mode recorded when the file was listed.
        File file = getLP3File(lf.mMode);
        if (file!=null) {
            try (FileInputStream is = new FileInputStream( new File( file,lf.mFilename ) )) {
                di = new DataInputStream(is);
                // skip the date and remark header
                di.readUTF();
                di.readUTF();
                mClickTD_ = mGM_.createTimerDataInstance();
                // loadFromFile reads the lap data that follows the two header strings.
                mClickTD_.loadFromFile(di);
                di.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                mClickTD_ =null;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while timing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_go3_lap_timer);
        mGM_ = (Go3Manager)getApplication();
        mView_ = (Go3GaugeView) findViewById(R.id.gvGauge);
        mHandler_ = new Handler();
        mGesture_ = new GestureDetector(this,mOnGesture_);
        mLPR_ = new AdapterLaptimerResultList(getLayoutInflater());
        mItems_ = new ArrayList<LaptimerFileList>(20);
        // The adapter shares mItems_, so entries added by getLP3Info appear in it directly.
        mLPF_ = new AdapterLaptimerFileList(getLayoutInflater(),mItems_);
    }
    @Override
    protected void onResume() {
        super.onResume();
        mGM_.registerGPSService();
        // Removing before posting stops repeated resumes from starting a second polling loop.
        mHandler_.removeCallbacks(mRuntime_);
        mHandler_.postDelayed(mRuntime_,330);
        // Routes the manager's data and state callbacks to this activity; onStop does not clear
        // them.
        mGM_.IDataIn = this;
        mGM_.IStateChanged = this;
        resetTimer();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the polling loop; popups and pending hide posts are not cancelled here.
        mHandler_.removeCallbacks(mRuntime_);
        mGM_.unregisterGPSService();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every touch first; when it consumes one (a fling, or a down
        // that closed a popup), the views never receive it.
        return mGesture_.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.go3_lap_timer, menu);
        return true;
    }

    @Override
    public void onRuntimeData(Go3DB.RuntimeData rd) {
        if (rd.RPM>mMaxRPM_) mMaxRPM_=rd.RPM;
        if (rd.RPM<mMinRPM_) mMinRPM_=rd.RPM;
        mView_.setValue(rd);
        mView_.invalidate();
    }
    @Override
    public void onTimerData(Go3DB.TimerData tdata) {
        int nLap = tdata.getCurrentLap();
        // Lap 0 shows the start popup, a positive lap is recorded, and a negative lap is ignored.
        if (nLap==0) {
            showStart();
        } else if (nLap>0) {
            mIsNeedSaved_=true;
            // The RPM range is attached before the adapter takes the lap, then reset so the next
            // lap starts fresh.
            tdata.setCurrentLapRPM(mMaxRPM_,mMinRPM_);
            mLPR_.setLapData(tdata);
            mMaxRPM_=Integer.MIN_VALUE;
            mMinRPM_=Integer.MAX_VALUE;
            showOneLap(tdata);
        }
    }
    @Override
    public void onBootloader(byte[] data, int len) { }
    @Override
    public void onGPS(GPSData gdata) {
        // The GPS speed is truncated to an int for the gauge.
        mView_.setVelocity((int)gdata.GPSSpeed);
        mView_.invalidate();
    }
    @Override
    public void onNotifyMesasge(byte msgid, String msg) { }
    @Override
    public void onStateChange(Go3State oldstate,Go3State newstate) {
        // Losing or failing the Bluetooth connection closes the screen; all other state changes
        // are ignored.
        if ( (newstate==Go3State.STATE_BLUETOOTH_CONNECTFAIL) ||
             (newstate==Go3State.STATE_BLUETOOTH_CONNECTLOST) ) {
                finish();
        }
    }

}
