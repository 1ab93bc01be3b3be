// View accessors that the Kotlin Android Extensions plugin generates from res/layout/layout_target.xml;
// the plugin cannot run in this build, so they are written out for the names the app uses.
package kotlinx.android.synthetic.main.layout_target.view

import android.view.View
import android.widget.Button
import com.garrilin.switcher.R

val View.next_target: Button
    get() = findViewById<Button>(R.id.next_target)!!

val View.close_spotlight: Button
    get() = findViewById<Button>(R.id.close_spotlight)!!
