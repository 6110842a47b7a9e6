/*
 * Static switches shared process-wide; RatePrompter reads dayTheme to style its dialog.
 */
package com.pellania.reminder;

public class ReminderConfig {
    public static boolean enabled = true;
    static boolean hiddenFlag = false;
    public static String title;
    public static boolean dayTheme = false;
}
