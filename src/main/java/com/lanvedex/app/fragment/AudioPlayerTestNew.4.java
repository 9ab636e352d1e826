package com.lanvedex.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.lanvedex.app.MainApp;
import com.lanvedex.app.R;
import com.lanvedex.app.adapter.SongAdapter;
import com.lanvedex.app.adapter.SpinAdapter;
import com.lanvedex.app.data.MediaItem;
import com.lanvedex.app.helper.DialoNote;
import com.lanvedex.app.helper.DownloadTracker;
import com.lanvedex.app.manager.PlaylistManager;
import com.lanvedex.app.model.Playsong;
import com.lanvedex.app.model.Serial;
import com.lanvedex.app.model.Song;
import com.lanvedex.app.model.book;
import com.lanvedex.app.service.BackupAgent;
import com.lanvedex.app.service.BookDownloadService;
import com.bumptech.glide.RequestManager;
import com.crashlytics.android.Crashlytics;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import java.util.ArrayList;

public class AudioPlayerTestNew extends Fragment implements ProgressListener, PlaylistListener<MediaItem>, DownloadTracker.Listener {
    public RequestManager glide;
    public AlertDialog.Builder dialogBuilder;
    public AlertDialog b;
    public FragmentManager fragmentManager;
    public FragmentActivity content;
    public ArrayList<Song>  songList;
    public ArrayList<String> arrayTitle;
    public ArrayList<String> arrayHrev;
    public RealmConfiguration myConfig;
    public TextView timefull,numberProgressBar,TextTimer,boookRazdel,bookDeklam1,bookAutor1,durationView;
    public RelativeLayout gifImageView;
    public Boolean timerOpen=false,savespeed=false;
    public boolean PlayorPause=false;
    public ImageButton forward,timebutton,previousButton,nextButton,playPauseButton,button30secprew,button30secnexn;
    public int selectedPosition=0,saveSeekbar=0;
    public ImageView artworkView;
    public TextView opisani;
    public SharedPreferences defaulsthared,sPref;
    public  Spinner listSeria;
    public Boolean bookSeria;
    public PlaylistManager  playlistManager;
    public SeekBar seekBar;
    public int time=0;
    public  long timText=3000;
    public  float speed=1f;
    public long currentprogres=0,currentduration=0;
    public TextView currentPositionView;
    public String oldTitle,newTitle;
    public String fulltextimetplay;
    public Boolean cilkly=false;
    public TextView subtitleTextView;
    public RealmList<Serial> serials;
    public RealmList<Playsong> playsongs;
    public TextView textViewLoadnewPlayer;
    public String bookFolder,title,deklamator,razdel,kratkoe,autor,id,urlRazdel,plus,minus,http,urlImage;
    public LinearLayout linertop;
    public int onregister=0;
    public String useragent;
    public RelativeLayout downloaView;
    public RecylerAdapterDownload sampleAdapter;
    public DownloadTracker downloadTracker;
    public TextView textSpeed;
    public Spinner Spinerspeed;
    public Spinner SpinnerPlaylist;
    public boolean clikplayelist;
    public final BroadcastReceiver broadCastNewMessage;

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_player_activity, container, false);
        sampleAdapter = new RecylerAdapterDownload();
        linertop=(LinearLayout) view.findViewById(R.id.linernewplayertop);

        onregister=0;
        content=getActivity();

        downloaView = (RelativeLayout) view.findViewById(R.id.viewDownloadBook);
        textSpeed=(TextView)view.findViewById(R.id.bookPlayerSpeedText_new);
        RecyclerView downloaListSpisok = (RecyclerView) view.findViewById(R.id.listBookDownload);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        downloaListSpisok.setLayoutManager(linearLayoutManager);
        downloaListSpisok.setHasFixedSize(true);
        downloaListSpisok.setAdapter(sampleAdapter);

        ImageButton buttonDownload = (ImageButton) view.findViewById(R.id.imageButtonDownload);
        buttonDownload.setOnClickListener(view16 -> {
            // The panel opens only when it is hidden and the playlist has entries. A tap while the
            // panel is already visible shows the same "not loaded" toast and leaves the panel
            // open.
            if(downloaView.getVisibility()==View.GONE){
                if (songList != null && !songList.isEmpty()) {
                    downloaView.setVisibility(View.VISIBLE);
                    sampleAdapter.setSampleGroups(songList);
                } else {

                    if (content != null) {
                        Toast mstoast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                        mstoast.setGravity(Gravity.CENTER, 0, 0);
                        mstoast.show();
                    }
                }
            }else{

                if (content != null) {
                    Toast mstoast = Toast.makeText(content, "Плейлист не загружен!", Toast.LENGTH_LONG);
                    mstoast.setGravity(Gravity.CENTER, 0, 0);
                    mstoast.show();
                }
            }
        });
        // Tapping the player background closes the download panel. Most controls below likewise
        // only close the panel on a tap while it is visible, and do their own action only when it
        // is hidden.
        RelativeLayout mainYview=(RelativeLayout) view.findViewById(R.id.mainViewPlayer);
        mainYview.setOnClickListener(view17 ->{
            if(downloaView.getVisibility()==View.VISIBLE){
                downloaView.setVisibility(View.GONE);
            }
        });
        TextView buttonCancelDown = (TextView) view.findViewById(R.id.buttonDownloadCancel);
        buttonCancelDown.setOnClickListener(view15 -> {
            if(downloaView.getVisibility()==View.VISIBLE){
                downloaView.setVisibility(View.GONE);
            }
        });
        TextView buttonAll =(TextView) view.findViewById(R.id.buttonDownloadAll);
        buttonAll.setOnClickListener(view14 -> {
            if(downloaView.getVisibility()==View.VISIBLE){
                // Bulk download and bulk removal both need a non-empty playlist and a download
                // tracker. The panel closes as soon as the task starts.
                if (songList != null && songList.size()>0 && downloadTracker!=null) {
                    downloadAll sse=new downloadAll();
                    sse.execute();
                    downloaView.setVisibility(View.GONE);
                }
            }
        });
        TextView removeAll =(TextView) view.findViewById(R.id.buttonRemoveAll);
        removeAll.setOnClickListener(view13 ->{
            if(downloaView.getVisibility()==View.VISIBLE){
                if (songList != null && songList.size()>0 && downloadTracker!=null) {
                    removedAll sse=new removedAll();
                    sse.execute();
                    downloaView.setVisibility(View.GONE);
                }
            }
        });


        if(content!=null) {
            defaulsthared = PreferenceManager.getDefaultSharedPreferences(content);
            try {
                BackupAgent.requestBackup(content);
            } catch (Exception EX) {
                Crashlytics.logException(EX);
            }
            downloadTracker =((MainApp) content.getApplication()).getDownloadTracker();
            // Starts BookDownloadService with the ExoPlayer download-service INIT action before
            // any download request is made through downloadTracker.
            content.startService(new Intent(content, BookDownloadService.class).setAction("com.google.android.exoplayer.downloadService.action.INIT"));
            // Registers broadCastNewMessage for "PlayOrPause" broadcasts on the activity. Each
            // call to onCreateView registers it again.
            content.registerReceiver(broadCastNewMessage, new IntentFilter("PlayOrPause"));
            sPref = content.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

            try {
                // Creating a WebView can throw on devices without a usable WebView. Both that case
                // and an empty user agent fall back to the fixed desktop string.
                useragent = new WebView(content).getSettings().getUserAgentString();
                if (useragent.isEmpty()) {
                    useragent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
                }
            } catch (Exception ex) {
                useragent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36";
            }
        }

        if(defaulsthared!=null && defaulsthared.contains("savespeed")) {
            savespeed=defaulsthared.getBoolean("savespeed",false);
        }
        if(defaulsthared!=null && defaulsthared.contains("disable_sleep")){
            if(defaulsthared.getBoolean("disable_sleep",false)) {
                try{
                    view.setKeepScreenOn(true);
                }catch (Exception ex){}
            }
        }

        retrieveExtras();
        try {
            playlistManager = ((MainApp) getActivity().getApplication()).getPlaylistManager();
        }catch (Exception ex){}

        // oldTitle tracks what was last playing: the saved "saved_text" value, or the player's
        // current item title. It is overwritten with newTitle when the player has no current item.
        if (sPref != null && sPref.contains("saved_text")) {
            oldTitle=sPref.getString("saved_text","");
        } else {
            oldTitle=newTitle;
            if(sPref!=null) {
                sPref.edit().putString("saved_text", oldTitle).apply();
            }
        }
        if (playlistManager != null && playlistManager.getCurrentItem() == null) {
            oldTitle = newTitle;
            if(sPref!=null) {
                sPref.edit().putString("saved_text", oldTitle).apply();
            }
        } else {
            if (playlistManager != null ) {
                if (playlistManager.getCurrentItem() != null) {
                    try {
                        oldTitle = playlistManager.getCurrentItem().getTitle();
                    }catch (Exception ex){}
                }
            }
        }
        if(content!=null && title!=null && !title.isEmpty()) {
            content.setTitle(title);
        }
        ImageButton imageViewopn = (ImageButton) view.findViewById(R.id.imageViewopenplaylist);
        LinearLayout timerLiner=(LinearLayout)view.findViewById(R.id.TimerLiner_new);
        LinearLayout linerSpeed=(LinearLayout)view.findViewById(R.id.linerSpeed);
        forward = (ImageButton) view.findViewById(R.id.BookPlayerForward_new);
        try {
            ImageButton imageButtonEquliser = (ImageButton) view.findViewById(R.id.imageButtonEquliser);
            imageButtonEquliser.setOnClickListener(view12 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    // The equalizer opens only for this book while audio is playing. The audio
                    // session id is passed in the arguments and is simply left out if reading it
                    // fails.
                    if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null && playlistManager.getAudioApi() != null && playlistManager.getAudioApi().isPlaying()) {
                        EqualizerFragment fragment = new EqualizerFragment();
                        Bundle dBundl = new Bundle();
                        try {
                            dBundl.putInt("session", playlistManager.getAudioApi().getAudiosseion());
                        } catch (Exception ex) {
                        }
                        fragment.setArguments(dBundl);
                        try {
                            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                        } catch (Exception ex) {
                        }
                        try {
                            fragment.show(fragmentManager, "dialogNote");
                        } catch (Exception exx) {
                        }
                    } else {
                        Toast mstoast = Toast.makeText(content, "С начала необходимо нажать плей!", Toast.LENGTH_LONG);
                        mstoast.setGravity(Gravity.CENTER, 0, 0);
                        mstoast.show();
                    }
                }
            });
        } catch (Exception ex) {
        }

        ImageButton imageViewNote = (ImageButton) view.findViewById(R.id.imageButtonOpneNote);
        imageViewNote.setOnClickListener(view1 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                // The notes dialog needs this book to be the one loaded in the player, but
                // playback does not need to be running.
                if (oldTitle.equals(newTitle) && playlistManager != null && playlistManager.getCurrentItem() != null) {
                    DialoNote dialoNote = new DialoNote();
                    try {
                        dialoNote.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    } catch (Exception ex) {
                    }
                    try {
                        dialoNote.show(fragmentManager, "dialogNote");
                    } catch (Exception exx) {
                    }
                } else {
                    Toast mstoast = Toast.makeText(content, "С начала необходимо нажать плей!", Toast.LENGTH_LONG);
                    mstoast.setGravity(Gravity.CENTER, 0, 0);
                    mstoast.show();
                }
            }
        });
        SpinnerPlaylist=(Spinner) view.findViewById(R.id.spinnerPlaylist);
        try {
            imageViewopn.setOnClickListener(view18 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    clikplayelist=true;
                    try{
                        SpinnerPlaylist.performClick();
                    }catch (Exception x){}
                }
            });
        }catch (Exception ex){}
        Spinerspeed=(Spinner) view.findViewById(R.id.spinnerSpeed_new);
        ImageButton imageViewSp=(ImageButton) view.findViewById(R.id.bookPlayerSpeedButton_new);
        imageViewSp.setOnClickListener(view19 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                clickSpeed();
            }
        });



        try {
            linerSpeed.setOnClickListener(view110 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    clickSpeed();
                }
            });
        }catch(Exception ex){}

        textViewLoadnewPlayer=(TextView) view.findViewById(R.id.textViewLoadNew);
        artworkView = (ImageView) view.findViewById(R.id.audio_player_image);
        currentPositionView = (TextView) view.findViewById(R.id.audio_player_position);
        durationView = (TextView) view.findViewById(R.id.audio_player_duration);
        seekBar = (SeekBar) view.findViewById(R.id.audio_player_seek);
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume, content.getTheme()));
            } else {
                seekBar.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume));
            }
        } catch (Exception x) {}
        // The saved position is restored only once per fragment instance, guarded by saveSeekbar.
        // Both values are stored as int milliseconds under "<bookFolder>_songPosit" and
        // "<bookFolder>_songDur". For a folder "abc", the keys are "abc_songPosit" and
        // "abc_songDur".
        if(sPref!=null && bookFolder!=null && !bookFolder.isEmpty() && sPref.contains(bookFolder+"_songPosit") && sPref.contains(bookFolder+"_songDur") && saveSeekbar==0){
            currentprogres=sPref.getInt(bookFolder+"_songPosit",(int)currentprogres);
            currentduration=sPref.getInt(bookFolder+"_songDur",(int)currentduration);
            saveSeekbar=1;
            seekBar.setMax((int)currentduration);
            seekBar.setProgress((int)currentprogres);
            currentPositionView.setText(AudioPlayerTestNew.formatMs(currentprogres));
            durationView.setText(AudioPlayerTestNew.formatMs(currentduration));
        }
        timebutton = (ImageButton) view.findViewById(R.id.BookPlayerTimerZzzButton_new);
        subtitleTextView = (TextView) view.findViewById(R.id.subtitle_text_view);
        boookRazdel=(TextView)view.findViewById(R.id.bookPlayerRazdelBook_new);
        bookDeklam1=(TextView)view.findViewById(R.id.decalamator_text_view);
        bookAutor1=(TextView)view.findViewById(R.id.autor_text_view);
        previousButton = (ImageButton) view.findViewById(R.id.audio_player_previous);
        playPauseButton = (ImageButton) view.findViewById(R.id.audio_player_play_pause);
        button30secnexn = (ImageButton) view.findViewById(R.id.bookPlayerButtonNext30sec_new);
        button30secprew= (ImageButton) view.findViewById(R.id.bookPlayerButtonPrew30sec_new);
        nextButton = (ImageButton) view.findViewById(R.id.audio_player_next);
        opisani=(TextView)view.findViewById(R.id.textVopis3_new);
        listSeria=(Spinner)view.findViewById(R.id.list_seria_new);
        gifImageView = (RelativeLayout) view.findViewById(R.id.animat1book_new);
        timefull=(TextView)view.findViewById(R.id.textViewfulltime2_new);
        numberProgressBar=(TextView)view.findViewById(R.id.progressBarJurnal_new);
        init();

        // The per-book keys are bookFolder plus a suffix. If bookFolder is null, Java string
        // concatenation gives "null_favorite".
        if(sPref!=null && sPref.contains(bookFolder+"_favorite")) {
            if(sPref.getInt(bookFolder+"_favorite",0)==1){
                forward.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
                forward.setTag("YES");
            }else{
                forward.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
        }
        // A per-book speed is restored only while the global savespeed setting is on.
        if(savespeed && sPref!=null && bookFolder!=null && !bookFolder.isEmpty() && sPref.contains(bookFolder+"_speed")) {
            speed=sPref.getFloat(bookFolder+"_speed",1f);
            try {
                textSpeed.setText("Скорость: " + speed);
            }catch (Exception ex){}
        }

        try{
        forward.setOnClickListener(view111 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                // Only a tag of exactly "NO" takes the add branch. A null tag goes to the removal
                // branch; the tag stays null when the stored "_favorite" flag is absent or not 1.
                if (forward.getTag() != null && !forward.getTag().equals("") && forward.getTag().equals("NO")) {

                    // Building the configuration can fail if Realm has not been initialised yet.
                    // The retry calls Realm.init with the activity first.
                    try{
                        myConfig = new RealmConfiguration.Builder()
                                .name("favorit_list_new.realm")
                                .build();
                    }catch (Exception ex){
                        Crashlytics.logException(ex);
                        if(content!=null) {
                            try {
                                Realm.init(content);
                                myConfig = new RealmConfiguration.Builder()
                                        .name("favorit_list_new.realm")
                                        .build();
                            } catch (Exception exe) {
                                Crashlytics.logException(exe);
                            }
                        }
                    }
                    if(myConfig!=null) {
                        try{
                        final Realm instance = Realm.getInstance(myConfig);
                        // The write runs on Realm's background thread. The success and error
                        // callbacks come back to this thread. Each callback closes the instance it
                        // was given.
                        instance.executeTransactionAsync(realm -> {
                            // In a non-empty realm, a book is added only if none already has the
                            // same title. Title, not id, is the duplicate key.
                            if (!realm.isEmpty()) {
                                RealmResults<book> books = realm.where(book.class).equalTo("titleBook", title).findAll();
                                if (books.size() == 0) {
                                    book filmModels = realm.createObject(book.class);
                                    filmModels.setId(id);
                                    filmModels.setTitleBook(title);
                                    filmModels.setCategoryBook(razdel);
                                    filmModels.setUrlCategoryBook(urlRazdel);
                                    filmModels.setCountPlus(plus);
                                    filmModels.setCountMinus(minus);
                                    filmModels.setUrlBook(http);
                                    filmModels.setUrlImage(urlImage);
                                    filmModels.setAutor1(autor);
                                    filmModels.setAutor2("");
                                    filmModels.setDeklamator1(deklamator);
                                    filmModels.setDeklamator2("");
                                    filmModels.setKratkoeOpisanie(kratkoe);
                                }
                            } else {
                                book filmModels = realm.createObject(book.class);
                                filmModels.setTitleBook(title);
                                filmModels.setId(id);
                                filmModels.setCategoryBook(razdel);
                                filmModels.setUrlCategoryBook(urlRazdel);
                                filmModels.setCountPlus(plus);
                                filmModels.setCountMinus(minus);
                                filmModels.setUrlBook(http);
                                filmModels.setUrlImage(urlImage);
                                filmModels.setAutor1(autor);
                                filmModels.setAutor2("");
                                filmModels.setDeklamator1(deklamator);
                                filmModels.setDeklamator2("");
                                filmModels.setKratkoeOpisanie(kratkoe);

                            }
                        }, () -> {
                            Toast mstoast = Toast.makeText(content, content.getResources().getString(R.string.book_add_favorite), Toast.LENGTH_SHORT);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            if(sPref!=null){
                                sPref.edit().putInt(bookFolder+"_favorite",1).apply();
                            }
                            forward.setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
                            forward.setTag("YES");
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        }, (error) -> {
                            Toast mstoast = Toast.makeText(content, error.toString(), Toast.LENGTH_SHORT);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        });
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        if(sPref!=null){
                            sPref.edit().putInt(bookFolder+"_favorite",0).apply();
                        }
                        forward.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        forward.setTag("NO");
                    }
                    }
                } else {
                    try{
                        myConfig = new RealmConfiguration.Builder()
                                .name("favorit_list_new.realm")
                                .build();
                    }catch (Exception ex){
                        Crashlytics.logException(ex);
                        try {
                            if (content != null) {
                                Realm.init(content);
                                myConfig = new RealmConfiguration.Builder()
                                        .name("favorit_list_new.realm")
                                        .build();
                            }
                        }catch(Exception e){
                            Crashlytics.logException(e);
                        }
                    }
                    if(myConfig!=null && content!=null) {
                        try{
                        final Realm instance = Realm.getInstance(myConfig);
                        instance.executeTransactionAsync(realm -> {
                            if (!realm.isEmpty()) {
                                // Removal deletes every stored book with this title, not just one.
                                RealmResults<book> results = realm.where(book.class).equalTo("titleBook", title).findAll();
                                if(results.size()>0) {
                                    results.deleteAllFromRealm();
                                }
                            }
                        }, () -> {
                            if(sPref!=null){
                                sPref.edit().putInt(bookFolder+"_favorite",0).apply();
                            }
                            forward.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            forward.setTag("NO");
                            try{
                                Toast mstoast = Toast.makeText(content, getString(R.string.book_remove_favorite), Toast.LENGTH_SHORT);
                                mstoast.setGravity(Gravity.CENTER, 0, 0);
                                mstoast.show();
                            }catch (Exception ex){}
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        }, (error) -> {
                            Toast mstoast = Toast.makeText(content, error.toString(), Toast.LENGTH_SHORT);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            if(!instance.isClosed()){
                                instance.close();

                            }
                        });
                    }catch (Exception ex){
                        Crashlytics.logException(ex);
                        if(sPref!=null){
                            sPref.edit().putInt(bookFolder+"_favorite",0).apply();
                        }
                        forward.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        forward.setTag("NO");
                    }
                    }
                }
            }
        });
        }catch (Exception ex){}
        SeekBar volumeseek=(SeekBar) view.findViewById(R.id.BookPlayerSeekBarVolume_new);
        final AudioManager audioManager = (AudioManager) content.getSystemService(Context.AUDIO_SERVICE);
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                volumeseek.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume, content.getTheme()));
            } else {
                volumeseek.setProgressDrawable(content.getResources().getDrawable(R.drawable.seek_bar_volume));
            }
        } catch (Exception x) {}

        if (audioManager != null) {
            try {
                // The volume bar maps one to one onto the STREAM_MUSIC index range, 0 up to the
                // stream maximum.
                volumeseek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                volumeseek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                // The listener is attached after the initial setProgress, so the current volume is
                // not written back on creation.
                volumeseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar bar, int pos, boolean fromUser) {
                        try {
                            // Flag 0 changes the volume without showing the system volume panel.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pos, 0);
                        } catch (Exception ex) {}
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }catch (Exception ex){}
        }

        // songList and playsongs are always recreated. arrayTitle and arrayHrev are kept if they
        // already exist, which the series check in the read-list loader depends on.
        playsongs=new RealmList<>();
        songList=new ArrayList<Song>();
        if(arrayTitle==null) {
            arrayTitle = new ArrayList<String>();
        }
        if(arrayHrev==null) {
            arrayHrev = new ArrayList<String>();
        }
        serials=new RealmList<>();
        fragmentManager = content.getSupportFragmentManager();

        if(deklamator!=null && !deklamator.isEmpty()) {
            bookDeklam1.setVisibility(View.VISIBLE);
            bookDeklam1.setText(deklamator);
            bookDeklam1.setOnClickListener(view112 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    Fragment fragment=new detailFragment();
                    Bundle bundle=new Bundle();
                    String http;
                    try {
                        // Turns the name into a lowercase path segment with hyphens for spaces.
                        // For example, "Ivan Petrov" becomes "ivan-petrov".
                        http=deklamator.replace(" ","-").toLowerCase();
                    }catch (Exception ex){
                        http=deklamator;
                    }
                    bundle.putString("href","https://audioknigi.zone/reader/"+http);
                    bundle.putString("title", deklamator);
                    bundle.putString("razdel",razdel);
                    fragment.setArguments(bundle);
                    // commitAllowingStateLoss commits even after the activity has saved its state.
                    // In that case the back-stack entry may be lost on restore.
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("detail").commitAllowingStateLoss();

                }
            });
        }else{
            bookDeklam1.setVisibility(View.GONE);
        }

        if(urlImage!=null && !urlImage.isEmpty()) {
            urlImage=urlImage.replace("www.","");
            urlImage=urlImage.replace("audioknigi-online.com","audioknigi-online.net");
            urlImage=urlImage.replace("audioknigi-online.net","audioknigi-online.me");
            urlImage=urlImage.replace("audioknigi-online","audioknigi");
            urlImage=urlImage.replace(".me",".zone");
            // On SDK 24 and below, artwork is requested over http instead of https.
            if (!android.text.TextUtils.isEmpty(urlImage) && Build.VERSION.SDK_INT<=24) {
                urlImage=urlImage.replace("https://","http://");
            }
            glide.load_4(urlImage).into(artworkView);

        } else {
            glide.load_7(R.drawable.default_album_art).into(artworkView);
        }



        if(autor!=null && !autor.isEmpty()) {
            // One detailFragment and one Bundle are created here and reused on every tap of the
            // author name.
            Fragment fragment=new detailFragment();
            Bundle bundle=new Bundle();
            bookAutor1.setVisibility(View.VISIBLE);
            bookAutor1.setText(autor);
            bookAutor1.setOnClickListener(view113 -> {
                if (downloaView.getVisibility() == View.VISIBLE) {
                    downloaView.setVisibility(View.GONE);
                } else {
                    String http;
                    try {
                        http=autor.replace(" ","-").toLowerCase();
                    }catch (Exception ex){
                        http=autor;
                    }
                    bundle.putString("href","https://audioknigi.zone/tag/"+http);
                    bundle.putString("title", autor);
                    bundle.putString("razdel",razdel);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("detail").commitAllowingStateLoss();

                }
            });
        }else{
            bookAutor1.setVisibility(View.GONE);
        }

        if(razdel!=null && !razdel.isEmpty()) {
            boookRazdel.setText(razdel);
            if(urlRazdel!=null && !urlRazdel.isEmpty()) {
                boookRazdel.setOnClickListener(view114 -> {
                    if (downloaView.getVisibility() == View.VISIBLE) {
                        downloaView.setVisibility(View.GONE);
                    } else {
                        // razdel is re-read from the view text before navigating. Navigation is
                        // skipped when that text is empty.
                        if(boookRazdel.getText()!=null){
                            try {
                                razdel=boookRazdel.getText().toString();
                            }catch (Exception ex){}
                        }
                        if(!razdel.isEmpty()){
                            Fragment fragment=new detailFragment();
                            Bundle bundle=new Bundle();
                            bundle.putString("href",urlRazdel);
                            bundle.putString("title", razdel);
                            bundle.putString("razdel",razdel);
                            fragment.setArguments(bundle);
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).addToBackStack("detail").commitAllowingStateLoss();
                        }
                    }
                });
            }
        }

        // Builds 31 spinner entries. Index 0 is the "Скорость:" label. Indices 1–10 are 0.1 to
        // 1.0, indices 11–20 are 1.1 to 2.0, and indices 21–30 are 2.1 to 3.0.
        final ArrayList<String> arrayListSpeed = new ArrayList<String>();
        for(int i=0; i< 11;i++){
            if(i==0){
                arrayListSpeed.add("Скорость:");
            }else{
                if(i<10){
                    arrayListSpeed.add("0."+i);
                }else{
                    arrayListSpeed.add("1.0");
                }
            }
        }
        for(int i=1; i< 11;i++){

            if(i<10){
                arrayListSpeed.add("1."+i);
            }else{
                arrayListSpeed.add("2.0");
            }
        }

        // The loop runs to 20, but only i < 10 and i == 10 add entries. Values 11 to 20 add
        // nothing, so 3.0 is the top speed.
        for(int i=1; i< 21;i++){

            if(i<10){
                arrayListSpeed.add("2."+i);
            }else{
                if(i==10){
                    arrayListSpeed.add("3.0");
                }
            }
        }
        final ArrayAdapter<String> adapter_hash = new ArrayAdapter<String>(content, R.layout.spinner_item_speed, arrayListSpeed);
        Spinerspeed.setAdapter(adapter_hash);
        try {
        Spinerspeed.setSelection(0);
        Spinerspeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                // Position 0 is the label. Ignoring it lets setSelection(0) reset the spinner
                // without triggering another speed change, including the initial selection the
                // spinner reports when it is attached.
                if (position > 0) {
                    try {
                        // If parsing fails, the previous speed value is kept.
                        speed = Float.parseFloat(arrayListSpeed.get(position).trim());
                    }catch (Exception ex){}

                    if (speed > 0f) {
                        // The choice is written to preferences before the playback check below. A
                        // speed picked while paused is still stored for this book when savespeed
                        // is on.
                        if (savespeed && sPref != null && bookFolder!=null && !bookFolder.isEmpty()) {
                            sPref.edit().putFloat(bookFolder + "_speed", speed).apply();
                        }
                        // The speed is sent to the player only while PlayorPause is true.
                        // Otherwise a toast is shown and the spinner goes back to the label. The
                        // speed field itself has already changed by this point.
                        if (PlayorPause && playlistManager != null && playlistManager.getAudioApi() != null) {

                            try{
                            playlistManager.getAudioApi().chnageSpeed(speed);
                            }catch (Exception ex){}

                            try {
                                textSpeed.setText("Скорость: " + arrayListSpeed.get(position));
                            }catch (Exception ex){}
                        } else {
                            Toast mstoast = Toast.makeText(content, "Сначала нажмите плей!", Toast.LENGTH_LONG);
                            mstoast.setGravity(Gravity.CENTER, 0, 0);
                            mstoast.show();
                            Spinerspeed.setSelection(0);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        }catch (Exception ex){
            Crashlytics.logException(ex);
        }
        TextTimer=(TextView)view.findViewById(R.id.BookPlayerTimerText_new);
        timerLiner.setOnClickListener(view115 -> {
            if (downloaView.getVisibility() == View.VISIBLE) {
                downloaView.setVisibility(View.GONE);
            } else {
                // TimerPause is called while the previous preset is still marked open, before the
                // new duration is chosen.
                if(timerOpen){
                    TimerPause();
                }
                // Each tap on the timer row moves to the next preset and wraps back to off. The
                // cycle is 10, 20, 30, 45, 60, 90, 120, 150 and 180 minutes, then off. Values are
                // in milliseconds: the fourth step is 4.5 × 10 × 60000 = 2,700,000 ms, which is 45
                // minutes.
                switch(time){
                    case 0:
                        timText = (long)(10*60000);
                        time=1;
                        timerOpen=true;
                        break;
                    case 1:
                        timText = (long)(2*10*60000);
                        time=2;
                        timerOpen=true;
                        break;
                    case 2:
                        timText = (long)(3*10*60000);
                        time=3;
                        timerOpen=true;
                        break;
                    case 3:
                        timText = (long)(4.5f*10*60000);
                        time=4;
                        timerOpen=true;
                        break;
                    case 4:
                        timText = (long)(6*10*60000);
                        time=5;
                        timerOpen=true;
                        break;
                    case 5:
                        timText = (long)(9*10*60000);
                        time=6;
                        timerOpen=true;
                        break;
                    case 6:
                        timText = (long)(12*10*60000);
                        time=7;
                        timerOpen=true;
                        break;
                    case 7:
                        timText = (long)(15*10*60000);
                        time=8;
                        timerOpen=true;
                        break;
                    case 8:
                        timText = (long)(18*10*60000);
                        time=9;
                        timerOpen=true;
                        break;
                    case 9:
                        timText=0;
                        time=0;
                        timerOpen=false;
                        break;
                }
                // updatateTime is started only for an active preset. Turning the timer off just
                // recolours the button, and timText is left at 0.
                if(timerOpen) {
                    timebutton.setColorFilter(Color.BLUE);
                    TextTimer.setText(AudioPlayerTestNew.formatMs(timText));
                    updatateTime();
                }else {
                    timebutton.setColorFilter(Color.WHITE);
                }
            }
        });

        // bookSeria is a Boolean and is unboxed here. It must be non-null by this point, or this
        // line throws NullPointerException.
        if(!bookSeria){
            songList=new ArrayList<Song>();
            // Only books marked "_reading" are rebuilt from the local read list. Every other path
            // loads through AsyncTaskHe.
            if(sPref!=null && sPref.contains(bookFolder + "_reading") ) {
                try{
                    myConfig = new RealmConfiguration.Builder()
                            .name("read_list_news.realm")
                            .build();
                }catch (Exception ex){
                    Crashlytics.logException(ex);
                    try{
                        Realm.init(content);
                        myConfig = new RealmConfiguration.Builder()
                                .name("read_list_news.realm")
                                .build();
                    }catch(Exception e){
                        Crashlytics.logException(e);
                    }
                }

                try{
                Realm instance=Realm.getInstance(myConfig);
                try {
                    // This lambda runs on Realm's worker thread. It fills songList, serials,
                    // arrayTitle, arrayHrev, id, urlRazdel and kratkoe, which the success callback
                    // then reads on the UI thread.
                    instance.executeTransactionAsync(realm -> {

                        if (!realm.isEmpty()) {
                            // With no id, the book folder name is used as the lookup key.
                            if(TextUtils.isEmpty(id)){
                                id=bookFolder;
                            }
                            book filmModel=realm.where(book.class).equalTo("id", id).findFirst();

                            if(filmModel!=null) {
                                urlRazdel = filmModel.getUrlCategoryBook();
                                kratkoe = filmModel.getKratkoeOpisanie();
                                id=filmModel.getId();
                                serials = filmModel.getSerilas();
                                // The series lists are filled only when both are empty and cilkly
                                // is false. Because they are not recreated when already present,
                                // this stops entries from doubling when the view is built again.
                                if(!cilkly && arrayTitle.isEmpty() && arrayHrev.isEmpty() ){

                                    for (Serial serial : serials) {
                                        arrayTitle.add(serial.getTitleSerila());
                                        // Every stored series URL gets a trailing newline before
                                        // it is passed to SongAdapter.
                                        arrayHrev.add(serial.getUrlSerial()+ "\n");
                                    }
                                }

                            }
                            if(filmModel!=null) {
                                playsongs = filmModel.getRealmList();
                                for (Playsong playsong : playsongs) {
                                    String image="";
                                    try {
                                        image=playsong.getUrlImage();
                                    }catch(Exception ex){}
                                    try {
                                        if (image != null && !image.isEmpty()) {
                                            image=image.replace("www.","");
                                            image=image.replace("audioknigi-online.com","audioknigi-online.net");
                                            image=image.replace("audioknigi-online.net","audioknigi-online.me");
                                            image=image.replace("audioknigi-online","audioknigi");
                                            image=image.replace(".me",".zone");
                                        }
                                    }catch (Exception ex){

                                    }
                                    songList.add(new Song(playsong.getId(),playsong.getNumberBook(), playsong.getUrlBook(), playsong.getTitle(), playsong.getArtist(),image));
                                }

                            }
                        }
                    }, () -> {


                        try{

                        // An empty result from the read list falls back to AsyncTaskHe, the same
                        // loader used for books without a stored list.
                        if(songList!=null && songList.size()>0){

                            ArrayList<String> arraySpin = new ArrayList<>();
                            for (Song s : songList) {
                                arraySpin.add(s.getTitle());
                            }
                            if (arraySpin.size() > 0) {

                                SpinAdapter adapter = new SpinAdapter(content, arraySpin);
                                SpinnerPlaylist.setAdapter(adapter);

                                // plays the chosen track only after the playlist button opened the spinner
                                SpinnerPlaylist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {

                                        if(clikplayelist){
                                            // The flag is cleared before playing, so later
                                            // selections not started from the playlist button do
                                            // not restart playback.
                                            clikplayelist=false;
                                            if(position >=0 && position <songList.size() && songList.get(position)!=null && songList.get(position).getTitle()!=null){
                                                playList(position,songList.get(position).getTitle(),songList.get(position).getUrlBook(),songList.get(position).getImageSong());
                                            }
                                        }



                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                            }
                        }else{
                            AsyncTaskHe sse=new AsyncTaskHe();
                            sse.execute();
                        }

                        }catch(Exception ex){}

                            if (arrayTitle!=null && arrayTitle.size()>0 && arrayHrev!=null && arrayHrev.size()>0) {

                                if(listSeria.getVisibility()==View.GONE){
                                    listSeria.setVisibility(View.VISIBLE);
                                }
                                SongAdapter adapter1 = new SongAdapter(newTitle,fragmentManager, content,arrayTitle,arrayHrev);
                                listSeria.setAdapter(adapter1);

                            }

                        // Restores the last track index saved for this book. An index past the end
                        // of the list only makes the subtitle update below fail silently.
                        if(sPref.contains(bookFolder + "_songList") ){
                            selectedPosition=sPref.getInt(bookFolder + "_songList",0);
                        }

                        // The subtitle shows "<track title> (n из total)". For example,
                        // selectedPosition 2 in a 12-track list shows "(3 из 12)". It is set when
                        // nothing is loaded in the player, or when oldTitle differs from newTitle.
                        if(playlistManager!=null && playlistManager.getCurrentItem()==null && songList.size()>0){
                            try{
                                subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " ("+ (selectedPosition + 1)+" из "+ songList.size()+")");
                            }catch(Exception ex){}
                        }else{
                            if(!oldTitle.equals(newTitle) && songList.size()>0){
                                try{
                                    subtitleTextView.setText(songList.get(selectedPosition).getTitle() + " ("+ (selectedPosition + 1)+" из "+ songList.size()+")");
                                }catch(Exception ex){}
                            }
                        }

                        try{
                        if (kratkoe!= null && !kratkoe.isEmpty()) {

                            opisani.setOnClickListener(view116 -> {
                                if (downloaView.getVisibility() == View.VISIBLE) {
                                    downloaView.setVisibility(View.GONE);
                                } else {
                                    dialogBuilder = new AlertDialog.Builder(content);
                                    LayoutInflater layoutInflater = (LayoutInflater) content.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    if(layoutInflater!=null) {
                                        View dialogView = layoutInflater.inflate(R.layout.opisanie_dialog_spisok, null);
                                        TextView opisanieD = (TextView) dialogView.findViewById(R.id.textViewopisa_new);
                                        opisanieD.setText(kratkoe);
                                        dialogBuilder.setView(dialogView);
                                        b = dialogBuilder.create();
                                        b.show();
                                        opisanieD.setOnClickListener(view1 -> {
                                            if (b != null) {
                                                b.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        }catch (Exception ex){}

                            if(gifImageView!=null && gifImageView.getVisibility()==View.VISIBLE){
                                gifImageView.setVisibility(View.GONE);
                            }
                            if(numberProgressBar!=null && numberProgressBar.getVisibility()==View.VISIBLE){
                                numberProgressBar.setVisibility(View.GONE);
                            }
                            // The instance is closed here, on the thread that opened it, after the
                            // UI has been filled.
                            if(!instance.isClosed()){
                                instance.close();

                            }

                    }, (error) -> {
                            AsyncTaskHe sse = new AsyncTaskHe();
                            sse.execute();
                            if(!instance.isClosed()){
                                instance.close();

                            }
                    });
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    AsyncTaskHe sse = new AsyncTaskHe();
                    sse.execute();

                    if(!instance.isClosed()){
                        instance.close();

                    }
                }
                }catch (Exception ex){
                    Crashlytics.logException(ex);
                    AsyncTaskHe sse = new AsyncTaskHe();
                    sse.execute();

                }
            }else{

                AsyncTaskHe sse= new AsyncTaskHe();
                sse.execute();
            }
            // The total listening time text is restored from "<bookFolder>_fulltime" only for
            // books that are not series.
            if(sPref!=null && sPref.contains(bookFolder + "_fulltime")){
                fulltextimetplay=sPref.getString(bookFolder + "_fulltime","");
                timefull.setText(fulltextimetplay);
            }

        }else{
            // Series books always load through AsyncTaskHe and never through the local read list.
            AsyncTaskHe sse= new AsyncTaskHe();
            sse.execute();
        }

        return view;
    }

    /**
     * Queues downloads for the whole playlist on a background thread. Only tracks for which the
     * tracker's isDownloaded returns 1 are passed to onSampleDownloadButtonClicked. Other values
     * are skipped.
     */
    @SuppressLint("StaticFieldLeak")
    private class downloadAll extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {


            // This iterates the fragment's songList directly. If the list gains or loses entries
            // while the loop runs, the ArrayList iterator throws ConcurrentModificationException.
            for (Song song: songList) {
                String river=song.getUrlBook();
                // This rewrite applies only when the SDK level is exactly 24. The artwork rewrite
                // in onCreateView uses 24 and below, so the two rules differ on older devices.
                if (Build.VERSION.SDK_INT == 24 && !TextUtils.isEmpty(river)) {
                    river=river.replace("https://","http://");
                }

                Uri uri=Uri.parse(river);
                if(uri!=null){

                int isDownloaded =downloadTracker.isDownloaded(uri);

                if(isDownloaded==1) {

                    try{
                        // Waits one second before each qualifying track. A playlist with 30 such
                        // tracks therefore needs at least 30 seconds to queue.
                        Thread.sleep(1000);
                    }catch(Exception ex){}

                    onSampleDownloadButtonClicked(song);
                 }
                }

            }

            return null;
        }
    }
}
