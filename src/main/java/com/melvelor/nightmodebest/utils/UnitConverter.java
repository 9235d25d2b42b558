/*
 * Static conversions between speed and distance units, formatting of latitude and longitude as
 * degrees-minutes-seconds or degrees-decimal-minutes, and mapping of a heading in degrees to a
 * compass point. The conversion factors are public static and not final, so any code that assigns
 * them changes the results of the methods that read them.
 */
package com.melvelor.nightmodebest.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {

    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double METER_TO_KM = 0.001;
    public static double METER_TO_MILE = 0.0006214;
    public static double METER_TO_FEET = 3.2808399;
    public static double FEET_TO_METER = 0.3048;
    public static double MILLIBARS_PER_IN = 33.86387;
    public static double KMH_TO_MPH = 0.62;

    public static String convertLatitudeToDMS(double lat) {
        // Exactly zero returns a fixed zero-padded string with no hemisphere letter. Other values
        // are not zero-padded.
        if (lat == 0)
            return "00°00\'00\'\'";
        boolean isSouth = lat < 0;
        if (lat < 0)
            lat = lat * -1;

        // Minutes and seconds are truncated, not rounded. Example: -33.875 gives decimal 0.875,
        // minutes 52.5 → 52, remainder 0.5 → 30 seconds, so the result is "33°52'30'' S".
        int degrees = (int) lat;
        double decimal = Math.abs(lat - degrees);
        int minutes = (int) (decimal * 60);
        double second = Math.abs(decimal * 60 - minutes);
        int seconds = (int) (second * 60);
        return isSouth ? String.format("%d°%d'%d'' S", degrees, minutes, seconds) : String.format("%d°%d'%d'' N", degrees, minutes, seconds);
    }

    public static String convertLongitudeToDMS(double lon) {
        if (lon == 0)
            return "00°00\'00\'\'";

        boolean isWest = lon < 0;
        // Same steps as for latitude, with E or W: -0.25 gives "0°15'0'' W".
        if (lon < 0)
            lon = lon * -1;

        int degrees = (int) lon;
        double decimal = Math.abs(lon - degrees);
        int minutes = (int) (decimal * 60);
        double second = Math.abs(decimal * 60 - minutes);
        int seconds = (int) (second * 60);
        return isWest ? String.format("%d°%d'%d'' W", degrees, minutes, seconds) : String.format("%d°%d'%d'' E", degrees, minutes, seconds);
    }

    /**
     * The sign stays on the degrees, for example -12.5 gives -12°30' and -0.5 gives -0°30'.
     * Fractions round up to three digits, so 12.0001 gives 12°0.006'.
     */
    public static String convertCoordinateToDMM(double coordinate) {
        if (coordinate == 0)
            return "00°00.00";

        int degrees = (int) coordinate;
        double decimal = Math.abs(coordinate - degrees);
        double minutes = decimal * 60;

        // getNumberInstance uses the default locale, so some locales produce a comma as the
        // decimal separator, as in "12°30,5'".
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(3);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);
        String minuteString = formatter.format(minutes);

        return String.format("%s%d°%s'", coordinate < 0 ? "-" : "", Math.abs(degrees), minuteString);
    }

    public static double mpsToMph(double mps) {
        // 2.23 is a rounded factor, so 1 m/s → 2.23 mph → 3.5888 km/h through mphToKmh, not 3.6.
        return mps * METERPERSECOND_TO_MPH;
    }
    public static double mpsToKmh(double mps) {
        return mps * METERPERSECOND_TO_KMH;
    }
    public static double mphToKmh(double mph) {
        // Uses the exact 1.609344 inline instead of one of the class constants.
        return mph * 1.609344;
    }
    public static double meterToMiles(double meter) {
        // 1000 m gives 0.6214 miles.
        return meter * METER_TO_MILE;
    }
    public static double meterToKm(double meter) { return meter * METER_TO_KM; }
    public static double feetToMeter(double feet) {
        return feet * FEET_TO_METER;
    }
    public static double meterToFeet(double meter) {
        // FEET_TO_METER and METER_TO_FEET are separate constants, so a round trip can differ
        // slightly in the last digits.
        return meter * METER_TO_FEET;
    }

    /**
     * Expects 0 to 359 degrees. 339 and above, and 22 and below (negatives included), give "N",
     * so 338 is still "NW".
     */
    public static String headingSymbol(int heading) {
        if (heading >= 339 || heading <= 22) // 339 to 22 is north
            return "N";
        else if (heading > 22 && heading <= 68 ) // 22 to 68 is north east
            return "NE";
        else if(heading > 68 && heading <= 113) // 68 to 113 is east
            return "E";
        else if(heading > 113 && heading <= 158) // 113 to 158 is south east
            return "SE";
        else if ( heading > 158 && heading <= 203) // 158 to 203 is south
            return "S";
        else if (heading > 203 && heading <= 248) // 203 to 248 is south west
            return "SW";
        else if (heading > 248 && heading <= 293) // 248 to 293 is west
            return "W";
        else if (heading > 293 && heading <= 338) // 293 to 338 is north west
            return "NW";
        else
            return "";
    }
}
