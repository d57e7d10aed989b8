package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter() {}

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatPosition(int millis)
    {
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatDuration(int seconds)
    {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * The format takes the bytes received and the total, each as a file size such as "1.5 MB".
     */
    public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                             Formatter.formatFileSize(context, totalBytes));
    }

    public static String formatByteCount(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Bytes in kilobytes, so sizes past 2 GB still fit a ProgressBar's int.
     */
    public static int toProgressValue(long bytes)
    {
        return (int) (bytes / 1024);
    }
}
