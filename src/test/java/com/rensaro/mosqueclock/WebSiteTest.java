package com.rensaro.mosqueclock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.rensaro.nui.util.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The admin site over HTTP on localhost:8080, as MyService starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebSiteTest {
    /**
     * Marks the login page: the site answers with this form whenever a request has no valid
     * session.
     */
    private static final String LOGIN_FORM = "name=\"password\"";
    /**
     * The link to the user list, which these tests expect only on an administrator's pages.
     */
    private static final String ADMIN_MENU = "href=\"/user\"";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MyService> service;
    /**
     * The session cookie as "name=value". Setting it to null makes the next request anonymous,
     * which is how a test switches to another user.
     */
    private String cookie;
    /**
     * The connection of the most recent bytes call, kept so tests can check its status code,
     * content type and Set-Cookie header.
     */
    private HttpURLConnection last;

    @Before
    public void start() throws Exception {
        TestData.install(app);
        // This check must run before the service is created, and stop destroys the service before
        // the next test's check runs.
        new ServerSocket(8080).close(); // the port is free: the pages below are this test's
        // Only onCreate is driven, and that is enough for the site to answer requests.
        service = Robolectric.buildService(MyService.class).create();
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        TestData.closeMain();
    }

    @Test
    public void loginAndLogout() throws Exception {
        assertTrue(get("/").contains(LOGIN_FORM));
        // A wrong password leaves no session, so the dashboard below still answers with the login
        // form.
        assertTrue(login("admin", "wrong").contains("Login gagal"));
        assertTrue(get("/dashboard").contains(LOGIN_FORM));

        String page = login("admin", "admin123");
        assertTrue(cookie.startsWith("__SESSION_ID__="));
        assertTrue(page.contains("<script>window.location = \"/dashboard\";</script>"));
        page = get("/dashboard");
        assertTrue(page.contains("name=\"ticker\"") && page.contains(ADMIN_MENU));

        assertTrue(get("/logout").contains("window.location = \"/login\";"));
        // bytes ignores a cookie containing "-delete-", so cookie still holds the old session id
        // after logout.
        assertTrue(last.getHeaderField("Set-Cookie").startsWith("__SESSION_ID__=-delete-"));
        // The old session id is still being sent here, so getting the login form proves the server
        // itself has forgotten that session.
        assertTrue(get("/dashboard").contains(LOGIN_FORM));
    }

    /** An administrator, a user and a visitor without a login, each asking at the same time. */
    @Test
    public void clientsAtTheSameTimeEachGetTheirOwnPage() throws Exception {
        login("admin", "admin123");
        // Creates a level-1 user, who should see the dashboard but not the admin menu.
        post("/add_user", "username", "siti", "password", "s1", "fullname", "Siti", "level", "1");
        String admin = cookie;
        // Clearing the cookie makes the next login start a new session instead of reusing the
        // administrator's.
        cookie = null;
        login("siti", "s1");
        // Each row pairs a session cookie, or null for a visitor without a login, with the marker
        // that client's dashboard must show.
        String[][] clients = {{admin, ADMIN_MENU}, {cookie, "name=\"ticker\""}, {null, LOGIN_FORM}};
        ExecutorService pool = Executors.newFixedThreadPool(clients.length);
        List<Future<Integer>> wrong = new ArrayList<>();
        for (String[] client : clients) {
            // The tasks call the static page method, not bytes, so the threads never share the
            // test's cookie or last fields.
            wrong.add(pool.submit(() -> {
                int count = 0;
                for (int i = 0; i < 100; i++) {
                    String page = page(client[0], "/dashboard");
                    // A page counts as wrong unless it has its marker and shows the admin menu
                    // exactly when the marker is the admin menu. For example, a user's page that
                    // contains ADMIN_MENU adds 1.
                    count += page.contains(client[1]) && page.contains(ADMIN_MENU) == client[1].equals(ADMIN_MENU) ? 0 : 1;
                }
                return count;
            }));
        }
        for (Future<Integer> count : wrong) {
            // get() rethrows a task's exception wrapped in an ExecutionException, so a failed
            // request also fails the test.
            assertEquals(0, (int) count.get());
        }
        pool.shutdown();
    }

    @Test
    public void dashboardSavesTickerAndSetsDateThroughSu() throws Exception {
        // The file where the test environment's su appends the commands it receives. The path
        // comes from SU_LOG, or defaults to /tmp/su.log.
        File log = new File(System.getenv().getOrDefault("SU_LOG", "/tmp/su.log"));
        login("admin", "admin123");
        get("/dashboard");
        // Only the bytes appended after this length are compared, so earlier runs' entries do not
        // matter.
        long before = log.length();
        // Hour 4 and minute 5 on 2030-02-03 become 20300203.040500: hour and minute are padded to
        // two digits and the seconds are 00.
        String page = post("/dashboard", "ticker", "Jumat{3}berkah", "date", "2030-02-03", "time_hour", "4", "time_minute", "5");
        // The braces in the ticker are stored and shown as typed.
        assertTrue(page.contains(">Jumat{3}berkah</textarea>") && page.contains("Berhasil"));
        assertEquals("Jumat{3}berkah", setting().getString("ticker"));
        String written = new String(Files.readAllBytes(log.toPath()), UTF_8).substring((int) before);
        assertEquals("date -s 20300203.040500\nexit\n", written);

        // the same date and time again: su is not asked
        long after = log.length();
        // "04" and "05" give the same time as 4 and 5, so the log length must stay unchanged.
        post("/dashboard", "ticker", "x", "date", "2030-02-03", "time_hour", "04", "time_minute", "05");
        assertEquals(after, log.length());
    }

    @Test
    public void slidesAddEditDelete() throws Exception {
        // The bundled slide image serves as the upload payload, so the stored copy can be compared
        // byte for byte.
        byte[] png = asset("images/slide/slide1.png");
        login("admin", "admin123");
        assertTrue(upload("/add_slide", "image", "new.png", png, "caption", "<b>Kajian</b>", "duration", "12", "publish", "1")
                .contains("Berhasil menambahkan slide"));
        assertArrayEquals(png, Files.readAllBytes(data("images/slide/new.png").toPath()));
        JSONObject slide = find("slides", "image", "images/slide/new.png");
        assertEquals("<b>Kajian</b>|12|1", slide.getString("caption") + "|" + slide.getString("duration") + "|" + slide.getString("publish"));
        String list = get("/slide");
        // The list shows the caption escaped, so the HTML in it is displayed as text rather than
        // rendered.
        assertTrue(list.contains("<img src=\"images/slide/new.png\"") && list.contains("<td>&lt;b&gt;Kajian&lt;/b&gt;</td>"));

        String edit = "/edit_slide?id=" + slide.getString("id");
        // An empty filename with no bytes is what a browser sends for an empty file input, and the
        // edit keeps the old image.
        upload(edit, "image", "", new byte[0], "caption", "Kajian Ahad", "duration", "12", "publish", "0");
        slide = find("slides", "id", slide.getString("id"));
        assertEquals("Kajian Ahad|images/slide/new.png", slide.getString("caption") + "|" + slide.getString("image"));
        // A new file replaces the slide's image path, and the reply is the edit form filled with
        // the new values.
        assertTrue(upload(edit, "image", "other.png", png, "caption", "Baru", "duration", "5", "publish", "1")
                .contains("value=\"Baru\""));
        assertEquals("images/slide/other.png", find("slides", "id", slide.getString("id")).getString("image"));
        assertTrue(data("images/slide/other.png").exists());

        assertTrue(get("/delete_slide?id=" + slide.getString("id")).contains("window.location = \"/slide\";"));
        assertFalse(TestData.data(app).getJSONArray("slides").toString().contains("other.png"));
        assertFalse(get("/slide").contains("Baru"));

        // an image name leaving the slide folder is refused
        int count = TestData.data(app).getJSONArray("slides").length();
        // ".." as a filename is refused, and the slide count shows that nothing was added.
        assertFalse(upload("/add_slide", "image", "..", png, "caption", "x", "duration", "1", "publish", "1").contains("Berhasil"));
        assertEquals(count, TestData.data(app).getJSONArray("slides").length());
    }

    @Test
    public void fontSettingAndAlarmAreSavedAndShown() throws Exception {
        login("admin", "admin123");
        // saveSetting posts the whole setting object. The font page marks the chosen color option
        // with "selected" and no space before it.
        String page = saveSetting("/font", "mosque_name_size", "55", "ticker_color", "2196F3");
        assertTrue(page.contains("value=\"55\"") && page.contains("<option value=\"2196F3\"selected>"));
        // The page marks value 2 as selected in two selects, one labelled Hanafi and one labelled
        // Kustom, matching juristic 2 and layout 2.
        page = saveSetting("/setting", "name", "Masjid Baru", "juristic", "2", "layout", "2", "hijri_correction", "-1");
        assertTrue(page.contains("value=\"Masjid Baru\"") && page.contains("value=\"2\" selected>Hanafi")
                && page.contains("value=\"2\" selected>Kustom") && page.contains("value=\"-1\""));
        // The alarm select lists the audio entries from the data, with the one whose value is 3
        // selected.
        page = saveSetting("/alarm", "alarm_adzan", "3", "jeda_iqomah_isya", "15");
        assertTrue(page.contains("name=\"alarm_adzan\" class=\"form-control\"><option value=\"\">Pilih Audio</option>"
                + "<option value=\"1\">Adzan</option><option value=\"2\">Iqomah</option><option value=\"3\"selected>")
                && page.contains("value=\"15\""));

        JSONObject setting = setting();
        // All the saved values are read back from data.json in one string, so a mismatch shows
        // every value at once.
        assertEquals("55 2196F3 Masjid Baru 2 2 -1 3 15", setting.getString("mosque_name_size") + " "
                + setting.getString("ticker_color") + " " + setting.getString("name") + " " + setting.getString("juristic")
                + " " + setting.getString("layout") + " " + setting.getString("hijri_correction") + " "
                + setting.getString("alarm_adzan") + " " + setting.getString("jeda_iqomah_isya"));

        // MainActivity opened afterwards uses them
        TextView name = TestData.openMain(app).findViewById(R.id.mosque_name);
        // A MainActivity opened after saving must show the new name and a text size of 55.
        assertEquals("Masjid Baru 55.0", name.getText() + " " + name.getTextSize());
    }

    @Test
    public void usersAndAdminMenu() throws Exception {
        login("admin", "admin123");
        assertTrue(post("/add_user", "username", "budi", "password", "rahasia", "fullname", "Budi", "level", "1")
                .contains("Berhasil menambahkan pengguna"));
        String id = find("users", "username", "budi").getString("id");
        String list = get("/user");
        // The user list must not contain the password.
        assertTrue(list.contains("<td>budi</td>") && !list.contains("rahasia"));
        // The form shows the quotes escaped as &quot;, while data.json keeps them raw, as the next
        // assertion shows.
        assertTrue(post("/edit_user?id=" + id, "username", "budi", "password", "rahasia", "fullname", "Budi \"S\"", "level", "1")
                .contains("value=\"Budi &quot;S&quot;\""));
        assertEquals("Budi \"S\"", find("users", "id", id).getString("fullname"));

        cookie = null;
        assertTrue(login("budi", "rahasia").contains("window.location = \"/dashboard\";"));
        String page = get("/dashboard");
        // A level-1 user gets the dashboard but not the admin menu.
        assertTrue(page.contains("name=\"ticker\"") && !page.contains(ADMIN_MENU));

        cookie = null;
        login("admin", "admin123");
        get("/delete_user?id=" + id);
        assertFalse(TestData.data(app).getJSONArray("users").toString().contains("budi"));
        cookie = null;
        // Once the user is deleted, the same credentials fail to log in.
        assertTrue(login("budi", "rahasia").contains("Login gagal"));
    }

    @Test
    public void audioUploadListDelete() throws Exception {
        byte[] mp3 = asset("audios/adzan.mp3");
        login("admin", "admin123");
        assertTrue(upload("/add_audio", "audio", "murottal.mp3", mp3, "title", "Murottal").contains("Berhasil menambahkan audio"));
        assertArrayEquals(mp3, Files.readAllBytes(data("audios/murottal.mp3").toPath()));
        String id = find("audios", "audio", "audios/murottal.mp3").getString("id");
        // The audio list renders each entry as an audio element with an mpeg source, followed by a
        // title cell.
        assertTrue(get("/audio").contains("><source src=\"audios/murottal.mp3\" type=\"audio/mpeg\"></audio></td>    <td>Murottal</td>"));

        get("/delete_audio?id=" + id);
        assertFalse(get("/audio").contains("Murottal"));

        int count = TestData.data(app).getJSONArray("audios").length();
        // ".." as a filename is refused, and the audio count stays the same.
        assertFalse(upload("/add_audio", "audio", "..", mp3, "title", "x").contains("Berhasil"));
        assertEquals(count, TestData.data(app).getJSONArray("audios").length());
    }

    @Test
    public void hotspotPageShowsStateAndSwitches() throws Exception {
        // The hotspot manager must be installed before the site is asked, so that it is the one
        // the site reads and switches.
        WifiManager wifi = TestData.installHotspot(app);
        wifi.setWifiEnabled(false);
        login("admin", "admin123");
        assertTrue(get("/hotspot").contains("Hotspot: <b>Tidak aktif</b>"));
        // A POST with no fields sends an empty form body, and each such POST toggles the hotspot.
        String page = post("/hotspot");
        assertTrue(page.contains("Berhasil mengubah hotspot") && page.contains("Hotspot: <b>Aktif</b>"));
        assertTrue(wifi.isWifiEnabled());
        // toggleHotspot toggles: a second switch turns it off again
        assertTrue(post("/hotspot").contains("Hotspot: <b>Tidak aktif</b>"));
    }

    @Test
    public void restartOpensTheLauncher() throws Exception {
        login("admin", "admin123");
        for (String path : new String[] {"/restart", "/restart_time"}) {
            get(path);
            // getNextStartedActivity removes the intent it returns, so each pass checks the launch
            // caused by its own request.
            assertEquals(SplashscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void filesAreServedFromAssetsAndDataFolderOnly() throws Exception {
        // CSS comes from the app's assets and is sent with a text/css content type.
        assertEquals(new String(asset("css/style.css"), UTF_8), get("/css/style.css"));
        assertEquals("text/css", last.getContentType());
        // Images and audio come from the data folder, with the content type matching the file
        // extension.
        assertArrayEquals(Files.readAllBytes(data("images/slide/slide2.png").toPath()), bytes("GET", "/images/slide/slide2.png", null, null));
        assertEquals("image/png", last.getContentType());
        assertArrayEquals(Files.readAllBytes(data("audios/adzan.mp3").toPath()), bytes("GET", "/audios/adzan.mp3", null, null));
        assertEquals("audio/mpeg", last.getContentType());

        // the same names one folder above the data folder are not served
        AppHelper.writeFile("secret", AppHelper.getStoragePath(app, "secret.png"));
        AppHelper.writeFile("secret", AppHelper.getStoragePath(app, "secret.mp3"));
        // %2e%2e is a percent-encoded "..", so the dots reach the server as written. The third
        // path names a location outside the data folder directly.
        for (String path : new String[] {"/images/slide/%2e%2e/%2e%2e/%2e%2e/secret.png", "/audios/%2e%2e/%2e%2e/secret.mp3",
                "/mnt/sdcard/%2e%2e/etc/passwd"}) {
            // bytes returns no bytes for any status other than 200, and the status must be exactly
            // 404.
            assertEquals(path, 0, bytes("GET", path, null, null).length);
            assertEquals(path, 404, last.getResponseCode());
        }
    }

    private JSONObject setting() throws Exception {
        return TestData.data(app).getJSONObject("setting");
    }

    /**
     * Returns the first item whose key, as a string, equals value. optString gives "" for a
     * missing key, so such an item never matches a non-empty value.
     */
    private JSONObject find(String list, String key, String value) throws Exception {
        JSONArray items = TestData.data(app).getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) {
                return items.getJSONObject(i);
            }
        }
        // Thrown as an AssertionError so that a missing entry fails the test with the list name,
        // key and value.
        throw new AssertionError(list + " has no " + key + "=" + value);
    }

    private File data(String path) {
        return AppHelper.getFile(app, "mosqueClock/" + path);
    }

    private byte[] asset(String name) throws IOException {
        return read(app.getAssets().open(name));
    }

    private String login(String username, String password) throws IOException {
        return post("/login", "username", username, "password", password);
    }

    /** Posts the whole setting of data.json with some values changed, as the form does. */
    private String saveSetting(String path, String... changes) throws Exception {
        // changes are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // changes[i + 1].
        JSONObject setting = setting();
        for (int i = 0; i < changes.length; i += 2) {
            setting.put(changes[i], changes[i + 1]);
        }
        // Two slots per key. For example, 40 keys give 80 fields, all posted, because the form
        // sends every field.
        String[] fields = new String[setting.length() * 2];
        Iterator<String> keys = setting.keys();
        for (int i = 0; keys.hasNext(); i += 2) {
            fields[i] = keys.next();
            fields[i + 1] = setting.getString(fields[i]);
        }
        return post(path, fields);
    }

    private String get(String path) throws IOException {
        return new String(bytes("GET", path, null, null), UTF_8);
    }

    private String post(String path, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Only values are URL-encoded, so "Masjid Baru" is sent as "Masjid+Baru". Names must
            // already be safe for a URL.
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return new String(bytes("POST", path, "application/x-www-form-urlencoded", body.toString().getBytes(UTF_8)), UTF_8);
    }

    /**
     * The text fields come first, and the file part comes last, before the closing boundary.
     */
    private String upload(String path, String fileField, String fileName, byte[] file, String... fields) throws IOException {
        String boundary = "----WebSiteTestBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
        return new String(bytes("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray()), UTF_8);
    }

    /** One HTTP exchange, keeping the session cookie as a browser does; an error gives no bytes. */
    private byte[] bytes(String method, String path, String type, byte[] body) throws IOException {
        // A new connection for every request. "Connection: close" keeps connections from staying
        // open between requests.
        last = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        last.setRequestMethod(method);
        last.setRequestProperty("Connection", "close");
        if (cookie != null) {
            last.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            last.setDoOutput(true);
            last.setRequestProperty("Content-Type", type);
            // The body is written before any header is read, because reading the Set-Cookie header
            // below sends the request.
            last.getOutputStream().write(body);
        }
        String set = last.getHeaderField("Set-Cookie");
        if (set != null && !set.contains("-delete-")) {
            // Only the name=value part before the first ';' is kept, which is what a browser sends
            // back.
            cookie = set.split(";")[0];
        }
        // The status is checked first because getInputStream throws an exception for an error
        // status.
        return last.getResponseCode() == 200 ? read(last.getInputStream()) : new byte[0];
    }

    /** One GET with the given session cookie, or none. */
    private static String page(String cookie, String path) throws IOException {
        // Creates a local connection, so concurrent callers share no fields. An error status makes
        // getInputStream throw, which fails the caller's task.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestProperty("Connection", "close");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return new String(read(connection.getInputStream()), UTF_8);
    }

    /**
     * Reads the stream to its end in 8 KB chunks, then closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
