/*
 * Runs one fitting session end to end and prints what it sees instead of asserting anything. A
 * profile's hearing targets, speaker adjustments and calibration tables go into
 * PelvifenTestFitting. Audiometry levels then give hearing levels and WDRC bytes, a one-ear tone
 * plays and stops, and the noise meter samples for about 3 s. All of this runs between onResume
 * and onPause with onDestroy.
 */
package com.pelvifen.hearingaid.audio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The app's part, under Robolectric as the host; not in the default test run. Run it with
 * mvn -B test -Dtest=FittingExample -Dmicrophone.wav=src/test/resources/tone1000.wav
 */
@RunWith(RobolectricTestRunner.class)
public class FittingExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        PelvifenTestFitting fitting = new PelvifenTestFitting(context);
        fitting.onResume();

        EHPP profile = new EHPP();
        // Four hearing targets. setAudiometryData subtracts them from each side's four levels and
        // clamps the result at 0.
        profile.setHL_VAL(new double[] {20, 20, 25, 30});
        profile.setSPK_ADJ_L(new double[] {0, 1, 2, 3});
        profile.setSPK_ADJ_R(new double[] {0, 1, 2, 2});
        profile.setAH_MPI_L(new double[] {900, 1000, 1100, 1200, 1300, 1400, 1500, 1600,
                1700, 1800, 1900, 2000, 0, 6400, 0, 20480});
        profile.setAH_MPI_R(new double[] {950, 1050, 1150, 1250, 1350, 1450, 1550, 1650,
                1750, 1850, 1950, 2050, 0, 6400, 0, 20480});
        profile.setAH_MPO_L(new double[] {105, 106, 107, 108, 109, 110, 110, 110, 110, 104, 100, 100});
        profile.setAH_MPO_R(new double[] {104, 105, 106, 107, 108, 109, 110, 110, 110, 103, 100, 100});
        fitting.setHlVal(profile.getHL_VAL());
        fitting.setSpkAdjust(profile.getSPK_ADJ_L(), profile.getSPK_ADJ_R());
        fitting.setMicMPI(profile.getAH_MPI_L(), profile.getAH_MPI_R());
        fitting.setSpkMPO(profile.getAH_MPO_L(), profile.getAH_MPO_R());

        // Left 35,40,50,60 against 20,20,25,30 gives 15,20,25,30, and right gives 10,15,20,25.
        // Going by the unit tests, 50 is 25 above its target, more than the 20 that leaves the aid
        // off, so it should print as on.
        fitting.setAudiometryData(new int[] {35, 40, 50, 60, 30, 35, 45, 55});
        System.out.println("hearing levels: " + Arrays.toString(fitting.getAudiometryHLData()));
        System.out.println("hearing aid on: " + fitting.isHLOnOff());
        // Prints the start of the left half of the two-slot array: byte 0 is the format, 1 to 4
        // the gains, 5 to 16 the MPO table and 17 onward the MPI values.
        System.out.println("WDRC format 3: " + fitting.toHexString(Arrays.copyOf(fitting.getWdrcData(3), 24)) + "...");

        // Plays 1000 Hz at 50 dB on the right channel. The call raises the music volume only as
        // far as the level needs and asks for audio focus.
        System.out.println("tone: " + fitting.startTestAudio(1000, true, 50));
        Thread.sleep(500);
        System.out.println("playing: " + fitting.isPlaying()
                + ", music volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Stopping puts back the music volume read at construction and abandons focus, so the
        // second print shows that volume.
        fitting.stopTestAudio();
        System.out.println("playing: " + fitting.isPlaying()
                + ", music volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Under Robolectric, the main looper delivers these messages only when the test idles it,
        // hence the idle() below.
        fitting.setNoiseMeterHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("noise meter: what=" + msg.what + " level=" + msg.obj + " dB");
            }
        });
        fitting.setNoiseThreshold(50);
        fitting.setMeterInterval(1);
        // Without -Dmicrophone.wav the shadowed microphone hears silence, and no message arrives.
        fitting.startNoiseMeter();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pausing keeps the sampling thread for a later start; onDestroy ends it.
        fitting.pauseNoiseMeter();

        fitting.onPause();
        fitting.onDestroy();
    }
}
