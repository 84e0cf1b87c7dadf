/*
 * Stand-in for the device's media extractor (android.media.MediaExtractor), registered as a Robolectric shadow: it
 * reads the tracks, samples, sample times and sync flags of an MP4 file with org.mp4parser. Only the members the
 * video cutter calls. Its playable() tells the player's and the media retriever's stand-ins what the device's
 * decoder reads of a file. Used by the start command and the tests only.
 */
package stubs.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaExtractor.class)
public class Mp4Extractor {

    /** The track each handed-out format describes, so that the muxer can copy its sample description. */
    static final Map<MediaFormat, Track> SOURCES = Collections.synchronizedMap(new WeakHashMap<MediaFormat, Track>());

    private List<Track> tracks;
    private final List<long[]> times = new ArrayList<>(); // sample times of each track, in microseconds
    private int track = -1;
    private int index;

    /** The tracks of an MP4 file; an IOException, as the device's decoder gives, for a file that is not one. */
    private static List<Track> read(String path) throws IOException {
        try {
            return MovieCreator.build(path).getTracks();
        } catch (RuntimeException e) {
            throw new IOException("Not an MP4 file: " + path, e);
        }
    }

    /** The length of an MP4 file in milliseconds (its longest track). */
    public static long durationMs(File file) throws IOException {
        long duration = 0;
        for (Track track : read(file.getPath())) {
            duration = Math.max(duration, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
        }
        return duration;
    }

    /**
     * Tells the player's stand-in the length of a video, as the device's decoder would read it; a file whose length
     * can't be read is refused by the player and the media retriever, as a device's are.
     */
    public static void playable(File file) {
        DataSource source = DataSource.toDataSource(file.getPath());
        try {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) durationMs(file), 0));
        } catch (IOException e) {
            ShadowMediaPlayer.addException(source, e);
            ShadowMediaMetadataRetriever.addException(source, new RuntimeException("setDataSource failed", e));
        }
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = read(path);
        for (Track t : tracks) {
            long[] durations = t.getSampleDurations();
            long[] us = new long[durations.length];
            long sum = 0;
            for (int i = 0; i < us.length; i++) {
                us[i] = sum * 1000000 / t.getTrackMetaData().getTimescale();
                sum += durations[i];
            }
            times.add(us);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int i) {
        Track t = tracks.get(i);
        MediaFormat format = new MediaFormat();
        String kind = "vide".equals(t.getHandler()) ? "video/" : "soun".equals(t.getHandler()) ? "audio/" : "other/";
        format.setString(MediaFormat.KEY_MIME, kind + t.getSampleEntries().get(0).getType());
        int max = 0;
        for (Sample sample : t.getSamples()) {
            max = Math.max(max, (int) sample.getSize());
        }
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max);
        format.setLong(MediaFormat.KEY_DURATION, t.getDuration() * 1000000 / t.getTrackMetaData().getTimescale());
        SOURCES.put(format, t);
        return format;
    }

    @Implementation
    protected void selectTrack(int i) {
        track = i;
        index = 0;
    }

    @Implementation
    protected void unselectTrack(int i) {
        if (track == i) {
            track = -1;
        }
    }

    private boolean atSample() {
        return track >= 0 && index < times.get(track).length;
    }

    private boolean isSync(int i) {
        long[] sync = tracks.get(track).getSyncSamples();
        return sync == null || Arrays.binarySearch(sync, i + 1) >= 0;
    }

    /** Puts the sample at offset; the buffer's position is the offset and its limit the sample's end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!atSample()) {
            return -1;
        }
        ByteBuffer sample = tracks.get(track).getSamples().get(index).asByteBuffer();
        int size = sample.remaining();
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        if (atSample()) {
            index++;
        }
        return atSample();
    }

    @Implementation
    protected long getSampleTime() {
        return atSample() ? times.get(track)[index] : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return atSample() && isSync(index) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    /** Goes to the sync sample at or before the time, after it, or whichever of the two is closer. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        long[] us = times.get(track);
        int previous = 0, next = -1;
        for (int i = 0; i < us.length && next < 0; i++) {
            if (isSync(i)) {
                if (us[i] <= timeUs) {
                    previous = i;
                } else {
                    next = i;
                }
            }
        }
        boolean takeNext = next >= 0 && (mode == MediaExtractor.SEEK_TO_NEXT_SYNC
                || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && us[next] - timeUs < timeUs - us[previous]);
        index = takeNext ? next : previous;
    }

    @Implementation
    protected void release() throws IOException {
        for (Track t : tracks) {
            t.close();
        }
    }
}
