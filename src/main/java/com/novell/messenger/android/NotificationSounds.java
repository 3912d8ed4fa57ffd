/*
 * Plays notification sounds and vibrations for chat events using process-wide static state. init
 * must run first: it caches the preferences, vibrator and audio manager, and it loads five raw
 * clips into a SoundPool, keeping their ids. The other methods, apart from uriFor and
 * vibratePattern, read those fields. playMessage asks shouldPlay whether the current status and
 * the user's preferences allow a sound, picks a clip by message type, plays it and then calls
 * vibrate, which checks shouldVibrate. uriFor maps the same types to resource URIs for callers
 * that need a URI instead of a pool id.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;

import com.novell.messenger.android.database.MessageType;
import com.novell.messenger.android.preferences.AppPreferences;

public class NotificationSounds {

    private static SoundPool soundPool;
    private static AppPreferences preferences;
    private static AudioManager audioManager;
    private static Vibrator vibrator;
    private static int incomingSoundId;
    private static int outgoingSoundId;
    private static int broadcastSoundId;
    private static int systemBroadcastSoundId;
    private static int inviteSoundId;

    public static void init(Context context) {
        preferences = AppPreferences.getInstance(context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Allows up to 10 concurrent streams and routes them to the notification stream, so that
        // stream's volume applies.
        soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        // load returns an id immediately; each clip is given priority 1.
        incomingSoundId = soundPool.load(context, R.raw.imrcv, 1);
        outgoingSoundId = soundPool.load(context, R.raw.imsend, 1);
        broadcastSoundId = soundPool.load(context, R.raw.bcast, 1);
        inviteSoundId = soundPool.load(context, R.raw.invite, 1);
        systemBroadcastSoundId = soundPool.load(context, R.raw.sysbcast, 1);
    }

    /**
     * The invite flag matters only for Normal messages. Types with no case of their own fall back
     * to the received-message clip, and the URI ends with the numeric resource id after the
     * package name.
     */
    public static Uri uriFor(MessageType msgType, boolean invite) {
        Uri uri;
        switch (msgType) {
            case InviteEvent:
                uri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.invite);
                break;
            case Broadcast:
                uri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.bcast);
                break;
            case SystemBroadcast:
                uri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.sysbcast);
                break;
            case Normal:
                uri = invite ? Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.invite)
                        : Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.imrcv);
                break;
            default:
                uri = Uri.parse("android.resource://com.novell.messenger.android/" + R.raw.imrcv);
                break;
        }
        return uri;
    }

    public static void release() {
        soundPool.release();
    }

    /**
     * NEVER disables vibration, ONLY_WHEN_SILENT vibrates only when the ringer is in silent mode,
     * and every other mode vibrates.
     */
    public static boolean shouldVibrate() {
        if (preferences.getVibrateMode() == AppPreferences.VibrateMode.NEVER)
            return false;
        else if (preferences.getVibrateMode() == AppPreferences.VibrateMode.ONLY_WHEN_SILENT)
            return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        else
            return true;
    }

    /**
     * Vibrator reads this as a 500 ms delay, a 500 ms buzz, a 500 ms pause and a 500 ms buzz;
     * vibrate passes -1 so the pattern does not repeat.
     */
    public static long[] vibratePattern() {
        return new long[] {
                500, 500, 500, 500
        };
    }

    public static void vibrate() {
        if (shouldVibrate())
            vibrator.vibrate(vibratePattern(), -1);
    }

    public static void playSound(int status) {
        // The send sound is allowed when the status-only option is off or the status is 2 or 5,
        // and it then also requires the message-sent preference.
        if (!preferences.isSoundOnStatusAvail() || status == 2 || status == 5) {
            if (preferences.isSoundMessageSent()) {
                // Arguments are full left and right volume, priority 1, loop 0 so the clip plays
                // once, and rate 1 for normal speed.
                soundPool.play(outgoingSoundId, 1, 1, 1, 0, 1);
                vibrate();
            }
        }
    }

    /**
     * Uses the same status gate as playSound. Once the gate passes, a Normal message uses the
     * received preference when invite is set and the subsequent-message preference otherwise.
     * Broadcast and SystemBroadcast have their own preferences, and every other type, such as
     * InviteEvent, always plays.
     */
    public static boolean shouldPlay(int status, boolean invite, MessageType msgType) {
        if (!preferences.isSoundOnStatusAvail() || status == 2 || status == 5) {
            if (msgType == MessageType.Normal)
                return invite ? preferences.isSoundMessageReceived() : preferences.isSoundMessageSubsequent();
            if (msgType == MessageType.Broadcast)
                return preferences.isSoundBroadcastReceived();
            if (msgType == MessageType.SystemBroadcast)
                return preferences.isSoundSystemBroadcastReceived();
            return true;
        }
        return false;
    }

    public static void playMessage(int status, boolean invite, MessageType msgType) {
        if (shouldPlay(status, invite, msgType)) {
            int soundId;
            switch (msgType) {
                case Broadcast:
                    soundId = broadcastSoundId;
                    break;
                case SystemBroadcast:
                    soundId = systemBroadcastSoundId;
                    break;
                case InviteEvent:
                    soundId = inviteSoundId;
                    break;
                case Normal:
                    // Chooses the clip to match the URI that uriFor returns for the same type and
                    // invite flag.
                    soundId = invite ? inviteSoundId : incomingSoundId;
                    break;
                default:
                    soundId = incomingSoundId;
                    break;
            }
            soundPool.play(soundId, 1, 1, 1, 0, 1);
            vibrate();
        }
    }
}
