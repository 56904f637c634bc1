/*
 * Checks, one at a time, small pieces that other screens rely on.
 * Googleplay_1620814075_94b32c5bd1's runIntent must pick the market or the web address depending
 * on which one the package manager resolves. ColumnGridLayoutManager must fit its span to the list
 * width on a wide screen but keep it on a phone. DetachingRecyclerView must drop its adapter on
 * detach, CustomCheckboxPreference must lift its title's line limit, and Glide must take its
 * settings from the manifest. The helpers register fake viewers and lay out lists inside a freshly
 * set up activity.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The parts other screens call: the store link, the column grid, the detaching list, the wrapping
 * checkbox title and the Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String STORE_LINK = "market://details?id=com.ralronix.djbabibumbumbum.offline";
    private static final String WEB_LINK =
            "http://play.google.com/store/apps/details?id=com.ralronix.djbabibumbumbum.offline";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeLinkOpensInTheStoreApp() {
        // Both addresses resolve, so the market link must be the one preferred.
        handle(STORE_LINK);
        handle(WEB_LINK);

        new Googleplay_1620814075_94b32c5bd1().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(STORE_LINK), started.getData());
        // The intent is started from the application context, not an activity, which needs the new
        // task flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storeLinkOpensOnTheWebWithoutAStoreApp() {
        // Only the web address resolves, so runIntent must fall back to it.
        handle(WEB_LINK);

        new Googleplay_1620814075_94b32c5bd1().runIntent(app);

        assertEquals(Uri.parse(WEB_LINK), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void gridOnATabletKeepsTheColumnsOfTheWindow() {
        // The window is 1200 px wide, so 3 columns are 400 px; a 2000 px list fits 5 of them.
        ColumnGridLayoutManager grid = grid(2000, 3);
        assertEquals(5, grid.getSpanCount());

        // attached again, the list starts once more from the span it was given
        RecyclerView list = grid.recyclerRef.get();
        ViewGroup frame = (ViewGroup) list.getParent();
        frame.removeView(list);
        frame.addView(list);
        // Detaching and reattaching trigger a new layout, which runs once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    public void gridOnAPhoneKeepsItsSpan() {
        // On a 360 dp wide screen the span stays at 3 even though the list is 2000 px wide.
        assertEquals(3, grid(2000, 3).getSpanCount());
    }

    @Test
    public void detachedListDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new EmptyAdapter());
        activity.setContentView(list);
        // Lets the list attach and lay out before it is removed.
        shadowOf(Looper.getMainLooper()).idle();

        ((ViewGroup) list.getParent()).removeView(list);

        // Only the removal from the parent happened in between, so detaching is what cleared the
        // adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxTitleWraps() {
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        // setSingleLine(true) caps the title at one line; binding must lift the cap to
        // Integer.MAX_VALUE.
        title.setSingleLine(true);
        row.addView(title);

        // The test holder finds the title through android.R.id.title, which is why that id is set
        // above.
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        // The first Glide.get builds the instance from the module that the manifest declares.
        Glide glide = Glide.get(app);

        // Glide keeps the format it was built with in a field of its own.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    /** Lets an app take views of this address. */
    private void handle(String address) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package is named after the scheme, viewer.of.market or viewer.of.http, so each
        // address gets its own viewer.
        info.activityInfo.packageName = "viewer.of." + Uri.parse(address).getScheme();
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), info);
    }

    /** Lays out a list of the given width with a grid of the given span; gives the grid. */
    private static ColumnGridLayoutManager grid(int widthPixels, int span) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, span);
        list.setLayoutManager(grid);
        FrameLayout frame = new FrameLayout(activity);
        // A fixed width makes the grid see exactly widthPixels when it measures.
        frame.addView(list, new FrameLayout.LayoutParams(widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Runs the pending layout, during which the grid sets its span.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    /**
     * It has no items because only the adapter reference is checked.
     */
    private static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }
}
