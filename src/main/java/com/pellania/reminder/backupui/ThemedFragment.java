/*
 * Base for fragments that colour their toolbar and floating action buttons from
 * ReminderConfig.dayTheme: the day primary colour in the day theme, and the regular primary or
 * accent colour otherwise.
 */
package com.pellania.reminder.backupui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class ThemedFragment extends Fragment {

    /**
     * Subclasses must assign this before calling styleToolbar, which uses it without a null check.
     */
    Toolbar toolbar;

    ThemedFragment() {
    }

    /**
     * Reads the theme flag on each call, so calling it again after a theme change recolours the
     * toolbar.
     */
    public void styleToolbar() {
        if (ReminderConfig.dayTheme) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDay));
        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Each branch pairs a white or semi-transparent white icon tint with a day-primary or accent
     * background tint. requireContext limits it to times when the fragment is attached.
     */
    void styleFab(FloatingActionButton fab, int drawableId) {
        if (ReminderConfig.dayTheme) {
            Drawable drawable = AppCompatResources.getDrawable(requireContext(), drawableId);
            assert drawable != null;
            DrawableCompat.setTint(DrawableCompat.wrap(drawable), ContextCompat.getColor(requireContext(), R.color.white));
            fab.setImageResource(drawableId);
            fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDay)));
        } else {
            Drawable drawable = AppCompatResources.getDrawable(requireContext(), drawableId);
            assert drawable != null;
            DrawableCompat.setTint(DrawableCompat.wrap(drawable), ContextCompat.getColor(requireContext(), R.color.white_semi_trans));
            fab.setImageResource(drawableId);
            fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        }
    }
}
