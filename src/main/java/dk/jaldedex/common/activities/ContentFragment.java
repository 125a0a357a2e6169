package dk.jaldedex.common.activities;

import androidx.fragment.app.Fragment;

/**
 * Base class of the app's content pages (results, news, social, info lists...): a plain androidx
 * Fragment whose subclasses override its lifecycle methods.
 */
public class ContentFragment extends Fragment {
}
