// View accessors that the Kotlin Android Extensions plugin generates from res/layout/activity_choose_mode.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.activity_choose_mode

import android.app.Activity
import android.widget.Button
import com.garrilin.switcher.R

val Activity.choose_button_camera: Button
    get() = findViewById<Button>(R.id.choose_button_camera)!!

val Activity.choose_button_director: Button
    get() = findViewById<Button>(R.id.choose_button_director)!!
