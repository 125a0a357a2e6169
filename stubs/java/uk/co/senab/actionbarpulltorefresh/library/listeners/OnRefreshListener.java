/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener (uk.co.senab.actionbarpulltorefresh,
 * not served): told when the user has pulled a PullToRefreshLayout far enough to refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /** @param view the pullable view the user pulled */
    void onRefreshStarted(View view);
}
