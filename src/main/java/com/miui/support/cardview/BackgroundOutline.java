/*
 * Gives a view an outline copied from its background drawable, with an alpha read from the style
 * attributes or passed in directly.
 */
package com.miui.support.cardview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

public class BackgroundOutline extends ViewOutlineProvider {

  private float mAlpha;

  public BackgroundOutline(Context ctx, int defStyleAttr) {
    TypedArray a =
        ctx.obtainStyledAttributes(null, R.styleable.BackgroundOutline, defStyleAttr, 0);
    mAlpha = a.getFloat(R.styleable.BackgroundOutline_android_alpha, 1f);
    a.recycle();
  }

  private BackgroundOutline(float alpha) {
    this.mAlpha = alpha;
  }

  @Override public void getOutline(View view, Outline outline) {
    // A zero-sized view returns early, leaving the outline untouched, and no alpha is set.
    if (view.getWidth() == 0 || view.getHeight() == 0) {
      return;
    }
    // A view that is detached or has no background still gets the alpha, but no shape is copied
    // from the background.
    if (view.isAttachedToWindow()) {
      Drawable background = view.getBackground();
      if (background != null) {
        background.getOutline(outline);
      }
    }
    outline.setAlpha(mAlpha);
  }

  /**
   * Returns a new provider with the given alpha; the alpha of the instance it is called on is
   * neither used nor changed.
   */
  public BackgroundOutline of(float alpha) {
    return new BackgroundOutline(alpha);
  }
}
