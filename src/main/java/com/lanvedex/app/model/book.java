/*
 * Realm-stored book record holding text fields, URLs for the book, its category and its image, and
 * two linked lists, one of Playsong tracks and one of Serial entries. Every field is public with a
 * matching getter and setter, and no method does more than read or assign one field.
 */
package com.lanvedex.app.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class book extends RealmObject {
    /**
     * This id is a String, unlike the long ids of Playsong and Song.
     */
    public String id;
    public String titleBook;
    public String autor1;
    public String autor2;
    public String deklamator1;
    public String deklamator2;
    /**
     * Both counts are stored as strings, so any arithmetic needs parsing first.
     */
    public String countPlus;
    public String countMinus;
    public String categoryBook;
    public String urlCategoryBook;
    public String KratkoeOpisanie;
    public String urlBook;
    public String urlImage;
    /**
     * Playsong entries linked to this book, kept in the order they were added.
     */
    public RealmList<Playsong> realmList;
    /**
     * Serial entries linked to this book.
     */
    public RealmList<Serial> serilas;


    public String getId() {
        return id;
    }



    public String getTitleBook() {
        return titleBook;
    }

    public String getUrlBook() {
        return urlBook;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public RealmList<Playsong> getRealmList() {
        return realmList;
    }

    public void setId(String id) {
        this.id = id;
    }



    public void setTitleBook(String titleBook) {
        this.titleBook = titleBook;
    }



    public void setUrlBook(String urlBook) {
        this.urlBook = urlBook;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    /**
     * Replaces the whole list reference rather than changing its contents.
     */
    public void setRealmList(RealmList<Playsong> realmList) {
        this.realmList = realmList;
    }


    /**
     * Realm needs a public no-argument constructor.
     */
    public book() {
    }

    public String getAutor1() {
        return autor1;
    }

    public String getAutor2() {
        return autor2;
    }

    public String getDeklamator1() {
        return deklamator1;
    }

    public String getDeklamator2() {
        return deklamator2;
    }

    public String getCountPlus() {
        return countPlus;
    }

    public String getCountMinus() {
        return countMinus;
    }

    public String getCategoryBook() {
        return categoryBook;
    }

    public String getKratkoeOpisanie() {
        return KratkoeOpisanie;
    }

    public void setAutor1(String autor1) {
        this.autor1 = autor1;
    }

    public void setAutor2(String autor2) {
        this.autor2 = autor2;
    }

    public void setDeklamator1(String deklamator1) {
        this.deklamator1 = deklamator1;
    }

    public void setDeklamator2(String deklamator2) {
        this.deklamator2 = deklamator2;
    }

    public void setCountPlus(String countPlus) {
        this.countPlus = countPlus;
    }

    public void setCountMinus(String countMinus) {
        this.countMinus = countMinus;
    }

    public void setCategoryBook(String categoryBook) {
        this.categoryBook = categoryBook;
    }

    public void setKratkoeOpisanie(String kratkoeOpisanie) {
        this.KratkoeOpisanie = kratkoeOpisanie;
    }

    public String getUrlCategoryBook() {
        return urlCategoryBook;
    }

    public void setUrlCategoryBook(String urlCategoryBook) {
        this.urlCategoryBook = urlCategoryBook;
    }

    public RealmList<Serial> getSerilas() {
        return serilas;
    }

    public void setSerilas(RealmList<Serial> serilas) {
        this.serilas = serilas;
    }

}
