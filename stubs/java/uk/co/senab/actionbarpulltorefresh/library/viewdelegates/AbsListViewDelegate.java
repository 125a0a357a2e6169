/*
 * Stand-in for ActionBar-PullToRefresh's AbsListViewDelegate (uk.co.senab.actionbarpulltorefresh,
 * not served): a list is ready for a pull when it is empty or scrolled to its very top.
 */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        AbsListView list = (AbsListView) view;
        if (list.getCount() == 0) {
            return true;
        }
        if (list.getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = list.getChildAt(0);
        return first != null && first.getTop() >= list.getPaddingTop();
    }
}
