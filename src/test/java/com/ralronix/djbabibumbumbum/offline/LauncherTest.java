/*
 * Finds this app's launcher activities through the package manager and opens each one with the
 * intent a launcher would send. The process state is reset and the player is bound once, before
 * the loop, so both screens share one AudioService. After each screen is set up, the services it
 * started are run against that player. For each screen the test prints its rows, its title and
 * time line and a 480x800 PNG path, then checks that the first row matches the first entry of that
 * screen's title array.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens each MAIN/LAUNCHER entry as the launcher would, prints what the screen shows and
 * writes a PNG of it under target/. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    @Test
    public void eachLauncherEntryShowsItsTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package limits the query to this app's own MAIN/LAUNCHER activities, and the
        // assertion below expects exactly two of them, so adding or removing a launcher entry
        // fails here.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, entries.size());
        // The reset and the bind happen once, outside the loop, so the second screen meets the
        // player in whatever state the first screen left it.
        TestHost.freshProcess();
        AudioService player = TestHost.bindServices(app);

        for (ResolveInfo entry : entries) {
            // Copying the launcher intent keeps its action and category, setClassName picks the
            // resolved activity, and NEW_TASK matches a start from outside any task.
            Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Class.forName loads the resolved class by name, and asSubclass throws
            // ClassCastException if it is not an Activity; setup() drives it from create through
            // resume.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // Runs after setup, so whatever the screen started during its lifecycle is handled by
            // the shared player before the rows are read.
            TestHost.runStartedServices(app, player);

            List<String> rows = rowTitles(screen);
            System.out.println("== " + screen.getTitle() + " (" + entry.activityInfo.name + ")");
            for (String row : rows) {
                System.out.println("  row: " + row);
            }
            // text returns an empty string for an absent view, so a screen without one of these
            // ids prints a blank field instead of failing.
            System.out.println("  title line: " + text(screen, R.id.track_title)
                    + " | time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
            File png = new File("target/screens/" + entry.activityInfo.name + ".png");
            writePng(screen, png);
            System.out.println("  screenshot: " + png.getPath());

            assertFalse(rows.isEmpty());
            // The activity name's suffix picks the array to compare with: a name ending in
            // "067_239e86391e" uses that screen's titles, and any other entry uses the 071
            // screen's titles.
            String[] titles = app.getResources().getStringArray(
                    entry.activityInfo.name.endsWith("067_239e86391e")
                            ? R.array.Audioplayer_1620814067_239e86391e_track_titles
                            : R.array.Audioplayer_1620814071_341aede3c9_track_titles);
            // Only the first row is compared, against the first title of the chosen array.
            assertEquals(titles[0], rows.get(0));
        }
    }

    /**
     * Measures and lays out the RecyclerView at a fixed 480x800, so it creates child views without
     * a real window; only the children laid out within that height are read, so a long list yields
     * its visible rows, not every track.
     */
    static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // A missing view gives "" instead of a NullPointerException.
        return view != null ? view.getText().toString() : "";
    }

    /**
     * The decor view is laid out at the same 480x800 as the bitmap, so the drawing fills the image
     * exactly; the class's NATIVE graphics mode is what makes draw produce real pixels.
     */
    private static void writePng(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screens on the first run; the result is ignored, so a folder that already
        // exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored; try-with-resources closes the
            // stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
