/*
 * Resolves the white color resource to a color int through ContextCompat, using the context held
 * since construction.
 */
package com.pellania.reminder;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ColorResolver {

  private final Context context;

  public ColorResolver(final Context context) {
    this.context = context;
  }

  public int getWhiteColor() {
    return ContextCompat.getColor(context, R.color.white);
  }
}
