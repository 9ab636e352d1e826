package com.lanvedex.app.data;

/**
 * Holder for the tracks of a book as the player hands them to the playlist.
 */
public class Samples {

    /**
     * One track: the book it belongs to (its folder key and title), the track's own title and
     * address, the reader, its number in the book, the cover and the book's track count.
     */
    public static class Sample {
        public final String bookFolder;
        public final String bookTitle;
        public final String trackTitle;
        public final String url;
        public final String artist;
        public final int number;
        public final String imageUrl;
        public final int size;

        public Sample(String bookFolder, String bookTitle, String trackTitle, String url, String artist,
                      int number, String imageUrl, int size) {
            this.bookFolder = bookFolder;
            this.bookTitle = bookTitle;
            this.trackTitle = trackTitle;
            this.url = url;
            this.artist = artist;
            this.number = number;
            this.imageUrl = imageUrl;
            this.size = size;
        }
    }
}
