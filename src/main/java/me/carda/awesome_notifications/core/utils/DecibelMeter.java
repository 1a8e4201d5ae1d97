/*
 * Measures microphone loudness on a background thread and reports it to a listener on the main
 * thread. The thread opens a 44.1 kHz mono 16-bit AudioRecord and enables echo cancelling and
 * noise suppression where available. It then loops: read a buffer, average the absolute samples,
 * convert the average to decibels, post the result, and sleep about 100 ms. The volatile thread
 * field is the stop signal shared by start, stop and the loop.
 */
package me.carda.awesome_notifications.core.utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

public class DecibelMeter {

    private volatile Thread thread;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 44100;
    private DecibelListener decibelListener;

    public interface DecibelListener {
        void onDecibelChange(double decibel);
    }

    public DecibelMeter(DecibelListener listener) {
        this.decibelListener = listener;
    }

    public void start() {
        // A second start while a thread exists does nothing; after stop, a fresh thread is
        // created.
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                int bufLength = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
                AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig, audioEncoding, bufLength);

                int audioSessionId = record.getAudioSessionId();
                if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler echoCanceler = AcousticEchoCanceler.create(audioSessionId);
                    if (echoCanceler != null) {
                        echoCanceler.setEnabled(true);
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioSessionId);
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                    }
                }

                // If the recorder failed to initialize, it is released and the thread ends without
                // reading. The thread field stays set, so start does nothing until stop is called.
                if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    record.release();
                    Thread.currentThread().interrupt();
                    return;
                }
                Log.i(DecibelMeter.class.getSimpleName(), "Started.");
                byte[] audioBuffer = new byte[bufLength];

                record.startRecording();
                while (thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                    int read = record.read(audioBuffer, 0, audioBuffer.length);
                    // Zero or negative read results, which are error codes, are skipped without a
                    // report.
                    if (read > 0) {
                        double amplitude = calculateAmplitude(audioBuffer, read);
                        double decibel = calculateDecibel(amplitude);
                        notifyDecibelChange(decibel);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // When sleep is interrupted the interrupt flag is cleared, so leaving
                            // the loop relies on stop having cleared the thread field.
                            e.printStackTrace();
                        }
                    }
                }

                record.stop();
                record.release();
            }
        }, DecibelMeter.class.getName());
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private double calculateAmplitude(byte[] data, int length) {
        double sum = 0;
        for (int i = 0; i < length; i += 2) {
            // Little-endian 16-bit sample: the low byte is masked to 0..255 and the high byte
            // keeps its sign. Bytes 0x10,0x00 give 16, and 0xF0,0xFF give -16.
            int sample = (data[i] & 0xff) | (data[i + 1] << 8);
            sum += Math.abs(sample);
        }
        return sum / (length / 2);
    }

    private double calculateDecibel(double amplitude) {
        // Decibels relative to a sample value of 1, not a calibrated sound level. Amplitude 1000
        // gives 60 and full scale 32768 gives about 90.3. Silence gives log10(0) = -Infinity,
        // which is clamped to 0 like any value under 1.
        double decibel = 20 * Math.log10(amplitude);
        return decibel < 0 ? 0 : decibel;
    }

    private void notifyDecibelChange(final double decibel) {
        if (decibelListener != null) {
            // Each reading posts its own task to the main looper, so the listener runs on the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decibelListener.onDecibelChange(decibel);
                }
            });
        }
    }

    private void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

}
