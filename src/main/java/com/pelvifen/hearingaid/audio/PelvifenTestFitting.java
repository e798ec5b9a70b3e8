/*
 * Runs a hearing-test and fitting session on Android around the shared engine from
 * Lyraudio.getInstance(). A requested tone level is corrected per speaker and per frequency,
 * clamped, and then raised to make up for a music-stream volume below its maximum. The stream
 * volume and audio focus are restored when the tone stops. Fitting parameters (mic and speaker
 * limits, per-band audiometry gains) go to the same engine, and getWdrcConfig blocks are read back
 * into one byte buffer. An optional background loop samples microphone amplitude, converts it to
 * dB and posts readings to a Handler. The constructor must get a non-null context, because every
 * other method relies on the fields that initial sets.
 */
package com.pelvifen.hearingaid.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvifen.hearingaid.audio.audiometry.VolumeChangeObserver;
import com.pelvifen.hearingaid.audio.soundmeter.AdjDbVal;
import com.pelvifen.hearingaid.audio.soundmeter.FileUtil;
import com.pelvifen.hearingaid.audio.soundmeter.SoundMeter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PelvifenTestFitting implements VolumeChangeObserver.VolumeChangeListener {
    public static final String LOG_TAG = "Pelvifen";

    /**
     * Upper clamp for corrected tone levels in adjustDbSpl, and the exclusive upper bound accepted
     * by setTestMaxVal.
     */
    public static final int MAX_SPL = 90;

    /**
     * Byte size of one getWdrcConfig block; getWdrcData buffers hold whole multiples of it.
     */
    public static final int DATA_LEN = 1084;

    // dB offset per system volume index
    public double sysVolumeTable[] =  {-999.0
            ,-76.5
            ,-71.0
            ,-66.0
            ,-61.0
            ,-56.0
            ,-51.0
            ,-46.0
            ,-41.5
            ,-37.0
            ,-33.0
            ,-29.5
            ,-26.0
            ,-22.5
            ,-19.0
            ,-15.5
    };

    /**
     * volumeIdx is the last volume seen by onVolumeChanged, and originalVolume is the value that
     * stopTestAudio and focus loss restore; maxVolumeIdx indexes sysVolumeTable, so adjustDbSpl
     * caps it at 15.
     */
    public Context context;
    public TestAudio tester = null;
    public AudioManager audioManager;
    public int volumeIdx = 1;
    public int originalVolume = 1;
    public int maxVolumeIdx = 15;

    /**
     * hlTargets holds four values, each subtracted from two channels; hlData holds eight
     * non-negative results.
     */
    public double[] hlTargets = null;
    public double[] hlData = null;
    /**
     * Four values per ear, matched by position to 500, 1000, 2000 and 4000 Hz in adjustDbSpl.
     */
    public double[] spkAdjustLeft = null;
    public double[] spkAdjustRight = null;
    /**
     * Unclamped copy of the last eight values accepted by setAudiometryData; computeHlData reads
     * it.
     */
    public int[] audiometryData = null;
    /**
     * Upper clamp for the sub-band gains sent to the engine.
     */
    public int testMaxVal = MAX_SPL;

    /**
     * Volatile because the noise thread reads these flags while other threads write them.
     */
    public volatile boolean measuring = true;
    public volatile boolean running = true;

    /**
     * Raw amplitude from the last sample; the 10000 start value is logged by onResume and onPause
     * before any sample exists.
     */
    public float noiseLevel = 10000;
    public double noiseDb = 0;
    public float noiseOffset = 0;
    public float noiseThreshold = 45;
    /**
     * Evaluation window in seconds; at one sample per 200 ms, the default 3 gives a window of 15
     * samples.
     */
    public int meterInterval = 3;
    public int intervalCount = 0;
    public Handler noiseHandler;
    public Thread noiseThread;
    public SoundMeter soundMeter;

    /**
     * The last tone's parameters, which onVolumeChanged replays; testing means focus has already
     * been requested for the current session.
     */
    public int testLevel = 0;
    public int testFreq = 0;
    public boolean testRight = false;
    public VolumeChangeObserver volumeObserver;
    public boolean testing = false;

    /**
     * Needs exactly eight values, and the array must be non-null for the length check. The engine
     * gets a copy clamped to 0..testMaxVal (95 becomes 90 and -5 becomes 0 with the default),
     * while audiometryData keeps the raw values. hlData is recomputed only if setHlVal has already
     * supplied four targets, so setHlVal must come first.
     */
    public void setAudiometryData(int[] iAudiometryData) {
        if(iAudiometryData.length == 8) {
            audiometryData = copyArray(iAudiometryData);
            int[] adjAudiometryData = copyArray(iAudiometryData);
            Log.d(LOG_TAG, "PelvifenTestFitting : [setAudiometryData] audiometryData = " + intArrayToString(adjAudiometryData));
            for(int iChn = 0; iChn < 8; ++iChn) {
                if(adjAudiometryData[iChn] > testMaxVal) {
                    adjAudiometryData[iChn] = testMaxVal;
                } else if (adjAudiometryData[iChn] < 0) {
                    adjAudiometryData[iChn] = 0;
                }
            }
            tester.setSubBandGains(adjAudiometryData);
            Log.d(LOG_TAG, "PelvifenTestFitting : [setAudiometryData] adjAudiometryData = " + intArrayToString(adjAudiometryData));

            if(hlTargets != null && hlTargets.length == 4) {
                computeHlData();
            } else {
                Log.e(LOG_TAG, "PelvifenTestFitting : [spl2hl] parameter error");
            }
        } else {
            Log.e(LOG_TAG, "PelvifenTestFitting : [setAudiometryData] parameter error");
        }
    }

    /**
     * Returns the field itself, not a copy; it stays all zeros until setAudiometryData runs with
     * targets set.
     */
    public double[] getAudiometryHLData() {
        return hlData;
    }

    /**
     * With a null context only an error is logged, and every field that initial sets stays unset.
     */
    public PelvifenTestFitting(Context context) {
        if (context == null) {
            Log.e(LOG_TAG, "PelvifenTestFitting : [PelvifenTestFitting] parameter error");
        } else {
            this.context = context;
            initial();
        }
    }

    /**
     * Reads the current music-stream volume into both volumeIdx and originalVolume, and registers
     * this object as the volume listener.
     */
    @TargetApi(23)
    public void initial() {
        tester = Lyraudio.getInstance();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        maxVolumeIdx = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeObserver = new VolumeChangeObserver(context);
        volumeObserver.setListener(this);
        volumeIdx = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        originalVolume = volumeIdx;
        hlData = new double[8];
    }

    /**
     * A 16-element pair is passed through unchanged. A 12-element pair is converted to 16: element
     * 0 is dropped, elements 1..11 shift down to 0..10, and slots 11..15 take fixed constants. Any
     * other shape is only logged.
     */
    public void setMicMPI(double[] micMPIL, double[] micMPIR) {
        if (micMPIL == null || micMPIR == null || micMPIL.length != 16 || micMPIR.length != 16) {
            if (micMPIL != null && micMPIR != null && micMPIL.length == 12 && micMPIR.length == 12) {
                Log.d(LOG_TAG, "PelvifenTestFitting : [setMicMPI] \r\n" + " \t\t micMPIL = " + arrayToString(micMPIL)
                        + " \r\n" + " \t\t micMPIR = " + arrayToString(micMPIR));
                double[] NewmicMPIL = new double[16];
                // For example, micMPIL[1] lands in NewmicMPIL[0] and micMPIL[11] lands in
                // NewmicMPIL[10].
                for (int i = 1; i < 11 + 1; i++) {
                    NewmicMPIL[i - 1] = micMPIL[i];
                }
                NewmicMPIL[11] = 0;
                NewmicMPIL[12] = 6400.0;
                NewmicMPIL[13] = 0;
                NewmicMPIL[14] = 20480.0;
                NewmicMPIL[15] = 28160.0;

                tester.setMicMPI(NewmicMPIL, false);
                Log.d(LOG_TAG, "PelvifenTestFitting : [tester.setMicMPI] \r\n" + " \t\t micMPIL = " + arrayToString(NewmicMPIL));
                // reuses the left buffer so the fixed tail values carry over
                double[] NewmicMPIR = NewmicMPIL;
                for (int i = 1; i < 11 + 1; i++) {
                    NewmicMPIR[i - 1] = micMPIR[i];
                }
                tester.setMicMPI(NewmicMPIR, true);
                Log.d(LOG_TAG, "PelvifenTestFitting : [tester.setMicMPI] \r\n" + " \t\t micMPIR = " + arrayToString(NewmicMPIR));

            } else {
                Log.e(LOG_TAG, "PelvifenTestFitting : [setMicMPI] parameter error");
            }
        } else {
            Log.d(LOG_TAG, "PelvifenTestFitting : [setMicMPI] \r\n" + " \t\t micMPIL = " + arrayToString(micMPIL)
                    + " \r\n" + " \t\t micMPIR = " + arrayToString(micMPIR));

            tester.setMicMPI(micMPIL, false);
            tester.setMicMPI(micMPIR, true);
        }
    }

    /**
     * Only a pair of 12-element arrays reaches the engine; anything else is only logged.
     */
    public void setSpkMPO(double[] spkMPO_l, double[] spkMPO_r) {
        if(spkMPO_l != null && spkMPO_r != null && spkMPO_l.length == 12 && spkMPO_r.length == 12) {
            Log.d(LOG_TAG, "PelvifenTestFitting : [setSpkMPO] \r\n" + " \t\t spkMPOL = " + arrayToString(spkMPO_l)
                    + " \r\n" + " \t\t spkMPOR = " + arrayToString(spkMPO_r));
            tester.setMpo(spkMPO_l, spkMPO_r);
        } else {
            Log.e(LOG_TAG, "PelvifenTestFitting : [setSpkMPO] parameter error");
        }
    }

    /**
     * Stores the caller's arrays by reference; adjustDbSpl applies them only when both have four
     * entries.
     */
    public void setSpkAdjust(double[] spkAdjustL, double[] spkAdjustR) {
        if(spkAdjustL != null && spkAdjustR != null && spkAdjustL.length == 4 && spkAdjustR.length == 4) {
            spkAdjustLeft = spkAdjustL;
            spkAdjustRight = spkAdjustR;
        } else {
            Log.e(LOG_TAG, "PelvifenTestFitting : [setSpkAdjust] parameter error");
        }
    }

    /**
     * The bound is exclusive, so 90 itself is rejected, even though testMaxVal starts at MAX_SPL.
     */
    public void setTestMaxVal(int iTestMaxVal) {
        if(iTestMaxVal > 0 && iTestMaxVal < MAX_SPL) {
            Log.d(LOG_TAG, "PelvifenTestFitting : [setTestMaxVal] testMaxVal = " + iTestMaxVal);
            testMaxVal = iTestMaxVal;
        } else {
            Log.e(LOG_TAG, "PelvifenTestFitting : [setTestMaxVal] parameter error");
        }
    }

    /**
     * originalVolume is taken before adjustDbSpl, because adjustDbSpl may raise the stream volume
     * and stop must return to the user's level. requestAudioFocus runs before testing is set,
     * since it returns early once testing is true. The response always reports code 0.
     */
    public JSONObject startTestAudio(int freqHz, boolean isR, int level) {
        JSONObject response = new JSONObject();
        originalVolume = volumeObserver.getCurrentVolume();
        testLevel = level;
        testFreq = freqHz;
        testRight = isR;
        double adjustedLevel = adjustDbSpl(freqHz, level, isR);
        tester.startTestAudio(freqHz,isR?1:0, adjustedLevel, 0);
        requestAudioFocus();
        testing = true;
        volumeObserver.setListener(this);

        try {
            response.put("code", 0);
            response.put("message", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Same path as startTestAudio, but originalVolume is not re-read, so the restore value stays
     * the one taken at start; onVolumeChanged uses this to re-apply a playing tone. Always returns
     * true.
     */
    public boolean setTestConfig(int freqHz, boolean isR, int level) {
        if(!testing) {
            volumeObserver.setListener(this);
        }
        double adjustedLevel = adjustDbSpl(freqHz, level, isR);
        tester.setTestConfig(freqHz, isR?1:0, adjustedLevel);
        requestAudioFocus();
        testing = true;
        testLevel = level;
        testFreq = freqHz;
        testRight = isR;

        return true;
    }

    /**
     * True if any channel's hearing loss exceeds 20; false when hlData is null or every value is
     * 20 or below.
     */
    public boolean isHLOnOff() {
        if(hlData == null) {
            return false;
        }

        for(double ithHlVal: hlData) {
            if(ithHlVal > 20) {
                return true;
            }
        }

        return false;
    }

    public boolean isPlaying() {
        return tester.isTesting();
    }

    /**
     * Restores the saved volume, releases focus and clears testing, then blocks the caller for 200
     * ms.
     */
    public boolean stopTestAudio() {
        tester.stopTestAudio();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        abandonAudioFocus();
        testing = false;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Reads six DATA_LEN blocks in the order left/right for formats 0, 3 and 2. Each getWdrcConfig
     * call gets the previous block as input, starting from an all-zero block.
     */
    @Deprecated
    public byte[] getWdrcData() {
        byte[] buffer = new byte[6 * DATA_LEN];
        byte[] zeroWdrcData = new byte[DATA_LEN];

        // format 0 -- left
        byte[] WdrcL = tester.getWdrcConfig(zeroWdrcData, 0 , false);

        copyCharArray(0, DATA_LEN, WdrcL, buffer);

        // format 0 -- right
        byte[] WdrcR = tester.getWdrcConfig(WdrcL,0 , true);
        copyCharArray(1, DATA_LEN, WdrcR, buffer);

        // format 3 -- left
        byte[] WdrcLStandard = tester.getWdrcConfig(WdrcR,3 , false);

        copyCharArray(2, DATA_LEN, WdrcLStandard, buffer);

        // format 3 -- right
        byte[] WdrcRStandard = tester.getWdrcConfig(WdrcLStandard ,3, true);
        copyCharArray(3, DATA_LEN, WdrcRStandard, buffer);

        // format 2 -- left
        byte[] WdrcLSensMan = tester.getWdrcConfig(WdrcRStandard, 2, false);
        copyCharArray(4, DATA_LEN, WdrcLSensMan, buffer);

        // format 2 -- right
        byte[] WdrcRSensMan = tester.getWdrcConfig(WdrcLSensMan, 2, true);
        copyCharArray(5, DATA_LEN, WdrcRSensMan, buffer);

        return buffer;
    }

    /**
     * Two blocks for one format: left first from an all-zero input, then right from the left
     * result.
     */
    public byte[] getWdrcData(int wdrcFormat) {
        byte[] buffer = new byte[2 * DATA_LEN];
        byte[] zeroWdrcData = new byte[DATA_LEN];

        // left
        byte[] WdrcL = tester.getWdrcConfig(zeroWdrcData, wdrcFormat , false);
        copyCharArray(0, DATA_LEN, WdrcL, buffer);

        // right
        byte[] WdrcR = tester.getWdrcConfig(WdrcL,wdrcFormat , true);
        copyCharArray(1, DATA_LEN, WdrcR, buffer);

        return buffer;
    }

    /**
     * Worked example, right ear at 1000 Hz with level 60 and spkAdjustRight[1]=5: the corrected
     * level is 55, volumeFromDbSpl gives 9, and a stream at 6 is raised to 9. With max 15 the
     * offset is -15.5-(-37.0)=21.5, so 76.5 is returned. Frequencies other than the four listed
     * get no speaker correction. The stream volume is only ever raised here, never lowered.
     */
    private double adjustDbSpl(int freqHz, double dbSPL, boolean isR) {
        Log.d(LOG_TAG, "PelvifenTestFitting : [adjustSpkDBSPL] : dbSPL = " + dbSPL );
        double dbResult = dbSPL;
        int sysVolumeFix = 0;
        double sysDBVal = 0;

        if(spkAdjustLeft != null && spkAdjustRight != null && spkAdjustLeft.length == 4 && spkAdjustRight.length == 4) {
            if (isR) {
                if (freqHz == 500) {
                    dbResult = dbResult - spkAdjustRight[0];
                } else if (freqHz == 1000) {
                    dbResult = dbResult - spkAdjustRight[1];
                } else if (freqHz == 2000) {
                    dbResult = dbResult - spkAdjustRight[2];
                } else if (freqHz == 4000) {
                    dbResult = dbResult - spkAdjustRight[3];
                }
            } else {
                if (freqHz == 500) {
                    dbResult = dbResult - spkAdjustLeft[0];
                } else if (freqHz == 1000) {
                    dbResult = dbResult - spkAdjustLeft[1];
                } else if (freqHz == 2000) {
                    dbResult = dbResult - spkAdjustLeft[2];
                } else if (freqHz == 4000) {
                    dbResult = dbResult - spkAdjustLeft[3];
                }
            }
        }

        // The corrected level is clamped to 0..MAX_SPL.
        if(dbResult > MAX_SPL) {
            dbResult = MAX_SPL;
        } else if(dbResult < 0){
            dbResult = 0;
        }

        Log.d(LOG_TAG, "PelvifenTestFitting : [adjustSpkDBSPL] : adjDbSPL = " + dbResult);

        sysVolumeFix = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int targetSysVol = volumeFromDbSpl(dbResult);
        if(sysVolumeFix < targetSysVol) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetSysVol, AudioManager.FLAG_PLAY_SOUND);
            sysVolumeFix = targetSysVol;
        }

        // At stream volume 0, or above maxVolumeIdx, no volume offset is added.
        if(sysVolumeFix <= maxVolumeIdx && sysVolumeFix > 0) {
            if(maxVolumeIdx > 15) {
                maxVolumeIdx = 15;
            }
            if(sysVolumeFix > 15) {
                sysVolumeFix = 15;
            }
            sysDBVal = sysVolumeTable[maxVolumeIdx] - sysVolumeTable[sysVolumeFix];
            dbResult = dbResult + sysDBVal;

            Log.d(LOG_TAG, "PelvifenTestFitting : [adjustSpkDBSPL] : sysDBVal = " + dbResult + "  SysVolIndex = " + sysVolumeFix);
        }

        return dbResult;
    }

    /**
     * Returns the lowest stream index to use for a level, in 5 dB steps from 55 upward (72 gives
     * 12). Levels from 40 to 54.99 give 8, and anything lower gives 7.
     */
    private int volumeFromDbSpl(double dbSpl) {
        if (dbSpl >= 85) {
            return 15;
        } else if (dbSpl >= 80) {
            return 14;
        } else if (dbSpl >= 75) {
            return 13;
        } else if (dbSpl >= 70) {
            return 12;
        } else if (dbSpl >= 65) {
            return 11;
        } else if (dbSpl >= 60) {
            return 10;
        } else if (dbSpl >= 55) {
            return 9;
        } else if (dbSpl >= 40) {
            return 8;
        } else if (dbSpl >= 30) {
            return 7;
        } else if (dbSpl >= 20) {
            return 7;
        }
        return 7;
    }

    /**
     * Element-by-element copy, so later clamping leaves the caller's array untouched.
     */
    private int[] copyArray(int[] origArray) {
        int[] newArray = new int[origArray.length];
        for(int iCh = 0; iCh < origArray.length; ++iCh) {
            newArray[iCh] = origArray[iCh];
        }
        return newArray;
    }

    /**
     * Created once and reused across pause and resume.
     */
    private void initSoundMeter() {
        if (soundMeter == null) {
            soundMeter = new SoundMeter();
        }
    }

    private void clearState() {
    }

    /**
     * Each pass sleeps 200 ms. While measuring, an amplitude in (0, 1000000) is converted as
     * 20·log10, so 1000 gives 60 dB before the offset, and only positive results are posted. An
     * interrupt clears measuring but keeps the loop alive.
     */
    private void startNoiseThread() {
        noiseThread = new Thread(new Runnable () {
            @Override
            public void run() {
                while(running) {
                    try {
                        if (measuring) {
                            noiseLevel = soundMeter.getAmplitude();
                            if (noiseLevel > 0 && noiseLevel < 1000000) {
                                noiseDb = 20 * Math.log10(noiseLevel);
                                if (noiseDb > 0) {
                                    noiseDb += noiseOffset;
                                    AdjDbVal.adjustLevel(noiseDb);
                                    Message msg = Message.obtain();
                                    msg.obj = Math.round(AdjDbVal.current);
                                    // With meterInterval 3, samples 1-15 only count up and the
                                    // 16th judges the window. Samples that only count post what as
                                    // the default 0 from Message.obtain.
                                    if (intervalCount < meterInterval*1000 / 200) {
                                        intervalCount ++;
                                    } else {
                                        // The window's verdict uses the midpoint of its minimum
                                        // and maximum. Resetting minimum to 100 and maximum to 0
                                        // lets the next window start fresh.
                                        double intervalDb = (AdjDbVal.minimum + AdjDbVal.maximum) / 2;
                                        msg.what = intervalDb > noiseThreshold?1:0;
                                        AdjDbVal.maximum = 0;
                                        AdjDbVal.minimum = 100;
                                        intervalCount = 0;
                                    }

                                    if (noiseHandler != null){
                                        noiseHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        measuring = false;
                    }
                }
            }
        });
        noiseThread.start();
    }

    /**
     * The sampling thread is created only while noiseThread is null; a start or permission failure
     * is logged and not rethrown.
     */
    private void startNoiseRecording(File f) {
        try {
            soundMeter.setOutputFile(f);
            if (soundMeter.startRecording()) {
                if (noiseThread == null) {
                    startNoiseThread();
                }
            } else {
                Log.e(LOG_TAG, "PelvifenTestFitting : [startNoiseMeter] Unable to start recording");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "PelvifenTestFitting : [startNoiseMeter] Recorder is busy or permission to record is prohibited");
            e.printStackTrace();
        }
    }

    /**
     * measuring is set even when the file or recording fails. The first successful start launches
     * the sampling thread, and later starts resume it.
     */
    public void startNoiseMeter() {
        initSoundMeter();
        // The same temporary file name is used on every start.
        File mRecorderFile = FileUtil.createFile("sm_temp_audio.amr");
        if (mRecorderFile != null) {
            startNoiseRecording(mRecorderFile);
        } else {
            Log.e(LOG_TAG, "PelvifenTestFitting : [pauseNoiseMeter] Can not create file {" + "sm_temp_audio.amr" + "}");
        }
        measuring = true;
    }

    public void setNoiseThreshold(float threshold) {
        noiseThreshold = threshold;
    }

    /**
     * Seconds per window; the loop turns this into meterInterval*5 samples.
     */
    public void setMeterInterval(int meterInterval) {
        this.meterInterval = meterInterval;
    }

    /**
     * Stops sampling and recording. The loop keeps going, so startNoiseMeter can resume it.
     */
    public void pauseNoiseMeter() {
        if (soundMeter != null) {
            measuring = false;
            soundMeter.discard();
        }
    }

    /**
     * Rounded to whole dB, so 2.6 becomes 3.0.
     */
    public void setNoiseMeterOffset(double offset) {
        noiseOffset = Math.round(offset);
    }

    public void setNoiseMeterHandler(Handler h) {
        noiseHandler = h;
    }

    /**
     * hlTargets[i] is subtracted from both channel i and channel i+4, with a floor of zero. For
     * example, 50 against a target of 20 gives 30, and 15 gives 0. It uses the unclamped
     * audiometryData.
     */
    private void computeHlData() {
        for(int iCh = 0; iCh < 4; ++iCh) {
            hlData[iCh] = audiometryData[iCh] - hlTargets[iCh];
            if(hlData[iCh] < 0) {
                hlData[iCh] = 0;
            }
        }

        for(int iCh = 0; iCh < 4; ++iCh) {
            hlData[iCh + 4] = audiometryData[iCh + 4] - hlTargets[iCh];
            if(hlData[iCh + 4] < 0) {
                hlData[iCh + 4] = 0;
            }
        }
    }

    /**
     * Stores the reference only; it takes effect at the next setAudiometryData call.
     */
    public void setHlVal(double[] hlVal) {
        hlTargets = hlVal;
    }

    /**
     * Each value gets two decimals, and the trailing ", " is removed before the closing bracket.
     */
    private String arrayToString(double[] nums) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(double ith: nums) {
            sb.append(String.format("%.2f", ith));
            sb.append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append("]");
        return sb.toString();
    }

    private String intArrayToString(int[] nums) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(int ith: nums) {
            sb.append(ith);
            sb.append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Maps a nibble 0..15 to '0'..'9' or 'A'..'F'; any other value becomes a space.
     */
    private char hexDigit(byte b) {
        if (b >= 0 && b <= 9) {
            return (char)('0' + b);
        } else if (b >= 10 && b <= 15) {
            return (char)('A' + b - 10);
        } else {
            return ' ';
        }
    }

    /**
     * Two uppercase characters per byte; masking before the shift keeps both nibbles in 0..15, so
     * 0xA3 gives "A3".
     */
    public String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b: buffer) {
            byte b1 = (byte) ((b & 0xF0) >> 4);
            byte b2 = (byte) (b & 0x0F);
            sb.append(hexDigit(b1));
            sb.append(hexDigit(b2));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Writes src into block number index of length len in dst. If either array is too short, the
     * error is logged and the bytes already copied stay.
     */
    public void copyCharArray(int index, int len, byte[] src, byte[] dst) {
        try {
            for(int i = 0; i < len; ++i) {
                dst[index * len + i] = src[i];
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "PelvifenTestFitting : [copyCharArray] parameter error");
            e.printStackTrace();
        }
    }

    /**
     * When the volume really changes during a tone, the config is re-sent so adjustDbSpl
     * recomputes the level for the new stream volume. volumeIdx is updated in every case.
     */
    @Override
    public void onVolumeChanged(int volume) {
        if(volume != volumeIdx) {
            if(isPlaying()) {
                setTestConfig(testFreq, testRight, testLevel);
            }
        }
        volumeIdx = volume;
    }

    /**
     * Pairs with onPause to attach and detach the volume observer over the host's visible
     * lifetime.
     */
    public void onResume() {
        Log.d(LOG_TAG, "onResume volume:" + noiseLevel);
        volumeObserver.register();
    }

    public void onPause() {
        Log.d(LOG_TAG,"onPause volume:" + noiseLevel);
        volumeObserver.unregister();
    }

    public void onReset() {
    }

    /**
     * Clearing running ends the loop after its current sleep; the sound meter is released too.
     */
    public void onDestroy() {
        volumeObserver.unregister();
        if (noiseThread != null) {
            running = false;
            noiseThread = null;
        }
        if (soundMeter != null) {
            soundMeter.discard();
        }
    }

    /**
     * Set by requestAudioFocus and read by abandonAudioFocus to release the same request.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public AudioFocusRequest audioFocusRequest;

    /**
     * Uses the release call that matches the API level used in requestAudioFocus.
     */
    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            if (null != audioFocusListener) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
    }

    /**
     * Runs once per test session because the testing flag blocks repeats. On a duck the listener
     * stops the tone, pauses the meter, waits 200 ms and restores the saved volume, but keeps
     * testing set. A full loss does the same and also clears testing. A gain or a plain transient
     * loss does nothing.
     */
    public void requestAudioFocus() {
        if (testing) {
            return;
        }
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.d(LOG_TAG,
                        "PelvifenTestFitting : [OnAudioFocusChangeListener] : focusChange = " + focusChange + " currVolumeIdx = " + volumeIdx);
                switch (focusChange) {
                    //重新获得焦点
                    case AudioManager.AUDIOFOCUS_GAIN:
                        break;
                    //短暂性丢失焦点
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        break;
                    //短暂性丢失焦点（可降音），停止播放
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (tester.isTesting()) {
                            tester.stopTestAudio();
                        }
                        pauseNoiseMeter();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        break;
                    //失去焦点, 停止播放
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (tester.isTesting()) {
                            tester.stopTestAudio();
                        }
                        testing = false;
                        pauseNoiseMeter();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        break;
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks for exclusive transient focus with no delayed grant, so the request either
            // succeeds at once or not at all.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build())
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        }else {

            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
    }

}
