/*
 * Computes the seven daily times as clock strings for a date, a place and a UTC offset.
 * getPrayerTimes sets the julianDate and latitude fields, which every helper reads. It then
 * refines guessed times through computeTimes, which uses noon, hourAngle and asrHourAngle, each
 * taking the sun's position from sun at that guess. The setters only store values, so they take
 * effect on the next getPrayerTimes call.
 */
package com.rensaro.mosqueclock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Daily prayer times from the sun's position. The sun's declination and the equation of time come
 * from the low-precision solar formulas (mean anomaly, mean and ecliptic longitude, obliquity).
 * Dhuhr is at solar noon; the other times are noon minus or plus the hour angle at which the sun
 * stands at the time's altitude: Fajr and Isha at an angle below the horizon, sunrise and sunset at
 * 0.833 degrees below (refraction and the sun's radius), Asr when an object's shadow is its own
 * length (standard) or twice it (Hanafi) beyond its noon shadow. Only the custom method, 24-hour
 * "HH:mm" output and one high-latitude rule (a night portion of angle / 60) are offered.
 */
public class PrayerTimes {
  public final int time24 = 0;
  public final int custom = 7;
  public final int juristicStandard = 0;
  public final int juristicAlternative = 1;
  public final int highLatsMethod = 3;

  // Kept as given: 24-hour times and the custom method are the only ones there are.
  private int timeFormat = time24;
  private int calcMethod = custom;
  private int asrJuristic = juristicStandard;
  /**
   * -1 leaves the high-latitude adjustment off; only highLatsMethod (3) turns it on.
   */
  private int adjustHighLats = -1;
  // {fajr angle, maghrib selector, maghrib value, isha selector, isha value}; selector 0 is an
  // angle, 1 is minutes after sunset (maghrib) or after maghrib (isha).
  private double[] params = {18, 1, 0, 0, 17};
  /**
   * One minute offset per time, in getTimeNames order, all zero by default. setTimeOffsets must
   * supply at least seven entries.
   */
  private int[] offsets = new int[7];
  private double julianDate;
  private double latitude;

  public void setTimeFormat(int format) {
    timeFormat = format;
  }

  public void setCalcMethod(int method) {
    calcMethod = method;
  }

  public void setCustomParams(double[] values) {
    // Copied, so later changes to the caller's array do not affect results. It must hold five
    // entries in the params order.
    params = values.clone();
  }

  public void setAsrJuristic(int method) {
    asrJuristic = method;
  }

  public void setAdjustHighLats(int method) {
    adjustHighLats = method;
  }

  /** Minutes added to fajr, sunrise, dhuhr, asr, sunset, maghrib and isha. */
  public void setTimeOffsets(int[] minutes) {
    offsets = minutes.clone();
  }

  public ArrayList<String> getTimeNames() {
    return new ArrayList<>(Arrays.asList("Fajr", "Sunrise", "Dhuhr", "Asr", "Sunset", "Maghrib", "Isha"));
  }

  /** The times of the calendar's date at the place, in the given UTC offset (hours), as "HH:mm". */
  public ArrayList<String> getPrayerTimes(Calendar date, double lat, double lng, double timezone) {
    latitude = lat;
    // Shifted by the longitude so the day starts at local mean midnight. For example, longitude 90
    // moves the date back 90 / 360 = 0.25 day.
    julianDate = julian(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
        date.get(Calendar.DAY_OF_MONTH)) - lng / (15 * 24);

    // Times in hours of local mean time at the longitude; two rounds, each taking the sun's
    // position at the previous round's times.
    double[] times = {5, 6, 12, 13, 18, 18, 18};
    for (int i = 0; i < 2; i++) {
      times = computeTimes(times);
    }
    for (int i = 0; i < times.length; i++) {
      // Converts local mean time to the zone. For example, timezone 7 at longitude 105 adds 7 - 7
      // = 0, while at longitude 100 it adds 7 - 6.667 = 0.333 h (20 min).
      times[i] += timezone - lng / 15;
    }
    // Runs after the zone shift. It uses only differences between times, so the shift does not
    // change the portions.
    if (adjustHighLats == highLatsMethod) {
      adjustHighLatitudes(times);
    }

    ArrayList<String> result = new ArrayList<>();
    for (int i = 0; i < times.length; i++) {
      // Adds the offset, wraps the hour into 0..24, then rounds to minutes. The final % turns
      // 23.999 h, which rounds to 1440, into 0 instead of printing 24:00. A NaN time rounds to 0
      // and prints as 00:00.
      int minutes = (int) Math.round(fix(times[i] + offsets[i] / 60.0, 24) * 60) % (24 * 60);
      result.add(String.format("%02d:%02d", minutes / 60, minutes % 60));
    }
    return result;
  }

  private double[] computeTimes(double[] t) {
    // Each time uses its own previous estimate as t, so the sun is taken at that moment rather
    // than at noon.
    double fajr = noon(t[0]) - hourAngle(params[0], t[0]);
    double sunrise = noon(t[1]) - hourAngle(0.833, t[1]);
    double dhuhr = noon(t[2]);
    // juristicAlternative uses shadow factor 2, and any other value uses factor 1.
    double asr = noon(t[3]) + asrHourAngle(asrJuristic == juristicAlternative ? 2 : 1, t[3]);
    double sunset = noon(t[4]) + hourAngle(0.833, t[4]);
    // A maghrib angle under the sunset's 0.833 degrees means sunset itself.
    double maghrib = params[1] == 0
        ? noon(t[5]) + hourAngle(Math.max(params[2], 0.833), t[5])
        : sunset + params[2] / 60;
    // Isha given in minutes counts from maghrib, not from sunset.
    double isha = params[3] == 0 ? noon(t[6]) + hourAngle(params[4], t[6]) : maghrib + params[4] / 60;
    return new double[] {fajr, sunrise, dhuhr, asr, sunset, maghrib, isha};
  }

  /** Where fajr or isha fall outside (or are missing from) their angle's share of the night. */
  private void adjustHighLatitudes(double[] times) {
    // Night length in hours from sunset to the next sunrise. For example, sunrise 5.5 and sunset
    // 19.5 give 24 - 14 = 10.
    double night = 24 - (times[4] - times[1]);
    // A fajr angle of 18 gives 18 / 60 = 0.3 of the night, so 3 hours before sunrise in a 10-hour
    // night.
    double fajrPortion = params[0] / 60 * night;
    // NaN comes from acos getting a value beyond 1, when the sun never reaches the angle that day.
    if (Double.isNaN(times[0]) || times[1] - times[0] > fajrPortion) {
      times[0] = times[1] - fajrPortion;
    }
    // Isha given in minutes is left unchanged.
    if (params[3] == 0) {
      double ishaPortion = params[4] / 60 * night;
      if (Double.isNaN(times[6]) || times[6] - times[4] > ishaPortion) {
        times[6] = times[4] + ishaPortion;
      }
    }
  }

  /** Solar noon in local mean time, for the sun's position at time t (hours). */
  private double noon(double t) {
    return fix(12 - sun(t)[1], 24);
  }

  /** Hours from noon until the sun is the given angle below the horizon. */
  private double hourAngle(double angle, double t) {
    double decl = sun(t)[0];
    // Hour-angle formula with the angle measured below the horizon, hence -sin(angle). The
    // negative angle that Asr passes means above the horizon.
    double cosH = (-sin(angle) - sin(decl) * sin(latitude)) / (cos(decl) * cos(latitude));
    return Math.toDegrees(Math.acos(cosH)) / 15;
  }

  /** Hours from noon until a shadow is factor times its object plus the noon shadow. */
  private double asrHourAngle(int factor, double t) {
    double decl = sun(t)[0];
    // The noon shadow ratio is tan|lat - decl|, so the Asr altitude is the one whose cotangent is
    // factor plus that ratio.
    double altitude = Math.toDegrees(Math.atan(1 / (factor + Math.tan(Math.toRadians(Math.abs(latitude - decl))))));
    return hourAngle(-altitude, t);
  }

  /** {declination in degrees, equation of time in hours} at local time t (hours) of the date. */
  private double[] sun(double t) {
    // Days since JD 2451545.0 (the J2000 epoch) at hour t of the date.
    double d = julianDate + t / 24 - 2451545.0;
    double g = fix(357.529 + 0.98560028 * d, 360);
    double q = fix(280.459 + 0.98564736 * d, 360);
    double l = fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
    double e = 23.439 - 0.00000036 * d;
    double decl = Math.toDegrees(Math.asin(sin(e) * sin(l)));
    double ra = fix(Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15, 24);
    // Mean longitude in hours minus right ascension, wrapped into -12..12 so that it stays a
    // correction of minutes.
    double eqt = fix(q / 15 - ra + 12, 24) - 12;
    return new double[] {decl, eqt};
  }

  /** Julian day number at 0h UT of a Gregorian date. */
  private static double julian(int year, int month, int day) {
    // January and February count as months 13 and 14 of the previous year; for example, month 2 of
    // year Y becomes month 14 of Y - 1.
    if (month <= 2) {
      year--;
      month += 12;
    }
    double a = Math.floor(year / 100.0);
    // Gregorian correction. For example, year 2023 gives a = 20 and b = 2 - 20 + 5 = -13.
    double b = 2 - a + Math.floor(a / 4);
    return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
  }

  private static double fix(double value, double range) {
    // Java's % keeps the sign of value, so -30 % 24 is -6, and adding the range gives 18.
    double result = value % range;
    return result < 0 ? result + range : result;
  }

  private static double sin(double degrees) {
    return Math.sin(Math.toRadians(degrees));
  }

  private static double cos(double degrees) {
    return Math.cos(Math.toRadians(degrees));
  }
}
