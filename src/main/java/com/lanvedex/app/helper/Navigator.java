package com.lanvedex.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lanvedex.app.service.EasyDns;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the site's pages as text. Blocking: it is called from AsyncTasks, and a failure throws.
 * The "site_origin" setting, unset on a phone, names an origin (such as http://127.0.0.1:8080)
 * that answers instead of the site's own.
 */
public class Navigator {
    public static final String SITE_ORIGIN = "site_origin";

    private static Navigator instance;

    private final Context context;
    private final OkHttpClient client;

    private Navigator(Context context) {
        this.context = context;
        client = new OkHttpClient.Builder()
                .dns(new EasyDns())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized Navigator getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new Navigator(app);
        }
        return instance;
    }

    public String get(String url) throws IOException {
        // Links arrive with a trailing newline, and paged addresses may carry "//page/N".
        HttpUrl target = HttpUrl.get(url.trim().replace("//page/", "/page/"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String origin = preferences.getString(SITE_ORIGIN, null);
        if (origin != null && !origin.isEmpty()) {
            HttpUrl standIn = HttpUrl.get(origin);
            target = target.newBuilder().scheme(standIn.scheme()).host(standIn.host()).port(standIn.port()).build();
        }
        Request request = new Request.Builder().url(target).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + target);
            }
            return response.body().string();
        }
    }
}
