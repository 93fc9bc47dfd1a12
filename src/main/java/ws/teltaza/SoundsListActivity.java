/*
 * Lists eleven keypad tap sounds, "None" plus ten clicks, with the stored choice checked. Choosing
 * one saves it and plays a preview. soundIds and the list labels are parallel by position, and
 * index 0 means no sound. A single SoundPool is built in onCreate. Each click stops and unloads
 * the previous preview before loading the next, and onDestroy releases the pool.
 */
package ws.teltaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.raltaDex.AdHelper;
import com.raltaDex.NativeAdListener;

import java.util.ArrayList;

public class SoundsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	SharedPreferences.Editor editor;
	SoundPool soundPool;
	/**
	 * Stream and sample of the most recent preview. Both are kept so the next click or onDestroy
	 * can stop and unload them.
	 */
	int playingStreamId;
	int loadedSoundId;
	/**
	 * Fraction from 0 to 1 of the music stream's volume when the screen opened. For example, level
	 * 6 of 15 gives 0.4.
	 */
	float volume;
	/**
	 * Index 0 is 0 for "None"; indexes 1 to 10 match "Click 1" to "Click 10" below.
	 */
	int[] soundIds = {0, R.raw.tap1, R.raw.tap2, R.raw.tap3, R.raw.tap4, R.raw.tap5, R.raw.tap6, R.raw.tap7, R.raw.tap8, R.raw.tap9, R.raw.tap10};

	private void playLoadedSound(SoundPool loadedSoundPool, int sampleId, int status) {
		// Ignores the callback arguments and plays loadedSoundId at priority 1, with no loop and
		// normal rate.
		playingStreamId = soundPool.play(loadedSoundId, volume, volume, 1, 0, 1);
	}

	protected void initSoundPool() {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

		soundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(6).build();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tap_sounds);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ListView listView = findViewById(R.id.listView1);
		ArrayList<String> tempList = new ArrayList<String>();

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = curVolume / maxVolume;

		initSoundPool();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Stores a raw resource id, not a list index. The default tap7 maps to position 7, "Click
		// 7".
		int idSound = preferences.getInt("keypad_sound", R.raw.tap7);
		int curSelectId = 0;
		// Counts positions until the stored id matches, giving the list row to pre-check.
		for (int id : soundIds) {
			if (idSound == id) {
				break;
			} else {
				curSelectId++;
			}
		}
		tempList.add("None");
		tempList.add("Click 1");
		tempList.add("Click 2");
		tempList.add("Click 3");
		tempList.add("Click 4");
		tempList.add("Click 5");
		tempList.add("Click 6");
		tempList.add("Click 7");
		tempList.add("Click 8");
		tempList.add("Click 9");
		tempList.add("Click 10");

		editor = preferences.edit();
		listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.checked_textview, tempList));
		listView.setItemChecked(curSelectId, true);
		listView.setOnItemClickListener(this);

		AdHelper.showNativeAd(this, this, findViewById(R.id.adLayout),false,new NativeAdListener() {
			@Override
			public void onAdClicked() {
				MyApplication.skipLock = true;
			}

			@Override
			public void onAdFailed() {
				NativeAdListener.super.onAdFailed();
			}

			@Override
			public void onAdLoaded(NativeAd ad, MediaView mediaView) {
				NativeAdListener.super.onAdLoaded(ad, mediaView);
			}

		}, com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("allNativeDark"), false);
	}

	protected void onDestroy() {
		if(soundPool != null) {
			soundPool.autoPause();
			// Stops the last preview before release frees the pool's native resources.
			soundPool.stop(playingStreamId);
			soundPool.release();
		}
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		int soundToPlay = soundIds[position];
		this.editor.putInt("keypad_sound", soundToPlay);
		// commit writes synchronously, so the choice is saved before the preview work starts.
		this.editor.commit();
		soundPool.autoPause();
		soundPool.stop(playingStreamId);
		// Frees the previous preview sample before a new one is loaded, so the pool holds at most
		// one sample at a time.
		soundPool.unload(loadedSoundId);
		if (position != 0) {
			loadedSoundId = soundPool.load(this, soundToPlay, 1);
			// load is asynchronous, so the sound only plays once loading completes. "None" stores
			// 0 and plays nothing.
			soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> playLoadedSound(soundPool, sampleId, status));
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
