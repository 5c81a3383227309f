/*
 * Checks PrayerTimes against a hand calculation and against its rules for angles and high
 * latitudes. The times helper builds a fresh PrayerTimes and sets the fajr and isha angles, the
 * Asr juristic method and the high-latitude method. It then asks for one 2024 date at longitude
 * 106.8 and UTC+7. The list comes back in the order fajr, sunrise, dhuhr, asr, sunset, maghrib,
 * isha, as strings that minutes turns into minutes after midnight.
 */
package com.rensaro.mosqueclock;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** PrayerTimes' rules, at data.json's mosque (lat -6.2, lng 106.8, UTC+7) unless said otherwise. */
public class PrayerTimesTest {
    private static List<String> times(double lat, int month, int day, double fajr, double isha, boolean hanafi) {
        PrayerTimes pt = new PrayerTimes();
        pt.setCustomParams(new double[] {fajr, 0, 0, 0, isha});
        pt.setAsrJuristic(hanafi ? pt.juristicAlternative : pt.juristicStandard);
        pt.setAdjustHighLats(pt.highLatsMethod);
        Calendar date = Calendar.getInstance();
        // clear zeroes the time fields, so the date is midnight of the given day; the month is
        // 0-based, hence month - 1.
        date.clear();
        date.set(2024, month - 1, day);
        return pt.getPrayerTimes(date, lat, 106.8, 7);
    }

    private static int minutes(String time) {
        // Reads hh:mm, so 04:38 gives 4 * 60 + 38 = 278.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    /**
     * By hand, 21 June 2024, the sun taken once at local noon: JD 2460482.5 - 106.8/360 + 0.5,
     * D = JD - 2451545 = 8937.703; mean anomaly g = 166.532, mean longitude q = 89.883,
     * L = q + 1.915 sin g + 0.020 sin 2g = 90.320, obliquity 23.4358; declination 23.4354,
     * right ascension 6.02323 h, equation of time q/15 - RA = -1.863 min.
     * Dhuhr = 12 + 7 - 106.8/15 - EqT = 11:54.66. cos H = (-sin a - sin decl sin lat) / (cos decl cos lat):
     * a = 20 -> H 7.27598 h, fajr 04:38.10; a = 0.833 -> H 5.88099 h, sunrise 06:01.80, sunset 17:47.52;
     * a = 18 -> H 7.13062 h, isha 19:02.50. Asr altitude acot(n + tan|lat - decl|): n = 1 -> 32.513,
     * H 3.36531 h, 15:16.58; n = 2 -> 21.270, H 4.23935 h, 16:09.02. Maghrib (angle 0) is sunset.
     */
    @Test
    public void timesAgreeWithAHandCalculation() {
        // The hand times as minutes after midnight, in the list's order: 04:38.10 is 278.10, and
        // maghrib repeats sunset.
        double[] byHand = {278.10, 361.80, 714.66, 916.58, 1067.52, 1067.52, 1142.50};
        List<String> standard = times(-6.2, 6, 21, 20, 18, false);
        for (int i = 0; i < byHand.length; i++) {
            // Within 2 minutes, with the time string as the failure message.
            assertEquals(standard.get(i), byHand[i], minutes(standard.get(i)), 2);
        }
        assertEquals(969.02, minutes(times(-6.2, 6, 21, 20, 18, true).get(3)), 2);
    }

    @Test
    public void deeperAnglesGiveEarlierFajrAndLaterIsha() {
        List<String> shallow = times(-6.2, 6, 21, 18, 17, false);
        List<String> deep = times(-6.2, 6, 21, 20, 18, false);
        // Hour angles by hand: fajr 7.27598 h at 20 against 7.13062 h at 18; isha about 4.3 min a degree.
        assertEquals(-8.7, minutes(deep.get(0)) - minutes(shallow.get(0)), 1);
        assertEquals(4.3, minutes(deep.get(6)) - minutes(shallow.get(6)), 1);
        // Only fajr and isha depend on these angles; sunrise to maghrib stay the same.
        assertEquals(shallow.subList(1, 6), deep.subList(1, 6));
    }

    /** At 60 N in June the sun never gets 20 degrees down: fajr is sunrise less 20/60 of the night. */
    @Test
    public void highLatitudeFajrTakesItsShareOfTheNight() {
        List<String> t = times(60, 6, 21, 20, 18, false);
        int night = 24 * 60 - (minutes(t.get(4)) - minutes(t.get(1)));
        assertEquals(minutes(t.get(1)) - night / 3.0, minutes(t.get(0)), 1);
        // Isha takes 18/60 of the night after sunset; a 360-minute night, for example, puts it 108
        // minutes after sunset.
        assertEquals(minutes(t.get(4)) + night * 18 / 60.0, minutes(t.get(6)), 1);
    }
}
