/*
 * Resolves the current user's time zone and the hour at which their day starts, and keeps both in
 * one lazily created shared instance. update() reads the current user, looks up the user's zone
 * name in two name-to-ID tables and parses the day-start setting. timeZone() and dayStartAt() then
 * serve those cached values, falling back to the device default zone and to midnight. The values
 * change only when update() runs again, so callers must call it after the user or the user's
 * settings change.
 */
package me.firecracker.common.Network;

import java.util.TimeZone;

import me.firecracker.common.Model.User;

public class TimeHelper {

    /**
     * Shared instance, created on the first getInstance() call; its constructor loads the user's
     * settings through update() straight away.
     */
    private static TimeHelper mInstance = null;

    /**
     * Set by every update(); getTimeZoneInfo() always returns an object, so after construction
     * this holds either the user's matched zone or the New York default.
     */
    private TimeZoneInfo userTimeZoneInfo;
    /**
     * Stays null until the user's day-start setting parses with an hour from 1 to 12; a later
     * update() with an out-of-range hour keeps the previous value.
     */
    private DayStartInfo dayStartInfo;

    /**
     * Returns the same instance on every call after the first without reloading anything; call
     * update() to pick up changed user settings.
     */
    public static TimeHelper getInstance() {
        if (mInstance == null) mInstance = new TimeHelper();

        return mInstance;
    }

    /**
     * Turns the cached zone ID into a TimeZone; an ID that TimeZone does not recognise yields GMT,
     * as TimeZone.getTimeZone does for unknown IDs.
     */
    public TimeZone timeZone() {
        TimeZone tz;

        if (userTimeZoneInfo != null) {
            tz = TimeZone.getTimeZone(userTimeZoneInfo.id);
        } else {
            tz = TimeZone.getDefault();
        }

        return tz;
    }

    /**
     * Without a parsed setting this returns a new 12 AM entry on each call, which hour24() maps to
     * 0, so the day starts at midnight.
     */
    public DayStartInfo dayStartAt() {
        return (dayStartInfo != null) ? dayStartInfo : new DayStartInfo(12, DayInterval.AM);
    }

    /**
     * Pairs a display name from the tables below with its zone ID; only the ID is read, by
     * timeZone().
     */
    public static class TimeZoneInfo {

        private String name;
        private String id;

        public TimeZoneInfo(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Holds a 12-hour clock time as an hour plus AM or PM; update() only builds it with hours 1 to
     * 12.
     */
    public static class DayStartInfo {

        private int hour;
        private DayInterval interval;

        public DayStartInfo(int hour, DayInterval interval) {
            this.hour = hour;
            this.interval = interval;
        }

        /**
         * Converts to the 0 to 23 range: 12 AM gives 0 and 12 PM gives 12, while other hours gain
         * 12 for PM, so 7 PM gives 19 and 7 AM stays 7.
         */
        public int hour24() {
            return (hour == 12) ?
                    ((interval == DayInterval.AM) ? 0 : 12) :
                    ((interval == DayInterval.AM) ? hour : hour + 12);
        }

    }

    public enum DayInterval {
        AM, PM
    }

    /**
     * Searched first by getTimeZoneInfo(); each row is a display name followed by a zone ID, and
     * every name here also appears in allData with the same ID.
     */
    private String[][] usData = new String[][]{
            {"Hawaii", "Pacific/Honolulu"},
            {"Alaska", "America/Juneau"},
            {"Pacific Time (US & Canada)", "America/Los_Angeles"},
            {"Arizona", "America/Phoenix"},
            {"Mountain Time (US & Canada)", "America/Denver"},
            {"Central Time (US & Canada)", "America/Chicago"},
            {"Eastern Time (US & Canada)", "America/New_York"},
            {"Indiana (East)", "America/Indiana/Indianapolis"}
    };

    /**
     * Searched after usData. Several names share one ID, Guadalajara and Mexico City for instance,
     * and a name that matches no row falls back to the New York entry.
     */
    private String[][] allData = new String[][]{{"American Samoa", "Pacific/Pago_Pago"},   //list of all timezones
            {"International Date Line West", "Pacific/Midway"},
            {"Midway Island", "Pacific/Midway"},
            {"Hawaii", "Pacific/Honolulu"},
            {"Alaska", "America/Juneau"},
            {"Pacific Time (US & Canada)", "America/Los_Angeles"},
            {"Tijuana", "America/Tijuana"},
            {"Arizona", "America/Phoenix"},
            {"Chihuahua", "America/Chihuahua"},
            {"Mazatlan", "America/Mazatlan"},
            {"Mountain Time (US & Canada)", "America/Denver"},
            {"Central America", "America/Guatemala"},
            {"Central Time (US & Canada)", "America/Chicago"},
            {"Guadalajara", "America/Mexico_City"},
            {"Mexico City", "America/Mexico_City"},
            {"Monterrey", "America/Monterrey"},
            {"Saskatchewan", "America/Regina"},
            {"Bogota", "America/Bogota"},
            {"Eastern Time (US & Canada)", "America/New_York"},
            {"Indiana (East)", "America/Indiana/Indianapolis"},
            {"Lima", "America/Lima"},
            {"Quito", "America/Lima"},
            {"Caracas", "America/Caracas"},
            {"Atlantic Time (Canada)", "America/Halifax"},
            {"Georgetown", "America/Guyana"},
            {"La Paz", "America/La_Paz"},
            {"Santiago", "America/Santiago"},
            {"Newfoundland", "America/St_Johns"},
            {"Brasilia", "America/Sao_Paulo"},
            {"Buenos Aires", "America/Argentina/Buenos_Aires"},
            {"Greenland", "America/Godthab"},
            {"Mid-Atlantic", "Atlantic/South_Georgia"},
            {"Azores", "Atlantic/Azores"},
            {"Cape Verde Is.", "Atlantic/Cape_Verde"},
            {"Casablanca", "Africa/Casablanca"},
            {"Dublin", "Europe/Dublin"},
            {"Edinburgh", "Europe/London"},
            {"Lisbon", "Europe/Lisbon"},
            {"London", "Europe/London"},
            {"Monrovia", "Africa/Monrovia"},
            {"UTC", "Etc/UTC"},
            {"Amsterdam", "Europe/Amsterdam"},
            {"Belgrade", "Europe/Belgrade"},
            {"Berlin", "Europe/Berlin"},
            {"Bern", "Europe/Berlin"},
            {"Bratislava", "Europe/Bratislava"},
            {"Brussels", "Europe/Brussels"},
            {"Budapest", "Europe/Budapest"},
            {"Copenhagen", "Europe/Copenhagen"},
            {"Ljubljana", "Europe/Ljubljana"},
            {"Madrid", "Europe/Madrid"},
            {"Paris", "Europe/Paris"},
            {"Prague", "Europe/Prague"},
            {"Rome", "Europe/Rome"},
            {"Sarajevo", "Europe/Sarajevo"},
            {"Skopje", "Europe/Skopje"},
            {"Stockholm", "Europe/Stockholm"},
            {"Vienna", "Europe/Vienna"},
            {"Warsaw", "Europe/Warsaw"},
            {"West Central Africa", "Africa/Algiers"},
            {"Zagreb", "Europe/Zagreb"},
            {"Athens", "Europe/Athens"},
            {"Bucharest", "Europe/Bucharest"},
            {"Cairo", "Africa/Cairo"},
            {"Harare", "Africa/Harare"},
            {"Helsinki", "Europe/Helsinki"},
            {"Istanbul", "Europe/Istanbul"},
            {"Jerusalem", "Asia/Jerusalem"},
            {"Kyiv", "Europe/Kiev"},
            {"Pretoria", "Africa/Johannesburg"},
            {"Riga", "Europe/Riga"},
            {"Sofia", "Europe/Sofia"},
            {"Tallinn", "Europe/Tallinn"},
            {"Vilnius", "Europe/Vilnius"},
            {"Baghdad", "Asia/Baghdad"},
            {"Kuwait", "Asia/Kuwait"},
            {"Minsk", "Europe/Minsk"},
            {"Moscow", "Europe/Moscow"},
            {"Nairobi", "Africa/Nairobi"},
            {"Riyadh", "Asia/Riyadh"},
            {"St. Petersburg", "Europe/Moscow"},
            {"Volgograd", "Europe/Moscow"},
            {"Tehran", "Asia/Tehran"},
            {"Abu Dhabi", "Asia/Muscat"},
            {"Baku", "Asia/Baku"},
            {"Muscat", "Asia/Muscat"},
            {"Tbilisi", "Asia/Tbilisi"},
            {"Yerevan", "Asia/Yerevan"},
            {"Kabul", "Asia/Kabul"},
            {"Ekaterinburg", "Asia/Yekaterinburg"},
            {"Islamabad", "Asia/Karachi"},
            {"Karachi", "Asia/Karachi"},
            {"Tashkent", "Asia/Tashkent"},
            {"Chennai", "Asia/Kolkata"},
            {"Kolkata", "Asia/Kolkata"},
            {"Mumbai", "Asia/Kolkata"},
            {"New Delhi", "Asia/Kolkata"},
            {"Sri Jayawardenepura", "Asia/Colombo"},
            {"Kathmandu", "Asia/Kathmandu"},
            {"Almaty", "Asia/Almaty"},
            {"Astana", "Asia/Dhaka"},
            {"Dhaka", "Asia/Dhaka"},
            {"Novosibirsk", "Asia/Novosibirsk"},
            {"Urumqi", "Asia/Urumqi"},
            {"Rangoon", "Asia/Rangoon"},
            {"Bangkok", "Asia/Bangkok"},
            {"Hanoi", "Asia/Bangkok"},
            {"Jakarta", "Asia/Jakarta"},
            {"Krasnoyarsk", "Asia/Krasnoyarsk"},
            {"Beijing", "Asia/Shanghai"},
            {"Chongqing", "Asia/Chongqing"},
            {"Hong Kong", "Asia/Hong_Kong"},
            {"Irkutsk", "Asia/Irkutsk"},
            {"Kuala Lumpur", "Asia/Kuala_Lumpur"},
            {"Perth", "Australia/Perth"},
            {"Singapore", "Asia/Singapore"},
            {"Taipei", "Asia/Taipei"},
            {"Ulaan Bataar", "Asia/Ulaanbaatar"},
            {"Osaka", "Asia/Tokyo"},
            {"Sapporo", "Asia/Tokyo"},
            {"Seoul", "Asia/Seoul"},
            {"Tokyo", "Asia/Tokyo"},
            {"Yakutsk", "Asia/Yakutsk"},
            {"Adelaide", "Australia/Adelaide"},
            {"Darwin", "Australia/Darwin"},
            {"Brisbane", "Australia/Brisbane"},
            {"Canberra", "Australia/Melbourne"},
            {"Guam", "Pacific/Guam"},
            {"Hobart", "Australia/Hobart"},
            {"Magadan", "Asia/Magadan"},
            {"Melbourne", "Australia/Melbourne"},
            {"Port Moresby", "Pacific/Port_Moresby"},
            {"Solomon Is.", "Asia/Magadan"},
            {"Sydney", "Australia/Sydney"},
            {"Vladivostok", "Asia/Vladivostok"},
            {"New Caledonia", "Pacific/Noumea"},
            {"Auckland", "Pacific/Auckland"},
            {"Fiji", "Pacific/Fiji"},
            {"Kamchatka", "Asia/Kamchatka"},
            {"Marshall Is.", "Pacific/Majuro"},
            {"Wellington", "Pacific/Auckland"},
            {"Nuku'alofa", "Pacific/Tongatapu"},
            {"Samoa", "Pacific/Apia"},
            {"Tokelau Is.", "Pacific/Fakaofo"}};

    /**
     * Private so instances come only from getInstance(); loading settings here means the first
     * caller already sees the user's values.
     */
    private TimeHelper() {
        update();
    }

    /**
     * Refreshes both cached values from User.getCurrentUser(). The zone is always replaced, while
     * the day start is replaced only when a user exists and the setting parses in range.
     */
    public void update() {
        userTimeZoneInfo = getTimeZoneInfo();
        User user = User.getCurrentUser();
        if (user != null) {

            // Expects the hour and the AM/PM marker separated by one space: "6 PM" gives hour 6
            // and PM, which hour24() turns into 18. A non-numeric hour makes Integer.parseInt
            // throw NumberFormatException, which this method does not catch.
            String[] ss = user.dayStartsAt().split(" ");
            String hourString = ss[0];
            int hour = Integer.parseInt(hourString);

            // Hours outside 1 to 12, such as 0 or 13, are ignored and leave the earlier
            // dayStartInfo in place.
            if (hour > 0 && hour <= 12) {
                // Any marker other than PM, in any letter case, counts as AM.
                DayInterval interval = "PM".equalsIgnoreCase(ss[1]) ? DayInterval.PM : DayInterval.AM;
                dayStartInfo = new DayStartInfo(hour, interval);
            }
        }
    }

    /**
     * Compares the user's zone name exactly, case included, against usData and then allData, and
     * returns the first hit. With no user or no match it returns the Eastern Time entry, so the
     * result is never null.
     */
    private TimeZoneInfo getTimeZoneInfo() {
        User user = User.getCurrentUser();

        if (user != null) {
            String name = user.timeZoneName();
            for (String[][] array : new String[][][] { usData, allData }) {
                for (String[] dict : array) {
                    if (dict[0].equals(name)) {
                        String id = dict[1];
                        return new TimeZoneInfo(name, id);
                    }
                }
            }
        }

        return new TimeZoneInfo("Eastern Time (US & Canada)", "America/New_York");
    }


}
