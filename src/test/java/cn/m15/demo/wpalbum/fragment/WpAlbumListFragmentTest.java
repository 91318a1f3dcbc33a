/*
 * Runs the real app under Robolectric against an HttpServer on the port of api_base_url, which
 * records and answers every album and image request. Album pages are generated from the page
 * number, one-off answers can be queued, and a latch can hold answers back. Tests drive the main
 * looper by hand through waitFor, settle and scroll while the request and server threads run for
 * real. They then check the list, its footer, started intents and the exact requests sent.
 */
package cn.m15.demo.wpalbum.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.m15.demo.wpalbum.activity.MainActivity;
import cn.m15.demo.wpalbum.api.GetAlbumsRequest;
import cn.m15.demo.wpalbum.model.WpAlbum;
import cn.m15.demo.wpalbum.views.LoadNextListView;

import com.gomo.alock.theme.galaxy.R;
import com.google.common.util.concurrent.Uninterruptibles;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The album list as the app starts it, with albums served on the api_base_url address. */
@RunWith(RobolectricTestRunner.class)
public class WpAlbumListFragmentTest {

    private static final String PAGE = "/albums?page=";

    private final String mBaseUrl = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
    /**
     * Request URIs in arrival order, written on server threads and read by the test.
     */
    private final List<String> mAlbumRequests = new CopyOnWriteArrayList<>();
    private final List<String> mImageRequests = new CopyOnWriteArrayList<>();
    /** One-off answers to the next album requests: "500" for that status, else the body. */
    private final Queue<String> mNextAnswers = new ConcurrentLinkedQueue<>();
    /**
     * A count of 0 lets every answer go at once; a test that needs the spinner swaps in a latch of
     * 1, and volatile lets server threads see the swap.
     */
    private volatile CountDownLatch mHold = new CountDownLatch(0);
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // Robolectric ends Picasso's threads after each test: the app gets a new one.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // Touch mode, as for a user: no list selection pulls the list back.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);

        // Binds the port of api_base_url, so the app's own URLs reach this server.
        mServer = HttpServer.create(new InetSocketAddress("localhost", URI.create(mBaseUrl).getPort()), 0);
        mServer.createContext("/", exchange -> {
            String request = exchange.getRequestURI().toString();
            boolean album = request.startsWith(PAGE);
            (album ? mAlbumRequests : mImageRequests).add(request);
            // Recording comes first, so a test can see the request while its answer is still held.
            Uninterruptibles.awaitUninterruptibly(mHold);
            // Queued answers win over generated pages. The page is the single digit after page=,
            // so /albums?page=2 gives page 2, and images get an empty answer.
            String answer = album && !mNextAnswers.isEmpty() ? mNextAnswers.remove()
                    : album ? page(request.charAt(PAGE.length()) - '0') : "";
            // No kept-alive connection outlives this test's server.
            exchange.getResponseHeaders().set("Connection", "close");
            // An empty answer means 404 and "500" means 500; anything else, even "not json", is
            // sent with 200.
            exchange.sendResponseHeaders(answer.isEmpty() ? 404 : answer.equals("500") ? 500 : 200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Releases any held handler threads first, since stop(0) does not wait for exchanges to
        // finish.
        mHold.countDown();
        mServer.stop(0);
    }

    /**
     * Pages 0 to 2 hold ten albums each and later pages none. Album i of page p is Album p.i, i
     * MB, count i + 1, with source <base>img/a<p><i> and package pkg<p><i>, except album 1, whose
     * package is empty. So page 0, album 0 is Album 0.0, 0 MB, 1, pkg00.
     */
    private String page(int page) {
        List<String> albums = new ArrayList<>();
        for (int i = 0; page < 3 && i < 10; i++) {
            albums.add(String.format("{\"name\":\"Album %d.%d\",\"size\":\"%d MB\",\"count\":\"%d\","
                    + "\"source\":\"%simg/a%d%d\",\"packageName\":\"%s\"}",
                    page, i, i, i + 1, mBaseUrl, page, i, i == 1 ? "" : "pkg" + page + i));
        }
        return "{\"albums\":[" + String.join(",", albums) + "]}";
    }

    /**
     * Polls up to 500 rounds, about five seconds, then fails the test. Real sleeps let the request
     * threads progress, and idleFor advances the paused main looper and runs whatever is due.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Leaves time for pending work, so that a test can then assert that nothing more happened.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The count includes the footer, so a count above 1 means the first page is in: 10 albums plus
     * the footer make 11.
     */
    private static LoadNextListView list(ActivityController<MainActivity> controller) throws InterruptedException {
        LoadNextListView list = controller.get().findViewById(R.id.rv_album);
        waitFor(() -> list.getCount() > 1);
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Scrolls as far as the list goes that way. */
    private static void scroll(LoadNextListView list, int direction) {
        // Twenty list heights reach the end of any page served here.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(direction * list.getHeight());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listOpensWithFirstPageAndItsImages() throws Exception {
        // Holds the first answer so that the loading state can be checked before the answer
        // arrives.
        mHold = new CountDownLatch(1);
        MainActivity activity = start().get();
        waitFor(() -> !mAlbumRequests.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_album).getVisibility());

        mHold.countDown();
        View screen = activity.getWindow().getDecorView();
        waitFor(() -> screen.findViewById(R.id.tv_album_title) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Album 0.0 0 MB 1", text(screen, R.id.tv_album_title) + " "
                + text(screen, R.id.tv_album_size) + " " + text(screen, R.id.tv_album_count));
        // Only the request for album 0.0's image is checked, since every image gets a 404.
        waitFor(() -> mImageRequests.contains("/img/a00_480x.webp"));
    }

    @Test
    public void firstPageThatFailsOrIsEmptyEndsTheSpinner() throws Exception {
        // Each start takes the next queued answer: the first screen gets a 500 and the second an
        // empty page.
        mNextAnswers.addAll(List.of("500", "{\"albums\":[]}"));
        for (boolean failed : new boolean[] {true, false}) {
            MainActivity activity = start().get();
            waitFor(() -> activity.findViewById(R.id.rv_album).isShown());
            assertFalse(activity.findViewById(R.id.progress_bar).isShown());
            View footer = activity.findViewById(R.id.tv_footer);
            // Only the failed load leaves a visible footer; after an empty page the footer is
            // absent or hidden.
            assertEquals(failed, footer != null && footer.isShown());
        }
    }

    @Test
    public void scrollingToTheEndAddsPagesUntilAnEmptyOneEndsTheList() throws Exception {
        LoadNextListView list = list(start());
        scroll(list, 1);
        // Each page adds ten rows ahead of the footer: 11, then 21, then 31.
        waitFor(() -> list.getCount() == 21);
        scroll(list, 1);
        waitFor(() -> list.getCount() == 31);
        assertEquals("Album 1.0", ((WpAlbum) list.getItemAtPosition(10)).mName);

        scroll(list, 1);
        // The empty page 3 removes the footer and ends loading.
        waitFor(() -> list.getFooterViewsCount() == 0);
        settle();
        // After settle, any further request would show up here, so each page was asked for exactly
        // once.
        assertEquals(List.of(PAGE + 0, PAGE + 1, PAGE + 2, PAGE + 3), mAlbumRequests);
    }

    @Test
    public void failedPageIsAskedAgainOnlyAfterScrollingAwayAndBack() throws Exception {
        LoadNextListView list = list(start());
        // Page 1 fails twice: once by status, and once as a 200 whose body is not JSON.
        mNextAnswers.addAll(List.of("500", "not json"));
        String error = list.getContext().getString(R.string.wpa_error_request_hint);
        for (int attempt = 1; attempt <= 2; attempt++) {
            scroll(list, 1);
            waitFor(() -> text(list, R.id.tv_footer).equals(error));
            // Scrolling on while the error shows must not resend: requests stay at page 0 plus one
            // per attempt, giving 2 and then 3.
            scroll(list, 1);
            settle();
            assertEquals(attempt + 1, mAlbumRequests.size());
            // Scrolling back up restores the load-next text, and the next scroll down asks again.
            scroll(list, -1);
            assertEquals(list.getContext().getString(R.string.wpa_load_next_page), text(list, R.id.tv_footer));
        }
        // The third try gets the generated page 1, making 21 rows.
        scroll(list, 1);
        waitFor(() -> list.getCount() == 21);
    }

    @Test
    public void tapOnAlbumOpensStorePageOfItsPackage() throws Exception {
        LoadNextListView list = list(start());
        // Position 0 is album 0.0, whose package is pkg00.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=pkg00", intent.getDataString());

        // Position 1 has an empty package and position 10 is the footer; neither starts anything,
        // because the first intent was already taken above.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 10, 10);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void recreatedScreenKeepsItsAlbumsAndAsksForTheNextPage() throws Exception {
        ActivityController<MainActivity> controller = start();
        list(controller);
        // The recreated screen must show its rows again without a second request for page 0.
        LoadNextListView list = list(controller.recreate());
        scroll(list, 1);
        waitFor(() -> list.getCount() == 21);
        assertEquals(List.of(PAGE + 0, PAGE + 1), mAlbumRequests);
    }

    @Test
    public void leavingTheScreenDropsLateResults() throws Exception {
        boolean[] called = {false};
        // Executed and cancelled at once, a request calls neither listener, even after settling.
        GetAlbumsRequest request = new GetAlbumsRequest(RuntimeEnvironment.getApplication(),
                data -> called[0] = true, (tag, error) -> called[0] = true).setRequestParams(0);
        request.execute();
        request.cancel();
        settle();
        assertFalse(called[0]);

        ActivityController<MainActivity> controller = start();
        LoadNextListView list = list(controller);
        WpAlbumListFragment fragment = (WpAlbumListFragment) controller.get().getSupportFragmentManager()
                .getFragments().get(0);
        controller.pause().stop().destroy();
        // A result arriving after destroy is dropped: the old list keeps its 10 albums and its
        // footer.
        fragment.onResult(new ArrayList<>(List.of(new WpAlbum())));
        assertEquals(11, list.getCount());
    }

    @Test
    public void listViewHandsScrollEventsToItsDelegateAndCanStopLoading() throws Exception {
        LoadNextListView list = list(start());
        List<String> events = new ArrayList<>();
        list.setDelegateOnScrollListener(new LoadNextListView.DelegateOnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                events.add("state " + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                events.add("scroll");
            }
        });
        // With loading off, the footer goes and reaching the end asks for nothing more.
        list.setLoadNextEnable(false);
        list.smoothScrollBy(100000, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        // Position 9 is the last album of page 0, so no page was added.
        assertEquals(9, list.getLastVisiblePosition());
        assertEquals(0, list.getFooterViewsCount());
        // 2 and 0 are AbsListView's fling and idle scroll states.
        assertTrue(events.containsAll(List.of("state 2", "scroll", "state 0")));
        assertEquals(List.of(PAGE + 0), mAlbumRequests);
    }
}
