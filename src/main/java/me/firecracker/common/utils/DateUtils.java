/*
 * Converts between Date and the string forms used by the app: a full timestamp with milliseconds
 * and a zone offset, a date-only form, a readable US-English form, and an hours:minutes:seconds
 * duration. Parsing tries three patterns from most to least specific and returns null if none of
 * them fits. Each call builds its own SimpleDateFormat, so the methods share no state.
 */
package me.firecracker.common.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static Date dateFromString(String dateStr) {
        Date date = null;
        // The literal text "null" returns null without any parsing attempt.
        if (!"null".equals(dateStr)) {

            // Z accepts an RFC 822 offset such as +0300. Without a locale argument, the device's
            // default locale is used.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                date = sdf.parse(dateStr);
            } catch (ParseException e) {
                Log.d("ExamUtils", "ExamUtils_dateFromString dateStr=" + dateStr + " result=ERROR1");
                // A timestamp without an offset is read in the device's default time zone.
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                try {
                    date = sdf.parse(dateStr);
                } catch (ParseException e1) {
                    Log.d("ExamUtils", "ExamUtils_dateFromString dateStr=" + dateStr + " result=ERROR2");
                    // parse(String) reads from the start of the text and ignores trailing
                    // characters, so any text that begins with yyyy-MM-dd succeeds here.
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        date = sdf.parse(dateStr);
                    } catch (ParseException e2) {
                        Log.e("ExamUtils", "ExamUtils_dateFromString dateStr=" + dateStr + " result=ERROR3");
                        e1.printStackTrace();
                    }
                }
            }
        }
        // The result is null when all three patterns fail.
        return date;
    }

    public static String dateToString(Date date)
    {
        String s = null;
        if (date==null) {s = null;}
        else
        {
            // Locale.US keeps the digits and the offset in ASCII whatever the device's locale is.
            // The output matches the first pattern tried by dateFromString.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            s = sdf.format(date);
        }
        
        return s;
    }

    public static String dateToShortString(Date date)
    {
        String s = null;
        if (date==null) {s = null;}
        else
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            s = sdf.format(date);
        }

        return s;
    }

    public static String dateToReadableString(Date date)
    {
        String s = "";
        if (date==null) {s = "";}
        else
        {
            // The output has an abbreviated English month, a 12-hour clock with an AM/PM marker,
            // and the default time zone's short name. A null date gives an empty string rather
            // than null.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a z", Locale.US);
            s = sdf.format(date);
        }

        return s;
    }

    public static String timeToString(int seconds)
    {
        // Example: 3725 seconds gives s=5, m=2, h=1, which returns "1:02:05". An input of 125
        // returns "02:05". Hours are not zero-padded and never wrap at 24.
        int s = seconds%60;
        int m = (seconds/60)%60;
        int h = (seconds/60)/60;

        String ss = ""+s;
        if (ss.length()==1)
            ss="0"+ss;
        String mm = ""+m;
        if (mm.length()==1)
            mm="0"+mm;
        if (h>0)
            return h+":"+mm+":"+ss;
        else
            return mm+":"+ss;
    }

    public static boolean isSameDay(Date date0, Date date1)
    {
        if (date0!=null && date1!=null)
        {
            Calendar cal0 = Calendar.getInstance();
            cal0.setTime(date0);

            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);

            // Both dates are compared as calendar days in the default time zone. Year and
            // day-of-year must both match.
            return ((cal0.get(Calendar.DAY_OF_YEAR) == cal1.get(Calendar.DAY_OF_YEAR))
                    && (cal0.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)));
        }
        return false;
    }

    public static int getDayDiff(Date date_past, Date date_future)
    {
        // This counts whole 24-hour spans, truncating toward zero. For example, 47 hours gives 1,
        // and passing the dates in reverse order gives a negative number.
        int day_diff = (int) ((date_future.getTime() - date_past.getTime())/1000/60/60/24);
        return day_diff;
    }
}
