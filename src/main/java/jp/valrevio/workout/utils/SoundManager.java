/*
 * Wraps one SoundPool. The constructor starts loading PRELOAD_SOUNDS, and playSound checks the
 * mute setting, looks up the pool's id through soundId and plays. soundId is both the cache and
 * the lazy loader, so a sound outside the list is loaded on its first playSound and may stay
 * silent that once.
 */
package jp.valrevio.workout.utils;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.valrevio.workout.R;

/**
 * Plays the app's short sounds through one SoundPool, unless the mute setting in DataManager is
 * on. Each sound is loaded once per resource id; the ones the workout plays are loaded up front,
 * because a SoundPool cannot play a sound before its load has finished.
 */
public class SoundManager {
	/**
	 * At most four sounds play at once; a fifth makes the pool stop one of them.
	 */
	private static final int MAX_STREAMS = 4;

	private static final int[] PRELOAD_SOUNDS = {
		R.raw.voice_count_1, R.raw.voice_count_2, R.raw.voice_count_3,
		R.raw.whistle_start, R.raw.whistle_finish,
		R.raw.voice_half_1, R.raw.voice_half_2, R.raw.voice_half_3,
		R.raw.voice_last_1, R.raw.voice_last_2, R.raw.voice_last_3,
		R.raw.voice_last_03_sec, R.raw.voice_last_15_sec_1,
		R.raw.voice_finish_1,
		R.raw.bgm_finish_1, R.raw.bgm_finish_2, R.raw.bgm_finish_3,
	};

	private static SoundManager sharedManager;

	private SherlockFragmentActivity activity;
	private SoundPool soundPool;
	// Resource id to SoundPool sound id
	private SparseIntArray soundIds;

	/**
	 * Each call builds a new instance, with its own pool, and replaces the shared one.
	 */
	public static SoundManager initialize(SherlockFragmentActivity activity) {
		new SoundManager(activity);
		return sharedManager;
	}

	public static SoundManager sharedManager() {
		return sharedManager;
	}

	@SuppressWarnings("deprecation")
	public SoundManager(SherlockFragmentActivity activity) {
		sharedManager = this;
		this.activity = activity;
		// The last argument, source quality, is not used by SoundPool; 0 is the usual value.
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		soundIds = new SparseIntArray();
		for (int resId : PRELOAD_SOUNDS) {
			soundId(resId);
		}
	}

	/**
	 * The mute setting lives in DataManager's config; callers save it with writeConfig.
	 */
	public boolean isMute() {
		return DataManager.sharedManager().isMute();
	}

	public void setIsMute(boolean isMute) {
		DataManager.sharedManager().setIsMute(isMute);
	}

	/**
	 * Plays a raw sound resource once at full volume. Nothing plays while muted.
	 */
	public void playSound(int resId) {
		if (isMute()) {
			return;
		}
		// Left and right volume 1.0, priority 1, loop 0 (play once), rate 1.0 (normal speed).
		soundPool.play(soundId(resId), 1.0f, 1.0f, 1, 0, 1.0f);
	}

	// Loads the sound on first use and keeps its id
	private int soundId(int resId) {
		// SparseIntArray.get gives 0 for a missing key, so 0 stands for a sound not loaded yet.
		int soundId = soundIds.get(resId);
		if (soundId == 0) {
			soundId = soundPool.load(activity, resId, 1);
			soundIds.put(resId, soundId);
		}
		return soundId;
	}
}
