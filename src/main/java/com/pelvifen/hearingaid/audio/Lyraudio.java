/*
 * Implements TestAudio by passing fitting settings (sub-band gains, WDRC data, microphone and
 * speaker limits) to native methods and by driving one PlayTone thread for test tones. Java-side
 * copies of the gains, the MPO arrays and the current frequency are kept in public fields. A
 * non-null playTone means a tone is active. The first startTestAudio creates and starts the
 * thread, later calls and setTestConfig retune it, and stopTestAudio stops it so the next start
 * builds a fresh one.
 */
package com.pelvifen.hearingaid.audio;

import android.util.Log;

import com.pelvifen.hearingaid.audio.audiometry.PlayTone;

public class Lyraudio implements TestAudio{
    public static final String TAG = "Pelvifen";
    // 单例实例
    public static Lyraudio instance;

    // 获取单例实例
    public static Lyraudio getInstance() {
        // The first call creates the instance and every later call returns that same object.
        if (instance == null) {
            instance = new Lyraudio();
        }
        return instance;
    }

    // 当前配置的子带增益
    public int[] subBandGains = null;
    // 测试音播放线程
    public PlayTone playTone = null;

    // 子带增益值
    private native void setSubBandGain(int[] value);

    @Override
    public void setSubBandGains(int[] subBandGains) {
        // Keeps the caller's array itself, not a copy, before handing it to native code.
        this.subBandGains = subBandGains;
        this.setSubBandGain(subBandGains);
    }

    @Override
    public native byte[] getWdrcConfig(byte[] data, int format, boolean isRight);
    @Override
    public native void setMicMPI(double[] micMPI,boolean isRight);
    
    // 当前测试频率
    public int frequency = 0;
    @Override
    public void startTestAudio(int frequency, int channel,
                               double dbSPL, float volume) {
        Log.d(TAG,"Lyraudio : [startTestAudio]: freq="
                +frequency+" channel="+channel+" dBSpl:"+dbSPL+" playTone="+playTone);
        if (playTone == null) {
            playTone = new PlayTone();

            if (this.frequency != frequency) {
                this.frequency = frequency;
            }

            // A channel of 1 selects the right ear and any other value the left.
            double mpo = getBandMpo(frequency, channel==1);
            // The thread has not started yet, so it has no track and this only stores the side;
            // run() applies it once the track exists.
            playTone.setRightChannel(channel==1);
            playTone.setAmplitude(dbToAmplitude(dbSPL, mpo));
            playTone.setFrequency(frequency);
            playTone.start();

        } else {
            // A tone is already playing, so the running thread is retuned instead of being
            // replaced.
            setTestConfig(frequency, channel, dbSPL);
        }
    }

    @Override
    public void setTestConfig(int frequency,int channel, double dbSPL) {
        Log.d(TAG,"Lyraudio : [setTestConfig]: freq="
                +frequency+" channel="+channel+" dBSpl:"+dbSPL+" playTone="+playTone);
        if (playTone == null) {
            playTone = new PlayTone();
            playTone.start();
        }
        double mpo = getBandMpo(frequency, channel==1);
        playTone.setRightChannel(channel==1);
        playTone.setAmplitude(dbToAmplitude(dbSPL, mpo));
        
        if (this.frequency != frequency) {
            this.frequency = frequency;
        }

        // The thread reads frequency for each sample, so the change is heard from the next buffer
        // onward.
        playTone.setFrequency(frequency);
    }

    @Override
    public boolean isTesting() {
        return playTone!=null;
    }

    @Override
    public void stopTestAudio() {
        Log.d(TAG,"Lyraudio : [stopTestAudio]: playTone="+playTone);
        if (playTone != null) {
            // stopPlay only clears the loop flag and the thread releases its own track. Clearing
            // the reference makes isTesting false at once.
            playTone.stopPlay();
            playTone = null;
        }

    }

    @Override
    public native void processIndata(byte[] inData, int size);

    @Override
    public native int getAudiodBSPL();
    @Override
    public native void setAudioSPLOffset(int offset);

    @Override
    public native void setSpkMPO(double[] spkMPO, boolean isRight);

    @Override
    public void setMpo(double[] mpoLeft, double[] mpoRight) {
        this.mpoLeft =mpoLeft;
        this.mpoRight =mpoRight;
        // Each array is kept for getBandMpo and also sent to native code, left (false) first and
        // then right (true).
        setSpkMPO(mpoLeft,false);
        setSpkMPO(mpoRight,true);

    }

    public double[] mpoLeft = null;
    public double[] mpoRight = null;
    // 取测试频率对应子带的MPO值，未配置时默认110
    private double getBandMpo(int frequency, boolean isRight) {
        // The default of 110 holds unless both arrays are set. It also holds for any frequency
        // other than 500, 1000, 2000 or 4000. A 500 Hz tone reads index 9, so each array needs at
        // least ten entries.
        double mpoVal = 110.0d;
        if (mpoLeft != null && mpoRight != null) {
            if (isRight) {
                switch (frequency){
                    case 500:
                        mpoVal = mpoRight[9];
                        break;
                    case 1000:
                        mpoVal = mpoRight[0];
                        break;
                    case 2000:
                        mpoVal = mpoRight[2];
                        break;
                    case 4000:
                        mpoVal = mpoRight[4];
                        break;
                }
            } else {
                switch (frequency){
                    case 500:
                        mpoVal = mpoLeft[9];
                        break;
                    case 1000:
                        mpoVal = mpoLeft[0];
                        break;
                    case 2000:
                        mpoVal = mpoLeft[2];
                        break;
                    case 4000:
                        mpoVal = mpoLeft[4];
                        break;
                }
            }
        }
        return mpoVal;
    }

    // dB值转线性振幅值（mpo未参与计算）
    private double dbToAmplitude(double dBVal,double mpo){
        // Standard 20·log10 inverse, for example 60 dB gives 10^3 = 1000, the sample peak PlayTone
        // writes.
        double amplitude = Math.pow(10.0, dBVal / 20.0);
        Log.d(TAG,"Lyraudio : [dbToAmplitude]: dBVal = "+dBVal+" amplitude = "+amplitude);
        return  amplitude;
    }


    static {
        // Runs once when the class is initialised, so the library is loaded before any native
        // method here is called.
        System.loadLibrary("testFitting");
    }
}
