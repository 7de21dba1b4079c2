/*
 * Drives a firmware update of the device as a chain of numbered steps: download an S19 file, save
 * the device data to tmp.upt, enter boot mode, erase, write the file line by line, reset, then
 * reload the saved data. mStep_ records the current step. Device callbacks advance the chain,
 * while run(), posted on mHandler_ after a delay, repeats the current step if no callback arrives
 * first. Each callback removes that pending retry before acting. The chain starts from the OK
 * button of the warning dialog shown in onResume.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Go3UpdateFirmware extends Activity implements IDeviceDataIn, IDeviceStateChange, Runnable
{
	private Go3Manager mGM_;
	private SharedPreferences mSettings_;
	private String mUFFile_;
	private Handler mHandler_;
	/**
	 * Current step, 0 to 8. It decides what run() repeats, which errors get message text, and
	 * whether Back is ignored.
	 */
	private int mStep_=0;
	/**
	 * One entry per line of the downloaded file, as ASCII bytes; one line is sent per successful
	 * bootloader reply.
	 */
	private ArrayList<byte[]> mS19List_;
	/**
	 * Index of the last line sent; -1 before the first.
	 */
	private int mS19Idx_;
	private ArrayList<UpdateFirmwareInfo> mItems_;
	private AdapterUpdateFirmware mAdapter_;
	private ListView mStepList_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go3_update_firmware);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mGM_=(Go3Manager)getApplication();
		mSettings_= getSharedPreferences("go3uisetting", MODE_PRIVATE);
		
		
		mUFFile_="tmp.s19";
		mItems_	=new ArrayList<UpdateFirmwareInfo>();
		
		// List rows 0 to 7 get progress as the chain passes them: 0 download, 1 save, 2 and 3 boot
		// mode, 4 erase, 5 write, 6 back in run mode, 7 final notice.
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc1)	,0));
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc2)	,0));
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc3)	,0));
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc4)	,0));
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc5)	,0));
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc6)	,0));
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc7)	,0));
		mItems_.add(new UpdateFirmwareInfo(getString(R.string.txt_uf_stepdesc8)	,0));

		mAdapter_=new AdapterUpdateFirmware(mItems_, getLayoutInflater());
		mStepList_=(ListView)findViewById(R.id.lvwStepList);
		mStepList_.setAdapter(mAdapter_);
		
		
		mHandler_=new Handler();
	}

	//read the downloaded firmware file line by line
	private boolean readS19File()
	{
		boolean btn=true;
		String strS19;
		// Each call replaces mS19List_ with a new list. On a read error it returns false, so step6
		// sends nothing.
		try(FileInputStream is = this.openFileInput(mUFFile_)) {
			mS19List_=new ArrayList<byte[]>();
			DataInputStream di=new DataInputStream(is);
			InputStreamReader  isr=new InputStreamReader(di,"US-ASCII");
			BufferedReader br = new BufferedReader(isr);
			
			while((strS19=br.readLine())!=null)
			{
				// readLine strips line terminators, so each entry holds only the record text.
				mS19List_.add(strS19.getBytes("US-ASCII"));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			btn=false;
		} catch (IOException e) {
			e.printStackTrace();
			btn=false;
		}
		return btn;
	}
	
	//step 1 download the firmware update file
	public void step1()
	{
		File dir;
	
		mStep_=1;
		dir = this.getFilesDir();
		if (dir != null)
		{
	        File file = new File(dir, mUFFile_);
            file.delete();
			String urlPath="https://firmware.example/go3/go3update.S19"; 
			// The download runs off the UI thread; onPostExecute calls step2 when it succeeds.
			new DownloadUpdateData().execute(urlPath, mUFFile_);
		}
	}

	//step2 save the device data in one temp file 
	public void step2()
	{
		mStep_=2;
		
		DataOutputStream doST;
		try {
			doST=new DataOutputStream(new BufferedOutputStream(openFileOutput("tmp.upt", MODE_PRIVATE)));
			mAdapter_.setProgress(1, 50);
			mAdapter_.setProgress(1, 75);
			
			// Writes the device data into tmp.upt, which step8 reads back after flashing.
			mGM_.saveGo3Data(doST);
			doST.close();
			mAdapter_.setProgress(1, 100);
			step3();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	//step 3 service disconnection and enter boot mode
	public void step3()
	{
		mStep_=3;
		
		// A device already in boot mode skips to the erase step.
		if(mGM_.isBootMode())
		{
			mAdapter_.setProgress(1, 100);
			mAdapter_.setProgress(2, 100);
			mAdapter_.setProgress(3, 100);
			step5();
		}
		else
		{
			// Otherwise boot mode is requested and step3 is repeated every 2 s. A 0x82 notice
			// moves on to step4, and a change to boot mode moves on to step5.
			mGM_.setBootloaderMode();
			//start timer
			mHandler_.postDelayed(this, 2000);
		}
		
	}
	
	//step4 reset GO3
	public void step4()
	{
		mStep_=4;
		// The delayed post that follows uses mGM_ rather than this, so run() below does not repeat
		// step4 and removeCallbacks(this) does not cancel it.
		mGM_.resetGO3();
		//start timer
		mHandler_.postDelayed(mGM_, 2000);
		
	}
	
	//step5 erase firmware
	public void step5()
	{
		mStep_=5;
		// The erase command is resent every 2 s through run() until a bootloader reply removes the
		// pending call.
		mGM_.eraseGO3Device();
		
		//start timer
		mHandler_.postDelayed(this, 2000);
	}
	
	//step6 write firmware
	public void step6()
	{
		mStep_=6;
		if(readS19File())
		{
			mGM_.sendWriteFirmwareCommand();
			// Starting at -1 means the reply to the write command raises the index to 0 and sends
			// the first line.
			mS19Idx_=-1;
			//start timer
			mHandler_.postDelayed(this, 2000);
		}
	}
	
	//step7 reset GO3
	public void step7()
	{
		mStep_=7;
		// Repeats the reset every 5 s until onStateChange sees run mode while mStep_ is 7.
		mGM_.resetGO3();
		//start timer
		mHandler_.postDelayed(this, 5000);
	}
	
	//step8 reload all file 
	public void step8()
	{
		mStep_=8;
		FileInputStream is;
		try {
			is = this.openFileInput("tmp.upt");
			DataInputStream di=new DataInputStream(is);
			// Reloads the data saved by step2 into the device.
			mGM_.burnAllFile(di);
			di.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	//show Error code 
	public void showErrorMsg(int errorcode) 
	{
		String strMsg="";
		// Only steps 1, 5 and 6 get message text; any other step shows an empty toast.
		switch(mStep_)
		{
		case 1:
		case 5:
		case 6:
			strMsg=String.format("Error code:%d" ,errorcode);
			break;
		}
		Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
	}	 
	
	public void showWarningDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{						
				step1();
				dialog.dismiss();					
			}
		});					
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
				dialog.dismiss();
			}
		});					
		
		AlertDialog dialog=builder.create();
		View view=dialog.getLayoutInflater().inflate(R.layout.dialog_warning_updatefirmware, null);
		dialog.setView(view);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	public void showConfirm() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{						
				finish();
				dialog.dismiss();					
			}
		});					
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});					
		
		AlertDialog dialog=builder.create();
		View view=dialog.getLayoutInflater().inflate(R.layout.dialog_warning_updatefirmware, null);
		TextView tvMsg=(TextView)view.findViewById(R.id.txt_wd_msg);
		tvMsg.setText(R.string.txt_uf_confirm);
		
		dialog.setView(view);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go3_update_firmware, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean btn=true;
		if(keyCode== KeyEvent.KEYCODE_BACK)
		{
			// Back is ignored while firmware is being written and asks for confirmation otherwise;
			// btn stays true, so the key is always consumed.
			if(mStep_!=6)
				showConfirm();
		}
		else
		{
			btn= super.onKeyDown(keyCode, event);
		}
		return btn ;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Registering here means every return to the activity re-registers the callbacks and shows
		// the warning dialog again, which can restart the chain.
		mGM_.IDataIn=this;
		mGM_.IStateChanged=this;
		showWarningDialog();
	}
	
	@Override
	public void onRuntimeData(Go3DB.RuntimeData rd) {}

	@Override
	public void onTimerData(Go3DB.TimerData tdata) {}

	@Override
	public void onGPS(GPSData gdata) {}

	@Override
	public void onBootloader(byte[] data, int len) 
	{
		// Any bootloader reply cancels the pending repeat of the current step.
		mHandler_.removeCallbacks(this);
		// data[0] is a status: 0 advances the chain and 1 to 8 are shown as error codes. Any other
		// value is ignored, and the repeat has already been cancelled.
		switch(data[0])
		{
		case 0://success
			if(mStep_==5)//erase
			{
				mAdapter_.setProgress(4, 100);
				step6();
			}
			else if(mStep_==6)//write
			{
				mS19Idx_++;
				int nSize=mS19List_.size();
				
				if(mS19Idx_<nSize)
				{
					mAdapter_.setProgress(5, mS19Idx_*100/nSize);
					mGM_.writeOneFirmware(mS19List_.get(mS19Idx_));
				}
				else
				{
					mAdapter_.setProgress(5, 100);
					step7();//writing firmware completed
				}
			}
			break;
		case 1://error codes
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			showErrorMsg(data[0]);
			break;
		}
	}

	@Override
	public void onStateChange(Go3State oldstate, Go3State newstate) 
	{
		// Reaching boot mode from any step marks rows 0 to 3 done and starts the erase.
		if(newstate==Go3State.STATE_DEVICE_BOOTMODE)
		{ 
			mAdapter_.setProgress(0, 100);
			mAdapter_.setProgress(1, 100);
			mAdapter_.setProgress(2, 100);
			mAdapter_.setProgress(3, 100);
			step5();
		}
		else if(newstate==Go3State.STATE_DEVICE_RUNMODE && mStep_==7)
		{
			mAdapter_.setProgress(6, 100);
			step8();
		}
	}
	
	@Override
	public void onNotifyMesasge(byte msgtype, String msg) 
	{
		mHandler_.removeCallbacks(this);
		// A 0x82 notice moves from the boot request to the reset step, and 0x89 ends the activity;
		// other types only cancel the pending repeat.
		if(msgtype==(byte)0x82)
		{
			mAdapter_.setProgress(2, 100);
			step4();
		}
		else if(msgtype==(byte)0x89)
		{
			mAdapter_.setProgress(7, 100);
			finish();
		}
	}
	
    private class DownloadUpdateData extends AsyncTask<String, String, Integer> 
    {
        @Override
        protected Integer doInBackground(String... params) 
        {
            int count;
            int result;
            InputStream input = null;
            DataOutputStream doST = null;
            try 
            {
                URL url = new URL(params[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();
                // download the file
                input = new BufferedInputStream(conection.getInputStream(), 8192);

    			doST=new DataOutputStream(new BufferedOutputStream(Go3UpdateFirmware.this.openFileOutput(params[1], MODE_PRIVATE)));
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) 
                {
                    // The percentage is total*100 over the content length; 512 of 2048 bytes
                    // publishes 25. A length of 0 throws ArithmeticException and ends in the catch
                    // below.
                    total += count;
                    // publishing the progress....
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                    doST.write(data, 0, count);
                }

    			doST.flush();
    			doST.close();
                input.close();
                return 1;
            } 
            catch (Exception e) 
            {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // -1 reaches showErrorMsg while mStep_ is 1, so the toast reads "Error code:-1".
                result=-1;
            }
            finally
            {
                // a failed download still closes both streams
                try { if(doST != null) doST.close(); } catch (IOException e) { }
                try { if(input != null) input.close(); } catch (IOException e) { }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) 
        {
             Log.d("ANDRO_ASYNC",progress[0]);
             mAdapter_.setProgress(0, Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // The user left the update during the download: go no further.
            if(isFinishing())
                return;
    		// Only a result of 1 continues to step2; anything else shows an error.
    		if(result == 1)
    		{
    			step2();
    		}
    		else
    		{
    		    showErrorMsg(result);
    		}
        }
    }
	@Override
	public void run() 
	{
		// Only steps 3 to 7 are repeated; steps 1, 2 and 8 have no timed retry.
		switch(mStep_)
		{
		case 3:
			step3();
			break;
		case 4:
			step4();
			break;
		case 5:
			step5();
			break;
		case 6:
			step6();
			break;
		case 7:
			step7();
			break;
		}
	}
}
