/*
 * Adds sources to the director's mix and puts them into and out of the live output, driving the
 * activity under Robolectric through its add-source screens. Each test opens the screen with
 * AppHost.director, clicks the add-source button and picks a kind: a predefined image, a text
 * template or a lower third. It then checks the source grid's adapter, the dashboard rows in the
 * database, the files written and the Overlay entries in the activity's video source. Work posted
 * to the main looper is flushed with idle(), and work that ends on other threads is awaited with
 * waitWithClock. The director field is shared with closeDirector, which destroys the activity
 * after every test.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.frame;
import static com.garrilin.switcher.AppHost.itemView;
import static com.garrilin.switcher.AppHost.page;
import static com.garrilin.switcher.AppHost.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.model.source.AnimationSource;
import com.garrilin.switcher.model.source.ImageSource;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.fragment.addsource.AddSourceFragment;
import com.garrilin.switcher.ui.fragment.addsource.AddSourceImagesFragment;
import com.garrilin.switcher.ui.fragment.addsource.TemplateDetailsFragment;
import com.garrilin.switcher.util.Helper;
import com.galleno.capture.VideoSourceKind;
import com.galleno.media.OverlayImage;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The director's mix and its sources, through MainSwitcherActivity and its add-source screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DirectorMixJobsTest {
    private MainSwitcherActivity director;

    /** The screen closed as Android closes it, so its RTMP server lets go of its port for the next test. */
    @After
    public void closeDirector() {
        if (director != null) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(director);
    }

    /**
     * Chooses the second entry of the predefined images catalog and expects it to become the
     * grid's only source. Its dashboard row and its 720p file must exist, and the full-size pane
     * must close. Two taps on its tile then add its overlay to the mix and remove it again.
     */
    @Test
    public void predefinedImageAddedThenTappedIntoAndOutOfTheMix() throws Exception {
        director = AppHost.director("mix");
        director.findViewById(R.id.switcher_add_source_button).performClick();
        idle();
        // The fragment swap is committed through the main looper, so the idle() above must run
        // before the right pane holds the new fragment.
        assertTrue(rightFragment(director) instanceof AddSourceFragment);
        rightFragment(director).requireView().findViewById(R.id.add_source_add_image_wrapper).performClick();
        idle();
        Fragment images = rightFragment(director);
        assertTrue(images instanceof AddSourceImagesFragment);
        RecyclerView templates = images.requireView().findViewById(R.id.templates_recyclerview);
        // The template list fills in asynchronously; the test waits until both entries are bound,
        // then clicks index 1, the corner overlay.
        waitWithClock(() -> templates.getAdapter().getItemCount() == 2);
        // the overlay in the corner (catalog "image-corner")
        itemView(templates, 1).findViewById(R.id.item_background_wrapper).performClick();
        RecyclerView grid = director.findViewById(R.id.switcher_sources_recycler);
        // The source reaches the adapter after asynchronous work, so a plain idle() is not enough
        // here.
        waitWithClock(() -> director.getSourceAdapter().getItems().size() == 1);
        ImageSource source = (ImageSource) director.getSourceAdapter().getItems().get(0);
        assertEquals("image-corner", source.getId());
        assertNotNull(AppController.databaseInstance.imageSourceDao().existInDashboard("image-corner"));
        assertTrue(new File(source.getFilePath720p()).isFile());
        // Picking a template closes the full-size pane, so the add-source screens no longer cover
        // the grid.
        assertEquals(View.GONE, director.findViewById(R.id.switcher_fragment_full_wrapper).getVisibility());

        // tap: into the mix as an overlay image; tap again: out
        itemView(grid, 0).findViewById(R.id.item_template_wrapper).performClick();
        idle();
        assertTrue(source.getActivated());
        // The activity derives the overlay id from the source's overlay parameters; that id is the
        // key for the Overlay entry in the video source.
        String overlayId = director.getSourceIdFromOverlayParams(source.getOverlayParameters());
        assertTrue(director.getVideoSource().sourceExist(VideoSourceKind.Overlay, overlayId));
        // A single image source gives its overlay entry exactly one overlay image.
        assertEquals(1, director.getVideoSource().getSource(VideoSourceKind.Overlay, overlayId).parameters.overlayImages().size());
        itemView(grid, 0).findViewById(R.id.item_template_wrapper).performClick();
        idle();
        assertFalse(source.getActivated());
        // The second tap removes the whole Overlay entry, not just its image, so sourceExist turns
        // false.
        assertFalse(director.getVideoSource().sourceExist(VideoSourceKind.Overlay, overlayId));
    }


    /**
     * Edits a text template in its details form, saves it and checks where its rendered frame
     * lands in the mix. The test plays the preview page's part by calling the JavaScript interface
     * itself. It first sends the settings, then the generated frames with their position and size.
     */
    @Test
    public void textTemplateFromTheCdnPathSavedThenTappedIntoTheMix() throws Exception {
        director = AppHost.director("mix");
        director.findViewById(R.id.switcher_add_source_button).performClick();
        idle();
        rightFragment(director).requireView().findViewById(R.id.add_source_add_text_wrapper).performClick();
        // The text button opens the details fragment only after asynchronous work, so the test
        // waits for it instead of calling idle().
        waitWithClock(() -> rightFragment(director) instanceof TemplateDetailsFragment);
        TemplateDetailsFragment details = (TemplateDetailsFragment) rightFragment(director);
        assertEquals("template_static_text", details.getTemplate().getId());
        // The interface the preview page would call. Calling loadSettings and addGeneratedFrames
        // here stands in for the page's own callbacks.
        TemplateDetailsFragment.JavaScriptInterface page = page(details);
        // The form is built from the single text element in TEXT_SETTINGS, so its text field
        // starts as "Your text".
        page.loadSettings(TEXT_SETTINGS);
        idle();
        EditText text = details.requireView().findViewById(R.id.field_text);
        assertEquals("Your text", text.getText().toString());
        text.setText("Hello mix");
        // Typing into the field writes straight into the template's settings; no save is needed
        // for the template to hold the new text.
        assertEquals("Hello mix", details.getTemplate().getSettings().getText().get(0).getText());
        // the text colour's swatch opens the colour picker; the picked colour goes to its field and the template
        details.requireView().findViewById(R.id.field_color_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String colour = ((EditText) details.requireView().findViewById(R.id.field_color_text)).getText().toString();
        assertTrue(colour, colour.matches("#[0-9A-Fa-f]{8}"));
        assertEquals(Helper.Companion.colorHexToRGBAString(colour), details.getTemplate().getSettings().getText().get(0).getColor());
        // a preset circle on the background colour's field sets that colour and leaves the text's
        View backColour = ((ViewGroup) details.requireView().findViewById(R.id.template_form_wrapper)).getChildAt(2);
        backColour.findViewById(R.id.field_color_text_default_3).performClick();
        String preset = ((EditText) backColour.findViewById(R.id.field_color_text)).getText().toString();
        assertEquals(Helper.Companion.colorHexToRGBAString(preset), details.getTemplate().getSettings().getText().get(0).getBackColor());
        // Setting the background preset must leave the text colour chosen above untouched.
        assertEquals(Helper.Companion.colorHexToRGBAString(colour), details.getTemplate().getSettings().getText().get(0).getColor());

        // the app left and opened again while the screen is kept (as after sharing an invite link): the preview stays
        director.setIntentStartedDontFinish(true);
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        android.callActivityOnPause(director);
        android.callActivityOnStop(director);
        android.callActivityOnRestart(director);
        android.callActivityOnStart(director);
        android.callActivityOnResume(director);
        idle();
        assertNotNull(details.requireView().findViewById(R.id.template_preview_webview));

        Button save = details.requireView().findViewById(R.id.template_save_button);
        save.performClick();
        // The button is disabled as soon as save is clicked and stays so until the page answers
        // with frames.
        assertFalse(save.isEnabled());
        // the page answers the redraw with its one frame
        page.addGeneratedFrames(new String[] {frame()}, frame(), 60, 560, 640, 90);
        waitWithClock(() -> director.getSourceAdapter().getItems().size() == 1);
        ImageSource source = (ImageSource) director.getSourceAdapter().getItems().get(0);
        assertEquals("template_static_text", source.getId());
        assertEquals(Integer.valueOf(60), source.getX());
        assertEquals(Integer.valueOf(640), source.getWidth());
        // The generated frame is written to a file whose path the source keeps as its last frame.
        assertTrue(new File(source.getLastFrame()).isFile());
        assertNotNull(AppController.databaseInstance.imageSourceDao().existInDashboard("template_static_text"));

        // tap: its frame goes into the mix at the text's place
        RecyclerView grid = director.findViewById(R.id.switcher_sources_recycler);
        itemView(grid, 0).findViewById(R.id.item_template_wrapper).performClick();
        idle();
        assertTrue(source.getActivated());
        String overlayId = director.getSourceIdFromOverlayParams(source.getOverlayParameters());
        OverlayImage frame = director.getVideoSource().getSource(VideoSourceKind.Overlay, overlayId).parameters.overlayImages().get(0);
        // Positions are given in 1280-wide output coordinates and scaled to the video source's
        // real width. At a width of 1280 the scale is 1, so the expected rectangle is (60, 560,
        // 60+640=700, 560+90=650).
        float scale = director.getVideoSource().width() / 1280f;
        assertEquals(new Rect((int) (60 * scale), (int) (560 * scale), (int) (700 * scale), (int) (650 * scale)), frame.location());
    }

    /**
     * Saves a lower third whose settings carry a 600 ms duration. The save ends as an
     * AnimationSource with two GIF files.
     */
    @Test
    public void lowerThirdSavedAsAnimationWithGifs() throws Exception {
        director = AppHost.director("mix");
        director.findViewById(R.id.switcher_add_source_button).performClick();
        idle();
        rightFragment(director).requireView().findViewById(R.id.add_source_add_lower_third_wrapper).performClick();
        idle();
        RecyclerView templates = rightFragment(director).requireView().findViewById(R.id.templates_recyclerview);
        // The lower-third catalog holds a single template, so the test waits for one item and
        // opens index 0.
        waitWithClock(() -> templates.getAdapter().getItemCount() == 1);
        itemView(templates, 0).findViewById(R.id.item_background_wrapper).performClick();
        waitWithClock(() -> rightFragment(director) instanceof TemplateDetailsFragment);
        TemplateDetailsFragment details = (TemplateDetailsFragment) rightFragment(director);
        TemplateDetailsFragment.JavaScriptInterface page = page(details);
        // The replace matches the exact substring "durationInMs":0 in TEXT_SETTINGS. If that
        // constant's formatting changed, the duration would silently stay 0.
        page.loadSettings(TEXT_SETTINGS.replace("\"durationInMs\":0", "\"durationInMs\":600"));
        idle();
        Button save = details.requireView().findViewById(R.id.template_save_button);
        // out of the 1280x720 output: the save is dropped and the button comes back
        save.performClick();
        // x=1000 plus width 640 reaches 1640, past the 1280-wide output. The save is dropped: the
        // button is enabled again and no source is added.
        page.addGeneratedFrames(new String[] {frame(), frame()}, frame(), 1000, 560, 640, 90);
        idle();
        assertTrue(save.isEnabled());
        assertTrue(director.getSourceAdapter().getItems().isEmpty());

        save.performClick();
        // The same save at x=60 ends at 700, within 1280, so it is accepted and one source
        // appears.
        page.addGeneratedFrames(new String[] {frame(), frame(), frame()}, frame(), 60, 560, 640, 90);
        waitWithClock(() -> director.getSourceAdapter().getItems().size() == 1);
        AnimationSource source = (AnimationSource) director.getSourceAdapter().getItems().get(0);
        assertEquals("lower-third-slide", source.getId());
        // the GIFs are written, then the row updated, on the encoding thread
        waitWithClock(() -> AppController.databaseInstance.animationsSourceDao().getByUid(source.getUid()).getFilePathOpposite() != null);
        for (String gif : new String[] {source.getFilePath(), source.getFilePathOpposite()}) {
            // Only the first six bytes of each file are compared, against the GIF89a signature.
            byte[] head = Arrays.copyOf(Files.readAllBytes(new File(gif).toPath()), 6);
            assertEquals("GIF89a", new String(head, StandardCharsets.US_ASCII));
        }
        AnimationSource row = AppController.databaseInstance.animationsSourceDao().getByUid(source.getUid());
        assertEquals(source.getFilePath(), row.getFilePath());
        // The stored row must agree with the in-memory source on the file path and hold 90 as its
        // animation duration.
        assertEquals(Integer.valueOf(90), row.getAnimationDuration());
    }

    // --- helpers ---

    /** What the template page reports to loadSettings on load (one text element). */
    private static final String TEXT_SETTINGS = "{\"durationInMs\":0,\"canvas\":{\"width\":1280,\"height\":720,\"color\":\"transparent\"},"
            + "\"text\":[{\"labelText\":\"Text\",\"labelColor\":\"Text color\",\"labelBackColor\":\"Background color\",\"x\":60,\"y\":560,"
            + "\"direction\":0,\"height\":90,\"text\":\"Your text\",\"font\":\"sans-serif\",\"align\":\"left\",\"color\":\"#FFFFFF\","
            + "\"backColor\":\"#1E88E5\",\"opacity\":90,\"fontSize\":44,\"fontName\":\"sans-serif\",\"width\":640}]}";

    /**
     * Returns the fragment now in the right-hand pane, or null if none is there; a null result
     * makes the instanceof checks false.
     */
    private static Fragment rightFragment(MainSwitcherActivity director) {
        return director.getSupportFragmentManager().findFragmentById(R.id.switcher_right_fragment_wrapper);
    }

    /**
     * Runs the main-looper tasks due at the current Robolectric clock time; delayed tasks stay
     * queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
