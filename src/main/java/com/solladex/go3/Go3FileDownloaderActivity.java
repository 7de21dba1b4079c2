/*
 * Fetches the official setting records from a server, shows them as an expandable list grouped by
 * brand, and downloads a selected setting file to private storage, optionally burning it. A long
 * press on a list item shows a preview image in a pan-and-zoom popup. Three AsyncTasks do the
 * network work, and all of them share the one progress dialog mPDialog_. When a task finishes, it
 * sets mAction_ and passes the activity itself to runOnUiThread, so run() picks the follow-up step
 * on the UI thread from that code. The download buttons act only after a child click has set
 * mSelectedInfo_.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Go3FileDownloaderActivity extends Activity implements Runnable {
	
	// These matrices will be used to move and zoom image
	  Matrix matrix = new Matrix();
	  Matrix savedMatrix = new Matrix();
	 
	  // We can be in one of these 3 states
	  static final int NONE = 0;
	  static final int DRAG = 1;
	  static final int ZOOM = 2;
	  /**
	   * Down events set this field, and ACTION_MOVE reads it to choose between translating and
	   * scaling.
	   */
	  int mode = NONE;
	 
	  // Remember some things for zooming
	  PointF startPoint = new PointF();
	  PointF midPoint = new PointF();
	  /**
	   * This is the finger spacing when the second finger went down, and it is the divisor for the
	   * zoom scale.
	   */
	  float oldDist = 1f;
	 
	  
	private Go3Manager mGM_;
	
	private Bitmap mDynapic_;
	
	private ArrayList<String> mBrands_;
	private ArrayList<ArrayList<Go3OfficialSettingInfo>> mInfos_;
	
	private ExpandableListView mListView_;
	private ExpandableListAdapter mListAdapter_;
	
	private ProgressDialog mPDialog_;
	
	/**
	 * Selects the branch in run(): 1 shows the list, 2 burns the downloaded file and 4 shows the
	 * preview. The value 3 has no branch there.
	 */
	private int mAction_ = 0;
	/**
	 * Holds the server's success code. Only 2 makes the records get parsed, and -1 marks a missing
	 * response or unreadable JSON.
	 */
	private int mSQLReturn_;
	
	/**
	 * Set after a positive query result, which stops later onResume calls from querying again.
	 */
	private boolean mIsQuery_ = false;
	
	/**
	 * Stays null until a child row is clicked, so until then both download buttons do nothing.
	 */
	private Go3OfficialSettingInfo mSelectedInfo_;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go3_file_downloader);
		mGM_ = (Go3Manager)getApplication();
		
		this.mListView_ = (ExpandableListView) this.findViewById(R.id.lvw_fd_filelist);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go3_file_downloader, menu);
		return true;
	}
	private boolean checkConnect(){
		
    	return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The lists are cleared or created before each query, so a retry after a failed query does
		// not append to groups left by the earlier attempt.
		if(this.checkConnect() && !this.mIsQuery_){
			if(this.mBrands_ != null){
				this.mBrands_.clear();
			}else{
				this.mBrands_ = new ArrayList<String>();
			}
			
			if(this.mInfos_ != null){
				this.mInfos_.clear();
			}else{
				this.mInfos_ = new ArrayList<ArrayList<Go3OfficialSettingInfo>>();
			}	
			new QuerySettings().execute();
		}
	}

	public void onDownloadAndBurn(View v){
		if(this.mSelectedInfo_ != null){
			// With action 2, a successful DownloadFile calls run(), which reads tmp.g3s back and
			// burns it.
			this.mAction_ = 2;
			new DownloadFile().execute("https://www.vendor-site.example" + this.mSelectedInfo_.getFileURL(),
    				"tmp.g3s");			
		}
	}
	
	public void onDownload(View v){
		if(this.mSelectedInfo_ != null){
			this.mAction_ = 3;
			// Action 3 has no branch in run(), so this path only leaves tmp.g3s in private
			// storage.
			new DownloadFile().execute("https://www.vendor-site.example" + this.mSelectedInfo_.getFileURL(),
    				"tmp.g3s");			
		}
	}
	
	@Override
	public void run() {
		switch(this.mAction_){
		case 1://Query
			// An empty result leaves the list view with no adapter.
			if(this.mInfos_.size() > 0){
				this.showList();
			}
			break;
		case 2:// Download And Burn
			
			// try-with-resources closes fi even when burnAllFile throws.
			try(FileInputStream fi = this.openFileInput("tmp.g3s")) {
				DataInputStream di = new DataInputStream(fi);
				// skip the two header strings before the file data
				di.readUTF();
				di.readUTF();
				// burnAllFile receives the stream just past two length-prefixed modified-UTF-8
				// strings.
				this.mGM_.burnAllFile(di);
				di.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			break;
		case 4://Show Dynapro Bitmap
			this.showDynaproImage();
			break;
		}
	}
	private void showDynaproImage(){
		LayoutInflater layout_inflater = this.getLayoutInflater();
		View contentView = layout_inflater.inflate(R.layout.popupwindow_filedownload_showdyna, null, false);
		final View parent = this.getWindow().getDecorView().findViewById(android.R.id.content);
		// The popup is sized from the content view. For example, a 1080x1920 parent gives an
		// 810x1536 popup.
		final PopupWindow tmp = new PopupWindow(
				contentView, 
				parent.getWidth()*3/4, 
				parent.getHeight()*4/5, 
				true );
		ImageView img = (ImageView) contentView.findViewById(R.id.img_id_dynapro);
		img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              ImageView view = (ImageView) v;
              // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
              // whichever finger caused them.
              switch (event.getAction() & MotionEvent.ACTION_MASK) {
              
              case MotionEvent.ACTION_DOWN:
              	  savedMatrix.set(matrix);
                  startPoint.set(event.getX(), event.getY());
                  mode = DRAG;
                  break;
              case MotionEvent.ACTION_POINTER_DOWN:
                  oldDist = spacing(event);
                  // A spacing of 10 pixels or less is ignored, so fingers almost on top of each
                  // other do not give a tiny divisor and a huge jump in scale.
                  if (oldDist > 10f) {
                      savedMatrix.set(matrix);
                      midPoint(midPoint, event);
                      mode = ZOOM;
                  }
                  break;
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_POINTER_UP:
                  mode = NONE;
                  break;
              case MotionEvent.ACTION_MOVE:
                  if (mode == DRAG ) {
                	  matrix.set(savedMatrix);
                	  // The offset is measured from the touch-down point, so dragging 30 pixels
                	  // right shifts savedMatrix by exactly 30 however many move events arrive.
                	  matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                  }else if (mode == ZOOM) {
                      float newDist = spacing(event);
                      if (newDist > 10f) {
                          matrix.set(savedMatrix);
                          // For example, fingers 200 pixels apart at the start and 300 apart now
                          // give a scale of 1.5, applied around the midpoint stored at the start.
                          float scale = (newDist / oldDist);
                          matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                      }
                  }
                  break;
              }
              // The matrix is applied after every event, including the up events that leave it
              // unchanged.
              view.setImageMatrix(matrix);
              return true;
            }
            private float spacing(MotionEvent event) {
                // Needs two pointers. It is called only on POINTER_DOWN and in ZOOM mode, where a
                // second finger is down.
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return FloatMath.sqrt(x * x + y * y);
             }
            /** Calculate the mid point of the first two fingers */
           private void midPoint(PointF point, MotionEvent event) {
              float x = event.getX(0) + event.getX(1);
              float y = event.getY(0) + event.getY(1);
              point.set(x / 2, y / 2);
           }
        });
		
		// mDynapic_ was filled by ImageDownloader just before action 4 led here.
		img.setImageBitmap(this.mDynapic_);
		tmp.setBackgroundDrawable(new BitmapDrawable());
		tmp.showAtLocation(parent, Gravity.CENTER, 0, 0);
		tmp.setFocusable(false);
		tmp.setOutsideTouchable(true);
	}
	private void showList(){

		// The two lists run in parallel: group i is titled mBrands_.get(i) and its children are
		// mInfos_.get(i).
		this.mListAdapter_ = new AdpaterOffiicalSetting(
				this.mBrands_,
				this.mInfos_,
				this.getLayoutInflater());
		mListView_.setAdapter(this.mListAdapter_);
		mListView_.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				
				v.setSelected(true);				
				
				// Returning true consumes the click. The selection persists until another child is
				// clicked.
				mSelectedInfo_ = mInfos_.get(groupPosition).get(childPosition);
				return true;
			}
		});
		mListView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long id) {
				// Turns the flat row position into a packed group/child position. Only child rows
				// start a preview, and a group row returns false so the list handles it as usual.
				long packedPosition = mListView_.getExpandableListPosition(pos);
				
				if(ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
					
					int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
		            int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
		            Go3OfficialSettingInfo tmp = mInfos_.get(groupPosition).get(childPosition);
		            
					// The preview URL is built from the setting's SID.
					new ImageDownloader().execute(String.format("http://www.vendor-site.example/go3/dynapic/%d.jpg", tmp.getSID()));
		            return true;	          
		        }
				return false;
			}
		});
	}
	/* asynctask for querying the server for all setting records */
	class QuerySettings extends AsyncTask<String, String, Integer>{
		@Override
    	protected void onPreExecute(){
    		super.onPreExecute();
    		
    		mPDialog_ = new ProgressDialog(Go3FileDownloaderActivity.this);
    		mPDialog_.setMessage("查詢中...");
    		mPDialog_.setIndeterminate(false);
    		mPDialog_.setCancelable(false);
    		mPDialog_.show();
    		
    	}
		@Override
		protected Integer doInBackground(String... params) {
	
			JSONParser jsonParser = new JSONParser();
			String url = "http://www.vendor-site.example/go3/go3settings.php";
			// A GET request with no parameters. A null result is treated as failure below.
			JSONObject json = jsonParser.makeHttpRequest(url, "GET", null);
			
			if(json != null){
				try {
					mSQLReturn_ = json.getInt("success");
					if(mSQLReturn_ == 2){
						JSONArray records = json.getJSONArray("record");
						String prebrand = "";
						ArrayList<Go3OfficialSettingInfo> tmpInfos = null;
						for(int i=0; i<records.length(); ++i){
							JSONObject c = records.getJSONObject(i);
							Go3OfficialSettingInfo info = new Go3OfficialSettingInfo(c);
							
							// A new group starts whenever the brand differs, ignoring case, from
							// the previous record. Records A, a, B give groups A (two items) and
							// B, while A, B, A gives three groups, so the server order decides the
							// grouping.
							if(tmpInfos == null || !prebrand.equalsIgnoreCase(info.getBrand())){
								tmpInfos = new ArrayList<Go3OfficialSettingInfo>();
								prebrand = info.getBrand();
								mBrands_.add(prebrand);
								mInfos_.add(tmpInfos);
							}
							tmpInfos.add(info);											
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					mSQLReturn_ = -1;						
				}
			}else{
				mSQLReturn_ = -1;
			}
			// onPostExecute treats any positive code, not only 2, as a finished query.
			return mSQLReturn_;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Action 1 is set even on failure. run() then shows nothing, because the lists stay
			// empty.
			mAction_ = 1;
			mPDialog_.dismiss();
			if(result > 0){
    			mIsQuery_ = true;
    		}
			// onPostExecute already runs on the UI thread, so runOnUiThread runs run() at once.
			runOnUiThread(Go3FileDownloaderActivity.this);
		}

	}
	class ImageDownloader extends AsyncTask<String, String, Integer> {
    	 /**
    	  * Before starting background thread
    	  * Show Progress Bar Dialog
    	  * */
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		mPDialog_ = new ProgressDialog(Go3FileDownloaderActivity.this);
    		mPDialog_.setMessage("載入中...");
    		mPDialog_.setIndeterminate(false);
    		mPDialog_.setCancelable(false);
    		mPDialog_.show();
    	}
    	/**
    	 * Downloading image in background thread
    	 * */
    	@Override
		protected Integer doInBackground(String... urls) {
			int nRtn = -1;
			try(InputStream in = new java.net.URL(urls[0]).openStream()){
				// The bitmap is stored in a field because showDynaproImage reads it later on the
				// UI thread.
				mDynapic_ = BitmapFactory.decodeStream(in);
				nRtn = 1;
			}catch(Exception e){
				Log.e("Error", String.valueOf(e.getMessage()));			
			}
			return nRtn;
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(mPDialog_ != null){
				mPDialog_.dismiss();
			}
			if(result > 0){
				// The preview is shown only after a successful download, and the dialog is
				// dismissed first.
				mAction_ = 4;
				runOnUiThread(Go3FileDownloaderActivity.this);		
			}
		}
	}
	/**
	 * Background Async Task to download file
	 * */
	class DownloadFile extends AsyncTask<String, String, Integer> {
	 
	    /**
	     * Before starting background thread
	     * Show Progress Bar Dialog
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mPDialog_ = new ProgressDialog(Go3FileDownloaderActivity.this);
	        mPDialog_.setMessage("下載中...");
	        mPDialog_.show();
	    }

	    /**
	     * Downloading file in background thread
	     * */
	    @Override
		protected Integer doInBackground(String... f_url) {
	        int count;
	        int nRtn = -1;
	        InputStream input = null;
	        DataOutputStream output = null;
	        try {
	            URL url = new URL(f_url[0]);
	            URLConnection conection = url.openConnection();
	            conection.connect();
	            // this will be useful so that you can show a tipical 0-100% progress bar
	            int lenghtOfFile = conection.getContentLength();
	            
	            // download the file
	            input = new BufferedInputStream(conection.getInputStream(), 8192);
	            
	            // MODE_PRIVATE replaces any earlier tmp.g3s, so every download overwrites the
	            // previous file.
	            output = new DataOutputStream(new BufferedOutputStream(
	            		Go3FileDownloaderActivity.this.openFileOutput(f_url[1], MODE_PRIVATE)));
	            byte data[] = new byte[1024];

	            long total = 0;

	            // Progress is a percentage of the reported length. For example, 512 of 2048 bytes
	            // publishes "25".
	            while ((count = input.read(data)) != -1) {
	                total += count;
	                // publishing the progress....
	                // After this onProgressUpdate will be called
	                publishProgress(""+(int)((total*100)/lenghtOfFile));

	                // writing data to file
	                output.write(data, 0, count);
	            }
	            // flushing output
	            output.flush();

	            // closing streams
	            output.close();
	            input.close();
	            // nRtn becomes 1 only after the whole body has been copied and both streams have
	            // closed without error.
	            nRtn = 1;
	        } catch (Exception e) {
	            Log.e("Error: ", String.valueOf(e.getMessage()));
	        } finally {
	            // a failed download still closes both streams
	            try { if(output != null) output.close(); } catch (IOException e) { }
	            try { if(input != null) input.close(); } catch (IOException e) { }
	        }	        
	        return nRtn;
	    }

	    /**
	     * Updating progress bar
	     * */
	    @Override
	    protected void onProgressUpdate(String... progress) {
	        // setting progress percentage
	        Log.d("ANDRO_ASYNC", progress[0]);
	        // The string from publishProgress is parsed back into an int for the dialog.
	        mPDialog_.setProgress(Integer.parseInt(progress[0]));
	    }

	    /**
	     * After completing background task
	     * Dismiss the progress dialog
	     * **/
	    @Override
	    protected void onPostExecute(Integer result) {
	        // dismiss the dialog after the file was downloaded
	        mPDialog_.dismiss();
	        // run() takes its branch from the mAction_ that the button handler set before the
	        // download started.
	        if(result > 0)
	        	runOnUiThread(Go3FileDownloaderActivity.this); 
	    }
	 
	}
}
