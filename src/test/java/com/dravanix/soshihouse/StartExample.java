/*
 * Sets up the main screen, uses FeedTest.runService to run the request it started, then idles one
 * simulated second so the list lays out its rows before they are read. Only rows attached as
 * children of the ListView are printed. Native graphics mode makes the decor view's draw fill a
 * real ARGB_8888 bitmap.
 */
package com.dravanix.soshihouse;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): Robolectric plays the host. It opens the main screen against the feed
 * server that soshihouse.root names, runs the feed service as Android would, prints the titles the
 * list shows and writes a screenshot to target/soshihouse-start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        SoshiHouseActivity activity = Robolectric.setupActivity(SoshiHouseActivity.class);
        FeedTest.runService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ListView list = activity.getListView();
        // Children without a feed_title view are skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.feed_title);
            if (title != null) {
                System.out.println(title.getText());
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/soshihouse-start.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
