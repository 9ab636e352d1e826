/*
 * Plain in-memory track with the same fields as Playsong but no Realm base class, so Realm does
 * not persist its instances.
 */
package com.lanvedex.app.model;

public class Song  {
    public long id;
    public String title;
    public String artist;
    public String urlBook;
    public String urlImage;
    public int NumberBook;


    public long getId() {
        return id;
    }
    public int getNumberBook() {
        return NumberBook;
    }

    public String getTitle() {
        return title;
    }


    public String getArtist() {
        return artist;
    }



    public String getUrlBook() {
        return urlBook;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses the same argument order as Playsong's full constructor, with NumberBook second and
     * urlBook before title.
     */
    public Song(long id, int NumberBook, String urlBook, String title, String artist, String urlImage) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.urlBook = urlBook;
        this.urlImage = urlImage;
        this.NumberBook = NumberBook;
    }


    /**
     * Leaves id and NumberBook at 0 and artist and urlImage null.
     */
    public Song( String title, String urlBook) {
        this.title = title;
        this.urlBook = urlBook;
    }
}
