/*
 * Binds a list of book rows into a RecyclerView and turns taps on those rows into fragment
 * navigation; a null entry in the list is shown as a spinner row. The constructor reads the theme
 * colour. For a LinearLayoutManager it also adds a scroll listener that asks the registered
 * OnLoadMoreListener for more data and keeps the loading flag set until setLoaded is called.
 * onBindViewHolder fills each row according to the int mode held in main: mode 14 shows a reduced
 * row, every other mode shows credit links, and modes 9 and 10 also get a delete popup backed by a
 * Realm file and SharedPreferences. Taps end in selectHref or selectHrefSeria, which may first
 * show an interstitial ad and then replace the fragment in R.id.fragment_first with the player.
 */
package com.lanvedex.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvedex.app.MainActivity;
import com.lanvedex.app.R;
import com.lanvedex.app.fragment.AudioPlayerTestNew;
import com.lanvedex.app.fragment.detailFragment;
import com.lanvedex.app.helper.ThemeColors;
import com.lanvedex.app.model.book;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.InterstitialAd;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;


/**
 * One adapter instance holds mutable state that every row shares: the description dialog and its
 * builder, the current Realm configuration, the theme colour and the loading flag. A value written
 * while one row is being bound or tapped is therefore seen by all other rows.
 */
public class RecyclerAdapterBooks extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as a Context for inflation, Glide and preferences, and also for its WindowManager. The
     * constructor casts it to MainActivity only to fetch the ad, so a different FragmentActivity
     * still works, just without ads.
     */
    public final FragmentActivity mContext;
    /**
     * The private "my_prefs" store holds per-book keys built as an id prefix plus a suffix. The
     * mode 9 delete removes the _reading, _songList, _songPosit and _songDur keys, and the mode 10
     * delete writes _favorite.
     */
    public final SharedPreferences sPref;
    /**
     * Stays null when the context is not a MainActivity or when the getter throws. The navigation
     * methods check for null and isLoaded before they call show.
     */
    public InterstitialAd mInterstitialAd;
    public AlertDialog.Builder dialogBuilder;
    /**
     * Only the most recently created description dialog is tracked. Every navigation path
     * dismisses it, so it does not stay on screen above the player fragment.
     */
    public AlertDialog dialog;
    /**
     * Reassigned on every bind, so a theme change stored in the default preferences reaches rows
     * as they are rebound.
     */
    public int color;
    /**
     * Selects the row layout and behaviour. The values checked are 4 (series flag in selectHref),
     * 9 and 10 (delete popup) and 14 (reduced row). Every other value falls into the default
     * credit layout.
     */
    public final Integer main;
    public final FragmentManager fragmentManager;
    /**
     * Set to true by the scroll listener when it asks for more data, and cleared only by
     * setLoaded. While it is true, further scrolling to the end does not ask again.
     */
    public boolean loading;
    /**
     * Written by the scroll listener on every scroll event. They hold the adapter's item count and
     * the last visible position as the layout manager reported them.
     */
    public int totalItemCount, lastVisibleItem;
    /**
     * The view type for a real book row. The spinner row uses the literal 1 returned by
     * getItemViewType for null entries.
     */
    public final int VIEW_TYPE_ITEM = 0;
    public OnLoadMoreListener onLoadMoreListener;
    /**
     * Both delete paths remove entries from this same reference, so the list handed to setSample
     * is the one that changes.
     */
    public List<RecyclerItem> listItems;
    public final int visibleThreshold = 1;
    /**
     * Rebuilt on every delete tap with the file name for the current mode, so the mode 9 and mode
     * 10 deletes never share a configuration.
     */
    public RealmConfiguration myConfig;

    /**
     * The RecyclerView must already have its layout manager when this runs. If it has none, or one
     * that is not a LinearLayoutManager, no scroll listener is added and load-more never fires.
     */
    public RecyclerAdapterBooks(RecyclerView recyclerView, Integer main, FragmentActivity context, FragmentManager fragmentmanag) {
        this.fragmentManager = fragmentmanag;
        this.mContext = context;
        sPref = mContext.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        try {
            // If the activity is not a MainActivity, the ClassCastException is swallowed and
            // mInterstitialAd stays null.
            mInterstitialAd = ((MainActivity) mContext).getmInterstitialAd();
        } catch (Exception ignored) {
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A fixed fallback is set first, and the second entry of ThemeColors.getColors replaces it
        // whenever preferences are available.
        color = -14210504;
        if (prefs != null) {
            color = ThemeColors.getColors(prefs)[1];
        }
        this.main = main;
        DisplayMetrics metrics = new DisplayMetrics();
        this.mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only a LinearLayoutManager (or a subclass) provides findLastVisibleItemPosition, which
        // the end-of-list test needs.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Example: with 20 items and last visible position 19, the test 20 <= 19 + 1
                    // holds, so more data is requested. When the last visible position is 18,
                    // nothing happens.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    if (!loading
                            && totalItemCount <= (lastVisibleItem + 1)) {
                        if (onLoadMoreListener != null) {
                            // An exception thrown by the callback is swallowed, and loading is
                            // still set to true afterwards.
                            try {
                                onLoadMoreListener.onLoadMore();
                            } catch (Exception ignored) {
                            }
                        }
                        // Set whether or not a listener is registered, so no further requests go
                        // out until setLoaded is called.
                        loading = true;
                    }
                }
            });

        }
        // Starts as an empty list so getItemCount returns 0 before setSample is called.
        this.listItems = Collections.emptyList();
    }

    /**
     * Stores the given list itself and redraws every row. Passing null leaves getItemCount at 0.
     */
    public void setSample(List<RecyclerItem> sample) {
        this.listItems = sample;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than VIEW_TYPE_ITEM inflates the loading layout. In practice that is
        // only the 1 returned for null entries.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.books_item, parent, false);
            return new UserViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: for the list [bookA, bookB, null], positions 0 and 1 get book rows and position
        // 2 gets the spinner row placed after them.
        return listItems.get(position) == null ? 1 : VIEW_TYPE_ITEM;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
        if (holder instanceof UserViewHolder) {
            final UserViewHolder viewHolder = (UserViewHolder) holder;
            final RecyclerItem item;
            final String autor2, autor1, deklamator1, deklamator2;
            try {
                item = listItems.get(i);
                // A null entry normally gets a LoadingViewHolder, so this guards against a
                // recycled book holder being bound to a null entry.
                if (item == null) return;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                color = -14210504;
                if (prefs != null) {
                    color = ThemeColors.getColors(prefs)[1];
                }
                // Each background is set in its own try, so a view missing from the layout, which
                // leaves the field null, does not stop the others from being coloured.
                try {
                    viewHolder.linearLayoutanother3.setBackgroundColor(color);
                } catch (Exception ignored) {

                }
                try {
                    viewHolder.linearLayout.setBackgroundColor(color);
                } catch (Exception ignored) {

                }
                try {
                    viewHolder.linearLayoutanother.setBackgroundColor(color);
                } catch (Exception ignored) {

                }
                try {
                    viewHolder.imageButton.setBackgroundColor(color);
                } catch (Exception ignored) {

                }
                try {
                    viewHolder.linearLayoutanother2.setBackgroundColor(color);
                } catch (Exception ignored) {

                }
                // Mode 9 makes the overflow button visible and wires a popup whose delete item
                // removes the book from the "read_list_news.realm" file and clears its
                // reading-progress preferences.
                if (main == 9) {
                    viewHolder.imageButton.setVisibility(View.VISIBLE);
                    viewHolder.imageButton.setOnClickListener(view -> {
                        PopupMenu popupMenu = new PopupMenu(mContext, viewHolder.imageButton);
                        popupMenu.inflate(R.menu.menu_item);
                        popupMenu.setOnMenuItemClickListener(menuItem -> {
                            if (menuItem.getItemId() == R.id.delete) {
                                try {
                                    // If building the configuration throws, Realm.init is called
                                    // and the build is retried once. If that also fails, the error
                                    // is logged and myConfig keeps its previous value.
                                    myConfig = new RealmConfiguration.Builder()
                                            .name("read_list_news.realm")
                                            .build();
                                } catch (Exception expns) {
                                    try {
                                        Realm.init(mContext);
                                        myConfig = new RealmConfiguration.Builder()
                                                .name("read_list_news.realm")
                                                .build();
                                    } catch (Exception expnssf) {
                                        Crashlytics.logException(expnssf);
                                    }
                                }
                                try {
                                    // The instance is closed only in the success and error
                                    // callbacks or in the catch below, so it stays open until the
                                    // asynchronous transaction reports back.
                                    Realm myRealm = Realm.getInstance(myConfig);

                                    try {
                                        final String url4 = item.getUrl();
                                        final String id4 = item.getId();
                                        // The lambda runs on Realm's background thread and deletes
                                        // the first stored book whose id field matches id4. An
                                        // empty Realm is skipped without a query.
                                        myRealm.executeTransactionAsync(realm -> {
                                            if (!realm.isEmpty()) {
                                                book boo = realm.where(book.class)
                                                        .equalTo("id", id4)
                                                        .findFirst();
                                                if (boo != null)
                                                    boo.deleteFromRealm();
                                            }
                                        }, () -> {
                                            // Runs after the delete commits. It works out the
                                            // preference key prefix, removes this book's keys and
                                            // then removes the row from the list.
                                            String idBook = id4;
                                            // Without a stored id, derive the key prefix from the book URL
                                            if (idBook == null || idBook.isEmpty()) {
                                                // For a query-style URL the known prefix is replaced
                                                // with nothing, so a URL that ends in "?p=123" after
                                                // that prefix gives the key prefix "123".
                                                if (url4.contains("https://audioknigi-online.me/?p=")) {
                                                    try {
                                                        idBook = url4.replace("https://audioknigi-online.me/?p=", "");
                                                    } catch (Exception ej) {
                                                        Crashlytics.logException(ej);
                                                        idBook = "";
                                                    }
                                                } else if (url4.contains("https://audioknigi.zone/?p=")) {
                                                    try {
                                                        idBook = url4.replace("https://audioknigi.zone/?p=", "");
                                                    } catch (Exception ers) {
                                                        Crashlytics.logException(ers);
                                                        idBook = "";
                                                    }
                                                } else if (!url4.contains("https://audioknigi-online.me/?p=") && url4.contains("audioknigi-online.me")) {
                                                    try {
                                                        // Takes the slug between the host's ".me/" and
                                                        // ".html". For a path "my-book.html" after the host,
                                                        // the key prefix is "my-book".
                                                        idBook = url4.substring(url4.indexOf(".me/") + 4, url4.indexOf(".html"));
                                                    } catch (StringIndexOutOfBoundsException se) {
                                                        Crashlytics.setString("URL", url4);
                                                        Crashlytics.logException(se);
                                                        try {
                                                            // Reached when there is no ".html": indexOf then
                                                            // returns -1, and substring throws because the end
                                                            // is before the start. The fallback drops the last
                                                            // five characters instead. Example: with the slug
                                                            // starting at index 30 of a 45-character URL,
                                                            // characters 30 to 39 are kept.
                                                            idBook = url4.substring(url4.indexOf(".me/") + 4, url4.length() - 5);
                                                        } catch (Exception err) {
                                                            Crashlytics.logException(err);
                                                            idBook = "";
                                                        }
                                                    }
                                                } else if (!url4.contains("https://audioknigi.zone/?p=") && url4.contains("audioknigi.zone")) {
                                                    try {
                                                        // Same slug rule as for the other host, but the
                                                        // start is offset by the six characters of ".zone/".
                                                        idBook = url4.substring(url4.indexOf(".zone/") + 6, url4.indexOf(".html"));
                                                    } catch (StringIndexOutOfBoundsException se) {
                                                        Crashlytics.setString("URL", url4);
                                                        Crashlytics.logException(se);
                                                        try {
                                                            idBook = url4.substring(url4.indexOf(".zone/") + 6, url4.length() - 5);
                                                        } catch (Exception err) {
                                                            Crashlytics.logException(err);
                                                            idBook = "";
                                                        }
                                                    }
                                                } else idBook = url4;
                                            }
                                            // Each key is removed only when it exists. If
                                            // derivation failed and idBook is "", the keys tried
                                            // are the bare suffixes such as "_reading".
                                            if (sPref.contains(idBook + "_reading"))
                                                sPref.edit().remove(idBook + "_reading").apply();
                                            if (sPref.contains(idBook + "_songList"))
                                                sPref.edit().remove(idBook + "_songList").apply();
                                            if (sPref.contains(idBook + "_songPosit"))
                                                sPref.edit().remove(idBook + "_songPosit").apply();
                                            if (sPref.contains(idBook + "_songDur"))
                                                sPref.edit().remove(idBook + "_songDur").apply();
                                            try {
                                                // i is the position captured when the row was bound.
                                                // The removal and both notifications are each
                                                // wrapped separately, so a failure in one does not
                                                // skip the rest or the Realm close.
                                                listItems.remove(i);
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                notifyItemRemoved(i);
                                            } catch (Exception ignored) {
                                            }
                                            try {
                                                // Rebinds every row from i onward so each one
                                                // captures its new position for later taps and
                                                // deletes.
                                                notifyItemRangeChanged(i, listItems.size());
                                            } catch (Exception ignored) {
                                            }
                                            if (!myRealm.isClosed())
                                                myRealm.close();
                                        }, es -> {
                                            // On a failed transaction only the Realm is closed.
                                            // The list, the preferences and the screen are left as
                                            // they were.
                                            if (!myRealm.isClosed())
                                                myRealm.close();
                                        });

                                    } catch (Exception ersd) {
                                        // If scheduling the transaction throws, the instance
                                        // opened just above is closed here, because neither
                                        // callback will run.
                                        Crashlytics.logException(ersd);
                                        if (!myRealm.isClosed())
                                            myRealm.close();
                                    }
                                } catch (Exception exrl) {
                                    Crashlytics.logException(exrl);
                                }
                            }
                            // Returns false for every menu item, including delete, so the click is
                            // reported as not consumed.
                            return false;
                        });
                        popupMenu.show();
                    });
                }
                // The status text appears only in mode 9, and only when the item's loadprocent is
                // non-empty. Every other mode hides it, so a recycled row never keeps stale text.
                if (main == 9) {
                    if (item.getLoadprocent() != null && !item.getLoadprocent().isEmpty()) {
                        viewHolder.loadprc.setVisibility(View.VISIBLE);
                        viewHolder.loadprc.setText(item.getLoadprocent());
                    } else {
                        viewHolder.loadprc.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.loadprc.setVisibility(View.GONE);
                }

                // Mode 10 has the same delete popup as mode 9, but it works on the
                // "favorit_list_new.realm" file and changes the favourite preference instead of
                // removing progress keys.
                if (main == 10) {
                    viewHolder.imageButton.setVisibility(View.VISIBLE);
                    viewHolder.imageButton.setOnClickListener(view -> {
                        PopupMenu popupMenu = new PopupMenu(mContext, viewHolder.imageButton);
                        popupMenu.inflate(R.menu.menu_item);
                        popupMenu.setOnMenuItemClickListener(menuItem -> {
                            if (menuItem.getItemId() == R.id.delete) {
                                try {
                                    myConfig = new RealmConfiguration.Builder()
                                            .name("favorit_list_new.realm")
                                            .build();
                                } catch (Exception expn) {
                                    try {
                                        Realm.init(mContext);
                                        myConfig = new RealmConfiguration.Builder()
                                                .name("favorit_list_new.realm")
                                                .build();
                                    } catch (Exception expnsf) {
                                        Crashlytics.logException(expnsf);
                                    }
                                }
                                try {
                                    Realm myRealm = Realm.getInstance(myConfig);
                                    try {
                                        final String url4 = item.getUrl();
                                        final String id4 = item.getId();
                                        myRealm.executeTransactionAsync(realm -> {
                                            if (!realm.isEmpty()) {
                                                book boo = realm.where(book.class)
                                                        .equalTo("id", id4)
                                                        .findFirst();
                                                if (boo != null)
                                                    boo.deleteFromRealm();
                                            }
                                        }, () -> {
                                            // The same URL rules as in mode 9 produce the key
                                            // prefix. Unlike mode 9, the list changes below are
                                            // not wrapped in try blocks.
                                            String idBook = id4;
                                            // Without a stored id, derive the key prefix from the book URL
                                            if (idBook == null || idBook.isEmpty()) {
                                                if (url4.contains("https://audioknigi-online.me/?p=")) {
                                                    try {
                                                        idBook = url4.replace("https://audioknigi-online.me/?p=", "");
                                                    } catch (Exception err) {
                                                        Crashlytics.logException(err);
                                                        idBook = "";
                                                    }
                                                } else if (url4.contains("https://audioknigi.zone/?p=")) {
                                                    try {
                                                        idBook = url4.replace("https://audioknigi.zone/?p=", "");
                                                    } catch (Exception err) {
                                                        Crashlytics.logException(err);
                                                        idBook = "";
                                                    }
                                                } else if (!url4.contains("https://audioknigi-online.me/?p=") && url4.contains("audioknigi-online.me")) {
                                                    try {
                                                        idBook = url4.substring(url4.indexOf(".me/") + 4, url4.indexOf(".html"));
                                                    } catch (StringIndexOutOfBoundsException e) {
                                                        Crashlytics.setString("URL", url4);
                                                        Crashlytics.logException(e);
                                                        try {
                                                            idBook = url4.substring(url4.indexOf(".me/") + 4, url4.length() - 5);
                                                        } catch (Exception ers) {
                                                            Crashlytics.logException(ers);
                                                            idBook = "";
                                                        }
                                                    }
                                                } else if (!url4.contains("https://audioknigi.zone/?p=") && url4.contains("audioknigi.zone")) {
                                                    try {
                                                        idBook = url4.substring(url4.indexOf(".zone/") + 6, url4.indexOf(".html"));
                                                    } catch (StringIndexOutOfBoundsException e) {
                                                        Crashlytics.setString("URL", url4);
                                                        Crashlytics.logException(e);
                                                        try {
                                                            idBook = url4.substring(url4.indexOf(".zone/") + 6, url4.length() - 5);
                                                        } catch (Exception ers) {
                                                            Crashlytics.logException(ers);
                                                            idBook = "";
                                                        }
                                                    }
                                                } else {
                                                    idBook = url4;
                                                }
                                            }
                                            // Writes 0 instead of removing the key, so after a
                                            // delete the _favorite entry still exists with the
                                            // value 0.
                                            sPref.edit().putInt(idBook + "_favorite", 0).apply();
                                            listItems.remove(i);
                                            notifyItemRemoved(i);
                                            notifyItemRangeChanged(i, listItems.size());
                                            if (!myRealm.isClosed())
                                                myRealm.close();
                                        }, es -> {
                                            if (!myRealm.isClosed())
                                                myRealm.close();
                                        });

                                    } catch (Exception expr) {
                                        Crashlytics.logException(expr);

                                        if (!myRealm.isClosed())
                                            myRealm.close();
                                    }
                                } catch (Exception exj) {
                                    Crashlytics.logException(exj);
                                }
                            }
                            return false;
                        });

                        popupMenu.show();
                    });
                }

                // The spinner is shown again on each bind. The Glide listener hides it when the
                // image either loads or fails.
                if (viewHolder.progressBar.getVisibility() == View.GONE) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
                // Every mode except 14 shows full credits and opens the player through selectHref.
                // Mode 14 shows a reduced row and uses selectHrefSeria.
                if (main != 14) {

                    // Copied into final locals so the click lambdas below capture the values as
                    // they were at bind time.
                    autor1 = item.getAutor1();
                    autor2 = item.getAutor2();
                    deklamator1 = item.getDeklamator1();
                    deklamator2 = item.getDeklamator2();
                    try {
                        // The date and razdel text views are shown only for non-empty values and
                        // hidden otherwise, so a recycled row cannot keep old text.
                        if (item.getData() != null && !item.getData().isEmpty()) {
                            viewHolder.data.setVisibility(View.VISIBLE);
                            viewHolder.data.setText(item.getData());
                        } else {
                            viewHolder.data.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {

                    }
                    try {
                        if (item.getRazdel() != null && !item.getRazdel().isEmpty()) {
                            viewHolder.razdelText.setVisibility(View.VISIBLE);
                            viewHolder.razdelText.setText(item.getRazdel());
                        } else {
                            viewHolder.razdelText.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {

                    }

                    try {
                        viewHolder.titleBook.setText(item.getTitle());
                        // A title tap goes through onBookClick. That method needs a non-blank URL
                        // and dismisses the open dialog before it navigates.
                        viewHolder.titleBook.setOnClickListener(v -> onBookClick(item, deklamator1, deklamator2, autor1, autor2, v));
                    } catch (Exception ignored) {

                    }

                    // A tap anywhere on the row opens the player when the URL is not blank,
                    // dismissing any open description dialog first.
                    viewHolder.linearLayout.setOnClickListener(view -> {
                        if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            selectHref(item.getId(), item.getUrl(), deklamator1, deklamator2, item.getRazdel(), item.getUrlrazdel(), item.getTitle(), autor1, autor2, item.getCountPlus(), item.getCountMinus(), item.getKratkoe(), item.getUrlImage());
                        }
                    });

                    // If any of the four credit values is null, all four credit views are hidden.
                    if (autor1 == null || autor2 == null || deklamator1 == null || deklamator2 == null) {
                        viewHolder.autor1.setVisibility(View.GONE);
                        viewHolder.autor2.setVisibility(View.GONE);
                        viewHolder.deklamator2.setVisibility(View.GONE);
                        viewHolder.deklamator1.setVisibility(View.GONE);
                    } else {
                        // Each non-empty credit becomes a link that opens detailFragment with a
                        // site listing URL, a title and the razdel. Empty ones are hidden.
                        if (autor2.isEmpty()) {
                            viewHolder.autor2.setVisibility(View.GONE);
                        } else {
                            if (viewHolder.autor2.getVisibility() == View.GONE) {
                                viewHolder.autor2.setVisibility(View.VISIBLE);
                            }
                            viewHolder.autor2.setText(autor2);
                            viewHolder.autor2.setOnClickListener(view -> {
                                Fragment nextOne = new detailFragment();

                                Bundle seria = new Bundle();
                                // Spaces become hyphens and the result is lower-cased, then
                                // URL-encoded. Example: "Two Words" becomes "two-words", which
                                // encoding leaves unchanged. Characters outside ASCII are
                                // percent-encoded as UTF-8 bytes.
                                String forEncod = autor2.replace(" ", "-").toLowerCase();
                                try {
                                    forEncod = URLEncoder.encode(forEncod, "UTF-8");

                                } catch (Exception ignored) {

                                }
                                // Author credits open the tag listing path, while deklamator
                                // credits further down open the reader path.
                                seria.putString("href", "https://audioknigi-online.zone/tag/" + forEncod);
                                seria.putString("title", autor2);
                                seria.putString("razdel", item.getRazdel());
                                nextOne.setArguments(seria);

                                // Replaces the current fragment and pushes it under the "detail"
                                // back-stack name, so Back returns to this list.
                                // commitAllowingStateLoss lets the commit run even after the
                                // activity has saved its state.
                                fragmentManager.beginTransaction()
                                        .replace(R.id.fragment_first, nextOne)
                                        .addToBackStack("detail")
                                        .commitAllowingStateLoss();
                            });
                        }
                        if (!autor1.isEmpty()) {
                            if (viewHolder.autor1.getVisibility() == View.GONE) {
                                viewHolder.autor1.setVisibility(View.VISIBLE);
                            }

                            viewHolder.autor1.setText(autor1);
                            viewHolder.autor1.setOnClickListener(view -> {
                                Fragment nextOne = new detailFragment();

                                Bundle seria = new Bundle();
                                // trim runs after spaces have already become hyphens, so it only
                                // strips other leading or trailing whitespace.
                                String forEncod = autor1.replace(" ", "-").toLowerCase().trim();
                                try {
                                    forEncod = URLEncoder.encode(forEncod, "UTF-8");

                                } catch (Exception ignored) {

                                }
                                seria.putString("href", "https://audioknigi-online.zone/tag/" + forEncod);
                                seria.putString("title", autor1);
                                seria.putString("razdel", item.getRazdel());
                                nextOne.setArguments(seria);

                                fragmentManager.beginTransaction()
                                        .replace(R.id.fragment_first, nextOne)
                                        .addToBackStack("detail")
                                        .commitAllowingStateLoss();
                            });
                        } else {
                            viewHolder.autor1.setVisibility(View.GONE);
                        }

                        if (deklamator2.isEmpty()) {
                            viewHolder.deklamator2.setVisibility(View.GONE);
                        } else {
                            if (viewHolder.deklamator2.getVisibility() == View.GONE) {
                                viewHolder.deklamator2.setVisibility(View.VISIBLE);
                            }
                            // deklamator2 leads to the reader listing, and its slug is built the
                            // same way as for authors.
                            viewHolder.deklamator2.setText(deklamator2);

                            viewHolder.deklamator2.setOnClickListener(view -> {
                                Fragment nextOne = new detailFragment();

                                Bundle seria = new Bundle();
                                String forEncod = deklamator2.replace(" ", "-").toLowerCase().trim();
                                try {
                                    forEncod = URLEncoder.encode(forEncod, "UTF-8");

                                } catch (Exception ignored) {

                                }
                                seria.putString("href", "https://audioknigi-online.zone/reader/" + forEncod);
                                seria.putString("title", deklamator2);
                                seria.putString("razdel", item.getRazdel());
                                nextOne.setArguments(seria);

                                fragmentManager.beginTransaction()
                                        .replace(R.id.fragment_first, nextOne)
                                        .addToBackStack("detail")
                                        .commitAllowingStateLoss();
                            });
                        }
                        if (!deklamator1.isEmpty()) {
                            // A deklamator1 equal to the literal compared here is hidden like an
                            // empty value and gets no link.
                            if (!deklamator1.equals("Чтец")) {
                                if (viewHolder.deklamator1.getVisibility() == View.GONE) {
                                    viewHolder.deklamator1.setVisibility(View.VISIBLE);
                                }

                                viewHolder.deklamator1.setText(deklamator1);
                                viewHolder.deklamator1.setOnClickListener(view -> {
                                    Fragment nextOne = new detailFragment();

                                    Bundle seria = new Bundle();
                                    String forEncod = deklamator1.replace(" ", "-").toLowerCase();
                                    try {
                                        forEncod = URLEncoder.encode(forEncod, "UTF-8");

                                    } catch (Exception ignored) {

                                    }
                                    seria.putString("href", "https://audioknigi-online.zone/reader/" + forEncod);
                                    seria.putString("title", deklamator1);
                                    seria.putString("razdel", item.getRazdel());
                                    nextOne.setArguments(seria);

                                    fragmentManager.beginTransaction()
                                            .replace(R.id.fragment_first, nextOne)
                                            .addToBackStack("detail")
                                            .commitAllowingStateLoss();
                                });
                            } else {
                                viewHolder.deklamator1.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.deklamator1.setVisibility(View.GONE);
                        }
                    }

                    try {
                        // Wrapped in try, so a missing view or failing setter does not stop the
                        // rest of the bind.
                        viewHolder.opisaniecratkoe.setText(item.getKratkoe());

                    } catch (Exception ignored) {

                    }
                    try {
                        viewHolder.numberPlus.setText(item.getCountPlus());
                    } catch (Exception ignored) {

                    }
                    // Without an image URL, the bundled default art is loaded at 160 by 160 and
                    // cropped to a circle.
                    if (item.getUrlImage() == null || item.getUrlImage().isEmpty()) {
                        try {

                            Glide.with(mContext)
                                    .asBitmap()
                                    .load(R.drawable.default_album_art)
                                    .transition(BitmapTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions()
                                            .override(160, 160)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .transform(new CircleCrop()))
                                    .listener(new RequestListener<Bitmap>() {

                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {
                                            // Returning false lets Glide go on to place the
                                            // result, or its error image, in the target. The
                                            // listener only hides the spinner.
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .into(viewHolder.imageBook);
                        } catch (Exception exer) {
                            Crashlytics.logException(exer);
                        }
                    } else {
                        final String rawImageUrl = item.getUrlImage();
                        String imgURL = rawImageUrl;
                        // Map older image hosts to the current one; old Android versions load over http
                        if (imgURL != null && !imgURL.isEmpty()) {
                            imgURL = imgURL.replace("www.", "").replace("audioknigi-online.com", "audioknigi-online.net").replace("audioknigi-online.net", "audioknigi-online.me").replace("audioknigi-online", "audioknigi").replace(".me", ".zone");
                            // On Android 7.0 (API 24) and older, the scheme is switched from https
                            // to http before loading.
                            if (!TextUtils.isEmpty(imgURL) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                imgURL = imgURL.replace("https://", "http://");
                            }
                        }
                        try {
                            // Loaded at 160 by 160. When the load fails, the default art is shown
                            // without a circle crop, unlike the empty-URL case above.
                            Glide.with(mContext)
                                    .asBitmap()
                                    .load(imgURL)
                                    .transition(BitmapTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions()
                                            .override(160, 160)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .error(R.drawable.default_album_art))
                                    .listener(new RequestListener<Bitmap>() {

                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Bitmap> target, boolean b) {
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .into(viewHolder.imageBook);
                        } catch (Exception error) {
                            // The original image URL, not the rewritten one, is attached to the
                            // logged exception.
                            Crashlytics.setString("URL", item.getUrlImage());
                            Crashlytics.logException(error);
                        }
                    }
                    try {
                        // A non-empty description makes its text view open a dialog. An empty one
                        // sets no listener, so a recycled row may keep the listener from its
                        // earlier item.
                        if (item.getKratkoe() != null && !item.getKratkoe().isEmpty()) {

                            viewHolder.opisaniecratkoe.setOnClickListener(view -> {
                                // The shared builder and dialog fields are replaced on each tap,
                                // so later dismiss calls act on this dialog.
                                dialogBuilder = new AlertDialog.Builder(mContext);
                                LayoutInflater inflater = (LayoutInflater) mContext
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                if (inflater != null) {
                                    View dialogView = inflater.inflate(R.layout.opisanie_dialog_layout, null);
                                    TextView textView = dialogView.findViewById(R.id.textViewopisa);
                                    textView.setText(item.getKratkoe());
                                    Button button2play = dialogView.findViewById(R.id.button3play);
                                    try {
                                        // The dialog's play button opens the player only for a
                                        // non-blank URL, and then dismisses the dialog.
                                        button2play.setOnClickListener(view3 -> {

                                            if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                                                selectHref(item.getId(), item.getUrl(), deklamator1, deklamator2, item.getRazdel(), item.getUrlrazdel(), item.getTitle(), autor1, autor2, item.getCountPlus(), item.getCountMinus(), item.getKratkoe(), item.getUrlImage());
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                    } catch (Exception ignored) {

                                    }
                                    dialogBuilder.setView(dialogView);
                                    dialog = dialogBuilder.create();
                                    dialog.show();
                                    // Tapping the description text inside the dialog closes it.
                                    textView.setOnClickListener(vview4 -> {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    } catch (Exception ignored) {
                        // If setting up the description dialog throws while binding, this row's
                        // player opens immediately, as if the row had been tapped.
                        if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                            selectHref(item.getId(), item.getUrl(), deklamator1, deklamator2, item.getRazdel(), item.getUrlrazdel(), item.getTitle(), autor1, autor2, item.getCountPlus(), item.getCountMinus(), item.getKratkoe(), item.getUrlImage());
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                    // The cover image is one more entry point to the player, with the same
                    // non-blank URL check as a row tap.
                    viewHolder.imageBook.setOnClickListener(view -> {
                        if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                            selectHref(item.getId(), item.getUrl(), deklamator1, deklamator2, item.getRazdel(), item.getUrlrazdel(), item.getTitle(), autor1, autor2, item.getCountPlus(), item.getCountMinus(), item.getKratkoe(), item.getUrlImage());
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    // The title binding below applies only to mode 14
                    return;
                } else {
                    // Mode 14 hides the four credit views and the date, but leaves razdelText as
                    // it was. The row opens the player through selectHrefSeria.
                    viewHolder.autor1.setVisibility(View.GONE);
                    viewHolder.autor2.setVisibility(View.GONE);
                    viewHolder.deklamator2.setVisibility(View.GONE);
                    viewHolder.deklamator1.setVisibility(View.GONE);
                    viewHolder.data.setVisibility(View.GONE);

                    try {
                        viewHolder.opisaniecratkoe.setText(item.getKratkoe());

                    } catch (Exception ignored) {

                    }
                    try {
                        viewHolder.numberPlus.setText(item.getCountPlus());
                    } catch (Exception ignored) {

                    }
                    if (item.getUrlImage() == null || item.getUrlImage().isEmpty()) {
                        try {

                            Glide.with(mContext)
                                    .asBitmap()
                                    .load(R.drawable.default_album_art)
                                    .transition(BitmapTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions()
                                            .override(160, 160)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .transform(new CircleCrop()))
                                    .listener(new RequestListener<Bitmap>() {

                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .into(viewHolder.imageBook);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    } else {
                        final String rawImageUrl = item.getUrlImage();
                        String imgURL = rawImageUrl;
                        // Map older image hosts to the current one; old Android versions load over http
                        if (imgURL != null && !imgURL.isEmpty()) {
                            imgURL = imgURL.replace("www.", "").replace("audioknigi-online.com", "audioknigi-online.net").replace("audioknigi-online.net", "audioknigi-online.me").replace("audioknigi-online", "audioknigi").replace(".me", ".zone");
                            if (!TextUtils.isEmpty(imgURL) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                imgURL = imgURL.replace("https://", "http://");
                            }
                        }
                        try {
                            Glide.with(mContext)
                                    .asBitmap()
                                    .load(imgURL)
                                    .transition(BitmapTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions()
                                            .override(160, 160)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .error(R.drawable.default_album_art))
                                    .listener(new RequestListener<Bitmap>() {

                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            if (viewHolder.progressBar.getVisibility() == View.VISIBLE)
                                                viewHolder.progressBar.setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .into(viewHolder.imageBook);
                        } catch (Exception error) {
                            Crashlytics.setString("URL", item.getUrlImage());
                            Crashlytics.logException(error);
                        }
                    }
                    try {
                        if (item.getKratkoe() != null && !item.getKratkoe().isEmpty()) {

                            viewHolder.opisaniecratkoe.setOnClickListener(view -> {
                                dialogBuilder = new AlertDialog.Builder(mContext);
                                LayoutInflater inflater = (LayoutInflater) mContext
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                if (inflater != null) {
                                    View dialogView = inflater.inflate(R.layout.opisanie_dialog_layout, null);
                                    TextView textView = dialogView.findViewById(R.id.textViewopisa);
                                    textView.setText(item.getKratkoe());
                                    Button button2play = dialogView.findViewById(R.id.button3play);
                                    try {
                                        button2play.setOnClickListener(view3 -> {

                                            // The second, identical blank check changes nothing.
                                            // Navigation needs a non-null, non-blank URL.
                                            if (item.getUrl() != null) {
                                                if (!item.getUrl().trim().isEmpty()) {
                                                    if (!item.getUrl().trim().isEmpty()) {
                                                        selectHrefSeria(item.getId(), item.getUrl(), item.getTitle(), item.getCountPlus(), item.getKratkoe(), item.getUrlImage());
                                                        if (dialog != null) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception ignored) {

                                    }
                                    dialogBuilder.setView(dialogView);
                                    dialog = dialogBuilder.create();
                                    dialog.show();
                                    textView.setOnClickListener(vview4 -> {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    } catch (Exception ignored) {
                        if (item.getUrl() != null && !item.getUrl().trim().isEmpty()) {
                            selectHrefSeria(item.getId(), item.getUrl(), item.getTitle(), item.getCountPlus(), item.getKratkoe(), item.getUrlImage());
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                    viewHolder.imageBook.setOnClickListener(view -> {
                        if (item.getUrl() != null) {
                            if (!item.getUrl().trim().isEmpty()) {
                                selectHrefSeria(item.getId(), item.getUrl(), item.getTitle(), item.getCountPlus(), item.getKratkoe(), item.getUrlImage());
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    });
                }
            } catch (Exception eer) {
                // On any uncaught bind error, the title of the entry at position i - 1 is attached
                // under a custom key, the exception is logged and binding stops.
                Crashlytics.setString("HHJGHJG", listItems.get(i - 1).getTitle());
                Crashlytics.logException(eer);
                return;
            }
            try {
                // Only mode 14 reaches this point. The title tap checks only that the URL is
                // non-null, not that it is non-blank, before opening the player.
                viewHolder.titleBook.setText(item.getTitle());
                viewHolder.titleBook.setOnClickListener(view -> {
                    if (item.getUrl() != null) {
                        selectHrefSeria(item.getId(), item.getUrl(), item.getTitle(), item.getCountPlus(), item.getKratkoe(), item.getUrlImage());
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

            } catch (Exception ignored) {

            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row has no data, so its spinner is set to indeterminate and nothing
            // else.
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing instead of throwing.
        return listItems == null ? 0 : listItems.size();
    }

    /**
     * Holder for the spinner row used for null entries. It keeps only the progress bar found under
     * progressBar1.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Must be called after a load-more request has finished. Until then, loading stays true and
     * scrolling to the end asks for nothing more.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Looks each row view up once, when the holder is created, so binds only assign values. A view
     * missing from the inflated layout leaves its field null.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public final TextView numberPlus, deklamator1, deklamator2, titleBook, autor1, autor2, opisaniecratkoe, data, razdelText, loadprc;
        public final ImageView imageBook, imageButton;
        public final ProgressBar progressBar;
        public final LinearLayout linearLayout, linearLayoutanother, linearLayoutanother2, linearLayoutanother3;

        public UserViewHolder(View v) {
            super(v);
            loadprc = v.findViewById(R.id.textViewLoading);
            autor1 = v.findViewById(R.id.autor1);
            autor2 = v.findViewById(R.id.autor2);
            titleBook = v.findViewById(R.id.titleBokk);
            opisaniecratkoe = v.findViewById(R.id.detail_cratko);
            deklamator1 = v.findViewById(R.id.deklam1);
            deklamator2 = v.findViewById(R.id.deklam2);
            numberPlus = v.findViewById(R.id.TextPlus);
            imageBook = v.findViewById(R.id.imageBook);
            progressBar = v.findViewById(R.id.progressBar2);
            linearLayout = v.findViewById(R.id.linerbook);
            imageButton = v.findViewById(R.id.imageButtonMore);
            data = v.findViewById(R.id.textViewdata);
            razdelText = v.findViewById(R.id.textViewrazedel);
            linearLayoutanother = v.findViewById(R.id.liner_anotehr);
            linearLayoutanother2 = v.findViewById(R.id.liner_anotehr1);
            linearLayoutanother3 = v.findViewById(R.id.liner_anotehr2);
        }
    }

    /**
     * Requires a non-null, non-blank URL. It dismisses the shared dialog first, then passes the
     * item's fields with the given credit values to selectHref.
     */
    public void onBookClick(RecyclerItem item, String deklamator1, String deklamator2, String autor1, String autor2, View v) {
        if (item.getUrl() != null) {
            if (!item.getUrl().trim().isEmpty()) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                selectHref(item.getId(), item.getUrl(), deklamator1, deklamator2, item.getRazdel(), item.getUrlrazdel(), item.getTitle(), autor1, autor2, item.getCountPlus(), item.getCountMinus(), item.getKratkoe(), item.getUrlImage());

            }
        }
    }


    /**
     * Shows a loaded interstitial, packs every book field into the arguments and replaces the
     * current fragment with AudioPlayerTestNew.
     */
    @SuppressLint("InflateParams")
    private void selectHref(String id, String href, String deklamator1, String deklamator2, String razdel, String urlrazdel, String title, String autor1, String autor2, String countPlus, String countMinus, String descripiton, String urlimage) {
        Bundle razdel1 = new Bundle();
        // The ad is shown only when it has finished loading. Otherwise navigation goes ahead
        // without waiting for it.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        // Only mode 4 marks the book as part of a series in this path. selectHrefSeria always sets
        // the flag.
        if (main == 4) {
            razdel1.putBoolean("bookseria", true);
        } else {
            razdel1.putBoolean("bookseria", false);
        }
        razdel1.putString("id", id);
        razdel1.putString("href", href);
        razdel1.putString("title", title);
        razdel1.putString("razdel", razdel);
        razdel1.putString("urlrazdel", urlrazdel);
        razdel1.putString("deklamator", deklamator1);
        razdel1.putString("deklamator2", deklamator2);
        razdel1.putString("kratkoe", descripiton);
        razdel1.putString("autor", autor1);
        razdel1.putString("autor2", autor2);
        razdel1.putString("plus", countPlus);
        razdel1.putString("minus", countMinus);
        razdel1.putString("urlimage", urlimage);

        // A new player fragment is created on every call. The arguments must be set before the
        // transaction commits, so they are in place when the fragment is created.
        Fragment nextOne = new AudioPlayerTestNew();
        nextOne.setArguments(razdel1);

        // Each open pushes an entry under "booksPlayer_new", so Back returns to this list. The
        // commit is allowed even after the activity has saved its state.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_first, nextOne)
                .addToBackStack("booksPlayer_new")
                .commitAllowingStateLoss();
    }

    /**
     * The reduced version of selectHref used by mode 14. It sends id, href, title, kratkoe, plus
     * and urlimage with bookseria always set to true, and leaves out credits, razdel and minus.
     */
    @SuppressLint("InflateParams")
    private void selectHrefSeria(String id, String href, String title, String countPlus, String descripiton, String urlimage) {
        Bundle razdel1 = new Bundle();
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

        razdel1.putString("id", id);
        razdel1.putBoolean("bookseria", true);
        razdel1.putString("href", href);
        razdel1.putString("title", title);
        razdel1.putString("kratkoe", descripiton);
        razdel1.putString("plus", countPlus);

        razdel1.putString("urlimage", urlimage);

        Fragment nextOne = new AudioPlayerTestNew();
        nextOne.setArguments(razdel1);

        fragmentManager.beginTransaction()
                .replace(R.id.fragment_first, nextOne)
                .addToBackStack("booksPlayer_new")
                .commitAllowingStateLoss();
    }

    /**
     * Registers the callback that the scroll listener calls at the end of the list. Replacing it
     * does not reset the loading flag.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
