// Stand-in for androidx.viewbinding.ViewBinding, which Maven Central doesn't serve (it ships with the Android
// Gradle plugin's build tools).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
