/*
 * Exercises MainActivity's screen against a moved clock. It covers prayer times with offsets and
 * juristic choice, Gregorian and Hijri dates, the ticker, the adzan, iqomah and tahrim audio, the
 * hotspot check, the settings screen and its file picker, and recomputing at a new day. clock
 * shifts the JVM's default zone so the real time reads as a chosen instant. open sets that clock
 * and records today before TestData.openMain builds the screen, and tick moves the clock to a
 * minute of today and runs one updateClock. Media players are captured as they are created so
 * playing can list what sounds, and tearDown restores the zone and locale the tests change.
 */
package com.rensaro.mosqueclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.rensaro.mosqueclock.network.Hotspot;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.IslamicChronology;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * MainActivity opened as the splash opens it. The device clock is the real time seen through a
 * default time zone whose offset the test sets; MainActivity takes the zone's offset for the times,
 * so it is opened at about UTC+7 (or UTC-17, the same hour a day earlier).
 * Its clock thread's tick, updateClock (and the iqomah counter's, iqomahUpdate), is called by the
 * test on the main thread, where it runs at once; the threads' own posts are never run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Monday first, so DayOfWeek.getValue() - 1 indexes it.
     */
    private static final String[] DAYS = {"Senin", "Selasa", "Rabu", "Kamis", "Jum'at", "Sabtu", "Minggu"};
    /**
     * Indexed by getMonthValue() - 1.
     */
    private static final String[] MONTHS = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
    /**
     * Aligned with the offset keys in timesFollowOffsetsImsakAndJuristic; index 4, sunset, has no
     * view of its own and holds 0, and the loop there skips it.
     */
    private static final int[] CLOCKS = {R.id.subuh, R.id.terbit, R.id.dzuhur, R.id.ashar, 0, R.id.maghrib, R.id.isya};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default zone and locale as they were before the test, put back in tearDown since clock and
     * the Arabic case change them JVM-wide.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by open and used by tick, so ticks stay on the date the screen was opened for.
     */
    private LocalDate today;

    @Before
    public void setUp() throws Exception {
        TestData.install(app);
        for (String name : new String[] {"adzan", "iqomah", "tahrim"}) {
            // Each audio lasts 180000 ms, three minutes, so a started sound is still playing when
            // later checks in the same test run.
            ShadowMediaPlayer.addMediaInfo(audio(name), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        TestData.closeMain();
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
        Locale.setDefault(locale);
    }

    private DataSource audio(String name) {
        return DataSource.toDataSource(MosqueData.getDataDir(app) + "/audios/" + name + ".mp3");
    }

    /** The audio files now playing. */
    private List<DataSource> playing() {
        return players.stream().filter(MediaPlayer::isPlaying).map(p -> shadowOf(p).getDataSource())
                .collect(Collectors.toList());
    }

    /** Sets the device clock to read t (and a tenth of a second). */
    private static void clock(LocalDateTime t) {
        // The offset is the target read as UTC minus the real time now, plus 100 ms. With the real
        // time at 03:00:00.000 UTC and t at 10:00:30, it is 25230100 ms, and the zone's name reads
        // GMT+07:00:30.100. The int holds offsets up to about 24 days.
        int offset = (int) (t.toInstant(ZoneOffset.UTC).toEpochMilli() + 100 - System.currentTimeMillis());
        int a = Math.abs(offset);
        TimeZone.setDefault(new SimpleTimeZone(offset, String.format(Locale.US, "GMT%s%02d:%02d:%02d.%03d",
                offset < 0 ? "-" : "+", a / 3600000, a / 60000 % 60, a / 1000 % 60, a % 1000)));
        // Joda keeps its own default zone, so it is set from the new one to make DateTime agree
        // with TimeZone.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    /** Jakarta's time, whole minutes from now, at second 30 (no schedule check). */
    private static LocalDateTime wib(long minutes) {
        // At 10:04:12 in UTC+7, wib(1) is 10:05:30 and wib(-1) is 10:03:30.
        return LocalDateTime.now(ZoneOffset.ofHours(7)).truncatedTo(ChronoUnit.MINUTES).plusMinutes(minutes).plusSeconds(30);
    }

    private MainActivity open() throws Exception {
        return open(wib(1));
    }

    private MainActivity open(LocalDateTime at) throws Exception {
        clock(at);
        today = at.toLocalDate();
        return TestData.openMain(app);
    }

    /** The clock thread's tick with the clock at hh:mm of today, second 0. */
    private void tick(MainActivity activity, String time) {
        // LocalTime.parse of an hh:mm string has second 0, and clock adds the tenth of a second.
        clock(today.atTime(LocalTime.parse(time)));
        activity.updateClock();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int color(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private static int shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String plus(String time, int minutes) {
        // LocalTime wraps at midnight, so 23:59 plus 2 is 00:01; toString drops zero seconds,
        // giving the same hh:mm form the views show.
        return LocalTime.parse(time).plusMinutes(minutes).toString();
    }

    @Test
    public void timesFollowOffsetsImsakAndJuristic() throws Exception {
        MainActivity plain = open();
        String[] keys = {"fajr", "sunrise", "duhr", "asr", "sunset", "maghrib", "isya"};
        for (int i = 0; i < keys.length; i++) {
            // Offsets of 1 to 7 minutes in key order, so fajr moves 1 and isya 7.
            TestData.set(app, keys[i], i + 1);
        }
        TestData.set(app, "juristic", 2);
        MainActivity moved = open();

        // Asr (3) is left out since the juristic change moves it too, and sunset (4) has no view.
        for (int i : new int[] {0, 1, 2, 5, 6}) {
            assertEquals(plus(text(plain, CLOCKS[i]), i + 1), text(moved, CLOCKS[i]));
        }
        // Imsak is 10 minutes before the moved subuh, so it follows the fajr offset.
        assertEquals(plus(text(moved, R.id.subuh), -10), text(moved, R.id.imsak));
        // Syafi'i (1) is the one-shadow Asr; Hanafi's two shadows come 52 to 74 minutes later here
        // through the year, plus the asr offset of 4.
        long later = ChronoUnit.MINUTES.between(LocalTime.parse(text(plain, R.id.ashar)), LocalTime.parse(text(moved, R.id.ashar)));
        // The check allows one minute either side of that range: 55 to 79 minutes in all.
        assertTrue(later + " min", later >= 4 + 51 && later <= 4 + 75);
    }

    @Test
    public void datesShowWithNamesHijriCorrectionAndArabicDigits() throws Exception {
        // 12 hours off UTC, so the local date is never UTC's.
        LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
        // At 05:20 UTC this is 17:20 of the day before; at 15:20 UTC, 03:20 of the day after.
        // Seconds are set to 30 as wib does.
        LocalDateTime at = utc.plusHours(utc.getHour() < 12 ? -12 : 12).truncatedTo(ChronoUnit.MINUTES).plusSeconds(30);
        MainActivity activity = open(at);
        String date = today.getDayOfMonth() + " " + MONTHS[today.getMonthValue() - 1] + " " + today.getYear();
        assertEquals(DAYS[today.getDayOfWeek().getValue() - 1], text(activity, R.id.tv_day));
        assertEquals(date, text(activity, R.id.tv_date));
        // dayNames is keyed by the same 1-based value, unlike DAYS.
        assertEquals(MosqueData.dayNames.get(today.getDayOfWeek().getValue()), text(activity, R.id.tv_day_hijri));
        assertEquals(hijri(today), text(activity, R.id.tv_date_hijri));

        // A correction of -1 moves the Hijri date one day back, checked against hijri of the day
        // before below.
        TestData.set(app, "hijri_correction", -1);
        Locale.setDefault(new Locale("ar"));
        activity = open(at);
        assertEquals(arabic(date), text(activity, R.id.tv_date));
        assertEquals(arabic(hijri(today.minusDays(1))), text(activity, R.id.tv_date_hijri));
        // Prayer times also take the locale's digits: two Arabic-Indic digits, a colon, two more.
        assertTrue(text(activity, R.id.subuh).matches("[٠-٩]{2}:[٠-٩]{2}"));
    }

    private static String hijri(LocalDate date) {
        // Built at noon UTC in the ISO calendar; withChronology keeps the instant and reads it in
        // the Islamic calendar, so the date maps to the Hijri day holding its noon.
        DateTime h = new DateTime(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 12, 0,
                ISOChronology.getInstanceUTC()).withChronology(IslamicChronology.getInstanceUTC());
        // monthNames is keyed by the 1-based Islamic month.
        return h.getDayOfMonth() + " " + MosqueData.monthNames.get(h.getMonthOfYear()) + " " + h.getYear() + " H";
    }

    private static String arabic(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // ASCII digits map to the Arabic-Indic digit at the same distance from '٠'; other
            // characters pass unchanged.
            out.append(Character.isDigit(c) ? (char) ('٠' + c - '0') : c);
        }
        return out.toString();
    }

    @Test
    public void tickerTurnsBracesIntoEmSpacesAndHidesWhenEmpty() throws Exception {
        // Braces holding a number become that many em spaces: A{3}B gives A, three &emsp;, then B.
        TestData.set(app, "ticker", "A{3}B");
        WebView ticker = open().findViewById(R.id.ticker);
        // Looks at the last HTML the WebView loaded; the converted text must end right at the
        // closing marquee tag.
        assertTrue(shadowOf(ticker).getLastLoadData().data.contains(">A&emsp;&emsp;&emsp;B</marquee>"));
        assertEquals(View.VISIBLE, ticker.getVisibility());

        TestData.set(app, "ticker", "");
        assertEquals(View.GONE, open().findViewById(R.id.ticker).getVisibility());
    }

    /** Layout 2, whose mosque block shows only during the adzan. */
    @Test
    public void adzanAtThePrayerMinuteThenIqomahCountdownThenScheduleAgain() throws Exception {
        TestData.set(app, "layout", 2);
        // Two minutes between adzan and iqomah for dzuhur, so the countdown starts at 120 seconds.
        TestData.set(app, "jeda_iqomah_dzuhur", 2);
        MainActivity activity = open();
        assertEquals(View.GONE, shown(activity, R.id.mosque_content));
        String dzuhur = text(activity, R.id.dzuhur);

        // A minute before the prayer nothing sounds yet.
        tick(activity, plus(dzuhur, -1));
        assertEquals(List.of(), playing());
        tick(activity, dzuhur);
        assertEquals(List.of(audio("adzan")), playing());
        // The active prayer's time and label take this color while the other times stay white.
        int active = Color.parseColor("#f44336");
        assertEquals(active, color(activity, R.id.dzuhur));
        assertEquals(active, color(activity, R.id.dzuhur_text));
        assertEquals(Color.WHITE, color(activity, R.id.ashar));
        assertEquals("Dzuhur", text(activity, R.id.waktu_text));
        assertEquals(View.GONE, shown(activity, R.id.waktu_content));
        assertEquals(View.VISIBLE, shown(activity, R.id.adzan_content));
        assertEquals(View.VISIBLE, shown(activity, R.id.mosque_content));
        assertEquals(View.VISIBLE, shown(activity, R.id.iqomah_content));

        // Minutes only, then both; strings.xml's plural suffix is empty in Indonesian.
        assertEquals("2 menit", text(activity, R.id.iqomah_text));
        // Each call is one second: 120 s becomes 119 s, shown as 1 minute 59 seconds.
        activity.iqomahUpdate();
        assertEquals("1 menit, 59 detik", text(activity, R.id.iqomah_text));
        // 119 more calls bring the count to 0 s, which still shows; the next call, the 121st,
        // plays iqomah and hides the countdown.
        for (int i = 0; i < 119; i++) {
            activity.iqomahUpdate();
        }
        assertEquals("0 detik", text(activity, R.id.iqomah_text));
        assertEquals(View.VISIBLE, shown(activity, R.id.iqomah_content));
        activity.iqomahUpdate();
        // The adzan, three minutes long, has not ended yet, so both are listed.
        assertEquals(List.of(audio("adzan"), audio("iqomah")), playing());
        assertEquals(View.GONE, shown(activity, R.id.iqomah_content));

        // The adzan panel stays up through minute 11 after the prayer and gives way to the
        // schedule at minute 12.
        tick(activity, plus(dzuhur, 11));
        assertEquals(View.VISIBLE, shown(activity, R.id.adzan_content));
        tick(activity, plus(dzuhur, 12));
        assertEquals(View.VISIBLE, shown(activity, R.id.waktu_content));
        assertEquals(View.GONE, shown(activity, R.id.adzan_content));
        assertEquals(View.GONE, shown(activity, R.id.mosque_content));
    }

    @Test
    public void emptyIqomahAlarmStartsNoCountdown() throws Exception {
        TestData.set(app, "alarm_iqomah", "");
        MainActivity activity = open();
        // Ticks at asr time, whose adzan still plays without the iqomah alarm.
        tick(activity, text(activity, R.id.ashar));
        assertEquals(List.of(audio("adzan")), playing());
        assertEquals(View.GONE, shown(activity, R.id.iqomah_content));
        activity.iqomahUpdate();
        assertEquals("", text(activity, R.id.iqomah_text));
        // Only the adzan's player was ever created, so no iqomah player was made.
        assertEquals(1, players.size());
    }

    @Test
    public void tahrimPlaysItsWholeMinutesPlusOneBeforeItsPrayer() throws Exception {
        // data.json: tahrim_subuh is audio 3, tahrim.mp3; 3 min 5 s long counts as 3 minutes.
        ShadowMediaMetadataRetriever.addMetadata(audio("tahrim"), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        MainActivity activity = open();
        String subuh = text(activity, R.id.subuh);
        // 185000 ms counts as 3 whole minutes, so tahrim starts 3 + 1 = 4 minutes before subuh; 5
        // minutes before, nothing plays.
        tick(activity, plus(subuh, -5));
        assertEquals(List.of(), playing());
        tick(activity, plus(subuh, -4));
        assertEquals(List.of(audio("tahrim")), playing());
    }

    @Test
    public void eachMinuteSwitchesTheHotspotOnWhenOff() throws Exception {
        WifiManager wifi = TestData.installHotspot(app);
        MainActivity activity = open();
        assertTrue(Hotspot.isHotspotEnabled(app));
        // switched off on the device: hotspot and Wi-Fi
        Hotspot.toggleHotspot(app);
        wifi.setWifiEnabled(false);
        // Second 30 of a minute, as wib gives, leaves both off; only the whole-minute tick below
        // turns them on.
        clock(wib(1));
        activity.updateClock();
        assertFalse(Hotspot.isHotspotEnabled(app) || wifi.isWifiEnabled());
        tick(activity, "10:01");
        assertTrue(Hotspot.isHotspotEnabled(app) && wifi.isWifiEnabled());
        // A next minute with the hotspot already on keeps it on.
        tick(activity, "10:02");
        assertTrue(Hotspot.isHotspotEnabled(app));
    }

    @Test
    public void settingsButtonOpensSettingActivityOnLocalhost() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Resolved through the package manager since the intent need not name its class.
        assertEquals(SettingActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals("http://localhost:8080", shadowOf((WebView) setting.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** What the WebView does when a file field of the admin site is tapped. */
    @Test
    public void settingsFileFieldOpensThePickerAndHandsOnThePick() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        WebView webView = setting.findViewById(R.id.webView);
        // The intent the stub's createIntent gives back, so the test can match it with the one
        // started for a result.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return picker; }
        };
        List<Uri[]> picks = new ArrayList<>();
        Uri image = Uri.parse("content://media/external/images/media/7");

        // true means the chooser is taken over; the pick, or null, later reaches the callback,
        // here picks::add.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picks::add, params));
        ShadowActivity.IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(picker, started.intent);
        // Request code 1; receiveResult below matches the result to this start by the picker
        // intent.
        assertEquals(1, started.requestCode);
        shadowOf(setting).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picks::add, params);
        // A cancel with no data is handed on as null, the second entry in picks.
        shadowOf(setting).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, picks.size());
        assertArrayEquals(new Uri[] {image}, picks.get(0));
        assertNull(picks.get(1));
    }

    @Test
    public void closingTheScreenEndsItsClockThread() throws Exception {
        clock(wib(1));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, TestData.mainIntent(app)).setup();
        // The thread is a private field, read by reflection before destroy so the test still holds
        // it afterwards.
        Field field = MainActivity.class.getDeclaredField("clockThread");
        field.setAccessible(true);
        Thread clockThread = (Thread) field.get(screen.get());
        screen.destroy();
        // Waits at most 5 s for the thread to finish after destroy.
        clockThread.join(5000);
        assertFalse(clockThread.isAlive());
    }

    @Test
    public void newDayComputesTimesAndDatesAgain() throws Exception {
        // Opened on the day before, a minute before now's minute, so the next tick falls on a new
        // date.
        MainActivity activity = open(wib(-1).minusDays(1));
        String yesterday = text(activity, R.id.tv_date);
        clock(wib(1).withSecond(0));
        activity.updateClock();
        // A screen opened fresh at the same instant gives what every recomputed text should read.
        MainActivity fresh = open(wib(1).withSecond(0));

        assertNotEquals(yesterday, text(activity, R.id.tv_date));
        for (int id : new int[] {R.id.tv_day, R.id.tv_date, R.id.tv_date_hijri, R.id.imsak, R.id.subuh,
                R.id.terbit, R.id.dzuhur, R.id.ashar, R.id.maghrib, R.id.isya}) {
            assertEquals(text(fresh, id), text(activity, id));
        }
    }
}
