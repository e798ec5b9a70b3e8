/*
 * Reports the system music-stream volume to a single listener whenever a volume-changed broadcast
 * arrives. register creates a receiver and registers it on the stored context, and unregister
 * removes it and drops the listener. The receiver holds the observer only weakly, so a registered
 * receiver does not keep the observer alive. Volume values come from AudioManager, and -1 marks
 * the case where no AudioManager is available.
 */
package com.pelvifen.hearingaid.audio.audiometry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

/**
 * 监听系统音量的监听器
 * 需注意防止在 app 生命周期过程中重复注册。
 */
public class VolumeChangeObserver  {
    /**
     * Action and extra key compared against incoming broadcasts and used in the registration
     * filter.
     */
    public static final String EXTRA_VOLUME_STREAM_TYPE =
            "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static final String ACTION_VOLUME_CHANGED =
            "android.media.VOLUME_CHANGED_ACTION";

    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    public static class VolumeChangeReceiver extends BroadcastReceiver {
        public final WeakReference<VolumeChangeObserver> observerRef;

        public VolumeChangeReceiver(VolumeChangeObserver observer) {
            observerRef = new WeakReference<>(observer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_VOLUME_CHANGED.equals(action)) {
                // Broadcasts without the extra get -1, which never equals STREAM_MUSIC, so they
                // are ignored like changes to other streams.
                int streamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
                if (streamType == AudioManager.STREAM_MUSIC) {
                    VolumeChangeObserver observer = observerRef.get();
                    // The observer may already be collected, and then the broadcast is dropped.
                    if (observer != null) {
                        VolumeChangeListener listener = observer.getListener();
                        if (listener != null) {
                            // Read from AudioManager rather than from the intent. The -1 returned
                            // when no AudioManager exists is filtered out below.
                            int volume = observer.getCurrentVolume();
                            if (volume >= 0) {
                                listener.onVolumeChanged(volume);
                            }
                        }
                    }
                }
            }
        }
    }

    public final Context context;
    public final AudioManager audioManager;
    public VolumeChangeReceiver receiver;
    public VolumeChangeListener listener;
    public boolean registered = false;

    public VolumeChangeObserver(Context ctx) {
        context = ctx;
        audioManager = (AudioManager)
                context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        if (audioManager != null) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return -1;
    }

    public int getMaxVolume() {
        if(audioManager != null) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        // Fixed fallback of 15 when no AudioManager is available.
        return 15;
    }

    public VolumeChangeListener getListener() {
        return listener;
    }

    public void setListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    public void register() {
        receiver = new VolumeChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_VOLUME_CHANGED);
        // The flag lets unregister skip contexts where nothing was registered.
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            try {
                // If unregistering throws, the flag and the listener stay as they were.
                context.unregisterReceiver(receiver);
                listener = null;
                registered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
