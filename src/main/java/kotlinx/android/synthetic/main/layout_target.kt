// View accessors that the Kotlin Android Extensions plugin generates from res/layout/layout_target.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.layout_target

import android.app.Activity
import android.widget.TextView
import com.garrilin.switcher.R

val Activity.target_description: TextView
    get() = findViewById<TextView>(R.id.target_description)!!
