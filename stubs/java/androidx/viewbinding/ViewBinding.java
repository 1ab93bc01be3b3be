// Stand-in for AndroidX's androidx.viewbinding.ViewBinding (served by Google's Maven repository, not
// Maven Central), which the PowerMenu library's generated layout bindings implement.
package androidx.viewbinding;

import android.view.View;

/** A binding of an inflated layout: its root view. */
public interface ViewBinding {
    View getRoot();
}
