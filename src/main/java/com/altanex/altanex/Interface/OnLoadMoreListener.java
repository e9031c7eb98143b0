/*
 * Declares a single callback for requesting that more items be loaded.
 */
package com.altanex.altanex.Interface;

public interface OnLoadMoreListener {
    void onLoadMore();
}
