/*
 * Samples are streamed to path + ".pcm" while recording, because the WAV header needs the total
 * data size, which is known only at finish. finish closes that stream, writes a 44-byte header for
 * 16-bit mono at sampleRate, and copies the samples after it. pcm doubles as the state: null means
 * there is no open stream, because there was no path, the open failed, a write failed or finish
 * already ran, and addPcmData and finish then return at once. Every method is synchronized, so
 * capture and finish cannot interleave.
 */
package com.example.zhongjihao.mp3codecandroid;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 16-bit mono PCM to a WAV file: the samples go to a temporary file beside it, finish
 * writes the WAV (header and samples), delete removes the temporary file.
 */
public class WavFileWriter {
    private final File wavFile;
    private final File pcmFile;
    private final int sampleRate;
    private OutputStream pcm;

    public WavFileWriter(String path, int sampleRate) {
        this.sampleRate = sampleRate;
        // A null or empty path leaves both files null, and nothing is ever written.
        wavFile = path == null || path.isEmpty() ? null : new File(path);
        pcmFile = wavFile == null ? null : new File(path + ".pcm");
        if (pcmFile != null) {
            try {
                pcm = new BufferedOutputStream(new FileOutputStream(pcmFile));
            } catch (IOException e) {
                pcm = null;
            }
        }
    }

    public synchronized void addPcmData(short[] data, int size) {
        if (pcm == null) return;
        try {
            for (int i = 0; i < size; i++) {
                // write keeps only the low 8 bits, so each sample goes out low byte first, as WAV
                // expects.
                pcm.write(data[i]);
                pcm.write(data[i] >> 8);
            }
        } catch (IOException e) {
            pcm = null;
        }
    }

    public synchronized void finish() {
        if (pcm == null) return;
        try {
            pcm.close();
            pcm = null;
            // For 10 s at 16000 Hz this is 320000 bytes, so the RIFF size below is 320036, the
            // byte rate 32000 and the block align 2.
            int dataSize = (int) pcmFile.length();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                    .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(dataSize);
            try (OutputStream wav = new FileOutputStream(wavFile); InputStream in = new FileInputStream(pcmFile)) {
                wav.write(header.array());
                in.transferTo(wav);
            }
        } catch (IOException e) {
            // A failure here can leave a partly written WAV file.
            pcm = null;
        }
    }

    public synchronized void delete() {
        if (pcmFile != null) {
            pcmFile.delete();
        }
    }
}
