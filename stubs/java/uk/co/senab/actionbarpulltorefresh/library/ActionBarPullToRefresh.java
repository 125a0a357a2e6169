/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh (uk.co.senab.actionbarpulltorefresh,
 * not served): the builder that sets up a PullToRefreshLayout with its pullable views, the
 * delegates that tell when those views are at their top, and the refresh listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    /**
     * Starts a setup. The library drew its progress header in the activity's action bar; here the
     * layout shows its own spinner, so the activity is not needed.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {

        private View[] pullableViews;
        private final Map<Class<?>, ViewDelegate> delegates = new LinkedHashMap<>();
        private OnRefreshListener listener;

        private SetupWizard() {
        }

        /** Only these views start a refresh when pulled; without this call, all children do. */
        public SetupWizard theseChildrenArePullable(View... views) {
            pullableViews = views;
            return this;
        }

        /** Views of this class (or a subclass) ask the delegate whether they are at their top. */
        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            delegates.put(viewClass, delegate);
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(pullableViews, delegates, listener);
        }
    }
}
