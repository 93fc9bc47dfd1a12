/*
 * Plays a list of videos full screen inside the app and lets the user share the current video,
 * open it in another player, or restore ("unhide") it out of its vault folder. onCreate keeps only
 * the files that still exist, maps the caller's index into that shorter list, and passes the
 * chosen path to MyVideoPlayer, whose listener callbacks handle next, previous, toolbar fading and
 * errors. Restoring runs showRestoreChoices, then showRestoreDialog, then restoreToFolder, which
 * either moves the file directly or first gets a persisted SD-card tree permission through
 * requestTreeAccess and onActivityResult, and then restoreVideo runs a MoveTask. An optional
 * accelerometer listener, registered in onStart and removed in onStop, fires a configured action
 * once when the device is turned face down.
 */
package ws.teltaza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ZenlaVex.MyVideoPlayer;
import com.media.model.VideoItem;
import com.mover.MoveListener;
import com.mover.MoveResult;
import com.mover.MoveTask;
import bellatro.lockapps.LockManager;
import ellanex.surfer.util.FontUtil;
import vault.data.VaultHelper;
import ws.teltaza.videoDownloader.Utility;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MoviePlayerAct extends AppCompatActivity implements OnClickListener {

	/**
	 * Player view from the layout; it is released in onStop, onBackPressed and onDestroy, and
	 * before leaving through share, open-with or unhide.
	 */
	MyVideoPlayer videoPlayer;
	/**
	 * Path of the item now playing; onNext and onPrevious update it, and the share, open-with,
	 * error-dialog and restore flows read it at click time.
	 */
	String currentVideoPath;

	TextView titleView;
	LinearLayout endIconsView;
	Dialog howToDialog;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	FrameLayout toolbar;

	/**
	 * Holds only entries whose files pass AppLauncher.isFileAvailable, plus one item for a web
	 * video; onCreate finishes the activity if it ends up empty.
	 */
	ArrayList<VideoItem> playlist = new ArrayList<>();
	/**
	 * Position in playlist, not in the caller's list; onNext wraps from the last item to 0,
	 * onPrevious stops at 0.
	 */
	int currentIndex = 0;
	SharedPreferences prefs;
	SensorManager sensorManager;
	Sensor sensor;
	/**
	 * Read from the "selectedPos" preference: 0 opens the home screen, 1 launches the saved
	 * package, 2 opens the saved URL; any other value does nothing.
	 */
	public int faceDownAction;
	/**
	 * Set on the first face-down reading and never cleared in this class, so the action runs at
	 * most once per activity instance.
	 */
	boolean faceDownHandled;
	/**
	 * Holds the URL read from preferences the last time action 2 ran.
	 */
	String openUrl;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate (Bundle savedInstanceState) {

		// Both bars get black with alpha 0x99, about 60% opaque, over the video.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.parseColor("#99000000"));
			getWindow().setNavigationBarColor(Color.parseColor("#99000000"));
		}

		// These flags let the content lay out behind the status and navigation bars; the 26 dp
		// toolbar margin set below keeps the toolbar clear of the status bar.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		super.onCreate(savedInstanceState);
		
		
		// Keeps the display on during playback; onDestroy clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		// Read before the playlist is built because the fromWeb branch wraps this value in a
		// VideoItem; restoreVideo also passes it to MoveTask.
		currentPath = getIntent().getStringExtra("currentPath");

		

        setContentView(R.layout.layout_movie_player);
        titleView = findViewById(R.id.tvTitle);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		toolbar =  findViewById(R.id.toolbar);

		endIconsView = findViewById(R.id.end_icons_view);

		// Sets the end-icon margin for the starting orientation, since onConfigurationChanged only
		// covers later changes; any failure leaves the margins as inflated.
		try {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			resetNavBarMargin();
		} else {
			applyNavBarMargin();
		}} catch (Exception e) {

		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, AppLauncher.dpToPx(MoviePlayerAct.this, 26), 0, 0);
			toolbar.setLayoutParams(params);
		}

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view) {
				onBackPressed();
			}
		});

		
		 videoPlayer = findViewById(R.id.videoView1);
		 // The player gets the activity window here and again before each error retry.
		 videoPlayer.setWindow(getWindow());
			// "index" is a position in the caller's full list, which may include files that no
			// longer exist.
			int indexPos = getIntent().getIntExtra("index", 0);
			ArrayList<VideoItem> videoList = getIntent().getParcelableArrayListExtra("list");

			// Two counters walk the list: i counts every entry, videoIndex counts only kept ones,
			// so currentIndex becomes the kept position of the requested entry. Example: [a
			// missing, b, c] with index 2 keeps [b, c] and sets currentIndex to 1; if the
			// requested entry itself is missing, currentIndex stays 0.
			if (videoList!=null) {
				int videoIndex = 0;
				int i = 0;
				for (VideoItem vi : videoList) {
					if (AppLauncher.isFileAvailable(this, vi.path)) {

						if (i==indexPos)
							currentIndex = videoIndex;

						playlist.add(vi);
						videoIndex++;

					}

					i++;
				}
			}
			// A video from the browser plays from its address.
			if (getIntent().getBooleanExtra("fromWeb", false)) playlist.add(new VideoItem(currentPath));
			// A null list without the web flag, or a list where no file exists, ends here with a
			// toast and finish; the return stops the rest of onCreate from reading an empty
			// playlist.
			if (playlist.size() <= 0) {
				Toast.makeText(this, "Something went wrong. please restart app", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// Falls back to the first item if currentIndex is out of range.
			try {
				currentVideoPath = playlist.get(currentIndex).path;
			} catch (Exception e) {
				currentVideoPath = playlist.get(0).path;
			}

			// Only this starting title is cut to 15 characters plus "...", so a 20-character name
			// shows as 18 characters; onNext and onPrevious set the full name.
			String name = Utility.stripUuidPrefix(new File(currentVideoPath).getName());
			if (name.length() > 15) {
				name = name.substring(0, 15) + "...";
			}
			titleView.setText(name + "");

		    // The callbacks read currentIndex, currentVideoPath, toolbar and the fade animations
		    // at the moment they fire, not when the listener is created.
		    videoPlayer.setPlayerListener(new MyVideoPlayer.PlayerListener() {

			// Showing the player controls fades the toolbar out, and hiding them fades it back in,
			// so toolbar and controls are not on screen together.
			@Override
			public void onControlsShown () {
				toolbar.startAnimation(fadeOutAnimation);
			}

			@Override
			public void onPlayerError (int what, int extra) {

				// This one what/extra pair is handled by reloading the same file and restarting it
				// with no dialog; every other error shows the warning dialog below.
				if (what == 0 && extra == 111) {
					videoPlayer.setWindow(getWindow());
					videoPlayer.setDataSource(currentVideoPath, "", MoviePlayerAct.this);
					videoPlayer.retryPlay();
					return;
				}

				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.d_player_warn, null);
				TextView tv_dialogText = (TextView) layout
						.findViewById(R.id.tv_dialogText);
				((TextView) layout.findViewById(R.id.textView1)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));
				((TextView) layout.findViewById(R.id.tv_dialogText)).setTypeface(FontUtil.bodyTypeface(MoviePlayerAct.this));
				((TextView) layout.findViewById(R.id.tvCancel)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));
				((TextView) layout.findViewById(R.id.tvPlay)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));
				// This replaces the body typeface set a few lines above with AppLauncher.typeface.
				tv_dialogText.setTypeface(AppLauncher.typeface);

				final Dialog warnDialog = new Dialog(MoviePlayerAct.this, R.style.CustomDialogTheme);
				warnDialog.setContentView(layout);
				layout.findViewById(R.id.rlIntent).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick (View v) {
						warnDialog.dismiss();
						// The file goes out as a FileProvider content URI with a temporary read
						// grant, so the receiving app can read it without a file path; the
						// authority string has to match a provider declared for the app or
						// getUriForFile throws.
						final Uri videoURI = FileProvider.getUriForFile(MoviePlayerAct.this,
								"ws.teltaza.VidPlayerActivity",
								new File(currentVideoPath));
						Intent share = new Intent();
						share.setAction(Intent.ACTION_VIEW);
						share.setDataAndType(videoURI, "video/*");
						share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(share);
					}
				});

				// Cancel on the error dialog closes the player activity entirely.
				layout.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick (View v) {
						warnDialog.dismiss();
						finish();
					}
				});

				warnDialog.show();
			}

			@Override
			public void onControlsHidden () {
				toolbar.startAnimation(fadeInAnimation);
			}

			@Override
			public void onNext () {

				// Wraps around: with 3 items, index 2 goes back to 0.
				if (playlist.size() > currentIndex + 1)
					currentIndex = currentIndex + 1;
				else
					currentIndex = 0;

				currentVideoPath = playlist.get(currentIndex).path;
				try {
					titleView.setText(Utility.stripUuidPrefix(new File(currentVideoPath).getName()));
				} catch (Exception e) {
				}
				videoPlayer.setDataSource(currentVideoPath, "", MoviePlayerAct.this);
				videoPlayer.retryPlay();
			}

			@Override
			public void onPrevious () {

				// Does not wrap: at index 0 the first item is reloaded and restarted.
				if (currentIndex - 1 >= 0)
					currentIndex = currentIndex - 1;
				else
					currentIndex = 0;

				currentVideoPath = playlist.get(currentIndex).path;
				try {
					titleView.setText(Utility.stripUuidPrefix(new File(currentVideoPath).getName()));
				} catch (Exception e) {
				}
				videoPlayer.setDataSource(currentVideoPath, "", MoviePlayerAct.this);
				videoPlayer.retryPlay();
			}
		});

		    videoPlayer.setDataSource(currentVideoPath, "", MoviePlayerAct.this);
			videoPlayer.retryPlay();
		    
		// The fades change toolbar visibility only when they end: fade-in leaves it VISIBLE,
		// fade-out leaves it GONE.
		fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_dialog);
		fadeInAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart (Animation animation) {}

			@Override
			public void onAnimationRepeat (Animation animation) {}

			@Override
			public void onAnimationEnd (Animation animation) {
				toolbar.setVisibility(View.VISIBLE);
			}
		});

		fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_dialog);
		fadeOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart (Animation animation) {}

			@Override
			public void onAnimationRepeat (Animation animation) {}

			@Override
			public void onAnimationEnd (Animation animation) {
				toolbar.setVisibility(View.GONE);
			}
		});
		// Face-down handling is set up only when the "faceDown" preference is on; otherwise
		// sensorManager stays null and onStart registers nothing. If no accelerometer is listed,
		// get(0) throws after sensorManager is set, leaving sensor null, and the exception is
		// swallowed.
		try {
			if (prefs.getBoolean("faceDown", false)) {

				faceDownAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);

			}

		} catch (Exception e) {
		}


		// All three toolbar buttons share this activity's onClick.
		findViewById (R.id.btnShare).setOnClickListener(this);
		findViewById(R.id.btnUnhide).setOnClickListener(this);
		findViewById(R.id.btnOpenWith).setOnClickListener(this);

		// The how-to overlay shows on one launch only, because showVideoHowTo clears this flag
		// itself.
		if (prefs.getBoolean("showVideoDialog", true)) {
			showVideoHowTo();
		}
	}
	
	@Override
	protected void onStart() {

		treeUriPending = false;

		// Pairs with the unregister in onStop, so the sensor listens only while the activity is
		// started.
		try {
			if (sensorManager != null) {
				sensorManager.registerListener(sensorListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e1) {
		}

		super.onStart();
	}

	/**
	 * Value of the "currentPath" intent extra: the address of a web video, and the source argument
	 * passed to MoveTask.
	 */
	String currentPath;

	/**
	 * True from launching the tree picker in requestTreeAccess until onStart or onActivityResult
	 * clears it.
	 */
	boolean treeUriPending;
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {

				// values[2] is acceleration along the axis out of the screen in m/s²; face up
				// reads near +9.8 and face down near -9.8, so only readings between -10 and -9 get
				// past the checks below.
				float z = event.values[2];

				// Only react when the device lies face down
				if (z > 9 && z < 10) {
					return;
				} else if (z < -9 && z > -10) {

				} else {
					return;
				}

				if (faceDownHandled)
					return;

				// Set before acting, so later readings while still face down do nothing even if
				// the action below throws.
				faceDownHandled = true;

				// Action 1 launches the app saved under "Package_Name".
				if (faceDownAction == 1) {
					String packageName = prefs.getString("Package_Name", null);
					Utility.INSTANCE.launchApp(getApplicationContext(),
							packageName);
				}
				// Action 2 opens the "URL_Name" address with whatever handles ACTION_VIEW.
				if (faceDownAction == 2) {
					openUrl = prefs.getString("URL_Name", null);
					Intent in = new Intent(Intent.ACTION_VIEW, Uri
							.parse(openUrl));
					startActivity(in);
				}
				// Action 0 brings up the home screen as a new task, which sends this activity to
				// the background.
				if (faceDownAction == 0) {

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Handles the result of the document-tree picker started with request code 142 in
	 * requestTreeAccess.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		treeUriPending = false;

		if (requestCode == 142 && resultCode == Activity.RESULT_OK) {

			Uri treeUri = resultData.getData();

			// A URI that AppLauncher.isValidTreeUri rejects brings the toast and the access dialog
			// again, so the user loops until a valid tree is picked or the picker is cancelled.
			if (!AppLauncher.isValidTreeUri(treeUri)) {
				Toast.makeText(getApplicationContext(), "Grant Failed. Please choose the root directory of SD card", Toast.LENGTH_SHORT).show();
				requestTreeAccess();
			} else {

				// Only the read and write bits of the returned flags are kept, since those are
				// what takePersistableUriPermission accepts; the grant then lasts across restarts.
				int takeFlags = resultData.getFlags();
				takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

				// The tree URI and SD card path are stored so later restores skip the picker;
				// restoreToFolder reads "treeUri".
				Editor editor = prefs.edit();
				editor.putString("treeUri", treeUri+"");
				editor.putString("extSdCardPath", AppLauncher.extSdCardPath);
				editor.commit();

				// The restore that was waiting on the grant now runs as an external move.
				try {
					restoreVideo(currentVideoPath, true);
				} catch (Exception e) {
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Builds the restore destinations for showRestoreDialog in this order: the recorded original
	 * path if any, the internal Vault folder, and the SD card Vault folder if a secondary volume
	 * exists. The internal entry is always added, so there are one to three choices.
	 */
	private void showRestoreChoices() {

		VaultHelper vh = VaultHelper.getInstance(getApplicationContext());

		ArrayList<String> labels = new ArrayList<>();
		ArrayList<String> paths = new ArrayList<>();

		String vaultPath = new File(currentVideoPath).getParent();
		// folder is the name of the vault subfolder holding the video: ".../Vault/Movies/clip.mp4"
		// gives "Movies", and that name is reused under each destination.
		String folder = vaultPath.substring(vaultPath.lastIndexOf("/")+1);

		// The lookup is by file name only; the original path is offered only when it is recorded
		// and longer than 5 characters.
		String originalPath = vh.getOriginalPath(new File(currentVideoPath).getName());
		if (originalPath != null && originalPath.length() > 5) {
			labels.add("Original Path");
			paths.add(originalPath);
		}

		labels.add("Vault folder (internal memory)");
		paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vault/" + folder);


		// getExternalFilesDirs lists the primary volume first, so index 1 is the first secondary
		// volume, such as an SD card.
		File extFolders[] = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Vault");
		if (extFolders != null && extFolders.length > 1) {
			// Stripping the app-specific part leaves the volume root plus "/Vault":
			// ".../<volume>/Android/data/<package>/files/Vault" becomes ".../<volume>/Vault". If
			// the strip did not match, the path still holds the package name and the entry is
			// skipped.
			String lSdPath = new File(extFolders[1], "").getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", "");
			if (lSdPath.length()>2 && !lSdPath.contains(getPackageName())) {
				labels.add("Vault folder (external sdcard)");
				paths.add(lSdPath + "/" + folder);
			}
		}

		// items is null on this path; restoreToFolder receives it unchanged.
		showRestoreDialog(labels.size(), labels, paths, null);
	}

	/**
	 * Shows LockManager's SD card dialog; a true result opens the system tree picker with request
	 * code 142, a false one sends the user back to the restore choices with a hint to pick
	 * internal storage.
	 */
	private void requestTreeAccess() {

		LockManager.showSdCardDialog(MoviePlayerAct.this, new LockManager.LockCallback() {


			@Override
			public void onLockResult(boolean passwordCorrect) {

				if (passwordCorrect) {
					treeUriPending = true;
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					startActivityForResult(intent, 142);
				} else {
					Utility.showToast(getApplicationContext(), "Choose Internal Storage to restore");
					showRestoreChoices();
				}
			}
		}, true);
	}

	@Override
	protected void onStop() {

		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
			videoPlayer.release();
		} catch (Exception e) {
		}

		super.onStop();
	}
	
	/**
	 * The exit animation is set on every pause, not only when finishing.
	 */
	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.anim_exit);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {

		// In landscape the first back press only requests portrait, and that request stays in
		// force afterwards; a press in portrait releases the player and leaves.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}

		videoPlayer.release();
		MyApplication.getInstance().cleanup(getApplicationContext());
		super.onBackPressed();
	}


	@Override
	public void onClick (View v) {


		// Each toolbar button pauses playback first, so the video does not keep playing under the
		// dialog.
		if (videoPlayer != null)
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
			}

		switch (v.getId()) {

		// Reuses the delete dialog layout with unhide text; confirming releases the player and
		// starts the destination-choice flow.
		case R.id.btnUnhide:

			final Dialog unhideDialog = new Dialog(this, R.style.CustomDialogTheme);
			LayoutInflater li3 = getLayoutInflater();
			View prompt3 = li3.inflate(R.layout.d_delete, null);
			((TextView) prompt3.findViewById(R.id.textView1)).setTypeface(FontUtil.headingTypeface(getApplicationContext()));
			((TextView) prompt3.findViewById(R.id.tv_dialogText)).setTypeface(FontUtil.bodyTypeface(getApplicationContext()));
			((TextView) prompt3.findViewById(R.id.tvCancel)).setTypeface(FontUtil.headingTypeface(getApplicationContext()));
			((TextView) prompt3.findViewById(R.id.tvOk)).setTypeface(FontUtil.headingTypeface(getApplicationContext()));
			unhideDialog.setContentView(prompt3);
			((TextView) prompt3.findViewById(R.id.textView1)).setText("Unhide");

			((TextView) prompt3.findViewById(R.id.tv_dialogText)).setText("Unhide and restore this video back to gallery?");
			prompt3.findViewById(R.id.rlDelete).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick (View v) {


							// Because the player is released here, playback does not come back if
							// the user then cancels the destination picker.
							if (videoPlayer != null)
								videoPlayer.release();

							showRestoreChoices();
							unhideDialog.dismiss();
						}
					});

			prompt3.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick (View v) {

					unhideDialog.dismiss();

				}
			});

			unhideDialog.show();
			break;
			// Confirming releases the player first, then offers a chooser of other video players.
			case R.id.btnOpenWith:

				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.d_player_warn, null);

				((TextView) layout.findViewById(R.id.textView1)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));
                ((TextView) layout.findViewById(R.id.tv_dialogText)).setTypeface(FontUtil.bodyTypeface(MoviePlayerAct.this));
                ((TextView) layout.findViewById(R.id.tvCancel)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));
                ((TextView) layout.findViewById(R.id.tvPlay)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));

                ((TextView) layout.findViewById(R.id.textView1)).setText("Play video with..");
				((TextView) layout.findViewById(R.id.tv_dialogText)).setText("Play video with other video player installed in phone?\n\n*For security reasons, this app will be close when you play video outside this app.");

				final Dialog warnDialog2 = new Dialog(this, R.style.CustomDialogTheme);
				warnDialog2.setContentView(layout);
				layout.findViewById(R.id.rlIntent).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick (View v) {

						if (videoPlayer != null)
							videoPlayer.release();

						warnDialog2.dismiss();
                        final Uri videoURI = FileProvider.getUriForFile(MoviePlayerAct.this, "ws.teltaza.VidPlayerActivity",
                                new File(currentVideoPath));
						Intent playIntent = new Intent();
						playIntent.setAction(android.content.Intent.ACTION_VIEW);
						playIntent.setDataAndType(videoURI, "video/*");
                        playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(playIntent, "Play Video with"));


					}
				});

				layout.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick (View v) {
						warnDialog2.dismiss();
					}
				});

				warnDialog2.show();
				break;
		// Same confirm pattern as open-with, but sends the file with ACTION_SEND and the content
		// URI in EXTRA_STREAM.
		case R.id.btnShare:

			View viewS = getLayoutInflater().inflate(R.layout.d_player_warn, null);
			TextView tv = viewS.findViewById(R.id.tv_dialogText);
			((TextView) viewS.findViewById(R.id.textView1)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));
            ((TextView) viewS.findViewById(R.id.tv_dialogText)).setTypeface(FontUtil.bodyTypeface(MoviePlayerAct.this));
            ((TextView) viewS.findViewById(R.id.tvCancel)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));
            ((TextView) viewS.findViewById(R.id.tvPlay)).setTypeface(FontUtil.headingTypeface(MoviePlayerAct.this));

            ((TextView) viewS.findViewById(R.id.textView1)).setText("Share");
            ((TextView) viewS.findViewById(R.id.tvPlay)).setText("Share");
			tv.setText("Share video with other apps?\n\n*For security reasons, this app will be close when you share video outside this app.");
			tv.setTypeface(AppLauncher.typeface);

			final Dialog warnDialog = new Dialog(this, R.style.CustomDialogTheme);
			warnDialog.setContentView(viewS);
			viewS.findViewById(R.id.rlIntent).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick (View v) {

					if (videoPlayer != null)
						videoPlayer.release();

					warnDialog.dismiss();
					final Uri videoURI = FileProvider.getUriForFile(MoviePlayerAct.this, "ws.teltaza.VidPlayerActivity", new File(currentVideoPath));
					Intent share = new Intent();
					share.setAction(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_STREAM, videoURI);
					share.setType("video/*");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(share, "Share Video with"));

				}
			});

			viewS.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick (View v) {

					warnDialog.dismiss();

				}
			});

			warnDialog.show();
			break;
		}
	}

	/**
	 * Shows the destination picker in a portrait or landscape layout; both branches fill up to
	 * three rows from label and path and pass the checked row's index to restoreToFolder. total
	 * must match the list sizes and lie between 1 and 3, or no row text is set.
	 */
	public void showRestoreDialog(int total, final ArrayList<String> label, final ArrayList<String> path, final ArrayList<VideoItem> items) {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			LayoutInflater li = getLayoutInflater();
			View prompt = li.inflate(R.layout.single_path_layout, null);
			final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

			((TextView) prompt.findViewById(R.id.title)).setTypeface(FontUtil.headingTypeface(this));
			prompt.findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView) prompt.findViewById(R.id.tvCancel)).setTypeface(FontUtil.headingTypeface(this));
			((TextView) prompt.findViewById(R.id.tvOk)).setTypeface(FontUtil.headingTypeface(this));

			final FrameLayout firstLayout = prompt.findViewById(R.id.first_layout);
			final FrameLayout secondLayout = prompt.findViewById(R.id.second_layout);
			final FrameLayout thirdLayout = prompt.findViewById(R.id.third_layout);

			final TextView title1 = prompt.findViewById(R.id.title1);
			final TextView path1 = prompt.findViewById(R.id.path1);
			final RadioButton radio1 = prompt.findViewById(R.id.radioValue1);

			final TextView title2 = prompt.findViewById(R.id.title2);
			final TextView path2 = prompt.findViewById(R.id.path2);
			final RadioButton radio2 = prompt.findViewById(R.id.radioValue2);

			final TextView title3 = prompt.findViewById(R.id.title3);
			final TextView path3 = prompt.findViewById(R.id.path3);
			final RadioButton radio3 = prompt.findViewById(R.id.radioValue3);

			// With one choice, rows two and three are hidden and row one is preselected; with two
			// or three, row one is preselected and the used rows are shown.
			if (total == 1) {

				secondLayout.setVisibility(View.GONE);
				thirdLayout.setVisibility(View.GONE);

				title1.setText(label.get(0));
				path1.setText(path.get(0));
				radio1.setChecked(true);
			} else
				if (total == 2) {

					radio1.setChecked(true);
					firstLayout.setVisibility(View.VISIBLE);
					secondLayout.setVisibility(View.VISIBLE);
					title1.setText(label.get(0));
					path1.setText(path.get(0));
					title2.setText(label.get(1));
					path2.setText(path.get(1));
				} else
					if (total == 3) {

						radio1.setChecked(true);
						firstLayout.setVisibility(View.VISIBLE);
						secondLayout.setVisibility(View.VISIBLE);
						thirdLayout.setVisibility(View.VISIBLE);
						title1.setText(label.get(0));
						path1.setText(path.get(0));
						title2.setText(label.get(1));
						path2.setText(path.get(1));
						title3.setText(label.get(2));
						path3.setText(path.get(2));
					}

			// Each radio handler checks its own button and unchecks the other two, so one row
			// stays selected across the three; with a single choice row one's handler does nothing
			// and it stays checked.
			radio1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					if (total != 1) {
						radio1.setChecked(true);
						radio2.setChecked(false);
						radio3.setChecked(false);
					}
				}
			});

			radio2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {

					radio2.setChecked(true);
					radio1.setChecked(false);
					radio3.setChecked(false);
				}
			});

			radio3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {

					radio1.setChecked(false);
					radio2.setChecked(false);
					radio3.setChecked(true);
				}
			});

			// Tapping anywhere on a row selects it the same way as its radio button.
			firstLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					if (total != 1) {
						radio1.setChecked(true);
						radio2.setChecked(false);
						radio3.setChecked(false);
					}
				}
			});

			secondLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					radio2.setChecked(true);
					radio1.setChecked(false);
					radio3.setChecked(false);
				}
			});

			thirdLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					radio1.setChecked(false);
					radio2.setChecked(false);
					radio3.setChecked(true);
				}
			});

			prompt.findViewById(R.id.bottomView).setVisibility(View.VISIBLE);
			RelativeLayout cancelView = prompt.findViewById(R.id.rlCancel);
			RelativeLayout unhideView = prompt.findViewById(R.id.rlUnhide);

			cancelView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick (View v) {

					dialog.dismiss();
				}
			});

			// The dialog closes first; the index is 0 or 1 for the first two rows and 2 in every
			// other case.
			unhideView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick (View v) {

					dialog.dismiss();

					if (radio1.isChecked())
						restoreToFolder(path, 0, items);
					else if (radio2.isChecked())
						restoreToFolder(path, 1, items);
					else
						restoreToFolder(path, 2, items);

				}
			});

			dialog.setContentView(prompt);
			dialog.show();
		} else {

			// Landscape uses its own layout with LinearLayout rows and a scroll view; the
			// selection and unhide logic matches the portrait branch.
			LayoutInflater li = getLayoutInflater();
			View prompt = li.inflate(R.layout.single_path_layout_landscape, null);
			final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

			((TextView) prompt.findViewById(R.id.title)).setTypeface(FontUtil.headingTypeface(this));
			prompt.findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView) prompt.findViewById(R.id.tvCancel)).setTypeface(FontUtil.headingTypeface(this));
			((TextView) prompt.findViewById(R.id.tvOk)).setTypeface(FontUtil.headingTypeface(this));

			final LinearLayout firstLayout = prompt.findViewById(R.id.first_layout);
			final LinearLayout secondLayout = prompt.findViewById(R.id.second_layout);
			final LinearLayout thirdLayout = prompt.findViewById(R.id.third_layout);

			final ScrollView sv = prompt.findViewById(R.id.scrollView_my);

			sv.fullScroll(View.FOCUS_DOWN);

			final TextView title1 = prompt.findViewById(R.id.title1);
			final TextView path1 = prompt.findViewById(R.id.path1);
			final RadioButton radio1 = prompt.findViewById(R.id.radioValue1);

			final TextView title2 = prompt.findViewById(R.id.title2);
			final TextView path2 = prompt.findViewById(R.id.path2);
			final RadioButton radio2 = prompt.findViewById(R.id.radioValue2);

			final TextView title3 = prompt.findViewById(R.id.title3);
			final TextView path3 = prompt.findViewById(R.id.path3);
			final RadioButton radio3 = prompt.findViewById(R.id.radioValue3);

			if (total == 1) {

				secondLayout.setVisibility(View.GONE);
				thirdLayout.setVisibility(View.GONE);

				title1.setText(label.get(0));
				path1.setText(path.get(0));
				radio1.setChecked(true);
			} else
				if (total == 2) {

					radio1.setChecked(true);
					firstLayout.setVisibility(View.VISIBLE);
					secondLayout.setVisibility(View.VISIBLE);
					title1.setText(label.get(0));
					path1.setText(path.get(0));
					title2.setText(label.get(1));
					path2.setText(path.get(1));
				} else
					if (total == 3) {

						radio1.setChecked(true);
						firstLayout.setVisibility(View.VISIBLE);
						secondLayout.setVisibility(View.VISIBLE);
						thirdLayout.setVisibility(View.VISIBLE);
						title1.setText(label.get(0));
						path1.setText(path.get(0));
						title2.setText(label.get(1));
						path2.setText(path.get(1));
						title3.setText(label.get(2));
						path3.setText(path.get(2));
					}

			radio1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					if (total != 1) {
						radio1.setChecked(true);
						radio2.setChecked(false);
						radio3.setChecked(false);
					}
				}
			});

			radio2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {

					radio2.setChecked(true);
					radio1.setChecked(false);
					radio3.setChecked(false);
				}
			});

			radio3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {

					radio1.setChecked(false);
					radio2.setChecked(false);
					radio3.setChecked(true);
				}
			});

			firstLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					if (total != 1) {
						radio1.setChecked(true);
						radio2.setChecked(false);
						radio3.setChecked(false);
					}
				}
			});

			secondLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					radio2.setChecked(true);
					radio1.setChecked(false);
					radio3.setChecked(false);
				}
			});

			thirdLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					radio1.setChecked(false);
					radio2.setChecked(false);
					radio3.setChecked(true);
				}
			});

			prompt.findViewById(R.id.bottomView).setVisibility(View.VISIBLE);
			RelativeLayout cancelView = prompt.findViewById(R.id.rlCancel);
			RelativeLayout unhideView = prompt.findViewById(R.id.rlUnhide);

			cancelView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick (View v) {

					dialog.dismiss();
				}
			});

			unhideView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick (View v) {

					dialog.dismiss();

					if (radio1.isChecked())
						restoreToFolder(path, 0, items);
					else if (radio2.isChecked())
						restoreToFolder(path, 1, items);
					else
						restoreToFolder(path, 2, items);

				}
			});

			dialog.setContentView(prompt);
			dialog.show();
		}
		

	}

	/**
	 * Moves the single file at the given path out of the vault with MoveTask; external selects the
	 * document-tree route. When the move completes, whatever the result, the activity finishes.
	 */
	public void restoreVideo(String currentVideoPath, boolean external) {

		final ArrayList<String> files = new ArrayList<String>();
		files.add(currentVideoPath);
		
		// onStarted, onMessage and onListReady are empty; only onComplete acts.
		final MoveTask moveTask = new MoveTask (MoviePlayerAct.this, files, external,
				new MoveListener() {

					@Override
					public void onStarted () {
					}

					@Override
					public void onComplete (MoveResult result, int totalCount, int failCount,
							ArrayList<String> successList, ArrayList<String> failList) {

						// Puts the shared vault path back to the internal default that
						// restoreToFolder overwrote for this move.
						AppLauncher.vaultPath = Environment.getExternalStorageDirectory() + "/Vault";

						// Only a successful move refreshes the album screen, at currentIndex.
						if (result == MoveResult.SUCCESS) {
							if (ExploreAlbAct.instance != null)
								ExploreAlbAct.instance.refreshAt(currentIndex);
						}

						// A failed move also finishes the activity, so the user returns to the
						// previous screen either way.
						finish();
						MyApplication.getInstance().cleanup(getApplicationContext());
					}

					@Override
					public void onMessage (String error) {
					}

					@Override
					public void onListReady (ArrayList list) {
					}

				}, currentPath, "", false, true);

		// Runs on the thread pool so the move does not wait behind other AsyncTasks on the default
		// serial executor.
		moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Points AppLauncher.vaultPath at the chosen destination, then picks between a plain file move
	 * and an SD-card move through the stored tree URI.
	 */
	public void restoreToFolder (ArrayList<String> path, int pos, final ArrayList<VideoItem> items) {

		// AppLauncher.vaultPath is shared static state; onComplete sets it back to the internal
		// "/Vault" default once the move ends.
		AppLauncher.vaultPath = path.get(pos);

		// A null entry in the path list falls back to the internal "/Vault" folder.
		if (AppLauncher.vaultPath == null) {
			AppLauncher.vaultPath = Environment.getExternalStorageDirectory() + "/Vault";
		}

		final File folder = new File (AppLauncher.vaultPath);

		// Targets outside primary storage go through the SAF tree permission
		final boolean external = !AppLauncher.vaultPath
				.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
										&& AppLauncher.hasSdCardAccess;

		// A destination under Environment.getExternalStorageDirectory() is never external; a path
		// on another volume takes the tree route only when AppLauncher.hasSdCardAccess is true,
		// otherwise it also goes through this direct branch.
		if (!external) {

			// A direct move needs the target folder to exist; mkdirs also creates missing parents.
			if (!folder.exists())
				folder.mkdirs();

			restoreVideo(currentVideoPath, external);
		} else {

			String treeUri = prefs.getString("treeUri", null);

			// Without a stored tree the restore waits: requestTreeAccess and then onActivityResult
			// run restoreVideo once access is granted.
			if (treeUri == null) {
				requestTreeAccess();
			} else {

				AppLauncher.grantTreeUri(getApplicationContext(), folder, Uri.parse(treeUri));

				try {
					restoreVideo(currentVideoPath, external);
				} catch (Exception e) {
				}
			}
		}


	}

	/**
	 * Runs in place of a restart only for configuration changes the activity declares it handles;
	 * it keeps the end-icon margin in step with orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			applyNavBarMargin();
		} else {
			resetNavBarMargin();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Releases again even if onStop already did; any exception is swallowed so the destroy
	 * sequence continues.
	 */
	@Override
	protected void onDestroy() {

		try {
			if (videoPlayer != null)
				videoPlayer.release();
		} catch (Exception e) {

		}

		// Pairs with the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	
	/**
	 * The flag is written before the showing check, so the overlay appears on one launch only even
	 * if it is never dismissed; commit writes synchronously.
	 */
	void showVideoHowTo () {

		Editor editor = prefs.edit();
		editor.putBoolean("showVideoDialog", false);
		editor.commit();

		// Prevents stacking a second overlay while one is showing.
		if (howToDialog != null && howToDialog.isShowing()) return;

		LayoutInflater inflater = LayoutInflater.from(this);
		View dialog = inflater.inflate(R.layout.d_video_howto, null);

		// Full-screen dialog with a transparent background, dismissed by button1.
		howToDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		howToDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		howToDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		howToDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		howToDialog.setContentView(dialog);
		howToDialog.getWindow().setGravity(Gravity.CENTER);
		howToDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		howToDialog.getWindow().setWindowAnimations(
				R.style.ServiceDialogAnimation);

		dialog.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v) {
				howToDialog.dismiss();
			}
		});

		howToDialog.show();
	}

	/**
	 * Apply a right margin to the end icons when the device has a navigation bar.
	 */
	public void applyNavBarMargin() {

		// A null from hasNavigationBar throws on unboxing and layout params of another type throw
		// on the cast; both are RuntimeExceptions caught here, leaving the margin unchanged. The
		// 70 is in pixels, as setMargins takes pixels.
		try {
			if (hasNavigationBar()) {
				if (endIconsView == null) {
					return;
				}
				((ViewGroup.MarginLayoutParams) endIconsView.getLayoutParams()).setMargins(0, 0, 70, 0);
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Reset the margin of the end icons when the device has a navigation bar.
	 */
	public void resetNavBarMargin() {
		// Same failure handling as applyNavBarMargin; the right margin goes back to 0 only when a
		// navigation bar is reported.
		try {
			if (hasNavigationBar()) {
				if (endIconsView == null) {
					return;
				}
				((ViewGroup.MarginLayoutParams) endIconsView.getLayoutParams()).setMargins(0, 0, 0, 0);
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Determine whether the device has navigation bar using internal method.
	 *
	 * @return true if has navigation bar, false else, null if it can't be determined.
	 */
	public Boolean hasNavigationBar() {
		// Reaches the window manager service through hidden platform classes:
		// ServiceManager.getService("window") returns its binder, IWindowManager.Stub.asInterface
		// wraps it, and its hasNavigationBar() is invoked. Any of the listed reflection failures
		// is logged and the method returns null instead of a Boolean.
		try {
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method method = serviceManagerClass.getMethod("getService", String.class);
			IBinder iBinder = (IBinder) method.invoke(serviceManagerClass, "window");
			Class<?> iWindowManagerStubClass = Class.forName("android.view.IWindowManager$Stub");
			Method asInterface = iWindowManagerStubClass.getMethod("asInterface", IBinder.class);
			Object iWindowManager = asInterface.invoke(iWindowManagerStubClass, iBinder);
			Method hasNavigationBarMethod = iWindowManager.getClass().getMethod("hasNavigationBar");
			return (Boolean) hasNavigationBarMethod.invoke(iWindowManager);
		} catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | SecurityException
				| IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
			Log.e("YOUR_TAG_HERE", "Couldn't determine whether the device has a navigation bar", exception);
		}
		return null;
	}
}
