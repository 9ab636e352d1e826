/*
 * Holds the string fields of one list entry. Each field is filled by whichever of four
 * constructors the caller picks; fields a constructor does not take stay null. The adapters read
 * title, url and id through getters. Setters exist only for data, title and url, although every
 * field is public and can also be assigned directly.
 */
package com.lanvedex.app.adapter;

public class RecyclerItem {

    /**
     * Every field is a String, so counts such as countPlus and countMinus are kept as text.
     */
    public String loadprocent;
    public String id;
    public String razdel;
    public String url;
    public String urlImage;
    public String autor1;
    public String autor2;
    public String kratkoe;
    public String deklamator1;
    public String deklamator2;
    public String countPlus;
    public String countMinus;
    public String title;
    public String urlrazdel;
    public String data;

    /*Конструктор с шестью переменными*/
    public RecyclerItem(String id, String kratko, String countPlus, String urlImage, String url, String title) {
        this.url = url;
        this.urlImage = urlImage;
        this.kratkoe = kratko;
        this.countPlus = countPlus;
        this.title = title;
        this.id = id;

    }

    /**
     * Minimal form with only id, title and url, the three fields RecyclerAdapterCyclesItem reads.
     */
    public RecyclerItem(String id, String title, String url) {
        this.url = url;
        this.title = title;
        this.id = id;

    }

    /**
     * Argument order differs from field order: data comes second, url second to last and title
     * last. Callers must follow this signature, not the field list.
     */
    public RecyclerItem(String id, String data, String razdel, String urlrazdel, String autor1, String autor2,
                      String kratko, String deklamator1, String deklamator2, String countPlus, String countMinus,
                      String urlImage, String url, String title) {
        this.id = id;
        this.razdel = razdel;
        this.url = url;
        this.urlImage = urlImage;
        this.autor1 = autor1;
        this.autor2 = autor2;
        this.kratkoe = kratko;
        this.deklamator1 = deklamator1;
        this.deklamator2 = deklamator2;
        this.countPlus = countPlus;
        this.countMinus = countMinus;
        this.title = title;
        this.urlrazdel = urlrazdel;
        this.data = data;
    }

    /**
     * The same as the fourteen-argument form with loadprocent added in front; passing fourteen
     * strings picks the other constructor instead.
     */
    public RecyclerItem(String loadprocent, String id, String data, String razdel, String urlrazdel, String autor1, String autor2,
                        String kratko, String deklamator1, String deklamator2, String countPlus, String countMinus,
                        String urlImage, String url, String title) {
        this.loadprocent = loadprocent;
        this.id = id;
        this.razdel = razdel;
        this.url = url;
        this.urlImage = urlImage;
        this.autor1 = autor1;
        this.autor2 = autor2;
        this.kratkoe = kratko;
        this.deklamator1 = deklamator1;
        this.deklamator2 = deklamator2;
        this.countPlus = countPlus;
        this.countMinus = countMinus;
        this.title = title;
        this.urlrazdel = urlrazdel;
        this.data = data;
    }

    public String getAutor1() {
        return autor1;
    }

    public String getAutor2() {
        return autor2;
    }

    public String getCountMinus() {
        return countMinus;
    }

    public String getCountPlus() {
        return countPlus;
    }

    public String getDeklamator1() {
        return deklamator1;
    }

    public String getDeklamator2() {
        return deklamator2;
    }

    public String getId() {
        return id;
    }

    public String getKratkoe() {
        return kratkoe;
    }

    public String getLoadprocent() {
        return loadprocent;
    }

    public String getRazdel() {
        return razdel;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getData() {
        return data;
    }

    /**
     * data, title and url are the only fields with setters; the rest change only through direct
     * field access.
     */
    public void setData(String data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlrazdel() {
        return urlrazdel;
    }

}
