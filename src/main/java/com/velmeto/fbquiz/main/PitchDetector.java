/*
 * Captures mono 16-bit microphone audio on its own thread and turns loud-enough buffers into pitch
 * estimates for a listener. initRecorder must run before run(), which returns at once if no
 * recorder reached STATE_INITIALIZED. run reads 8192-sample buffers and skips quiet ones by mean
 * absolute amplitude. It estimates pitch by average magnitude difference over candidate lags and
 * reports only when two consecutive estimates lie within 5 Hz. stopRecording, called from another
 * thread, sets the volatile stopped flag that ends the loop and releases the recorder.
 */
package com.velmeto.fbquiz.main;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import model.NotePosition;

class PitchDetector implements Runnable {
    /**
     * Tried in this order; the first rate whose minimum buffer size is valid and whose recorder
     * reaches STATE_INITIALIZED is kept, and earlier unusable recorders are released.
     */
    private static final int[] SAMPLE_RATES = new int[]{44100, 22050, 16000, 11025, 8000};

    /**
     * Holds the last estimate whether or not it was reported, so the 5 Hz stability check compares
     * consecutive loud buffers.
     */
    private float lastPitch = 0;
    /**
     * Starts true so isStopped reports true before the first run; run sets it false once recording
     * starts.
     */
    private volatile boolean stopped = true;
    private AudioRecord recorder;
    private volatile PitchListener listener;

    public boolean isStopped() {
        return stopped;
    }

    public void initRecorder() {
        for (int rate : SAMPLE_RATES) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (bufferSize != AudioRecord.ERROR_BAD_VALUE &&
                    bufferSize != AudioRecord.ERROR) {
                if (recorder != null) recorder.release();
                // The buffer is at least 16384 bytes, or four times the minimum; a 3584-byte
                // minimum gives max(16384, 14336) = 16384.
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(4096 * 4, bufferSize * 4));
            }
            if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                break;
            }
        }
        if (recorder != null) recorder.getState();
    }

    public void setListener(PitchListener listener) {
        this.listener = listener;
    }

    public void stopRecording() {
        if (stopped)
            return;

        stopped = true;
        recorder.stop();
        recorder.release();
        listener = null;
    }

    /**
     * Mean absolute sample value over the first size samples; callers must pass size > 0, as run
     * does, to avoid dividing by zero.
     */
    private double averageAmplitude(short[] buffer, int size) {
        double energy = 0;
        for (int i = 0; i < size; i += 1)
            energy += Math.abs(buffer[i]);
        energy /= size;
        return energy;
    }

    /**
     * For each lag from sampleRate/highFreq to sampleRate/lowFreq, sums |buffer[i-lag] -
     * buffer[i]| over the first windowSize samples, clamping negative indices to 0; the smallest
     * sum marks the period. At 44100 Hz a 110 Hz tone has a period near 401 samples, giving about
     * 44100 / 401 ≈ 110 Hz.
     */
    private float estimatePitch(short[] buffer, int windowSize, int readSize, float sampleRate, float lowFreq, float highFreq) {

        // Average magnitude difference over the candidate lags
        int top = Math.round(sampleRate / lowFreq);
        // Sized top + 2 so that sums[minOffset + 1] stays in range at the largest lag.
        int[] sums = new int[2 + top];
        int bottom = (int) (sampleRate / highFreq);
        int minSum = Integer.MAX_VALUE;
        int minOffset = 0;
        for (int offset = bottom; offset <= sampleRate / lowFreq; offset += 1) {
            int sum = 0;
            for (int i = 0; i < windowSize; i += 1) {
                int refIndex = i - offset < 0 ? 0 : i - offset;
                int left = refIndex < 0 ? buffer[refIndex + readSize] : buffer[refIndex];
                sum += Math.abs(left - buffer[i]);
            }
            sums[offset] = sum;
            if (sum < minSum) {
                minSum = sum;
                minOffset = offset;
            }
        }

        // Parabolic interpolation around the best lag, when both neighbouring sums were filled
        float shift = minOffset <= bottom || minOffset + 1 > sampleRate / lowFreq ? 0 : (float) (sums[minOffset + 1] - sums[minOffset - 1]) / (float) (2.0 * ((2 * sums[minOffset]) - sums[minOffset + 1] - sums[minOffset - 1]));
        return sampleRate / (minOffset + shift);
    }

    @Override
    public void run() {
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        stopped = false;
        recorder.startRecording();
        int sampleRate = recorder.getSampleRate();
        // Amplitude threshold in raw sample units; quieter buffers are skipped and leave lastPitch
        // unchanged.
        int minEnergy = 50;
        int BUFFER_SIZE = 8192;
        short[] buffer = new short[BUFFER_SIZE];
        while (true) {
            int size = recorder.read(buffer, 0, BUFFER_SIZE);
            if (size > 0) {
                double energy = averageAmplitude(buffer, size);
                if (energy >= minEnergy) {
                    // Compares a quarter of the read samples, 2048 of 8192, and searches from 30
                    // Hz up to 200 Hz above the last NotePosition frequency.
                    float freq = estimatePitch(buffer, size / 4, size, sampleRate, 30, 200 + NotePosition.frequencies[NotePosition.frequencies.length - 1]);
                    // Read once into a local because stopRecording may clear the field from
                    // another thread between the null check and the call.
                    PitchListener listener = this.listener;
                    if (listener != null) {
                        // Stability filter: 110.0 then 112.3 reports 112.3; 110 then 220 reports
                        // nothing, but 220 becomes lastPitch so a following 221 is reported.
                        if (Math.abs(freq - lastPitch) <= 5f) {
                            listener.onPitch(freq, energy);
                        }
                    }
                    lastPitch = freq;
                }
            }
            // Checked after each read, so the loop ends only once the current read returns.
            if (stopped) {
                break;
            }
        }
    }

    public interface PitchListener {
        void onPitch(float freq, double energy);
    }

}
