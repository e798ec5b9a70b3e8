/* Stand-in for the vendor's native "testFitting" library, which can't be had: the 7 native methods of
 * com.pelvifen.hearingaid.audio.Lyraudio, keeping what they are given and building a plain WDRC layout
 * from it. Not the vendor's fitting algorithm. */
#include <jni.h>
#include <math.h>
#include <string.h>

static int gains[8];          /* 0-3 left, 4-7 right */
static double spkMpo[2][12];  /* [0] left, [1] right */
static double micMpi[2][16];
static double inLevel;        /* 20*log10(RMS) of the last processIndata */
static int splOffset;

static void keep(JNIEnv *env, jdoubleArray src, double *dst, int max) {
    jsize n = (*env)->GetArrayLength(env, src);
    memset(dst, 0, max * sizeof(double));
    (*env)->GetDoubleArrayRegion(env, src, 0, n < max ? n : max, dst);
}

JNIEXPORT void JNICALL Java_com_pelvifen_hearingaid_audio_Lyraudio_setSubBandGain(
        JNIEnv *env, jobject self, jintArray value) {
    jsize n = (*env)->GetArrayLength(env, value);
    memset(gains, 0, sizeof(gains));
    (*env)->GetIntArrayRegion(env, value, 0, n < 8 ? n : 8, gains);
}

JNIEXPORT void JNICALL Java_com_pelvifen_hearingaid_audio_Lyraudio_setMicMPI(
        JNIEnv *env, jobject self, jdoubleArray micMPI, jboolean isRight) {
    keep(env, micMPI, micMpi[isRight ? 1 : 0], 16);
}

JNIEXPORT void JNICALL Java_com_pelvifen_hearingaid_audio_Lyraudio_setSpkMPO(
        JNIEnv *env, jobject self, jdoubleArray spkMPO, jboolean isRight) {
    keep(env, spkMPO, spkMpo[isRight ? 1 : 0], 12);
}

/* A copy of data whose half for that side holds: format, the 4 gains, the 12 speaker MPO values in
 * whole dB (1 byte each), then the 16 mic MPI values as 16-bit little-endian. */
JNIEXPORT jbyteArray JNICALL Java_com_pelvifen_hearingaid_audio_Lyraudio_getWdrcConfig(
        JNIEnv *env, jobject self, jbyteArray data, jint format, jboolean isRight) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyteArray result = (*env)->NewByteArray(env, len);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    int side = isRight ? 1 : 0;
    int pos = side ? len / 2 : 0;
    int i;

    (*env)->GetByteArrayRegion(env, data, 0, len, out);
    if (len / 2 >= 1 + 4 + 12 + 32) {
        out[pos++] = (jbyte) format;
        for (i = 0; i < 4; i++) {
            out[pos++] = (jbyte) gains[side * 4 + i];
        }
        for (i = 0; i < 12; i++) {
            out[pos++] = (jbyte) lround(spkMpo[side][i]);
        }
        for (i = 0; i < 16; i++) {
            long v = lround(micMpi[side][i]);
            out[pos++] = (jbyte) (v & 0xFF);
            out[pos++] = (jbyte) ((v >> 8) & 0xFF);
        }
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    return result;
}

JNIEXPORT void JNICALL Java_com_pelvifen_hearingaid_audio_Lyraudio_processIndata(
        JNIEnv *env, jobject self, jbyteArray inData, jint size) {
    jsize len = (*env)->GetArrayLength(env, inData);
    jbyte *in = (*env)->GetByteArrayElements(env, inData, NULL);
    int count = (size < len ? size : len) / 2;
    double sum = 0;
    int i;

    for (i = 0; i < count; i++) {
        short sample = (short) ((in[2 * i] & 0xFF) | ((in[2 * i + 1] & 0xFF) << 8));
        sum += (double) sample * sample;
    }
    (*env)->ReleaseByteArrayElements(env, inData, in, JNI_ABORT);
    inLevel = (count > 0 && sum > 0) ? 20 * log10(sqrt(sum / count)) : 0;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_hearingaid_audio_Lyraudio_getAudiodBSPL(
        JNIEnv *env, jobject self) {
    return (jint) lround(inLevel + splOffset);
}

JNIEXPORT void JNICALL Java_com_pelvifen_hearingaid_audio_Lyraudio_setAudioSPLOffset(
        JNIEnv *env, jobject self, jint offset) {
    splOffset = offset;
}
