/*
 * Builds an HTML page from asset templates by filling '{key}' placeholders from one map of
 * template values. The constructor fills that map with localized labels. Then, for each request,
 * render reloads the saved settings into the map and parses the form body. It sets the admin-menu
 * flag from the session user's level and runs the init hook, then fills the shared parts, the page
 * file and finally index.html. Subclasses override init to read formParams, change dataJson and
 * set messages or a redirect. They call save or saveData to write dataJson back to storage.
 * Request state lives in fields, so one instance renders one request at a time.
 */
package com.rensaro.mosqueclock;

import android.content.Context;

import com.rensaro.mosqueclock.network.SessionData;
import com.rensaro.nui.util.AppHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.ResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class PageTemplate {
    protected Context context;
    protected IHTTPSession request;
    protected String pageFile;
    /**
     * Loaded once at construction. loadSettings reloads dataJson on every render, so defaultData
     * keeps the data as it was when the page was created.
     */
    protected JSONObject defaultData;
    /**
     * Kept across renders: a key set for one request stays unless it is overwritten. That is why
     * the message, redirect and admin_menu keys are reset at the start of each render.
     */
    protected HashMap<String, String> templateValues;
    protected SessionData session;
    protected HashMap<String,String> formParams;
    protected JSONObject dataJson;
    /**
     * Parsed from the session's user string, and only set when a user is present.
     */
    protected JSONObject userJson;

    public PageTemplate(Context context) {
        // Pages that pass no page file get 'blank.html' as their content template.
        this(context,"blank.html");
    }

    public PageTemplate(Context context, String pageFile) {
        this.context = context;
        this.pageFile = pageFile;

        defaultData = MosqueData.loadData(context);

        templateValues = new HashMap<String, String>();
        // Names the outer template asset that render fills last; changing this value changes the
        // layout used.
        templateValues.put("index","index.html");
        templateValues.put("admin_menu","");//show / hidden admin menu

        templateValues.put("alarm",context.getResources().getString(R.string.alarm));
        templateValues.put("prayer_alarm",context.getResources().getString(R.string.prayer_alarm));
        templateValues.put("iqoma_alarm",context.getResources().getString(R.string.iqoma_alarm));
        templateValues.put("font",context.getResources().getString(R.string.font));
        templateValues.put("users_text",context.getResources().getString(R.string.users));
        templateValues.put("setting",context.getResources().getString(R.string.setting));
        templateValues.put("tahreem",context.getResources().getString(R.string.tahreem));
        templateValues.put("iqoma_delay",context.getResources().getString(R.string.iqoma_delay));
        templateValues.put("imsak_text",context.getResources().getString(R.string.imsak));
        templateValues.put("fajr_text",context.getResources().getString(R.string.subuh));
        templateValues.put("zuhr_text",context.getResources().getString(R.string.dzuhur));
        templateValues.put("asr_text",context.getResources().getString(R.string.ashar));
        templateValues.put("maghrib_text",context.getResources().getString(R.string.maghrib));
        templateValues.put("isha_text",context.getResources().getString(R.string.isya));
        templateValues.put("save",context.getResources().getString(R.string.save));
        templateValues.put("add",context.getResources().getString(R.string.add));

        templateValues.put("title",context.getResources().getString(R.string.title));
        templateValues.put("caption",context.getResources().getString(R.string.caption));
        templateValues.put("ticker_note",context.getResources().getString(R.string.ticker_note));

        templateValues.put("date_and_time",context.getResources().getString(R.string.date_and_time));
        templateValues.put("mosque_name_label",context.getResources().getString(R.string.mosque_name_label));
        templateValues.put("mosque_address_label",context.getResources().getString(R.string.mosque_address_label));
        templateValues.put("clock",context.getResources().getString(R.string.clock));
        templateValues.put("day_and_date",context.getResources().getString(R.string.day_and_date));
        templateValues.put("slide_text",context.getResources().getString(R.string.slide_text));
        templateValues.put("prayer_time_clock",context.getResources().getString(R.string.prayer_time_clock));
        templateValues.put("prayer_time_name",context.getResources().getString(R.string.prayer_time_name));
        templateValues.put("active_prayer_time",context.getResources().getString(R.string.active_prayer_time));
        templateValues.put("running_text",context.getResources().getString(R.string.running_text));
        templateValues.put("location",context.getResources().getString(R.string.location));
        templateValues.put("calculation",context.getResources().getString(R.string.calculation));
        templateValues.put("juristic_method",context.getResources().getString(R.string.juristic_method));
        templateValues.put("correction",context.getResources().getString(R.string.correction));
        templateValues.put("fajr_degree_label",context.getResources().getString(R.string.fajr_degree_label));
        templateValues.put("isha_degree_label",context.getResources().getString(R.string.isha_degree_label));
        templateValues.put("imsak_label",context.getResources().getString(R.string.imsak_label));
        templateValues.put("sunrise_text",context.getResources().getString(R.string.sunrise_text));
        templateValues.put("sunset_text",context.getResources().getString(R.string.sunset_text));
        templateValues.put("hijri_correction_label",context.getResources().getString(R.string.hijri_correction_label));
    }

    /**
     * Synchronized because request, session, formParams and userJson are instance fields, and each
     * path shares one instance across concurrent requests.
     */
    public synchronized String render(IHTTPSession request, SessionData session) {
        loadSettings();

        formParams = new HashMap<String, String>();
        this.request = request;

        try {
            // parseBody fills formParams with the submitted fields. A failure is only printed and
            // rendering goes on.
            this.request.parseBody(formParams);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ResponseException e) {
            e.printStackTrace();
        }

        this.session = session;

        // the admin menu of a previous request must not carry over to this one
        templateValues.put("admin_menu","");

        String user = (String) session.getValue("user");

        if (user != null) {
            try {
                userJson = new JSONObject(user);
                // optInt gives 0 when 'level' is missing or not a number, so only level 2 or more
                // turns on the admin menu; level 1 leaves it empty.
                if(userJson.optInt("level") > 1){
                    templateValues.put("admin_menu","true");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the form is parsed and the user is known, and before any template is read, so
        // values it puts into templateValues reach every part.
        init();

        // Returned unchanged if any asset read below fails.
        String indexHTML = "404 Not Found";
        try {
            String adminMenu;
            // Here 'true' is only a flag; it is replaced by the filled admin menu HTML.
            if(!templateValues.get("admin_menu").equals("")){//have admin menu
                adminMenu = AppHelper.readStream(this.context.getAssets().open("part/admin_menu.html"));
                templateValues.put("admin_menu",replacePlaceholders(adminMenu, getTemplateValues()));
            }

            // Each part is filled with the values present at that moment, so a part can embed
            // parts filled before it. index, filled last, can hold {head}, {top}, {content} and
            // {bottom}.
            String bottomHTML = AppHelper.readStream(this.context.getAssets().open("part/bottom.html"));
            templateValues.put("bottom",replacePlaceholders(bottomHTML, getTemplateValues()));

            String headHTML = AppHelper.readStream(this.context.getAssets().open("part/head.html"));
            templateValues.put("head",replacePlaceholders(headHTML, getTemplateValues()));

            String topHTML = AppHelper.readStream(this.context.getAssets().open("part/top.html"));
            templateValues.put("top",replacePlaceholders(topHTML, getTemplateValues()));

            // A null pageFile gives an empty {content}.
            if(pageFile != null){
                String content = AppHelper.readStream(this.context.getAssets().open(pageFile));
                templateValues.put("content",replacePlaceholders(content, getTemplateValues()));
            } else {
                templateValues.put("content","");
            }

            String indexFile = templateValues.get("index");
            String indexSource = AppHelper.readStream(this.context.getAssets().open(indexFile));
            indexHTML = replacePlaceholders(indexSource, getTemplateValues());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return indexHTML;
    }

    /**
     * Each entry is replaced in turn, so the result depends on the map's iteration order.
     */
    protected String replacePlaceholders(String str, HashMap<String, String> vals) {
        Iterator it = vals.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();
            // Replacement is literal and covers every occurrence. Because HashMap order is
            // unspecified, a value that itself contains '{key}' text is filled only if that key
            // comes later in the iteration.
            str = str.replace("{" + key + "}", value);
        }
        return str;
    }

    /**
     * Returns the live map, so callers' changes show up in later replacements.
     */
    public HashMap<String, String> getTemplateValues() {
        return templateValues;
    }

    /**
     * Builds a JavaScript statement for the {redirect_url} placeholder, e.g. setRedirect("/slide")
     * gives window.location = "/slide";. loadSettings clears it on the next render.
     */
    protected void setRedirect(String url) { templateValues.put("redirect_url","window.location = \""+url+"\";"); }

    /**
     * Hook for subclasses; the base page does nothing here.
     */
    protected void init(){
    }

    /**
     * Writes the data without changing the version file.
     */
    protected void save(){
        saveData(false);
    }

    /**
     * Writes the whole dataJson to 'mosqueClock/data.json' in app storage. Write errors are only
     * printed.
     */
    protected void saveData(boolean pageReload){
        String jsonData = dataJson.toString();

        try {
            AppHelper.writeFile(jsonData, AppHelper.getStoragePath(context, "mosqueClock/data.json"));

            if (pageReload){
                // With pageReload, the stored version is raised by one, e.g. 4 is written back as
                // "5".
                int version = MosqueData.loadVersion(context);
                AppHelper.writeFile((version + 1) + "", AppHelper.getStoragePath(context, "mosqueClock/version"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the per-request message and redirect values, reloads dataJson from storage, and
     * copies each key of its 'setting' object into templateValues.
     */
    protected void loadSettings(){
        templateValues.put("redirect_url","");
        templateValues.put("success_message","");
        templateValues.put("error_message","");

        dataJson = MosqueData.loadData(context);

        try {
            // If 'setting' is missing, the JSONException is printed and no setting values are
            // copied.
            JSONObject setting = dataJson.getJSONObject("setting");
            Iterator<String> keysSetting = setting.keys();
            while(keysSetting.hasNext()) {
                // Get key
                String key = keysSetting.next();
                // Get value from key
                String value = setting.optString(key);
                // optString turns numbers into text, e.g. 20 becomes "20". A setting key equal to
                // a label key, such as 'title', replaces that label.
                templateValues.put(key,value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
