/*
 * Gives a view an outline with rounded corners over its full size, with the radius read from
 * resources.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanmezo.universal.R;

/** Rounds the visible region of a view's outline. */
class RoundedOutlineProvider extends ViewOutlineProvider {

  @Override
  public void getOutline(View view, Outline outline) {
    // Size and radius are read on each call, so the outline follows the view's current size.
    final int radius = view.getContext().getResources().getDimensionPixelSize(R.dimen.universal_thumbnail_radius);
    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
  }
}
