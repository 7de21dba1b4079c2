/*
 * Runs the drag-timer lobby screen. After a Facebook login it loads the racer's profile, level
 * names, race list, rankings and friends from a web backend, and lets the user create or join
 * races, start timed runs and send or answer head-to-head PK challenges. Each server call is an
 * inner AsyncTask that posts form fields and reads the status from the "success" field of the JSON
 * reply. On success the task sets a bit in mUpdateUI_ and calls runOnUiThread(this), and run()
 * then does the work for each set bit. A finished run comes back through onActivityResult as a
 * local .dgt file, read by DragTimerResult, which is either uploaded and deleted or posted to the
 * wall with a route map. Startup must happen in order (login, racer, level names, race list),
 * because each later step reads mSelfRacer_ or mLevelMaping_.
 */
package com.solladex.go3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that its own run() can be passed to runOnUiThread as the one place where
 * deferred UI updates are applied. The two interfaces let Go3Manager call back with device state
 * changes and push messages once onResume registers this instance.
 */
public class Go3DragTimerActivity extends Activity implements IDeviceStateChange , IGCMDataIn, Runnable{
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on REQUEST_PK,
	 * REQUEST_GAME and REQUEST_PRACTICE. REQUEST_GPS is also compared with the result code of a
	 * finished run, and that case shows the no-GPS alert.
	 */
	private static final int REQUEST_PK = 88888888;
	private static final int REQUEST_GPS = 888888;
	private static final int REQUEST_GAME = 88888889;
	private static final int REQUEST_PRACTICE = 88888890;

	/**
	 * Coordinate labels in the create-race dialog, rebound each time createGame builds that
	 * dialog. The get-location button fills them, and the OK handler sends their text as the race
	 * position.
	 */
	private TextView 										mLongitude_;
	private TextView 										mLatitude_;

	private Button	  										mBtnRank_, mBtnGame_, mBtnFriend_, mBtnPK_, mBtnGetLocation_;
	private ProfilePictureView								mUserPic_;
	private TextView 										mName_, mWin_, mLevel_, mGoCoin_;
	private ListView 										mRankList_, mGameList_, mFriendList_;
	/**
	 * Inputs of the create-race dialog. Like the coordinate labels, they always point at the most
	 * recently built dialog.
	 */
	private EditText 										mCName_, mCPlace_, mCMaxRacer_, mEnrollFee_;
	private DatePicker										mDPStart_, mDPEnd_;
	private Spinner 										mSPLimitLevel_;

	private AdapterDragTimerRankList						mAdapterRank_;
	private AdapterDragTimerGameList						mAdapterGame_;
	private AdapterDragTimerFriendsList						mAdapterFriends_;
	private AdapterDragTimerGameResultList					mAdapterGameResult_;


	private ProgressDialog									mPDialog_;
	/**
	 * Level names in server order. A level id is used directly as an index into this adapter
	 * (mLevel_, showRacerInfo), and a spinner position is sent back as a level id. It stays null
	 * until QueryLevelMaping succeeds, and createGame refuses to open while it is null.
	 */
	private ArrayAdapter<String> 							mLevelMaping_;
	/**
	 * Backing lists kept in the same order as their adapters, so a clicked adapter position
	 * indexes them directly in showGameItem and showRacerInfo.
	 */
	private ArrayList<Dragraceinfo>							mGameArrayList_;
	private ArrayList<RacerInfo>							mRankArrayList_;


	/**
	 * Refreshed from Go3Manager in onResume. In demo mode the create, PK and practice buttons do
	 * nothing, the join and start buttons of the race popup stay hidden, and a missing connection
	 * is not reported.
	 */
	private boolean mDemoMode_ = true;
	/**
	 * Set once the Facebook session reaches OPENED. loginFB opens a session only when this is
	 * false or there is no active session, and onCreate resets it, so each new activity instance
	 * logs in again.
	 */
	private boolean mOpenFB_ = false;
	/**
	 * Facebook user id, set in getMeRequest. It is the racer key sent with almost every server
	 * call and is compared with owner ids to decide who created a race or challenge.
	 */
	private String 	mFBID_;
	/**
	 * Race name used as the title of the results popup; it is set just before results are queried
	 * or uploaded.
	 */
	private String	mQueryGameName_;
	/**
	 * Position of the tapped row in the friend list, or -1 for none. It is reset whenever the list
	 * contents or display type change, so a stale position cannot pick the wrong friend in
	 * sendPKRequest.
	 */
	private int		mFriendsSelect_ = -1;

	private GestureDetector mGesture_;



	/**
	 * Application object, cast in onCreate. It supplies connectivity and GPS checks, the last
	 * location, the push id and the demo flag.
	 */
	private Go3Manager mGM_;
	/**
	 * Own racer record from QueryRacer, null until that reply arrives. queryGameList and the PK
	 * queries return early or skip while it is null.
	 */
	private RacerInfo mSelfRacer_;
	/**
	 * Bit set of pending UI work consumed by run(): 0x01 racer loaded, 0x02 race list, 0x04 race
	 * created, 0x08 map ready to post, 0x10 join done, 0x20 level names, 0x40 race results, 0x80
	 * rank list, 0x100 all Go3 users, 0x200 PK list, 0x400 PK send status, 0x800 PK history. Tasks
	 * OR a bit in from onPostExecute, and run() clears it before acting.
	 */
	private int	mUpdateUI_;
	/**
	 * Sends every Facebook session state change to onSessionStateChange; loginFB passes it to
	 * Session.openActiveSession.
	 */
	private Session.StatusCallback fbcallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {

			onSessionStateChange(session, state, exception);
		}
	};
	// 0x04 : NEW GAME
	// 0X08 : UPDATE WALL;

	private void alerInfoDialog(int titleid, int messageid){
		// Shows an information dialog whose title and message both come from string resources; its
		// single button only dismisses it.
		new AlertDialog.Builder(this)
		.setTitle(getString(titleid))
		.setMessage(getString(messageid))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}
	private void alerInfoDialog(int titleid, String msg){
		// Same dialog with a ready-made message, used where the text is formatted at run time or
		// comes from a server or push message.
		new AlertDialog.Builder(this)
		.setTitle(getString(titleid))
		.setMessage(msg)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}
	//
	// 詢問是否將練習成績與圖片貼到塗鴉牆
	//
	private void askUserToPostWall(){
		// Only the positive button acts. It reads practice.dgt and starts the wall-post chain:
		// getResultAndImage, then ResultMapGenerator when GPS samples exist, then
		// postResultToWall. The negative button shares this listener and matches no case.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					getResultAndImage("practice.dgt", "練習賽");
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.txt_dt_msgpostotwall))
		.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
		.setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
	}
	private void askStartPKGame(String title, boolean isupload){
		// The local result file name depends on mPKID_, so onPKListClick must set mPKID_ before
		// calling this. For example, mPKID_ 42 gives pk00000042.dgt.
		final String filename = String.format("pk%08d.dgt", mPKID_);
		final String ftitle = title;
		File f = this.getFileStreamPath(filename);
		// An existing file means a run was recorded but not yet uploaded, because UploadPKResult
		// deletes the file on success. Yes uploads it now without a second prompt; no starts a new
		// run.
		if(f.exists()){
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						askUploadPKResult(false);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						startGame(ftitle, filename);
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.txt_dt_msguploadpkfile))
			.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
			.setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
		}
		else{
			// With no local file, isupload is true when the server already holds this side's time,
			// so a new run starts only after the user confirms.
			if(isupload){
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							startGame(ftitle, filename);
							break;

						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.txt_dt_msgrerun))
				.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
				.setNegativeButton(getString(android.R.string.no), dialogClickListener).show();	
			}
			else
				startGame(ftitle, filename);
		}
	}
	//
	// Ack Request PK to Others
	//
	private void answerRequestPK(final String oid, final String sid, final int pkid, final String oname){


		// Builds the popup for answering a PK challenge. Both buttons send AckPKRequest with
		// message type 1 and the typed reply; they differ only in the join flag, 1 to accept and 0
		// to reject.
		LayoutInflater inflater = getLayoutInflater();
		final View parent = inflater.inflate(R.layout.popupwindow_dragtimer_ackrequest, null, false);		
		View root = getWindow().getDecorView().findViewById(android.R.id.content);
		// The popup is half the content area in each dimension; for example, a 1080 by 1920
		// content area gives 540 by 960.
		final PopupWindow tmp = new PopupWindow(parent, root.getWidth() * 1 / 2, root.getHeight() * 1 / 2, true);
		final EditText secondmsg = (EditText) parent.findViewById(R.id.et_id_pk_ackrquestmsg);

		TextView titleview = (TextView) parent.findViewById(R.id.txt_id_dt_ackrequest_title);

		titleview.setText(String.format(getString(R.string.txt_dt_pk_ackrequesttitlefmt), oname));
		Button joinbtn = (Button) parent.findViewById(R.id.btn_id_pk_ackrequestyes);
		joinbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tmp.dismiss();
				// Argument order must match AckPKRequest.doInBackground: sender, receiver, message
				// type, PK id, join flag, reply text, endpoint.
				new AckPKRequest().execute(oid, sid, "1", Integer.toString(pkid), "1", secondmsg.getText().toString(), "http://www.dragtimer.example/dragtimer/game_pknotify.php");
			}
		});

		Button rejectbtn = (Button) parent.findViewById(R.id.btn_id_pk_ackrequestno);
		rejectbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tmp.dismiss();
				new AckPKRequest().execute(oid, sid, "1", Integer.toString(pkid), "0", secondmsg.getText().toString(), "http://www.dragtimer.example/dragtimer/game_pknotify.php");
			}
		});

		// A background drawable is set so that the outside-touchable setting can close the popup
		// when the user taps outside it.
		tmp.setBackgroundDrawable(new BitmapDrawable());
		tmp.showAtLocation(root, Gravity.CENTER, 0, 0);
		tmp.setAnimationStyle(R.style.LaptimerAnimation);
		tmp.setFocusable(true);
		tmp.setOutsideTouchable(true);
	}


	private void askUploadGameResult(){
		// Nothing happens while offline, and the local result file is left in place.
		if(mGM_.isConnectingToInternet()){

			// Opens the file saved for the race started in startGame(Dragraceinfo), so
			// mGameRacingID_ must still hold that race's id. A missing or truncated file lands in
			// the catch blocks, and no dialog is shown.
			try (DataInputStream di = new DataInputStream(openFileInput(String.format("%08d.dgt", mGameRacingID_)))) {

				final DragTimerResult dt = new DragTimerResult();
				dt.readResult(di);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// The results adapter is reset so UploadGameResult can refill it from
							// the reply, which lists the race's results. Setting mQueryGameName_
							// gives the popup this race's title.
							mQueryGameName_ = mGameName_;
							mAdapterGameResult_.reset();
							GPSData s = dt.getSGPSData();
							GPSData e = dt.getEGPSData();
							// A start point needs at least one GPS sample and an end point at
							// least two; otherwise zeros are sent with GPS flag 0. For example, a
							// file with one sample has a start point but getEGPSData returns null,
							// so the zero branch is taken.
							if(s != null && e != null)
								new UploadGameResult().execute(Integer.toString(mGameRacingID_), mFBID_, Float.toString(dt.mResult_)
										, Double.toString(s.Latitude), Double.toString(s.Longitude), Double.toString(s.GPSSpeed),
										Double.toString(e.Latitude), Double.toString(e.Longitude), Double.toString(e.GPSSpeed), "1",
										"http://www.dragtimer.example/dragtimer/uploadresult.php");
							else
								new UploadGameResult().execute(Integer.toString(mGameRacingID_), mFBID_, Float.toString(dt.mResult_)
										, "0", "0", "0",
										"0", "0", "0", "0",
										"http://www.dragtimer.example/dragtimer/uploadresult.php");

							break;

						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String strTitle = String.format(getString(R.string.txt_dt_msguploadresult),mGameName_);
				builder.setMessage(strTitle)
				.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
				.setNegativeButton(getString(android.R.string.no), dialogClickListener).show();

			} catch (FileNotFoundException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * mPKType_ tells the server which side's time this is: 1 for the challenge creator, 0 for the
	 * receiver, as set in onPKListClick. showconfirm is true right after a run and false when the
	 * user chose to upload a leftover file.
	 */
	private void askUploadPKResult(boolean showconfirm){
		if(mGM_.isConnectingToInternet()){

			// Uses the same file name scheme as askStartPKGame. If the file is missing, the catch
			// block swallows the error and nothing is uploaded.
			try (DataInputStream di = new DataInputStream(openFileInput(String.format("pk%08d.dgt", mPKID_)))) {
				final DragTimerResult dt = new DragTimerResult();
				dt.readResult(di);
				if(showconfirm){
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								new UploadPKResult().execute(Integer.toString(mPKID_), Integer.toString(mPKType_), 
										Float.toString(dt.mResult_), "http://www.dragtimer.example/dragtimer/uploadpkresult.php");
								break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.txt_dt_msguploadpkresult))
					.setPositiveButton(getString(android.R.string.yes), dialogClickListener)
					.setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
				}
				else{
					new UploadPKResult().execute(Integer.toString(mPKID_), Integer.toString(mPKType_), 
							Float.toString(dt.mResult_), "http://www.dragtimer.example/dragtimer/uploadpkresult.php");
				}
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	//
	// 建立新賽事
	//

	private void createGame(){
		// Checks run in order and the first failure shows its alert: level names must be loaded,
		// the racer's level id must be at least 2, and GPS must be ready. When GPS is not ready,
		// the location settings screen also opens.
		if(mLevelMaping_ == null)
			alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_nolevelmapping);
		else if(mSelfRacer_.mLevelid < 2)
			alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_levelfailed);
		else if(!mGM_.isGPSReady()){
			alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_needgps);
			// No case in onActivityResult matches REQUEST_GPS, so nothing further happens here
			// after the user returns from settings.
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
		}

		else{
			// The dialog is built before its view is inflated. That works because the positive
			// listener only reads the fields assigned below when it runs, which is after show().
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// DatePicker months are zero-based, hence the +1. The range runs from the
					// start of the first day to the last second of the end day.
					String dstart =String.format(Locale.TAIWAN,"%04d-%02d-%02d 00:00:00", mDPStart_.getYear(), (mDPStart_.getMonth() + 1), mDPStart_.getDayOfMonth());

					String dend =String.format(Locale.TAIWAN,"%04d-%02d-%02d 23:59:59", mDPEnd_.getYear(), (mDPEnd_.getMonth() + 1), mDPEnd_.getDayOfMonth());



					// Zero-padded year-month-day strings sort in the same order as the dates they
					// represent, so a plain string comparison detects an end before the start.
					// Ignoring case makes no difference for digits.
					if(dend.compareToIgnoreCase(dstart) < 0)
						alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_dateconflict);
					else{

						Time now = new Time();
						now.setToNow();
						// The current time is formatted in the same layout. Because the end time
						// is 23:59:59, a race ending later today still passes the check.
						String dnow =  now.format("%Y-%m-%d %H:%M:%S"); 
						if(dend.compareTo(dnow) < 0)
							alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_dateearly);

						else if(mCName_.getText().toString().isEmpty())
							alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_noname);
						else if(mCPlace_.getText().toString().isEmpty())
							alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_noplace);
						else if(mEnrollFee_.getText().toString().isEmpty())
							alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_noenrollfee);
						else if(mCMaxRacer_.getText().toString().isEmpty())
							alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_nomaxracer);
						else if(mLatitude_.getText().toString().isEmpty() || mCMaxRacer_.getText().toString().isEmpty())
							alerInfoDialog(R.string.alert_dt_create_game, R.string.alerm_dt_create_nolocation);
						else{
							// The spinner lists mLevelMaping_ in server order, so the selected
							// position is sent as the level limit id.
							String levelid =  Long.toString(mSPLimitLevel_.getSelectedItemPosition());
							// Argument order must match NewGame.doInBackground. On success NewGame
							// sets bit 0x04, and run() reloads the races in state 0.
							new NewGame().execute(mCName_.getText().toString(),
									mCPlace_.getText().toString(), mLongitude_.getText().toString(), mLatitude_.getText().toString(),
									dstart, dend, mCMaxRacer_.getText().toString(),
									levelid,
									mFBID_,
									mEnrollFee_.getText().toString(),
									"http://www.dragtimer.example/dragtimer/insert_dragrace.php");
							dialog.dismiss();
						}
					}

				}
			});	
			builder.setNegativeButton(android.R.string.cancel, null);
			AlertDialog dialog = builder.create();
			LayoutInflater factory = dialog.getLayoutInflater();
			final View view = factory.inflate(R.layout.dialog_dt_creategame, null);
			dialog.setView(view);		
			// The fields are rebound to this dialog's widgets on every call, so the OK handler
			// always validates the dialog currently shown.
			mBtnGetLocation_ = (Button)view.findViewById(R.id.btn_id_getcoordinate);
			mCName_ = (EditText) view.findViewById(R.id.et_id_rname);
			mCPlace_ = (EditText) view.findViewById(R.id.et_id_rplace);
			mCMaxRacer_ = (EditText) view.findViewById(R.id.et_id_maxracer);
			mEnrollFee_ = (EditText) view.findViewById(R.id.et_id_entrollfee);
			mLongitude_ = (TextView) view.findViewById(R.id.lbl_id_longitude);
			mLatitude_ = (TextView)view.findViewById(R.id.lbl_id_latitude);
			mDPStart_ = (DatePicker) view.findViewById(R.id.dp_id_start);
			mDPEnd_ = (DatePicker) view.findViewById(R.id.dp_id_end);
			mSPLimitLevel_ = (Spinner) view.findViewById(R.id.sp_id_limitlevel);
			mSPLimitLevel_.setAdapter(mLevelMaping_);
			mBtnGetLocation_.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Uses the last fix held by Go3Manager. With no fix the labels stay empty, and
					// the location check in the OK handler blocks creation.
					Location lt =  mGM_.getLastLocation();
					if(lt != null){
						mLongitude_.setText(Double.toString(lt.getLongitude()));
						mLatitude_.setText(Double.toString(lt.getLatitude()));
					}

				}
			});

			// Full-width, full-height attributes are applied to the window after show(), so the
			// dialog fills the screen.
			LayoutParams lp = new LayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;	
			dialog.show();
			// Neither the back key nor an outside tap cancels the dialog; only its two buttons
			// close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.getWindow().setAttributes(lp);
		}
	}
	//
	// GET facebook infrormation
	//
	private void getMeRequest(final Session session){
		// The callback ignores replies for a session that is no longer the active one, so a stale
		// login cannot overwrite the current user's name or id.
		final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (session == Session.getActiveSession()) {
					if (user != null) {

						mFBID_ = user.getId();
						mUserPic_.setProfileId(mFBID_);		
						mName_.setText(user.getName());
						// Friends and the racer record load in parallel. QueryRacer sends the push
						// id together with the Facebook id and name, and its reply starts the
						// chain through run() that loads level names and then the race list.
						getFriendsRequest();
						new QueryRacer().execute(mGM_.getGCMID(),
								mFBID_,
								user.getName(),
								"http://www.dragtimer.example/dragtimer/query_racerinfo.php");
					}
				}
			}
		});		
		request.executeAsync();
	}

	private void getFriendsRequest(){
		Session session = Session.getActiveSession();
		// Only runs with an opened session; otherwise the friend list is left unchanged.
		if (session != null && session.isOpened()) {
			Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {				
				@Override
				public void onCompleted(List<GraphUser> users,
						Response response) {
					// The list is cleared and then refilled from the reply. An empty or failed
					// reply leaves one placeholder entry whose id is "0".
					mAdapterFriends_.resetAll();
					if(users != null && users.size() > 0){
						for (int i = 0; i < users.size(); ++i) {
							GraphUser tmp = users.get(i);
							mAdapterFriends_.addFriend(tmp.getName(), tmp.getId());
						}
					}
					else
						mAdapterFriends_.addFriend("無好友列表", "0");


					// Type 0 makes the adapter show the Facebook friends just loaded.
					mAdapterFriends_.setShowType(0);
					mAdapterFriends_.notifyDataSetChanged();					
				}
			});
			Bundle params = new Bundle();
			// Limits the Graph request to the id, name and picture of each friend.
			params.putString("fields", "id, name, picture");
			request.setParameters(params);
			request.executeAsync();
		}
	}
	/**
	 * The race being run. startGame(Dragraceinfo) sets it before the racing activity starts, and
	 * askUploadGameResult and UploadGameResult read it back to find, name and delete the result
	 * file.
	 */
	private int mGameRacingID_;
	private String mGameName_;
	/**
	 * PNG bytes of the route map, or null. postResultToWall attaches them as a photo when they are
	 * present.
	 */
	private byte[] mResultMap_;
	/**
	 * Message text for the wall post, built in getResultAndImage.
	 */
	private String mResultforWall_;
	private void getResultAndImage(String filename, String gamename){
		// Cleared first so that a map from an earlier post is never attached to this one.
		mResultMap_ = null;
		try (DataInputStream di = new DataInputStream(openFileInput(filename))) {
			DragTimerResult dt = new DragTimerResult();
			dt.readResult(di);
			// The message lists the distance, the time to three decimals, the top speed and the
			// maximum RPM under the given race name.
			mResultforWall_ = String.format("%s\n成績如下:\n比賽距離：%f\n時間：%.3f秒\n尾速:%f公里/小時\n最大轉速：%d轉",
					gamename, dt.mDistance_, dt.mResult_, dt.mVelocity_, dt.mMaxRPM_);
			// The route is thinned to about ten points: the step is 1 up to 10 samples and
			// nCnt/10+1 above that. For example, 24 samples give step 3, so indices 0 to 21 are
			// added (eight points). The last sample, index 23, is then always appended so the path
			// ends at the finish.
			int nCnt = dt.mGPSItems_.size();
			if(nCnt > 0){
				int nStep = 1;
				StringBuilder sb = new StringBuilder();
				// weight:5 sets the line width of the map path; each point follows as |lat,lng
				// with five decimals.
				sb.append("|weight:5");
				if(nCnt > 10)
					nStep = (nCnt / 10) + 1;
				for(int i = 0; i < nCnt; i += nStep){
					GPSData gd = dt.mGPSItems_.get(i);
					sb.append(String.format("|%.5f,%.5f", gd.Latitude, gd.Longitude));
				}
				GPSData lastPoint = dt.mGPSItems_.get(nCnt - 1);
				sb.append(String.format("|%.5f,%.5f", lastPoint.Latitude, lastPoint.Longitude));

				// The whole path is URL-encoded so that its pipes and commas survive as one query
				// value. ResultMapGenerator fetches the image and, on success, sets 0x08 so run()
				// posts it.
				new ResultMapGenerator().execute(URLEncoder.encode(sb.toString(),"UTF-8"));
			}
			else{
				// Without GPS samples there is no map, so a note is added to the text and it is
				// posted right away.
				mResultforWall_ += "\n本成績不支援GPS路徑";
				postResultToWall();
			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	//
	// 參加比賽
	//
	private void joinGame(final Dragraceinfo dri){
		// Checks run in order: already joined, race full (joined count equals the maximum), race
		// not in state 0, and not enough money for the entry fee. The first hit picks the alert
		// text.
		int stringid = -1;
		if(dri.mJoinState == 1)
			stringid = R.string.alerm_dt_join_ealreayin;
		else if(dri.mMaxRacer == dri.mJoinCount)
			stringid = R.string.alerm_dt_join_elimited;
		else if(dri.mState != 0)
			stringid = R.string.alerm_dt_join_estate;
		else{
			if(mSelfRacer_.mMoney >= dri.mEnrollfee)
			{
				// On success JoinGame sets 0x10, which shows a confirmation and reloads the races
				// in state 0. Returning here skips the alert below.
				new JoinGame().execute(Integer.toString(dri.mRacingid), mFBID_, Integer.toString(dri.mMaxRacer), "http://www.dragtimer.example/dragtimer/joingame.php");				

				return;
			}
			else
				stringid = R.string.alerm_dt_join_nomoney;
		}
		if(stringid != -1)
			alerInfoDialog(R.string.alert_dt_joingame, stringid);
	}
	//
	// FaceBook循登入
	//
	private void loginFB(){
		Session session = Session.getActiveSession();
		// The result arrives through fbcallback and, for the login screen, through the session
		// check in onActivityResult.
		if(session == null || !mOpenFB_){
			Session.openActiveSession(this, true, fbcallback);
		}
	}
	//
	// Facebook session state changes
	//
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

		// Only OPENED and the two closed states act; every other state, such as a token update, is
		// ignored.
		switch (state) {
		case OPENED:
			// Marks the login as done, so later onResume calls do not reopen it, then loads the
			// user's profile.
			mOpenFB_ = true;

			this.getMeRequest(session);			
			break;
		case CLOSED_LOGIN_FAILED:
		case CLOSED:
			// A closed or failed session has its cached token cleared, so the next login starts
			// from scratch.
			session.closeAndClearTokenInformation();
			break;
		default:break;
		}
	}

	//
	// Post the Result to Wall
	//
	private void postResultToWall(){
		Session session = Session.getActiveSession();

		// Does nothing without an opened session, and no alert is shown.
		if (session != null && session.isOpened()) {			
			Bundle postParams = new Bundle();
			Request request;
			Request.Callback callback;

			postParams.putString("message", mResultforWall_);
			// The image travels as raw bytes in the same parameter bundle as the message.
			if(mResultMap_ != null)
				postParams.putByteArray("picture", mResultMap_);
			callback = new Request.Callback() {
				public void onCompleted(Response response) {
					// Success is recognised by an id in the returned object. An error, when
					// present, is shown with its message and also logged.
					if(response != null){
						GraphObject go = response.getGraphObject();
						if(go != null)
							if(!go.getInnerJSONObject().isNull("id"))
								alerInfoDialog(R.string.alert_dt_facebook,R.string.alerm_dt_postfbok);
						FacebookRequestError error = response.getError();
						if(error != null){
							alerInfoDialog(R.string.alert_dt_facebook,String.format(getString(R.string.alerm_dt_postfbfail), error.getErrorMessage()));
							Log.d("FB",error.getErrorMessage());
						}
					}
				}						
			};	

			// With a map the request goes to the photos edge so the image is uploaded with the
			// message; without one it is a plain feed post.
			if(mResultMap_ == null)
				request = new Request(session, "me/feed", postParams, 
						HttpMethod.POST, callback);
			else
				request = new Request(session, "me/photos", postParams, 
						HttpMethod.POST, callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}

	}

	//
	// 取得參加賽事
	//
	private void queryGameList(String state){
		// Needs the racer's level id, so it does nothing until QueryRacer has filled mSelfRacer_.
		if(mSelfRacer_ == null)
			return;

		// The list and adapter are emptied first so rows from an earlier filter never mix with the
		// new reply. QueryGameList refills the list and sets 0x02, and run() then rebuilds the
		// adapter.
		mGameArrayList_.clear();
		mAdapterGame_.reset();
		mAdapterGame_.notifyDataSetChanged();

		// state is a filter: the race menu sends -1 for all races or 0 to 3 for a single state.
		// The level id and racer id are sent with it.
		new QueryGameList().execute(Integer.toString(mSelfRacer_.mLevelid), state, mFBID_,				
				"http://www.dragtimer.example/dragtimer/query_dragrace.php");
	}
	//
	// 賽事結果
	//
	private void queryGameResult(Dragraceinfo dri){
		// QueryGameResult collects the rows into mAdapterGameResult_ and then always sets 0x40, so
		// run() shows either the popup or a no-result alert.
		mAdapterGameResult_.reset();
		mQueryGameName_ = dri.mName;
		new QueryGameResult().execute(Integer.toString(dri.mRacingid), "http://www.dragtimer.example/dragtimer/query_gameresult.php");
	}
	//
	// SEND PK REQUEST
	//
	private void sendPKRequest(){
		// Requires a selected friend row. The friend's name and Facebook id are read from the
		// adapter at that position.
		if(mFriendsSelect_ >= 0){


			final String name = mAdapterFriends_.getName(mFriendsSelect_);
			final String rvid = mAdapterFriends_.getFBID(mFriendsSelect_);

			LayoutInflater inflater = getLayoutInflater();
			final View parent = inflater.inflate(R.layout.popupwindow_dragtimer_sendpkequest, null, false);		
			View root = getWindow().getDecorView().findViewById(android.R.id.content);
			// Half the width and two thirds of the height; for example, 540 by 1280 on a 1080 by
			// 1920 content area.
			final PopupWindow tmp = new PopupWindow(parent, root.getWidth() * 1 / 2, root.getHeight() * 2 / 3, true);
			final EditText ownermsg = (EditText) parent.findViewById(R.id.et_id_pk_sendrquestmsg);
			final EditText betmoney = (EditText) parent.findViewById(R.id.et_id_pk_betmoney);
			TextView titleview = (TextView) parent.findViewById(R.id.txt_id_dt_sendrequest_title);

			titleview.setText(String.format(getString(R.string.txt_dt_pk_sendrequesttitlefmt), name));
			Button sendbtn = (Button) parent.findViewById(R.id.btn_id_pk_sendrequest);
			sendbtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tmp.dismiss();
					// Message type 0 is used when sending a challenge and 1 when answering one.
					// The bet is sent as typed, and the status comes back through mRtn_ and bit
					// 0x400.
					new SendPKRequest().execute(mFBID_, rvid, "0", betmoney.getText().toString(), ownermsg.getText().toString(), 
							"http://www.dragtimer.example/dragtimer/game_pknotify.php");
				}
			});


			tmp.setBackgroundDrawable(new BitmapDrawable());
			tmp.showAtLocation(root, Gravity.CENTER, 0, 0);
			tmp.setAnimationStyle(R.style.LaptimerAnimation);
			tmp.setFocusable(true);
			tmp.setOutsideTouchable(true);

		}
		else
			alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pknoselect);
	}
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	/////// Go3Drive Timmer Activity
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go3_drag_timer);
		// Keeps the screen on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		mUserPic_ = (ProfilePictureView) findViewById(R.id.imgInfo);
		mUserPic_.setCropped(true);	

		// All adapters and backing lists are created here, before any task can run, because the
		// tasks and run() use them without null checks.
		mAdapterRank_ = new AdapterDragTimerRankList(getLayoutInflater());
		mAdapterGame_ = new AdapterDragTimerGameList(getLayoutInflater());
		mAdapterFriends_= new AdapterDragTimerFriendsList(getLayoutInflater());
		mAdapterGameResult_ = new AdapterDragTimerGameResultList(getLayoutInflater());
		mAdapterPKList_ = new AdapterDragTimerPKList(getLayoutInflater());
		mAdapterPKResult_ = new AdapterDragTimerPKResult(getLayoutInflater());


		mGameArrayList_ = new ArrayList<Dragraceinfo>();
		mRankArrayList_ = new ArrayList<RacerInfo>();
		mPKRecordList_ = new ArrayList<PKRecord>();

		// Fed by dispatchTouchEvent. Its listener only overrides single-tap confirmation, which it
		// reports as not handled.
		mGesture_ = new GestureDetector(this, mOnGesture);

		// The application object must be a Go3Manager; otherwise this cast throws.
		mGM_ = (Go3Manager)getApplication();


		mRankList_ = (ListView) findViewById(R.id.drag_id_lvwranklist);
		mGameList_ = (ListView) findViewById(R.id.drag_id_lvwgameList);
		mFriendList_ = (ListView) findViewById(R.id.drag_id_lvwfriendList);

		mName_= (TextView) findViewById(R.id.txt_dg_name);
		mWin_= (TextView) findViewById(R.id.txt_dg_win);
		mLevel_= (TextView) findViewById(R.id.txt_dg_level);
		mGoCoin_= (TextView) findViewById(R.id.txt_dg_gocoin);

		mBtnRank_ = (Button) findViewById(R.id.drag_id_listbtn01);
		mBtnGame_ = (Button) findViewById(R.id.drag_id_listbtn02);
		mBtnFriend_ = (Button) findViewById(R.id.drag_id_listbtn03);
		mBtnPK_ = (Button) findViewById(R.id.drag_id_btn02);

		mRankList_.setAdapter(mAdapterRank_);
		mRankList_.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mRankArrayList_, which run() keeps in the same order as the
				// adapter.
				showRacerInfo(position);
			}			
		});
		mGameList_.setAdapter(mAdapterGame_);
		mGameList_.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showGameItem(position);					
			}

		});
		mFriendList_.setAdapter(mAdapterFriends_);
		mFriendList_.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only remembers the row; sendPKRequest reads it when the PK menu entry is chosen.
				mFriendsSelect_ = position;
				view.setSelected(true);
			}

		});
		// The tasks load their progress-message strings through this context.
		mCTX_ = this;
		mOpenFB_ = false;
	}

	////////////////////////////////////////////////////////////////////////////
	/////////////////////////////事件處理//////////////////////////////////////////

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// The gesture detector only sees events that no view handled, and the method always
		// reports the event as consumed.
		if(!super.dispatchTouchEvent(ev))
			mGesture_.onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go3_drag_timer, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook session gets the first chance at every result, which its login screen
		// needs. Only results it does not claim reach the switch.
		Session snTmp = Session.getActiveSession();
		if(snTmp != null && snTmp.onActivityResult(this, requestCode, resultCode, data)){
			// handled by the Facebook session
		}
		else{
			switch(requestCode){
			case REQUEST_PK:
				// A race run that returns REQUEST_GPS as its result code shows the no-GPS alert.
				// Result code 1 means a result was saved, and it leads to the upload step.
				if(resultCode == REQUEST_GPS)
					alerInfoDialog(R.string.alert_dt_gps, R.string.alerm_dt_nogps);
				else{
					if(resultCode == 1){
						askUploadPKResult(true);
					}
				}
				break;
			case REQUEST_GAME:
				if(resultCode == REQUEST_GPS)
					alerInfoDialog(R.string.alert_dt_gps, R.string.alerm_dt_nogps);
				else{
					if(resultCode == 1){
						askUploadGameResult();
					}
				}
				break;
			case REQUEST_PRACTICE:
				// A practice run that returns result code 1 leads to the offer to post it to the
				// wall. Practice results are never uploaded to the server.
				if(resultCode == 1)
					askUserToPostWall();
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers for device-state and push callbacks each time the screen comes back; onStop
		// removes only the push listener.
		mGM_.IStateChanged = this;
		mGM_.IGCM = this;
		mDemoMode_ = mGM_.isDemo();
		// When offline outside demo mode, only an alert is shown, and the login and the whole
		// loading chain wait for the next resume.
		if(!mGM_.isConnectingToInternet() && !mDemoMode_)
			alerInfoDialog(R.string.alert_dt_internet, R.string.alerm_dt_nointernet);
		else{
			loginFB();
			// Any pending UI bits are dropped when the login chain restarts.
			mUpdateUI_ = 0;
		}
	}


	@Override
	protected void onStop(){
		super.onStop();
		// Push messages stop reaching this activity while it is stopped; the device-state listener
		// stays set.
		mGM_.IGCM = null;
	}

	////////////////////////////////////////////////////////////////////////////
	/////////////////////////////Handler///////////////////////////////////////////

	@Override
	public void run() {
		// Each block checks its bit, clears it and then acts, so a block that starts a task which
		// sets another bit is not handled twice. 0x01 means the racer has loaded: show wins,
		// losses and coins, then load the level names.
		if((mUpdateUI_ & 0x01) == 0x01){
			mUpdateUI_ &= (~0x01);	
			mWin_.setText(String.format(getString(R.string.txt_dr_fmtwin), mSelfRacer_.mWin, mSelfRacer_.mLose));
			mGoCoin_.setText(String.format(getString(R.string.txt_dr_fmtcoin), mSelfRacer_.mMoney));
			// Get Level Maping
			new QueryLevelMaping().execute("http://www.dragtimer.example/dragtimer/query_levelmapping.php");
		}

		// 0x02 rebuilds the race adapter from mGameArrayList_ in list order, keeping positions
		// aligned for showGameItem.
		if((mUpdateUI_ & 0x02) == 0x02){
			mUpdateUI_ &= (~0x02);
			mAdapterGame_.reset();
			for(int i = 0; i < mGameArrayList_.size(); ++i){
				Dragraceinfo tmp = mGameArrayList_.get(i);
				mAdapterGame_.addGame(tmp.mName, tmp.mState);
			}
			mAdapterGame_.notifyDataSetChanged();
		}

		if((mUpdateUI_ & 0x04) == 0x04){	// NEW GAME
			mUpdateUI_ &= (~0x04);
			queryGameList("0");
		}

		if((mUpdateUI_ & 0x08) == 0x08){	// Update Wall
			mUpdateUI_ &= (~0x08);
			postResultToWall();
		}
		// 0x10 means a join succeeded: confirm it and reload the races in state 0 so the joined
		// flag is refreshed.
		if((mUpdateUI_ & 0x10) == 0x10){
			mUpdateUI_ &= (~0x10);
			alerInfoDialog(R.string.alert_dt_joingame, R.string.alerm_dt_join_ok);
			queryGameList("0");

		}
		// 0x20 means the level names are loaded. mLevelid indexes them for the level label, and
		// then the full race list (-1) is loaded, which ends the startup chain.
		if((mUpdateUI_ & 0x20) == 0x20){
			mUpdateUI_ &= (~0x20);
			mLevel_.setText(mLevelMaping_.getItem(mSelfRacer_.mLevelid));
			queryGameList("-1");

		}
		// 0x40 means results were gathered by QueryGameResult or UploadGameResult. The user's own
		// row is highlighted by Facebook id, and an empty adapter shows a no-result alert instead
		// of the popup.
		if((mUpdateUI_ & 0x40) == 0x40){		
			mUpdateUI_ &= (~0x40);
			if(mAdapterGameResult_.getCount() > 0){
				mAdapterGameResult_.setHighlight(mFBID_);
				showGameResult();
			}
			else
				alerInfoDialog(R.string.alert_dt_quertgameresult, R.string.alerm_dt_noresult);
		}
		// 0x80 rebuilds the rank adapter in list order, so clicked positions match
		// mRankArrayList_.
		if((mUpdateUI_ & 0x80) == 0x80){
			mUpdateUI_ &= (~0x80);
			mAdapterRank_.reset();

			int cnt = mRankArrayList_.size();
			for(int i = 0; i < cnt ; ++i){
				RacerInfo tmp =  mRankArrayList_.get(i);
				mAdapterRank_.addRankData(tmp.mFBName, tmp.mNameID);
			}
			mAdapterRank_.notifyDataSetChanged();
		}

		// 0x100 means all Go3 users were added to the friend adapter: show them (type 1) and drop
		// the old selection.
		if((mUpdateUI_ & 0x0100) == 0x0100){
			mUpdateUI_ &= (~0x0100);
			mAdapterFriends_.IsUpdateGo3s = true;
			mFriendsSelect_ = -1;
			mAdapterFriends_.setShowType(1);
			mAdapterFriends_.notifyDataSetChanged();
		}
		// 0x200 means the PK list is loaded.
		if((mUpdateUI_ & 0x0200) == 0x0200){
			mUpdateUI_ &= (~0x0200);
			showPKList();
		}
		if((mUpdateUI_ & 0x0400) == 0x0400){
			mUpdateUI_ &= (~0x0400);
			//! mRtn_ 1 OK 
			//! mRtn_ -2 GCM發送失敗
			//! mRtn_ -9 收檯端沒有GCMID
			//! mRtn_ -11 目標FB ID過近日提出

			if(mRtn_ == 1){
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pksendok);
			}
			else if(mRtn_ == -2)
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pkgcmfailed);
			else if(mRtn_ == -9)
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pknorid);
			else if(mRtn_ == -11)
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pktoonear);
			else
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pksendrequesterror);
		}
		// 0x800 means the PK history is loaded.
		if((mUpdateUI_ & 0x0800) == 0x0800){
			mUpdateUI_ &= (~0x0800);
			this.showPKResult();
		}
	}
	@Override
	public void onStateChange(Go3State oldstate, Go3State newstate) {
		// A failed or lost Bluetooth connection closes this screen.
		if(newstate == Go3State.STATE_BLUETOOTH_CONNECTFAIL ||
				newstate == Go3State.STATE_BLUETOOTH_CONNECTLOST)
			finish();
	}
	@Override
	public void onNotifyMesasge(byte msgid, String msg) {


	}
	@Override
	public void onGCMData(int gcmtype, Bundle bd){
		String message = bd.getString("message");
		// gcmtype selects the kind of push: 0 is a challenge to answer, 1 is the answer to our
		// challenge, 2 is a PK list change, 3 and 4 are result updates from either side, and 10 to
		// 12 are race notices shown as text.
		switch(gcmtype){
		case 0:	//SEND PK ASK		
		{

			String fboid = bd.getString("oid");
			String fbsid = bd.getString("sid");
			// The id arrives as text; a missing or non-numeric value makes parseInt throw
			// NumberFormatException here.
			int pkid = Integer.parseInt(bd.getString("id"));
			String oname = bd.getString("oname");
			this.answerRequestPK(fboid, fbsid, pkid, oname);
		}
		break;
		case 1:	// Answer PK Ask
		{
			int state = Integer.parseInt(bd.getString("state"));
			// An accepted answer reloads the PK list, -1 and -2 show the server's message, and any
			// other state is ignored. The reload needs mSelfRacer_ for the racer name.
			if(state == 1 && mSelfRacer_ != null)
				new QueryPKList().execute(mFBID_, "0", mSelfRacer_.mFBName, "http://www.dragtimer.example/dragtimer/query_pklist.php");
			else if(state == -1 || state == -2)
				alerInfoDialog(R.string.alert_dt_pksendrequest, message);
		}
		break;
		case 2:
			if(mSelfRacer_ != null)
				new QueryPKList().execute(mFBID_, "0", mSelfRacer_.mFBName, "http://www.dragtimer.example/dragtimer/query_pklist.php");
			break;
		case 3:	// UPDATE PK RESULT BY ONWERID
		case 4:	// UPDATE PK RESULT BY SECONDID
			if(mSelfRacer_ != null)
				new QueryPKResult().execute(mFBID_, "1", mSelfRacer_.mFBName, "http://www.dragtimer.example/dragtimer/query_pklist.php");
			break;
		case 10:	// game state notifications
		case 11:
		case 12:
			alerInfoDialog(R.string.alert_dt_gamestatenotify, message);
			break;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	/////////////////////////////事件處理//////////////////////////////////////////

	public void onRankListClick(View v){
		PopupMenu popup = new PopupMenu(this, mBtnRank_);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_dt_list_rank, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Menu items map to rank types 0 for wins, 1 for level and 2 for money. rtype
				// stays -1 for any other item, and then nothing is queried.
				int rtype = -1;
				switch(item.getItemId()){
				case R.id.menu_id_rlist_winking:
					rtype = 0;
					break;

				case R.id.menu_id_rlist_levelking:
					rtype = 1;
					break;
				case R.id.menu_id_rlist_moneyking:
					rtype = 2;
					break;
				}
				if(rtype >= 0){
					// Cleared before the query so that the rows QueryRankList posts start from an
					// empty list. The adapter is rebuilt only when 0x80 arrives.
					mRankArrayList_.clear();
					new QueryRankList().execute(Integer.toString(rtype), "http://www.dragtimer.example/dragtimer/query_ranklist.php");
				}
				return true;
			}
		});
		popup.show();
	}

	public void onGameListClick(View v){
		PopupMenu popup = new PopupMenu(this, mBtnGame_);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_dt_list_game, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch(item.getItemId()){
				// -1 asks for all races, and 0 to 3 for races in one state.
				case R.id.menu_id_glist_showall:
					queryGameList("-1");
					break;
				case R.id.menu_id_glist_show0:
					queryGameList("0");
					break;
				case R.id.menu_id_glist_show1:
					queryGameList("1");
					break;
				case R.id.menu_id_glist_show2:
					queryGameList("2");
					break;
				case R.id.menu_id_glist_show3:
					queryGameList("3");
					break;
				}

				return true;
			}
		});
		popup.show();
	}

	public void onFriendListClick(View v){
		PopupMenu popup = new PopupMenu(this, mBtnFriend_);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_dt_list_frineds, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int nRtn = 0; 
				//2 = reload Facebook friends
				//3 = Query All Go3 User and show
				//otherwise just refresh the list
				switch(item.getItemId()){
				case R.id.menu_id_fdlist_showffb:
					nRtn = mAdapterFriends_.setShowType(0);
					break;
				case R.id.menu_id_fdlist_showgo3:
					nRtn = mAdapterFriends_.setShowType(1);
					break;
				case R.id.menu_id_fdlist_showgo3fb:
					nRtn = mAdapterFriends_.setShowType(2);
					break;
				}
				// The selection is dropped whichever item was chosen, because row positions change
				// with the display type.
				mFriendsSelect_ = -1;
				if(nRtn == 2)
					getFriendsRequest();
				else if(nRtn == 3)
					new QueryAllGo3User().execute("http://www.dragtimer.example/dragtimer/queryallgo3user.php");
				else
					mAdapterFriends_.notifyDataSetChanged();			
				return true;
			}
		});
		popup.show();
	}

	public void onGameClick(View v){
		// Creating races is disabled in demo mode.
		if(!this.mDemoMode_){
			createGame();		
		}
	}
	public void onPKClick(View v){
		if(!this.mDemoMode_){
			PopupMenu popup = new PopupMenu(this, mBtnPK_);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_dt_pk, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					//1: request pk
					//2: show pk list
					//3: show history
					switch(item.getItemId()){
					case R.id.menu_id_pk_sendrequest:
						sendPKRequest();
						break;
					case R.id.menu_id_pk_showpk:
						// Both PK queries need the racer name, so they are skipped until
						// QueryRacer has succeeded. Type 0 feeds the PK list and type 1 the PK
						// history.
						if(mSelfRacer_ != null)
							new QueryPKList().execute(mFBID_, "0", mSelfRacer_.mFBName, "http://www.dragtimer.example/dragtimer/query_pklist.php");
						break;
					case R.id.menu_id_pk_showpkresult:
						if(mSelfRacer_ != null)
							new QueryPKResult().execute(mFBID_, "1", mSelfRacer_.mFBName, "http://www.dragtimer.example/dragtimer/query_pklist.php");
						break;
					}

					return true;
				}
			});
			popup.show();
		}
	}
	public void onPracticeClick(View v){
		if(!mDemoMode_){
			// Practice runs write practice.dgt; a result code of 1 in onActivityResult then offers
			// the wall post.
			Intent it = new Intent(this, Go3DragRacingActivity.class);
			it.putExtra("racingtitle", getString(R.string.txt_dt_titlepractice));
			it.putExtra("resultfilename","practice.dgt");
			startActivityForResult(it, REQUEST_PRACTICE);
		}
	}
	////////////////////////////////////////////////////////////////////////////
	/////////////////////////Main Function/////////////////////////////////////

	private Context mCTX_;


	private AdapterDragTimerPKList 							mAdapterPKList_;
	private AdapterDragTimerPKResult 						mAdapterPKResult_;
	private ArrayList<PKRecord> 							mPKRecordList_;
	/**
	 * The challenge being handled, set in onPKListClick. askStartPKGame, askUploadPKResult and the
	 * PK tasks read these fields, and UploadPKResult deletes the file named after mPKID_.
	 */
	private int												mPKID_;
	private int												mPKType_;


	/**
	 * Status of the last SendPKRequest. It is written on the worker thread and read by run() under
	 * bit 0x400.
	 */
	private int mRtn_;

	@SuppressWarnings("deprecation")
	private void startGame(final Dragraceinfo dri){
		// Only a race in state 1 that the racer has joined can be run. Its result file is named
		// after the racing id; for example, id 1234 gives 00001234.dgt.
		int stringid = -1;
		if(dri.mState != 1)
			stringid = R.string.alerm_dt_start_notingame;
		else if(dri.mJoinState == 0)		
			stringid = R.string.alerm_dt_start_nojoin;
		else{
			Intent it = new Intent(this, Go3DragRacingActivity.class);
			it.putExtra("racingtitle", dri.mName);
			it.putExtra("resultfilename", String.format("%08d.dgt", dri.mRacingid));
			// Remembered so that askUploadGameResult can reopen the file and name the race when
			// the run returns with REQUEST_GAME.
			mGameRacingID_ = dri.mRacingid;
			mGameName_ = dri.mName;
			startActivityForResult(it,REQUEST_GAME);
			return;

		}
		if(stringid != -1)
			alerInfoDialog(R.string.alert_dt_joingame, stringid);
	}

	/**
	 * PK runs use REQUEST_PK, so a saved result leads onActivityResult to askUploadPKResult.
	 */
	private void startGame(String title, String filename){
		Intent it = new Intent(this, Go3DragRacingActivity.class);
		it.putExtra("racingtitle", title);
		it.putExtra("resultfilename", filename);
		startActivityForResult(it, REQUEST_PK);
	}

	private void showGameResult(){
		LayoutInflater inflater = getLayoutInflater();
		final View parent = inflater.inflate(R.layout.popupwindow_dragtimer_showgameresult, null, false);		
		View root = getWindow().getDecorView().findViewById(android.R.id.content);
		// List popups use three quarters of the width and three fifths of the height; for example,
		// 810 by 1152 on a 1080 by 1920 content area.
		PopupWindow tmp = new PopupWindow(parent, root.getWidth() * 3 / 4, root.getHeight() * 3 / 5, true);

		TextView txttilte = (TextView) parent.findViewById(R.id.txt_id_dtresulttitle);
		txttilte.setText(mQueryGameName_);
		ListView lvw = (ListView) parent.findViewById(R.id.lvw_id_dtresult);	
		// Each call inflates a new popup and list, so the header is added exactly once per list.
		lvw.addHeaderView(inflater.inflate(R.layout.adapter_dragtimer_gameresultheader, null, false));
		lvw.setAdapter(mAdapterGameResult_);
		tmp.setBackgroundDrawable(new BitmapDrawable());
		tmp.showAtLocation(root, Gravity.CENTER, 0, 0);
		tmp.setAnimationStyle(R.style.LaptimerAnimation);
		tmp.setFocusable(true);
		tmp.setOutsideTouchable(true);
	}


	private void showGameItem(int pos){
		final Dragraceinfo dri = mGameArrayList_.get(pos);
		// Races in state 3 skip the detail popup and go straight to their results.
		if(dri.mState == 3)
			queryGameResult(dri);
		else{
			LayoutInflater inflater = getLayoutInflater();
			final View parent = inflater.inflate(R.layout.popupwindow_dragtimer_showdetail, null, false);		
			View root = getWindow().getDecorView().findViewById(android.R.id.content);
			final PopupWindow tmp = new PopupWindow(parent, root.getWidth() * 3 / 4, root.getHeight() * 3 / 5, true);

			((TextView)parent.findViewById(R.id.txt_dt_gamename)).setText(dri.mName);
			((TextView)parent.findViewById(R.id.txt_dt_place)).setText(dri.mPlace);
			((TextView)parent.findViewById(R.id.txt_dt_gpspos)).setText(String.format("%.5f,%.5f", dri.mPlatitude, dri.mPlongitude));
			((TextView)parent.findViewById(R.id.txt_dt_starttime)).setText(dri.mStart_Str);
			((TextView)parent.findViewById(R.id.txt_dt_endtime)).setText(dri.mEnd_Str);
			((TextView)parent.findViewById(R.id.txt_dt_maxracer)).setText(Integer.toString(dri.mMaxRacer));
			((TextView)parent.findViewById(R.id.txt_dt_currentracer)).setText(Integer.toString(dri.mJoinCount));
			((TextView)parent.findViewById(R.id.txt_dt_ownername)).setText(dri.mOwnerName);
			((TextView)parent.findViewById(R.id.txt_dt_enrollfee)).setText(String.format(getString(R.string.txt_dr_fmtcoin), dri.mEnrollfee));
			ProfilePictureView ownerPic = (ProfilePictureView)parent.findViewById(R.id.img_dt_owner);
			ownerPic.setCropped(true);

			ownerPic.setProfileId(dri.mOwner);

			switch(dri.mState){
			case 0:
				((TextView)parent.findViewById(R.id.txt_dt_gamestate)).setText(R.string.txt_dt_game_state0);
				break;
			case 1:
				((TextView)parent.findViewById(R.id.txt_dt_gamestate)).setText(R.string.txt_dt_game_state1);
				break;
			case 2:
				((TextView)parent.findViewById(R.id.txt_dt_gamestate)).setText(R.string.txt_dt_game_state2);
				break;
			case 3:
				((TextView)parent.findViewById(R.id.txt_dt_gamestate)).setText(R.string.txt_dt_game_state3);
				break;
			}

			Button join = (Button) parent.findViewById(R.id.btn_dt_join);
			// Join is offered only to someone other than the owner, for a race in state 0 that the
			// racer has not joined, outside demo mode. joinGame repeats most of these checks
			// before sending.
			if(!dri.mOwner.equals(mFBID_) &&
					dri.mState == 0 &&
					dri.mJoinState != 1 &&
					!mDemoMode_){

				join.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						tmp.dismiss();
						joinGame(dri);
					}
				});
			}
			else
				join.setVisibility(View.INVISIBLE);				

			Button start = (Button) parent.findViewById(R.id.btn_dt_start);
			// Start appears only for races in state 1; startGame still checks that the racer has
			// joined.
			if(dri.mState == 1 && !mDemoMode_){
				start.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						tmp.dismiss();
						startGame(dri);
					}					
				});
			}
			else
				start.setVisibility(View.INVISIBLE);
			Button btnQueryReuslt = (Button) parent.findViewById(R.id.btn_dt_queryresult);
			// The results button is offered for any state of 1 or more.
			if(dri.mState < 1)
				btnQueryReuslt.setVisibility(View.INVISIBLE);
			else
				btnQueryReuslt.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						tmp.dismiss();

						queryGameResult(dri);
					}					
				});			

			tmp.setBackgroundDrawable(new BitmapDrawable());
			tmp.showAtLocation(root, Gravity.CENTER, 0, 0);
			tmp.setAnimationStyle(R.style.LaptimerAnimation);
			tmp.setFocusable(true);
			tmp.setOutsideTouchable(true);
		}
	}
	private void showRacerInfo(int pos){

		// Guards against a position outside the list, for example after the list was cleared for a
		// new rank query.
		if(pos >= 0 && pos < mRankArrayList_.size()){

			RacerInfo rtmp = mRankArrayList_.get(pos);
			LayoutInflater inflater = getLayoutInflater();
			final View parent = inflater.inflate(R.layout.popupwindow_dragtimer_showracerinfo, null, false);		
			View root = getWindow().getDecorView().findViewById(android.R.id.content);
			final PopupWindow tmp = new PopupWindow(parent, root.getWidth() * 3 / 4, root.getHeight() * 3 / 5, true);

			((ProfilePictureView) parent.findViewById(R.id.img_id_ri_fb)).setProfileId(rtmp.mNameID);
			((TextView) parent.findViewById(R.id.txt_id_ri_fbname)).setText(rtmp.mFBName);
			((TextView) parent.findViewById(R.id.txt_id_ri_win)).setText(String.format(getString(R.string.txt_dr_fmtwin), rtmp.mWin, rtmp.mLose));
			// Without level names the level label keeps the text from the layout.
			if(mLevelMaping_ != null)
				((TextView) parent.findViewById(R.id.txt_id_ri_level)).setText(mLevelMaping_.getItem(rtmp.mLevelid));				
			((TextView) parent.findViewById(R.id.txt_id_ri_money)).setText(String.format(getString(R.string.txt_dr_fmtcoin), rtmp.mMoney));				
			((TextView) parent.findViewById(R.id.txt_id_ri_logincount)).setText(Integer.toString(rtmp.mLoginCnt));				
			((TextView) parent.findViewById(R.id.txt_id_ri_lastlogin)).setText(rtmp.mLastLogin);
			tmp.setBackgroundDrawable(new BitmapDrawable());
			tmp.showAtLocation(root, Gravity.CENTER, 0, 0);
			tmp.setAnimationStyle(R.style.LaptimerAnimation);
			tmp.setFocusable(true);
			tmp.setOutsideTouchable(true);
		}
	}
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener(){    	
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

	};	

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////


	private void showPKResult(){
		LayoutInflater inflater = getLayoutInflater();
		final View parent = inflater.inflate(R.layout.popupwindow_dragtimer_showpkresult, null, false);		
		View root = getWindow().getDecorView().findViewById(android.R.id.content);
		PopupWindow tmp = new PopupWindow(parent, root.getWidth() * 3 / 4, root.getHeight() * 3 / 5, true);
		ListView lvw = (ListView) parent.findViewById(R.id.lvw_id_dt_pkresult);	

		lvw.addHeaderView(inflater.inflate(R.layout.adapter_dragtimer_pkresultheader, null, false));
		lvw.setAdapter(mAdapterPKResult_);
		// QueryPKResult filled the adapter before bit 0x800 was set.
		mAdapterPKResult_.notifyDataSetChanged();

		tmp.setBackgroundDrawable(new BitmapDrawable());
		tmp.showAtLocation(root, Gravity.CENTER, 0, 0);
		tmp.setAnimationStyle(R.style.LaptimerAnimation);
		tmp.setFocusable(true);
		tmp.setOutsideTouchable(true);
	}
	private void showPKList(){
		LayoutInflater inflater = getLayoutInflater();
		final View parent = inflater.inflate(R.layout.popupwindow_dragtimer_showpklist, null, false);		
		View root = getWindow().getDecorView().findViewById(android.R.id.content);
		// Kept in a field, unlike the other popups, so that onPKListClick can dismiss it before
		// acting on a row.
		mShowPKList_ = new PopupWindow(parent, root.getWidth() * 3 / 4, root.getHeight() * 3 / 5, true);
		ListView lvw = (ListView) parent.findViewById(R.id.lvw_id_dt_pklist);	

		lvw.addHeaderView(inflater.inflate(R.layout.adapter_dragtimer_pklistheader, null, false));
		lvw.setAdapter(mAdapterPKList_);
		mAdapterPKList_.notifyDataSetChanged();

		mShowPKList_.setBackgroundDrawable(new BitmapDrawable());
		mShowPKList_.showAtLocation(root, Gravity.CENTER, 0, 0);
		mShowPKList_.setAnimationStyle(R.style.LaptimerAnimation);
		mShowPKList_.setFocusable(true);
		mShowPKList_.setOutsideTouchable(true);
	}
	private PopupWindow mShowPKList_;

	public void onPKListClick(View v){
		if(this.mShowPKList_ != null){
			mShowPKList_.dismiss();
			mShowPKList_ = null;
		}
		boolean bUploadresult = false;
		// The row's tag holds its index into mPKRecordList_, which QueryPKList fills in the same
		// order as the adapter.
		int pos = (Integer)v.getTag();
		PKRecord tmp = mPKRecordList_.get(pos);
		mPKID_ = tmp.mPKID;
		// mPKType_ is 1 when the user created the challenge and 0 when they received it.
		// bUploadresult is true when the server already has a positive time for the user's side,
		// for example an mOResult of 5.2 for the creator.
		if(tmp.mOwnerID.equalsIgnoreCase(mFBID_)){
			this.mPKType_ = 1;
			if(tmp.mOResult > 0)
				bUploadresult = true;
		}
		else{
			if(tmp.mSReuslt > 0)
				bUploadresult = true;
			this.mPKType_ = 0;	
		}

		// State 0 reopens the answer popup, state 1 leads to running or uploading, and state 2
		// sends the result confirmation.
		switch(tmp.mState){
		case 0:
			answerRequestPK(tmp.mOwnerID, tmp.mSecondID, tmp.mPKID, tmp.mOwnerName);
			break;
		case 1:		
			askStartPKGame(tmp.mOwnerName + "VS." + tmp.mSecondName, bUploadresult);	
			break;
		case 2:
			new ConfirmPKResult().execute(Integer.toString(this.mPKID_), Integer.toString(mPKType_), "http://www.dragtimer.example/dragtimer/confirmpkresult.php");
			break;
		}
	}

	/**
	 * Racer fields parsed from one JSON object. QueryRacer passes the whole reply, so for the own
	 * racer these fields sit at the top level next to "success". The rank list passes one object
	 * per racer. mLevelid is narrowed to a byte and indexes mLevelMaping_.
	 */
	class RacerInfo{
		public String	mNameID;
		public int 		mWin;
		public int 		mLose;
		public byte 	mLevelid;
		public int 		mMoney;
		public int 		mLoginCnt;
		public String 	mLastLogin;
		public String 	mFBName;
		public int		mAddmoney;

		public RacerInfo(JSONObject jb) throws JSONException, ParseException{
			mNameID = jb.getString("nameid");
			mWin = jb.getInt("win");
			mLose = jb.getInt("lose");
			mLevelid = (byte) jb.getInt("levelid");
			mMoney = jb.getInt("money");	
			mLoginCnt = jb.getInt("logincount");
			mLastLogin = jb.getString("lastlogin");
			mFBName = jb.getString("fbname");
			mAddmoney = jb.getInt("addmoney");
		}
	}
	/**
	 * Posts the answer to a challenge. As in the other tasks, -1 means no reply and -100 means the
	 * success field was unreadable; only a positive status shows the success alert.
	 */
	class AckPKRequest extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_ackpkrequest));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("senderid", params[0]));
			postparams.add(new BasicNameValuePair("receiverid", params[1]));
			postparams.add(new BasicNameValuePair("msgtype", params[2]));			
			postparams.add(new BasicNameValuePair("pkid", params[3]));
			postparams.add(new BasicNameValuePair("isjoin", params[4]));
			postparams.add(new BasicNameValuePair("secondmsg", params[5]));		
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[6], "POST", postparams);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			mPDialog_.dismiss();
			if(result > 0)
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pkackrequestok);
			else
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pkackrequestfail);
		}
	}

	//! 確認PK結果
	class ConfirmPKResult extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_confirmpkrequest));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			// Sends the PK id and which side is confirming, taken from mPKType_.
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("pkid", params[0]));
			postparams.add(new BasicNameValuePair("rtype", params[1]));				
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[2], "POST", postparams);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(mPDialog_ != null){
				mPDialog_.dismiss();
				mPDialog_ = null;
			}
			if(result > 0)
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pkconfirmresultok);
			else
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pkconfirmresultfail);
		}
	}


	/**
	 * Unlike the other tasks, this one stores the server status in mRtn_. onPostExecute sets
	 * 0x400, and run() picks the alert from mRtn_.
	 */
	class SendPKRequest extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_sendpkrequest));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("senderid", params[0]));
			postparams.add(new BasicNameValuePair("receiverid", params[1]));
			postparams.add(new BasicNameValuePair("msgtype", params[2]));
			postparams.add(new BasicNameValuePair("betmoney", params[3]));
			postparams.add(new BasicNameValuePair("ownermsg", params[4]));				
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[5], "POST", postparams);
			// mRtn_ starts at -1 so that a missing reply reads as a failure; -100 marks an
			// unreadable success field.
			int nRtn = mRtn_ = -1;

			if(json != null){
				try {
					mRtn_ = json.getInt("success");
				} catch (JSONException e) {
					mRtn_ = -100;
					e.printStackTrace();
				}
			}
			return nRtn;

		}
		protected void onPostExecute(Integer result) { 
			mPDialog_.dismiss();
			mUpdateUI_ |= 0x0400;
			runOnUiThread(Go3DragTimerActivity.this);
		}
	}	
	/**
	 * One race from the race list. The code treats mState 0 as joinable, 1 as runnable and 3 as
	 * finished with results.
	 */
	class Dragraceinfo{

		/**
		 * Each race has its own formatter. Start and end times must match this pattern, or the
		 * constructor throws ParseException, which makes QueryGameList discard the whole list.
		 */
		private final SimpleDateFormat mYMDHHMMSS_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.TAIWAN);

		public int mRacingid;
		public String mName;
		public String mPlace;
		public double mPlongitude;
		public double mPlatitude;
		public String mStart_Str;
		public String mEnd_Str;
		public Date mStart;
		public Date mEnd;
		public int mMaxRacer;
		public short mLimitLevel;
		public String mOwner;
		public String mOwnerName;
		public byte mState;
		public int mEnrollfee;
		public int mJoinCount; // 參賽人數
		public byte mJoinState; // 本賽者是否已經參加

		public Dragraceinfo(JSONObject jb) throws JSONException, ParseException{
			mRacingid =  jb.getInt("racingid");
			mName = jb.getString("name");
			mPlace = jb.getString("place");
			mPlongitude = jb.getDouble("placelongitude");
			mPlatitude = jb.getDouble("placelatitude");
			mStart_Str = jb.getString("starttime");
			mEnd_Str = jb.getString("endtime");
			mStart = mYMDHHMMSS_.parse(mStart_Str);
			mEnd = mYMDHHMMSS_.parse(mEnd_Str);
			mMaxRacer = jb.getInt("maxracer");

			mLimitLevel = (short) jb.getInt("limitlevel");
			mOwner = jb.getString("owner");
			mOwnerName = jb.getString("fbname");
			mState = (byte) jb.getInt("state");
			mEnrollfee = jb.getInt("enrollfee");
			mJoinCount = jb.getInt("cnt");
			mJoinState = (byte) jb.getInt("joinstate");
		}

	}
	/**
	 * Result of one run as read from a .dgt file; mGPSItems_ stays null until readResult runs.
	 */
	class DragTimerResult{
		public float mResult_;
		public float mVelocity_;
		public float mDistance_;
		public int mMaxRPM_;
		public ArrayList<GPSData> mGPSItems_;

		/**
		 * The read order defines the file layout: two UTF strings that are skipped, then time, top
		 * speed and distance as floats, the maximum RPM, a sample count, and that many GPS
		 * records. A truncated file throws an IOException, which the callers catch.
		 */
		public void readResult(DataInputStream diS) throws IOException{
			diS.readUTF();
			diS.readUTF();
			this.mResult_ = diS.readFloat();
			this.mVelocity_ = diS.readFloat();
			mDistance_ = diS.readFloat();
			mMaxRPM_ = diS.readInt();
			int nCnt = diS.readInt();
			// The count read from the file sizes the list up front.
			mGPSItems_ = new ArrayList<GPSData>(nCnt);
			for(int i = 0; i < nCnt; ++i){
				GPSData tmp = new GPSData();
				tmp.readGPSData(diS);
				mGPSItems_.add(tmp);
			}			
		}
		/**
		 * First sample, or null when there are no samples.
		 */
		public GPSData getSGPSData(){
			return mGPSItems_.size() > 0 ? mGPSItems_.get(0) : null;
		}
		/**
		 * Last sample, or null when there are fewer than two, so a single sample never serves as
		 * both start and end.
		 */
		public GPSData getEGPSData(){
			int size = mGPSItems_.size();
			return  size > 1 ? mGPSItems_.get(size - 1) : null;
		}
	}

	//! 上傳比賽結果
	class UploadGameResult extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_uploadgameresult));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			// Field names map one to one to params[0] through params[9], and params[10] is the
			// endpoint; the order must match the execute calls in askUploadGameResult.
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("racingid", params[0]));
			postparams.add(new BasicNameValuePair("nameid", params[1]));
			postparams.add(new BasicNameValuePair("result", params[2]));
			postparams.add(new BasicNameValuePair("slot", params[3]));
			postparams.add(new BasicNameValuePair("slat", params[4]));
			postparams.add(new BasicNameValuePair("sspd", params[5]));
			postparams.add(new BasicNameValuePair("elot", params[6]));
			postparams.add(new BasicNameValuePair("elat", params[7]));
			postparams.add(new BasicNameValuePair("espd", params[8]));
			postparams.add(new BasicNameValuePair("isgps", params[9]));
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[10], "POST", postparams);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
					// A successful upload returns the race's result list. Each row is posted to
					// the results adapter, and those posts are queued on the main thread before
					// onPostExecute runs.
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("resultlist");
						int nCnt = records.length();
						for (int i = 0; i < nCnt; ++i) {
							JSONObject c = records.getJSONObject(i);
							String name = c.getString("fbname");
							String fbid = c.getString("nameid");
							byte rtype = (byte) c.getInt("rtype");
							float result = (float) c.getDouble("result");
							int bonus = c.getInt("bonus");
							double espeed = c.getDouble("endgpsspeed");
							runOnUiThread(() -> mAdapterGameResult_.addItem(name, fbid, rtype, result, bonus, espeed));
						}
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(mPDialog_ != null){
				mPDialog_.dismiss();
				mPDialog_ = null;
			}
			if(result > 0){				
				// The local file is removed only after the server accepts the upload, so it stays
				// on the device when the upload fails.
				deleteFile(String.format("%08d.dgt", mGameRacingID_));
				mUpdateUI_ |= 0x40;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}

	//! 上傳PK結果
	class UploadPKResult extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_uploadpkrequest));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("pkid", params[0]));
			postparams.add(new BasicNameValuePair("rtype", params[1]));
			postparams.add(new BasicNameValuePair("result", params[2]));
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[3], "POST", postparams);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(mPDialog_ != null){
				mPDialog_.dismiss();
				mPDialog_ = null;
			}
			// Deleting the PK file makes askStartPKGame treat the next tap as a re-run rather than
			// an upload.
			if(result > 0){
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pkuploadresultok);
				deleteFile(String.format("pk%08d.dgt", mPKID_));

			}
			else
				alerInfoDialog(R.string.alert_dt_pksendrequest, R.string.alerm_dt_pkuploadresultfail);
		}
	}
	/**
	 * One challenge: the creator and receiver ids, names and messages, both times, the bet, the
	 * state, and each side's confirm flag (1 when confirmed).
	 */
	class PKRecord{		
		public int mPKID;
		public String mOwnerID;
		public String mSecondID;
		public int mBetMoney;
		public float mOResult;
		public float mSReuslt;
		public int mState;
		public String mStrPKTime;
		public String mOwnerMsg;
		public String mSecondMsg;
		public String mOwnerName;
		public String mSecondName;
		public int mConfirmOwner;
		public int mConfirmSecond;

		public PKRecord(JSONObject jb) throws JSONException, ParseException{
			mPKID =  jb.getInt("pkid");
			mOwnerID = jb.getString("nameidowner");
			mSecondID = jb.getString("nameidsecond");
			mBetMoney = jb.getInt("betmoney");
			mOResult = (float) jb.getDouble("resultowner");
			mSReuslt = (float) jb.getDouble("resultsecond");
			mState = jb.getInt("state");
			mStrPKTime = jb.getString("pkstarttime");
			mOwnerMsg = jb.getString("ownermsg");
			mSecondMsg = jb.getString("secondmsg");
			mOwnerName = jb.getString("ownerfbname");
			mSecondName = jb.getString("secondfbname");
			mConfirmOwner = jb.getInt("confirmowner");
			mConfirmSecond = jb.getInt("confirmsecond");
		}
	}
	class NewGame extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_newgame));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();
			int nRtn = -1;
			postparams.add(new BasicNameValuePair("name", params[0]));

			postparams.add(new BasicNameValuePair("place", params[1]));
			postparams.add(new BasicNameValuePair("plo", params[2]));
			postparams.add(new BasicNameValuePair("pla", params[3]));
			postparams.add(new BasicNameValuePair("stime", params[4]));
			postparams.add(new BasicNameValuePair("etime", params[5]));
			postparams.add(new BasicNameValuePair("maxracer", params[6]));
			postparams.add(new BasicNameValuePair("limitlevel", params[7]));
			postparams.add(new BasicNameValuePair("owner", params[8]));
			postparams.add(new BasicNameValuePair("enrollfee", params[9]));		
			JSONParser jsonParser = new JSONParser();				
			// params[10] is the endpoint; the ten fields before it follow createGame's argument
			// order.
			JSONObject json = jsonParser.makeHttpRequest(params[10], "POST", postparams);
			if(json != null){
				try {
					nRtn = json.getInt("success");
				} catch (JSONException e) {
					nRtn = -100;
					runOnUiThread(() -> mGameArrayList_.clear());
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(mPDialog_ != null)
				mPDialog_.dismiss();
			// Only a positive status sets 0x04, which reloads the races in state 0.
			if(result > 0){				
				mUpdateUI_ |= 0x04;
				runOnUiThread(Go3DragTimerActivity.this);
			}	
		}
	}	

	class JoinGame extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_joingame));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();
			int nRtn = -1;
			postparams.add(new BasicNameValuePair("racingid", params[0]));
			postparams.add(new BasicNameValuePair("nameid", params[1]));
			// The race's maximum racer count is sent along with the racing id and the racer id.
			postparams.add(new BasicNameValuePair("maxracer", params[2]));			
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[3], "POST", postparams);
			if(json != null){
				try {
					nRtn = json.getInt("success");
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {

			if(mPDialog_ != null){
				mPDialog_.dismiss();
			}
			if(result > 0){				
				mUpdateUI_ |= 0x10;
				runOnUiThread(Go3DragTimerActivity.this);
			}	
		}
	}

	//! 取得所有的Go3使用者
	class QueryAllGo3User extends AsyncTask<String, String, Integer> {


		@Override
		protected Integer doInBackground(String... params) {
			// Runs without a progress dialog. Each user is added to the friend adapter on the UI
			// thread, and only status 1 sets 0x100 to switch the display.
			JSONParser jsonParser = new JSONParser();	
			JSONObject json = jsonParser.makeHttpRequest(params[0], "GET", null);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("racerlist");
						int nCnt = records.length();
						for (int i = 0; i < nCnt; ++i) {
							JSONObject c = records.getJSONObject(i);
							String name = c.getString("fbname");
							String fbid = c.getString("nameid");
							runOnUiThread(() -> mAdapterFriends_.addGo3User(name, fbid));

						}
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(result == 1){				
				mUpdateUI_ |= 0x0100;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}


	//! 取得參加賽事
	class QueryGameList extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_querygamelist));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("levelid", params[0]));
			postparams.add(new BasicNameValuePair("state", params[1]));
			postparams.add(new BasicNameValuePair("nameid", params[2]));
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[3], "POST", postparams);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("gamelist");
						for (int i = 0; i < records.length(); ++i) {
							JSONObject c = records.getJSONObject(i);
							Dragraceinfo dri = new Dragraceinfo(c);
							// Rows are added to mGameArrayList_ on the UI thread because that list
							// is also read there; run() copies them into the adapter under 0x02.
							runOnUiThread(() -> mGameArrayList_.add(dri));
						}
					}
				} catch (JSONException e) {
					// On an unreadable field or date, the partly filled list is cleared so that no
					// half reply is shown.
					nRtn = -100;
					runOnUiThread(() -> mGameArrayList_.clear());
					e.printStackTrace();
				} catch (ParseException e) {
					nRtn = -101;
					runOnUiThread(() -> mGameArrayList_.clear());
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(mPDialog_ != null){
				mPDialog_.dismiss();
			}
			if(result > 0){				
				mUpdateUI_ |= 0x02;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}
	//! 取得賽事結果
	class QueryGameResult extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_querygameresult));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("racingid", params[0]));
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[1], "POST", postparams);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("resultlist");
						int nCnt = records.length();
						for (int i = 0; i < nCnt; ++i) {
							JSONObject c = records.getJSONObject(i);
							String name = c.getString("fbname");
							String fbid = c.getString("nameid");
							byte rtype = (byte) c.getInt("rtype");
							float result = (float) c.getDouble("result");
							int bonus = c.getInt("bonus");
							double espeed = c.getDouble("endgpsspeed");
							runOnUiThread(() -> mAdapterGameResult_.addItem(name, fbid, rtype, result, bonus, espeed));
						}
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {

			if(mPDialog_ != null){
				mPDialog_.dismiss();
				mPDialog_ = null;
			}

			// Set whatever the status, so an empty or failed reply still ends in the no-result
			// alert from run().
			mUpdateUI_ |= 0x40;
			runOnUiThread(Go3DragTimerActivity.this);

		}
	}


	//! 取得等級轉換表
	class QueryLevelMaping extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_querylevelmapping));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {		
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[0], "GET", null);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("levellist");
						int nCnt = records.length();
						String levelNames[] = new String[nCnt];
						for(int i = 0; i < nCnt; ++i){
							levelNames[i] = records.getJSONObject(i).getString("levelname");
						}
						// The spinner adapter is built here and published through the field; bit
						// 0x20 then tells run() it can be used.
						mLevelMaping_ = new ArrayAdapter<String>(mCTX_, android.R.layout.simple_spinner_item, levelNames);
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(mPDialog_ != null)
				mPDialog_.dismiss();
			if(result > 0){				
				mUpdateUI_ |= 0x20;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}
	//! 取得PK列表
	class QueryPKList extends AsyncTask<String, String, Integer> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_querypklist));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {

			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("nameid", params[0]));
			postparams.add(new BasicNameValuePair("type", params[1]));
			postparams.add(new BasicNameValuePair("fbname", params[2]));
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[3], "POST", postparams);
			int nRtn = -1;
			// The clear is posted before any rows, and posted work runs in order, so this clear
			// never wipes the rows of the same reply.
			runOnUiThread(() -> { mPKRecordList_.clear(); mAdapterPKList_.reset(); });
			if(json != null){
				try {
					nRtn = json.getInt("success");
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("pklist");
						int nCnt = records.length();
						for (int i = 0; i < nCnt; ++i) {
							JSONObject c = records.getJSONObject(i);
							PKRecord pk = new PKRecord(c);

							runOnUiThread(() -> mPKRecordList_.add(pk));
							boolean isconfirm = false;
							boolean isowner = false;
							// confirm reflects the user's own side: the creator's flag when the
							// user created the challenge, and the receiver's flag otherwise.
							if(pk.mOwnerID.equalsIgnoreCase(mFBID_)){
								isowner = true;
								if(pk.mConfirmOwner == 1)
									isconfirm = true;
							}
							else{
								if(pk.mConfirmSecond == 1)
									isconfirm = true;
							}

							final boolean confirm = isconfirm, owner = isowner;
							runOnUiThread(() -> mAdapterPKList_.addItem(pk.mPKID, pk.mOwnerName, pk.mSecondName, pk.mState, confirm, owner));
						}
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				} catch (ParseException e) {
					nRtn = -101;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {

			mPDialog_.dismiss();
			if(result == 1){				
				mUpdateUI_ |= 0x0200;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}
	class QueryPKResult extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_querypkresult));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("nameid", params[0]));
			postparams.add(new BasicNameValuePair("type", params[1]));
			postparams.add(new BasicNameValuePair("fbname", params[2]));
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[3], "POST", postparams);
			int nRtn = -1;
			// The reset is posted ahead of the rows, in the same way as in QueryPKList.
			runOnUiThread(() -> mAdapterPKResult_.reset());
			if(json != null){
				try {
					nRtn = json.getInt("success");
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("pklist");
						int nCnt = records.length();
						for (int i = 0; i < nCnt; ++i) {
							JSONObject c = records.getJSONObject(i);
							PKRecord pk = new PKRecord(c);
							runOnUiThread(() -> mAdapterPKResult_.addResult(pk.mStrPKTime, pk.mOwnerName, pk.mOResult, pk.mSecondName, pk.mSReuslt, pk.mState));
						}
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				} catch (ParseException e) {
					nRtn = -101;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {

			mPDialog_.dismiss();
			if(result > 0){				
				mUpdateUI_ |= 0x0800;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}
	//! 取得自己等資訊
	class QueryRacer extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPDialog_= new ProgressDialog(Go3DragTimerActivity.this);
			mPDialog_.setMessage(mCTX_.getString(R.string.txt_dt_wait_queryracer));
			mPDialog_.setIndeterminate(false);
			mPDialog_.setCancelable(false);
			mPDialog_.show();
		}
		@Override
		protected Integer doInBackground(String... params) {
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();
			int nRtn = -1;
			postparams.add(new BasicNameValuePair("gcmid", params[0]));
			postparams.add(new BasicNameValuePair("nameid", params[1]));
			postparams.add(new BasicNameValuePair("fbname", params[2]));
			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[3], "POST", postparams);

			if(json != null){

				try {
					nRtn = json.getInt("success");

					if(nRtn > 0){
						// The racer fields are read from the top level of the reply itself.
						mSelfRacer_ = new RacerInfo(json);
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				} catch (ParseException e) {
					nRtn = -101;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {

			if(mPDialog_ != null)
				mPDialog_.dismiss();
			// Only status 1 starts the UI chain through bit 0x01.
			if(result == 1){				
				mUpdateUI_ |= 0x01;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}
	//! 取排名表
	class QueryRankList extends AsyncTask<String, String, Integer> {


		@Override
		protected Integer doInBackground(String... params) {

			// Runs without a progress dialog. Rows are posted to mRankArrayList_, and 0x80 later
			// rebuilds the adapter from them.
			List<NameValuePair> postparams= new ArrayList<NameValuePair>();

			postparams.add(new BasicNameValuePair("ranktype", params[0]));

			JSONParser jsonParser = new JSONParser();				
			JSONObject json = jsonParser.makeHttpRequest(params[1], "POST", postparams);
			int nRtn = -1;
			if(json != null){
				try {
					nRtn = json.getInt("success");
					if(nRtn > 0){
						JSONArray records = json.getJSONArray("racerlist");
						int nCnt = records.length();
						for (int i = 0; i < nCnt; ++i) {
							JSONObject c = records.getJSONObject(i);
							RacerInfo info = new RacerInfo(c);
							runOnUiThread(() -> mRankArrayList_.add(info));
						}
					}
				} catch (JSONException e) {
					nRtn = -100;
					e.printStackTrace();
				} catch (ParseException e) {
					nRtn = -101;
					e.printStackTrace();
				}
			}
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(result > 0){				
				mUpdateUI_ |= 0x80;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}
	//! 產生成績路徑地圖
	class ResultMapGenerator extends AsyncTask<String, String, Integer> {


		@Override
		protected Integer doInBackground(String... params) {
			int nRtn = -1;
			try {
				// The encoded path from getResultAndImage is appended to a fixed 640 by 640 static
				// map request, and the whole reply body is decoded as an image.
				String url = "http://maps.google.com/maps/api/staticmap?size=640x640&path=color:0x0000ff" + params[0] + "&sensor=false";
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse;

				if(  (httpResponse = httpClient.execute(httpGet)) != null){
					HttpEntity httpEntity = httpResponse.getEntity();										
					InputStream in = httpEntity.getContent(); 
					Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					if(bmp != null){
						ByteArrayOutputStream  baos = new ByteArrayOutputStream();
						// The image is re-encoded as PNG at full quality, and the bytes go to
						// mResultMap_ for postResultToWall.
						bmp.compress(CompressFormat.PNG, 100, baos);
						if(baos != null){
							mResultMap_ = baos.toByteArray();
							nRtn = 1;

						}

					}
				}
			}catch (IllegalStateException e) {

				e.printStackTrace();
			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			// Stays -1 on any network error or undecodable image; in that case 0x08 is never set
			// and nothing is posted.
			return nRtn;
		}
		protected void onPostExecute(Integer result) {
			if(result > 0){				
				mUpdateUI_ |= 0x08;
				runOnUiThread(Go3DragTimerActivity.this);
			}
		}
	}

}
