/*
 * Plays short alert sounds through a SoundPool, maps sound names to small integer ids and back,
 * keeps one effect-volume level in the default shared preferences, and vibrates the device. The
 * constructor builds the pool, optionally loads every raw resource up front, then reads the stored
 * volume. Samples not preloaded are loaded lazily by getSoundId on first play. Positions in
 * mSoundResIds, mSoundIds and mStreamIds line up with the SFX_ID constants, so one id indexes all
 * three arrays. Volume set through changeSfxVolume stays in memory until saveOption writes it;
 * loadOption replaces the whole option object.
 */
package jp.elbeza.ccnmsg.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.DebugManager;

public class SoundEffectManager
{
	/* preference */
	private static final String PREF_KEY_SFX_VOLUME = "sfx_volume";

	/* sound effects ids */
	public static final int SFX_ID_ALARM_00 = 0;
	public static final int SFX_ID_ALARM_01 = 1;
	public static final int SFX_ID_ALARM_02 = 2;
	public static final int SFX_ID_ALARM_03 = 3;
	public static final int SFX_ID_ALARM_04 = 4;
	public static final int SFX_ID_ALARM_05 = 5;
	public static final int SFX_ID_ALARM_06 = 6;
	public static final int SFX_ID_ALARM_07 = 7;
	public static final int SFX_ID_ALARM_08 = 8;
	public static final int SFX_ID_ALARM_09 = 9;
	public static final int SFX_ID_ALARM_10 = 10;
	/**
	 * SFX_ID_ALARM_11 is the knock sample, the last entry of mSoundResIds.
	 */
	public static final int SFX_ID_ALARM_11 = 11;

	/* SOUND EFFECTS OPTIONS*/
	private SoundOption mOption;

	/* sound effects player */
	private SoundPool mSoundEffects;
	/**
	 * Pool sample id per SFX id; 0 means not loaded yet, which getSoundId uses to trigger a lazy
	 * load.
	 */
	private int[] mSoundIds;
	/**
	 * Stream id of the last looped play per SFX id, written only by playSoundEffects(int, int) and
	 * read by stopSoundEffects.
	 */
	private int[] mStreamIds;

	/* sound effects loading data */
	private int[] mSoundResIds = new int[] {
			R.raw.s00,
			R.raw.s01,
			R.raw.s02,
			R.raw.s03,
			R.raw.s04,
			R.raw.s05,
			R.raw.s06,
			R.raw.s07,
			R.raw.s08,
			R.raw.s09,
			R.raw.s10,
			R.raw.knock
	};

	private Context mContext;

	private Vibrator mVibrator = null;

	/**
	 * Volume levels are integers from 0 to MAX_VOLUME_LEVEL; the float getters divide by 10, so
	 * level 7 becomes 0.7f, the scale SoundPool.play takes.
	 */
	public static class SoundOption
	{
		/**
		 * 効果音の最大音量と初期音量
		 */
		public static final int MAX_VOLUME_LEVEL = 10;

		/* SOUND EFFECTS OPTIONS*/
		public int bgm_volume; // level
		public int sfx_volume; // level

		public int getBgmVolume()
		{
			return bgm_volume;
		}

		public float getBgmVolumeF()
		{
			return bgm_volume / (float)MAX_VOLUME_LEVEL;
		}

		public float getSfxVolume()
		{
			return sfx_volume / (float)MAX_VOLUME_LEVEL;
		}
	}

	/**
	 * コンストラクタ
	 */
	public SoundEffectManager(final Context context, boolean preloadSound)
	{
		mContext = context;
		// Up to three samples may sound at once, routed through the notification audio stream.
		mSoundEffects = new SoundPool(3, AudioManager.STREAM_NOTIFICATION, 0);
		mSoundIds = new int[mSoundResIds.length];
		mStreamIds = new int[mSoundResIds.length];

		/* 指定があれば全効果音をここで先読みする */
		if(preloadSound)
		{
			for (int i = 0; i < mSoundResIds.length; i++)
			{
				// load returns a sample id at once while decoding runs in the background, which is
				// why play can fail at first.
				mSoundIds[i] = mSoundEffects.load(mContext, mSoundResIds[i], 1);
			}
		}

		/* volume option read */
		loadOption();
	}

	/**
	 * sound effects
	 */
	public void setOnLoadComleteListener(SoundPool.OnLoadCompleteListener listener)
	{
		// The listener is called for each sample load, whether from the constructor, getSoundId or
		// loadSound.
		mSoundEffects.setOnLoadCompleteListener(listener);
	}

	public SoundOption getSoundOption()
	{
		return mOption;
	}

	public String[] getSoundEffectsList() {
		return mContext.getResources().getStringArray(R.array.a_push_sound_names);
	}

	/**
	 * Strips an extension before matching, e.g. "s03.ogg" gives "s03" and then 3. A name with no
	 * dot makes indexOf return -1 and substring throw, so the name is used as is. Unknown, null or
	 * empty names return 0, the same value as SFX_ID_ALARM_00.
	 */
	public int getSoundEffectId(String soundname) {
		int ret = 0;
		if(!TextUtils.isEmpty(soundname)) {
			try
			{
				soundname = soundname.substring(0, soundname.indexOf('.'));
			}
			catch(IndexOutOfBoundsException ex) {}
			if(soundname.equals("s00")) { ret = SFX_ID_ALARM_00; }
			else if(soundname.equals("s01")) { ret = SFX_ID_ALARM_01; }
			else if(soundname.equals("s02")) { ret = SFX_ID_ALARM_02; }
			else if(soundname.equals("s03")) { ret = SFX_ID_ALARM_03; }
			else if(soundname.equals("s04")) { ret = SFX_ID_ALARM_04; }
			else if(soundname.equals("s05")) { ret = SFX_ID_ALARM_05; }
			else if(soundname.equals("s06")) { ret = SFX_ID_ALARM_06; }
			else if(soundname.equals("s07")) { ret = SFX_ID_ALARM_07; }
			else if(soundname.equals("s08")) { ret = SFX_ID_ALARM_08; }
			else if(soundname.equals("s09")) { ret = SFX_ID_ALARM_09; }
			else if(soundname.equals("s10")) { ret = SFX_ID_ALARM_10; }
			else if(soundname.equals("knock")) { ret = SFX_ID_ALARM_11; }
		}
		return ret;
	}
	
	/**
	 * Inverse of getSoundEffectId for ids 0 to 10 only; SFX_ID_ALARM_11 and any other id give
	 * null.
	 */
	public String getSoundEffectCode(int soundId) {
		String ret = null;
		switch(soundId) {
		case SFX_ID_ALARM_00: { ret = "s00"; break; }
		case SFX_ID_ALARM_01: { ret = "s01"; break; }
		case SFX_ID_ALARM_02: { ret = "s02"; break; }
		case SFX_ID_ALARM_03: { ret = "s03"; break; }
		case SFX_ID_ALARM_04: { ret = "s04"; break; }
		case SFX_ID_ALARM_05: { ret = "s05"; break; }
		case SFX_ID_ALARM_06: { ret = "s06"; break; }
		case SFX_ID_ALARM_07: { ret = "s07"; break; }
		case SFX_ID_ALARM_08: { ret = "s08"; break; }
		case SFX_ID_ALARM_09: { ret = "s09"; break; }
		case SFX_ID_ALARM_10: { ret = "s10"; break; }
		}
		return ret;
	}

	/**
	 * Loads a raw resource by file name, e.g. "s05.ogg" looks up raw/s05; the name must contain a
	 * dot or substring throws. The returned sample id is not stored in mSoundIds.
	 */
	public long loadSound(String name) {
		name = name.substring(0, name.indexOf('.'));
		Resources res = mContext.getResources();
		String pkgName = mContext.getPackageName();
		int resId = res.getIdentifier(name, "raw", pkgName);
		return mSoundEffects.load(mContext, resId, 1);
	}

	public void playSoundEffects(final int type)
	{
		// At volume level 0 nothing is played or loaded.
		if(mOption.getSfxVolume() == 0.0f) return;
		if (type < 0 || type >= mSoundResIds.length) return;

		// May start a load here, which is why the loop below has to retry.
		int sid = getSoundId(type);
		if (sid == 0) return;

		// play returns 0 while the sample is still loading, so this retries every 20 ms and blocks
		// the calling thread until it succeeds, for at most 50 tries (1 s); a sample that never
		// loads is then not played.
		int streamId = 0;
		int tries = 0;
		while (streamId == 0 && tries++ < 50)
		{
			streamId = mSoundEffects.play(sid, mOption.getSfxVolume(), mOption.getSfxVolume(), 1, 0, 1.0f);
			DebugManager.logd("playing sound... " + streamId);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException ie)
			{
			}
		}
	}

	/**
	 * Unrecognised names resolve to 0, so they play SFX_ID_ALARM_00.
	 */
	public void playSoundEffects(String soundName) {
		int id = getSoundEffectId(soundName);
		playSoundEffects(id);
	}

	/**
	 * Plays with a SoundPool loop count (0 plays once, -1 repeats until stopped) and records the
	 * stream id for stopSoundEffects. Unlike the one-shot overload it does not retry, so a sample
	 * still loading yields stream 0 and nothing plays.
	 */
	public void playSoundEffects(final int type, int loop)
	{
		if(mOption.getSfxVolume() == 0.0f) return;
		if (type < 0 || type >= mSoundResIds.length) return;

		int streamId = getSoundId(type);
		if (streamId == 0) return;

		mStreamIds[type] = mSoundEffects.play(streamId, mOption.getSfxVolume(), mOption.getSfxVolume(), 1, loop, 1.0f);
	}

	public void stopSoundEffects(int type)
	{
		if (type < 0 || type >= mSoundResIds.length) return;
		// A stream id of 0 means nothing was started, so there is nothing to stop.
		if (mStreamIds[type] == 0) return;
		mSoundEffects.stop(mStreamIds[type]);
	}

	/**
	 * Loads on first use and caches the sample id; the caller must pass an index that is already
	 * range-checked.
	 */
	private int getSoundId(int type)
	{
		if (mSoundIds[type] == 0)
			this.mSoundIds[type] = this.mSoundEffects.load(this.mContext, this.mSoundResIds[type], 1);
		int id = mSoundIds[type];
		return id;
	}

	public void changeSfxVolume(int level)
	{
		// Clamps into range, e.g. 15 becomes 10 and -3 becomes 0.
		if (level > SoundOption.MAX_VOLUME_LEVEL) level = SoundOption.MAX_VOLUME_LEVEL;
		else if (level < 0) level = 0;
		// Takes effect on the next play; saveOption must be called to keep it.
		mOption.sfx_volume = level;
	}

	public void loadOption()
	{
		mOption = new SoundOption();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing key defaults to full volume, level 10.
		mOption.sfx_volume = pref.getInt(PREF_KEY_SFX_VOLUME, SoundOption.MAX_VOLUME_LEVEL);
	}

	public void saveOption()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor edit = pref.edit();

		edit.putInt(PREF_KEY_SFX_VOLUME, mOption.sfx_volume);

		// commit writes synchronously and returns only once the value is stored.
		edit.commit();
	}
	
	/**
	 * Fetches the vibrator service once and reuses it; a long buzz lasts 600 ms and a short one
	 * 200 ms.
	 */
	public void vibrate(boolean isLongVibrate)
	{
		if (mVibrator == null)
		{
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (isLongVibrate)
		{
			mVibrator.vibrate(600);
		}
		else
		{
			mVibrator.vibrate(200);
		}
	}

}
