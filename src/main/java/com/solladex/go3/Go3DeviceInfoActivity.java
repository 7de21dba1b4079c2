/*
 * Shows the connected device's firmware version and its stored usage figures (peak RPM, engine
 * time, engine count, real average RPM), all read from the shared Go3Manager application object,
 * and lets the user check a server for newer firmware. The activity registers itself as the
 * manager's state listener, asks for the usage data on resume or refresh, and draws those fields
 * only when the device's 0x8A reply is delivered to onNotifyMesasge. The update check runs an
 * AsyncTask that posts the current version, keeps the reply's status, version and description in
 * fields, and then has run() choose between the confirm dialog and a no-update toast. A failed or
 * lost Bluetooth link closes the screen.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Go3DeviceInfoActivity extends Activity implements Runnable,IDeviceStateChange {
    private Go3Manager mGM_;
    private TextView mTxtVersion_,mTxtMaxRPM_,mTxtEngineTime_,mTxtEngineCount_,mTxtRealAvgRPM_;

    private String mNVDesc_,mNewVersion_;
    /**
     * mStatus_ starts at -1, so run() offers no update unless a reply set it to 0; mRtn_ becomes 1
     * on a parsed reply, -1 when no JSON came back and -100 when a key was missing or of the wrong
     * type.
     */
    private int mStatus_ = -1,mRtn_;
    private ProgressDialog mPDialog_;
    private JSONParser mjsonParser_ = new JSONParser();

    /**
     * Reached only from the OK button of the confirm dialog.
     */
    private void startUpdateFirmware() {
        Intent it = new Intent(this,Go3UpdateFirmware.class);
        startActivity(it);
    }

    /**
     * Fills the dialog from mNewVersion_ and mNVDesc_ as left by the last update check; Cancel
     * only dismisses.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startUpdateFirmware();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        // The custom view is set before show(), so its text views exist and can be filled below.
        View v = dialog.getLayoutInflater().inflate(R.layout.dialog_confirm_updatefirmware,null);

        dialog.setView(v);

        TextView txtVersion  = (TextView)v.findViewById(R.id.txtLVersion);
        TextView txtDesc  = (TextView)v.findViewById(R.id.txtVDesc);

        txtVersion.setText(mNewVersion_);
        txtDesc.setText(mNVDesc_);

        // Back and outside taps are both disabled, so the user must pick OK or Cancel.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    private void showKeepData() {
        mTxtMaxRPM_.setText(String.format(getString(R.string.txt_di_fmtrpm),mGM_.getMaximumRPM()));
        // Engine time is split as seconds into days, hours, minutes and seconds: 90061 gives 1 day
        // (90061/86400), 1 hour (3661/3600), 1 minute (61/60) and 1 second.
        long l = mGM_.getEngineTime();
        int d = (int)(l / (long)86400);
        int dh = (int)(l % (long)86400 / (long)3600);
        int dm = (int)(l % (long) 3600 / (long)60);
        int ds = (int)(l % (long) 60);
        mTxtEngineTime_.setText(String.format(getString(R.string.txt_di_fmtenginetime),d,dh,dm,ds));

        mTxtEngineCount_.setText(String.format(getString(R.string.txt_di_fmtenginecount),mGM_.getEngineCount()));

        mTxtRealAvgRPM_.setText(String.format(getString(R.string.txt_di_fmtrelavgrpm),mGM_.getRealAvgRPM()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go3_device_info);

        // The manager is the Application object, so its listener slot and device data are shared
        // by every activity that casts it this way.
        mGM_ = (Go3Manager) getApplication();
        mTxtVersion_ = (TextView)findViewById(R.id.txtFirmwareVersion);
        mTxtMaxRPM_ = (TextView)findViewById(R.id.txtMaximumRPM);
        mTxtEngineTime_ = (TextView)findViewById(R.id.txtEngineTime);
        mTxtEngineCount_ = (TextView)findViewById(R.id.txtEngineCount);
        mTxtRealAvgRPM_ = (TextView)findViewById(R.id.txtRealAvgRPM);
        mGM_.IStateChanged = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.go3_device_info, menu);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener slot is a single shared field, so it is claimed again on each resume in
        // case another activity took it meanwhile.
        mGM_.IStateChanged = this;
        // Only requests the keep data. The fields are filled in when message 0x8A arrives in
        // onNotifyMesasge.
        mGM_.sendGetKeepdata();
        mTxtVersion_.setText(mGM_.getVersion());
    }

    public void onCheckUpdate(View vw)
    {
        CheckUpdateTask update = new CheckUpdateTask();
        update.execute();
    }

    /**
     * The device's confirmation arrives as message 0x8B and only raises a toast; the keep-data
     * fields are not redrawn until the next 0x8A.
     */
    public void onResetKeep(View vw) { mGM_.sendResetKeepData(); }

    public void onRefresh(View vw) { mGM_.sendGetKeepdata(); }

    @Override
    public void run()
    {
        // The dialog appears only when the reply parsed (mRtn_ 1) and the server status was 0; a
        // network failure (-1), a bad reply (-100) or any other status all show the no-update
        // toast.
        if(mRtn_ > 0 && mStatus_ == 0)
            showUpdateDialog();
        else
            Toast.makeText(this,R.string.toast_di_noupdate,Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onStateChange(Go3State oldstate,Go3State newstate) {
        // Every other state change is ignored while this screen is open.
        if(newstate==Go3State.STATE_BLUETOOTH_CONNECTFAIL ||
            newstate==Go3State.STATE_BLUETOOTH_CONNECTLOST)
            finish();
    }

    @Override
    public void onNotifyMesasge(byte msgid, String msg) {
        // The 0x8A reply, whether from onResume or onRefresh, is the only thing that redraws the
        // keep-data fields.
        if(msgid == (byte)0x8B)
            Toast.makeText(this,R.string.toast_di_resetkeepok,Toast.LENGTH_SHORT).show();
        else if(msgid == (byte)0x8A)
            showKeepData();
    }

    /**
     * Its only result is mRtn_; the reply values reach run() through the activity's fields.
     */
    class CheckUpdateTask extends AsyncTask<String, String, Integer>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPDialog_ = new ProgressDialog(Go3DeviceInfoActivity.this);
            mPDialog_.setMessage("查詢中...");
            mPDialog_.setIndeterminate(false);
            // Not cancelable, so the screen waits for the request to end before anything else can
            // be tapped.
            mPDialog_.setCancelable(false);
            mPDialog_.show();
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            String url = "https://updates.example/firmware/update.php";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("version",mGM_.getVersion()));
            // Runs on the background thread; a null result leaves mRtn_ at -1 and the other fields
            // untouched.
            JSONObject json = mjsonParser_.makeHttpRequest(url,"POST",params);
            // Cleared before each request so a success from an earlier check is not reused.
            mRtn_ = -1;
            if(json!=null) {
                try {
                    // A missing key throws, giving -100, but values read before it keep their new
                    // contents.
                    mStatus_ = json.getInt("status");
                    mNewVersion_ = json.getString("fileversion");
                    mNVDesc_ = json.getString("filedescription");
                    mRtn_ = 1;
                } catch (JSONException e) {
                    mRtn_ = -100;
                    e.printStackTrace();
                }
            }
            return mRtn_;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // A screen finished meanwhile (the link was lost) has no window left to show on.
            if(isFinishing())
                return;
            mPDialog_.dismiss();
            // onPostExecute already runs on the UI thread, so run() executes at once after the
            // progress dialog closes.
            runOnUiThread(Go3DeviceInfoActivity.this);
        }
    }
}
