/*
 * Checks the article screen, the image viewer, the about screen and the main screen's ad bar under
 * Robolectric. Tests build an Article with article, open a screen through an Intent, then click
 * views and menu items. They read the result through nextStarted or the latest toast. Picture
 * saving fetches bytes from TestServer and waits on the toast in savePicture. The image loader is
 * set up before every test so it never reaches the network.
 */
package com.dravanix.soshihouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dravanix.soshihouse.configs.Extras;
import com.dravanix.soshihouse.models.Article;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The article screen, the image viewer and the main screen's other parts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void keepImagesOffTheNetwork() {
        // The video thumbnails' host is outside this machine: the image loader fetches nothing.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        // ImageLoader.getInstance is one object for the whole process, so this setting reaches
        // every screen a test opens.
        ImageLoader.getInstance().denyNetworkDownloads(true);
    }

    /**
     * The title carries one HTML entity and the content is escaped twice. The screen is expected
     * to show "Fish & chips" and "Salt & vinegar": "&amp;amp;" becomes "&amp;" and then "&".
     */
    private static Article article(String image, String youtube) {
        Article article = new Article();
        article.title = "Fish &amp; chips";
        article.content = "&lt;b&gt;Salt &amp;amp; vinegar&lt;/b&gt;";
        article.image = image;
        article.youtube = youtube;
        article.publisher = "Example Times";
        article.permalink = "http://www.feedhost.example/articles/1";
        return article;
    }

    /**
     * setup runs create, start and resume so the views are bound. A null article still goes in as
     * an extra.
     */
    private static SoshiHouseContentActivity open(Article article) {
        Intent intent = new Intent().putExtra(Extras.INTENT_READ_ARTICLE_CONTENT, article);
        return Robolectric.buildActivity(SoshiHouseContentActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the oldest activity the application recorded as started, so each call consumes one.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void articleScreenShowsTheArticle() {
        // The youtube field holds two codes separated by "||", which gives two rows in the video
        // container. Clicking the second row's image opens the watch URL for code2.
        SoshiHouseContentActivity activity = open(article("http://www.feedhost.example/p.png", "code1||code2"));
        assertEquals("Fish & chips", text(activity, R.id.cv_title));
        assertEquals("Salt & vinegar", text(activity, R.id.cv_content));
        assertEquals("Example Times", text(activity, R.id.cv_details));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_image_main).getVisibility());
        ViewGroup videos = (ViewGroup) activity.findViewById(R.id.cv_youtube_container);
        assertEquals(2, videos.getChildCount());
        videos.getChildAt(1).findViewById(R.id.cv_vid_img).performClick();
        Intent watch = nextStarted();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("http://www.youtube.com/watch?v=code2", watch.getDataString());

        // Back sets RESULT_OK and finishes the screen.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // With 12345 as image and youtube, the picture and the video header are hidden.
        SoshiHouseContentActivity plain = open(article("12345", "12345"));
        assertEquals(View.GONE, plain.findViewById(R.id.cv_image_main).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.cv_video_header).getVisibility());

        // Without an article, the screen shows the error title and content strings.
        SoshiHouseContentActivity missing = open(null);
        assertEquals(missing.getString(R.string.cv_error_title), text(missing, R.id.cv_title));
        assertEquals(missing.getString(R.string.cv_error_content), text(missing, R.id.cv_content));
    }

    @Test
    public void articleActionsShareOpenSourceScrollAndSettings() throws Exception {
        Article article = article("", "");
        // 200 lines separated by escaped br tags make the body taller than the scroll view, so
        // scrolling to the bottom gives a nonzero offset.
        article.content = "line&lt;br&gt;".repeat(200);
        SoshiHouseContentActivity activity = open(article);
        // A fresh MenuBuilder lets the test fill the options menu itself and reach its action
        // providers.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        // ShareActionProvider hands its intent to the chooser model named by its history file.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        // get returns the model kept for a history file, and getIntent returns the intent the
        // share provider set on it. Both are called through reflection.
        Method get = model.getMethod("get", Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the start of the subject is checked: it begins with the decoded title.
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Fish & chips"));
        assertEquals(article.permalink, share.getStringExtra(Intent.EXTRA_TEXT));

        ScrollView scroll = (ScrollView) activity.findViewById(R.id.cv_scroll_view);
        ViewGroup body = (ViewGroup) scroll.getChildAt(0);
        // The body's last child opens the permalink when clicked.
        body.getChildAt(body.getChildCount() - 1).performClick();
        assertEquals(article.permalink, nextStarted().getDataString());

        ViewGroup root = (ViewGroup) scroll.getParent();
        // The root's last child scrolls to the bottom. After two simulated seconds the offset is
        // body height minus view height, the largest offset a ScrollView allows.
        root.getChildAt(root.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(body.getHeight() - scroll.getHeight(), scroll.getScrollY());

        // The settings provider's action view holds a button that opens the system Settings
        // screen.
        menu.findItem(R.id.menu_item_settings_action_provider_action_bar).getActionProvider()
                .onCreateActionView().findViewById(R.id.button).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void pictureOpensTheImageViewer() {
        // The apostrophe checks that the viewer writes it as &#39; inside the single-quoted src
        // attribute.
        String url = "http://www.feedhost.example/it's.png";
        open(article(url, "")).findViewById(R.id.cv_image_main).performClick();
        Intent intent = nextStarted();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(Extras.INTENT_VIEW_IMAGE));

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // Reads the HTML the viewer last passed to loadDataWithBaseURL.
        String html = shadowOf((WebView) viewer.findViewById(R.id.image_webviewer)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src='http://www.feedhost.example/it&#39;s.png'"));
    }

    /**
     * Opens the viewer for url and picks Save from its menu. It then waits, up to about ten
     * seconds, while the latest toast still reads "Saving picture...", idling the main looper so
     * the result toast can be posted, and returns the last toast text.
     */
    private static String savePicture(String url) throws InterruptedException {
        Intent intent = new Intent().putExtra(Extras.INTENT_VIEW_IMAGE, url);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.ID_ACTION_SAVEIMG);
        for (int i = 0; i < 1000 && "Saving picture...".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savePictureWritesTheDownloadFolder() throws Exception {
        // The saved file must match these bytes exactly.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        TestServer.BODIES.put("picture.png", picture);
        String url = TestServer.ROOT + "picture.png";
        // Saving needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertEquals("Picture has been saved in \"/download\" folder successfully", savePicture(url));
        // The file is named by the URL-encoded full URL, inside the download folder of external
        // storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "download/" + URLEncoder.encode(url, "UTF-8"));
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
        // The media scanner was asked to scan exactly that one file.
        assertEquals(Set.of(saved.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
        // missing.png is not in BODIES, so the server answers 503 and the save fails.
        assertEquals("Failed to save picture", savePicture(TestServer.ROOT + "missing.png"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the storage removed, the save is refused.
        assertEquals("You do not have an external storage mounted", savePicture(url));
    }

    @Test
    public void aboutOpensFromTheMainMenu() {
        SoshiHouseActivity main = Robolectric.setupActivity(SoshiHouseActivity.class);
        // The About menu item starts SoshiHouseAboutActivity, whose text is the app name followed
        // by the manifest version.
        shadowOf(main).clickMenuItem(R.id.ID_ACTION_ABOUT);
        Intent about = nextStarted();
        assertEquals(SoshiHouseAboutActivity.class.getName(), about.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SoshiHouseAboutActivity.class, about).setup().get();
        assertEquals("SoshiHouse 1.0", text(screen, R.id.about_text));
    }

    @Test
    public void adBarStaysHiddenThroughTheAnalyticsSession() {
        ActivityController<SoshiHouseActivity> controller = Robolectric.buildActivity(SoshiHouseActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.main_ad_bar).getVisibility());
        // Runs the screen through pause, stop and destroy as well, so the session-ending calls
        // execute; the test passes only if none of them throws.
        controller.pause().stop().destroy();
    }
}
