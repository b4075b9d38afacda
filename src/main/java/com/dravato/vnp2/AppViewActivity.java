/*
 * Hosts the app's main screen: a drawer layout whose content area shows the current tab's
 * WebAppView and whose start-side drawer shows a WebAppView menu, both built from
 * Configuration.shared. onCreate assembles the views, registers the network receiver and the
 * message subscriptions, runs load(), starts an orientation sensor listener and starts
 * notification-permission and push-token handling. Tab switches, menu open and close, and
 * purchases arrive as messages and are handled in messageReceived. The static orientation field is
 * shared between the sensor listener and onConfigurationChanged, and each of them broadcasts
 * "orientationChange" when it writes a new value.
 */
package com.dravato.vnp2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.artifex.mupdfdemo.PdfActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.connection.ClientRest;
import manage.connection.NSURLConnection;
import manage.gui.UIView;
import manage.message.MessageHandlerManager;
import manage.message.MessageReceiver;
import manage.network.NetworkChangeReceiver;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered as a MessageReceiver so MessageHandlerManager can deliver the messages subscribed to
 * in onCreate; messageReceived handles them.
 */
public class AppViewActivity extends AppCompatActivity implements MessageReceiver {
    /**
     * Must be created in onCreate, because registerForActivityResult has to run before the
     * activity is started; askNotificationPermission launches it later.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    UIView contentView;
    UIView leftMenuView;
    private ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    WebAppView webAppView;
    WebAppView menu;
    NavigationView navigationViewLeft;

    /**
     * Set in onCreate to the most recently created instance, so other code can reach the live
     * activity without a Context.
     */
    public static AppViewActivity shared;
    /**
     * Holds one of the android.content.res.Configuration ORIENTATION_* constants. Its start value
     * 0 equals ORIENTATION_UNDEFINED until the sensor listener or onConfigurationChanged writes
     * it.
     */
    public static int orientation = 0;
    private OverlayView overlayView;
    /**
     * Per-instance guard set by sendPushToken, so the token is posted at most once per activity
     * instance.
     */
    private boolean alreadySentToken;
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Id of the tab last loaded by loadAppTab; it stays null until a tab id is found in the
     * configuration.
     */
    String currentTab = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppViewActivity.shared = this;
        // The connectivity state is refreshed before any network-dependent step below reads
        // NetworkChangeReceiver.isOnline.
        NetworkChangeReceiver.refreshConnection(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        // Paired with unregisterReceiver in onDestroy; without that call the receiver would
        // outlive the activity.
        this.registerReceiver(networkChangeReceiver, filter);
        // Lets content draw behind the system bars; the insets listener below then adds padding so
        // views are not covered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                // FCM SDK (and your app) can post notifications.
                Utility.Log("Notification permission granted");
            } else {
                Utility.Log("Notification permission denied");
            }
        });

        // The layout is built in code: the first child added (contentView) is the main content and
        // the START-gravity child (leftMenuView) becomes the sliding drawer.
        drawerLayout = new DrawerLayout(this);
        drawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout.setFitsSystemWindows(false);
        getWindow().setStatusBarColor(Theme.color("color_status_bar"));
        // Set the content view to the drawer layout
        setContentView(drawerLayout);

        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), drawerLayout);
        windowInsetsController.setAppearanceLightStatusBars(true); // true makes the status bar icons dark

        contentView = new UIView(this);
        contentView.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout.addView(contentView);

        // The drawer is 80% of the screen width, for example 864 px on a 1080 px wide screen.
        DrawerLayout.LayoutParams navigationParamsLeft = new DrawerLayout.LayoutParams(Utility.getScreenPercentWidth(0.8f), DrawerLayout.LayoutParams.MATCH_PARENT);
        navigationParamsLeft.gravity = Gravity.START;
        leftMenuView = new UIView(this);
        leftMenuView.setLayoutParams(navigationParamsLeft);
        drawerLayout.addView(leftMenuView);

        // Both description string ids are 0, so the toggle has no accessibility text of its own.
        // It only keeps the drawer state in step.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Only the top and bottom padding are replaced, and left and right keep their current
        // values. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, (v, windowInsets) -> {
            // Get the size of the system bars
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Pad the main content and the side menu so they stay clear of the system bars
            contentView.setPadding(contentView.getPaddingLeft(), systemBarsInsets.top, contentView.getPaddingRight(), systemBarsInsets.bottom);
            leftMenuView.setPadding(leftMenuView.getPaddingLeft(), systemBarsInsets.top, leftMenuView.getPaddingRight(), systemBarsInsets.bottom);

            return windowInsets;
        });

        // CLEAN DOWNLOADS
        manageEditions.getSharedInstance().purgeEditions();

        // Each name subscribed here has a matching branch in messageReceived; a name subscribed
        // without a branch would be ignored.
        MessageHandlerManager.sharedManager().listenToMessage("orientationChange", this);
        MessageHandlerManager.sharedManager().listenToMessage("showMenu", this);
        MessageHandlerManager.sharedManager().listenToMessage("hideMenu", this);
        MessageHandlerManager.sharedManager().listenToMessage("changeTab", this);
        MessageHandlerManager.sharedManager().listenToMessage("changeMainTab", this);
        MessageHandlerManager.sharedManager().listenToMessage("ProductBuyed", this);

        // Must run after contentView and leftMenuView exist, because load adds the tab view, the
        // menu and the overlay into them.
        this.load();

        OrientationEventListener orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            // With THRESHOLD at 0 only exact sensor readings count: isLandscape matches only 90
            // degrees, and isPortrait matches only 0 or 360. Readings such as 45 or 270 change
            // nothing.
            int THRESHOLD = 0;
            private boolean isLandscape (int orientation){
                return (orientation >= (90 - THRESHOLD) && orientation <= THRESHOLD + 90);
            }

            private boolean isPortrait(int orientation) {
                return (orientation >= (360 - THRESHOLD) && orientation <= 360) || (orientation >= 0 && orientation <= THRESHOLD);
            }

            @Override
            public void onOrientationChanged(int i) {
                // Returning when the stored value already matches keeps repeated sensor readings
                // from broadcasting the same orientation again.
                if ( isLandscape(i) ) {
                    // The message is sent only when the value changes.
                    if (AppViewActivity.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) return;
                    AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;

                    Utility.Log("Orientation Refresh Landscape");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
                } else if (isPortrait(i)) {
                    if (AppViewActivity.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) return;
                    AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;

                    Utility.Log("Orientation Refresh Portrait");
                    MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
                }
            }
        };
        orientationEventListener.enable();

        // Before API 33 (TIRAMISU) posting notifications needs no runtime permission, so this
        // request is made only on newer systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request the permission if it's not granted yet
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        // On API 33 and up the token is not fetched here. askNotificationPermission only calls
        // sendPushToken, which sends a token already stored under "push_token".
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            askNotificationPermission();
        } else {
            requestFirebaseToken();
        }

        Utility.Log("App view activity open");

        // After a one-second delay, an edition whose id was stored in MainActivity's static fields
        // is opened at its stored page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( MainActivity.openEditionId != null ) {
                    PdfActivity.open(MainActivity.openEditionId, MainActivity.openEditionPage);
                }
            }
        }, 1000);


    }

    /**
     * Asks Firebase for the registration token. A failed task is dropped silently; on success the
     * token is saved under "push_token" before sendPushToken reads it back from there.
     */
    private void requestFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Utility.Log("TOKEN FROM FIREBASE received");
                        Versioning.getInstance().setValue("push_token", token);
                        sendPushToken();
                    }
                });
    }

    /**
     * If the permission is already granted, the stored token is sent at once. Otherwise the system
     * prompt is shown, and the launcher callback only logs the result.
     */
    private void askNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
            // FCM SDK (and your app) can post notifications.
            sendPushToken();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Sends only when online, a non-blank token is stored and nothing has been sent yet. The flag
     * is set before the request goes out, so later calls skip it whatever the reply is.
     */
    protected void sendPushToken() {
        if ( !NetworkChangeReceiver.isOnline ) return;
        if ( !StringUtils.isNotBlank( Versioning.get("push_token") ) ) return;
        if ( alreadySentToken ) return;

        alreadySentToken = true;

        HashMap<String, String> params = new HashMap<>();
        params.put("token", Versioning.get("push_token"));

        Utility.Log("Push Token sending");

        ClientRest.request( Configuration.shared.url("push"), params, NSURLConnection.RequestType.POST, new ClientRest.InterfaceFunctionHttp() {
            @Override
            public void ready(String fileData, Integer statusCode, String error) {
                // The server reply is only logged; neither the status code nor the error changes
                // any state.
                Utility.Log("Push Repley "+fileData + " - " + statusCode);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.Log("App view on resume");
        // A pending notification action decides the target: type "locale" opens the link inside
        // WebViewActivity, "browser" hands it to an external ACTION_VIEW handler, and any other
        // type does nothing.
        Map<String, String> notification_action = MyFirebaseMessagingService.getActions(this);
        if ( notification_action != null ) {
            if ( "locale".equalsIgnoreCase( notification_action.get("type") ) ) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(AppViewActivity.this, WebViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("url", ApiUtils.getString(notification_action.get("link")));
                        intent.putExtra("nativeApp", true);
                        startActivity(intent);
                    }
                });
            } else if ( "browser".equalsIgnoreCase( notification_action.get("type") ) ) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(ApiUtils.getString(notification_action.get("link"))));
                startActivity(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Utility.Log("App view on restart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utility.Log("App View on new intent");
    }

    /**
     * Starts analytics only when the configuration flag "ga4_android" is true, loads the start tab
     * and the menu, adds the overlay at most once, and then syncs favorites while ignoring the
     * result status.
     */
    public void load() {

        if ( ApiUtils.getBoolean( Configuration.shared.get("ga4_android") )) {
            Utility.Log("Analytics enable");
            AppEvents.getSharedInstance().start(this.getApplicationContext());
        } else {
            Utility.Log("Analytics not enable");
        }

        loadAppTab( ApiUtils.getString( Configuration.shared.get("start_tab") ) );
        loadMenu();

        Utility.Log("OVERLAY VIEW");
        Utility.Log(""+Configuration.shared.overlay);
        if ( Configuration.shared.overlay != null ) {
            // The null check keeps a second load() call from stacking another overlay on top of
            // one still shown.
            if ( overlayView == null ) {
                String visibility = ApiUtils.getString( Configuration.shared.overlay.get("visibility") );

                // A missing visibility or the value "all" or "android" shows the overlay; for
                // example, "ios" skips it.
                if ( visibility == null || visibility.equalsIgnoreCase("all") || visibility.equalsIgnoreCase("android") ) {
                    overlayView = new OverlayView(this, Configuration.shared.overlay);
                    contentView.addView( overlayView );
                }
            }
        }

        managePageFavorites.getSharedInstance().sync(status -> {
        });
    }

    /**
     * Clearing the field matters: onBackPressed treats a non-null overlayView as still visible.
     */
    public void removeOverlayView(){
        if ( overlayView != null ) {
            overlayView.removeFromSuperView();
            overlayView = null;
        }
    }

    /**
     * An unknown id only logs and keeps the current view. For a known id, the old view is detached
     * and cleared before the new controller is added, so one tab view at a time sits in
     * contentView.
     */
    public void loadAppTab(String tab) {

        Map selectedTab = Configuration.shared.getTab(tab);
        if ( selectedTab != null ) {
            // Update Current Tab
            currentTab = tab;

            if ( webAppView != null ) {

                webAppView.removeFromSuperView();
                webAppView.clear();
                webAppView = null;
            }
            webAppView = Configuration.shared.getController(this, tab);
            contentView.addView( webAppView );
            webAppView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            Utility.Log("TAB DOESN'T EXISTS "+tab);
        }
    }


    /**
     * Rebuilds the drawer menu from configuration; the old menu is detached first so leftMenuView
     * holds a single menu.
     */
    public void loadMenu() {
        if (menu != null ) {
            menu.removeFromSuperView();
            menu = null;
        }
        menu = Configuration.shared.getMenu(this);
        leftMenuView.addView( menu );
        menu.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void messageReceived(Object sender, String messageName, Object param) {
        if ( messageName.equals("showMenu") ) {
            drawerLayout.openDrawer(Gravity.START);
        } else if ( messageName.equals("hideMenu") ) {
            drawerLayout.closeDrawers();
        } else if ( messageName.equals("changeTab") ) {
            // For "changeTab" the param must be a Map whose "id" names a tab; any other param type
            // is ignored, and the drawer stays open.
            this.runOnUiThread( () -> {

                if ( param instanceof Map) {
                    String id = ApiUtils.getString(((Map)param).get("id"));

                    loadAppTab(id);
                    drawerLayout.closeDrawers();
                }
            });

        } else if ( messageName.equals("changeMainTab") ) {
            Utility.Log("Change main tab");
            this.runOnUiThread( () -> {
                // Configuration.get returns "" for a missing key, so an absent start_tab makes
                // loadAppTab log and keep the current view.
                loadAppTab( Configuration.shared.get("start_tab") );
                drawerLayout.closeDrawers();
            });
        } else if ( messageName.equals("ProductBuyed") ) {
            this.runOnUiThread( () -> {
                loadAppTab( Configuration.shared.get("start_tab") );
                drawerLayout.closeDrawers();
                // The param is expected to be an edition id String, which is opened at page 0
                // after returning to the start tab.
                if ( param != null ) {
                    PdfActivity.open((String) param, 0);
                }
            });
        }
    }

    /**
     * Phones are locked to portrait and send no message. On tablets the system configuration
     * updates the shared orientation field and broadcasts "orientationChange" only when the value
     * changes.
     */
    @Override
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utility.Log("Orientation Scroll onConfiguration Changed");
        boolean isTablet = Utility.isTablet(this);
        if ( !isTablet ) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }

        // Returns early when nothing changed.
        if ( newConfig.orientation == AppViewActivity.orientation ) {
            return;
        }

        if ( newConfig.orientation == android.content.res.Configuration.ORIENTATION_UNDEFINED ) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            if ( width == height ) {
                Utility.Log("Orientation It's Square????");
            }

            // Because the test is >=, a square display counts as landscape.
            if ( width >= height ) {
                Utility.Log("Orientation It's force landscape");
                AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
            } else {
                Utility.Log("Orientation It's force portrait");
                AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
                MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
            }
        } else if ( newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ) {
            AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            Utility.Log("Orientation Landscape");
            MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
        } else if ( newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ) {
            AppViewActivity.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
            Utility.Log("Orientation Portrait");
            MessageHandlerManager.sharedManager().sendMessage("orientationChange", AppViewActivity.orientation, this);
        }
    }

    /**
     * Back is handled in this order: close the overlay, then step back in the tab's web history,
     * then return to the start tab, and only when already on the start tab does the default
     * handling run.
     */
    @Override
    public void onBackPressed() {
        Utility.Log(" CURRENT TAB "+currentTab+" - "+Configuration.shared.get("start_tab"));
        if ( overlayView != null ) {
            removeOverlayView();
        } else {

            if ( webAppView != null && webAppView.getWeb() != null && webAppView.getWeb().web != null && webAppView.getWeb().web.canGoBack() ) {
                webAppView.getWeb().web.goBack();
                return;
            }

            // The tab id comparison ignores case, so "Home" and "home" count as the start tab.
            if ( currentTab.equalsIgnoreCase( ApiUtils.getString( Configuration.shared.get("start_tab") ) ) ) {
                super.onBackPressed();
            } else {
                loadAppTab( ApiUtils.getString( Configuration.shared.get("start_tab") ) );
            }
        }
    }
}
