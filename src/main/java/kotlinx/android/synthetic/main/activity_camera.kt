// View accessors that the Kotlin Android Extensions plugin generates from res/layout/activity_camera.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.activity_camera

import android.app.Activity
import android.view.SurfaceView
import android.view.TextureView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrilin.switcher.R

/**
 * Each access calls findViewById on the activity's current content view, with no caching, and the
 * !! throws a NullPointerException when the id is absent, for example before activity_camera is
 * set as the content view.
 */
val Activity.camera_main_wrapper: ConstraintLayout
    get() = findViewById<ConstraintLayout>(R.id.camera_main_wrapper)!!

val Activity.local_camera_preview_wrapper: FrameLayout
    get() = findViewById<FrameLayout>(R.id.local_camera_preview_wrapper)!!

/**
 * The preview wrapper holds both a SurfaceView and a TextureView accessor, each looked up by its
 * own id.
 */
val Activity.local_camera_preview_surface: SurfaceView
    get() = findViewById<SurfaceView>(R.id.local_camera_preview_surface)!!

val Activity.local_camera_preview_texture: TextureView
    get() = findViewById<TextureView>(R.id.local_camera_preview_texture)!!

val Activity.guest_controls_wrapper: LinearLayout
    get() = findViewById<LinearLayout>(R.id.guest_controls_wrapper)!!

val Activity.guest_controls_join_session_button: Button
    get() = findViewById<Button>(R.id.guest_controls_join_session_button)!!

/**
 * The guest control icons are typed ImageView, while the join control is a Button.
 */
val Activity.guest_controls_end_call_button: ImageView
    get() = findViewById<ImageView>(R.id.guest_controls_end_call_button)!!

val Activity.guest_controls_camera_switch: ImageView
    get() = findViewById<ImageView>(R.id.guest_controls_camera_switch)!!

val Activity.guest_controls_audio_on_off: ImageView
    get() = findViewById<ImageView>(R.id.guest_controls_audio_on_off)!!

val Activity.guest_controls_video_camera_on_off: ImageView
    get() = findViewById<ImageView>(R.id.guest_controls_video_camera_on_off)!!
