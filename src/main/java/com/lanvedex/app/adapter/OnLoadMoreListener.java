/*
 * Callback interface with one no-argument method, onLoadMore, returning nothing.
 */
package com.lanvedex.app.adapter;

public interface OnLoadMoreListener {

    void onLoadMore();
}
