/*
 * Drives the director's main screen through Robolectric along each "add source" path, from the
 * panel to the saved source. Each test gets a signed-in, ready MainSwitcherActivity from
 * AppHost.director and opens one screen of the add-source panel. It then clicks through that
 * screen's views and dialogs and waits on the main looper until the new source shows in an
 * adapter. Finally it checks the rows written to AppController.databaseInstance. The shared
 * director field lets closeDirector tear the activity down after every test. The helpers follow
 * one order: click, idle the main looper, then read the right-hand fragment, because each click
 * only posts its work.
 */
package com.garrilin.switcher;

import static com.garrilin.switcher.AppHost.frame;
import static com.garrilin.switcher.AppHost.itemView;
import static com.garrilin.switcher.AppHost.page;
import static com.garrilin.switcher.AppHost.waitWithClock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.switcher.adapter.SourceAdapter;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.model.Theme;
import com.garrilin.switcher.model.TemplateCombination;
import com.garrilin.switcher.model.source.AnimationSource;
import com.garrilin.switcher.model.source.CombinationSource;
import com.garrilin.switcher.model.source.ImageSource;
import com.garrilin.switcher.model.source.SoundSource;
import com.garrilin.switcher.model.source.VonageSource;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.ui.fragment.ChangeNameFragment;
import com.garrilin.switcher.ui.fragment.addsource.AddSourceCombinationsFragment;
import com.garrilin.switcher.ui.fragment.addsource.AddSourceFragment;
import com.garrilin.switcher.ui.fragment.addsource.AddSourceImagesFragment;
import com.garrilin.switcher.ui.fragment.addsource.AddSourceSoundEffectsFragment;
import com.garrilin.switcher.ui.fragment.addsource.TemplateDetailsFragment;
import com.garrilin.switcher.util.PreferencesManager;
import com.galleno.capture.VideoSourceKind;
import com.galleno.media.OverlayImage;
import com.giphy.sdk.ui.views.GiphyDialogFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The director's "add a source" screens: sound effect, combination, my image, Giphy, and a stream's name and theme. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AddSourceJobsTest {
    /**
     * Each test assigns this first; it stays null when AppHost.director throws, so teardown has
     * nothing to destroy.
     */
    private MainSwitcherActivity director;

    @After
    public void closeDirector() {
        // Destroying the activity here runs its own teardown before the next test builds a fresh
        // one; a failed assertion still reaches this @After method.
        if (director != null) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(director);
    }

    @Test
    public void soundEffectPreviewedNamedDownloadedAndSaved() throws Exception {
        // The "add" prefix plus System.nanoTime inside AppHost.director gives each call a new
        // e-mail, so every test registers its own user.
        director = AppHost.director("add");
        Fragment sounds = openFromAddSource(R.id.add_source_sound_effects_wrapper);
        assertTrue(sounds instanceof AddSourceSoundEffectsFragment);
        RecyclerView list = sounds.requireView().findViewById(R.id.templates_sounds_recyclerview);
        // The list is filled from the backend, so this waits with the clock moving rather than
        // idling once; one item is expected, the "Beep" effect.
        waitWithClock(() -> list.getAdapter().getItemCount() == 1);
        // Tapping the row opens the save dialog, read back as the latest shown dialog.
        itemView(list, 0).findViewById(R.id.item_sound_wrapper).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.dialog_save_sound_title_edittext);
        assertEquals("Beep", name.getText().toString());

        // the volume is let go at 7: the effect is previewed at 0.7 from the backend's address
        String wav = System.getProperty("switcher.server.url").replaceAll("/$", "") + "/switcher/beep.wav";
        // The shadow player can only prepare a source it has media info for, so the preview's
        // address is registered first, with a 50 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(50, 0));
        SeekBar volume = dialog.findViewById(R.id.dialog_save_sound_volume_seekbar);
        volume.setProgress(7);
        // setProgress does not fire onStopTrackingTouch, so the listener is called directly, as a
        // finished drag would call it; progress 7 is expected to end as volume 0.7.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        idle(); // the preview is prepared asynchronously and starts once prepared
        // getMp exposes the fragment's preview player so its shadow state and volume can be read.
        MediaPlayer preview = ((AddSourceSoundEffectsFragment) sounds).getMp();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());
        assertEquals(0.7f, shadowOf(preview).getLeftVolume(), 0.001f);

        name.setText("Bell");
        // Saving stops the preview: END is the state the shadow player reports once the player is
        // released.
        dialog.findViewById(R.id.dialog_save_sound_save_button).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        SourceAdapter audio = (SourceAdapter) ((RecyclerView) director.findViewById(R.id.switcher_sources_audio_recycler)).getAdapter();
        // Sound sources land in the separate audio list, not the main grid, and appear only after
        // the download finishes.
        waitWithClock(() -> audio.getItems().size() == 1);
        SoundSource source = (SoundSource) audio.getItems().get(0);
        assertEquals("Bell", source.getEffectName());
        assertEquals(0.7f, source.getVolume(), 0.001f);
        // The row is looked up by the effect's id; an equal uid shows the adapter item is the row
        // that was inserted, not a copy.
        SoundSource row = AppController.databaseInstance.soundEffectSourceDao().getById("sound-beep");
        assertEquals("Bell", row.getEffectName());
        assertEquals(source.getUid(), row.getUid());
        // Byte-for-byte equality with the backend's file shows the whole sound was downloaded to
        // the row's file path.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/beep.wav")), Files.readAllBytes(Paths.get(row.getFilePath())));
        assertEquals(View.GONE, director.findViewById(R.id.switcher_fragment_full_wrapper).getVisibility());
    }

    @Test
    public void combinationWithStreamsBackgroundAndFrameSaved() throws Exception {
        director = AppHost.director("add");
        // an uploaded image kept as a background (what the background dialog lists)
        File image = new File(director.getFilesDir(), "background.png");
        Files.copy(Paths.get("stubs/backend/data/image.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The background is inserted straight into the database; insert returns the new uid, which
        // is set back so the saved combination's background id can be compared with it.
        ImageSource background = new ImageSource("7", false, 0, null, 1280, 720, 0, 0, image.getPath(), image.getPath(), null, "image", false);
        background.setUseAsFullscreen(true);
        background.setUserUpload(true);
        background.setUid(AppController.databaseInstance.imageSourceDao().insert(background));

        Fragment combinations = openFromAddSource(R.id.add_source_add_combination_wrapper);
        assertTrue(combinations instanceof AddSourceCombinationsFragment);
        View screen = combinations.requireView();
        RecyclerView templates = screen.findViewById(R.id.templates_recyclerview);
        // The combinations list comes from the backend; the single template is then opened.
        waitWithClock(() -> templates.getAdapter().getItemCount() == 1);
        itemView(templates, 0).findViewById(R.id.item_background_wrapper).performClick();
        LinearLayout streams = screen.findViewById(R.id.combination_details_streams_wrapper);
        // The details screen adds one button per stream-count option, two here, once the
        // template's details load.
        waitWithClock(() -> streams.getChildCount() == 2);
        // cancel, then the same combination again: its details open again
        screen.findViewById(R.id.combination_cancel_button).performClick();
        // Cancel clears the option buttons at once, which is why opening the same template again
        // must rebuild them.
        assertEquals(0, streams.getChildCount());
        itemView(templates, 0).findViewById(R.id.item_background_wrapper).performClick();
        waitWithClock(() -> streams.getChildCount() == 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.templates_combinations_details_clicked_wrapper).getVisibility());
        // the last option (3 streams) is chosen and needs a background: saving without one is refused
        assertEquals(View.VISIBLE, screen.findViewById(R.id.combination_details_select_background_wrapper).getVisibility());
        screen.findViewById(R.id.combination_save_button).performClick();
        // The refusal is shown as an OK dialog titled with the select_background string; it is
        // dismissed before the test goes on.
        assertEquals(director.getString(R.string.select_background), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_title)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // 2 streams: no background asked; back to 3
        streams.getChildAt(0).findViewById(R.id.part_number_of_streams_button).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.combination_details_select_background_wrapper).getVisibility());
        streams.getChildAt(1).findViewById(R.id.part_number_of_streams_button).performClick();

        // The background dialog lists the upload inserted above as its only item; picking it sets
        // the combination's background.
        screen.findViewById(R.id.part_select_background_templates_button).performClick();
        RecyclerView backgrounds = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_background_recycler);
        itemView(backgrounds, 0).findViewById(R.id.item_background_wrapper).performClick();
        ((CheckBox) screen.findViewById(R.id.combination_details_add_frame)).setChecked(true);
        screen.findViewById(R.id.combination_save_button).performClick();

        // getSourceAdapter is the main grid; the combination appears there only after it is
        // stored.
        waitWithClock(() -> director.getSourceAdapter().getItems().size() == 1);
        CombinationSource source = (CombinationSource) director.getSourceAdapter().getItems().get(0);
        CombinationSource row = AppController.databaseInstance.combinationDao().getByUid(source.getUid());
        assertEquals(background.getUid(), row.getBackgroundSourceId());
        assertTrue(row.getAddFrame());
        assertEquals(Integer.valueOf(4), row.getOrder());
        // The save also writes a last-frame image to disk, and the row keeps its path.
        assertTrue(new File(row.getLastFrame()).isFile());
        // Layout entries are stored separately, keyed by the combination's uid.
        List<TemplateCombination.Combination> layout = AppController.databaseInstance.combinationOptionsDao().getAll(source.getUid());
        assertEquals(3, layout.size());
        assertEquals("Main", layout.get(0).getName());
    }

    @Test
    public void myImagePickedFromTheDeviceSavedThenAddedFromMyImages() throws Exception {
        director = AppHost.director("add");
        Fragment mine = openFromAddSource(R.id.add_source_add_image_upload_wrapper);
        assertTrue(mine instanceof AddSourceImagesFragment);
        // The picked PNG comes back through the activity result; the app then opens the
        // static-image template for it.
        pickImage(mine);
        waitWithClock(() -> rightFragment(director) instanceof TemplateDetailsFragment);
        TemplateDetailsFragment details = (TemplateDetailsFragment) rightFragment(director);
        assertEquals("template_static_image", details.getTemplate().getId());
        // page checks that the WebView loaded a template page and returns its JavaScript
        // interface, so the test can make the page's calls itself.
        TemplateDetailsFragment.JavaScriptInterface page = page(details);
        // kept as a full-screen image, not an overlay
        RadioButton overlay = details.requireView().findViewById(R.id.template_upload_image_overlay);
        ((RadioGroup) overlay.getParent()).getChildAt(1).performClick();
        // Save only starts the export; the frames come from the page, so addGeneratedFrames must
        // be called after the click, with base64 PNGs from frame().
        details.requireView().findViewById(R.id.template_save_button).performClick();
        page.addGeneratedFrames(new String[] {frame()}, frame(), 0, 0, 1280, 720);

        // saved among "my images", back on that list, not yet in the mix's grid
        waitWithClock(() -> rightFragment(director) instanceof AddSourceImagesFragment);
        // Only uploads are read here; the id saved for an upload is its uid as a string.
        ImageSource upload = AppController.databaseInstance.imageSourceDao().getAllUserUploads().get(0);
        assertEquals(String.valueOf(upload.getUid()), upload.getId());
        assertTrue(upload.getUseAsFullscreen());
        // An upload is kept off the dashboard until it is added from the "my images" list.
        assertFalse(upload.getShowOnDashboard());
        assertTrue(new File(upload.getFilePath720p()).isFile());
        assertTrue(director.getSourceAdapter().getItems().isEmpty());

        RecyclerView list = rightFragment(director).requireView().findViewById(R.id.templates_recyclerview);
        waitWithClock(() -> list.getAdapter().getItemCount() == 1);
        // Adding from the list shows the existing row on the dashboard: getAll staying at one
        // proves no second row was inserted.
        itemView(list, 0).findViewById(R.id.item_background_wrapper).performClick();
        waitWithClock(() -> director.getSourceAdapter().getItems().size() == 1);
        assertEquals(upload.getId(), director.getSourceAdapter().getItems().get(0).getId());
        assertTrue(AppController.databaseInstance.imageSourceDao().getByUid(upload.getUid()).getShowOnDashboard());
        assertEquals(1, AppController.databaseInstance.imageSourceDao().getAll().size());
        // while it is shown, adding it again is refused
        RecyclerView again = openFromAddSource(R.id.add_source_add_image_upload_wrapper).requireView().findViewById(R.id.templates_recyclerview);
        // Reopening the list loads it again from storage, so this waits for its item first.
        waitWithClock(() -> again.getAdapter().getItemCount() == 1);
        itemView(again, 0).findViewById(R.id.item_background_wrapper).performClick();
        // The refusal dialog is posted, so the looper is idled before the latest dialog is read.
        idle();
        assertEquals(director.getString(R.string.resource_exists),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_title)).getText().toString());
        // The grid still holds one item: the refused tap added nothing.
        assertEquals(1, director.getSourceAdapter().getItems().size());
    }

    @Test
    public void giphyGifSavedAsAnimation() throws Exception {
        director = AppHost.director("add");
        // The panel is opened by hand because the GIF entry shows a dialog fragment under the
        // "giphy_dialog" tag, not a fragment in the right-hand wrapper that openFromAddSource
        // returns.
        director.findViewById(R.id.switcher_add_source_button).performClick();
        idle();
        rightFragment(director).requireView().findViewById(R.id.add_source_giphy_wrapper).performClick();
        idle();
        GiphyDialogFragment giphy = (GiphyDialogFragment) director.getSupportFragmentManager().findFragmentByTag("giphy_dialog");
        ViewGroup search = (ViewGroup) giphy.requireView();
        String gif = System.getProperty("switcher.server.url").replaceAll("/$", "") + "/switcher/sticker.gif";
        ((EditText) search.getChildAt(0)).setText(gif);
        // The click hands the typed address over; the details screen then opens for it, and
        // getGifUrl returns that same address.
        search.getChildAt(1).performClick();

        waitWithClock(() -> rightFragment(director) instanceof TemplateDetailsFragment);
        TemplateDetailsFragment details = (TemplateDetailsFragment) rightFragment(director);
        assertEquals(gif, details.getGifUrl());
        TemplateDetailsFragment.JavaScriptInterface page = page(details);
        details.requireView().findViewById(R.id.template_save_button).performClick();
        // saveGif passes the GIF's address and its place, 100, 80, 320 wide and 240 high; the
        // row's x and width below come from these numbers.
        page.saveGif(gif, 100, 80, 320, 240);
        waitWithClock(() -> director.getSourceAdapter().getItems().size() == 1);
        AnimationSource source = (AnimationSource) director.getSourceAdapter().getItems().get(0);
        // The animation keeps the static-image template's id, as the uploaded image does.
        assertEquals("template_static_image", source.getId());
        AnimationSource row = AppController.databaseInstance.animationsSourceDao().getByUid(source.getUid());
        // downloaded: the row keeps the device's copy, and its last frame
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/sticker.gif")), Files.readAllBytes(Paths.get(row.getFilePath())));
        assertTrue(new File(row.getLastFrame()).isFile());
        assertEquals(Integer.valueOf(100), row.getX());
        assertEquals(Integer.valueOf(320), row.getWidth());

        // tap: the GIF loops in the mix at its place
        RecyclerView grid = director.findViewById(R.id.switcher_sources_recycler);
        // Tapping the tile activates the source and puts its overlay into the video source.
        itemView(grid, 0).findViewById(R.id.item_template_wrapper).performClick();
        idle();
        assertTrue(source.getActivated());
        // Overlays are looked up by kind and by the source's uid as a string.
        OverlayImage looping = director.getVideoSource().getSource(VideoSourceKind.Overlay, String.valueOf(source.getUid())).parameters.overlayImages().get(0);
        assertTrue(looping.loop());
        // Places are given against a 1280-wide frame and scaled to the video width: at 640 wide
        // the scale is 0.5, so the GIF lands at Rect(50, 40, 210, 160), right = (100 + 320) * 0.5.
        float scale = director.getVideoSource().width() / 1280f;
        assertEquals(new Rect((int) (100 * scale), (int) (80 * scale), (int) (420 * scale), (int) (320 * scale)), looping.location());
    }

    @Test
    public void streamSourceRenamedWithItsThemeInTheMix() throws Exception {
        director = AppHost.director("add");
        // the director's own camera joins the live grid once the guests' session connects, named after the profile
        SourceAdapter live = (SourceAdapter) ((RecyclerView) director.findViewById(R.id.switcher_sources_live_recycler)).getAdapter();
        // The camera's source appears only after the session connects, so the test waits for any
        // VonageSource in the live list.
        waitWithClock(() -> live.getItems().stream().anyMatch(s -> s instanceof VonageSource));
        VonageSource camera = (VonageSource) live.getItems().stream().filter(s -> s instanceof VonageSource).findFirst().get();
        // "Test User" is the name AppHost.signedIn registers, so the camera is named after the
        // profile.
        assertEquals("Test User", camera.getName());
        RecyclerView grid = director.findViewById(R.id.switcher_sources_live_recycler);
        // itemView lays the list out so the tile has a view holder; the tile is fetched again
        // after the rename, since rebinding may give a different view.
        View cameraTile = itemView(grid, live.getItems().indexOf(camera));
        // its tile publishes it to the session, and its stream goes into the mix
        waitWithClock(camera::getActivated);
        assertTrue(director.getFullscreenSourcesInTheMix().contains(camera));
        // No name label is drawn until a name is shown in the mix.
        assertNull(camera.getNameOverlayImage());
        // Tapping the tile's name label opens the rename screen in the right-hand wrapper.
        cameraTile.findViewById(R.id.item_template_player_camera_name).performClick();
        idle();
        assertTrue(rightFragment(director) instanceof ChangeNameFragment);
        View screen = rightFragment(director).requireView();
        EditText name = screen.findViewById(R.id.fragment_change_guest_name_edittext);
        assertEquals("Test User", name.getText().toString());
        name.setText("Stage left");
        // The preview label follows the edit text at once, without idling the looper.
        assertEquals("Stage left", ((TextView) screen.findViewById(R.id.fragment_change_guest_rectangle_view)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.fragment_change_guest_name_checkbox)).setChecked(true);
        screen.findViewById(R.id.fragment_change_guest_rounded_radio_button).performClick();
        screen.findViewById(R.id.fragment_change_guest_position_top_right_radio_button).performClick();
        // Text-size option 4 is expected to end up as a theme text size of 54.
        screen.findViewById(R.id.fragment_change_guest_text_size).findViewById(R.id.field_text_size_value_4).performClick();
        screen.findViewById(R.id.fragment_change_guest_name_save_button).performClick();
        // Save posts its work, so the looper is idled before the camera and preferences are
        // checked.
        idle();

        assertEquals("Stage left", camera.getName());
        assertTrue(camera.getAddNameInTheMix());
        // The name-in-the-mix setting and the theme are kept in preferences, not only on the
        // camera source.
        assertTrue(PreferencesManager.INSTANCE.getNameInTheMix());
        Theme theme = PreferencesManager.INSTANCE.getTheme();
        assertEquals("rounded", theme.getBackgroundShape());
        assertEquals(Integer.valueOf(54), theme.getTextSize());
        TextView tile = itemView(grid, live.getItems().indexOf(camera)).findViewById(R.id.item_template_player_camera_name);
        assertEquals("Stage left", tile.getText().toString());
        // the name is drawn into the mix in the theme's top right corner
        waitWithClock(() -> camera.getNameOverlayImage() != null);
        // The label is drawn asynchronously, hence the wait before it is read.
        OverlayImage label = camera.getNameOverlayImage();
        assertTrue(director.getOverlayParametersNames().overlayImages().contains(label));
        assertEquals(10, label.location().top);
        // The label sits 10 px in from the top and right edges; right is allowed 1 px either way,
        // e.g. 1270 ± 1 on a 1280-wide video.
        assertEquals(director.getVideoSource().width() - 10, label.location().right, 1);
    }

    @Test
    public void emptyNameAndUnreachableTemplateAddNothing() throws Exception {
        // the templates' file host set to an address of this machine where nothing answers
        String cdn = TestBackend.start().url();
        // Binding port 0 takes a free port; closing the socket when the try ends leaves that port
        // with nothing listening, so calls to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("switcher.cdn.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            // The unreachable address must be set before start-up, which is why it is set before
            // the director is created.
            director = AppHost.director("add");
        } finally {
            // Restored in finally so later tests get the backend's URL back, even if start-up
            // throws.
            System.setProperty("switcher.cdn.url", cdn);
        }
        // a sound effect's name left blank: refused with a message, nothing saved
        Fragment sounds = openFromAddSource(R.id.add_source_sound_effects_wrapper);
        RecyclerView list = sounds.requireView().findViewById(R.id.templates_sounds_recyclerview);
        waitWithClock(() -> list.getAdapter().getItemCount() == 1);
        itemView(list, 0).findViewById(R.id.item_sound_wrapper).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_save_sound_title_edittext)).setText("  ");
        // Two spaces count as no name: the save is refused with the mandatory-name dialog.
        dialog.findViewById(R.id.dialog_save_sound_save_button).performClick();
        assertEquals(director.getString(R.string.the_name_is_mandatory),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_title)).getText().toString());
        assertTrue(AppController.databaseInstance.soundEffectSourceDao().getAll().isEmpty());
        // Back closes the sound screen; idling applies the fragment change before the panel is
        // opened again.
        director.onBackPressed();
        idle();

        // the template's host can't be reached (its call made at once): a text or a picked image leaves the screen as it is
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // With the io scheduler swapped for trampoline, io work runs at once on the calling
        // thread, so the failed call ends before the checks; the handler is reset in finally.
        try {
            // Opening the text entry leaves the panel itself in the right-hand wrapper, because
            // the template call fails.
            Fragment addSource = openFromAddSource(R.id.add_source_add_text_wrapper);
            assertTrue(addSource instanceof AddSourceFragment);
            director.onBackPressed();
            idle();
            Fragment mine = openFromAddSource(R.id.add_source_add_image_upload_wrapper);
            pickImage(mine);
            idle();
            // After the failed call the images list stays shown, and no image row is written.
            assertTrue(rightFragment(director) instanceof AddSourceImagesFragment);
            assertTrue(AppController.databaseInstance.imageSourceDao().getAll().isEmpty());
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    // --- helpers ---

    /** The image picker as Android runs it: the chooser is started for result 101 and answers with the picked file. */
    private void pickImage(Fragment mine) throws Exception {
        mine.requireView().findViewById(R.id.upload_image_button).performClick();
        // The picker is started for a result, so the shadow keeps its intent and request code for
        // the test to answer.
        ShadowActivity.IntentForResult picker = shadowOf(director).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        // The started intent is a chooser that wraps the GET_CONTENT request for images in
        // EXTRA_INTENT.
        Intent get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // the picked photo comes back as a content address of the documents picker
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A41");
        // The shadow content resolver returns the PNG's stream for the picked address, so the app
        // can read the image as from a real provider.
        shadowOf(director.getContentResolver()).registerInputStream(picked, new FileInputStream("stubs/backend/data/image.png"));
        // The result is delivered for the chooser's own intent, so it matches the request that was
        // started.
        shadowOf(director).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Returns whatever fragment is on the right after the click, which can still be
     * AddSourceFragment when the entry opens nothing new.
     */
    private Fragment openFromAddSource(int wrapper) {
        director.findViewById(R.id.switcher_add_source_button).performClick();
        idle();
        assertTrue(rightFragment(director) instanceof AddSourceFragment);
        rightFragment(director).requireView().findViewById(wrapper).performClick();
        idle();
        return rightFragment(director);
    }

    /**
     * Null when no fragment is in the right-hand wrapper; callers check its type with instanceof.
     */
    private static Fragment rightFragment(MainSwitcherActivity director) {
        return director.getSupportFragmentManager().findFragmentById(R.id.switcher_right_fragment_wrapper);
    }

    /**
     * Runs only the tasks already due without moving the clock; delayed posts need waitWithClock
     * instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
