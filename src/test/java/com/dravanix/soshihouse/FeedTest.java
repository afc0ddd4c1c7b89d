/*
 * Drives the main screen under Robolectric against TestServer. Each test puts feed pages into
 * BODIES and starts SoshiHouseActivity. It then calls runService to execute the SoshiService
 * intent the activity started, and checks the list adapter, the pull-to-refresh view, toasts and
 * started services. freshSingletons runs before each test so it gets a new SoshiRequestManager, a
 * new MemoryProvider and an empty server. article, page and pages build the JSON the app fetches,
 * and pull fakes a finger on the list.
 */
package com.dravanix.soshihouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dravanix.soshihouse.configs.Extras;
import com.dravanix.soshihouse.memprovider.MemoryProvider;
import com.dravanix.soshihouse.models.Article;
import com.dravanix.soshihouse.requestmanager.SoshiRequestManager;
import com.dravanix.soshihouse.services.SoshiService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The article feed as the main screen loads it from the tests' own feed server. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Setting sInstance to null makes the next getInstance or from call build a new object. Both
     * classes must keep a static field with exactly that name, or getDeclaredField throws.
     * Clearing BODIES makes every page the test does not put answer 503.
     */
    @Before
    public void freshSingletons() throws Exception {
        // Robolectric keeps statics between tests, and each test has a new main looper.
        for (Class<?> singleton : new Class<?>[] {SoshiRequestManager.class, MemoryProvider.class}) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        TestServer.BODIES.clear();
    }

    /**
     * Builds one feed entry as JSON text. title, image and youtube are pasted in as they are, so
     * they must not contain a double quote or a backslash. The pubdate is Pacific wall-clock time,
     * so a Date three hours back is written as the Pacific time three hours back.
     */
    private static String article(int id, String title, String image, String youtube, Date pubdate) {
        SimpleDateFormat pacific = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A new formatter is made on each call because SimpleDateFormat keeps state. TimeZone maps
        // the "PST" ID to the Los Angeles zone, daylight saving included.
        pacific.setTimeZone(TimeZone.getTimeZone("PST"));
        return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"content\": \"c\", \"image\": \"" + image
                + "\", \"description\": \"d\", \"permalink\": \"http://www.feedhost.example/" + id
                + "\", \"pubdate\": \"" + pacific.format(pubdate) + "\", \"youtube\": \"" + youtube
                + "\", \"publisher\": \"Publisher " + id + "\"}";
    }

    /**
     * Stores a page under the file name the app requests and wraps the entries in a feeds array.
     * An entry may be any text, which lets a test serve a malformed page.
     */
    private static void page(String file, String... articles) {
        TestServer.BODIES.put(file, ("{\"feeds\": [" + String.join(", ", articles) + "]}").getBytes());
    }

    /**
     * Puts count one-article pages under shfeeds.json, shfeeds2.json and shfeeds3.json, with
     * article i titled "Page i". count must be at most 3, the number of file names.
     */
    private static void pages(int count) {
        String[] files = {"shfeeds.json", "shfeeds2.json", "shfeeds3.json"};
        for (int i = 1; i <= count; i++) {
            page(files[i - 1], article(i, "Page " + i, "", "", new Date()));
        }
    }

    /**
     * Runs the SoshiService intent that the app started, as Android would, and lets the main
     * looper deliver its result. Returns the page that the intent asked for.
     */
    static int runService() throws InterruptedException {
        // Pops the oldest intent the app passed to startService, so each call consumes one
        // request. A test must call this only after the app has started a service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The request id is read under the same extra key WorkerService uses, so the loop below
        // waits on this request only.
        int requestId = intent.getIntExtra("com.foxykeep.datadroid.extras.requestId", -1);
        // WorkerService runs onHandleIntent on a pool thread, so startCommand returns before the
        // fetch finishes.
        Robolectric.buildService(SoshiService.class, intent).create().startCommand(0, 1);
        SoshiRequestManager manager = SoshiRequestManager.from(RuntimeEnvironment.getApplication());
        // Waits at most about ten seconds, 1000 rounds of 10 ms. Each round idles the main looper
        // so that the result WorkerService posts there reaches its receiver. If the time runs out,
        // the loop simply stops and the asserts that follow report the failure.
        for (int i = 0; i < 1000 && manager.isRequestInProgress(requestId); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gives 0 when the intent carries no page number.
        return intent.getIntExtra(Extras.INTENT_GET_ARTICLE_PAGE, 0);
    }

    /**
     * The list adapter is a HeaderViewListAdapter because of the pull-to-refresh header; the
     * articles are in the ArrayAdapter it wraps.
     */
    @SuppressWarnings("unchecked")
    static ArrayAdapter<Article> articles(SoshiHouseActivity activity) {
        return (ArrayAdapter<Article>) ((HeaderViewListAdapter) activity.getListView().getAdapter())
                .getWrappedAdapter();
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pull(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays out the rows
        long now = SystemClock.uptimeMillis();
        // One gesture at x 100, with events 1 ms apart: down at y 0, two short moves, a drag to y
        // 1000, then a release there. The 1000-pixel drag is what makes the release count as a
        // pull.
        float[] ys = {0, 50, 60, 1000, 1000};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // All events share the same downTime, so the view sees one gesture; the last argument
            // is metaState 0.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, actions[i], 100, ys[i], 0));
        }
        // Runs what the release posted to the main looper before the test checks for a started
        // service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLoadShowsPageOneRows() throws Exception {
        // 3 * 3600 * 1000 is 10,800,000 ms, which fits in an int, so the row reads "3 hours ago".
        Date threeHoursAgo = new Date(System.currentTimeMillis() - 3 * 3600 * 1000);
        // Article 1 has an &amp; entity, a picture on the test server and a video code. Article 2
        // has 12345 as both image and youtube, and the last two asserts check that its row then
        // hides the picture and video parts.
        page("shfeeds.json", article(1, "Tom &amp; Jerry", TestServer.ROOT + "p.png", "abcdefghijk", threeHoursAgo),
                article(2, "Plain", "12345", "12345", threeHoursAgo));
        SoshiHouseActivity activity = Robolectric.setupActivity(SoshiHouseActivity.class);

        // The first request the screen makes asks for page 1.
        assertEquals(1, runService());
        assertEquals(2, articles(activity).getCount());
        // A null convertView makes getView inflate a fresh row, so the checks see what the adapter
        // binds.
        View row = articles(activity).getView(0, null, activity.getListView());
        // The title is shown with its HTML entity decoded.
        assertEquals("Tom & Jerry", ((TextView) row.findViewById(R.id.feed_title)).getText().toString());
        assertEquals("Publisher 1", ((TextView) row.findViewById(R.id.feed_publisher)).getText().toString());
        assertEquals("3 hours ago", ((TextView) row.findViewById(R.id.feed_pubdate)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.feed_left).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.feed_thumbnail_vid).getVisibility());
        View plain = articles(activity).getView(1, null, activity.getListView());
        assertEquals(View.GONE, plain.findViewById(R.id.feed_left).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.feed_thumbnail_vid).getVisibility());
    }

    @Test
    public void pullAndRefreshAppendPagesUpToTheLimit() throws Exception {
        // Three pages are served, and page 3 is the last one the app asks for.
        pages(3);
        SoshiHouseActivity activity = Robolectric.setupActivity(SoshiHouseActivity.class);
        assertEquals(1, runService());
        PullToRefreshListView pullList = (PullToRefreshListView) activity.findViewById(R.id.pull_list);

        // A pull and the refresh menu item each load the next page. Each page is appended, so
        // after page 3 the adapter holds three rows with "Page 3" last.
        pull(pullList);
        assertEquals(2, runService());
        shadowOf(activity).clickMenuItem(R.id.ID_ACTION_REFRESH);
        assertEquals(3, runService());
        assertEquals(3, articles(activity).getCount());
        assertEquals("Page 3", articles(activity).getItem(2).title);

        // Past page 3, a pull starts no service and the list does not stay refreshing.
        pull(pullList);
        pull(pullList); // the limit labels that the first pull sets show from the next pull on
        // null means no startService call is waiting, so the pull made no request.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertFalse(pullList.isRefreshing());
        assertEquals("You have reached the limit of news feeds :(",
                ((TextView) pullList.findViewById(R.id.pull_to_refresh_text)).getText().toString());
    }

    @Test
    public void noNetworkShowsStatusThenToast() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so connectivity can be restored halfway through the
        // test.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network, the screen starts without a request and shows the no-internet
        // status in place of the list.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Two pages are served, but no request may reach them while the screen is offline.
        pages(2);
        SoshiHouseActivity activity = Robolectric.setupActivity(SoshiHouseActivity.class);
        ViewGroup status = (ViewGroup) activity.findViewById(R.id.main_status_no_internet);
        View pullList = activity.findViewById(R.id.pull_list);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, pullList.getVisibility());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // The status view's second child acts as a retry. With the network back, clicking it
        // requests page 1 and swaps the status for the list.
        status.getChildAt(1).performClick();
        assertEquals(1, runService());
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, pullList.getVisibility());

        // Offline again: refresh shows a toast instead of starting a request, the one loaded row
        // stays, and a pull ends without refreshing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.ID_ACTION_REFRESH);
        assertEquals("No network connection!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, articles(activity).getCount());
        pull(pullList);
        assertFalse(((PullToRefreshListView) pullList).isRefreshing());
    }

    @Test
    public void failuresKeepTheListAndAskForTheSamePage() throws Exception {
        List<Integer> results = new ArrayList<>();
        // Records each result code the request manager reports. WorkerService sends 0 for success
        // and -1 for any failure.
        SoshiRequestManager.OnRequestFinishedListener recorder = (int id, int code, Bundle data) -> results.add(code);
        SoshiRequestManager.from(RuntimeEnvironment.getApplication()).addOnRequestFinishedListener(recorder);
        SoshiHouseActivity activity = Robolectric.setupActivity(SoshiHouseActivity.class);

        assertEquals(1, runService()); // the server answers 503
        pages(1);
        // Page 2 is served as HTML rather than a feed, so its request gives a failure result while
        // page 1 succeeds.
        page("shfeeds2.json", "<html>not a feed</html>");
        shadowOf(activity).clickMenuItem(R.id.ID_ACTION_REFRESH);
        // After page 1 failed, refresh asks for page 1 again. Only once page 1 has loaded does the
        // next refresh move on to page 2.
        assertEquals(1, runService());
        shadowOf(activity).clickMenuItem(R.id.ID_ACTION_REFRESH);
        assertEquals(2, runService());
        PullToRefreshListView pullList = (PullToRefreshListView) activity.findViewById(R.id.pull_list);
        // After page 2 failed, a pull asks for page 2 again and leaves the list out of the
        // refreshing state.
        pull(pullList);
        assertEquals(2, runService());
        assertFalse(pullList.isRefreshing());

        // The codes in order: page 1 at 503, page 1 served, then page 2 malformed twice.
        assertEquals(List.of(-1, 0, -1, -1), results);
        // Only page 1's single article was added; the failures left the list as it was.
        assertEquals(1, articles(activity).getCount());
    }

    @Test
    public void pageThatArrivesWhilePausedIsShownOnResume() throws Exception {
        pages(2);
        ActivityController<SoshiHouseActivity> controller = Robolectric.buildActivity(SoshiHouseActivity.class).setup();
        // Pausing first makes page 1 arrive while the screen is paused. The adapter stays empty
        // until resume shows the page that MemoryProvider kept.
        controller.pause();
        assertEquals(1, runService());
        assertEquals(0, articles(controller.get()).getCount());

        controller.resume();
        assertEquals(1, articles(controller.get()).getCount());
        PullToRefreshListView pullList = (PullToRefreshListView) controller.get().findViewById(R.id.pull_list);
        pull(pullList);
        assertEquals(2, runService());
        assertEquals(2, articles(controller.get()).getCount());

        pull(pullList); // page 3 fails while the screen is paused
        controller.pause();
        // Page 3 is not in BODIES, so it fails. After resume the list must not be left refreshing.
        assertEquals(3, runService());
        controller.resume();
        assertFalse(pullList.isRefreshing());
    }

    @Test
    public void rowOpensItsArticle() throws Exception {
        page("shfeeds.json", article(1, "First", "", "", new Date()), article(2, "Second", "", "", new Date()));
        SoshiHouseActivity activity = Robolectric.setupActivity(SoshiHouseActivity.class);
        // The returned page number is not needed here.
        runService();

        // Position 0 is the pull-to-refresh header row.
        activity.getListView().performItemClick(null, 2, 0);
        // Position 2 is therefore the article titled "Second", and the started intent carries it
        // as a parcelable extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SoshiHouseContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Second", ((Article) intent.getParcelableExtra(Extras.INTENT_READ_ARTICLE_CONTENT)).title);
    }
}
