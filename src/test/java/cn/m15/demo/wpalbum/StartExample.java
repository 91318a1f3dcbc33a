/*
 * Starts the main activity under Robolectric, waits for the album list, then prints what the
 * screen shows: the spinner, the list, and each row's texts or the footer's state.
 */
package cn.m15.demo.wpalbum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.demo.wpalbum.activity.MainActivity;

import com.gomo.alock.theme.galaxy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app against the albums stand-in and prints its screen; a plain mvn test skips it. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void printScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.rv_album);
        // Runs at least five rounds and at most fifty. Real sleeps let the request thread finish,
        // idle runs the main-thread work it posts, and the loop ends early once the list shows.
        for (int i = 0; i < 50 && (i < 5 || !list.isShown()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("spinner shows: " + activity.findViewById(R.id.progress_bar).isShown());
        System.out.println("list shows: " + list.isShown());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without the album image view are the footer.
            ImageView image = row.findViewById(R.id.iv_album_main);
            // "image loaded" only means that a drawable is set on the view.
            System.out.println(image == null ? "footer shows: " + row.isShown()
                    : "row: " + text(row, R.id.tv_album_title) + " | " + text(row, R.id.tv_album_size) + " | "
                    + text(row, R.id.tv_album_count) + " | image loaded: " + (image.getDrawable() != null));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
