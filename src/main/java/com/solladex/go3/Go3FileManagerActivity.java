/*
 * Lists saved setting files ending in ".g3s" from two places: app-private storage (mode 0) and the
 * app's external "go3settings" folder (mode 1). From that list the user can preview one file's
 * fuel table, save the current settings to a new file, delete checked files, or send the selected
 * file to the device through the shared Go3Manager. Every file starts with two UTF strings, a date
 * and then a remark, and Go3Manager reads or writes the rest. A refresh runs in stages: onResume
 * posts run with mRunAction_ at 1, run starts QueryFiles, and QueryFiles scans in the background
 * into mFiles_. When the scan ends it sets mRunAction_ to 2 and calls run again on the UI thread,
 * which clears the selection and hands the list to the adapter.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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

public class Go3FileManagerActivity extends Activity implements IDeviceStateChange, Runnable {

	/**
	 * Currently selected file. A list click sets it; each finished rescan and onDownload clear it;
	 * onBurnToGo3 and the burn notification read it.
	 */
	private Go3SettingDataInfo mSDI_; 
	private Go3DB.PreviewFuelPecentage mPFP_;
	private Handler mHandler_;
	/**
	 * Refresh stage for run: 0 idle, 1 scan requested, 2 scan finished and waiting to be shown.
	 */
	private int mRunAction_ = 0;
	private Go3Manager mGM_;
	private ListView mFileListView_;
	private AdapterSettingFileList mSFAdapter_;
	/**
	 * Holds internal files first, then external, in scan order, and is the same list given to the
	 * adapter, so list positions index straight into it.
	 */
	private ArrayList<Go3SettingDataInfo> mFiles_;
	private ProgressDialog mPDialog_;
	private TextView mtxtShowFile_;
	private String mStrName_;
	private String mStrRemark_;
	private EditText mFilename_;
	private EditText mRemark_;
	private CheckBox mchkSaveToSD_;
	private HorizontialListView mFuelListView_;

	private void getInfo(File dir,int mode)
	{
		// A null dir means the location is unavailable, so that location is skipped.
		if(dir == null) return;
		
		Go3SettingDataInfo info;
		String [] flist = dir.list();
		
		for(String sname : flist)
		{ 
			if(sname.endsWith(".g3s"))
			{
				try(FileInputStream is = new FileInputStream(new File(dir,sname))) {
					DataInputStream di = new DataInputStream(is);
					
					String date = di.readUTF();
					String rk   = di.readUTF();
					// Reads the setting data that follows the two header strings; only CrankType
					// and CutRPM are kept for the list row.
					Go3DB.SettingData tmp = mGM_.getSettingFromFile(di);
					
					// Stores the mode so later reads open the file from the same directory.
					info = new Go3SettingDataInfo(mode,sname,date,rk,tmp.CrankType,
						                          tmp.CutRPM);
					mFiles_.add(info);
					
					di.close();
				} catch (FileNotFoundException e) {
					// A file that cannot be read is left out of the list, and the scan goes on.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Returns null for mode 1 when external storage is not mounted; callers check for null. A
	 * read-only mount is enough here because this path is only read.
	 */
	private File getFile(int mode)
	{
		File dir = null;
		
		if(mode == 0)
			dir = getFilesDir();
		else
		{
	    	String state = Environment.getExternalStorageState();
	    		    	 
	    	if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    	{
	    		dir = getExternalFilesDir("go3settings");
	    	}
		}
		
		return dir;
	}
	
	private void findAllSettingFiles()
	{
		// Clearing first keeps repeated scans from adding the same entries twice.
		mFiles_.clear();
		getInfo(getFile(0),0);
		getInfo(getFile(1),1);
	}
	
	private void showFiles()
	{
		mSFAdapter_.setFiles(mFiles_);
	}
	
	/**
	 * Writes the header in the order getInfo, getFileContent and onBurnToGo3 expect (date, then
	 * remark), then the settings. Saving to SD needs a writable mount, unlike getFile.
	 */
	private void saveGo3File(boolean isSaveSD)
	{
		try {
			DataOutputStream doST;
			
			if(isSaveSD)
			{
		    	String state = Environment.getExternalStorageState();
		    		    	 
		    	if(Environment.MEDIA_MOUNTED.equals(state))	
		    	{
		    		File file = new File(getExternalFilesDir("go3settings"),mStrName_);
			    	doST = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		    	}
		    	else
		    	{
		    		Toast.makeText(this, R.string.toast_fm_nosd, Toast.LENGTH_SHORT).show();
		    		return;
		    	}				
			}
			else
				doST = new DataOutputStream(new BufferedOutputStream(openFileOutput(mStrName_, Activity.MODE_PRIVATE)));
			
			Calendar c = Calendar.getInstance();
			
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",this.getResources().getConfiguration().locale);
			
			String date = sf.format(c.getTime());

			try {
				doST.writeUTF(date);
				doST.writeUTF(mStrRemark_);
				mGM_.saveGo3Data(doST);
			} finally {
				// Closing flushes the buffered stream, so the file is complete before the rescan
				// below reads it.
				doST.close();
			}
			Toast.makeText(this, R.string.toast_fm_showsaveok, Toast.LENGTH_SHORT).show();
			
			(new QueryFiles()).execute();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * name already ends in ".g3s". The match is by whole name across both storage locations.
	 */
	private boolean CheckDuplicate(String name)
	{
		// Checks against mFiles_ as the last scan left it, using a case-sensitive equals.
		int nCnt = mFiles_.size();
		
		for(int i = 0; i < nCnt; i++)
		{
			if(mFiles_.get(i).getName().equals(name))
				return true;
		}
		return false;
	}
	
	private void showFileDialog(String defaultname)
	{		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Adds the extension to the typed name; for example, "abc" becomes "abc.g3s",
				// which then matches names in mFiles_.
				mStrName_   = String.format("%s.g3s",mFilename_.getText().toString());
				mStrRemark_ = mRemark_.getText().toString();
				
				if(CheckDuplicate(mStrName_))
				{
					Toast.makeText(getBaseContext(), 
							       R.string.toast_fm_showduplicate, 
							       Toast.LENGTH_SHORT).show();
				}
				else
				{
					saveGo3File(mchkSaveToSD_.isChecked());
					dialog.dismiss();
				}
			}
		});
	    builder.setNegativeButton(android.R.string.cancel,null);
	    
	    AlertDialog dialog = builder.create();
	    
	    // The edit fields are bound here, after the listener is built but before show, so the OK
	    // handler reads this dialog's inputs.
	    View view = dialog.getLayoutInflater().inflate(R.layout.dialog_save_inputname, null);
	    
	    dialog.setView(view);
	    mFilename_ = (EditText)view.findViewById(R.id.etfilename);
	    mRemark_ = (EditText)view.findViewById(R.id.etremark);
	    mchkSaveToSD_ = (CheckBox)view.findViewById(R.id.chkSaveToSD);
	    
	    mFilename_.setText(defaultname);
	    
	    dialog.show();
	}
	
	private void showFuelPecentage()
	{
        // Loads the font from assets each time a preview is shown.
        Typeface tf = Typeface.createFromAsset(getAssets(), "font/digital-7.ttf");
        
		mFuelListView_.setAdapter(new AdapterAdjustFuel(mPFP_.AP,getLayoutInflater(),
				                                        mPFP_.RPMStep,
				                                        tf));
		if(mSDI_ != null)
			mtxtShowFile_.setText(String.format(getString(R.string.txt_fm_showfile), mSDI_.getName()));
		else
			mtxtShowFile_.setText("");
	}
	
	private void getFileContent(Go3SettingDataInfo info)
	{
		// Resolves the directory from the mode saved during the scan.
		File dir = getFile(info.getMode());
		
		if(dir != null)
		{
			try(FileInputStream is = new FileInputStream(new File(dir,info.getName()))) {
				DataInputStream di = new DataInputStream(is);
				
				// Skips the date and remark headers to reach the data that getPreviewFuelPecentage
				// reads.
				di.readUTF();
				di.readUTF();
				
				mPFP_ = mGM_.getPreviewFuelPecentage(di);
				di.close();
				showFuelPecentage();
			} catch (FileNotFoundException e) {
				// If reading fails, the previous preview and mPFP_ stay as they were.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go3_file_manager);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mGM_ = (Go3Manager)getApplication();
		
		mFuelListView_ = (HorizontialListView)findViewById(R.id.lvwViewfuel);
		
		mFileListView_ = (ListView)findViewById(R.id.lvwSettingFiles);
		
		mtxtShowFile_ = (TextView)findViewById(R.id.txtShowFile);
		
		mtxtShowFile_.setText("");
		mFiles_ = new ArrayList<Go3SettingDataInfo>();
		
		mFileListView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked position, valid as an index because the adapter shows
				// mFiles_ itself.
				mSDI_ = mFiles_.get(arg2);
				getFileContent(mSDI_);
			}
			
		});
		
		mHandler_ = new Handler();
		
		mSFAdapter_ = new AdapterSettingFileList(this.getLayoutInflater());
		
		mFileListView_.setAdapter(mSFAdapter_);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go3_file_manager, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers with the application object so burn notifications reach onNotifyMesasge.
		mGM_.IStateChanged = this;
		
		// Only starts a scan when none is pending; mRunAction_ goes back to 0 only after run
		// handles a stage.
		if(mRunAction_ == 0)
		{
			mHandler_.postDelayed(this, 100);
			mRunAction_ = 1;
		}
	}

	//以目前時間(ms)作為預設檔名, 開啟存檔對話框
	public void onSaveCurrent(View v)
	{
		long mi = System.currentTimeMillis(); 
		String name = String.format(getString(R.string.setting_filefmt),mi);
		showFileDialog(name);
	}
	
	public void onDelete(View v)
	{
		// Takes positions from the list view and matches them to mFiles_ indexes. The result of
		// delete is ignored; the rescan shows what is actually left.
		int  nCnt = mFileListView_.getCount();
		
		for(int i = 0 ; i < nCnt; i++)
		{
			if(mSFAdapter_.isChecked(i))
			{
				Go3SettingDataInfo info = mFiles_.get(i);
				File dir = getFile(info.getMode());
				
				if(dir != null)
				{
					File file = new File(dir,info.getName());
					file.delete();
				}
			}
		}
		
		(new QueryFiles()).execute();
	}
	
	public void onDownload(View v)
	{
		// Clears the selection because a rescan follows when the activity resumes.
		mSDI_ = null;
	    startActivity(new Intent(this, Go3FileDownloaderActivity.class));
	}
	
	public void onBurnToGo3(View v)
	{
		if(mSDI_ != null)
		{
			File dir = getFile(mSDI_.getMode());
			
			if(dir != null)
			{
				try(FileInputStream is = new FileInputStream(new File(dir,mSDI_.getName()))) {
					DataInputStream di = new DataInputStream(is);
	
					// Skips the two header strings so burnAllFile gets only the setting data.
					di.readUTF();
					di.readUTF();
					
					// The outcome is reported later through onNotifyMesasge.
					mGM_.burnAllFile(di);
					di.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
			Toast.makeText(this, R.string.toast_fm_shownoselect, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStateChange(Go3State oldstate, Go3State newstate) {
	}

	@Override
	public void onNotifyMesasge(byte msgid, String msg) {
		// 0x89: burn finished
		if(msgid == (byte)0x89 && mSDI_ != null)
		{
			String tmsg = String.format(getString(R.string.toast_fm_burnok), mSDI_.getName());
			Toast.makeText(this, tmsg, Toast.LENGTH_LONG).show();			
		}
	}

	@Override
	public void run() {
		// Drops any other pending post of this runnable so a stage is not handled twice.
		mHandler_.removeCallbacks(this);
		
		if(mRunAction_ == 1)
		{
			(new QueryFiles()).execute();
			mRunAction_ = 0;
		}
		else if(mRunAction_ == 2)
		{
			// Clears the selection because the rescanned list may have moved or removed the old
			// entry.
			mSDI_ = null;
			mtxtShowFile_.setText("");
			showFiles();
			mRunAction_ = 0;
		}
	}
	
	/**
	 * While the dialog is up it cannot be cancelled, which blocks input while the background
	 * thread rebuilds mFiles_.
	 */
	class QueryFiles extends AsyncTask<String,String,String>
	{
		  
		@Override
	    protected void onPreExecute() {
			
	        super.onPreExecute();  
	             
	        mPDialog_ = new ProgressDialog(Go3FileManagerActivity.this);  
	        mPDialog_.setMessage("查詢中...");
	        mPDialog_.setIndeterminate(false);
	        mPDialog_.setCancelable(false);
	        mPDialog_.show();  
		}

		@Override
		protected String doInBackground(String... arg0) {
			findAllSettingFiles();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mPDialog_.dismiss();
			mRunAction_ = 2;
			// onPostExecute already runs on the UI thread, so run executes at once and shows the
			// new list.
			runOnUiThread(Go3FileManagerActivity.this);
		}
	}

}
