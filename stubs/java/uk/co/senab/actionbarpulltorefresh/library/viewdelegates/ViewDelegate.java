/*
 * Stand-in for ActionBar-PullToRefresh's ViewDelegate (uk.co.senab.actionbarpulltorefresh, not
 * served): tells PullToRefreshLayout whether a pullable view of some class is at its top, so a pull
 * there starts a refresh instead of scrolling the view.
 */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {

    /** @param x,y where the pull began, relative to the view */
    boolean isReadyForPull(View view, float x, float y);
}
