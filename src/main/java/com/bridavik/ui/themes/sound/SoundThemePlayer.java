/*
 * Plays short UI sound effects from the app's assets through one reused MediaPlayer. The
 * constructor stores the context and preferences and picks a sound theme before creating the
 * player. Each public play method asks the theme for a file name and passes it to playSound.
 * playSound checks the sound-effects preference, opens the asset under sound/themes/, then resets,
 * prepares and starts the player. Because the player is reset on each call that gets past the
 * check, a new sound stops one that is still playing.
 */
package com.bridavik.ui.themes.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.bridavik.helper.BridavikPreferences;
import com.solronex.helper.UCLogger;

import java.io.IOException;

public class SoundThemePlayer {

    private Context ctx;
    private SoundThemeInterface soundTheme;
    private BridavikPreferences prefs;
    private MediaPlayer player;
    private static final String TAG = "SoundThemePlayer";

    public SoundThemePlayer(Context context, BridavikPreferences prefs) {
        this.ctx = context;
        this.prefs = prefs;
        loadTheme(this.prefs);
        this.player = new MediaPlayer();
    }

    /**
     * Sets the theme whose getters supply every file name played below.
     */
    public void loadTheme(BridavikPreferences prefs) {
        this.soundTheme = new StandardSoundTheme();
    }

    /**
     * Names are relative to sound/themes/ in the assets; openFd throws IOException when the asset
     * cannot be opened as a file descriptor.
     */
    private AssetFileDescriptor getDescriptor(String file) throws IOException {
        return ctx.getAssets().openFd("sound/themes/" + file);
    }

    /**
     * Accepts null so the finally block in playSound can call it even when opening failed; close
     * errors are only logged.
     */
    private static void closeDescriptor(AssetFileDescriptor descriptor) {
        if (descriptor == null) return;
        try {
            descriptor.close();
        } catch (IOException e) {
            UCLogger.e(TAG, "Can't close sound file", e);
        }
    }

    private void playSound(String soundFile) {
        // Returns silently when effects are switched off or the theme has no sound for this event
        // (null name).
        if (!prefs.getPlaySoundEffects() || soundFile == null) return;

        AssetFileDescriptor descriptor = null;
        try {
            descriptor = getDescriptor(soundFile);
            // Offset and length locate the sound inside the packaged asset file; the variable end
            // holds a length, which is what setDataSource's third argument expects.
            long start = descriptor.getStartOffset();
            long end = descriptor.getLength();
            // Returns the player to its idle state so setDataSource is allowed even after an
            // earlier sound or error; without it a second call would throw IllegalStateException.
            player.reset();
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            player.setDataSource(descriptor.getFileDescriptor(), start, end);
            // prepare is synchronous and blocks the calling thread until the sound is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            UCLogger.e(TAG, "Can't play sound", e);
        } catch (IllegalStateException e) {
            UCLogger.e(TAG, "Can't play sound", e);
        } finally {
            // The descriptor is closed whether playback started or not.
            closeDescriptor(descriptor);
        }
    }

    public void playSendTweet() {
        playSound(soundTheme.getSendTweetSound());
    }

    public void playMenuSlideIn() {
        playSound(soundTheme.getMenuSlideInSound());

    }

    public void playMenuSlideOut() {
        playSound(soundTheme.getMenuSlideOutSound());
    }

    public void playPullToRefresh() {
        playSound(soundTheme.getPullToRefreshSound());

    }

    public void playRefreshed() {
        playSound(soundTheme.getRefreshedSound());
    }

    public void playFollow() {
        playSound(soundTheme.getFollowSound());
    }

    public void playUnfollow() {
        playSound(soundTheme.getUnfollowSound());
    }

    public void playMute() {
        playSound(soundTheme.getMuteSound());
    }

    public void playDM() {
        playSound(soundTheme.getDMSound());
    }

    public void playMention() {
        playSound(soundTheme.getMentionSound());
    }

    public void playOpenSendTweet() {
        playSound(soundTheme.getOpenSendTweetSound());
    }

    public void playNewTweetClicked() {
        playSound(soundTheme.getNewTweetClickedSound());
    }

    public void playClick() {
        playSound(soundTheme.getClickSound());
    }
    
}
