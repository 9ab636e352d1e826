/*
 * Realm-stored pair of a title and a URL, kept as a list in book.serilas.
 */
package com.lanvedex.app.model;

import io.realm.RealmObject;

public class Serial extends RealmObject {
    public String  titleSerila;
    public String urlSerial;// - ссылка


    public Serial(String titleSerila, String urlSerial) {
        this.titleSerila = titleSerila;
        this.urlSerial = urlSerial;
    }

    public String getTitleSerila() {
        return titleSerila;
    }

    public String getUrlSerial() {
        return urlSerial;
    }

    public void setTitleSerila(String titleSerila) {
        this.titleSerila = titleSerila;
    }

    public void setUrlSerial(String urlSerial) {
        this.urlSerial = urlSerial;
    }

    /**
     * No-argument constructor that Realm uses to create managed instances.
     */
    public Serial() {
    }
}
