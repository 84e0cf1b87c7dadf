/*
 * Stand-in for the device's media muxer (android.media.MediaMuxer), registered as a Robolectric shadow: it collects
 * the samples written to each track and writes them as an MP4 file with org.mp4parser on stop(). The tracks must
 * come from formats that the Mp4Extractor stand-in handed out. Only the members the video cutter calls. Used by the
 * start command and the tests only.
 */
package stubs.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMuxer.class)
public class Mp4Muxer {

    private String path;
    private int degrees;
    private final List<OutputTrack> tracks = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) {
        // The output format argument is ignored: this stub always writes MP4, where MediaMuxer
        // writes the format it is given.
        this.path = path;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        // A value other than 90, 180 or 270 gives no rotation here, while MediaMuxer throws
        // IllegalArgumentException for any value other than 0, 90, 180 or 270.
        this.degrees = degrees;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        tracks.add(new OutputTrack(Mp4Extractor.SOURCES.get(format)));
        return tracks.size() - 1;
    }

    /**
     * Nothing is checked or started, so addTrack after start() still works in this stub, while
     * MediaMuxer throws IllegalStateException.
     */
    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        OutputTrack track = tracks.get(trackIndex);
        byte[] data = new byte[info.size];
        ByteBuffer source = buffer.duplicate();
        source.limit(info.offset + info.size).position(info.offset);
        source.get(data);
        track.samples.add(new SampleImpl(ByteBuffer.wrap(data), track.getSampleEntries().get(0)));
        track.timesUs.add(info.presentationTimeUs);
        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            track.sync.add((long) track.samples.size());
        }
    }

    @Implementation
    protected void stop() throws IOException {
        Movie movie = new Movie();
        Matrix rotation = degrees == 90 ? Matrix.ROTATE_90 : degrees == 180 ? Matrix.ROTATE_180
                : degrees == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0;
        for (OutputTrack track : tracks) {
            if ("vide".equals(track.getHandler())) {
                track.metaData.setMatrix(rotation);
            }
            movie.addTrack(track);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    @Implementation
    protected void release() {
    }

    private static class OutputTrack extends AbstractTrack {
        private final Track source;
        private final TrackMetaData metaData;
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> timesUs = new ArrayList<>();
        private final List<Long> sync = new ArrayList<>();

        OutputTrack(Track source) {
            super(source.getName());
            this.source = source;
            metaData = (TrackMetaData) source.getTrackMetaData().clone();
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return source.getSampleEntries();
        }

        /** Each sample lasts until the next one starts; the last one as long as the one before it. */
        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[timesUs.size()];
            long timescale = metaData.getTimescale();
            for (int i = 0; i + 1 < durations.length; i++) {
                durations[i] = timesUs.get(i + 1) * timescale / 1000000 - timesUs.get(i) * timescale / 1000000;
            }
            if (durations.length > 0) {
                durations[durations.length - 1] = durations.length > 1 ? durations[durations.length - 2]
                        : source.getSampleDurations()[0];
            }
            return durations;
        }

        /** Video keeps the key frames written; in other tracks every sample is a sync sample. */
        @Override
        public long[] getSyncSamples() {
            if (!"vide".equals(getHandler())) {
                return null;
            }
            long[] result = new long[sync.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = sync.get(i);
            }
            return result;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return source.getHandler();
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
