/*
 * Encodes raw PCM chunks to AAC with an Android MediaCodec and writes each encoded frame to a file
 * behind a 7-byte ADTS header. init must run first: it picks the ADTS rate index, configures and
 * starts the encoder, and opens the file. Each append call queues one chunk, then drains the
 * output buffers that are ready, framing each through addADTStoPacket with the stored channel
 * count and rate index. close releases the codec and closes the streams.
 */
package com.solratix.transcriptsplugin_audiotool.librarie;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoders {
    static String TAG = "audioEncoder";
    private MediaCodec audioEncoder;
    MediaCodec.BufferInfo bufferInfo;
    private FileOutputStream fileOutputStream;
    private DataOutputStream bufferedOutputStream;
    private MediaFormat mediaFormat;
    private String fileName;
    private int bitRate;
    private int sampleRate;
    private int channelCount;
    private int aacFreIndex = 0x4;
    private File file;

    public void init(String fileName, int bitRate, int sampleRate, int channelCount) {
        this.fileName = fileName;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;

        // Each ADTS rate from 96000 to 8000 Hz has its own index (0 to 11); any other rate
        // returns 4, the 44100 index.
        aacFreIndex = getSamplingFrequencyIndex(sampleRate);

        mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
            sampleRate, channelCount);

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Asks for input buffers of 640 * 1000 / 2 = 320000 bytes; append puts a whole chunk into
        // one buffer, and put throws BufferOverflowException if the chunk is larger than the
        // buffer the codec provides.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 1000 / 2);

        try {
            // The parent directory is the text before the last separator, e.g. /a/b/out.aac gives
            // /a/b, and it is created when missing.
            int end = fileName.lastIndexOf(File.separator);
            String dirPathTemp = fileName.substring(0, end);
            Log.e(TAG, "文件目录 " + dirPathTemp);
            File  file = new File(dirPathTemp);
            if(!file.exists())
            file.mkdirs();

            file = new File(fileName);
            // An existing file is opened in append mode, so frames from a later session follow the
            // earlier ones.
            boolean isAppend=true;

            if (!file.exists()){
                file.createNewFile();
                isAppend=false;
            }

            fileOutputStream = new FileOutputStream(file,isAppend);

            this.bufferedOutputStream = new DataOutputStream(fileOutputStream);

            audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

          audioEncoder.configure(mediaFormat,null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

          audioEncoder.start();

            bufferInfo = new MediaCodec.BufferInfo();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "初始化解码器失败");
            return;
        }

    }
    /**
     * MediaCodec timeouts are in microseconds, so this is 100 ms.
     */
    long timeUs=100000;

    public  void append(byte[] bytes)
    {
        // If no input buffer frees up within timeUs, this chunk is not queued; presentation time
        // and flags are both 0.
        int index = audioEncoder.dequeueInputBuffer(timeUs);
        if (index >= 0) {
            ByteBuffer buffer = audioEncoder.getInputBuffer(index);
            buffer.clear();
            buffer.put(bytes);
            buffer.limit(bytes.length);
            audioEncoder.queueInputBuffer(index, 0, bytes.length, 0, 0);

        }

        // Only this first wait uses timeUs; later ones use 0, so the loop ends as soon as nothing
        // is ready, and negative status codes also end it.
        index = audioEncoder.dequeueOutputBuffer(bufferInfo, timeUs);

        while (index >= 0) {
            int bufferSize = bufferInfo.size;
            // Output buffers of exactly 2 bytes are released without being written.
            if (bufferSize != 2) {
                // Payload plus header, e.g. a 300-byte frame gives 307, which the header stores as
                // the frame length.
                int protectSize = bufferSize + 7;
                ByteBuffer buffer = audioEncoder.getOutputBuffer(index);
                buffer.position(bufferInfo.offset);
                buffer.limit(bufferInfo.offset + bufferInfo.size);
                byte[] outData = new byte[protectSize];
                addADTStoPacket(outData, protectSize);
                buffer.get(outData, 7, bufferInfo.size);
                buffer.position(bufferInfo.offset);
                try {
                    bufferedOutputStream.write(outData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            audioEncoder.releaseOutputBuffer(index, false);
            index = audioEncoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    // 写入 7 字节 ADTS 头
    private void addADTStoPacket(byte[] packet, int packetLen) {
        // AACObjectLC is 2, so the profile field holds 1. For 307 bytes at 16000 Hz (index 8),
        // mono: byte 2 = 0x40 + 0x20 + 0 = 0x60, byte 3 = 0x40, byte 4 = 307 >> 3 = 38, byte 5 =
        // (3 << 5) + 0x1F = 0x7F.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int chanCfg = channelCount;
        // 0xFF 0xF1 is the 12-bit sync word, then MPEG-4 ID, layer 0 and protection absent, so no
        // CRC follows.
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((profile - 1) << 6) + (aacFreIndex << 2) + (chanCfg >> 2));
        // The 13-bit frame length is split: top 2 bits here, 8 in byte 4, low 3 in byte 5; the
        // other bits set buffer fullness to all ones and the frame count field to zero.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    public void close() {

        if(audioEncoder!=null) {
            audioEncoder.flush();
            audioEncoder.release();
        }
        try {
            this.bufferedOutputStream.flush();
            this.bufferedOutputStream.close();
            fileOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private int getSamplingFrequencyIndex(int sampleRate) {
        switch (sampleRate) {
            case 96000:

                return 0x0;
            case 88200:

                return 0x1;
            case 64000:

                return 0x2;
            case 48000:
                return 0x3;

            case 44100:
                return 0x4;

            case 32000:

                return 0x5;
            case 24000:

                return 0x6;
            case 22050:

                return 0x7;
            case 16000:
                return 0x8;

            case 12000:

                return 0x9;
            case 11025:

                return 0xA;
            case 8000:

                return 0xB;

            default:

                break;
        }

        return 4;
    }
}
