package dk.jaldedex.common.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.resources.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the content screens the way the app does, on the stand-in server's content. */
final class ContentScreens {

    private ContentScreens() {
    }

    /** Stores the server's content file as the content update does, once the app has its config (a first start clears stored files). */
    static void download(String name) throws Exception {
        download("https://results.example/content/" + name, name);
    }

    static void download(String url, String name) throws Exception {
        App.getDataStore();
        try (InputStream in = new URL(url).openStream();
             OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            in.transferTo(out);
        }
    }

    /** The HTTP status the server answers for this page, as the browser asks for it. */
    static int status(String url) throws IOException {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** Starts a screen as a drawer row does, with the extras the row puts in, in an app started from its home screen. */
    static <T extends FragmentActivity> T open(Class<T> screen, String... extras) {
        RemoteConfigManager.initRemoteConfig();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Intent.EXTRA_TITLE, "Row");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The intent as the started activity gets it: through a Parcel, as Android hands it on. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(ContentScreens.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    /** The page the pager shows at this position. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(FragmentActivity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** The page titles of the screen's pager. */
    static List<String> tabs(FragmentActivity screen) {
        ViewPager pager = screen.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** The text the row view with this id shows, for each row the adapter makes. */
    static List<String> column(Adapter adapter, ViewGroup parent, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
