/*
 * Copies a time range of a video file into a new MP4 without re-encoding, reading compressed
 * samples with a MediaExtractor and writing them through a MediaMuxer. cut registers the source's
 * video and audio tracks with the muxer, then copies the video samples and after them the audio
 * samples, giving each written sample a timestamp that grows from zero by a fixed step measured
 * between two early samples. The CutListener gets progress up to 90 during the video pass, then
 * higher values during the audio pass. Errors end in a modal dialog that blocks the worker thread
 * until it is dismissed; cut then returns false.
 */
package com.prisario.photoeditor.videoeditor;

import android.content.DialogInterface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.prisario.photoeditor.R;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 视频剪辑
 *
 */
public class VideoCutter {

    /**
     * Public and static, so a directory accepted by one cut stays in use for later cuts on any
     * instance; it starts as the Movies folder on external storage.
     */
    public static String outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MOVIES;
    private String outputPath;
    private String resultPath = null;
    private MediaExtractor extractor;
    private MediaMuxer muxer;
    private MediaFormat format;
    private CutListener listener;
    private VideoCutActivity activity;

    /**
     * Callbacks run on the thread that calls cut. onProgress gets a rough percentage. onFinished
     * gets true with both paths on success, or false with nulls once an error dialog is dismissed.
     */
    public interface CutListener {
        public void onProgress(int percent);

        public void onFinished(boolean ok, String resultPath, String outputPath);
    }

    /**
     * 剪辑一段视频
     */
    public boolean cut(VideoCutActivity activity, VideoItem item, int videoRotation, long startTimeUs, long durationUs, String fileName, final CutListener listener, String outPath) {
        this.activity = activity;
        this.listener = listener;
        String originalPath = item.getPath();
        // A given directory replaces outputDir only if it is non-empty and contains the external
        // storage root path. Otherwise the previous value stays, which is the Movies folder unless
        // an earlier call changed it.
        if (!TextUtils.isEmpty(outPath) && outPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            outputDir = outPath;
        }
        File file = new File(outputDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            outputPath = outputDir + "/" + fileName;

            /*需要加载应用的原始视频,视频并没有更改，只是标示了剪辑的时间段落线*/
            extractor = new MediaExtractor();
            try {
                extractor.setDataSource(item.getPath());

                // resultPath sits next to the source file under the same file name, while the file is
                // written to outputPath. Both are passed to onFinished.
                resultPath = originalPath.substring(0, originalPath.lastIndexOf("/")) + '/' + fileName;
                // 需要生成的视频文件
                File output = new File(outputPath);
                if (!output.exists()) {
                    output.createNewFile();
                }
                // 多媒体混合器
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // MediaMuxer needs API 18, so older devices get the version dialog and cut
                    // returns false without writing any samples.
                    return showVersionError();
                } else {
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    muxer.setOrientationHint(videoRotation);//需要匹配遍历的视频方向
                }
            } catch (Exception e) {
                return showSaveError(e);
            }
            if (muxer == null) {
                return showSaveError(new Exception("mediaMuxer = null"));
            }
            // 遍历轨道，把视频轨道和音频轨道加入混合器
            int videoTrackIndex = 0, audioTrackIndex = 0;
            // -1 means no track of that kind was added, and only the audio copy tests it before
            // writing; both extractor indices default to 0.
            int muxerVideoTrackIndex = -1, muxerAudioTrackIndex = -1;
            // This sets the size of the one read buffer that both passes share; it stays 0 if no
            // video track is found.
            int maxChunkSize = 0;
            // Every video and audio track is added to the muxer, but when there are several of one
            // kind, only the last one's extractor and muxer indices are kept and copied.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                try {
                    format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        // getInteger and getLong throw if the format lacks the key, and the catch
                        // below turns that into the save error dialog.
                        videoTrackIndex = i;
                        // 设定缓存大小，单位：字节
                        maxChunkSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        // 计算时间总长度
                        long duration = format.getLong(MediaFormat.KEY_DURATION);
                        if (startTimeUs >= duration) {
                            return showSaveError(new Exception("clipPoint >= videoDuration"));
                        }
                        // The clip is shortened to end with the video.
                        if (startTimeUs + durationUs > duration) {
                            durationUs = duration - startTimeUs;
                        }
                        // Copying stops after startTimeUs + durationUs, and 0 means copy to the
                        // end. For example, a start of 2 s with 5 s stops after 7 s.
                        if (durationUs != 0 && ((durationUs + startTimeUs) > duration)) {
                            return showSaveError(new Exception("(clipDuration != 0) && ((clipDuration + clipPoint) > videoDuration)"));
                        }
                        // 把视频部分添加进混合器，返回的新文件中的index
                        muxerVideoTrackIndex = muxer.addTrack(format);
                    } else if (mime.startsWith("audio/")) {
                        audioTrackIndex = i;
                        muxerAudioTrackIndex = muxer.addTrack(format);
                    }
                } catch (Exception e) {
                    return showSaveError(e);
                }
            }
            // Buffer
            ByteBuffer byteBuffer = ByteBuffer.allocate(maxChunkSize);
            // 开始处理
            muxer.start();
            // 第一步：先处理视频部分
            // 选择视频文件相应的channel
            extractor.selectTrack(videoTrackIndex);
            // One BufferInfo is reused for every video sample. Its timestamp starts at 0 and grows
            // by videoSampleTime after each write, so the source timestamps are not carried over.
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            videoBufferInfo.presentationTimeUs = 0;
            // 跳过{视频头}数据
            extractor.readSampleData(byteBuffer, 0);
            // The first sample is skipped only when its flags equal SAMPLE_FLAG_SYNC exactly. In
            // that case the step is measured between the second and third samples; otherwise it is
            // measured between the first and second.
            if (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
                extractor.advance();
            }
            extractor.readSampleData(byteBuffer, 0);
            // 第二帧时间戳
            long firstVideoPTS = extractor.getSampleTime();
            extractor.advance();
            // 第三帧时间戳
            extractor.readSampleData(byteBuffer, 0);
            // Example: samples at 33366 and 66733 microseconds give a step of 33367, which every
            // written frame then adds, as for a constant frame rate.
            long secondVideoPTS = extractor.getSampleTime();
            // 计算偏移值
            long videoSampleTime = Math.abs(secondVideoPTS - firstVideoPTS);
            // 开始处理视频
            extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The seek goes to the sync sample before the start, so the output begins on a
            // keyframe. The audio starts at the same time, as both are rebased to zero.
            long videoStartUs = extractor.getSampleTime();
            while (true) {
                int readVideoSampleSize = extractor.readSampleData(byteBuffer, 0);
                if (readVideoSampleSize < 0) {
                    extractor.unselectTrack(videoTrackIndex);
                    break;
                }

                long videoSampleTimeUs = extractor.getSampleTime();
                int videoSampleFlags = extractor.getSampleFlags();

                //添加转换视频的进度回调
                float progress = videoSampleTimeUs * 100.0F / (durationUs + startTimeUs);
                // Progress counts from time 0, not from the start point. Example: a start of 2 s,
                // a duration of 5 s and a sample at 6 s give 600/7, about 85. Anything above 90 is
                // held at 90 to leave room for the audio pass.
                if (progress > 90) {
                    progress = 90;
                }
                listener.onProgress((int) progress);

                // The test uses the source time, so the first sample past the end is read but
                // never written.
                if (durationUs != 0 && videoSampleTimeUs > (durationUs + startTimeUs)) {
                    extractor.unselectTrack(videoTrackIndex);
                    break;
                }
                // Advancing before the write works because the sample bytes are already in
                // byteBuffer; advance only moves the read position.
                extractor.advance();
                videoBufferInfo.offset = 0;
                videoBufferInfo.size = readVideoSampleSize;
                videoBufferInfo.flags = videoSampleFlags;
                muxer.writeSampleData(muxerVideoTrackIndex, byteBuffer, videoBufferInfo);
                videoBufferInfo.presentationTimeUs += videoSampleTime;
            }
            // 第二步：再处理音频部分
            extractor.selectTrack(audioTrackIndex);
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
            audioBufferInfo.presentationTimeUs = 0;
            extractor.readSampleData(byteBuffer, 0);
            // Unlike the video pass, the first audio sample is skipped only when its time is
            // exactly 0.
            if (extractor.getSampleTime() == 0) {
                extractor.advance();
            }
            extractor.readSampleData(byteBuffer, 0);
            long firstAudioPTS = extractor.getSampleTime();
            extractor.advance();
            extractor.readSampleData(byteBuffer, 0);
            long secondAudioPTS = extractor.getSampleTime();
            long audioSampleTime = Math.abs(secondAudioPTS - firstAudioPTS);
            // The audio seeks to the sync sample nearest the video's first keyframe.
            extractor.seekTo(videoStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            while (true) {
                int readAudioSampleSize = extractor.readSampleData(byteBuffer, 0);
                if (readAudioSampleSize < 0) {
                    extractor.unselectTrack(audioTrackIndex);
                    break;
                }
                long sampleTime = extractor.getSampleTime();
                if (durationUs != 0 && sampleTime > (durationUs + startTimeUs)) {
                    extractor.unselectTrack(audioTrackIndex);
                    break;
                }
                // A time of 0 maps straight to 91; the formula would give log(1) - 0.5 + 90 =
                // 89.5, which shows as 89.
                if (sampleTime == 0) {
                    listener.onProgress(91);
                } else {
                    // e^10 is about 22026. When sampleTime equals durationUs + startTimeUs, the log
                    // is about 10.0, so the progress is about 99.5 and shows as 99.
                    double scaledTime = sampleTime * Math.pow(Math.E, 10);
                    double value = scaledTime / (durationUs + startTimeUs);
                    if (!Double.isNaN(Math.log(value + 1))) {
                        listener.onProgress((int) (Math.log(value + 1) - 0.5 + 90));
                    }
                }

                extractor.advance();
                if (muxerAudioTrackIndex != -1) {
                    audioBufferInfo.offset = 0;
                    audioBufferInfo.size = readAudioSampleSize;
                    muxer.writeSampleData(muxerAudioTrackIndex, byteBuffer, audioBufferInfo);
                    audioBufferInfo.presentationTimeUs += audioSampleTime;
                }
            }


            // 100 is sent before the muxer is stopped, so a failure in stop still ends in the
            // error dialog after 100 was reported.
            listener.onProgress(100);
            // 释放
            try {
                muxer.stop();
                muxer.release();
                extractor.release();
                extractor = null;
            } catch (Exception e) {
                return showSaveError(e);
            }
        } catch (Exception e) {
            return showSaveError(e);
        }
        // This is reached only when no step failed; the error paths report through the dialog's OK
        // handler instead.
        listener.onFinished(true, resultPath, outputPath);
        return true;
    }

    /**
     * This builds a looper on the worker thread so the dialog can be shown from it.
     * Looper.prepare() throws if the thread already has a looper. Looper.loop() blocks until OK
     * quits it, then false is returned.
     */
    public boolean showSaveError(Exception e) {
        e.printStackTrace();
        Looper.prepare();
        // The dialog can't be canceled, so back presses and outside touches can't close it. OK is
        // the only way the loop ends and the listener is told.
        new AlertDialog.Builder(activity).setTitle(R.string.save_error).setMessage(R.string.save_error_message).setCancelable(false).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFinished(false, null, null);
                        Looper.myLooper().quitSafely();
                    }
                })
                .show();
        Looper.loop();
        return false;
    }

    public boolean showVersionError() {
        Looper.prepare();
        new AlertDialog.Builder(activity).setTitle(R.string.save_error).setMessage(R.string.version_error_message).setCancelable(false).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFinished(false, null, null);
                        Looper.myLooper().quitSafely();
                    }
                })
                .show();
        Looper.loop();
        return false;
    }


}
