/*
 * Realm-stored track record with an id, a number, its audio and image URLs, a title and an artist;
 * book keeps these in its realmList. Fields are public and are also reached through plain getters
 * and setters.
 */
package com.lanvedex.app.model;

import io.realm.RealmObject;

public class Playsong extends RealmObject{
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

    public void setArtist(String artist) {
        this.artist = artist;
    }



    public void setUrlBook(String urlBook) {
        this.urlBook = urlBook;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public void setNumberBook(int numberBook) {
        NumberBook = numberBook;
    }

    /**
     * Realm needs this no-argument constructor to create managed instances.
     */
    public Playsong() {
    }

    /**
     * Argument order differs from field order: NumberBook comes second and urlBook comes before
     * title, so keep call sites in this order.
     */
    public Playsong(long id,int NumberBook, String urlBook, String title, String artist, String urlImage) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.urlBook = urlBook;
        this.urlImage = urlImage;
        this.NumberBook = NumberBook;
    }
}
