package dk.jaldedex.common.activities;

import android.view.View;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public final class StickyListPullDelegate extends AbsListViewDelegate {

    /*
    * Checks pull readiness on the list wrapped by the sticky header view.
    * */

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        return super.isReadyForPull(((StickyListHeadersListView) view).getWrappedList(), x, y);
    }

}
