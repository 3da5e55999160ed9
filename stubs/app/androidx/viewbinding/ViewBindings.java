// Stand-in for androidx.viewbinding.ViewBindings (the Android Gradle plugin's
// view binding runtime, which no registry serves): only findChildViewById.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
  private ViewBindings() {}

  /** The first view with this id below rootView, not rootView itself; null if none. */
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup grupo = (ViewGroup) rootView;
    for (int i = 0; i < grupo.getChildCount(); i++) {
      T v = grupo.getChildAt(i).findViewById(id);
      if (v != null) {
        return v;
      }
    }
    return null;
  }
}
