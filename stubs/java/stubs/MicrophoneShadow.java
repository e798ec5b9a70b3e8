/*
 * Stand-in for the microphone, which a test host can't have: a Robolectric shadow of MediaRecorder
 * whose getMaxAmplitude returns the largest absolute sample "heard" since the previous call (or since
 * start()), taken by the clock from the 16-bit PCM mono WAV file named by the system property
 * microphone.wav, looping at its end. With no file named, the microphone hears silence (0).
 */
package stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {
    private short[] samples = new short[0];
    private int sampleRate = 1;
    private long startedAt;
    private long heardUntil;

    @Override
    @Implementation
    protected void start() {
        super.start();
        String wav = System.getProperty("microphone.wav", "");
        if (!wav.isEmpty()) {
            readWav(wav);
        }
        startedAt = System.nanoTime();
        heardUntil = startedAt;
    }

    @Implementation
    protected int getMaxAmplitude() {
        long now = System.nanoTime();
        long from = sampleAt(heardUntil);
        long to = Math.min(sampleAt(now), from + samples.length);
        heardUntil = now;
        int max = 0;
        for (long i = from; i < to; i++) {
            max = Math.max(max, Math.abs(samples[(int) (i % samples.length)]));
        }
        return max;
    }

    private long sampleAt(long nanos) {
        return (nanos - startedAt) * sampleRate / 1_000_000_000L;
    }

    /** Walks the RIFF chunks: "fmt " gives the sample rate, "data" the samples. */
    private void readWav(String path) {
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            wav.position(12);
            while (wav.remaining() >= 8) {
                String id = new String(new byte[] {wav.get(), wav.get(), wav.get(), wav.get()}, "US-ASCII");
                int size = Math.min(wav.getInt(), wav.remaining());
                int body = wav.position();
                if (id.equals("fmt ")) {
                    sampleRate = wav.getInt(body + 4);
                } else if (id.equals("data")) {
                    samples = new short[size / 2];
                    wav.asShortBuffer().get(samples);
                }
                wav.position(Math.min(wav.limit(), body + size + (size & 1)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
