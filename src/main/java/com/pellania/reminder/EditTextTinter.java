package com.pellania.reminder;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

/**
 * Recolours an EditText's cursor and selection handles. API 29 and later have setters for them;
 * older versions keep them in private fields of TextView and its Editor, reached by reflection.
 * The field's background is left alone: the editor replaces it with the note's style drawable.
 */
public final class EditTextTinter {

    private static final String[] RES_FIELDS = {"mCursorDrawableRes", "mTextSelectHandleLeftRes",
            "mTextSelectHandleRightRes", "mTextSelectHandleRes"};
    private static final String[] EDITOR_FIELDS = {"mCursorDrawable", "mSelectHandleLeft",
            "mSelectHandleRight", "mSelectHandleCenter"};

    private EditTextTinter() {
    }

    public static void tint(EditText editText, @ColorInt int color) throws TintException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable cursor = editText.getTextCursorDrawable();
                // Without a cursor drawable the cursor is drawn in the text colour already.
                if (cursor != null) {
                    editText.setTextCursorDrawable(tinted(cursor, color));
                }
                editText.setTextSelectHandleLeft(tinted(editText.getTextSelectHandleLeft(), color));
                editText.setTextSelectHandleRight(tinted(editText.getTextSelectHandleRight(), color));
                editText.setTextSelectHandle(tinted(editText.getTextSelectHandle(), color));
                return;
            }
            Object editor = field(TextView.class, "mEditor").get(editText);
            for (int i = 0; i < RES_FIELDS.length; i++) {
                int resId = field(TextView.class, RES_FIELDS[i]).getInt(editText);
                if (resId == 0) {
                    continue;
                }
                Drawable drawable = tinted(ContextCompat.getDrawable(editText.getContext(), resId), color);
                if (i > 0) {
                    field(editor.getClass(), EDITOR_FIELDS[i]).set(editor, drawable);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    field(editor.getClass(), "mDrawableForCursor").set(editor, drawable);
                } else {
                    field(editor.getClass(), EDITOR_FIELDS[0]).set(editor, new Drawable[]{drawable, drawable});
                }
            }
        } catch (Exception e) {
            throw new TintException(e);
        }
    }

    private static Drawable tinted(Drawable drawable, int color) {
        Drawable copy = drawable.mutate();
        copy.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return copy;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The platform did not let the colours be changed (a field missing or a drawable not found).
     */
    public static class TintException extends Exception {
        TintException(Throwable cause) {
            super(cause);
        }
    }
}
