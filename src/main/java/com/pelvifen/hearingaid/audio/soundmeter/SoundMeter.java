/*
 * Records the microphone to an AMR-NB 3GPP file with MediaRecorder and exposes the peak amplitude
 * for level metering. outputFile must be set before startRecording, which returns false otherwise.
 * Together, recorder and recording describe the state: stopRecording stops only an active
 * recording but always releases and clears the recorder. discard also deletes the file.
 */
package com.pelvifen.hearingaid.audio.soundmeter;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class SoundMeter {

    public MediaRecorder recorder ;
    public File outputFile;
    public boolean recording = false;// 是否正在录音

    public  float getAmplitude() {
        if(null != recorder) {
            try {
                // MediaRecorder reports the largest amplitude since the previous call, so each
                // poll covers the interval since the last one.
                return recorder.getMaxAmplitude();

            } catch (IllegalArgumentException e){
                e.printStackTrace();
                return  0;
            }
        }else {
            // A fixed value of 5 is returned when no recorder exists.
            return 5;
        }
    }


    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public boolean  startRecording() {

        if(outputFile == null) {
            return false;
        }

        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile.getAbsolutePath());


            recorder.prepare();
            recorder.start();
            recording = true;
            return true;
        } catch (IOException e) {
            // An IOException comes from prepare, so the recorder is reset and released here.
            recorder.reset();
            recorder.release();
            recorder = null;

            recording = false;
            e.printStackTrace();

        } catch (IllegalStateException e) {
            // recording is still false here, so stopRecording skips stop() and only releases and
            // clears the recorder.
            stopRecording();
            e.printStackTrace();

            recording = false;
        }



        return false;
    }


    public void stopRecording() {
        if (recorder != null) {
            // stop() runs only while recording; release() runs even when stop() throws.
            if(recording) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            recorder.release();
            recorder = null;
            recording = false;
        }
    }



    public void discard() {
        // Stops first so the recorder lets go of the file before it is deleted.
        stopRecording();
        if (outputFile != null) {
            outputFile.delete();
            outputFile = null;
        }
    }



}
