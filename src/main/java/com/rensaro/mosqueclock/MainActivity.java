/*
 * Runs a full-screen mosque prayer clock. onCreate loads the settings and mosque data, applies
 * texts, colours, ticker and slides, computes the day's prayer times, and starts a background
 * thread that posts updateClock to the UI thread once per second. At each minute boundary
 * updateClock looks up the "HH:mm" time in three maps built by loadTimes: adzan times,
 * return-to-clock times and tahrim audio times. It rebuilds those maps when the date changes.
 * startAdzan plays the adzan alarm and highlights the prayer, and it may start a second thread
 * that counts the iqomah delay down one second per tick until an alarm plays. The config, audios,
 * schedule maps and iqomahSeconds are shared state, touched through runOnUiThread.
 */
package com.rensaro.mosqueclock;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.rensaro.mosqueclock.network.Hotspot;
import com.rensaro.nui.PhotoView;
import com.rensaro.nui.photo.Photo;
import com.rensaro.nui.util.AppHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is bound in onCreate before applyConfigurations or loadTimes runs, and those
 * methods and the clock tick assume the fields are non-null.
 */
public class MainActivity extends Activity {
  private TextView mosqueNameText;
  private TextView mosqueAddressText;
  private TextView slideText;
  private WebView tickerView;
  private TextView imsakClock;
  private TextView subuhClock;
  private TextView dzuhurClock;
  private TextView asharClock;
  private TextView maghribClock;
  private TextView isyaClock;
  private TextView terbitClock;
  private TextView imsakLabel;
  private TextView subuhLabel;
  private TextView dzuhurLabel;
  private TextView asharLabel;
  private TextView maghribLabel;
  private TextView isyaLabel;
  private TextView terbitLabel;
  private TextView waktuText;
  private TextView iqomahText;
  private TextView dayText;
  private TextView dateText;
  private TextView secondText;
  private TextView hijriDayText;
  private TextView hijriDateText;
  private ViewGroup adzanContent;
  private ViewGroup waktuContent;
  private View iqomahContent;
  private View mosqueContent;
  private PhotoView slider;
  private Button webButton;

  /**
   * Seconds left in the iqomah countdown. -1 means no countdown is running, and iqomahTicking
   * ignores ticks while it holds that value.
   */
  private int iqomahSeconds = -1;
  /**
   * Maps a prayer id to the name shown in waktuText during adzan. Sunrise (terbit) has no entry
   * because startAdzan is never scheduled for it.
   */
  private HashMap<Integer, String> prayerNames;
  private HashMap<Integer, String> hariHijriah;
  private HashMap<Integer, String> bulanHijriah;
  private JSONObject config;
  /**
   * Maps an audio id from the data file to its JSON entry. The entry's "audio" field holds the
   * file name under the data directory.
   */
  private HashMap<String, JSONObject> audios;
  /**
   * Maps an "HH:mm" time in ASCII digits to the prayer id whose adzan starts at that minute.
   * loadTimes rebuilds it each day.
   */
  private HashMap<String, Integer> schedule;
  /**
   * Maps an "HH:mm" time to the prayer id at whose minute the screen leaves the adzan panel and
   * shows the normal clock again.
   */
  private HashMap<String, Integer> iqomahSchedule;
  /**
   * Maps an "HH:mm" time to the audio JSON played before a prayer so that it ends just before the
   * adzan minute.
   */
  private HashMap<String, JSONObject> tahrimSchedule;
  /**
   * Maps the config "layout" number to a layout resource. Only 1 and 2 have entries.
   */
  private HashMap<Integer, Integer> resolutions;

  /**
   * Prayer ids from 0 to 6. They are the values stored in the schedule maps and the keys of
   * prayerNames, and activatePrayer and getIqomahDelay compare against them.
   */
  private static int imsak = 0;
  private static int subuh = 1;
  private static int dzuhur = 2;
  private static int ashar = 3;
  private static int maghrib = 4;
  private static int isha = 5;
  private static int terbit = 6;
  /**
   * The layout in use. Code that hides mosqueContent checks whether this differs from
   * activity_main, so the second layout shows the mosque block only during adzan.
   */
  private int resolutionId =  R.layout.activity_main;
  private String subuhTime;
  private String dzuhurTime;
  private String asharTime;
  private String maghribTime;
  private String isyaTime;
  private String terbitTime;
  private String imsakTime;
  /**
   * Minutes since midnight for each prayer, set by loadTimes and used by createTahrimSchedule to
   * place the tahrim audio.
   */
  private int subuhMinutes;
  private int dzuhurMinutes;
  private int asharMinutes;
  private int maghribMinutes;
  private int isyaMinutes;
  private int terbitMinutes;
  private int imsakMinutes;
  private MainActivity activity;
  /**
   * Ticks once per second while it is not interrupted. ClockCounter reads this field to decide
   * when to stop.
   */
  private Thread clockThread;
  private Thread iqomahThread;
  /**
   * The "yyyy-MM-dd" date whose times are loaded. It must be set before loadTimes runs, because
   * loadTimes parses it to choose the day to compute.
   */
  private String prevDate = "";
  private String emptyText = "";
  private String alarmSound = "alert_alarm";

  /**
   * All delayed chrome work is posted here, so removeCallbacks can cancel any pending hide or
   * show.
   */
  private final Handler handler = new Handler();
  /**
   * Hides the status and navigation bars. Sticky immersive mode keeps them hidden again after the
   * user swipes them in.
   */
  private final Runnable applyFullscreenFlags = new Runnable() {
    @SuppressLint("InlinedApi")
    @Override
    public void run() {
      // Delayed removal of status and navigation bar
      fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

      // The decor view receives its own flags. This call replaces any flags it held before with
      // just fullscreen and hide-navigation.
      getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
  };

  /**
   * Brings the action bar back when one exists. hideChrome removes any pending run of this, so a
   * hide always wins over an earlier show.
   */
  private final Runnable runShowChrome = new Runnable() {
    @Override
    public void run() {
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.show();
      }
    }
  };

  /**
   * When the device language is Arabic, each ASCII digit is replaced with the digit string from
   * resources. For example, "12:05" becomes the four resource digits joined around the colon. For
   * any other language the value comes back unchanged.
   */
  private String getLocalizedNumbers(String value) {
    String language = Locale.getDefault().getLanguage();
    if (language.equals("ar")) {
      value = value.replaceAll("0", getResources().getString(R.string.n0));
      value = value.replaceAll("1", getResources().getString(R.string.n1));
      value = value.replaceAll("2", getResources().getString(R.string.n2));
      value = value.replaceAll("3", getResources().getString(R.string.n3));
      value = value.replaceAll("4", getResources().getString(R.string.n4));
      value = value.replaceAll("5", getResources().getString(R.string.n5));
      value = value.replaceAll("6", getResources().getString(R.string.n6));
      value = value.replaceAll("7", getResources().getString(R.string.n7));
      value = value.replaceAll("8", getResources().getString(R.string.n8));
      value = value.replaceAll("9", getResources().getString(R.string.n9));
    }
    return value;
  }

  /**
   * Copies the "setting" object into config and styles every text from it. It also builds the
   * ticker HTML, filters and loads the slides, and then indexes the audios. A JSONException stops
   * the rest of the styling, but the audios are still indexed.
   */
  private void applyConfigurations (JSONObject json) {
    // The adzan panel starts hidden. Only startAdzan makes it visible.
    adzanContent.setVisibility(View.GONE);

    try {
      // From here on, config holds the mosque data's settings in place of the ones loaded in
      // onCreate, and every later optString or getInt reads this object.
      config = json.getJSONObject("setting");
      mosqueNameText.setText(config.getString("name"));
      mosqueAddressText.setText(config.getString("address"));

      String ticker = config.getString("ticker");
      // Each "{n}" in the ticker becomes n em spaces, so "A{3}B" turns into A, three "&emsp;" and
      // B. The brace content must parse as an integer.
      Pattern p = Pattern.compile("\\{([^}]*)\\}");
      Matcher m = p.matcher(ticker);
      // Each match is replaced by its parsed number. For example, "{2}" parses to 2 and is
      // replaced by "&emsp;&emsp;".
      while(m.find()){
        int skips = Integer.parseInt(m.group(1));
        String spaces = AppHelper.repeat("&emsp;", skips);
        ticker = ticker.replace("{" + skips + "}", spaces);
      }

      // Integer division turns the stored size into an HTML font size. For example, 40 gives 4 and
      // 45 also gives 4.
      int fontsize = config.getInt("ticker_size") / 10;
      if (!ticker.equals("")) {
        final String mimeType = "text/html";
        final String encoding = "utf-8";
        // A left-scrolling marquee inside a FONT tag. The colour is stored without the leading
        // "#", so "FF0000" becomes color='#FF0000'.
        String text = "<html><FONT color='#" + config.optString("ticker_color") + "' FACE='arial' size='"+ fontsize +"'><marquee behavior='scroll' direction='left'>" + ticker + "</marquee></FONT></html>";

        // Loading a blank page first clears any earlier ticker before the new HTML is loaded.
        tickerView.loadUrl("about:blank");
        tickerView.loadData(text, mimeType, encoding);
        tickerView.getSettings();
        tickerView.setBackgroundColor(Color.TRANSPARENT);
        tickerView.setVisibility(View.VISIBLE);
      } else {
        tickerView.setVisibility(View.GONE);
      }

      // All sizes are read as plain integers in density-independent pixels. A missing key throws
      // and ends the styling early.
      mosqueNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("mosque_name_size"));
      mosqueAddressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("mosque_address_size"));
      secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("time_size"));
      dayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("date_size"));
      hijriDayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("date_size"));
      dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("date_size"));
      hijriDateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("date_size"));
      imsakClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_size"));
      subuhClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_size"));
      terbitClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_size"));
      dzuhurClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_size"));
      asharClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_size"));
      maghribClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_size"));
      isyaClock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_size"));
      imsakLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_text_size"));
      subuhLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_text_size"));
      terbitLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_text_size"));
      dzuhurLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_text_size"));
      asharLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_text_size"));
      maghribLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_text_size"));
      isyaLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("clock_text_size"));
      slideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getInt("slide_text_size"));

      // Colour settings are hex strings without "#". For example, "00FF00" is parsed as "#00FF00".
      // Color.parseColor throws IllegalArgumentException on an empty or malformed value, and the
      // JSONException catch does not handle that exception.
      mosqueNameText.setTextColor(Color.parseColor("#" + config.optString("mosque_name_color")));
      mosqueAddressText.setTextColor(Color.parseColor("#" + config.optString("mosque_address_color")));
      secondText.setTextColor(Color.parseColor("#" + config.optString("time_color")));
      dayText.setTextColor(Color.parseColor("#" + config.optString("date_color")));
      hijriDayText.setTextColor(Color.parseColor("#" + config.optString("date_color")));
      dateText.setTextColor(Color.parseColor("#" + config.optString("date_color")));
      hijriDateText.setTextColor(Color.parseColor("#" + config.optString("date_color")));
      slideText.setTextColor(Color.parseColor("#" + config.optString("slide_text_color")));
      iqomahText.setTextColor(Color.parseColor("#" + config.optString("time_color")));

      // Gives every prayer clock and label its normal colour before any prayer is highlighted.
      applyClockColor();

      JSONArray fixedSlides = new JSONArray();
      JSONArray rawSlides = json.getJSONArray("slides");
      for (int i = 0; i < rawSlides.length(); i++) {
        JSONObject slide = rawSlides.getJSONObject(i);
        // Only slides whose "publish" is 1 reach the slider. Each one gets an absolute image path,
        // a trimmed title and a duration in milliseconds.
        if (slide.optInt("publish") == 1) {
          String title = slide.optString("caption").trim();
          slide.put("path", MosqueData.getDataDir(this) + "/" + slide.getString("image"));
          slide.put("title", title);
          // Duration is stored in seconds and multiplied for the slider. For example, 8 becomes
          // 8000.
          slide.put("duration", slide.getInt("duration") * 1000);
          fixedSlides.put(slide);
          // The caption text is set here only when the first raw slide is published and captioned.
          // Later captions appear through onPageSelected.
          if (i == 0 && !title.equals("")) {
            slideText.setText(title);
          }
        }
      }

      slider.setPhotos(fixedSlides);
        } catch (JSONException e) {
          e.printStackTrace();
        }

    // Runs outside the try block, so the audio index is built even if a setting was missing.
    indexAudios(json);
  }

  /**
   * Subtracts the config "imsak" minutes from a "HH:mm" time. For example, "04:40" is 280 minutes,
   * and with imsak 10 that gives 270, which is "04:30". If "imsak" is missing, the empty string is
   * returned.
   */
  private String getImsakTime (String time) {
    String[] parts = time.split(":");
    String imsakTime = "";
    try {
      int imsak = config.getInt("imsak");
      int totalMins = Integer.parseInt(parts[0]) * 60;
      totalMins += Integer.parseInt(parts[1]);
      totalMins -= imsak;

      int hours = totalMins / 60;
      int mins = totalMins - (hours * 60);
      imsakTime = String.format("%02d", hours) + ":" + String.format("%02d", mins);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return imsakTime;
  }

  /**
   * Rebuilds the id-to-audio map from the "audios" array. Any entry parsed before a JSON error
   * stays in the map.
   */
  private void indexAudios (JSONObject date) {
    audios = new HashMap<>();
    try {
      JSONArray rawAudios = date.getJSONArray("audios");
      for (int i = 0; i < rawAudios.length(); i++) {
        JSONObject audio = rawAudios.getJSONObject(i);
        String id = audio.optString("id");
        // If two entries share an id, the later one replaces the earlier.
        audios.put(id, audio);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Parses "HH:mm" into minutes since midnight. For example, "04:50" gives 4*60+50 = 290. The
   * input must have an hour and a minute separated by a colon.
   */
  private int toMinutes (String time) {
    String[] parts = time.split(":");
    int totalMins = Integer.parseInt(parts[0]) * 60;
    totalMins += Integer.parseInt(parts[1]);

    return totalMins;
  }

  /**
   * Plays the file named by the entry's "audio" field, not by its "id".
   */
  private void playAudio (JSONObject audio) {
    String id = audio.optString("audio");
    String dataDir = MosqueData.getDataDir(this);
    String path = dataDir + "/" + id;
    AppHelper.playAudioFile(path);
  }

  /**
   * Formats an int and then localizes its digits, for dates and years.
   */
  private String localIntToString (int number) {
    return getLocalizedNumbers(String.valueOf(number));
  }

  /**
   * Turns a count of minutes since midnight into "HH:mm": 290 gives "04:50" and 740 gives "12:20".
   */
  private String minutesToTime (int totalMinutes) {
    int hours = totalMinutes / 60;
    int mins = totalMinutes - (hours * 60);

    return String.format("%02d", hours) + ":" + String.format("%02d", mins);
  }

  /**
   * Removes any pending hideRunnable first, so only one is queued and the delay starts over.
   */
  private void scheduleHide(int delay) {
    handler.removeCallbacks(hideRunnable);
    handler.postDelayed(hideRunnable, delay);
  }

  /**
   * Highlights one prayer's clock and label with the active colour after resetting all of them. As
   * a result, only the latest activated prayer stays highlighted.
   */
  private void activatePrayer(int prayerId) {
    // The reset has to come first, otherwise the previous prayer's highlight would remain.
    applyClockColor();
    String activeColor = config.optString("active_clock_color");
    int color = Color.parseColor("#" + activeColor);
    if (prayerId == imsak) {
      imsakClock.setTextColor(color);
      imsakLabel.setTextColor(color);
    } else if (prayerId == subuh) {
      subuhClock.setTextColor(color);
      subuhLabel.setTextColor(color);
    } else if (prayerId == terbit) {
      terbitClock.setTextColor(color);
      terbitLabel.setTextColor(color);
    } else if (prayerId == dzuhur) {
      dzuhurClock.setTextColor(color);
      dzuhurLabel.setTextColor(color);
    } else if (prayerId == ashar) {
      asharClock.setTextColor(color);
      asharLabel.setTextColor(color);
    } else if (prayerId == maghrib) {
      maghribClock.setTextColor(color);
      maghribLabel.setTextColor(color);
    } else if (prayerId == isha) {
      isyaClock.setTextColor(color);
      isyaLabel.setTextColor(color);
    }
  }

  /**
   * Returns the iqomah delay in minutes for a prayer from config. Imsak, sunrise and any unknown
   * id give 0, and so does a missing key, because optInt defaults to 0.
   */
  private int getIqomahDelay(int prayerId) {
    int delay = 0;
    if (prayerId == subuh)
      delay = config.optInt("jeda_iqomah_subuh");
    else if (prayerId == dzuhur)
      delay = config.optInt("jeda_iqomah_dzuhur");
    else if (prayerId == ashar)
      delay = config.optInt("jeda_iqomah_ashar");
    else if (prayerId == maghrib)
      delay = config.optInt("jeda_iqomah_maghrib");
    else if (prayerId == isha)
      delay = config.optInt("jeda_iqomah_isya");

    return delay;
  }

  /**
   * Writes today's weekday and "day month year" in the Gregorian calendar, using localized names
   * and digits, and then refreshes the Hijri date.
   */
  private void renderDate () {
    Calendar cal = Calendar.getInstance();
    int day = cal.get(Calendar.DAY_OF_WEEK);
    int date = cal.get(Calendar.DAY_OF_MONTH);
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR);
    String weekday = ""; String monthName = "";

    switch (day) {
      case Calendar.SUNDAY:
        weekday = getResources().getString(R.string.minggu);
        break;
      case Calendar.MONDAY:
        weekday = getResources().getString(R.string.senin);
        break;
      case Calendar.TUESDAY:
        weekday = getResources().getString(R.string.selasa);
        break;
      case Calendar.WEDNESDAY:
        weekday = getResources().getString(R.string.rabu);
        break;
      case Calendar.THURSDAY:
        weekday = getResources().getString(R.string.kamis);
        break;
      case Calendar.FRIDAY:
        weekday = getResources().getString(R.string.jumat);
        break;
      case Calendar.SATURDAY:
        weekday = getResources().getString(R.string.sabtu);
        break;
    }

    switch (month) {
      case Calendar.JANUARY:
        monthName = getResources().getString(R.string.januari);
        break;
      case Calendar.FEBRUARY:
        monthName = getResources().getString(R.string.februari);
        break;
      case Calendar.MARCH:
        monthName = getResources().getString(R.string.maret);
        break;
      case Calendar.APRIL:
        monthName = getResources().getString(R.string.april);
        break;
      case Calendar.MAY:
        monthName = getResources().getString(R.string.mei);
        break;
      case Calendar.JUNE:
        monthName = getResources().getString(R.string.juni);
        break;
      case Calendar.JULY:
        monthName = getResources().getString(R.string.juli);
        break;
      case Calendar.AUGUST:
        monthName = getResources().getString(R.string.agustus);
        break;
      case Calendar.SEPTEMBER:
        monthName = getResources().getString(R.string.september);
        break;
      case Calendar.OCTOBER:
        monthName = getResources().getString(R.string.oktober);
        break;
      case Calendar.NOVEMBER:
        monthName = getResources().getString(R.string.november);
        break;
      case Calendar.DECEMBER:
        monthName = getResources().getString(R.string.desember);
        break;
    }

    // Each text is guarded separately, so a layout without one of these views still gets the
    // other.
    if (dayText != null)
      dayText.setText(weekday);
      if (dateText != null)
        dateText.setText(localIntToString(date) + " " + monthName + " " + localIntToString(year));

    renderDateHijriyah();
  }

  /**
   * Shows the Hijri weekday and date for the current moment, shifted by a whole number of days.
   * For example, a hijri_correction of -1 shows yesterday's Hijri date. The resource string
   * R.string.h is appended to the year.
   */
  private void renderDateHijriyah () {
    Calendar calendar = Calendar.getInstance();
    // A missing correction defaults to 0, and then the calendar is used unchanged.
    int correction = config.optInt("hijri_correction", 0);
    if (correction != 0) {
      calendar.add(Calendar.DATE, correction);
    }
    ISOChronology engChronology = ISOChronology.getInstance();
    IslamicChronology islChronology = IslamicChronology.getInstance();

    DateTime datetime = new DateTime(calendar.getTime(), engChronology);
    // The same instant is read in the Islamic chronology, so day, month and year come out in Hijri
    // terms.
    DateTime islJdate = new DateTime(datetime.getMillis(), islChronology);

    // Joda numbers weekdays from Monday = 1 to Sunday = 7 and months from 1 to 12, which matches
    // the keys of hariHijriah and bulanHijriah.
    String weekday = hariHijriah.get(islJdate.getDayOfWeek());
    String monthName = bulanHijriah.get(islJdate.getMonthOfYear());

    hijriDayText.setText(weekday);
    hijriDateText.setText(localIntToString(islJdate.getDayOfMonth()) + " " + monthName + " " + localIntToString(islJdate.getYear()) + getResources().getString(R.string.h));
  }

  /**
   * Hides the action bar and cancels a pending show. It then applies the immersive flags 300 ms
   * later, after the bar change has taken effect.
   */
  private void hideChrome() {
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    chromeShown = false;
    handler.removeCallbacks(runShowChrome);
    handler.postDelayed(applyFullscreenFlags, 300);
  }

  /**
   * Turns the hotspot on only when it is off, so calling this every minute does not switch an
   * enabled hotspot off.
   */
  private void keepHotspotOn() {
    if (!Hotspot.isHotspotEnabled(getApplicationContext())) {
      Hotspot.toggleHotspot(getApplicationContext());
    }
  }

  /**
   * Posted by scheduleHide, so the chrome hides after the given delay.
   */
  private final Runnable hideRunnable = new Runnable() {
    @Override
    public void run() {
      hideChrome();
    }
  };

  private View fullscreenContent;

  /**
   * True after setContentView, and set to false by hideChrome.
   */
  private boolean chromeShown;
  /**
   * Resets all seven clocks, all seven labels and the waktu heading to their configured normal
   * colours.
   */
  private void applyClockColor () {
    imsakClock.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
    subuhClock.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
    terbitClock.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
    dzuhurClock.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
    asharClock.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
    maghribClock.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
    isyaClock.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
    imsakLabel.setTextColor(Color.parseColor("#" + config.optString("clock_text_color")));
    subuhLabel.setTextColor(Color.parseColor("#" + config.optString("clock_text_color")));
    terbitLabel.setTextColor(Color.parseColor("#" + config.optString("clock_text_color")));
    dzuhurLabel.setTextColor(Color.parseColor("#" + config.optString("clock_text_color")));
    asharLabel.setTextColor(Color.parseColor("#" + config.optString("clock_text_color")));
    maghribLabel.setTextColor(Color.parseColor("#" + config.optString("clock_text_color")));
    isyaLabel.setTextColor(Color.parseColor("#" + config.optString("clock_text_color")));
    waktuText.setTextColor(Color.parseColor("#" + config.optString("clock_color")));
  }

  /**
   * For each prayer with a configured tahrim audio, finds when that audio must start so it ends
   * before the prayer minute, and records it under that "HH:mm" time. For example, Subuh at 04:30
   * is 270 minutes, and a duration of 4 plus the extra 1 gives 5, so the audio is scheduled at
   * 265, which is "04:25".
   */
  private void createTahrimSchedule () {
    tahrimSchedule = new HashMap<>();
    if (!config.optString("tahrim_subuh").equals("")) {
      JSONObject audioTahrim = audios.get(config.optString("tahrim_subuh"));
      String dataDir = MosqueData.getDataDir(this);
      int audioDuration = AppHelper.getAudioDuration(dataDir + "/" + audioTahrim.optString("audio"));
      // One extra minute is added on top of the duration, so the audio starts one minute earlier
      // than the duration alone would give.
      audioDuration++;
      int tahrimTime = subuhMinutes - audioDuration;
      String tahrimPoint = minutesToTime(tahrimTime);
      // If two prayers come out at the same time, the later put replaces the earlier audio.
      tahrimSchedule.put(tahrimPoint, audioTahrim);
    }

    if (!config.optString("tahrim_dzuhur").equals("")) {
      JSONObject audioTahrim = audios.get(config.optString("tahrim_dzuhur"));
      String dataDir = MosqueData.getDataDir(this);
      int audioDuration = AppHelper.getAudioDuration(dataDir + "/" + audioTahrim.optString("audio"));
      audioDuration++;
      int tahrimTime = dzuhurMinutes - audioDuration;
      String tahrimPoint = minutesToTime(tahrimTime);
      tahrimSchedule.put(tahrimPoint, audioTahrim);
    }

    if (!config.optString("tahrim_ashar").equals("")) {
      JSONObject audioTahrim = audios.get(config.optString("tahrim_ashar"));
      String dataDir = MosqueData.getDataDir(this);
      int audioDuration = AppHelper.getAudioDuration(dataDir + "/" + audioTahrim.optString("audio"));
      audioDuration++;
      int tahrimTime = asharMinutes - audioDuration;
      String tahrimPoint = minutesToTime(tahrimTime);
      tahrimSchedule.put(tahrimPoint, audioTahrim);
    }

    if (!config.optString("tahrim_maghrib").equals("")) {
      JSONObject audioTahrim = audios.get(config.optString("tahrim_maghrib"));
      String dataDir = MosqueData.getDataDir(this);
      int audioDuration = AppHelper.getAudioDuration(dataDir + "/" + audioTahrim.optString("audio"));
      audioDuration++;
      int tahrimTime = maghribMinutes - audioDuration;
      String tahrimPoint = minutesToTime(tahrimTime);
      tahrimSchedule.put(tahrimPoint, audioTahrim);
    }

    if (!config.optString("tahrim_isya").equals("")) {
      JSONObject audioTahrim = audios.get(config.optString("tahrim_isya"));
      String dataDir = MosqueData.getDataDir(this);
      int audioDuration = AppHelper.getAudioDuration(dataDir + "/" + audioTahrim.optString("audio"));
      audioDuration++;
      int tahrimTime = isyaMinutes - audioDuration;
      String tahrimPoint = minutesToTime(tahrimTime);
      tahrimSchedule.put(tahrimPoint, audioTahrim);
    }
  }

  /**
   * Shows the current countdown text in the iqomah panel.
   */
  private void updateIqomah () {
    String iqomah = getCountDown();
    iqomahText.setText(iqomah);
  }

  /**
   * Formats iqomahSeconds as minutes and seconds with resource words. For example, 125 gives 2
   * minutes and 5 seconds, each unit followed by the plural suffix from R.string.s, joined by ",
   * ". At exactly 60 only "1" and the minute word remain. Under a minute, only the seconds part is
   * shown.
   */
  private String getCountDown () {
    String detik = getResources().getString(R.string.detik);
    String s = getResources().getString(R.string.s);
    int totalSecond = iqomahSeconds;
    int minutes = totalSecond / 60;
    int seconds = totalSecond - (minutes * 60);
    String hour = ""; String second = "";
    String text = "";

    // The minutes part is left out when it is 0, and it takes the plural suffix only above 1.
    if (minutes > 0) {
      hour = minutes + " " + getResources().getString(R.string.menit);
      if (minutes > 1) hour += s;
    }

    // Seconds are always built, but they are shown only when they are non-zero or when there are
    // no minutes.
    second = seconds + " " + detik;
    if (seconds > 1) second += s;

    if (minutes > 0) {
      text = hour;
      if (seconds > 0) {
        text += ", " + second;
      }
    } else {
      text = second;
    }
    return text;
  }

  /**
   * Called once per second on the UI thread. A countdown that starts at 600 shows 599 down to 0,
   * and on the tick after 0 it plays the iqomah alarm, hides the panel and stops its thread.
   */
  private void iqomahTicking () {
    if (iqomahSeconds != -1) {
      iqomahSeconds--;
      // At -1 the countdown has ended. Ticks after that do nothing, because of the guard above.
      if (iqomahSeconds > -1) {
        updateIqomah();
      } else {
        String alarmIqomah = config.optString("alarm_iqomah");
        JSONObject horn = audios.get(alarmIqomah);
        String dataDir = MosqueData.getDataDir(this);
        AppHelper.playAudioFile(dataDir + "/" + horn.optString("audio"));
        iqomahContent.setVisibility(View.GONE);
        // Interrupting ends IqomahCounter's loop after its current sleep.
        iqomahThread.interrupt();
      }
    }
  }

  /**
   * Leaves the adzan panel and shows the normal clock block again. In the second layout it also
   * hides the mosque block that startAdzan made visible.
   */
  public void showWaktu(int prayerId){
    adzanContent.setVisibility(View.GONE);
    waktuContent.setVisibility(View.VISIBLE);
    if (resolutionId != R.layout.activity_main) {
      mosqueContent.setVisibility(View.GONE);
    }
  }

  /**
   * Starts the adzan for a prayer. It plays the adzan alarm, highlights the prayer, shows its name
   * in the adzan panel, and starts an iqomah countdown thread when an iqomah alarm is configured.
   * Imsak is ignored here.
   */
  public void startAdzan (int activeWaktu) {
    if (activeWaktu != imsak) {
      String alarmAdzan = config.optString("alarm_adzan");
      String alarmIqomah = config.optString("alarm_iqomah");

      JSONObject horn = audios.get(alarmAdzan);
      String dataDir = MosqueData.getDataDir(this);
      AppHelper.playAudioFile(dataDir + "/" + horn.optString("audio"));

      activatePrayer(activeWaktu);
      waktuText.setText(prayerNames.get(activeWaktu));
      adzanContent.setVisibility(View.VISIBLE);
      waktuContent.setVisibility(View.GONE);
      mosqueContent.setVisibility(View.VISIBLE);
      // An empty alarm_iqomah means the countdown panel is not shown and no counter thread starts.
      if (!alarmIqomah.equals("")) {
        // The delay is stored in minutes. For example, 10 gives 600 seconds.
        iqomahSeconds = getIqomahDelay(activeWaktu) * 60;
        iqomahContent.setVisibility(View.VISIBLE);
        updateIqomah();
        IqomahCounter recounter = new IqomahCounter();
        iqomahThread = new Thread(recounter);
        iqomahThread.start();
      }
    }
  }

  /**
   * Runs on the UI thread and shows the localized time every second. When the seconds reach zero
   * it checks the three schedules, keeps the hotspot on, and reloads the times when the date has
   * changed. Any exception is logged, so one bad tick does not end the clock.
   */
  public void updateClock () {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          Calendar cal = Calendar.getInstance();
          int hour = cal.get(Calendar.HOUR_OF_DAY);
          int minute = cal.get(Calendar.MINUTE);
          int second = cal.get(Calendar.SECOND);
          // Only the displayed text is localized. The lookup keys below stay in ASCII digits.
          String timeHolder = getLocalizedNumbers(String.format("%02d", hour)) + ":" +
                  getLocalizedNumbers(String.format("%02d", minute)) + ":" +
                  getLocalizedNumbers(String.format("%02d", second));

          secondText.setText(timeHolder);
          // Schedules are checked once per minute, at second 0. A tick that skips that second
          // misses that minute's events.
          if (second == 0) {
            // The key has the same "HH:mm" form as the 24-hour times from PrayerTimes and the
            // output of minutesToTime. For example, 4:05 gives "04:05".
            timeHolder = String.format("%02d", hour) + ":" + String.format("%02d", minute);
            if (schedule.containsKey(timeHolder)) {
              startAdzan(schedule.get(timeHolder));
              renderDateHijriyah();
            }
            if (iqomahSchedule.containsKey(timeHolder)) {
              showWaktu(iqomahSchedule.get(timeHolder));
            }
            if (tahrimSchedule.containsKey(timeHolder)) {
              playAudio(tahrimSchedule.get(timeHolder));
            }

            // The hotspot state is checked every minute.
            keepHotspotOn();
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
            String newDate = dateFormat.format(cal.getTime());
            // prevDate is updated before loadTimes, because loadTimes parses it to pick the day
            // whose times it computes.
            if (!prevDate.equals(newDate)) {
              prevDate = newDate;
              loadTimes();
            }
          }
        } catch (Exception e) {
          Log.e("log_tag", "Error msg is " + e.toString());
        }
      }
    });
  }

  /**
   * Recomputes the prayer times for the date in prevDate. It fills the clocks and rebuilds the
   * schedule, iqomah and tahrim maps from scratch, so the previous day's keys are dropped.
   */
  protected void loadTimes () {
    renderDate();

    // New maps replace the old ones, so the previous day's entries cannot fire again.
    schedule = new HashMap<>();
    iqomahSchedule = new HashMap<>();
    TimeZone tz = Calendar.getInstance().getTimeZone();
    long timeNow = Calendar.getInstance().getTimeInMillis();
    int offset = tz.getOffset(timeNow);
    // The offset in hours, with any fraction: 19800000 ms (+5:30) gives 5.5.
    double timezone = offset / (1000.0 * 60 * 60);

    // The custom method takes the Fajr and Isya angles from config. The other three parameters are
    // 0.
    PrayerTimes pt = new PrayerTimes();
    pt.setTimeFormat(pt.time24);
    try {
      double latitude = config.optDouble("lat");
      double longitude = config.optDouble("lng");

      pt.setCustomParams(new double[]{config.getInt("fajr_degree"), 0, 0, 0, config.getInt("isya_degree")});
      pt.setCalcMethod(pt.custom); // calculationMethod
      // A juristic value of 1 selects the standard Asr rule, and any other value selects the
      // alternative.
      if (config.getInt("juristic") == 1)
        pt.setAsrJuristic(pt.juristicStandard);
      else
        pt.setAsrJuristic(pt.juristicAlternative);
      pt.setAdjustHighLats(pt.highLatsMethod);
      // The seven per-time minute offsets are read in the order fajr, sunrise, duhr, asr, sunset,
      // maghrib, isya. A missing key throws and skips the whole day's load.
      pt.setTimeOffsets(new int[]{config.getInt("fajr"), config.getInt("sunrise"), config.getInt("duhr"), config.getInt("asr"), config.getInt("sunset"), config.getInt("maghrib"), config.getInt("isya")});

      SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
      try {
        // A prevDate that cannot be parsed skips the computation and the tahrim schedule, and the
        // clocks keep their previous values.
        Date dailyDate = dateFormat.parse(prevDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dailyDate);
        ArrayList prayerTimes = pt.getPrayerTimes(cal, latitude, longitude, timezone);
        ArrayList<String> prayerNames = pt.getTimeNames();

        for (int i = 0; i < prayerTimes.size(); i++) {
          // Times are matched by their lower-cased name. Names not listed here are ignored.
          switch (prayerNames.get(i).toLowerCase()) {
            case "fajr":
              subuhTime = prayerTimes.get(i).toString();
              subuhMinutes = toMinutes(subuhTime);
              subuhClock.setText(getLocalizedNumbers(subuhTime));

              // Imsak is derived from the Fajr time, and only the imsak clock shows it. It gets no
              // schedule entry.
              imsakTime = getImsakTime(subuhTime);
              imsakMinutes = toMinutes(subuhTime);
              imsakClock.setText(getLocalizedNumbers(imsakTime));

              schedule.put(subuhTime, subuh);
              // The return to the clock view comes 10 minutes after the iqomah delay ends. For
              // example, Fajr at "04:40" with a delay of 10 gives 280+10+10 = 300, which is
              // "05:00".
              int iqomahTime = toMinutes(subuhTime) + getIqomahDelay(subuh) + 10;
              String iqomahFullTime = minutesToTime(iqomahTime);
              iqomahSchedule.put(iqomahFullTime, subuh);
              break;
            case "sunrise":
              terbitTime = prayerTimes.get(i).toString();
              terbitMinutes = toMinutes(terbitTime);
              terbitClock.setText(getLocalizedNumbers(terbitTime));
              break;
            case "dhuhr":
              dzuhurTime = prayerTimes.get(i).toString();
              dzuhurMinutes = toMinutes(dzuhurTime);
              dzuhurClock.setText(getLocalizedNumbers(dzuhurTime));

              schedule.put(dzuhurTime, dzuhur);
              iqomahTime = toMinutes(dzuhurTime) + getIqomahDelay(dzuhur) + 10;
              iqomahFullTime = minutesToTime(iqomahTime);
              iqomahSchedule.put(iqomahFullTime, dzuhur);
              break;
            case "asr":
              asharTime = prayerTimes.get(i).toString();
              asharMinutes = toMinutes(asharTime);
              asharClock.setText(getLocalizedNumbers(asharTime));

              schedule.put(asharTime, ashar);
              iqomahTime = toMinutes(asharTime) + getIqomahDelay(ashar) + 10;
              iqomahFullTime = minutesToTime(iqomahTime);
              iqomahSchedule.put(iqomahFullTime, ashar);
              break;
            case "maghrib":
              maghribTime = prayerTimes.get(i).toString();
              maghribMinutes = toMinutes(maghribTime);
              maghribClock.setText(getLocalizedNumbers(maghribTime));

              schedule.put(maghribTime, maghrib);
              iqomahTime = toMinutes(maghribTime) + getIqomahDelay(maghrib) + 10;
              iqomahFullTime = minutesToTime(iqomahTime);
              iqomahSchedule.put(iqomahFullTime, maghrib);
              break;
            case "isha":
              isyaTime = prayerTimes.get(i).toString();
              isyaMinutes = toMinutes(isyaTime);
              isyaClock.setText(getLocalizedNumbers(isyaTime));

              schedule.put(isyaTime, isha);
              iqomahTime = toMinutes(isyaTime) + getIqomahDelay(isha) + 10;
              iqomahFullTime = minutesToTime(iqomahTime);
              iqomahSchedule.put(iqomahFullTime, isha);
              break;
          }
        }
        // Runs after the loop, because it needs the prayer minutes set above and the audios
        // indexed by applyConfigurations.
        createTahrimSchedule();
      } catch (ParseException pe) {
        pe.printStackTrace();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Called from the iqomah thread. It moves the tick onto the UI thread, because iqomahTicking
   * changes views.
   */
  public void iqomahUpdate () {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        iqomahTicking();
      }
    });
  }

  /**
   * The order of steps matters. Settings come first to choose the layout. Views must be bound
   * before applyConfigurations styles them. prevDate must be set before loadTimes. The clock
   * thread starts only after the schedules exist.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;

    // These settings are used only to choose the layout. applyConfigurations later replaces config
    // with the mosque data's "setting" object.
    config = AppHelper.loadSettings(this, savedInstanceState);
    resolutions = new HashMap<>();
    resolutions.put(1, R.layout.activity_main);
    resolutions.put(2, R.layout.activity_main_2);
    int layout = config.optInt("layout");
    // Only layouts 1 and 2 have an entry here.
    resolutionId = resolutions.get(layout);
    setContentView(resolutionId);
    chromeShown = true;

    fullscreenContent = findViewById(R.id.fullscreen_content);
    adzanContent = (ViewGroup) findViewById(R.id.adzan_content);
    waktuContent = (ViewGroup) findViewById(R.id.waktu_content);
    iqomahContent = findViewById(R.id.iqomah_content);
    mosqueContent = findViewById(R.id.mosque_content);

    // Requests a full-screen window before the delayed immersive flags are applied.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    if (resolutionId != R.layout.activity_main) {
      mosqueContent.setVisibility(View.GONE);
    }

    adzanContent.setVisibility(View.GONE);

    dayText = (TextView) findViewById(R.id.tv_day);
    dateText = (TextView) findViewById(R.id.tv_date);
    secondText = (TextView) findViewById(R.id.tv_second);
    hijriDayText = (TextView) findViewById(R.id.tv_day_hijri);
    hijriDateText = (TextView) findViewById(R.id.tv_date_hijri);

    imsakClock = (TextView) findViewById(R.id.imsak);
    subuhClock = (TextView) findViewById((R.id.subuh));
    terbitClock = (TextView) findViewById(R.id.terbit);
    dzuhurClock = (TextView) findViewById(R.id.dzuhur);
    asharClock = (TextView) findViewById(R.id.ashar);
    maghribClock = (TextView) findViewById((R.id.maghrib));
    isyaClock = (TextView) findViewById(R.id.isya);

    imsakLabel = (TextView) findViewById(R.id.imsak_text);
    subuhLabel = (TextView) findViewById((R.id.subuh_text));
    terbitLabel = (TextView) findViewById(R.id.terbit_text);
    dzuhurLabel = (TextView) findViewById(R.id.dzuhur_text);
    asharLabel = (TextView) findViewById(R.id.ashar_text);
    maghribLabel = (TextView) findViewById((R.id.maghrib_text));
    isyaLabel = (TextView) findViewById(R.id.isya_text);

    waktuText = (TextView) findViewById(R.id.waktu_text);
    iqomahText = (TextView) findViewById(R.id.iqomah_text);

    tickerView = (WebView) findViewById(R.id.ticker);
    mosqueNameText = (TextView) findViewById(R.id.mosque_name);
    mosqueAddressText = (TextView) findViewById(R.id.mosque_address);
    slideText = (TextView) findViewById(R.id.slide_text);

    webButton = (Button) findViewById(R.id.button);
    // Giving the button focus lets it be activated without touching the screen.
    webButton.setFocusable(true);
    webButton.setFocusableInTouchMode(true);
    webButton.requestFocus();
    // Turns the hotspot on if needed and opens a browser at a local page on port 8080.
    webButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        keepHotspotOn();
        Uri uri = Uri.parse("http://localhost:8080");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browserIntent);
      }
    });


    // Maps each prayer id to its display name. The sunrise id gets none.
    prayerNames = new HashMap<>();
    prayerNames.put(imsak, getResources().getString(R.string.imsak));
    prayerNames.put(subuh, getResources().getString(R.string.subuh));
    prayerNames.put(dzuhur, getResources().getString(R.string.dzuhur));
    prayerNames.put(ashar, getResources().getString(R.string.ashar));
    prayerNames.put(maghrib, getResources().getString(R.string.maghrib));
    prayerNames.put(isha, getResources().getString(R.string.isya));

    // Keys follow Joda's weekday numbering, with Monday as 1 and Sunday as 7.
    hariHijriah = new HashMap<>();
    hariHijriah.put(1, getResources().getString(R.string.seninH));
    hariHijriah.put(2, getResources().getString(R.string.selasaH));
    hariHijriah.put(3, getResources().getString(R.string.rabuH));
    hariHijriah.put(4, getResources().getString(R.string.kamisH));
    hariHijriah.put(5, getResources().getString(R.string.jumatH));
    hariHijriah.put(6, getResources().getString(R.string.sabtuH));
    hariHijriah.put(7, getResources().getString(R.string.mingguH));

    // Keys are Hijri month numbers from 1 to 12.
    bulanHijriah = new HashMap<>();
    bulanHijriah.put(1, getResources().getString(R.string.muharram));
    bulanHijriah.put(2, getResources().getString(R.string.safar));
    bulanHijriah.put(3, getResources().getString(R.string.rabiul_awal));
    bulanHijriah.put(4, getResources().getString(R.string.rabiul_akhir));
    bulanHijriah.put(5, getResources().getString(R.string.jumadil_awal));
    bulanHijriah.put(6, getResources().getString(R.string.jumadil_akhir));
    bulanHijriah.put(7, getResources().getString(R.string.rajab));
    bulanHijriah.put(8, getResources().getString(R.string.syaban));
    bulanHijriah.put(9, getResources().getString(R.string.ramadhan));
    bulanHijriah.put(10, getResources().getString(R.string.syawal));
    bulanHijriah.put(11, getResources().getString(R.string.dzulkaidah));
    bulanHijriah.put(12, getResources().getString(R.string.dzulhijjah));

    // The slider loops and hides its counter. On each page change, the caption of the selected
    // photo is shown, or the caption text is hidden when the caption is empty.
    slider = (PhotoView) findViewById(R.id.slider);
    slider.hideCountBox();
    slider.setCycling(true);
    slider.setOnPageChange(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Uses the adapter's Photo for that position. Its title comes from the "title" set in
        // applyConfigurations.
        Photo photo = (Photo) slider.getAdapter().getItem(position);
        String title = photo.getTitle();
        if (title.equals("")) {
          slideText.setVisibility(View.GONE);
        } else {
          slideText.setVisibility(View.VISIBLE);
          slideText.setText(title);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    // Today's date is stored first, so the first loadTimes computes today and the first minute
    // tick does not count as a date change.
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    prevDate = dateFormat.format(cal.getTime());
    JSONObject json = MosqueData.loadData(this);
    // Must run before loadTimes, because it installs the config and audio index that loadTimes and
    // createTahrimSchedule read.
    applyConfigurations(json);
    loadTimes();
    keepHotspotOn();

    // Starts the one-second ticker that drives updateClock.
    ClockCounter counter = new ClockCounter();
    clockThread = new Thread(counter);
    clockThread.start();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Hides the chrome 100 ms after creation.
    scheduleHide(100);
  }

  @Override
  protected void onDestroy() {
    // The clock and iqomah threads end with the activity, so none ticks on into a closed screen.
    clockThread.interrupt();
    if (iqomahThread != null) {
      iqomahThread.interrupt();
    }
    super.onDestroy();
  }

  /**
   * Posts updateClock once per second until clockThread is interrupted. Other exceptions are
   * logged and the loop goes on.
   */
  class ClockCounter implements Runnable {
    @Override
    public void run() {
      while (!clockThread.isInterrupted()) {
        try {
          updateClock();
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // An interrupt during sleep clears the flag before the exception is thrown. Setting it
          // again lets the loop condition see it and exit.
          clockThread.interrupt();
        } catch (Exception e) {
          Log.e("log_tag", "Error is " + e.toString());
        }
      }
    }
  }

  /**
   * Posts an iqomah tick once per second until iqomahThread is interrupted, either by the
   * countdown ending or by onDestroy.
   */
  class IqomahCounter implements Runnable {
    @Override
    public void run() {
      while (!iqomahThread.isInterrupted()) {
        try {
          iqomahUpdate();
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // Sets the interrupt flag again, which sleep cleared, so the while condition ends the
          // loop.
          iqomahThread.interrupt();
        } catch (Exception e) {
          Log.e("log_tag", "Error is " + e.toString());
        }
      }
    }
  }
}
