/*
 * Fetches the favourites with a GET on the "favorites" route. When the body parses as a map, it
 * stores it as the "favorites" cache file. fn runs on ClientRest's background thread and gets true
 * only when the fetch and parse succeeded. On failure the cached copy is left as it was.
 */
package com.dravato.vnp2;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import manage.CacheData;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.server.API;

/**
 * The user's page favourites, fetched from the "favorites" route and kept with CacheData.
 */
public class managePageFavorites {
    private static final managePageFavorites sharedInstance = new managePageFavorites();

    public static managePageFavorites getSharedInstance() {
        return sharedInstance;
    }

    public void sync(Consumer<Boolean> fn) {
        ClientRest.request(Configuration.shared.url("favorites"), new HashMap<>(), NSURLConnection.RequestType.GET, (fileData, statusCode, error) -> {
            Map favorites = error == null ? API.getMap(fileData) : null;
            if ( favorites != null ) {
                CacheData.getSharedInstance().saveJsonWithData(favorites, "favorites");
            }
            fn.accept( favorites != null );
        });
    }
}
