/*
 * Exposes the native DirectedScrollViewChild view to React Native: the framework creates each
 * instance here and forwards the "scrollDirection" prop string to it.
 */
package com.lanravo.react.packages.directedScroll;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class DirectedScrollViewChildManager extends ViewGroupManager<DirectedScrollViewChild> {

  @Override
  public DirectedScrollViewChild createViewInstance(final ThemedReactContext context) {
    return new DirectedScrollViewChild(context);
  }

  @Override
  public String getName() {
    // React Native matches this name against the component name used on the JavaScript side.
    return "DirectedScrollViewChild";
  }

  @ReactProp(name = "scrollDirection", customType = "none")
  public void setScrollDirection(final DirectedScrollViewChild view, final String scrollDirection) {
    // The prop value is passed on as is, so it may be null when the prop is unset.
    view.setScrollDirection(scrollDirection);
  }
}
