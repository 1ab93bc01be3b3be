package com.garrilin.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galleno.capture.VersatileVideoSource;
import com.galleno.capture.VideoSourceKind;
import com.galleno.common.ContentType_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.network.INetworkSink;
import com.galleno.network.INetworkSource;
import com.galleno.rtmp.RtmpServer;
import com.garrilin.switcher.adapter.SourceAdapter;
import com.garrilin.switcher.api.ApiInterface;
import com.garrilin.switcher.application.AppController;
import com.garrilin.switcher.fcm.MyFirebaseMessagingService;
import com.garrilin.switcher.model.GalleryItem;
import com.garrilin.switcher.model.LocalFile;
import com.garrilin.switcher.model.RTMPDestination;
import com.garrilin.switcher.model.Source;
import com.garrilin.switcher.model.source.RTMPSource;
import com.garrilin.switcher.ui.activity.CameraActivity;
import com.garrilin.switcher.ui.activity.ChooseModeActivity;
import com.garrilin.switcher.ui.activity.MainSwitcherActivity;
import com.garrilin.switcher.util.PreferencesManager;
import com.garrilin.switcher.util.constants.IntentKeys;
import com.google.firebase.messaging.RemoteMessage;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The streaming jobs: go live to an RTMP destination, record the mix to a file, a phone's camera as a live
 * source of the director's. The device's
 * encoders are played by small stand-in codecs that give H.264/AAC-shaped output, keyframes marked; the
 * microphone gives its samples in real time, as a device's does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = StreamingJobsTest.KeyframeCodec.class)
public class StreamingJobsTest {
    /** H.264 codec configuration as an encoder gives it: SPS and PPS, Annex B. */
    static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0x95, (byte) 0xA0, 0x50, 0x7E, 0x40, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    /** A hardware encoder marks its sync frames; the stand-in marks every output one. */
    @Implements(MediaCodec.class)
    public static class KeyframeCodec extends ShadowMediaCodec {
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0) info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            return index;
        }
    }

    /** First output the codec configuration, then one small frame per input; each encoder is used on its source's thread. */
    static ShadowMediaCodec.CodecConfig encoder(byte[] config, byte[] frame) {
        ThreadLocal<Boolean> configured = ThreadLocal.withInitial(() -> false);
        return new ShadowMediaCodec.CodecConfig(2 * 1024 * 1024, 4096, (in, out) -> {
            in.position(in.limit());
            out.put(configured.get() ? frame : config);
            configured.set(true);
        });
    }

    /** A microphone's read returns once the asked bytes are recorded: it paces its reader. */
    static int recorded(AudioRecord record, int bytes) {
        try { Thread.sleep(bytes * 1000L / (record.getSampleRate() * record.getChannelCount() * 2)); } catch (InterruptedException e) { }
        return bytes;
    }

    /** The destination's RTMP server: accepts publishers and counts what they deliver per content type. */
    static class Destination implements RtmpServer.EventListener {
        final RtmpServer server = new RtmpServer();
        final List<ContentType_t> samples = Collections.synchronizedList(new ArrayList<>());
        volatile INetworkSource publisher;
        volatile boolean disconnected;
        final int port;

        Destination() throws Exception {
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            server.addEventListener(this);
            server.startServer(port);
        }

        public void onConnected(SocketAddress endPoint) { }
        public void onDisconnected(SocketAddress endPoint, int reason) { disconnected = true; }
        public void onClientConnected(INetworkSink client) { }

        public void onPublisherConnected(INetworkSource publisher) {
            publisher.accept(true);
            publisher.addMediaEventListener(new MediaEventListener() {
                public void onNewStream(Object sender, int index, int count, MediaType mediaType) { }
                public void onNewSample(Object sender, PacketBuffer pb) { samples.add(publisher.getMediaType(pb.StreamIndex).ContentType); }
            });
            this.publisher = publisher;
        }

        int count(ContentType_t type) {
            synchronized (samples) { return Collections.frequency(samples, type); }
        }
    }

    static Destination destination;
    static ActivityController<MainSwitcherActivity> screen;

    @After
    public void tearDown() {
        System.clearProperty("backend.ingestUrl");
        AppHost.close();
        if (destination != null) destination.server.stopServer();
        destination = null;
    }

    @Test
    public void goLivePublishesTheMixAndStopEndsIt() throws Exception {
        MainSwitcherActivity director = director("live", 1, () -> {
            destination = new Destination();
            // the backend's media ingest, which relays to the user's destinations, is this machine's server
            String ingest = "rtmp://127.0.0.1:" + destination.port + "/live";
            System.setProperty("backend.ingestUrl", ingest);
            api().addRTMPDestination(new RTMPDestination("", "Studio", ingest, "key1", false, null, null)).blockingFirst();
        });
        String userId = api().getUserPrincipal().blockingFirst().getUserId();

        // Prepare: the metadata dialog, then streaming/initialize
        click(director, R.id.start_streaming_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_metadata_title_edittext)).setText("Match day");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_metadata_start_button).performClick();
        AppHost.waitFor(() -> status(director).equals(director.getString(R.string.streaming_is_preparing)));

        // the backend's pushes, delivered as Firebase delivers them: the ingest URL, then ready to go live
        BackendServer backend = TestBackend.start();
        AppHost.waitFor(() -> deliverPushes(backend, userId) > 0);
        AppHost.waitFor(() -> status(director).equals(director.getString(R.string.go_live)));
        AppHost.waitFor(() -> destination.publisher != null && destination.count(ContentType_t.Video) >= 10 && destination.count(ContentType_t.Audio) >= 10);
        assertTrue(destination.publisher.receivedUri().startsWith("rtmp://*/live/"));
        MediaType video = destination.publisher.getMediaType(indexOf(destination.publisher, ContentType_t.Video));
        assertEquals(480, video.Width);
        assertEquals(270, video.Height);

        // Go live: the destination is live at the backend
        click(director, R.id.start_streaming_button);
        AppHost.waitFor(() -> status(director).equals(director.getString(R.string.live)));
        AppHost.waitFor(() -> "live".equals(api().getUserOutputs().blockingFirst().get(0).getStreamingStatus()));

        // Stop: the publish ends, the mix goes on for the preview
        click(director, R.id.start_streaming_button);
        AppHost.waitFor(() -> destination.disconnected);
        AppHost.waitFor(() -> status(director).equals(director.getString(R.string.prepare_to_go_live)));
        assertNull(api().getUserOutputs().blockingFirst().get(0).getStreamingStatus());
        assertEquals(MediaState.Started, director.getVideoSource().state());

        // Leaving the director's screen stops the mix: no session still holds it
        VersatileVideoSource mix = director.getVideoSource();
        screen.pause().stop().destroy();
        AppHost.waitFor(() -> mix.state() == MediaState.Stopped);
    }

    @Test
    public void recordWritesTheMixToAnMp4FileInTheGallery() throws Exception {
        MainSwitcherActivity director = director("record", 1, () ->
                api().addToLocalVideoFile(new LocalFile("Local video file", "local-video-file")).blockingFirst());

        // Prepare: with only a local file on, the dialog asks for the file's name alone and the mix is ready at once
        click(director, R.id.start_streaming_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_metadata_title_edittext_wrapper).getVisibility());
        ((EditText) dialog.findViewById(R.id.dialog_metadata_video_filename_edittext)).setText("match");
        dialog.findViewById(R.id.dialog_metadata_start_button).performClick();
        AppHost.waitFor(() -> status(director).equals(director.getString(R.string.go_live)));

        // Go live: the mix is written to the file
        click(director, R.id.start_streaming_button);
        File file = new File(director.getExternalFilesDir(null), "match.mp4");
        AppHost.waitFor(() -> file.length() > 1000);

        // Stop: the file is closed and listed in the gallery
        click(director, R.id.start_streaming_button);
        AppHost.waitFor(() -> status(director).equals(director.getString(R.string.prepare_to_go_live)));
        long size = file.length();
        List<GalleryItem> items = AppController.databaseInstance.galleryDao().getAll();
        assertEquals(1, items.size());
        assertEquals(file.getAbsolutePath(), items.get(0).getLocation());
        assertEquals("match", items.get(0).getName());
        click(director, R.id.switcher_settings_menu_gallery_button);
        Fragment gallery = director.getSupportFragmentManager().findFragmentById(R.id.switcher_settings_fragment_wrapper);
        assertEquals(1, ((RecyclerView) gallery.requireView().findViewById(R.id.gallery_recycler)).getAdapter().getItemCount());
        Thread.sleep(200);
        assertEquals(size, file.length());
    }

    @Test
    public void localCameraPublishesToTheDirectorAsALiveSource() throws Exception {
        MainSwitcherActivity director = director("camera", 0, () -> { });
        Application phone = frontCameraOnly(director.getApplication());

        // Choose mode finds the director on the network (the network's part: its service found and resolved here)
        ChooseModeActivity chooser = Robolectric.buildActivity(ChooseModeActivity.class).setup().get();
        ShadowNsdManager nsd = Shadow.extract(phone.getSystemService(NsdManager.class));
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("Switcher");
        service.setServiceType("_switcher._tcp.");
        for (NsdManager.DiscoveryListener found : nsd.getDiscoveryListeners("_switcher._tcp.")) found.onServiceFound(service);
        service.setHost(InetAddress.getLoopbackAddress());
        for (NsdManager.ResolveListener resolved : nsd.getResolveListeners(service)) resolved.onServiceResolved(service);
        chooser.findViewById(R.id.choose_button_camera).performClick();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        // each phone is its own process: on the director's, the library's activity is the director's screen
        GlobalContext.mainActivity = director;

        // Join: the camera and microphone are published to the director's server and become a live source
        camera.findViewById(R.id.guest_controls_join_session_button).performClick();
        List<Source> live = ((SourceAdapter) ((RecyclerView) director.findViewById(R.id.switcher_sources_live_recycler)).getAdapter()).getItems();
        AppHost.waitFor(() -> rtmpSource(live) != null && rtmpSource(live).streamHasVideo() && rtmpSource(live).streamHasAudio());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        RTMPSource source = rtmpSource(live);
        assertNotNull(source.getLivePlayer());
        // a phone held upright: the camera's 640x360 is published as 360x640
        MediaType video = source.getSourceStream().getMediaType(indexOf((INetworkSource) source.getSourceStream(), ContentType_t.Video));
        assertEquals(360, video.Width);
        assertEquals(640, video.Height);

        // Tap, once the camera's stream has started (its tile then shows it): the camera goes into the mix
        AppHost.waitFor(() -> source.getSourceStream().state() == MediaState.Started);
        RecyclerView grid = director.findViewById(R.id.switcher_sources_live_recycler);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(live.indexOf(source)).itemView.findViewById(R.id.item_template_wrapper).performClick();
        AppHost.waitFor(() -> director.getVideoSource().sourceExist(VideoSourceKind.IMediaSource, source.getVideoStreamUniqueId()));

        // End: the publish ends, the live source leaves the director's screen and the mix
        camera.findViewById(R.id.guest_controls_end_call_button).performClick();
        AppHost.waitFor(() -> rtmpSource(live) == null);
        assertFalse(director.getVideoSource().sourceExist(VideoSourceKind.IMediaSource, source.getVideoStreamUniqueId()));
    }

    @Test
    public void cameraTogglesChangeWhatThePhonePublishesAndWaitWhileJoined() throws Exception {
        MainSwitcherActivity director = director("toggles", 0, () -> { });
        Application phone = director.getApplication();
        for (int id = 0; id < 2; id++) { // the camera phone: front camera 0, back camera 1
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics lens = Shadow.extract(characteristics);
            lens.set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
            lens.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 360)).build());
            shadowOf(phone.getSystemService(CameraManager.class)).addCamera("" + id, characteristics);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(phone).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(phone, CameraActivity.class)
                .putExtra(IntentKeys.Companion.getDIRECTOR_IP(), InetAddress.getLoopbackAddress().getHostAddress())).setup().get();
        GlobalContext.mainActivity = director;
        List<Source> live = ((SourceAdapter) ((RecyclerView) director.findViewById(R.id.switcher_sources_live_recycler)).getAdapter()).getItems();

        // Switch camera: the back camera is opened, then the front one again
        tap(camera, R.id.guest_controls_camera_switch);
        AppHost.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        tap(camera, R.id.guest_controls_camera_switch);
        AppHost.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);

        // Mic off: its icon shows it, the toggles wait for the rebuild, and the camera alone is published
        tap(camera, R.id.guest_controls_audio_on_off);
        assertEquals(R.drawable.mic_off, icon(camera, R.id.guest_controls_audio_on_off));
        assertFalse(camera.findViewById(R.id.guest_controls_audio_on_off).hasOnClickListeners());
        RTMPSource published = join(camera, live, true, false);
        // While joined a toggle is refused with a dialog and changes nothing: the publish goes on
        tap(camera, R.id.guest_controls_video_camera_on_off);
        assertEquals(camera.getString(R.string.camera_no_changes_in_session), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_question)).getText().toString());
        assertEquals(R.drawable.camera_on, icon(camera, R.id.guest_controls_video_camera_on_off));
        assertSame(published, rtmpSource(live));
        camera.findViewById(R.id.guest_controls_end_call_button).performClick();

        // Mic on, camera off: the preview is hidden and the mic alone is published
        tap(camera, R.id.guest_controls_audio_on_off);
        tap(camera, R.id.guest_controls_video_camera_on_off);
        assertEquals(R.drawable.mic_on, icon(camera, R.id.guest_controls_audio_on_off));
        assertEquals(R.drawable.camera_off, icon(camera, R.id.guest_controls_video_camera_on_off));
        assertEquals(View.GONE, camera.findViewById(R.id.local_camera_preview_wrapper).getVisibility());
        join(camera, live, false, true);
        camera.findViewById(R.id.guest_controls_end_call_button).performClick();

        // Camera on opens the camera chosen while it was off, and shows its preview
        tap(camera, R.id.guest_controls_camera_switch);
        tap(camera, R.id.guest_controls_video_camera_on_off);
        assertEquals(R.drawable.camera_on, icon(camera, R.id.guest_controls_video_camera_on_off));
        AppHost.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.local_camera_preview_wrapper).getVisibility());
    }

    @Test
    public void switchingToACameraThePhoneLacksShowsTheError() throws Exception {
        Application phone = frontCameraOnly(AppHost.application());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(phone, CameraActivity.class)
                .putExtra(IntentKeys.Companion.getDIRECTOR_IP(), InetAddress.getLoopbackAddress().getHostAddress())).setup().get();

        // Only a front camera: the switch to the rear one fails, and the phone says so
        tap(camera, R.id.guest_controls_camera_switch);
        assertEquals(camera.getString(R.string.streaming_error_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_title)).getText().toString());
    }

    /** The camera phone: a front camera alone, found through camera2 and opened through Camera. */
    private static Application frontCameraOnly(Application phone) {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics lens = Shadow.extract(front);
        lens.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        lens.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 360)).build());
        shadowOf(phone.getSystemService(CameraManager.class)).addCamera("0", front);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(phone).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return phone;
    }

    /** The toggles take taps again 1000 ms after each rebuild of the phone's sources. */
    private static void tap(CameraActivity camera, int id) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        camera.findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    private static int icon(CameraActivity camera, int id) {
        return shadowOf(((ImageView) camera.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Join once the last publish has left: the director's live source starts with the streams the phone announced. */
    private static RTMPSource join(CameraActivity camera, List<Source> live, boolean video, boolean audio) throws InterruptedException {
        AppHost.waitFor(() -> rtmpSource(live) == null);
        camera.findViewById(R.id.guest_controls_join_session_button).performClick();
        AppHost.waitFor(() -> rtmpSource(live) != null && rtmpSource(live).getSourceStream().state() == MediaState.Started);
        assertEquals(video, rtmpSource(live).streamHasVideo());
        assertEquals(audio, rtmpSource(live).streamHasAudio());
        return rtmpSource(live);
    }

    /** The director's server thread adds to the live list: read a copy. */
    private static RTMPSource rtmpSource(List<Source> live) {
        for (Source source : new ArrayList<>(live)) if (source instanceof RTMPSource) return (RTMPSource) source;
        return null;
    }

    // --- helpers ---

    interface Step { void run() throws Exception; }

    /** A signed-in director whose destination is added first, on the smallest output size, with encoders in place. */
    private static MainSwitcherActivity director(String name, int outputs, Step addDestination) throws Exception {
        // a phone's heap: room for the RTMP buffers of the app and of the destination on this machine
        ShadowSystemProperties.override("dalvik.vm.heapsize", "64m");
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, encoder(SPS_PPS, new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, 1, 2, 3}));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, encoder(new byte[] {0x12, 0x08}, new byte[] {0x21, 0x10, 4, 5, 6}));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) { return recorded(record, size); }
            @Override public int readInDirectBuffer(ByteBuffer data, int size, boolean blocking) {
                int read = Math.min(data.remaining(), size);
                data.position(data.position() + read);
                return recorded(record, read);
            }
        });
        AppHost.signedIn(name + System.nanoTime() + "@example.com", ChooseModeActivity.class);
        PreferencesManager.INSTANCE.putSelectedStreamingQualityResolution("480x270");
        addDestination.run();
        screen = Robolectric.buildActivity(MainSwitcherActivity.class).setup();
        MainSwitcherActivity director = screen.get();
        AppHost.waitFor(() -> director.getCurrentPlan() != null && director.getTotalUsage() != null
                && director.getOutputsFragment().getUserOutputsList().size() == outputs);
        return AppHost.ready(director);
    }

    private static ApiInterface api() {
        return AppController.retrofit.create(ApiInterface.class);
    }

    /** The backend's queued pushes for the user, handed to the app's messaging service as Firebase does. */
    private static int deliverPushes(BackendServer backend, String userId) {
        List<Map<String, String>> pushes = backend.takePushes(userId);
        for (Map<String, String> data : pushes) {
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage.Builder("director@fcm.googleapis.com").setData(data).build());
        }
        return pushes.size();
    }

    private static int indexOf(INetworkSource publisher, ContentType_t type) {
        for (int i = 0; i < publisher.streamCount(); i++)
            if (publisher.getMediaType(i).ContentType == type) return i;
        throw new AssertionError("no " + type + " stream");
    }

    private static void click(MainSwitcherActivity director, int id) throws InterruptedException {
        director.findViewById(id).performClick();
        AppHost.waitFor(() -> true);
    }

    private static String status(MainSwitcherActivity director) {
        return ((TextView) director.findViewById(R.id.start_streaming_status_text)).getText().toString();
    }
}
