package com.teldazo.kisahmotivasihidup;

/**
 * A live stream's status as its server's /7.html page reports it.
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int onlineStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    TrackInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = (name != null ? name : "");
    }

    /** The one shared "no info" instance; callers compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the status line "current,status,peak,max,unique,bitrate,song title" (the title may
     * hold commas); null when the line does not have that form.
     */
    static TrackInfo parse(String line) {
        String[] parts = line.trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                parts[6].trim());
    }

    /** The song title the stream plays now, "" when unknown. */
    public String getName() {
        return name;
    }
}
