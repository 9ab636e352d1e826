/*
 * Runs the app's single main screen: a navigation drawer, a toolbar with search, and one container
 * (R.id.fragment_first) whose fragment is swapped as the user moves between book lists, settings
 * and search results. onCreate applies the saved theme, builds the drawer toggle and interstitial
 * ad, and chooses the first fragment from saved preferences. After that, every fragment change
 * goes through the support FragmentManager; named back stack entries let back presses and the
 * toolbar arrow return to earlier screens. Each back stack change calls syncActionBarArrowState,
 * which switches the toolbar between a drawer icon and a back arrow. onResume reapplies bar
 * colours and restarts the app when the theme preference has changed since onCreate.
 */
package com.lanvedex.app;

import android.Manifest;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanvedex.app.fragment.ListNewBooks;
import com.lanvedex.app.fragment.ListTopBooks;
import com.lanvedex.app.fragment.PreferencesFragment;
import com.lanvedex.app.fragment.listBook;
import com.lanvedex.app.fragment.listdownload;
import com.lanvedex.app.fragment.mainFragment;
import com.lanvedex.app.fragment.searchFragment;
import com.lanvedex.app.fragment.spisok_autor;
import com.lanvedex.app.fragment.spisok_cycle;
import com.lanvedex.app.fragment.spisok_declam;
import com.lanvedex.app.helper.ThemeColors;
import com.lanvedex.app.helper.Util;
import com.lanvedex.app.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * Главная активити приложения
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Theme read in onCreate; onResume compares it with the current preference to detect a theme
     * switch made elsewhere, e.g. on the settings screen.
     */
    public static boolean darkTheme;
    public Toolbar toolbar;
    /**
     * The one interstitial kept by this activity; requestNewInterstitial reuses it and creates a
     * new one only while it is null.
     */
    public InterstitialAd mInterstitialAd;
    public ActionBarDrawerToggle toggle;
    public DrawerLayout drawer;
    public FragmentManager fragmentManager;
    /**
     * Default shared preferences, assigned in onCreate before anything reads it; static, so other
     * classes can read the same instance.
     */
    public static SharedPreferences pm;
    public ActionBar mActBar;
    /**
     * Bar colours from ThemeColors; setColorToBars reads index 0 for the action bar and navigation
     * bar and index 4 for the status bar, so the array must have at least five entries.
     */
    public static int[] colors;
    /**
     * Nonzero once a search result screen has been pushed onto the back stack; reset to 0 whenever
     * the stack is popped from this activity.
     */
    public int search = 0;
    public SearchView searchView;
    /**
     * Request code passed to requestPermissions; the matching results arrive in
     * onRequestPermissionsResult.
     */
    public static final int PERM_REQUEST_STORAGE_CODE = 77;

    /**
     * Keeps an interstitial ad loaded or loading. Both listeners (the one set here and the one set
     * in onCreate) call back into this method when an ad opens or closes, so a new load starts
     * after every display.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // An interstitial that already exists is never replaced here: an idle one loads again. A
        // new one is created, and loads, only when mInterstitialAd is null.
        if (mInterstitialAd != null && !mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            mInterstitialAd.loadAd(adRequest);
        } else if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }

                @Override
                public void onAdOpened() {
                    requestNewInterstitial();
                }
            });
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Getter for the interstitial, so code outside the activity can check it and show it.
     */
    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    /**
     * проверка разрешения на запись
     *
     * @return boolean
     */
    public boolean isStoragePermissionGiven() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.titleCloseapp))
                    .setMessage(getResources().getString(R.string.closeapp))
                    .setPositiveButton(getResources().getString(R.string.close), (dialog, which) -> finish())
                    .setNegativeButton(getResources().getString(R.string.hide), (dialog, which) -> {
                        try {
                            Intent startMain = new Intent(Intent.ACTION_MAIN, null);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            startActivity(startMain);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    });
            builder.show();
        } else {
            // Popping any entry leaves the search screen chain, so the search counter goes back to
            // 0 and the next query adds a fresh back stack entry.
            super.onBackPressed();
            search = 0;
        }
    }

    /**
     * The drawer indicator shows only on the root screen; with one or more back stack entries the
     * toolbar shows the back arrow set in onCreate.
     */
    private void syncActionBarArrowState() {
        // The lambda below captures this count as it is now. It is refreshed because
        // onBackStackChanged and onDrawerClosed call this method again and install a new listener.
        final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        toggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
        // Replaces the toggle's own click handling. With entries on the stack the arrow pops one
        // screen; on the root screen it opens or closes the drawer.
        toolbar.setNavigationOnClickListener(v -> {
            if (backStackEntryCount > 0) {
                try {
                    // popBackStack can throw IllegalStateException after the activity state has
                    // been saved; that click is then dropped.
                    fragmentManager.popBackStack();
                    search = 0;
                } catch (IllegalStateException ignored) {
                }
            } else {
                if (drawer != null && !drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.openDrawer(GravityCompat.START);
                } else {
                    if (drawer != null) {
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }
            }
        });
    }

    @Override
    public void onBackStackChanged() {
        syncActionBarArrowState();
    }

    /**
     * Создание главной активити приложения
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        pm = PreferenceManager.getDefaultSharedPreferences(this);

        // The same "dark_theme" key is read again in onResume; a difference triggers an app
        // restart.
        darkTheme = pm.getBoolean("dark_theme", false);
        if (darkTheme) {
            setTheme(R.style.AppTheme_Dark_NoActionbar);
        } else {
            setTheme(R.style.AppTheme_Light_NoActionbar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setTitle(getResources().getString(R.string.app_name));
        // The ad is created here with a listener, so the requestNewInterstitial call below finds a
        // non-null, idle ad and only starts the load.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }


            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdOpened() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // Screen keep-on is applied only when the "disable_sleep" key exists and is true; a
        // missing key leaves the default sleep behaviour.
        if (pm != null) {
            if (pm.contains("disable_sleep")) {
                if (pm.getBoolean("disable_sleep", false)) {
                    try {
                        this.getWindow().addFlags(
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        drawer = findViewById(R.id.drawer_layout);
        try {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        toolbar = findViewById(R.id.toolbar);
        // Must come before ActionBarDrawerToggle is built with this toolbar and before
        // getSupportActionBar is used below.
        setSupportActionBar(toolbar);

        fragmentManager = getSupportFragmentManager();
        // Registers this activity for back stack changes; onDestroy removes it again.
        fragmentManager.addOnBackStackChangedListener(this);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(R.drawable.books);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        } catch (Exception ignored) {
        }
        // The drawer toggle also draws the toolbar icon. Closing the drawer re-syncs the arrow
        // with the back stack; opening it forces the drawer indicator on.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                syncActionBarArrowState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                toggle.setDrawerIndicatorEnabled(true);
            }
        };
        // The arrow drawable shown whenever the drawer indicator is disabled, i.e. while the back
        // stack is not empty.
        toggle.setHomeAsUpIndicator(R.drawable.toggle_back);
        drawer.addDrawerListener(toggle);
        // Aligns the indicator with the drawer's current open or closed state after the listener
        // is attached.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A non-null fragment here means the FragmentManager restored the container from saved
        // state, so no start screen is added and the restored stack is kept.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_first);
        Bundle bundle = new Bundle();
        // A separate private preferences file ("my_prefs") that holds the book counters and the
        // last reading position; it is not the default preferences file pm.
        final SharedPreferences sharedpreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        // Fresh start: mainFragment becomes the root, with no back stack entry. An extra screen
        // may then be pushed on top of it, so back from that screen returns to mainFragment.
        if (currentFragment == null) {
            mainFragment mainFragment = new mainFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_first, mainFragment)
                    .commitAllowingStateLoss();

            // Start screen choice. Example: "Book_count" stored as 3 with "NewBooks" present opens
            // the new books list. A count of 0 falls through to the last reading check. If the
            // counter keys are missing, the last reading check runs directly.
            if (sharedpreferences.contains("Book_count") && sharedpreferences.contains("NewBooks")) {
                int count = sharedpreferences.getInt("Book_count", 0);
                if (count > 0) {
                    ListNewBooks newBooks = new ListNewBooks();
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, newBooks)
                            .addToBackStack("list_new_books")
                            .commitAllowingStateLoss();
                } else {
                    if (sharedpreferences.contains("lastreadingtitle") && sharedpreferences.contains("lastreadinghttp")) {
                        String http = sharedpreferences.getString("lastreadinghttp", null);
                        String Name = sharedpreferences.getString("lastreadingtitle", null);
                        // Both last reading values must be non-null before the play list is
                        // opened; the title and href are only checked here and are not passed in
                        // the bundle.
                        if (http != null && Name != null) {
                            listBook listBook = new listBook();
                            bundle.putString("razdel", "play_list");
                            listBook.setArguments(bundle);
                            //заменяем фрагмент
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, listBook)
                                    .addToBackStack("list_play")
                                    .commitAllowingStateLoss();
                        }
                    }
                }
            } else {
                if (sharedpreferences.contains("lastreadingtitle") && sharedpreferences.contains("lastreadinghttp")) {
                    String http = sharedpreferences.getString("lastreadinghttp", null);
                    String Name = sharedpreferences.getString("lastreadingtitle", null);
                    if (http != null && Name != null) {
                        listBook listBook = new listBook();
                        bundle.putString("razdel", "play_list");
                        listBook.setArguments(bundle);
                        //заменяем фрагмент
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, listBook)
                                .addToBackStack("list_play")
                                .commitAllowingStateLoss();
                    }
                }
            }
        }
        try {
            // Starts the download service. IllegalStateException is caught because newer Android
            // versions refuse background service starts; the foreground start is then tried. Any
            // other failure is only logged.
            DownloadService.start(this, BookDownloadService.class);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            try {
                DownloadService.startForeground(this, BookDownloadService.class);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchManager != null && searchView != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Fragment search_fragment = new searchFragment();
                    Bundle bundle = new Bundle();
                    // The query is appended to the search parameter as typed; e.g. "dog" gives
                    // cleanurl "?s=dog", with the site root passed separately as href and the raw
                    // query as title.
                    final String cleanUrl = "?s=" + query;
                    bundle.putString("href", "https://audioknigi.zone/");
                    bundle.putString("cleanurl", cleanUrl);
                    bundle.putString("title", query);
                    search_fragment.setArguments(bundle);
                    // The first search adds one "search" entry to the back stack. Later searches
                    // replace the fragment without adding entries, so a single back press leaves
                    // all searches and returns to the screen that was open before them. search is
                    // reset to 0 when the toolbar arrow or the back button pops the stack.
                    if (search == 0) {
                        // First search: the back stack gains a "search" entry, and this add fires
                        // onBackStackChanged, which shows the back arrow.
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, search_fragment)
                                .addToBackStack("search")
                                .commitAllowingStateLoss();
                        search++;
                    } else {
                        // commitNow runs at once and may not be combined with addToBackStack, so
                        // repeated searches swap the result screen without adding back stack
                        // entries.
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, search_fragment)
                                .commitNow();
                    }

                    // Collapses the search field and clears its text and focus so the next search
                    // starts empty.
                    searchView.onActionViewCollapsed();
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    // Returning false tells SearchView the submit was not handled, so its default
                    // search action also runs.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null && !drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.openDrawer(GravityCompat.START);
            } else {
                if (drawer != null) {
                    drawer.closeDrawer(GravityCompat.START);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        Bundle bundle = new Bundle();
        // Only the main screen item replaces without a back stack entry. Every other content item
        // pushes a named entry, so back returns to the previous screen.
        switch (item.getItemId()) {
            case R.id.main_anime: {
                mainFragment mainFragment = new mainFragment();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, mainFragment).commitAllowingStateLoss();
            }
            break;
            case R.id.new_book: {
                ListNewBooks newBooks = new ListNewBooks();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, newBooks)
                        .addToBackStack("list_new_books")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.read_book: {
                listBook listBook_read;
                listBook_read = new listBook();
                // listBook gets its list type from the "razdel" argument: read_list, play_list or
                // favorit_list in this class.
                bundle.putString("razdel", "read_list");
                listBook_read.setArguments(bundle);
                //заменяем фрагмент
                fragmentManager.beginTransaction().replace(R.id.fragment_first, listBook_read)
                        .addToBackStack("list_read")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.play_book: {
                listBook play_list;
                play_list = new listBook();
                bundle.putString("razdel", "play_list");
                play_list.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.fragment_first, play_list)
                        .addToBackStack("list_play")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.all_autor: {
                spisok_autor components_fragment = new spisok_autor();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, components_fragment)
                        .addToBackStack("spisok_autor")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.all_cikly: {
                spisok_cycle spisok_cycle = new spisok_cycle();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, spisok_cycle)
                        .addToBackStack("spisok_cyle")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.all_declam: {
                spisok_declam components_fragment = new spisok_declam();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, components_fragment)
                        .addToBackStack("spisok_declamator")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.all_top: {
                ListTopBooks top100Fragment = new ListTopBooks();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, top100Fragment).addToBackStack("spisok_top")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.all_download: {
                listdownload components_fragment = new listdownload();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, components_fragment)
                        .addToBackStack("spisok_download")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.nav_gallery: {
                listBook listBook_favorite;
                listBook_favorite = new listBook();
                bundle.putString("razdel", "favorit_list");
                listBook_favorite.setArguments(bundle);
                //заменяем фрагмент
                fragmentManager.beginTransaction().replace(R.id.fragment_first, listBook_favorite)
                        .addToBackStack("list_favorite")
                        .commitAllowingStateLoss();
            }
            break;
            case R.id.radio: {
                Uri marketUri = Uri.parse("market://details?id=org.radio.app");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                // NO_HISTORY keeps the store page off the back stack; NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as its own task.
                int flags = 0;
                flags |= Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

                myAppLinkToMarket.addFlags(flags);
                // If opening the market URI fails, for example when no store app handles it, the
                // same page is opened as a web URL instead. A failure of that second start is not
                // caught.
                try {
                    startActivity(myAppLinkToMarket);
                } catch (Exception ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=org.radio.app")));
                }
            }
            break;
            case R.id.confid:
                // Link items below open their pages in whatever app handles ACTION_VIEW for that
                // URI, in a new task; a failed start is not caught here.
                Intent intentConf = new Intent(Intent.ACTION_VIEW);
                intentConf.setData(Uri.parse("https://privacy-policy.example/privacy_policy_1/"));
                intentConf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentConf);
                break;
            case R.id.another:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/apps/dev?id=0000000000000000000"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.enapp:
                Uri marketUriapp = Uri.parse("market://details?id=com.lanvedex.play");
                Intent myAppLinkToMarketapp = new Intent(Intent.ACTION_VIEW, marketUriapp);
                int flagsapp = 0;
                flagsapp |= Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                myAppLinkToMarketapp.addFlags(flagsapp);
                try {
                    startActivity(myAppLinkToMarketapp);
                } catch (Exception ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.lanvedex.play")));
                }
                break;
            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // drawer is looked up again here instead of using the field; the result is not
        // null-checked.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.action_settings:
                Fragment setting_fragment = new PreferencesFragment();
                fragmentManager.beginTransaction().replace(R.id.fragment_first, setting_fragment).
                        addToBackStack("setting").commitAllowingStateLoss();
                break;
            case R.id.report:
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    builder = new AlertDialog.Builder(this);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle(getString(R.string.google_play_title));
                builder.setMessage(getString(R.string.google_play_message));
                builder.setPositiveButton(getResources().getText(R.string.ok), (dialog, which) -> {
                    // Same fallback as in the drawer: market URI first, web URL only when
                    // ActivityNotFoundException is thrown.
                    Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                    int flags = 0;
                    flags |= Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                    myAppLinkToMarket.addFlags(flags);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    dialog.dismiss();
                });
                builder.setNegativeButton(getResources().getText(R.string.no), (dialog, which) -> dialog.dismiss());
                builder.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantedResults) {
        // number of granted storage permissions
        int permissionCount = 0;
        // permissions and grantedResults are parallel arrays; index i of one matches index i of
        // the other.
        for (int i = 0; i < permissions.length; i++) {
            if (grantedResults[i] != PackageManager.PERMISSION_GRANTED) {
                try {
                    Toast toast = Toast.makeText(this, "Permission " + permissions[i] + " DENIED", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    try {
                        // Recolouring looks up the toast's default message TextView; any failure
                        // there is ignored and the toast still shows in its default style.
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.RED);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                } catch (Exception ignore) {
                }
            }
            // compareTo(...) == 0 is an exact string match. Example: read granted and write denied
            // gives a count of 1, one red toast and no green toast.
            if ((permissions[i].compareTo(Manifest.permission.READ_EXTERNAL_STORAGE) == 0
                    && grantedResults[i] == PackageManager.PERMISSION_GRANTED)
                    || (permissions[i].compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0
                    && grantedResults[i] == PackageManager.PERMISSION_GRANTED)) {
                permissionCount++;
            }
        }
        // 2 means both storage permissions were counted as granted in this callback.
        if (2 == permissionCount) {
            try {
                Toast toast = Toast.makeText(this, "Разрешение дано!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.GREEN);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            } catch (Exception ignore) {
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mInterstitialAd != null && !mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            requestNewInterstitial();
        }
        if (pm != null) {
            // Example: darkTheme was false at creation and the user has turned the dark theme on
            // in settings. The values differ, so the app restarts and onCreate applies the new
            // theme.
            if (darkTheme != pm.getBoolean("dark_theme", false)) {
                final Util util = Util.getInstance();
                util.restartApp(getApplicationContext());
            }
            // colors is read here and again inside setColorToBars, which fetches it from pm on its
            // own.
            colors = ThemeColors.getColors(pm);
            setColorToBars();
        }
        setTitle(getResources().getString(R.string.app_name));
    }

    /**
     * Requests only the storage permissions not yet granted, and only on Android 6.0 (API 23) or
     * later, where runtime requests exist. If both are already granted, nothing happens.
     */
    public void requestStoragePermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final int hasReadPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            final int hasWritePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            final List<String> permissions = new ArrayList<>();
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                // The toast explains the need before the system dialog opens; its failure is
                // ignored so the request still goes out.
                String[] params = permissions.toArray(new String[0]);
                try {
                    Util.getInstance().toast(this, getString(R.string.storage_permission_denied));
                } catch (final Exception ignored) {
                }
                requestPermissions(params, PERM_REQUEST_STORAGE_CODE);
            }
        }
    }

    /**
     * Paints the action bar, navigation bar and status bar from the theme colours. Does nothing
     * while pm is null.
     */
    public void setColorToBars() {
        if (pm != null) {
            colors = ThemeColors.getColors(pm);
            mActBar = getSupportActionBar();
            if (mActBar != null) {
                mActBar.setBackgroundDrawable(new ColorDrawable(colors[0]));
            }
            // Window bar colours can only be set on API 21 and later; on older versions only the
            // action bar gets a colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.setNavigationBarColor(colors[0]);
                window.setStatusBarColor(colors[4]);
            }
        }
    }
}
