package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.helper.Navigator;
import com.lanvedex.app.model.Playsong;
import com.lanvedex.app.model.Serial;
import com.lanvedex.app.model.Song;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import io.realm.RealmList;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okhttp3.internal.http2.ConnectionShutdownException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>,  DownloadTracker.Listener {

    public String http;
    public FragmentActivity content;
    public String autor;
    public String deklamator;
    public String razdel;
    public String urlRazdel;
    public String urlImage;
    public String title;
    public String kratkoe;
    public String fulltextimetplay;
    public Boolean bookSeria;
    public ArrayList<String> arrayTitle;
    public ArrayList<String> arrayHrev;
    public Boolean donthrefcycly;
    public Boolean cilkly;
    public RealmList<Serial> serials;
    public String id;
    public ArrayList<Song> songList;
    public RealmList<Playsong>playsongs;
    public String error;
    public String useragent;

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskHe extends AsyncTask<Void, Void, String> {
        public Element link1 = null;
        public String html = null;
        /**
         * The Navigator is obtained when the task is constructed, from the activity held in
         * content.
         */
        public final Navigator nav = Navigator.getInstance(content);
        @Override
        public String doInBackground(Void... params) {
            try {
                http=http.trim();
                try{
                    // A failed fetch is treated the same as an empty page.
                    html =nav.get(http);
                }
                catch (Exception ignored){}
                if (html == null || html.isEmpty()) {
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                try{
                    link1= Jsoup.parse(html).select("div#main").first();
                }
                catch (Exception ignored){}
                if (link1 == null) {
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                try{
                    Node node=link1.select("div#primary > div#content > article").first();
                    if (node!=null) {
                        // The article id such as "post-123" gives the numeric part "123".
                        id = node.attr("id").replace("post-", "").trim();

                    }
                }
                catch (Exception ignored){ }

                Element footer=link1.select("div#primary > div#content > article > footer.entry-meta").first();
                if (footer!=null) {
                    try{
                        autor = footer.select("span.tag-links > a").first().text();
                    }
                    catch (Exception ignored){
                        autor = "";
                    }
                    try{
                        deklamator = footer.select("span.reader_list > a").first().text();
                    }
                    catch (Exception ignored){
                        deklamator = "";
                    }
                }
                ArrayList<Element>bread=link1.select("div.breadcrumb").select("a");
                if (bread!=null) {
                    try{
                        // The second breadcrumb link is taken as the section. With fewer than two
                        // links, both fields become empty.
                        razdel=bread.get(1).html();
                    }
                    catch (Exception ignored){
                        razdel = "";
                    }
                    try{
                        urlRazdel=bread.get(1).attr("href");
                    }
                    catch (Exception ignored){
                        urlRazdel = "";
                    }

                }
                try{
                    Element evc_social = link1.select("div.evc-social-likes").first();
                    if (evc_social!=null) {
                        String ssilka = evc_social.attr("data-url");
                        if (!TextUtils.isEmpty(ssilka)) {
                            // The page's own data-url replaces http unless it equals the section
                            // link, so later crash logs record that address.
                            if (!TextUtils.equals(ssilka, urlRazdel)) {
                                http = ssilka;
                            }
                        }
                    }
                }
                catch (Exception ei){
                    Crashlytics.logException(ei);
                }
                // Without the entry content there is nothing to take the playlist or cover from.
                Element div=link1.select("div#primary > div#content > article > div.entry-content").first();
                if (div==null) {
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                Element p=div.select("p").first();

                // The series list is scraped from the page only on the first pass, when not in
                // cycle mode and both arrays are empty. Otherwise serials is rebuilt from the
                // stored arrays. Nothing is cleared, so entries accumulate on repeated runs.
                if (!cilkly && arrayTitle.isEmpty() && arrayHrev.isEmpty()) {
                    ArrayList<Element> par = div.select("p");
                    ArrayList<Element> ol = div.select("ol");
                    if (par != null && par.size() > 0 && ol != null && ol.size() > 0) {
                        if (par.size() > 1) {
                            int qw = 1;
                            for (Element i : par) {
                                // qw starts at 1, so only the second paragraph is checked as the
                                // series heading.
                                if (qw == 2 && i != null) {
                                    // A heading ending in ':' is kept as is. One naming a series
                                    // or cycle gets ": " appended. Otherwise a generic heading is
                                    // inserted.
                                    if (i.text().endsWith(":") || i.text().toLowerCase().contains("серия") || i.text().toLowerCase().contains("цикл")) {
                                        if (i.text().endsWith(":")) {
                                            arrayTitle.add(i.text());
                                            arrayHrev.add("");
                                            serials.add(new Serial(i.text(), ""));
                                        } else {
                                            arrayTitle.add(i.text() + ": ");
                                            arrayHrev.add("");
                                            serials.add(new Serial(i.text() + ": ", ""));
                                        }
                                    } else {
                                        if (ol.size() >= 1) {
                                            arrayTitle.add("Серия/Цикл: ");
                                            arrayHrev.add("");
                                            serials.add(new Serial("Серия/Цикл: ", ""));
                                        }
                                    }
                                    if (ol.size() >= 1) {
                                        for (Element ol1 : ol) {
                                            ArrayList<Element> li = ol1.select("li");
                                            for (Element i1 : li) {
                                                arrayTitle.add(i1.text());
                                                if (i1.select("a") != null) {
                                                    donthrefcycly = true;
                                                    if (!i1.select("a").attr("href").isEmpty()) {
                                                        String s = i1.select("a").attr("href");
                                                        // Protocol-relative links are given an https scheme.
                                                        if (s.startsWith("//")) {
                                                            s = s.replace("//", "https://");
                                                        }
                                                        // The stored href carries a trailing newline, while
                                                        // the Serial gets the bare link.
                                                        arrayHrev.add(s + "\n");
                                                        serials.add(new Serial(i1.text(), s));
                                                    } else {
                                                        arrayHrev.add("");
                                                        serials.add(new Serial(i1.text(), ""));
                                                    }
                                                } else {
                                                    arrayHrev.add("");
                                                    serials.add(new Serial(i1.text(), ""));
                                                }

                                            }
                                        }


                                    }
                                }
                                qw++;
                            }
                        }
                    }
                } else {
                    int qw=0;
                    // When arrayHrev is shorter than arrayTitle, the missing links become empty
                    // strings.
                    for (String j : arrayTitle){
                        String cilk;
                        try {
                            cilk = arrayHrev.get(qw);
                        } catch (Exception ignored) {
                            cilk = "";
                        }
                        serials.add(new Serial(j, cilk));
                        qw++;
                    }
                    donthrefcycly = true;
                }
                try {
                    Element ul = div.select("ul").first();
                    if (ul != null) {
                        ArrayList<Element> li = ul.select("li");
                        if (li != null && li.size() > 0) {
                            for (Element i : li) {
                                String forpro = null;
                                try {
                                    forpro = i.text();
                                }
                                catch (Exception ignored){}
                                if (forpro != null && !forpro.isEmpty()) {
                                    if (forpro.contains("Продолжительность") || forpro.contains("Время звучания")) {
                                        try {
                                            // The +2 skips the colon and the following space, so
                                            // "Продолжительность: 10:05:00" gives "10:05:00". Only
                                            // the first colon counts.
                                            forpro = forpro.substring(forpro.indexOf(':') + 2);
                                            fulltextimetplay = forpro.trim();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                catch (Exception ignored){
                }
                // Cover lookup order: first img src, then its data-cfsrc, then the last img. jsoup
                // returns "" for a missing attribute, so the data-cfsrc fallbacks run only when
                // the link or img itself is absent.
                if (bookSeria){
                    try{
                        urlImage=p.select("a").first().select("img").first().attr("src");
                    }
                    catch (Exception er){
                        try{
                            urlImage=p.select("a").first().select("img").first().attr("data-cfsrc");
                        }
                        catch (Exception ig){
                            urlImage = "";
                        }
                    }
                    if (urlImage==null || urlImage.isEmpty()){
                        try{
                            urlImage = p.select("a").first().select("img").last().attr("src");
                        }
                        catch (Exception er){
                            try{
                                urlImage=p.select("a").first().select("img").last().attr("data-cfsrc");
                            }
                            catch (Exception ig){
                                urlImage = "";
                            }
                        }
                    }
                    if (urlImage.startsWith("//")){
                        urlImage=urlImage.replace("//","https://");
                    }
                }
                // The playlist address is read from the last script inside the entry content.
                Element script=div.select("script").last();
                if (script==null){
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                try {
                    // the playlist address is taken from the xhr.open call of the page script
                    String htmlstr=script.html();
                    // The +17 skips the 15-character marker plus the following space and opening
                    // quote, and the -1 drops the closing quote; for xhr.open("get",
                    // "//host/list", true); this yields //host/list. If either marker is missing,
                    // the substring throws and the outer catch reports no_mp3.
                    String targetconnect=htmlstr.substring(htmlstr.indexOf("xhr.open(\"get\",")+17,htmlstr.indexOf(", true);")-1);
                    if (targetconnect.startsWith("//")) {
                        targetconnect = targetconnect.replace("//", "https://");
                    }
                    try {


                        String result = Jsoup.connect(targetconnect).userAgent(useragent).get().text();

                        // The reader falls back to the author, then to the generic "Чтец".
                        if (deklamator.equals("")) {
                            if (!autor.equals("")) {
                                deklamator = autor;
                            } else {
                                deklamator = "Чтец";
                            }
                        }
                        try {
                            JSONObject obj = new JSONObject(result);
                            JSONArray arr = obj.getJSONArray("playlist");

                            for (int i = 0; i < arr.length(); i++) {
                                try {
                                    // An entry lacking "file" or "comment" is logged and skipped,
                                    // but the rest keep their JSON index i, so numbering can have
                                    // gaps.
                                    songList.add(new Song(i, i + 1, arr.getJSONObject(i).getString("file"), arr.getJSONObject(i).getString("comment"), deklamator, urlImage));
                                    playsongs.add(new Playsong(i, i + 1, arr.getJSONObject(i).getString("file"), arr.getJSONObject(i).getString("comment"), deklamator, urlImage));
                                }
                                catch (Exception e){
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                        catch (Exception e){
                            // not a JSON playlist: the mp3 links are cut out of the raw text
                            String mas[]=result.split("\"file\":\"https://");
                            int i=0;
                            for (String j : mas){
                                String mas2="https://"+j.substring(0,j.indexOf("mp3")+3);
                                try {
                                    // For a non-series title, the name is taken between '“' and
                                    // the last character, so Книга “Имя” gives Имя. With no '“'
                                    // the whole title minus its last character is used. If the cut
                                    // throws, the catch below falls back to the full title.
                                    String name = bookSeria ? title : title.substring(title.indexOf('“') + 1, title.length() - 1);
                                    songList.add(new Song(i, i + 1, mas2, name + " (" + i + "1) ", deklamator, urlImage));
                                    playsongs.add(new Playsong(i, i, mas2, name + " (" + i + ") ", deklamator, urlImage));
                                } catch (Exception ii) {
                                    Crashlytics.setString("TITLE", title );
                                    Crashlytics.logException(ii);
                                    songList.add(new Song(i, i + 1, mas2, title  + " (" + i + "1) ", deklamator, urlImage));
                                    playsongs.add(new Playsong(i, i, mas2, title  + " (" + i + ") ", deklamator, urlImage));
                                }
                                i++;
                            }
                        }
                    }
                    catch (HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException | MalformedURLException | RuntimeException e){
                        Crashlytics.logException(e);
                        Crashlytics.setString("TITLE", http);
                        error=(content.getResources().getString(R.string.error_inte));
                    }
                }
                catch (Exception exc){
                    Crashlytics.logException(exc);
                    Crashlytics.setString("TITLE", script.html());
                    Crashlytics.setString("URL", http);
                    error=(content.getResources().getString(R.string.no_mp3));
                    return null;
                }
                String text;
                try {
                    StringBuilder builder = new StringBuilder();
                    ArrayList<Element> paragraphs2 = div.select("p");
                    for (Element paragraph : paragraphs2) {
                        try {
                            builder.append(" ").append(paragraph.ownText());
                        }
                        catch (Exception ignored){}

                    }
                    text = builder.toString();
                }
                catch (Exception ignored){
                    text="";
                }
                if (text!=null && !text.isEmpty()) {
                    // The text starts with a space from the builder. A description of 20
                    // characters or fewer leaves kratkoe unchanged.
                    if (text.length()>20) {
                        kratkoe = text;
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error=(content.getResources().getString(R.string.error_inte));
                return null;
            }
            // Results and failures travel only through the fragment fields; the return value is
            // always null.
            return null;
        }
    }

   
}
