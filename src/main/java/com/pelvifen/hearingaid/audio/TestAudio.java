/*
 * Contract for hearing-aid fitting audio, with per-ear settings chosen by isRight, input
 * processing and level reading. The test-tone methods form one session: start the tone, change it
 * with setTestConfig, check it with isTesting and end it with stopTestAudio.
 */
package com.pelvifen.hearingaid.audio;

public interface TestAudio {
    // 配置左右扬声器的MPO
    void setMpo(double[] mpoLeft, double[] mpoRight);
    // 处理输入音频数据
    void processIndata(byte[] inData, int size);
    // 获取当前dB SPL
    int getAudiodBSPL();
    // 设置dB SPL偏移
    void setAudioSPLOffset(int offset);


    // 开始测试音
    void startTestAudio(int freq, int channel, double dbSPL, float volume);
    // 设置测试音配置参数
    void setTestConfig(int freq,int channel, double dbSPL);
    // 返回是否正在播放测听声音
    boolean isTesting();
    // 停止测试音
    void stopTestAudio();
    // 设置子带增益
    void setSubBandGains(int[] subBandGains);
    // 新配置WDRC的参数
    byte[] getWdrcConfig(byte[] wdrcConfig, int format,boolean isRight);
    // 配置MIC的最大峰峰值
    void setMicMPI(double[] micMPI,boolean isRight);
    // 配置扬声器的最大输出
    void setSpkMPO(double[] spkMPO,boolean isRight);

}
