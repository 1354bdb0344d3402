/*
 * Loads short effect samples into a three-stream SoundPool and a looping background track into a
 * MediaPlayer, and gates both with on/off switches saved to default preferences. Effects are
 * addressed by the SoundId constants, which index both the sample ids from load and the last
 * stream id from play, so stop can halt the latest playback of one effect. After release, neither
 * the pool nor the player can be used.
 */
package org.valrevo.app.untangle;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class SoundHelper {

    /**
     * These values are indexes into resids below, so they must follow its order.
     */
    public static final int SoundIdButPress=0;
    public static final int SoundIdButRelease=1;
    public static final int SoundIdLevelEnd=2;
    public static final int SoundIdVertexPress=3;
    public static final int SoundIdVertexRelease=4;
    public static final int SoundIdAddCoins=5;
    public static final int SoundIdRemCoins=6;


    public static final String SOUND_BG = "SoundBg";
    public static final String SOUND_FX = "SoundFx";

    private AppCompatActivity activity;

    public SoundHelper(AppCompatActivity activity) {
        // The hardware volume keys then adjust the music stream that both players use.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.activity = activity;
        // SoundPool.Builder needs API 21, so older devices use the old constructor with the same
        // limit of three streams.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
        } else {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(3);

            soundPool = builder.build();
        }

        int[] resids={R.raw.sound_but_press, R.raw.sound_but_release, R.raw.sound_vin, R.raw.sound_vertex_press,
                R.raw.sound_but_release, R.raw.sound_add_coins, R.raw.sound_rem_coins};

        soundId=new int [resids.length];
        streamId=new int [resids.length];

        for (int i=0; i<soundId.length; i++)
            soundId[i] = soundPool.load(activity, resids[i],1);

        mediaPlayer = MediaPlayer.create(activity, R.raw.sound_bg_1);
        if (mediaPlayer!=null)
                mediaPlayer.setLooping(true);

        SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Background music starts disabled on every construction regardless of the stored SOUND_BG
        // value, so the playBg call here can only pause.
        soundBg = false;

        soundFx = _preferences.getBoolean(SOUND_FX,true);

        playBg(soundBg);
    }

    public boolean getSoundBgEnable()
    {
        return soundBg;
    }


    public boolean getSoundFxEnable()
    {
        return soundFx;
    }

    public void setSoundBgEnable(boolean bEnable)
    {
        if (soundBg!=bEnable) {

            soundBg=bEnable;
            playBg(bEnable);

            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                    .putBoolean(SOUND_BG, soundBg).apply();

        }
    }

    public void setSoundFxEnable(boolean bEnable)
    {
        if (soundFx!=bEnable) {
            soundFx=bEnable;

            // stop takes the stream IDs that play returned, not the sample IDs from load.
            if (!soundFx)
                for (int iStream:streamId)
                    soundPool.stop(iStream);

            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                    .putBoolean(SOUND_FX, soundFx).apply();

        }
    }

    // Start or pause the background music
    public void playBg(boolean bPlay) {
        // If MediaPlayer.create returned null, the music calls do nothing.
        if (mediaPlayer==null)
            return;
        if (bPlay) {
            // Starting needs both the request and the enabled flag, so callers can call
            // playBg(true), for example on resume, without checking the setting.
            if (soundBg)
                mediaPlayer.start();
        }
        else if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * loop true passes -1 to repeat endlessly and false passes 0 to play once; the returned stream
     * id replaces the earlier one for that sound, so stop reaches only the latest playback.
     */
    public void play(int idSound, boolean loop) {
        if ((idSound<0)||(idSound>=soundId.length))
            return;

        // While effects are disabled nothing plays, and the previous stream id is kept.
        if (soundFx)
          streamId[idSound] = soundPool.play(soundId[idSound], 1, 1, 1, (loop)?-1:0, 1);

    }

    public void stop(int idSound) {
        if ((idSound<0)||(idSound>=soundId.length))
            return;

        soundPool.stop(streamId[idSound]);
     }

    // Release everything
    public void release() {
        soundPool.release();
        if (mediaPlayer!=null)
            mediaPlayer.release();
    }

    private int soundId[];
    private int streamId[];
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer;

    boolean    soundBg, soundFx;
}
