/*
 * Formats latitude and longitude in degrees-minutes-seconds with the same steps as UnitConverter,
 * but marks seconds with a double-quote character, so -33.875 latitude gives 33°52'30" S. The zero
 * case still returns the two-apostrophe form.
 */
package com.melvelor.nightmodebest.utils;

public class Utilities {

    public static String convertLatitudeToDMS(double lat) {
        if (lat == 0)
            return "00°00\'00\'\'";
        boolean isSouth = lat < 0;
        if (lat < 0)
            lat = lat * -1;

        int degrees = (int) lat;
        double decimal = Math.abs(lat - degrees);
        int minutes = (int) (decimal * 60);
        double second = Math.abs(decimal * 60 - minutes);
        int seconds = (int) (second * 60);
        // Seconds are truncated toward zero, not rounded.
        return isSouth ? String.format("%d°%d\'%d\" S", degrees, minutes, seconds) : String.format("%d°%d\'%d\" N", degrees, minutes, seconds);
    }

    public static String convertLongitudeToDMS(double lon) {
        if (lon == 0)
            return "00°00\'00\'\'";

        boolean isWest = lon < 0;
        if (lon < 0)
            lon = lon * -1;

        int degrees = (int) lon;
        double decimal = Math.abs(lon - degrees);
        int minutes = (int) (decimal * 60);
        double second = Math.abs(decimal * 60 - minutes);
        int seconds = (int) (second * 60);
        // Hemisphere comes from the sign: -0.25 gives 0°15'0" W.
        return isWest ? String.format("%d°%d\'%d\" W", degrees, minutes, seconds) : String.format("%d°%d\'%d\" E", degrees, minutes, seconds);
    }

}
