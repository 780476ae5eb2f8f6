package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current track, a repeat mode and a shuffle order.
 * Playlists are made by a {@link PlaylistBuilder} and stored by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {AUTOMATIC}

    /**
     * Why the playlist moves on: a user's request, or the end of the current track.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static final Random random = new Random();

    public String id;
    public String name;
    public PlaylistSource source;
    public String description;
    public String album;
    public String artist;
    public String imageUrl;
    /**
     * Folder of the asset tracks: the folder part of the name, e.g. "Audio534079" for
     * "Audio534079/playlist_951614_794332_534079".
     */
    public String assetFolder;
    public String activityClassName;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int[] order;
    private int currentTrack = -1;

    private Playlist(String id, String name, PlaylistSource source, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.items = items;
        if (name != null && name.lastIndexOf('/') > 0) {
            assetFolder = name.substring(0, name.lastIndexOf('/'));
        }
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * @return true when a track type entry is a feed that must be fetched to list its tracks
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        final String[] types = context.getResources().getStringArray(typesArrayRes);
        final String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook; a playlist keeps no shared state, so there is nothing to check.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(int index) {
        currentTrack = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * @return true when the other list comes from the same place (same id and source)
     */
    public boolean hasSameSource(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && source == other.source;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * @return true when the other list has the same source and the same tracks
     */
    public boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!hasSameSource(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.equal(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, which starts with the current track if there is one.
     */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        final int position = orderIndexOf(currentTrack);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentTrack;
        }
    }

    /**
     * Moves to the next track in play order. At the end of the list a manual request wraps
     * around, while a finished track wraps only when all tracks repeat. A finished track stays
     * current when one track repeats.
     *
     * @return true when there is a track to play
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentTrack != -1) {
            return true;
        }
        final int position = positionOf(currentTrack);
        if (position + 1 < items.size()) {
            currentTrack = trackAt(position + 1);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = trackAt(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order. The first track goes back to the last one when
     * all tracks repeat, and otherwise stays current.
     *
     * @return true when there is a track to play
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int position = positionOf(currentTrack);
        if (position > 0) {
            currentTrack = trackAt(position - 1);
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = trackAt(items.size() - 1);
        } else {
            currentTrack = trackAt(0);
        }
        return true;
    }

    private int positionOf(int track) {
        return shuffleMode == ShuffleMode.SHUFFLE ? orderIndexOf(track) : track;
    }

    private int orderIndexOf(int track) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == track) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Makes a playlist from parallel track arrays. A "podcast" entry is expanded: its feed is
     * fetched and each of its entries becomes a track. The expansion can be cancelled from
     * another thread; build() then returns null, as it does when a feed can't be read.
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String album;
        public String artist;
        public String imageUrl;
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean built;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            return addTracks(context.getResources().getStringArray(filesArr),
                    context.getResources().getStringArray(titlesArr),
                    context.getResources().getStringArray(descriptionsArr),
                    context.getResources().getStringArray(typesArr));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                final AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        if (!cancelled) {
                            e.printStackTrace();
                        }
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * Fetches an RSS feed and adds one remote track per item's enclosure. The channel's
         * description, author and image replace the playlist's.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String title = null;
                String text = null;
                String uri = null;
                boolean inItem = false;
                boolean inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    final String tag = parser.getName() == null ? "" : parser.getName().substring(parser.getName().indexOf(':') + 1);
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = null;
                            text = null;
                            uri = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            text = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            uri = parser.getAttributeValue(null, "url");
                        } else if (!inItem && "description".equals(tag) && !inImage) {
                            description = parser.nextText();
                        } else if (!inItem && "author".equals(tag)) {
                            artist = parser.nextText();
                        } else if (!inItem && "image".equals(tag)) {
                            final String href = parser.getAttributeValue(null, "href");
                            if (href != null) {
                                imageUrl = href;
                            } else {
                                inImage = true;
                            }
                        } else if (inImage && "url".equals(tag)) {
                            imageUrl = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(tag)) {
                            inItem = false;
                            if (uri != null) {
                                items.add(new AudioItem(uri, title, text, AudioItem.Type.REMOTE));
                            }
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            if (cancelled || failed) {
                built = true;
                return null;
            }
            final Playlist playlist = new Playlist(id != null ? id : name, name, source, new ArrayList<>(items));
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.activityClassName = activityClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            built = true;
            return playlist;
        }

        public boolean isPending() {
            return !started && !built;
        }

        public boolean isRunning() {
            return started && !built;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion; an open feed connection is closed, so a blocked read ends.
         */
        public void cancel() {
            cancelled = true;
            final HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {

        public enum CancelMode {NONE, CANCEL}

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean error;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasError() {
            return error;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException           when it can't be read or parsed
         */
        public void load(Context context, String fileName) throws IOException {
            started = true;
            try {
                final InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                finished = true;
            }
        }

        /**
         * @return the playlist just loaded
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            final List<AudioItem> items = new ArrayList<>();
            final JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                final JSONObject track = tracks.optJSONObject(i);
                final AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.Type.valueOf(track.optString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            final Playlist loaded = new Playlist(string(json, "id"), string(json, "name"),
                    PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name())), items);
            loaded.description = string(json, "description");
            loaded.album = string(json, "album");
            loaded.artist = string(json, "artist");
            loaded.imageUrl = string(json, "imageUrl");
            loaded.activityClassName = string(json, "activityClassName");
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                loaded.shuffle();
            }
            return loaded;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         *
         * @throws IOException when it can't be written, or the save was cancelled
         */
        public void save(Context context, String fileName) throws IOException {
            started = true;
            try {
                final JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("source", playlist.source.name());
                out.put("description", playlist.description);
                out.put("album", playlist.album);
                out.put("artist", playlist.artist);
                out.put("imageUrl", playlist.imageUrl);
                out.put("activityClassName", playlist.activityClassName);
                if (playlist.repeatMode != null) {
                    out.put("repeatMode", playlist.repeatMode.name());
                }
                if (playlist.shuffleMode != null) {
                    out.put("shuffleMode", playlist.shuffleMode.name());
                }
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                if (isCancelled()) {
                    throw new IOException("Saving " + fileName + " was cancelled");
                }
                final FileOutputStream stream = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        private static String string(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
