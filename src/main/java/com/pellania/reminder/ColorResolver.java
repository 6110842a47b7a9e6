package com.pellania.reminder;

import android.content.Context;

import androidx.core.content.a;

/**
 * Resolves resource colors through the held context.
 */
public class ColorResolver {

  private final Context context;

  public ColorResolver(final Context context) {
    this.context = context;
  }

  public int getWhiteColor() {
    return a.a(context, R.color.white);
  }
}
