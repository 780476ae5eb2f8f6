/*
 * Turns the comma list on a SHOUTcast status page into six integer fields and a title. parse
 * builds each instance, and empty returns one shared instance with zero counts and an empty title.
 */
package com.mivorio.dev794332.app951614;

/**
 * Statistics of a SHOUTcast (v1) stream, as its server reports them on the status page /7.html:
 * {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}.
 */
public class ShoutcastInfo {
    /**
     * new int[6] starts at zero, so every count of the shared instance is 0.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * numbers must hold at least six elements, in the page's field order.
     */
    private ShoutcastInfo(int[] numbers, String songTitle) {
        this.currentListeners = numbers[0];
        this.streamStatus = numbers[1];
        this.peakListeners = numbers[2];
        this.maxListeners = numbers[3];
        this.uniqueListeners = numbers[4];
        this.bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no information". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a /7.html page. The song title comes last and may itself hold commas.
     *
     * @throws IllegalArgumentException if the page does not hold the seven values
     */
    public static ShoutcastInfo parse(String html) {
        // Tags are stripped first, and the limit of 7 stops splitting after the sixth comma.
        // Example: 3,1,10,100,5,128,Artist - A, B gives values[6] = Artist - A, B.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a SHOUTcast status page: " + html);
        }
        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) {
            // A non-numeric field throws NumberFormatException, which is a subclass of
            // IllegalArgumentException, so the documented exception still holds.
            numbers[i] = Integer.parseInt(values[i].trim());
        }
        return new ShoutcastInfo(numbers, values[6].trim());
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
