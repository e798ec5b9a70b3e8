/*
 * Tests PelvifenTestFitting and its helpers under Robolectric. The checks cover what construction
 * does to the speaker and volume, and how audiometry levels become hearing levels and WDRC bytes.
 * They also cover parameter checks that log and change nothing, and the tone's channel and level,
 * read as sample peaks through ShadowAudioTrack. Further tests handle volume changes and focus
 * loss, noise-meter messages fed by the WAV-backed microphone shadow, AdjDbVal smoothing, and file
 * helpers. Lyraudio is a shared singleton and AdjDbVal and microphone.wav are process-wide, so
 * setUp and tearDown reset them around every test.
 */
package com.pelvifen.hearingaid.audio;

import static com.pelvifen.hearingaid.audio.PelvifenTestFitting.DATA_LEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvifen.hearingaid.audio.audiometry.PlayTone;
import com.pelvifen.hearingaid.audio.audiometry.VolumeChangeObserver;
import com.pelvifen.hearingaid.audio.soundmeter.AdjDbVal;
import com.pelvifen.hearingaid.audio.soundmeter.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelvifenTestFittingTest {
    /**
     * One WDRC slot is DATA_LEN bytes. As these assertions read it, the left half starts at 0 and
     * the right half at HALF, and byte 0 of each half holds the format.
     */
    private static final int HALF = DATA_LEN / 2;
    private static final String TONE = "src/test/resources/tone1000.wav";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /** what and level of each message the noise meter's handler got */
    private final List<int[]> messages = new ArrayList<>();
    /**
     * Messages are handled only when a test idles the main looper, as awaitMessages and
     * sendVolumeChanged do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the level as a Long; the cast turns it into the int kept here.
            messages.add(new int[] {msg.what, ((Long) msg.obj).intValue()});
        }
    };
    /** the largest absolute sample of the last buffer that AudioTrack received */
    private volatile int lastPeak;
    /**
     * Runs on the thread that writes to AudioTrack, hence the volatile field the test thread
     * polls.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener peakListener = (track, data, format) -> {
        int peak = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            // Reads 16-bit little-endian samples: the low byte is masked and the high byte's sign
            // carries through the short cast. For example, bytes 0x00, 0x80 give -32768, whose int
            // absolute value is 32768. An odd trailing byte is skipped.
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))));
        }
        lastPeak = peak;
    };
    private PelvifenTestFitting fitting;

    @Before
    public void setUp() {
        // the app starts each process with these levels
        AdjDbVal.baseline = AdjDbVal.current = 40;
        // minimum starts above and maximum below any level, so adjusted values replace them. After
        // 42, 42.1, 42.0 and 40 they end at 40 and 42.1.
        AdjDbVal.minimum = 100;
        AdjDbVal.maximum = 0;
        ShadowAudioTrack.addAudioDataListener(peakListener);
        fitting = new PelvifenTestFitting(app);
    }

    @After
    public void tearDown() {
        // The tone belongs to the singleton, so without this it would keep playing into the next
        // test.
        Lyraudio.getInstance().stopTestAudio();
        fitting.onDestroy();
        ShadowAudioTrack.removeAudioDataListener(peakListener);
        // Later start() calls on the microphone shadow then hear silence again.
        System.clearProperty("microphone.wav");
    }

    @Test
    public void sessionTakesTesterTurnsSpeakerOffAndReadsMusicVolume() {
        // Set before construction so the asserts below see what the constructor does: it turns the
        // speaker off and records volume 5.
        audioManager.setSpeakerphoneOn(true);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PelvifenTestFitting session = new PelvifenTestFitting(app);
        assertSame(Lyraudio.getInstance(), session.tester);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(5, session.originalVolume);
        assertEquals(15, session.maxVolumeIdx);

        // A null context leaves tester null and logs exactly one parameter error.
        assertNull(new PelvifenTestFitting(null).tester);
        assertEquals(1, parameterErrors());
    }

    @Test
    public void audiometryGivesHearingLevelsAndClampedGains() {
        fitting.setHlVal(new double[] {20, 20, 20, 20});
        fitting.setTestMaxVal(80);
        // With targets of 20: 10 gives 0, 30 gives 10, 100 gives 80, and -5 gives 0, because
        // hearing levels are clamped at 0.
        fitting.setAudiometryData(new int[] {10, 30, 50, 100, -5, 25, 45, 85});
        assertArrayEquals(new double[] {0, 10, 30, 80, 0, 5, 25, 65}, fitting.getAudiometryHLData(), 0);
        assertTrue(fitting.isHLOnOff());
        // Format 3 yields two slots: left data at the start of slot 0 and right data at DATA_LEN +
        // HALF. Gains are the raw levels clamped to 0..testMaxVal, so 100 becomes 80 and -5
        // becomes 0.
        byte[] wdrc = fitting.getWdrcData(3);
        assertArrayEquals(new byte[] {10, 30, 50, 80}, Arrays.copyOfRange(wdrc, 1, 5));
        assertArrayEquals(new byte[] {0, 25, 45, 80}, Arrays.copyOfRange(wdrc, DATA_LEN + HALF + 1, DATA_LEN + HALF + 5));
    }

    @Test
    public void hearingLevelRules() {
        fitting.setHlVal(new double[] {20, 20, 20, 20});
        fitting.setTestMaxVal(90);
        // 90 and 0 are both rejected (two errors), while 80 was accepted in the test above, so
        // testMaxVal keeps its starting MAX_SPL.
        fitting.setTestMaxVal(0);
        assertEquals(PelvifenTestFitting.MAX_SPL, fitting.testMaxVal);
        assertEquals(2, parameterErrors());

        // 41 against 20 is a hearing level of 21, which turns the aid on; 40 gives exactly 20,
        // which does not.
        fitting.setAudiometryData(new int[] {41, 20, 20, 20, 20, 20, 20, 20});
        assertTrue(fitting.isHLOnOff());
        fitting.setAudiometryData(new int[] {40, 40, 40, 40, 40, 40, 40, 40});
        assertFalse("20 above target is not on", fitting.isHLOnOff());

        // without 4 targets the levels still reach the library, but the hearing levels stay
        fitting.setHlVal(null);
        // The null targets logged the third error. The gain byte still takes 90, but
        // getAudiometryHLData keeps the previous 40 minus 20.
        fitting.setAudiometryData(new int[] {90, 90, 90, 90, 90, 90, 90, 90});
        assertArrayEquals(new double[] {20, 20, 20, 20, 20, 20, 20, 20}, fitting.getAudiometryHLData(), 0);
        assertEquals(90, fitting.getWdrcData(0)[1]);
        assertEquals(3, parameterErrors());
    }

    @Test
    public void calibrationReachesEachSideOfTheWdrcData() {
        // MPI values land as 16 little-endian words at 17..47 of each half, so the 16th is 1015 at
        // 47. The 12 MPO values land as bytes 5..16.
        fitting.setMicMPI(series(16, 1000), series(16, 2000));
        fitting.setSpkMPO(series(12, 100), series(12, 90));
        byte[] wdrc = fitting.getWdrcData(3);
        int right = DATA_LEN + HALF;
        assertArrayEquals(new byte[] {100, 101, 111}, new byte[] {wdrc[5], wdrc[6], wdrc[16]});
        assertArrayEquals(new int[] {1000, 1001, 1015}, new int[] {le16(wdrc, 17), le16(wdrc, 19), le16(wdrc, 47)});
        assertArrayEquals(new byte[] {90, 91, 101}, new byte[] {wdrc[right + 5], wdrc[right + 6], wdrc[right + 16]});
        assertArrayEquals(new int[] {2000, 2001, 2015},
                new int[] {le16(wdrc, right + 17), le16(wdrc, right + 19), le16(wdrc, right + 47)});
    }

    @Test
    public void wrongParametersChangeNothing() {
        fitting.setHlVal(new double[] {0, 0, 0, 0});
        fitting.setAudiometryData(new int[] {1, 2, 3, 4, 5, 6, 7, 8});
        fitting.setMicMPI(series(16, 1000), series(16, 2000));
        fitting.setSpkMPO(series(12, 100), series(12, 90));
        byte[] before = fitting.getWdrcData(3);

        // Six rejections: 7 levels, MPI lengths 16 vs 12, MPI length 15, MPO lengths 12 vs 11, a
        // null MPO side, and adjust lengths 4 vs 3. Each logs once and leaves bytes, levels and
        // spkAdjustLeft as they were.
        fitting.setAudiometryData(new int[] {9, 9, 9, 9, 9, 9, 9});
        fitting.setMicMPI(series(16, 5000), series(12, 5000));
        fitting.setMicMPI(series(15, 5000), series(15, 5000));
        fitting.setSpkMPO(series(12, 50), series(11, 50));
        fitting.setSpkMPO(null, series(12, 50));
        fitting.setSpkAdjust(new double[] {1, 1, 1, 1}, new double[] {1, 1, 1});

        assertArrayEquals(before, fitting.getWdrcData(3));
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8}, fitting.getAudiometryHLData(), 0);
        assertNull(fitting.spkAdjustLeft);
        assertEquals(6, parameterErrors());
    }

    // Each call takes the previous call's output, so a slot keeps the other side's half of the one before
    @Test
    public void wdrcSlotsFollowFormatsAndSides() {
        fitting.setAudiometryData(new int[] {10, 30, 50, 70, 15, 35, 55, 75});
        byte[] two = fitting.getWdrcData(2);
        assertEquals(2 * DATA_LEN, two.length);
        // "02" is the format and 0A1E3246 are 10,30,50,70. Slot 0's right half stays 00, while
        // slot 1's right half holds 0F23374B, which is 15,35,55,75.
        assertEquals("020A1E3246", fitting.toHexString(Arrays.copyOf(two, 5)));
        assertEquals("00", fitting.toHexString(new byte[] {two[HALF]}));
        assertEquals("020F23374B", fitting.toHexString(Arrays.copyOfRange(two, DATA_LEN + HALF, DATA_LEN + HALF + 5)));
        // A negative byte prints as two uppercase hex digits, not a sign-extended value.
        assertEquals("A5", fitting.toHexString(new byte[] {(byte) 0xA5}));

        byte[] six = fitting.getWdrcData();
        assertEquals(6 * DATA_LEN, six.length);
        int[][] formats = {{0, 0}, {0, 0}, {3, 0}, {3, 3}, {2, 3}, {2, 2}};
        for (int slot = 0; slot < 6; slot++) {
            assertEquals("slot " + slot + " left", formats[slot][0], six[slot * DATA_LEN]);
            assertEquals("slot " + slot + " right", formats[slot][1], six[slot * DATA_LEN + HALF]);
        }
        // Slot 1's right half still holds the second right level, 35.
        assertEquals(35, six[DATA_LEN + HALF + 2]);
    }

    @Test
    public void testTonePlaysOnOneEarRaisesVolumeAndStops() throws Exception {
        JSONObject response = fitting.startTestAudio(1000, true, 60);
        assertEquals(0, response.getInt("code"));
        assertEquals("success", response.getString("message"));
        assertTrue(fitting.isPlaying());
        assertTrue(Lyraudio.getInstance().playTone.rightChannel);
        // The music volume rises from 0 to 10. Going by these numbers, the peak is 10^(dB/20): 60
        // + 17.5 = 77.5 dB gives 7499.
        assertEquals(10, musicVolume());
        // 60 dB plus the 17.5 dB between volume 10 and full volume
        assertEquals(7499, awaitPeak());
        assertTrue(shadowOf(audioManager).getLastAudioFocusRequest() != null);

        fitting.setTestConfig(2000, false, 40);
        assertFalse(Lyraudio.getInstance().playTone.rightChannel);
        assertEquals(2000, Lyraudio.getInstance().playTone.frequency);
        // At the same volume 10, 40 + 17.5 = 57.5 dB gives 750 on the left channel.
        assertEquals(750, awaitPeak());

        fitting.stopTestAudio();
        assertFalse(fitting.isPlaying());
        assertEquals(0, musicVolume());
        assertTrue(shadowOf(audioManager).getLastAbandonedAudioFocusRequest() != null);

        // a stop that comes before the thread starts playing still ends it
        PlayTone early = new PlayTone();
        early.stopPlay();
        early.start();
        early.join(2000);
        assertFalse(early.isAlive());
    }

    // adjustDbSpl: the volume only rises to the step the level needs, and the corrected level is clamped
    @Test
    public void toneLevelFollowsVolumeStepsAndSpeakerAdjust() {
        fitting.startTestAudio(1000, true, 30);
        // Only volume 7 is needed for 30 dB; its 30.5 dB boost makes 60.5 dB, which gives 1059.
        assertEquals(7, musicVolume());
        assertEquals(1059, awaitPeak());

        fitting.setSpkAdjust(new double[] {-10, -10, -10, -10}, new double[] {-10, -10, -10, -10});
        // An adjust of -10 raises 88 to 98, which is clamped to 90. Full volume 15 adds nothing,
        // so 10^4.5 gives 31623.
        fitting.setTestConfig(1000, true, 88);
        assertEquals(15, musicVolume());
        assertEquals(31623, awaitPeak());

        fitting.setSpkAdjust(new double[] {0, 0, 0, 0}, new double[] {0, 5, 0, 0});
        // The volume never drops back below 15. The right side's second adjustment, 5, applies at
        // 1000 Hz: 60 - 5 = 55 dB gives 562, while the left side gives 60 dB and 1000.
        fitting.setTestConfig(1000, true, 60);
        assertEquals(15, musicVolume());
        assertEquals(562, awaitPeak());
        fitting.setTestConfig(1000, false, 60);
        assertEquals(1000, awaitPeak());
        fitting.stopTestAudio();
    }

    @Test
    public void volumeChangeRelevelsThePlayingTone() {
        fitting.onResume();
        fitting.startTestAudio(1000, true, 60);
        assertEquals(7499, awaitPeak());
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        // A ring-stream change is ignored. A music change re-levels the tone for volume 15, so 60
        // dB now gives 1000.
        sendVolumeChanged(AudioManager.STREAM_RING);
        assertEquals(7499, awaitPeak());
        sendVolumeChanged(AudioManager.STREAM_MUSIC);
        assertEquals(1000, awaitPeak());

        // onPause stops listening, so the change to 12 leaves the peak at 1000.
        fitting.onPause();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        sendVolumeChanged(AudioManager.STREAM_MUSIC);
        assertEquals(1000, awaitPeak());
        fitting.stopTestAudio();
    }

    @Test
    public void losingAudioFocusStopsToneAndMeterAndRestoresVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        fitting.startTestAudio(1000, false, 60);
        fitting.startNoiseMeter();
        assertEquals(10, musicVolume());
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss keeps the tone. A full loss stops the tone and the meter and puts back
        // volume 4, the value read at construction.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(fitting.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(fitting.isPlaying());
        assertFalse(fitting.measuring);
        assertEquals(4, musicVolume());
    }

    @Test
    public void noiseMeterSendsRisingLevelsAndTheWindowVerdict() {
        System.setProperty("microphone.wav", TONE);
        fitting.setNoiseMeterHandler(handler);
        fitting.setMeterInterval(1);
        fitting.setNoiseThreshold(45);
        fitting.startNoiseMeter();
        awaitMessages(6);
        fitting.pauseNoiseMeter();

        for (int i = 0; i < 6; i++) {
            // Smoothing climbs from the baseline of 40 toward the tone's level, so each message is
            // higher than the one before. Only the sixth, the window verdict, has what 1 against
            // threshold 45.
            assertTrue("level " + i, messages.get(i)[1] > (i == 0 ? 40 : messages.get(i - 1)[1]));
            assertTrue("level " + i, messages.get(i)[1] < 60);
            assertEquals("what " + i, i == 5 ? 1 : 0, messages.get(i)[0]);
        }
    }

    @Test
    public void quietWindowAndSilenceSendNoAlarm() throws Exception {
        fitting.setNoiseMeterHandler(handler);
        fitting.startNoiseMeter();
        // With no WAV the microphone returns 0, and in 600 ms no message arrives.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
        fitting.pauseNoiseMeter();

        System.setProperty("microphone.wav", TONE);
        fitting.setMeterInterval(1);
        fitting.setNoiseThreshold(55);
        fitting.startNoiseMeter();
        awaitMessages(6);
        fitting.pauseNoiseMeter();
        // Against threshold 55, the sixth message's verdict is 0.
        assertEquals(0, messages.get(5)[0]);
    }

    // one sampling loop: a pause keeps it for the resume, and onDestroy ends it
    @Test
    public void pausedNoiseMeterResumesOnItsLoopAndEndsOnDestroy() throws Exception {
        System.setProperty("microphone.wav", TONE);
        fitting.setNoiseMeterHandler(handler);
        fitting.startNoiseMeter();
        Thread loop = fitting.noiseThread;
        fitting.pauseNoiseMeter();
        // Lets messages queued before the pause be delivered and cleared, so the next 500 ms tests
        // only the paused loop.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        messages.clear();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());

        fitting.startNoiseMeter();
        assertSame(loop, fitting.noiseThread);
        awaitMessages(2);
        fitting.pauseNoiseMeter();
        fitting.onDestroy();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void smoothingMovesAFifthOfTheWayByAtLeastATenth() {
        // From 40, a fifth of the way to 50 is 2, which gives 42. Toward 42.2, a fifth of 0.2 is
        // under 0.1, so the step is 0.1.
        AdjDbVal.adjustLevel(50);
        assertEquals(42, AdjDbVal.current, 1e-6);
        AdjDbVal.adjustLevel(42.2);
        assertEquals(42.1, AdjDbVal.current, 1e-6);
        AdjDbVal.adjustLevel(42.1);
        assertEquals(42.0, AdjDbVal.current, 1e-6);
        // A fifth of -10 is -2, which gives 40.
        AdjDbVal.adjustLevel(32);
        assertEquals(40.0, AdjDbVal.current, 1e-6);
        assertEquals(40.0, AdjDbVal.minimum, 1e-6);
        assertEquals(42.1, AdjDbVal.maximum, 1e-6);
    }

    @Test
    public void inputLevelOfPcmWithOffset() {
        byte[] pcm = new byte[960];
        for (int i = 0; i < 480; i++) {
            // A 1000-amplitude, 1 kHz sine over 480 samples at 48 kHz, stored little-endian. Its
            // RMS of about 707 is about 57 dB, and with the offset of 10 that agrees with 67.
            short sample = (short) Math.round(1000 * Math.sin(2 * Math.PI * 1000 * i / 48000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        Lyraudio lyraudio = Lyraudio.getInstance();
        lyraudio.setAudioSPLOffset(10);
        lyraudio.processIndata(pcm, pcm.length);
        assertEquals(67, lyraudio.getAudiodBSPL());
    }

    // fileExists only looks
    @Test
    public void filesInExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtil.isStorageMounted());
        File file = FileUtil.createFile("fitting.txt");
        assertTrue(file.exists());
        Files.write(file.toPath(), "level".getBytes());
        assertTrue(FileUtil.fileExists("fitting.txt"));
        assertEquals(5, file.length());
        // Creating an existing name gives back a file of length 0.
        assertEquals(0, FileUtil.createFile("fitting.txt").length());

        assertFalse(FileUtil.fileExists("absent.txt"));
        assertFalse(new File(FileUtil.STORAGE_DIR + "absent.txt").exists());
    }

    // With the 12-value microphone form: element 0 dropped, a fixed tail
    @Test
    public void profileConfiguresTheFitting() {
        EHPP profile = new EHPP();
        profile.setHL_VAL(new double[] {10, 10, 10, 10});
        profile.setSPK_ADJ_L(new double[] {0, 0, 0, 0});
        profile.setSPK_ADJ_R(new double[] {0, 0, 0, 0});
        profile.setAH_MPI_L(series(12, 1000));
        profile.setAH_MPI_R(series(12, 2000));
        profile.setAH_MPO_L(series(12, 100));
        profile.setAH_MPO_R(series(12, 90));

        fitting.setHlVal(profile.getHL_VAL());
        fitting.setSpkAdjust(profile.getSPK_ADJ_L(), profile.getSPK_ADJ_R());
        fitting.setMicMPI(profile.getAH_MPI_L(), profile.getAH_MPI_R());
        fitting.setSpkMPO(profile.getAH_MPO_L(), profile.getAH_MPO_R());
        // Against targets of 10, 30 gives 20 and 5 clamps to 0.
        fitting.setAudiometryData(new int[] {30, 30, 30, 30, 5, 5, 5, 5});
        assertArrayEquals(new double[] {20, 20, 20, 20, 0, 0, 0, 0}, fitting.getAudiometryHLData(), 0);

        byte[] wdrc = fitting.getWdrcData(3);
        int[] tail = {0, 6400, 0, 20480, 28160};
        int right = DATA_LEN + HALF;
        // The 12th MPO value, 111 on the left and 101 on the right, sits at byte 16.
        assertEquals(111, wdrc[16]);
        assertEquals(101, wdrc[right + 16]);
        for (int i = 0; i < 16; i++) {
            assertEquals("left " + i, i < 11 ? 1001 + i : tail[i - 11], le16(wdrc, 17 + 2 * i));
            assertEquals("right " + i, i < 11 ? 2001 + i : tail[i - 11], le16(wdrc, right + 17 + 2 * i));
        }
    }

    private static double[] series(int length, double first) {
        double[] values = new double[length];
        for (int i = 0; i < length; i++) {
            values[i] = first + i;
        }
        return values;
    }

    private static int le16(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private int musicVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Counts this test's log lines from the fitting that end in "parameter error".
     */
    private long parameterErrors() {
        return ShadowLog.getLogsForTag(PelvifenTestFitting.LOG_TAG).stream()
                .filter(item -> item.msg.endsWith("parameter error")).count();
    }

    private void sendVolumeChanged(int streamType) {
        app.sendBroadcast(new Intent(VolumeChangeObserver.ACTION_VOLUME_CHANGED)
                .putExtra(VolumeChangeObserver.EXTRA_VOLUME_STREAM_TYPE, streamType));
        // Idling runs the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The peak of a buffer written after the tone's level was set. */
    private int awaitPeak() {
        // -1 discards earlier buffers. The wait is up to 3 s; after that, the extra 50 ms lets
        // later buffers at the new level replace the peak. If no buffer arrives, -1 is returned
        // and the equality check fails.
        lastPeak = -1;
        long deadline = System.currentTimeMillis() + 3000;
        while (lastPeak < 0 && System.currentTimeMillis() < deadline) {
            sleep(2);
        }
        sleep(50);
        return lastPeak;
    }

    private void awaitMessages(int count) {
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 s, idling the looper so queued messages reach the handler.
        while (messages.size() < count && System.currentTimeMillis() < deadline) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("messages: " + messages.size(), messages.size() >= count);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns interruption into a test failure so the helpers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
