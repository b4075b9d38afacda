/*
 * Holds the app-wide settings singleton: build-time settings read from the config.json asset, plus
 * configuration, language, theme, tabs and overlay fetched from the server. Routes are looked up
 * in settings, "{name}" placeholders are filled in, and host is prefixed to build URLs.
 * getAppRoutingInfo sets appId and host, and loadConfiguration requires both, so the registry
 * lookup must come first. The loaded tabs then feed getTab, getController and getMenu, which build
 * the WebAppViews shown by AppViewActivity. Shared request headers are kept in
 * NSURLConnection.headers by refreshHeaders.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import manage.ApiUtils;
import manage.CacheData;
import manage.Resources;
import manage.UserData;
import manage.Utility;
import manage.Versioning;
import manage.connection.NSURLConnection;
import manage.downloadmanager.DownloadManager;
import manage.network.NetworkChangeReceiver;
import manage.server.API;

import org.apache.commons.lang3.StringUtils;

public class Configuration {
    /**
     * Created as soon as the class is first used, and its constructor reads Utility.context, so
     * Utility.context must be set before anything touches Configuration.
     */
    final public static Configuration shared = new Configuration();
    public Map settings = new HashMap();
    public Map<String, String> language = new HashMap<>();
    public Map configuration = new HashMap<>();
    public Map theme = new HashMap<>();
    /**
     * Stays null until a configuration response contains "overlay"; a later response without that
     * key keeps the earlier value.
     */
    public Map overlay = null;
    public ArrayList<Map> tabs = new ArrayList<>();

    /**
     * Read back from Versioning at startup and replaced by the registry response; an empty value
     * makes loadConfiguration give up.
     */
    public String appId = "";
    public String host = "";

    public Configuration() {
        this.loadSettings();
    }

    /**
     * A parse failure is only logged, leaving settings at whatever Gson returned or its empty
     * default.
     */
    private void loadSettings() {
        Gson gson = new Gson();
        try {
            settings = gson.fromJson(readJSONFromAsset(), LinkedTreeMap.class);
        } catch (Exception e) {
            Utility.Log("Configuration Errore Reading -> "+e);
        }

        appId = Versioning.get("appId");
        host = Versioning.get("host");
        refreshHeaders();
        Utility.Log("APP ID " + appId + " - Host " + host );
    }

    /**
     * The headers map is static and shared by later requests, so the login-token entry reflects
     * the API token only as of the last call here.
     */
    public void refreshHeaders() {
        NSURLConnection.headers.put("device", Utility.isTablet(Utility.context)?"tablet":"smartphone");
        NSURLConnection.headers.put("version", Utility.getVersionCode(Utility.context));
        NSURLConnection.headers.put("appSN", Utility.getUdid());
        NSURLConnection.headers.put("os", "android");
        NSURLConnection.headers.put("app_id", Versioning.get("appId"));
        if ( StringUtils.isNotBlank( UserData.getApiToken() ) ) {
            Utility.Log("HAS API TOKEN");
            NSURLConnection.headers.put("login-token", UserData.getApiToken());
        } else {
            NSURLConnection.headers.remove("login-token");
        }
    }

    /**
     * Returns null on any IOException. The buffer size comes from available(), and the bytes are
     * decoded as UTF-8.
     */
    private String readJSONFromAsset() {
        String json = null;
        try {
            InputStream is = Utility.context.getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns "" for a missing key, never null. A string value has "{name}" placeholders replaced,
     * for example "page/{id}" with id=7 gives "page/7".
     */
    public String get(String key) {
        return get(key, new HashMap<String,String>() );
    }
    public String get(String key, HashMap<String,String> args) {
        String value = (String) configuration.get(key);
        if ( value != null ) {
            for (Map.Entry<String, String> m : args.entrySet()) {
                value = value.replace("{"+m.getKey()+"}", m.getValue());
            }

            return value;
        }
        return "";
    }

    public String i18n(String key) {
        return i18n(key, new HashMap<String,String>());
    }
    /**
     * Same substitution as get but over the language map; a null args map skips substitution, and
     * a missing key gives "".
     */
    public String i18n(String key, HashMap<String,String> args) {
        String value =  language.get(key);
        if ( value != null) {
            if ( args != null ) {
                for (Map.Entry<String, String> m : args.entrySet()) {
                    value = value.replace("{"+m.getKey()+"}", m.getValue());
                }
            }
            return value;
        }
        return "";
    }

    public String url(String route) {
        return url(route, null);
    }
    /**
     * Looks the key up in settings, not in configuration. The caller's args map is modified,
     * because "app_id" is always added; for example "apps/{app_id}/menu" with appId "42" becomes
     * "apps/42/menu".
     */
    public String getSetting(String key, HashMap<String,String> args) {
        String route = (String) this.settings.get(key);
        if ( args == null ) args = new HashMap<>();
        args.put("app_id", appId);

        for (Map.Entry<String, String> m : args.entrySet()) {
            if ( route != null ) route = route.replace("{"+m.getKey()+"}", m.getValue());
        }
        return route;
    }
    /**
     * Prefixes host with no separator, so the stored route must supply any leading slash itself.
     */
    public String url(String route, HashMap<String,String> args) {
        route = getSetting(route, args);
        route = host + route;
        Utility.Log("URL -> " + route);
        return route;
    }

    public void loadConfiguration(Consumer<Map> fn) {
        this.loadConfiguration(fn, false);
    }

    /**
     * When offline with both appId and host already stored, the callback runs at once with true.
     * Otherwise the "registry" route, filled with the bundle setting, is requested.
     */
    public void getAppRoutingInfo(Consumer<Boolean> fn) {
        HashMap<String,String> args = new HashMap<>();
        args.put("bundle", ApiUtils.getString(settings.get("bundle")));

        if ( !NetworkChangeReceiver.isOnline && ( appId.length() != 0 && host.length() != 0 ) ) {
            fn.accept( true  );
            return ;
        }

        API.getSharedInstance().engineCall( getSetting("registry", args), (cmd, id, response) -> {
            appId = ApiUtils.getString(response.get("applicationRepoId") );
            host = ApiUtils.getString(response.get("host") );

            // Persisting both values lets loadSettings restore them on the next launch, which the
            // offline branch above relies on.
            Versioning.getInstance().setValue("appId", ApiUtils.getString(response.get("applicationRepoId")));
            Versioning.getInstance().setValue("host", ApiUtils.getString(response.get("host")));

            Resources.shared.data = response;

            fn.accept( true  );
        }, "registry");
    }

    public void loadConfiguration(Consumer<Map> fn, Boolean cached ) {
        // Without both host and appId no URL can be built, so the callback receives null.
        if ( !StringUtils.isNotBlank(host) || !StringUtils.isNotBlank(appId) ) {
            fn.accept( null );
            return;
        }

        // ONLINE OR NOT CACHED
        if ( !cached ) {
            String urlConf = url("configuration");
            Utility.Log("LOAD CONFIGURATION " + urlConf);

            API.getSharedInstance().engineCall( urlConf, (cmd, id, response) -> {
                Utility.Log("CONFIGURATION RESPONSE " + cmd + " - " + id + " - " + response);
                // The value is stored through string concatenation, so a missing key is saved as
                // the text "null".
                Versioning.getInstance().setValue("external_landing_page", response.get("external_landing_page")+"");

                configuration = response;
                Utility.Log("configuration " + response);

                tabs = (ArrayList) response.get("tabs");
                theme = (Map) response.get("theme");

                if (  response.get("overlay") != null ) {
                    overlay = (Map) response.get("overlay");
                }

                fn.accept( response );
            }, "configuration");
        } else {
            // LOAD FROM CACHE
            String data = DownloadManager.getInstance().getContentFile(url("configuration"));
            Utility.Log("DATA -> "+data);
            // The cached file is read by its configuration URL; no cached file means the callback
            // gets null.
            if ( data != null ) {
                configuration = API.getMap( data );
                // A cast failure resets configuration to an empty map; tabs or theme may already
                // have been assigned.
                try {
                    tabs = (ArrayList) configuration.get("tabs");
                    theme = (Map) configuration.get("theme");
                } catch ( Exception e ) {
                    // A bad cast makes the callback receive null; get stays usable and answers "".
                    configuration = new HashMap<>();
                    fn.accept( null );
                    return;
                }

                fn.accept( configuration );
            } else {
                fn.accept( null );
            }
        }
    }

    /**
     * Replaces the whole language map with the response that i18n reads from.
     */
    public void loadLanguage(Consumer<HashMap> fn) {
        API.getSharedInstance().engineCall( url("language"), (cmd, id, response) -> {
            Utility.Log("LANGUAGE " + response);
            language = response;
            fn.accept( response );
        }, "language");
    }

    public void loadResources(Consumer<Map> fn) {
        Utility.Log("RESOURCES " + url("resources"));

        Map resources = CacheData.getSharedInstance().getSavedJsonDataMap("resources");
        // Offline with a cached copy, the cache is used. Otherwise a fresh request carries
        // last_update and overwrites the cache. Either way the callback runs only after loadApps
        // completes.
        if ( !NetworkChangeReceiver.isOnline && resources != null ) {
            Resources.shared.data = resources;
            Resources.shared.loadApps( () -> { fn.accept( resources ); } );

        } else {
            String url = url("resources");
            url += "?last_update=" + Resources.shared.getLastUpdate();

            API.getSharedInstance().engineCall( url, (cmd, id, response) -> {
                Utility.Log("RESOURCES " + response);
                CacheData.getSharedInstance().saveJsonWithData(response, "resources");

                Resources.shared.data = response;
                Resources.shared.loadApps(() -> {
                    fn.accept( response );
                });
            }, "resources" );
        }

    }

    /**
     * Scans tabs in list order, checking each top-level id before that tab's submenu ids, and
     * returns the first match or null. The outer null checks stop later tabs from replacing a
     * submenu match.
     */
    public Map getTab( String id ) {
        Map selectedTab = null;

        for ( Map tab : tabs ) {
            if ( selectedTab == null && id.equals( tab.get("id") ) ) {
                selectedTab = tab;
                break;
            }

            if ( selectedTab == null ) {
                if ( tab.get("submenu") != null ) {
                    ArrayList<Map> submenu = (ArrayList<Map>) tab.get("submenu");

                    for ( Map subtab: submenu ) {
                        if ( id.equals( subtab.get("id") ) ) {
                            selectedTab = subtab;
                            break;
                        }
                    }
                }
            }
        }
        return selectedTab;
    }

    /**
     * A "menu_source" starting with "http" is loaded as a remote web app; anything else, including
     * "" for a missing key, is loaded as a local app.
     */
    public WebAppView getMenu(Context context) {
        WebAppView webAppView = new WebAppView(context);

        String source = get("menu_source");
        if ( source.startsWith("http") ) {
            webAppView.loadWebApp( source, null );
        } else {
            webAppView.loadLocalApp( source, null );
        }

        return webAppView;
    }
    /**
     * Expects an id that getTab resolves; AppViewActivity checks getTab before calling. The tab's
     * "type" picks the loader, and any other type leaves the view unloaded.
     */
    public WebAppView getController(Context context, String id) {
        WebAppView webAppView = new WebAppView(context);

        Map selectedTab = this.getTab(id);

        Utility.Log("LOADING " + selectedTab);

        String type = ApiUtils.getString( selectedTab.get("type") );
        String source = ApiUtils.getString( selectedTab.get("source") );
        AppEvents.getSharedInstance().screenView( type, id );

        if ( type.equalsIgnoreCase("app-web") ) {
            webAppView.loadWebApp( source, null );
        } else if ( type.equalsIgnoreCase("app-local") ) {
            webAppView.loadLocalApp( source, null );
        } else if ( type.equalsIgnoreCase("web") ) {
            webAppView.loadWeb( source );
            // The top bar is shown by default for plain web tabs, but a "topbar" entry below
            // overrides this for every type.
            webAppView.showTopBar( true );
        }


        if ( selectedTab.get("topbar") != null ) {
            webAppView.showTopBar( ApiUtils.getBoolean( selectedTab.get("topbar") ) );
        }

        if ( selectedTab.get("adv") != null ) {
            webAppView.showAdv((Map) selectedTab.get("adv") );
        }

        return webAppView;
    }

    /**
     * Returns "" when the package info cannot be found.
     */
    public String getVersion() {
        String versionName = "";

        try {
            versionName = Utility.context.getPackageManager().getPackageInfo(Utility.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
}
