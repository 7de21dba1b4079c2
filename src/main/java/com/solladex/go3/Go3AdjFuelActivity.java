/*
 * Drives a screen for live fuel adjustment of a connected device. On each resume it registers
 * itself as the manager's data and state listener and shows a warning that cannot be cancelled;
 * pressing OK starts a 330 ms polling chain, and onRuntimeData, called through the registered
 * listener, refreshes the readouts and lamps. Plus and minus buttons send a step for the rows
 * selected in the horizontal list, either once or, while held, as a repeating step that grows to a
 * limit. Notification codes handled in onNotifyMesasge pass the held values to the manager and
 * adapter, and a popup opens pickers for the cut and minimum fuel values.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class Go3AdjFuelActivity extends Activity implements IDeviceDataIn,IDeviceStateChange{
    private Go3Manager mGM_;
    /**
     * True only while a plus or minus button is held down; ButtonLongClick checks it before each
     * repeat, so releasing the button ends the chain.
     */
    private boolean mIsLongClick_=false;
    private RuntimeDataAble mRuntimeDataAble_;
    private Handler mGetRuntime_=new Handler();
    private Handler mLongClick_=new Handler();
    private GoImageTextView mRPM_;
    private GoImageTextView mOFuel_;
    private GoImageTextView mAddFuel_;
    private GoImageTextView mRealFuel_;
    private GoImageTextView mVotlage_;
    /**
     * The sign picks the direction in ButtonLongClick. A tap sets ±1, a press starts at ±3, and
     * holding grows it up to ±20.
     */
    private int mAdjValue_=0;
    private int mCutfuel_=0;
    private int mMinfuel_=0;
    /**
     * Set from the adapter's setData result when notification 0x8d arrives; while true, a held
     * button stops repeating.
     */
    private boolean mIsOver_=false;
    private ImageView mCut_;
    private ImageView mSync_;
    /**
     * Shared by both picker dialogs; each dialog replaces it, and an OK handler reads whichever
     * picker was built last.
     */
    private NumberPicker mNP_;
    private ButtonLongClick mBtnClick_;
    private Button mBtnCutFuel_;
    private ImageView mBurn_;
    private ImageView mInjWarning_;
    private SharedPreferences mSettings_;
    /**
     * Percentage threshold for the injector warning lamp, overwritten from preferences in
     * onCreate.
     */
    private int mInjectorUsage_=80;
    private HorizontialListView mListView_;
    private AdapterAdjustFuel mAdapter_;
    private void StartGetRuntimeData(){
        // The first poll comes 500 ms after confirmation. RuntimeDataAble then polls every 330 ms
        // until onStop removes it. A chain still pending from an earlier confirmation is replaced.
        mGetRuntime_.removeCallbacks(mRuntimeDataAble_);
        mGetRuntime_.postDelayed(mRuntimeDataAble_,500);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go3_adj_fuel);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The cast requires the application class to be Go3Manager, or it throws
        // ClassCastException.
        mGM_= (Go3Manager) getApplication();
        mRPM_= (GoImageTextView) findViewById(R.id.itRPM);
        mOFuel_= (GoImageTextView) findViewById(R.id.itOriginal);
        mAddFuel_= (GoImageTextView) findViewById(R.id.itAdditional);
        mRealFuel_= (GoImageTextView) findViewById(R.id.itRealTime);
        mVotlage_= (GoImageTextView) findViewById(R.id.itVoltage);
        mListView_ = (HorizontialListView)findViewById(R.id.lvwAdjustfuel);
        mCut_= (ImageView) findViewById(R.id.imgCut);
        mSync_= (ImageView) findViewById(R.id.imgSync);
        mInjWarning_= (ImageView)findViewById(R.id.img_id_injuserate);
        mBurn_= (ImageView) findViewById(R.id.imgNeedBurn);
        mBtnCutFuel_=(Button)findViewById(R.id.btncutfuel);
        mRuntimeDataAble_=new RuntimeDataAble();
        mBtnClick_=new ButtonLongClick();

        Button btnPlusFuel= (Button) findViewById(R.id.btnPlusFuel);
        btnPlusFuel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press starts a 1 s timer for ButtonLongClick; release or cancel before it
                // fires clears mIsLongClick_, so that run does nothing. Returning false leaves the
                // button's normal touch handling running.
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mIsLongClick_=true;
                        // Base value for holding: the first repeat raises 3 to 7.
                        mAdjValue_ = 3;
                        mLongClick_.postDelayed(mBtnClick_,1000);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mIsLongClick_=false;
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
        Button btnMinusFuel= (Button) findViewById(R.id.btnMinusFuel);
        btnMinusFuel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mIsLongClick_=true;
                        mAdjValue_ = -3;
                        mLongClick_.postDelayed(mBtnClick_,1000);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mIsLongClick_=false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        Typeface tf= Typeface.createFromAsset(getAssets(),"font/digital-7.ttf");
        mRPM_.setTypeface(tf);
        mOFuel_.setTypeface(tf);
        mAddFuel_.setTypeface(tf);
        mRealFuel_.setTypeface(tf);
        mVotlage_.setTypeface(tf);

        // Local copies; the picker dialogs compare against them so that only a changed value is
        // sent.
        mCutfuel_=mGM_.getCutFuel();
        mMinfuel_=mGM_.getMinFuel();
        // Static, so every Go3AdjustFuelView shares this threshold for turning its RPM text red.
        Go3AdjustFuelView.mCutRPM=mGM_.getCutRPM();

        mAdapter_=new AdapterAdjustFuel(mGM_.getFuelPercentage(),getLayoutInflater(),mGM_.getRPMStep(),tf);

        mListView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter_.setSelected((byte)position);
            }
        });
        mListView_.setAdapter(mAdapter_);

        mSettings_= getSharedPreferences("go3uisetting",MODE_PRIVATE);
        // The preference is stored as a string, so a non-integer value, such as an emptied field,
        // keeps the default 80% threshold.
        try {
            mInjectorUsage_=Integer.parseInt(mSettings_.getString("injuserate","80"));
        } catch (NumberFormatException e) {
        }
    }
    private void ShowWarningDialog(){
        // Polling starts only from this OK button, so after any return to the screen the data
        // stays frozen until the warning is confirmed again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               StartGetRuntimeData();
               dialog.dismiss();
            }
        });
        AlertDialog dlg=builder.create();
        LayoutInflater inflater = dlg.getLayoutInflater();
        View dialogView= inflater.inflate(R.layout.dialog_warning_adjfuel, null);
        dlg.setView(dialogView);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        // The search key is consumed here, and setCancelable(false) keeps back presses and outside
        // touches from closing the dialog.
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_SEARCH){
                    return true ;
                } else{
                    return false; // Propagate other keys to Activity
                }
            }
        });
        dlg.show();
    }
    private void adjCutFuel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picker is limited to 0..100 without wrapping, so the value sent stays in
                // that range.
                int tmp=mNP_.getValue();
                // An unchanged value sends nothing.
                if(mCutfuel_!=tmp){
                    mCutfuel_=tmp;
                    mGM_.sendAdjCutFuelData(mCutfuel_);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dlg=builder.create();
        LayoutInflater inflater = dlg.getLayoutInflater();
        View dialogView= inflater.inflate(R.layout.dialog_cutfuel_numberpicker, null);
        dlg.setView(dialogView);
        TextView txtTitle=(TextView)dialogView.findViewById(R.id.txt_id_adj_nptitle);
        txtTitle.setText(R.string.title_adj_cutfuel);
        mNP_=(NumberPicker)dialogView.findViewById(R.id.np_picker);
        mNP_.setMaxValue(100);
        mNP_.setMinValue(0);
        mNP_.setValue(mCutfuel_);
        mNP_.setWrapSelectorWheel(false);
        // Blocking focus on the picker's inner text field means the value is chosen with the wheel
        // rather than typed.
        mNP_.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dlg.show();
    }
    private void adjMinFuel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int tmp=mNP_.getValue();
                if(mMinfuel_!=tmp){
                    mMinfuel_=tmp;
                    mGM_.sendAdjMinFuelData(mMinfuel_);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dlg=builder.create();
        LayoutInflater inflater = dlg.getLayoutInflater();
        View dialogView= inflater.inflate(R.layout.dialog_cutfuel_numberpicker, null);
        dlg.setView(dialogView);
        TextView txtTitle=(TextView)dialogView.findViewById(R.id.txt_id_adj_nptitle);
        txtTitle.setText(R.string.title_adj_minfuel);
        mNP_=(NumberPicker)dialogView.findViewById(R.id.np_picker);
        mNP_.setMaxValue(100);
        mNP_.setMinValue(0);
        mNP_.setValue(mMinfuel_);
        mNP_.setWrapSelectorWheel(false);
        mNP_.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dlg.show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.go3_adj_fuel, menu);
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume makes this screen the manager's listener again after another
        // screen has replaced it.
        mGM_.IDataIn=this;
        mGM_.IStateChanged=this;
        // Polling was removed in onStop, so it resumes only through this dialog.
        ShowWarningDialog();

    }
    @Override
    protected void onStop() {
        super.onStop();
        mGetRuntime_.removeCallbacks(mRuntimeDataAble_);
        setResult(RESULT_CANCELED,null);
    }

    @Override
    public void onRuntimeData(Go3DB.RuntimeData rd) {

        // RPM is right-aligned in five characters, fuel times show one decimal in ms, and AFule
        // shows as a whole percentage.
        mRPM_.setText(String.format("%5d",rd.RPM));
        mOFuel_.setText(String.format("%2.1f ms",rd.OFuel));
        mAddFuel_.setText(String.format("%3d%%",rd.AFule));
        mRealFuel_.setText(String.format("%2.1f ms",rd.RFuel));
        mVotlage_.setText(String.format("%2.1f V",rd.Voltage));

        // Status bit 1 lights mCut_, bit 2 lights mSync_ and bit 8 lights mBurn_; other bits are
        // not used here.
        if((rd.Status&1)==1){
            mCut_.setImageResource(R.drawable.light_1);
        }else {
            mCut_.setImageResource(R.drawable.light_0);
        }
        if((rd.Status&2)==2){
            mSync_.setImageResource(R.drawable.light_2);
        }else {
            mSync_.setImageResource(R.drawable.light_0);
        }
        if((rd.Status&8)==8){
            mBurn_.setImageResource(R.drawable.light_4);
        }else {
            mBurn_.setImageResource(R.drawable.light_0);
        }
        // Example: RFuel 8.0 ms at 6000 RPM gives 8.0*6000*100/120000 = 40, below the default 80,
        // so the lamp stays off; 12.0 ms at 8000 RPM gives 80 and lights it.
        float injrate=rd.RFuel*rd.RPM*100/120000;
        if(injrate>=mInjectorUsage_){
            mInjWarning_.setImageResource(R.drawable.light_3);
        }else {
            mInjWarning_.setImageResource(R.drawable.light_0);
        }
    }
    public class RuntimeDataAble implements Runnable {
        @Override
        public void run() {
            // Requests data, then reposts itself every 330 ms; the chain ends only when
            // removeCallbacks cancels the pending post.
            mGM_.getRuntimeData();
            mGetRuntime_.postDelayed(mRuntimeDataAble_,330);

        }
    }
    public class ButtonLongClick implements Runnable{

        @Override
        public void run() {
            // Two quick presses can post two runs; removing pending ones here keeps a single
            // repeat chain.
            mLongClick_.removeCallbacks(mBtnClick_);

            // Repeats only while the button is still held and the adapter has not reported the
            // limit.
            if(mIsLongClick_&&!mIsOver_){

                // Trace for plus: 3 becomes 7, 11, 15, 19, then 23 is capped to 20 and stays
                // there. Minus mirrors this down to -20; a value of 0 also takes the minus branch.
                if(mAdjValue_>0) {
                    mAdjValue_=mAdjValue_+4;
                    if(mAdjValue_>=20){
                        mAdjValue_=20;
                    }
                }else{
                    mAdjValue_=mAdjValue_-4;
                    if(mAdjValue_<=-20){
                        mAdjValue_=-20;
                    }
                }
                // If nothing is selected, SendAdjustment clears mIsLongClick_, so the run posted
                // below stops at its check.
                SendAdjustment();
                mLongClick_.postDelayed(mBtnClick_,400);
            }
        }
    }
    @Override
    public void onTimerData(Go3DB.TimerData lap) {

    }

    @Override
    public void onGPS(GPSData gdata) {

    }

    @Override
    public void onBootloader(byte[] data,int len) {
    }

    @Override
    public void onStateChange(Go3State oldstate, Go3State newstate) {
        // Losing or failing the Bluetooth connection closes the screen; other state changes are
        // ignored.
        if(newstate==Go3State.STATE_BLUETOOTH_CONNECTFAIL||newstate==Go3State.STATE_BLUETOOTH_CONNECTLOST){
            finish();
        }
    }

    @Override
    public void onNotifyMesasge(byte what, String msg) {

        // For 0x8d the manager records the step for the selected rows and the adapter applies it.
        // 0x8e and 0x90 store the picker values, 0x86 reloads the percentages and cut fuel from
        // the manager, and other codes are ignored.
        switch (what){
            case (byte)0x8d:
                mGM_.setAdjFuelData(mAdapter_.getSelectedItems(),mAdjValue_);
                mIsOver_=mAdapter_.setData(mAdjValue_);
                break;
            case (byte)0x8e:
                mGM_.setAdjCutFuel(mCutfuel_);
                break;
            case (byte)0x90:
                mGM_.setAdjMinFuel(mMinfuel_);
                break;
            case (byte)0x86:
                int[] tmp=mGM_.getFuelPercentage();
                mAdapter_.setItems(tmp);
                mCutfuel_=mGM_.getCutFuel();
                break;
            default:
                break;
        }
    }
    private void SendAdjustment(){
        ArrayList<Byte> selectitem=mAdapter_.getSelectedItems();
        // With nothing selected, a warning dialog is shown instead of sending, and a long press
        // stops repeating.
        if(selectitem.size()<=0){
            mIsLongClick_=false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_ad_warning))
                    .setMessage(getString(R.string.alerm_ad_noselectitem))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }else {
            mGM_.sendAdjFuelData(selectitem, mAdjValue_);
        }
    }
    public void onPlusFuel(View v){
        // A tap sends a single step of 1, smaller than the steps sent while holding.
        mAdjValue_ = 1;
        SendAdjustment();
    }
    public void onMinusFuel(View v){
        mAdjValue_ = -1;
        SendAdjustment();

    }
    public void onSelectAll(View v){
        mAdapter_.selectedAll();
    }
    public void onSelectNone(View v){
        mAdapter_.selectNone();

    }
    public void onCutfuel(View v) {


        // The popup is anchored to the cut-fuel button, and each of its items opens one of the two
        // picker dialogs.
        PopupMenu popup = new PopupMenu(this, mBtnCutFuel_);
        popup.getMenuInflater().inflate(R.menu.menu_adj_cutfuel,popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.menu_id_adjcufuel_cutfuel:
                        adjCutFuel();
                        break;
                    case R.id.menu_id_adjcufuel_minfuel:
                        adjMinFuel();
                        break;
                    default:
                        break;
                }
                // Returning true marks every item click as handled, including unknown items.
                return true;
            }
        });
        popup.show();
    }
    public void onBurn(View v){
        mGM_.sendBurn((byte)0);
    }

}
