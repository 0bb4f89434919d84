/*
 * Turns a sequence of bitmaps into an MP4 with an optional audio track. Each encodeFrame call
 * converts a bitmap to YUV and queues it with a timestamp derived from the frame count. It then
 * drains whatever output is ready into the muxer. The muxer starts on the encoder's first output
 * format, and the audio track is added at that point too, because every track must be added before
 * start. finish must come once after the last frame; release can also be called on its own, and
 * more than once.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the drawn card frames to H.264 (MediaCodec, buffer input in YUV 4:2:0) and muxes them
 * into an MP4 (MediaMuxer) together with the tune as an AAC track (TuneAudioTrack); a tune that
 * cannot be read leaves the video silent.
 */
final class CardVideoEncoder {
    private static final String VIDEO_MIME = "video/avc";
    /**
     * Wait per dequeue call in microseconds (10 ms); together with MAX_TRIES this bounds any wait
     * for the encoder to about 5 s.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_TRIES = 500;

    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final int width;
    private final int height;
    private final int frameRate;
    private final boolean semiPlanar;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final TuneAudioTrack tune;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean released;
    private long frameCount;

    CardVideoEncoder(Context context, File output, int width, int height, int frameRate, long durationUs, Uri audio) throws IOException {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        codec = MediaCodec.createEncoderByType(VIDEO_MIME);
        int colorFormat = chooseColorFormat(codec);
        // Every chosen format other than I420 planar gets the interleaved NV12 layout in toYuv.
        semiPlanar = colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Four bits per pixel with a floor of 500000: 720 by 1280 gives 3686400 bit/s, while 200
        // by 200 gets the floor.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(width * height * 4, 500000));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // May be null, in which case no audio track is added.
        tune = TuneAudioTrack.prepare(context, audio, durationUs);
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    private static int chooseColorFormat(MediaCodec codec) {
        try {
            // Takes the first of NV12, I420 and flexible that the encoder lists, in that order of
            // preference.
            int[] formats = codec.getCodecInfo().getCapabilitiesForType(VIDEO_MIME).colorFormats;
            int[] preferred = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible};
            for (int wanted : preferred) {
                for (int format : formats) {
                    if (format == wanted) {
                        return wanted;
                    }
                }
            }
        } catch (Exception e) {
            // no codec information (e.g. a host stand-in): NV12 is the common layout
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /** Encodes one frame; frames are spaced 1/frameRate s apart. */
    void encodeFrame(Bitmap frame) {
        // Converted before taking an input buffer, so no buffer is held during the conversion.
        byte[] yuv = toYuv(frame);
        int index = dequeueInput();
        ByteBuffer input = codec.getInputBuffer(index);
        if (input == null) {
            throw new IllegalStateException("no input buffer");
        }
        // clear resets position and limit, so the frame is written from the start of the buffer.
        input.clear();
        if (input.remaining() < yuv.length) {
            throw new IllegalStateException("input buffer too small: " + input.remaining() + " < " + yuv.length);
        }
        input.put(yuv);
        // Timestamps are in microseconds from the frame count: frame 45 at 30 fps gets 1500000.
        codec.queueInputBuffer(index, 0, yuv.length, frameCount * 1000000L / frameRate, 0);
        frameCount++;
        drain(false);
    }

    /** Ends the stream, adds the audio and closes the MP4. */
    void finish() {
        // The end-of-stream buffer is empty and stamped just after the last frame.
        int index = dequeueInput();
        codec.queueInputBuffer(index, 0, 0, frameCount * 1000000L / frameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        // The muxer starts only once the encoder has produced output; when this throws, release is
        // left to the caller.
        if (!muxerStarted) {
            throw new IllegalStateException("no frames encoded");
        }
        // Audio goes in after all video samples, while the muxer is still started.
        writeAudio();
        muxer.stop();
        release();
    }

    private int dequeueInput() {
        // Between tries, output is drained so the encoder can free input buffers; without this, a
        // full encoder would never take input.
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                return index;
            }
            drain(false);
        }
        throw new IllegalStateException("encoder takes no input");
    }

    /**
     * With untilEnd false, returns as soon as no output is ready; with it true, keeps waiting for
     * the end-of-stream buffer and gives up after MAX_TRIES empty polls.
     */
    private void drain(boolean untilEnd) {
        int idle = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) {
                    return;
                }
                if (++idle > MAX_TRIES) {
                    throw new IllegalStateException("encoder did not end the stream");
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec config (SPS/PPS) travels in the output format, not as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // A zero size skips the write, but the buffer is still released below.
                    info.size = 0;
                }
                if (info.size > 0 && data != null) {
                    if (!muxerStarted) {
                        // Covers an encoder that delivers data without first announcing a format
                        // change.
                        startMuxer(codec.getOutputFormat());
                    }
                    // Limits the buffer to this sample's bytes before handing it to the muxer.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(videoTrack, data, info);
                }
                // Every output buffer goes back to the codec, or the codec runs out of output
                // buffers.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxer(MediaFormat videoFormat) {
        // Reached both on a format change and before the first sample, but the muxer can only be
        // started once.
        if (muxerStarted) {
            return;
        }
        videoTrack = muxer.addTrack(videoFormat);
        if (tune != null) {
            try {
                audioTrack = muxer.addTrack(tune.format);
            } catch (Exception e) {
                // The container does not take this audio format: the video stays silent.
                e.printStackTrace();
                audioTrack = -1;
            }
        }
        muxer.start();
        muxerStarted = true;
    }

    /** Writes the tune's samples (prepared for the length of the video). */
    private void writeAudio() {
        if (audioTrack < 0) {
            return;
        }
        // samples and infos are parallel lists, with one entry per audio sample.
        for (int i = 0; i < tune.samples.size(); i++) {
            muxer.writeSampleData(audioTrack, ByteBuffer.wrap(tune.samples.get(i)), tune.infos.get(i));
        }
    }

    /** ARGB to YUV 4:2:0 (BT.601 limited range), NV12 or I420. */
    private byte[] toYuv(Bitmap frame) {
        Bitmap source = frame;
        // Frames of another size are first scaled to the encoder's size.
        if (frame.getWidth() != width || frame.getHeight() != height) {
            source = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        int[] argb = new int[width * height];
        source.getPixels(argb, 0, width, 0, 0, width, height);
        int frameSize = width * height;
        // Full-resolution luma followed by quarter-resolution chroma, 1.5 bytes per pixel: 16 by
        // 16 gives 256 luma and 128 chroma bytes.
        byte[] yuv = new byte[frameSize * 3 / 2];
        int chromaIndex = frameSize;
        int uIndex = frameSize;
        // For I420 the U plane starts right after luma and the V plane a quarter frame later; NV12
        // writes U,V pairs from chromaIndex.
        int vIndex = frameSize + frameSize / 4;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Fixed-point coefficients scaled by 256: white (255, 255, 255) gives y 235 and u
                // and v 128.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[row * width + col] = (byte) clamp(y);
                // Chroma is sampled from the top-left pixel of each 2 by 2 block.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    if (semiPlanar) {
                        yuv[chromaIndex++] = (byte) clamp(u);
                        yuv[chromaIndex++] = (byte) clamp(v);
                    } else {
                        yuv[uIndex++] = (byte) clamp(u);
                        yuv[vIndex++] = (byte) clamp(v);
                    }
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    void release() {
        // The flag makes a second call a no-op, for example after finish has already released.
        if (released) {
            return;
        }
        released = true;
        // Each step has its own try, so a failure in one still lets the others release.
        try {
            codec.stop();
        } catch (Exception e) {
            // not started or already stopped
        }
        try {
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            muxer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
