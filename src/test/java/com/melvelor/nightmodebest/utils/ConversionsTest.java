/*
 * Pins the output of UnitConverter and Utilities under a fixed default locale. This covers
 * degree-minute-second strings with hemisphere letters, degree-decimal-minute strings that follow
 * the locale's decimal separator, speed and distance factors, and compass headings.
 */
package com.melvelor.nightmodebest.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class ConversionsTest {

    /**
     * The JVM default locale is shared by all tests, so it is saved here and put back after each
     * test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void unitConverterTruncatesSecondsRoundsMinutesUpAndNamesHeadings() {
        Locale.setDefault(Locale.US);
        // Worked case: 40.446 gives 40 degrees; 0.446 × 60 = 26.76, shown as 26'; and 0.76 × 60 =
        // 45.6, truncated to 45''.
        assertEquals("40°26'45'' N", UnitConverter.convertLatitudeToDMS(40.446));
        assertEquals("33°52'7'' S", UnitConverter.convertLatitudeToDMS(-33.8688));
        assertEquals("151°12'33'' E", UnitConverter.convertLongitudeToDMS(151.2093));
        assertEquals("79°58'55'' W", UnitConverter.convertLongitudeToDMS(-79.982));
        // Zero takes its own form, with two-digit padding and no hemisphere letter.
        assertEquals("00°00'00''", UnitConverter.convertLatitudeToDMS(0));
        assertEquals("00°00'00''", UnitConverter.convertLongitudeToDMS(0));

        // 0.123456 × 60 = 7.40736 minutes, shown with three decimals as 7.408.
        assertEquals("45°7.408'", UnitConverter.convertCoordinateToDMM(45.123456));
        assertEquals("-12°30'", UnitConverter.convertCoordinateToDMM(-12.5));
        // Negative input keeps its minus sign even when the whole degrees are 0, and whole minutes
        // print without a decimal part.
        assertEquals("-0°30'", UnitConverter.convertCoordinateToDMM(-0.5));
        assertEquals("00°00.00", UnitConverter.convertCoordinateToDMM(0));
        Locale.setDefault(Locale.GERMANY);
        // Under the German locale the decimal separator becomes a comma.
        assertEquals("45°7,408'", UnitConverter.convertCoordinateToDMM(45.123456));

        // Factors implied by these values: 10 m/s × 3.6 = 36 km/h; 60 × 1.609344 = 96.56064; 100 ×
        // 3.2808399 = 328.08399; 1000 × 0.0006214 = 0.6214.
        assertEquals(36.0, UnitConverter.mpsToKmh(10), 1e-9);
        assertEquals(96.56064, UnitConverter.mphToKmh(60), 1e-9);
        assertEquals(328.08399, UnitConverter.meterToFeet(100), 1e-9);
        assertEquals(0.6214, UnitConverter.meterToMiles(1000), 1e-9);

        // The sector boundaries sit between 22 and 23 (N to NE) and between 338 and 339 (NW back
        // to N).
        assertEquals("N", UnitConverter.headingSymbol(22));
        assertEquals("NE", UnitConverter.headingSymbol(23));
        assertEquals("NW", UnitConverter.headingSymbol(338));
        assertEquals("N", UnitConverter.headingSymbol(339));
    }

    @Test
    public void utilitiesMarkSecondsWithADoubleQuote() {
        Locale.setDefault(Locale.US);
        // Utilities marks seconds with a double quote where UnitConverter uses two single quotes,
        // but its zero case still ends with two single quotes.
        assertEquals("40°26'45\" N", Utilities.convertLatitudeToDMS(40.446));
        assertEquals("33°52'7\" S", Utilities.convertLatitudeToDMS(-33.8688));
        assertEquals("151°12'33\" E", Utilities.convertLongitudeToDMS(151.2093));
        assertEquals("79°58'55\" W", Utilities.convertLongitudeToDMS(-79.982));
        assertEquals("00°00'00''", Utilities.convertLatitudeToDMS(0));
    }
}
