package me.firecracker.common.Model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import me.firecracker.common.Network.TimeHelper;

/**
 * This class takes care of a few date related nuisances:
 * (1) Converting between the device's date and the user's days (shifted by the user's
 * time zone and the configured day start hour)
 * (2) Pretending a date is UTC
 */
public class UserDate {

    private Date mDate;

    /**
     * Starts from the current time, shifted into the user's day.
     */
    public UserDate() {
        mDate = new Date();
        convert();
    }

    /**
     * Returns a UserDate under the assumption that the original Date object is a UTC date. The
     * resulting UserDate will be corrected to the user's time zone as well.
     */
    public static UserDate createFromUTC(final Date date) {
        UserDate result = new UserDate();
        result.mDate = seeThisDateAsUTCAndIgnoreDateTimezone(date);
        result.convert();
        return result;
    }

    /**
     * Pretend a date is UTC by shifting it forward by the local raw time zone offset (DST ignored).
     */
    private static Date seeThisDateAsUTCAndIgnoreDateTimezone(final Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int offset = cal.getTimeZone().getRawOffset();
        return new Date(date.getTime() + offset);
    }

    /**
     * Inverse of seeThisDateAsUTCAndIgnoreDateTimezone. With a raw offset of +2h, 12:00 becomes
     * 10:00; DST is ignored.
     */
    public static Date convertToUTC(final Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int offset = cal.getTimeZone().getRawOffset();
        return new Date(date.getTime() - offset);
    }

    /**
     * Example: user at +3h, device at +1h, day start 4: the time moves forward 2h and back 4h, so
     * 01:00 on the device counts as 23:00 of the user's previous day.
     */
    private void convert() {
        final TimeZone userTimeZone = TimeHelper.getInstance().timeZone();
        final TimeZone currentTimeZone = TimeZone.getDefault();

        final int userOffset = userTimeZone.getRawOffset();
        final int currentOffset = currentTimeZone.getRawOffset();

        final int offset = userOffset - currentOffset;

        // Hour to milliseconds: 4 gives 14,400,000.
        final int dayStart = TimeHelper.getInstance().dayStartAt().hour24() * 60 * 60 * 1000;

        mDate = new Date(mDate.getTime() - dayStart + offset);
    }

    public Date getDateForComparison() {
        return mDate;
    }

    @Override
    public String toString() {
        return mDate.toString();
    }

    /**
     * Before the day start hour the previous day is returned. With day start 4, at 02:30 this
     * gives yesterday's midnight.
     */
    public static Date getNowDayDate() {
        final Calendar calNow = Calendar.getInstance();
        final int initialHour = calNow.get(Calendar.HOUR_OF_DAY);
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.SECOND, 0);
        calNow.set(Calendar.MILLISECOND, 0);
        Date result = calNow.getTime();
        if (initialHour < TimeHelper.getInstance().dayStartAt().hour24()) {
            calNow.add(Calendar.DAY_OF_MONTH, -1);
            result = calNow.getTime();
        }
        return result;
    }

    private static Date zeroHour(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final Date result = cal.getTime();
        return result;
    }

    /**
     * Counts midnights between the dates, so Sunday 01:00 to Monday 23:00 gives 1. The span
     * between the midnights is rounded to whole days, so a DST shift does not lose a day.
     */
    public static int getDayDiff(final Date bigger, final Date smaller) {
        return (int) Math.round(((zeroHour(bigger)).getTime() - (zeroHour(smaller)).getTime()) / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Returns Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, not a zero-based count.
     */
    public static int daysFromWeekStart(final Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public int compare(UserDate date) {
        return getDateForComparison().compareTo(date.getDateForComparison());
    }
}
