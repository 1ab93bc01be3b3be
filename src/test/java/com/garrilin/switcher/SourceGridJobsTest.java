/*
 * Drives the director screen's source grid end to end under Robolectric. Each test builds the
 * director through AppHost, adds sources with the helpers below, then taps or drags their tiles.
 * It checks the adapter, the database rows and the overlay layers held by the mixer
 * (director.getVideoSource()). Each step that posts work is followed by idling the main looper,
 * and timed behaviour such as a long press, an outgoing animation or a tutorial step is reached by
 * advancing the looper's clock. The director field is shared by the tests and helpers and is
 * destroyed after each test.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.itemView;
import static com.garrilin.switcher.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.model.Source;
import com.garrilin.switcher.model.source.AnimationSource;
import com.garrilin.switcher.model.source.CombinationSource;
import com.garrilin.switcher.model.source.ImageSource;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.fragment.AccountFragment;
import com.garrilin.switcher.ui.fragment.addsource.AddSourceFragment;
import com.garrilin.switcher.util.AnimatedGifEncoder;
import com.garrilin.switcher.util.PreferencesManager;
import com.galleno.capture.VersatileVideoSource;
import com.galleno.capture.VideoSourceKind;
import com.galleno.media.OverlayImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The director's source grid: the mix taps, solo, preview, columns, delete, reorder, and the tutorials. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SourceGridJobsTest {
    /**
     * Mixer overlay ids of the layers the grid fills: a live combination puts its first slot's
     * image in BEHIND_0 and its second in BEHIND_1, and a solo source uses BEHIND_0 alone.
     */
    private static final String BEHIND_0 = "main_overlay_behind_0";
    private static final String BEHIND_1 = "main_overlay_behind_1";
    /**
     * The director screen under test; set by every test, read by the helpers, and destroyed in
     * closeDirector.
     */
    private MainSwitcherActivity director;

    /**
     * Destroys the director after each test; the null check covers a test that fails before it
     * builds one, since the tutorial test builds it late.
     */
    @After
    public void closeDirector() {
        if (director != null) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(director);
    }

    @Test
    public void combinationTappedIntoAndOutOfTheMix() throws Exception {
        director = AppHost.director("grid");
        ImageSource left = image("left"), right = image("right");
        CombinationSource combination = combination();
        RecyclerView grid = grid();
        // the combination asks for a source per slot, one tap each; then it goes into the mix by itself
        tap(grid, combination);
        // The first tap only starts preparing: the combination is not live yet and the preview
        // asks for its first slot, named "Left".
        assertTrue(combination.getCombinationPreparing());
        assertEquals(director.getString(R.string.select_source) + "Left", previewMessage());
        tap(grid, left);
        assertEquals(director.getString(R.string.select_source) + "Right", previewMessage());
        // Tapping a source that already fills a slot is refused with an OK dialog, and the
        // combination still waits for "Right".
        tap(grid, left);
        assertEquals(director.getString(R.string.source_already_exist_in_combination), okDialogTitle());
        tap(grid, right);
        // Relays out the grid so tiles changed by the activation are bound before the checks.
        layout(grid);
        assertSame(combination, director.getActiveCombination());
        assertTrue(combination.getActivated() && left.getActivated() && right.getActivated());
        // Each source records the slot it fills, so left is marked "Left".
        assertEquals("Left", left.getCombinationMark());
        assertEquals(List.of(left.getOverlayImage()), overlay(BEHIND_0).parameters.overlayImages());
        assertEquals(List.of(right.getOverlayImage()), overlay(BEHIND_1).parameters.overlayImages());
        // the catalog's slot "Right", at x 480 of its 960 wide layout: the right half of the output
        int width = mixer().width();
        // For a 1280-wide output this is Rect(640, 0, 1280, height).
        assertEquals(new Rect(width / 2, 0, width, mixer().height()), right.getOverlayImage().location());

        // A second tap on the live combination takes it and both its sources out of the mix and
        // removes both layers and slot marks.
        tap(grid, combination);
        assertNull(director.getActiveCombination());
        assertFalse(combination.getActivated() || left.getActivated() || right.getActivated());
        assertNull(overlay(BEHIND_0));
        assertNull(overlay(BEHIND_1));
        assertNull(left.getCombinationMark());
    }

    @Test
    public void soloTakesOneSourceAloneIntoTheMix() throws Exception {
        director = AppHost.director("grid");
        ImageSource left = image("left"), right = image("right"), third = image("third");
        CombinationSource combination = combination();
        RecyclerView grid = grid();
        tap(grid, combination);
        tap(grid, left);
        tap(grid, right);
        layout(grid);
        // A live combination of left and right, set up as in the test above.
        assertSame(combination, director.getActiveCombination());

        // a source already in the live combination: solo only; one outside it: solo or a slot
        tap(grid, left);
        // left already fills a slot of the live combination, so its options dialog has no slot
        // buttons, only solo.
        assertEquals(0, ((ViewGroup) dialog().findViewById(R.id.dialog_add_to_livestream_other_buttons_wrapper)).getChildCount());
        dialog().dismiss();
        tap(grid, third);
        Dialog options = dialog();
        ViewGroup slots = options.findViewById(R.id.dialog_add_to_livestream_other_buttons_wrapper);
        // third is outside the combination, so there is one slot button per slot, in slot order;
        // the second reads "Right".
        assertEquals(2, slots.getChildCount());
        assertEquals("Right", ((TextView) slots.getChildAt(1).findViewById(R.id.part_button_button)).getText().toString());
        // Solo replaces the combination: it and its sources go out, third fills BEHIND_0 alone at
        // full frame and BEHIND_1 is removed.
        options.findViewById(R.id.dialog_add_to_livestream_solo_button).performClick();
        idle();
        assertFalse(options.isShowing());
        assertTrue(third.getActivated());
        assertFalse(combination.getActivated() || left.getActivated() || right.getActivated());
        assertNull(director.getActiveCombination());
        assertEquals(List.of(third), director.getFullscreenSourcesInTheMix());
        assertEquals(List.of(third.getOverlayImage()), overlay(BEHIND_0).parameters.overlayImages());
        assertEquals(new Rect(0, 0, mixer().width(), mixer().height()), third.getOverlayImage().location());
        assertNull(overlay(BEHIND_1));
    }

    @Test
    public void animatedLowerThirdTappedIntoAndOutOfTheMix() throws Exception {
        director = AppHost.director("grid");
        // slide is saved with an out GIF and loop without one; every GIF comes from gif().
        AnimationSource slide = animation("slide", true);
        AnimationSource loop = animation("loop", false);
        RecyclerView grid = grid();
        // An animation's overlay layer is keyed by its uid as a string.
        String id = String.valueOf(slide.getUid());

        // in: its GIF played once over everything, at the template's place scaled to the output
        tap(grid, slide);
        assertTrue(slide.getActivated());
        VersatileVideoSource.SourceState state = mixer().getSource(VideoSourceKind.Overlay, id);
        OverlayImage in = state.parameters.overlayImages().get(0);
        assertEquals(1, state.parameters.overlayImages().size());
        assertFalse(in.loop());
        // The template's place is given for a 1280-wide frame and scaled to the output: for a
        // 1920-wide output scale is 1.5 and the rect becomes (90, 840, 1050, 975).
        float scale = mixer().width() / 1280f;
        assertEquals(new Rect((int) (60 * scale), (int) (560 * scale), (int) (700 * scale), (int) (650 * scale)), in.location());
        assertEquals(40000, state.parameters.zOrder());

        // out: the opposite GIF plays, then the overlay leaves the mix when its duration is over
        tap(grid, slide);
        assertFalse(slide.getActivated());
        OverlayImage out = mixer().getSource(VideoSourceKind.Overlay, id).parameters.overlayImages().get(0);
        // The layer now holds a different image, the out GIF, still played once.
        assertNotEquals(in, out);
        assertFalse(out.loop());
        // Advancing the clock 600 ms lets the timed removal after the out animation run, after
        // which the layer is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(mixer().getSource(VideoSourceKind.Overlay, id));

        // without an opposite GIF: it loops while in, and leaves at once
        tap(grid, loop);
        OverlayImage looping = mixer().getSource(VideoSourceKind.Overlay, String.valueOf(loop.getUid())).parameters.overlayImages().get(0);
        // With no out GIF the in GIF loops for as long as the source stays in.
        assertTrue(looping.loop());
        assertEquals(20, looping.framerate());
        // The second tap removes the layer at once, with no clock advance.
        tap(grid, loop);
        assertFalse(loop.getActivated());
        assertNull(mixer().getSource(VideoSourceKind.Overlay, String.valueOf(loop.getUid())));
    }

    @Test
    public void fullscreenPreviewOnAndOff() throws Exception {
        director = AppHost.director("grid");
        ImageView button = director.findViewById(R.id.part_switcher_output_preview_fullscreen);
        View preview = director.findViewById(R.id.part_switcher_preview);
        // The preview's normal width with the window laid out in landscape.
        int width = screenWidthOf(preview);
        button.performClick();
        // Fullscreen sets the preview's layout width to MATCH_PARENT, so it grows past its normal
        // width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview.getLayoutParams().width);
        assertTrue(screenWidthOf(preview) > width);
        button.performClick();
        assertEquals(width, screenWidthOf(preview));
        // back leaves the fullscreen preview before it leaves the screen
        button.performClick();
        // Back while in fullscreen only restores the preview; the activity does not finish.
        director.onBackPressed();
        assertEquals(width, screenWidthOf(preview));
        assertFalse(director.isFinishing());
    }

    @Test
    public void gridColumnsFromTheMenu() throws Exception {
        director = AppHost.director("grid");
        RecyclerView grid = grid();
        // Three columns before any choice is made.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Each count is picked from the grid menu; the last pick, 4, is the one checked after
        // reopening.
        for (int columns : new int[] {6, 2, 4}) {
            director.findViewById(R.id.toolbar_grid).performClick();
            idle();
            ListView menu = menu();
            assertEquals(5, menu.getAdapter().getCount());
            // The menu lists 2 to 6 columns, so the position is columns - 2: 6 is item 4, 2 is
            // item 0, 4 is item 2.
            menu.performItemClick(null, columns - 2, columns - 2);
            idle();
            assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            // The choice is saved in preferences as well as applied to the layout manager.
            assertEquals(columns, PreferencesManager.INSTANCE.getNumberOfGridColumns());
        }
        // the director's screen, opened again, has the saved count
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(director);
        // A new director, built without AppHost, reads the saved count.
        director = Robolectric.buildActivity(MainSwitcherActivity.class).setup().get();
        assertEquals(4, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
    }

    @Test
    public void sourceDeletedThroughItsMenu() throws Exception {
        director = AppHost.director("grid");
        ImageSource picture = image("picture");
        ImageSource kept = image("kept");
        RecyclerView grid = grid();
        // in the mix it can't be deleted
        tap(grid, picture);
        deleteFromMenu(grid, picture);
        // Deleting a source that is in the mix only shows this OK dialog; its database row stays.
        assertEquals(director.getString(R.string.delete_source), okDialogTitle());
        assertNotNull(AppController.databaseInstance.imageSourceDao().existInDashboard("picture"));
        // Taps it out of the mix so the delete is allowed; its layer goes away.
        tap(grid, picture);
        assertNull(overlay(BEHIND_0));

        // out of it: asked, "no" keeps it, "yes" deletes the row, the file and the tile
        deleteFromMenu(grid, picture);
        dialog().findViewById(R.id.dialog_delete_no_button).performClick();
        // "No" leaves both tiles in the adapter.
        assertEquals(2, director.getSourceAdapter().getItems().size());
        deleteFromMenu(grid, picture);
        dialog().findViewById(R.id.dialog_delete_yes_button).performClick();
        idle();
        // Relays out so the removed tile's view is gone from the grid.
        layout(grid);
        assertEquals(List.of(kept), director.getSourceAdapter().getItems());
        assertEquals(1, grid.getChildCount());
        assertNull(AppController.databaseInstance.imageSourceDao().existInDashboard("picture"));
        assertNotNull(AppController.databaseInstance.imageSourceDao().existInDashboard("kept"));
        // The saved image file is removed along with the row.
        assertFalse(new File(picture.getFilePath720p()).exists());
        assertNull(overlay(BEHIND_0));
    }

    @Test
    public void tileDraggedToANewPlaceAndTheOrderSaved() throws Exception {
        director = AppHost.director("grid");
        ImageSource a = image("a"), b = image("b"), c = image("c");
        RecyclerView grid = grid();
        // a long press picks up the first tile; it is dragged past the third and let go
        View first = itemView(grid, 0), last = itemView(grid, 2);
        // The centre of the first tile, where the finger goes down.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 600 ms, longer than the platform's default long-press timeout, turns the press
        // into a pick-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int step = 1; step <= 10; step++) {
            // Ten moves in equal steps from the first tile's centre to the last tile's right edge,
            // so step 5 is halfway; each move is followed by a relayout so swaps made so far move
            // the tiles under the finger.
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (last.getRight() - x) * step / 10, y, 0));
            layout(grid);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last.getRight(), y, 0));
        // Lets the drop settle and the new order be written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // a went from first to last, moving b and c up one place, and the saved order values
        // follow the new positions 0, 1 and 2.
        assertEquals(Arrays.asList(b, c, a), director.getSourceAdapter().getItems());
        assertEquals(Integer.valueOf(0), AppController.databaseInstance.imageSourceDao().getByUid(b.getUid()).getOrder());
        assertEquals(Integer.valueOf(1), AppController.databaseInstance.imageSourceDao().getByUid(c.getUid()).getOrder());
        assertEquals(Integer.valueOf(2), AppController.databaseInstance.imageSourceDao().getByUid(a.getUid()).getOrder());
    }

    @Test
    public void tutorialsOnFirstUseAndHelpRestartsThem() throws Exception {
        // A new signed-in account, unique by nanoTime, so its first use shows the tutorials.
        ChooseModeActivity chooser = AppHost.signedIn("grid" + System.nanoTime() + "@example.com", ChooseModeActivity.class);
        // Grants camera and microphone so no permission request interrupts the tour.
        shadowOf(chooser.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // first use: welcome, then the offer of a tour over the two modes
        dialog().findViewById(R.id.dialog_ok_button).performClick();
        dialog().findViewById(R.id.dialog_yes_no_yes_button).performClick();
        idle();
        assertEquals(chooser.getString(R.string.tutorial_choose_button_camera), tutorialText(chooser));
        chooser.findViewById(R.id.next_target).performClick();
        assertEquals(chooser.getString(R.string.tutorial_choose_button_director), tutorialText(chooser));
        chooser.findViewById(R.id.next_target).performClick();
        // After the chooser's last step the spotlight's description is gone, and the tutorial is
        // not yet marked finished.
        assertNull(chooser.findViewById(R.id.target_description));
        assertFalse(PreferencesManager.INSTANCE.getIsTutorialFinished());

        // the director's screen, opened for the first time: its tour, step by step
        chooser.findViewById(R.id.choose_button_director).performClick();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        // The director is built from the intent the chooser started, with whatever extras the
        // chooser put in it.
        director = Robolectric.buildActivity(MainSwitcherActivity.class, started).setup().get();
        String outputs = director.getString(R.string.tutorial_switcher_settings_menu_outputs_button);
        // Polls until the director's tour reaches its first step; by then the finished flag is
        // set.
        waitFor(() -> outputs.equals(tutorialText(director)));
        assertTrue(PreferencesManager.INSTANCE.getIsTutorialFinished());
        int[] steps = {R.string.tutorial_switcher_settings_menu_guests_button, R.string.tutorial_switcher_settings_menu_comments_button,
                R.string.tutorial_switcher_settings_menu_gallery_button, R.string.tutorial_switcher_settings_menu_notes_button,
                R.string.tutorial_switcher_settings_menu_settings_button, R.string.tutorial_open_outputs_menu};
        for (int step : steps) {
            director.findViewById(R.id.next_target).performClick();
            idle();
            assertEquals(director.getString(step), tutorialText(director));
        }
        // the last step opens the add-source screen and points at it
        director.findViewById(R.id.next_target).performClick();
        // The step's move to the add-source screen is timed, so the clock advances 1100 ms before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(director.findViewById(R.id.target_description));
        assertTrue(rightFragment() instanceof AddSourceFragment);
        // The add-source screen gets its own spotlight with a close button, which removes it.
        assertNotNull(director.findViewById(R.id.close_spotlight_sources));
        director.findViewById(R.id.close_spotlight_sources).performClick();
        assertNull(director.findViewById(R.id.close_spotlight_sources));

        // "help" in the account screen closes it and starts the tour again
        waitFor(() -> director.getCurrentPlan() != null);
        director.findViewById(R.id.toolbar_account).performClick();
        idle();
        assertTrue(rightFragment() instanceof AccountFragment);
        rightFragment().requireView().findViewById(R.id.account_help_button).performClick();
        idle();
        // Help hides the right panel's wrapper and restarts the director's tour at its first step.
        assertEquals(View.GONE, director.findViewById(R.id.switcher_fragment_full_wrapper).getVisibility());
        assertEquals(outputs, tutorialText(director));
    }

    // --- helpers ---

    private VersatileVideoSource mixer() {
        // The director's mixer, whose overlay layers the tests check.
        return director.getVideoSource();
    }

    private VersatileVideoSource.SourceState overlay(String id) {
        // Null when the mixer has no overlay with this id, as after a source leaves the mix.
        return mixer().getSource(VideoSourceKind.Overlay, id);
    }

    /** A full-frame picture saved as the add-image screen saves one, then joined to the grid. */
    private ImageSource image(String id) throws Exception {
        // Files.copy without options fails if the target already exists, so each id names one file
        // per test.
        File file = new File(director.getFilesDir(), id + ".png");
        Files.copy(Paths.get("stubs/backend/data/image.png"), file.toPath());
        ImageSource source = new ImageSource(id, false, 0, null, 1280, 720, 0, 0, file.getPath(), file.getPath(), null, "image", false);
        // The DAO's insert result becomes the uid, which the grid and later lookups use.
        source.setUid(AppController.databaseInstance.imageSourceDao().insert(source));
        director.addNewSource(source, false);
        // Idles so the grid has the new tile before the test lays it out.
        idle();
        return source;
    }

    /** The catalog's combination with its two-stream layout, saved from the add-combination screen. */
    private CombinationSource combination() throws Exception {
        // Opens the add-source screen in the right panel, and from it the add-combination screen.
        director.findViewById(R.id.switcher_add_source_button).performClick();
        idle();
        rightFragment().requireView().findViewById(R.id.add_source_add_combination_wrapper).performClick();
        idle();
        View screen = rightFragment().requireView();
        RecyclerView templates = screen.findViewById(R.id.templates_recyclerview);
        // Waits until the template list has loaded its single template, then picks it.
        AppHost.waitWithClock(() -> templates.getAdapter().getItemCount() == 1);
        itemView(templates, 0).findViewById(R.id.item_background_wrapper).performClick();
        ViewGroup streams = screen.findViewById(R.id.combination_details_streams_wrapper);
        // The template's details show two stream rows; the first row's button is clicked before
        // saving.
        AppHost.waitWithClock(() -> streams.getChildCount() == 2);
        streams.getChildAt(0).findViewById(R.id.part_number_of_streams_button).performClick();
        screen.findViewById(R.id.combination_save_button).performClick();
        // Saving completes later, so this waits until the adapter holds a combination and then
        // returns the first one.
        AppHost.waitWithClock(() -> director.getSourceAdapter().getItems().stream().anyMatch(s -> s instanceof CombinationSource));
        return (CombinationSource) director.getSourceAdapter().getItems().stream().filter(s -> s instanceof CombinationSource).findFirst().get();
    }

    /** A lower third saved with its GIFs (as the template screen saves one), then joined to the grid. */
    private AnimationSource animation(String id, boolean withOpposite) throws Exception {
        // Only the out GIF is optional; passing null leaves the source with its in GIF alone.
        AnimationSource source = new AnimationSource(id, false, 0, null, 640, 90, 60, 560, null,
                gif(id + "-in.gif", Color.BLUE), withOpposite ? gif(id + "-out.gif", Color.RED) : null, 200, "animation", -1L);
        source.setUid(AppController.databaseInstance.animationsSourceDao().insert(source));
        director.addNewSource(source, false);
        idle();
        return source;
    }

    private String gif(String name, int color) throws Exception {
        // Writes a two-frame GIF into the director's files directory and returns its path.
        File file = new File(director.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            encoder.setDelay(100);
            // Frame 0 is the given colour and frame 1 is white, 100 ms apart, so an in GIF (blue)
            // and an out GIF (red) are different files.
            for (int frame = 0; frame < 2; frame++) {
                // 64x9 keeps the 640:90 proportion of the size passed in animation().
                Bitmap bitmap = Bitmap.createBitmap(64, 9, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(frame == 0 ? color : Color.WHITE);
                encoder.addFrame(bitmap);
            }
            encoder.finish();
        }
        return file.getPath();
    }

    private RecyclerView grid() {
        // Lays out the grid once so its tiles exist as child views before itemView reads them.
        RecyclerView grid = director.findViewById(R.id.switcher_sources_recycler);
        layout(grid);
        return grid;
    }

    /** A tap on the source's tile in the grid. */
    private void tap(RecyclerView grid, Source source) {
        // The tile is found by the source's index in the adapter, so the grid must have been laid
        // out since the source was added.
        itemView(grid, director.getSourceAdapter().getItems().indexOf(source)).findViewById(R.id.item_template_wrapper).performClick();
        idle();
    }

    /** The source's menu (its corner icon), and "Delete" in it. */
    private void deleteFromMenu(RecyclerView grid, Source source) {
        // The corner icon opens a drop-down menu whose first item must read "Delete" before it is
        // clicked.
        itemView(grid, director.getSourceAdapter().getItems().indexOf(source)).findViewById(R.id.item_template_image_delete).performClick();
        idle();
        ListView menu = menu();
        assertEquals(director.getString(R.string.delete), ((com.skydoves.powermenu.PowerMenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        idle();
    }

    /** The list of the drop-down menu last shown. */
    private static ListView menu() {
        // Takes the latest popup the application has shown and requires it to still be showing.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return find(popup.getContentView(), ListView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match in that order, or null when there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void layout(View view) {
        // Lays the view out at a fixed 1080x1920 portrait size, so the grid has room for its tiles
        // whatever the test display is.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The preview's width with the whole screen laid out at 1920x1080. */
    private int screenWidthOf(View preview) {
        // Lays out the whole window rather than only the preview, so the preview's width comes
        // from its parents' layout.
        View screen = director.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1920, 1080);
        return preview.getWidth();
    }

    private String previewMessage() {
        // The preview's text, which prompts for each combination slot in turn.
        return ((TextView) director.findViewById(R.id.part_switcher_output_preview_message)).getText().toString();
    }

    private static String tutorialText(android.app.Activity screen) {
        TextView text = screen.findViewById(R.id.target_description);
        // Null when no tutorial spotlight is showing; the tests use that to check that a tour
        // ended.
        return text == null ? null : text.getText().toString();
    }

    private Fragment rightFragment() {
        // The fragment shown in the director's right panel, such as the add-source or account
        // screen.
        return director.getSupportFragmentManager().findFragmentById(R.id.switcher_right_fragment_wrapper);
    }

    private static Dialog dialog() {
        // Idles first so a dialog posted to the main looper is shown, then requires the latest
        // dialog to be showing.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String okDialogTitle() {
        TextView title = dialog().findViewById(R.id.dialog_ok_title);
        // Null when the latest dialog has no OK title, as with the options or delete dialogs.
        return title == null ? null : title.getText().toString();
    }

    private static void idle() {
        // Runs everything already queued on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
