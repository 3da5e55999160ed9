// Stand-in for androidx.viewbinding.ViewBinding (the Android Gradle plugin's
// view binding runtime, which no registry serves): only what ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
