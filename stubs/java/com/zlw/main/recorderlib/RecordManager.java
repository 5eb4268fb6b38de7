// Stand-in for RecordManager (com.zlw.main.recorderlib), which can't be had here (not served on Maven Central).
package com.zlw.main.recorderlib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records from the microphone with AudioRecord into a file in the record folder: PCM as raw
 * samples, WAV with a RIFF header. No MP3 encoder can be had here, so MP3 is written as WAV
 * (with the .wav extension, so the file says what it holds).
 */
public class RecordManager {
    private static final String TAG = "RecordManager";
    private static final RecordManager INSTANCE = new RecordManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecordConfig config = new RecordConfig();
    private RecordResultListener resultListener;
    private boolean showLog;
    private volatile boolean recording;

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application, boolean showLog) {
        this.showLog = showLog;
        if (config.getRecordDir() == null) {
            config.setRecordDir(application.getCacheDir().getAbsolutePath());
        }
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        config.setFormat(format);
    }

    public RecordConfig getRecordConfig() {
        return config;
    }

    public void changeRecordConfig(RecordConfig recordConfig) {
        config = recordConfig;
    }

    public void changeRecordDir(String recordDir) {
        config.setRecordDir(recordDir);
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        if (recording) return;
        final RecordConfig cfg = config;
        final boolean wav = cfg.getFormat() != RecordConfig.RecordFormat.PCM;
        final File file = new File(cfg.getRecordDir(), String.format(Locale.US, "record_%s%s",
                new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS", Locale.US).format(new Date()),
                wav ? RecordConfig.RecordFormat.WAV.getExtension() : RecordConfig.RecordFormat.PCM.getExtension()));
        int encoding = cfg.getEncodingConfig();
        int bufferSize = AudioRecord.getMinBufferSize(cfg.getSampleRate(), cfg.getChannelConfig(), encoding);
        if (bufferSize <= 0 && encoding != AudioFormat.ENCODING_PCM_16BIT) {
            // Many devices take 16-bit samples only; the WAV header tells which were written.
            encoding = AudioFormat.ENCODING_PCM_16BIT;
            bufferSize = AudioRecord.getMinBufferSize(cfg.getSampleRate(), cfg.getChannelConfig(), encoding);
        }
        // Failures here are only logged and the recording is dropped. The library's RecordManager
        // also reports errors through a state listener, which this stub does not offer, and no
        // result reaches the RecordResultListener.
        if (bufferSize <= 0) {
            Log.e(TAG, "recording settings not supported: " + bufferSize);
            return;
        }
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, cfg.getSampleRate(),
                    cfg.getChannelConfig(), encoding, bufferSize);
        } catch (RuntimeException e) {
            Log.e(TAG, "no recorder", e);
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "recorder not initialized");
            audioRecord.release();
            return;
        }
        recording = true;
        final byte[] buffer = new byte[bufferSize];
        final int bits = encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        // The library drives recording through an Android Service that it starts; here a plain
        // background thread does all of it.
        new Thread(() -> record(audioRecord, buffer, file, cfg, bits, wav), "RecordManager").start();
    }

    public synchronized void stop() {
        recording = false;
    }

    private void record(AudioRecord audioRecord, byte[] buffer, File file, RecordConfig cfg, int bits, boolean wav) {
        long dataBytes = 0;
        int bytesPerSecond = cfg.getSampleRate() * cfg.getChannelCount() * bits / 8;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                if (wav) out.write(new byte[44]); // header is filled in at the end
                audioRecord.startRecording();
                long startedAt = SystemClock.elapsedRealtime();
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        Log.e(TAG, "read failed: " + read);
                        break;
                    }
                    out.write(buffer, 0, read);
                    dataBytes += read;
                    // Keeps to real time where read does not wait for the microphone.
                    long ahead = dataBytes * 1000 / bytesPerSecond - (SystemClock.elapsedRealtime() - startedAt);
                    if (ahead > 0) Thread.sleep(ahead);
                }
            }
            if (wav) writeWavHeader(file, dataBytes, cfg.getSampleRate(), cfg.getChannelCount(), bits);
        } catch (IOException | InterruptedException | IllegalStateException e) {
            Log.e(TAG, "recording failed", e);
            recording = false;
            return;
        } finally {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
                // it never started
            }
            audioRecord.release();
        }
        if (showLog) Log.d(TAG, "recorded " + file + " (" + dataBytes + " bytes of samples)");
        mainHandler.post(() -> {
            if (resultListener != null) resultListener.onResult(file);
        });
    }

    private static void writeWavHeader(File file, long dataBytes, int sampleRate, int channels, int bits) throws IOException {
        int byteRate = sampleRate * channels * bits / 8;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(0);
            raf.writeBytes("RIFF");
            raf.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
            raf.writeBytes("WAVEfmt ");
            raf.writeInt(Integer.reverseBytes(16));
            raf.writeShort(Short.reverseBytes((short) 1)); // PCM
            raf.writeShort(Short.reverseBytes((short) channels));
            raf.writeInt(Integer.reverseBytes(sampleRate));
            raf.writeInt(Integer.reverseBytes(byteRate));
            raf.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
            raf.writeShort(Short.reverseBytes((short) bits));
            raf.writeBytes("data");
            raf.writeInt(Integer.reverseBytes((int) dataBytes));
        }
    }
}
