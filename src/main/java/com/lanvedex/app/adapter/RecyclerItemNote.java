package com.lanvedex.app.adapter;

/**
 * A note of the player: its text, the position in the track in ms, and the track's index.
 */
public class RecyclerItemNote {
    private final String title;
    private final long position;
    private final int listposition;

    public RecyclerItemNote(String title, long position, int listposition) {
        this.title = title;
        this.position = position;
        this.listposition = listposition;
    }

    public String getTitle() {
        return title;
    }

    public Long getPosition() {
        return position;
    }

    public int getListposition() {
        return listposition;
    }
}
