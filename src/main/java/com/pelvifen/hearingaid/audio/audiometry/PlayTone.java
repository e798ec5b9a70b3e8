/*
 * A thread that streams a continuous sine tone through a mono 16-bit 48 kHz AudioTrack and sends
 * it to one ear by setting stereo volume. Other threads may change frequency, amplitude and side
 * while it runs, because the loop reads the fields for each sample. stopPlay clears the flag, then
 * the loop finishes its current buffer and run releases the track. As with any Thread, start() may
 * be called only once.
 */
package com.pelvifen.hearingaid.audio.audiometry;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class PlayTone extends Thread  {
    public static final String TAG = "Pelvifen";
    public int sampleRate = 48000;
    /**
     * Volatile because stopPlay writes it from another thread while the loop reads it.
     */
    public volatile boolean running = true;
    public int frequency = 500;
    public double amplitude = 0;
    public AudioTrack audioTrack;

    public boolean rightChannel = false;
    public void setFrequency(int frequency) {
       this.frequency = frequency;
    }

    public void setAmplitude(double amplitude) {
        this.amplitude = amplitude;
    }

    public void setRightChannel(boolean rightChannel) {
       this.rightChannel = rightChannel;
       applyVolume();
    }

    private void applyVolume() {
        // Copied to a local so the null check and the call use the same reference even if
        // releaseAudioTrack clears the field.
        AudioTrack track = audioTrack;
        if (track != null) {
            if (this.rightChannel) {//右声道
                track.setStereoVolume(AudioTrack.getMinVolume(),
                        AudioTrack.getMaxVolume());
            } else {//左声道
                track.setStereoVolume(AudioTrack.getMaxVolume(),
                        AudioTrack.getMinVolume());
            }
        }
    }
    
    @Override
    public void run() {
        // 960 bytes hold 480 16-bit samples, which is 10 ms at 48 kHz. The same size is also the
        // track's buffer size.
        int size = 960;
        byte[] buffer = new byte[size];

        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                size,
                AudioTrack.MODE_STREAM);

        // Applies the side chosen before the track existed.
        applyVolume();//设置播放声道

        audioTrack.play();
        Log.d(TAG,"PlayTone: [run] : isRun="+ running);
        int index = 0;
        while (running && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
            for (int i = 0; i < size / 2; i++) {
                // Resets the phase every sampleRate samples (one second). Since frequency is a
                // whole number of Hz, the sine is continuous across the reset.
                if (index >= sampleRate) {
                    index = 0;
                }
                // For example, amplitude 1000, frequency 1000 and index 12 give
                // sin(2π·12·1000/48000) = sin(π/2) = 1, so the sample is 1000.
                int sample = (int) Math.round(
                        amplitude * Math.sin(2 * Math.PI * index * frequency / sampleRate));
                // Little-endian 16-bit PCM, low byte first. The masks keep two's-complement bytes,
                // so -1 becomes 0xFF, 0xFF.
                buffer[i * 2] = (byte)(sample & 0xFF);
                buffer[i * 2 + 1] = (byte)((sample & 0xFF00) >> 8);
                ++index;
            }
            audioTrack.write(buffer, 0, buffer.length);
        }

        Log.d(TAG,"PlayTone: [run] : isRun="+ running);
        releaseAudioTrack();

    }
    /**
     * Returns at once without waiting, and the track is released later on the thread itself.
     */
    public void stopPlay() {
        Log.d(TAG,"PlayTone: [stopPlay] : isRun="+running);
        running = false;
        Log.d(TAG,"PlayTone: [stopPlay] : isRun="+running);
    }

    public void releaseAudioTrack() {
        Log.d(TAG,"PlayTone: [releaseAudioTrack] : mAudioTrack = "+audioTrack);
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            // Cleared so applyVolume skips the released track.
            audioTrack = null;
            Log.d(TAG,"PlayTone: [releaseAudioTrack] : mAudioTrack = "+audioTrack);
        }
    }
}
