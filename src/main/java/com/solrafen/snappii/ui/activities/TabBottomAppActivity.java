/*
 * Hosts the app's top-level screen. On creation it either starts fresh or restores a small
 * serializable State, may wait for in-app billing setup, and then builds the navigation layout
 * through a NavigationPresenter chosen by a NavigationFactory. While resumed it listens on the
 * sticky EventBus for messages that reload, exit, refresh, change tabs, start purchases or redraw
 * navigation, and it unregisters in onPause. Back presses go first to the navigation presenter,
 * then the fragment back stack, then the main form fragment, and only then to the configured
 * back-button behaviour. Activity results are routed to ActivityResultBus, a subscription branch
 * or the PurchaseHelper.
 */
package com.solrafen.snappii.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.BranchedAppLoadRequest;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.NavigationSettings;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.service.ShadowSubmitService;
import com.solrafen.snappii.ui.applayouts.BottomNavigationFactory;
import com.solrafen.snappii.ui.applayouts.NavigationFactory;
import com.solrafen.snappii.ui.applayouts.NavigationPresenter;
import com.solrafen.snappii.ui.applayouts.RootViewHolderImpl;
import com.solrafen.snappii.ui.applayouts.SideNavigationFactory;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.SubscriptionsDialogFragment;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.popupreminder.PopupReminders;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.DoubleActionHandler;
import com.solrafen.snappii.utils.StartupManager;
import com.solrafen.snappii.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;

/**
 * Implements HasSerializableState so getState and loadState round-trip the fields below through
 * the saved-instance Bundle under STATE_KEY.
 */
public class TabBottomAppActivity extends AppCompatActivity implements HasSerializableState {
    private static final String TAG = TabBottomAppActivity.class.getSimpleName();
    /**
     * Key for the State object in the saved-instance Bundle; onCreate reads it back only when a
     * saved Bundle is present.
     */
    private static final String STATE_KEY = TabBottomAppActivity.class.getSimpleName() + "_state";
    /**
     * exitFromApp consults this handler to decide between showing the hint toast and really
     * exiting; onPause cancels it.
     */
    private DoubleActionHandler doubleBackPressHandler = new DoubleActionHandler(2000); //2 seconds for catch second back click
    private NewSnappiiRequestor requestor;
    private Integer appId;
    private String appName;
    private String appVersion;
    private String appVersionMinor;
    private String itunesVersion;
    private NavigationBroadcastReceiver broadcastReceiver;
    /**
     * Id of the tab on screen. renderApp sets it to an empty string on fresh renders so
     * onTabChanged has a value to compare against. It is saved in State and kept on restored
     * renders.
     */
    private String currentTab;
    /**
     * Created only when the billing permission is granted and the config has a PurchaseConfig, so
     * it can stay null; purchase events and onActivityResult check for that. It is disposed and
     * cleared in onDestroy.
     */
    private PurchaseHelper purchaseHelper;
    /**
     * Assigned on every renderApp call and used afterwards by back handling, the options menu and
     * FormStackChanged.
     */
    private NavigationPresenter navigationPresenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        final Config config = SnappiiApplication.getConfig();
        boolean isClearRun;
        // No saved Bundle means a first start, which runs the full startApp path; a saved Bundle
        // means recreation, which only re-renders with the restored tab.
        if (savedInstanceState == null) {
            isClearRun = true;
        } else {
            // If the config check ends the activity, onCreate returns here, before the requestor,
            // the receiver and billing are set up, so those fields remain null.
            if (Utils.checkConfigAndGoodbye(this))
                return;
            loadState(savedInstanceState.getSerializable(STATE_KEY));
            isClearRun = false;
        }

        requestor = new NewSnappiiRequestor();

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        broadcastReceiver = new NavigationBroadcastReceiver(this);
        // Registered with the local broadcast manager only, for this one action string; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.solrafen.snappii.SNAPPII_ACTION"));
        // Built from the configured tabs only to ask whether any tab uses a formula with in-app
        // purchases, which decides below whether rendering waits for billing.
        TabsVisibilityManager tabsVisibilityManager = new TabsVisibilityManager(config.getTabs());
        PopupReminders.init(config.getPopupMessageSettings());


        // Copied into a final local so the anonymous Runnable can read it.
        final boolean finalIsClearRun = isClearRun;

        // On a fresh run startApp applies the config and renders, and any exception is logged with
        // app name and version instead of crashing. On a restored run renderApp(true) keeps
        // currentTab and the FormManager tabs.
        final Runnable startActivity = new Runnable() {
            @Override
            public void run() {
                if (finalIsClearRun) {
                    try {
                        startApp();
                    } catch (Exception ex) {
                        Log.e(TAG, "App activity: AppVersion=" + appVersion + "; AppName=" + appName, ex);
                    }
                } else {
                    renderApp(true);
                }
            }
        };

        // When a tab depends on purchases, rendering is handed to applyPurchase and runs only once
        // billing is settled. Otherwise billing setup starts without a callback and the screen is
        // rendered at once.
        if (tabsVisibilityManager.hasFormulaWithIap()) {
            applyPurchase(startActivity);
        } else {
            applyPurchase(null);
            startActivity.run();
        }
    }

    /**
     * Runs on every resume. It attaches this activity to the shared FormManager, and
     * registerSticky delivers any sticky message posted while paused; each handler below removes
     * its event. Location updates are paired with the unsubscribe in onPause.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        SnappiiApplication.getFormManager().setActivity(this);
        EventBus.getDefault().registerSticky(this);
        LocationProvider.getStrategy().subscribeToUpdates();
        final Config config = SnappiiApplication.getConfig();
        if (config != null && config.getAutoUpdateFormId() != null) {
            // The shadow submit service starts only when an auto-update form is configured and the
            // app came back from the background; clearing the flag makes that happen once per
            // return.
            if (SnappiiApplication.isFromBackground()) {
                ShadowSubmitService.startService(this);
                SnappiiApplication.setFromBackground(false);
            }
        }
    }

    /**
     * A render with no restored state, which resets the current tab.
     */
    public void renderApp() {
        renderApp(false);
    }

    /**
     * Builds the whole UI. A non-restored render first clears currentTab and the FormManager tabs.
     * The layout is inflated, the toolbar becomes the support action bar, the presenter is set up
     * and the action bar styled, and only then is a custom startup intent processed.
     */
    public void renderApp(final boolean isRestoredState) {
        if (!isRestoredState) {
            currentTab = "";
            SnappiiApplication.getFormManager().resetTabs();
        }
        final Config config = SnappiiApplication.getConfig();
        // Only gathers device and screen details for the log; any failure is logged and rendering
        // continues.
        try {
            final ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Log.i(TAG, "Device: " + Build.MODEL + ", OS Version: " + Build.VERSION.RELEASE + ", Uid: " + applicationInfo.uid + ", screenW: " + config.getScreenWidth() + ", screenH: " + config.getScreenHeight());
        } catch (Exception ne) {
            Log.e(TAG, ne.getMessage(), ne);
        }

        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        NavigationFactory navigationFactory = getNavigationFactory(appModule);

        View contentView = getWindow().getDecorView();
        // The decor view is passed as parent only so the inflater can build layout params;
        // attachToRoot is false, so nothing is added to the window here.
        View topLayout = LayoutInflater.from(this).inflate(R.layout.app_activity_layout, (ViewGroup) contentView, false);
        RootViewHolderImpl rootViewHolder = new RootViewHolderImpl(topLayout);
        navigationPresenter = navigationFactory.createPresenter(rootViewHolder);
        Toolbar toolbar = rootViewHolder.getToolbar();
        setSupportActionBar(toolbar);
        navigationPresenter.setup(this, SnappiiApplication.getFormManager(), isRestoredState);
        SnappiiApplication.getInstance().getAppModule().getActionBarPresenter().applyStyle(this, SnappiiApplication.getAppTheme());

        if (StartupManager.isCustomStartup(getIntent())) {
            StartupManager.doStartup(this, getIntent(), requestor);
        }
    }


    /**
     * Reads the navigation type from the canvas settings. BOTTOM_TAB gives bottom navigation, and
     * every other value, including unknown ones, falls back to side navigation.
     */
    private NavigationFactory getNavigationFactory(SnappiiAppModule appModule) {
        final int navigationType = appModule.getConfig().getCanvasSettings().getNavigationSettings().getNavigationType();
        NavigationFactory navigationFactory;
        switch (navigationType) {
            case NavigationSettings.BOTTOM_TAB:
                navigationFactory = new BottomNavigationFactory(appModule);
                break;
            default:
                navigationFactory = new SideNavigationFactory(appModule);
        }
        return navigationFactory;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The State snapshot is stored after the framework saves its own state, under STATE_KEY.
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY, getState());
    }

    /**
     * Acts only when the fragment tagged "mainFragment" is a FormFragment; otherwise it does
     * nothing.
     */
    @Deprecated
    public void forceSendActivityResults() {
        Fragment fragment = getFragmentManager().findFragmentByTag("mainFragment");
        if (fragment instanceof FormFragment)
            ((FormFragment) fragment).sendActivityResults();
    }

    /**
     * Unregistering from EventBus stops delivery while paused; sticky events wait until
     * registerSticky in onResumeFragments. Any playing audio is paused and the location
     * subscription is released.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        final PlaybackSession playbackSession = AudioController.getInstance(this).getCurrentPlaying();
        if (playbackSession != null)
            playbackSession.pause();
        doubleBackPressHandler.cancel();
        LocationProvider.getStrategy().unsubscribeToUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each resource is null-checked because onCreate can return before creating them, and
     * purchaseHelper exists only when billing was initialised.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        if (requestor != null) {
            requestor.destroy();
        }
        if (purchaseHelper != null) {
            Log.d(TAG, "Destroying IAP helper");
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
    }

    /**
     * Order matters: the navigation presenter may consume the press, then a fragment back-stack
     * entry is popped, then the main form gets to go back. Only if all decline does the configured
     * back-button function apply.
     */
    @Override
    public void onBackPressed() {
        if (navigationPresenter.backButtonPressed()) {
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else if (navigateBack()) {
            return;
        } else if (SnappiiApplication.getConfig() != null) {
            String backButtonFunction = SnappiiApplication.getConfig().getBackButtonFunction();
            // "Close the app" exits only on a second press within the handler window; "None" and
            // any other value leave the press unhandled.
            switch (backButtonFunction) {
                case "Close the app":
                    exitFromApp(false);
                    break;
                case "None":
                    // do nothing
                    break;
            }
        }
    }

    /**
     * Returns false, so no menu is shown, when the app module or its action bar presenter is
     * missing. Otherwise the presenter supplies the menu resource and configures items for the
     * current tab index.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule == null) {
            return false;
        }
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        if (actionBarPresenter == null) {
            return false;
        }
        final int menuRes = actionBarPresenter.getMenu();
        inflater.inflate(menuRes, menu);
        actionBarPresenter.configureMenu(this, menu, appModule, SnappiiApplication.getConfig(), SnappiiApplication.getFormManager(), navigationPresenter.getCurrentTabIndex());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarPresenter actionBarPresenter = SnappiiApplication.getInstance().getAppModule().getActionBarPresenter();
        // Evaluated with short-circuiting: the action bar presenter gets the item first, then the
        // framework, and the navigation presenter only if neither handled it.
        return actionBarPresenter.processMenuItemClick(this, item) || super.onOptionsItemSelected(item) || navigationPresenter.optionsItemSelected(item);
    }

    /**
     * A full non-restored render, so the current tab and FormManager tabs are reset.
     */
    private void refresh() {
        Log.i(TAG, "Refresh activity");
        renderApp();
    }

    /**
     * Starts the restart intent built by the module's AppRestarter and finishes this instance, so
     * the app comes back with a new activity.
     */
    private void reloadApp() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        AppRestarter appRestarter = appModule.getAppRestarter();
        Intent restartIntent = appRestarter.getRestartIntent(appModule);
        startActivity(restartIntent);
        finish();
    }

    /**
     * A request code registered on ActivityResultBus takes priority: its pending SBundle receives
     * the result code and data, and nothing else is called. Request code 5080 matches the code
     * used to launch purchase flows and goes to the PurchaseHelper when one exists; unhandled
     * results fall through to super. Exceptions are logged, not rethrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            final SBundle pendingResult = ActivityResultBus.getInstance().getData(requestCode);
            if (pendingResult != null) {
                pendingResult.setResultCode(resultCode);
                pendingResult.setData(data);
            } else
                //paypal subscription
                if (requestCode == 1488) {
                    String subscriptionResultMessage = "";
                    // RESULT_OK clears the shopping cart and picks the success text, and
                    // RESULT_CANCELED picks the cancel text. Any other code leaves the message
                    // empty, so the blank check below shows no toast.
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            SnappiiApplication.getInstance().getShoppingCart().clear();
                            subscriptionResultMessage = Utils.getLocalString("paypalOrderSuccessMessage");
                            break;
                        case Activity.RESULT_CANCELED:
                            subscriptionResultMessage = Utils.getLocalString("paypalOrderCancelledTitle");
                            break;
                    }

                    if (StringUtils.isNotBlank(subscriptionResultMessage))
                        Toast.makeText(TabBottomAppActivity.this, subscriptionResultMessage, Toast.LENGTH_LONG)
                                .show();
                } else if (!(purchaseHelper != null &&
                        requestCode == 5080 &&
                        purchaseHelper.handleActivityResult(requestCode, resultCode, data)
                )) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
        } catch (Exception ex) {
            Log.e(TAG, "OnActivityResult base activity", ex);
        }

    }

    /**
     * needForce true, as with the ExitFromApplication event, skips the double-press check.
     * Otherwise, when execute() returns false the hint toast is shown, and when it returns true
     * the module's ExitAppBehaviour runs.
     */
    private void exitFromApp(boolean needForce) {
        if (!needForce && !doubleBackPressHandler.execute()) {
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
        } else {
            ExitAppBehaviour exitBehaviour = SnappiiApplication.getInstance().getAppModule().getExitBehaviour();
            exitBehaviour.exit(this);
        }
    }

    /**
     * Returns the main form fragment's goBack result, or false when no fragment has the
     * "mainFragment" tag, which lets onBackPressed fall through to the configured behaviour.
     */
    private boolean navigateBack() {
        FormFragment fragment = (FormFragment) getFragmentManager().findFragmentByTag("mainFragment");
        if (fragment != null) {
            return fragment.goBack();
        }
        return false;
    }

    @Override
    public Serializable getState() {

        State state = new State();
        state.appId = appId;
        state.appName = appName;
        state.appVersion = appVersion;
        state.appVersionMinor = appVersionMinor;
        state.itunesVersion = itunesVersion;
        state.currentTab = currentTab;
        return state;
    }

    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            final State mState = (State) state;
            appId = mState.appId;
            appName = mState.appName;
            appVersion = mState.appVersion;
            appVersionMinor = mState.appVersionMinor;
            itunesVersion = mState.itunesVersion;
            currentTab = mState.currentTab;
        }
    }

    /**
     * The preference cache is reset before the config is applied so later reads come from storage.
     */
    public void startApp() {
        PreferenceManager.resetCache();
        Log.i(TAG, "Start APP");
        onConfigLoaded(SnappiiApplication.getConfig());
    }

    /**
     * The keyboard is hidden first. Selecting the tab already shown resets its current form, while
     * a different tab is recorded and switched through TabChanger.
     */
    public void onTabChanged(String tabToShow) {
        Utils.hideKeyboard(this, getCurrentFocus());
        if (currentTab.equals(tabToShow)) {
            SnappiiApplication.getFormManager().resetCurrentForm();
            currentTab = tabToShow;
        } else {
            currentTab = tabToShow;
            TabChanger tabChanger = new TabChanger();
            tabChanger.changeTab(tabToShow, this);
        }
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    public void setPurchaseHelper(PurchaseHelper purchaseHelper) {
        this.purchaseHelper = purchaseHelper;
    }

    /**
     * Stores the theme's background and foreground colours in the "colortheme" preferences;
     * apply() commits them asynchronously.
     */
    private void saveColorSetting(AppTheme config) {
        SharedPreferences sharedPreferences = PreferenceManager.getSharedPreferences("colortheme");
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        sharedEditor.putInt("background", config.getBackgroundColor());
        sharedEditor.putInt("foreground", config.getForegroundColor());
        sharedEditor.apply();
    }

    /**
     * Clears any pending payment state, sets up notifications, sets the ad bounds count to -1 when
     * ads show on tabs, and saves colours. It then invalidates the options menu so
     * onCreateOptionsMenu rebuilds it before the render in onFontsLoaded.
     */
    private void onConfigLoaded(Config config) {
        SnappiiApplication.getInstance().cleanPayPal();
        applyNotifications();
        final InterstitialAdSettings settings = config.getInterstitialAdSettings();
        if (settings != null) {
            if (settings.isShowAdsOnTabs()) {
                SnappiiApplication.getInstance().setAdBoundsCount(-1);
            }
        }
        saveColorSetting(SnappiiApplication.getAppTheme());
        invalidateOptionsMenu();
        onFontsLoaded();
    }

    /**
     * Registers for push notifications when the module supports them; otherwise it unregisters
     * with the same sender id.
     */
    private void applyNotifications() {
        if (appSupportPushNotifications()) {
            registryNotification();
        } else {
            Log.d(TAG, "Notifications permission is not granted");
            disableNotifications();
        }
    }

    private boolean appSupportPushNotifications() {
        NotificationSupport notificationSupport = SnappiiApplication.getInstance().getAppModule().getNotificationSupport();
        return notificationSupport.isSupportPushNotifications();
    }


    private void disableNotifications() {
        NotificationSupport notificationSupport = SnappiiApplication.getInstance().getAppModule().getNotificationSupport();
        notificationSupport.unregister(this, getString(R.string.senderId));
    }

    /**
     * Requests the billing permission asynchronously. A denial shows a toast only if purchases are
     * configured. When it is granted and configured, afterInit waits for initPurchase; otherwise
     * afterInit runs at once. For example, with no PurchaseConfig and permission granted,
     * afterInit runs immediately.
     */
    private void applyPurchase(final Runnable afterInit) {
        PermissionDispatcher.getInstance(this).request("com.android.vending.BILLING")
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        final boolean hasBillingSupport = appSupportPurchase();
                        if (hasBillingSupport && !granted) {
                            Toast.makeText(TabBottomAppActivity.this, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (granted && hasBillingSupport) {
                            initPurchase(afterInit);
                        } else if (afterInit != null) {
                            afterInit.run();
                        }
                    }
                });
    }

    /**
     * Billing counts as supported whenever the config carries a PurchaseConfig.
     */
    private boolean appSupportPurchase() {
        return SnappiiApplication.getConfig().getPurchaseConfig() != null;
    }

    /**
     * Creates and sets up the helper with the key from resources. afterInit runs only after a
     * successful setup, once the purchase-info update reports success or error; an unsuccessful
     * setup result does not run it.
     */
    private void initPurchase(final Runnable afterInit) {
        Log.d(TAG, "Start init purchases");
        final String iabKey = SnappiiApplication.getInstance().getString(R.string.iap);
        purchaseHelper = new PurchaseHelper(SnappiiApplication.getContext(), iabKey);
        purchaseHelper.enableDebugLogging(true, TAG);
        setPurchaseHelper(purchaseHelper);
        purchaseHelper.startSetup(new PurchaseHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.i(TAG, "Purchases configured. " + result.toString());
                if (result.isSuccess()) {
                    purchaseHelper.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
                        @Override
                        public void onSuccess(PurchasesInfo result) {
                            Log.i(TAG, "Purchases info successfully updated");
                            super.onSuccess(result);
                            if (afterInit != null) {
                                afterInit.run();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.i(TAG, "Purchases info update failed", e);
                            super.onError(e);
                            if (afterInit != null) {
                                afterInit.run();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Renders a fresh UI, shows popup reminders, then broadcasts the offline-submit action.
     * setPackage limits that broadcast to receivers in this app's own package.
     */
    private void onFontsLoaded() {
        renderApp(false);
        showPopups();
        Intent intent = new Intent(OfflineSubmitService.getOfflineSubmitIntentAction(this));
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void showPopups() {
        PopupReminders.showReminders(this);
    }

    /**
     * Returns without registering when no config is loaded; otherwise registers with the sender id
     * and the configured app id.
     */
    private void registryNotification() {
        final SnappiiApplication app = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();
        if (config == null) return;
        NotificationSupport notificationSupport = app.getAppModule().getNotificationSupport();
        notificationSupport.register(getApplicationContext(), getString(R.string.senderId), config.getAppId());
    }

    /**
     * A new intent for this running activity is treated as a startup request unless the config
     * check ends the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(!Utils.checkConfigAndGoodbye(this)) {
            StartupManager.doStartup(this, intent, requestor);
        }
    }

    /**
     * Each handler removes its sticky event first so registerSticky on the next resume does not
     * deliver it again.
     */
    public void onEventMainThread(BusMessages.RefreshApplication event) {
        EventBus.getDefault().removeStickyEvent(event);
        reloadApp();
    }

    public void onEventMainThread(BusMessages.ExitFromApplication event) {
        EventBus.getDefault().removeStickyEvent(event);
        exitFromApp(true);
    }

    public void onEventMainThread(BusMessages.ReloadApplication event) {
        EventBus.getDefault().removeStickyEvent(event);
        reloadApp();
    }

    /**
     * The app module decides whether a login change needs a full reload with reset load state or
     * only a fresh render.
     */
    public void onEventMainThread(BusMessages.UserInfoChanged event) {
        EventBus.getDefault().removeStickyEvent(event);
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule.shouldReloadAfterLoginChange(event.loginInfo)) {
            resetLoadRequestState(appModule);
            reloadApp();
        } else {
            refresh();
        }
    }

    /**
     * Null-safe for both the module and its load request; it sets update state 3 and clears the
     * branch selection before a reload.
     */
    private void resetLoadRequestState(SnappiiAppModule appModule) {
        if (appModule != null) {
            BranchedAppLoadRequest loadRequest = appModule.getLoadRequest();
            if (loadRequest != null) {
                loadRequest.setUpdateState(3);
                loadRequest.setBranchSelected(false);
            }
        }
    }

    /**
     * Both item types launch with request code 5080, which onActivityResult routes back to the
     * helper. Item types other than "subs" and "inapp" launch nothing. An IllegalStateException
     * from the helper is logged and shown as a retry toast.
     */
    public void onEventMainThread(final BusMessages.StartPurchaseEvent ape) {
        EventBus.getDefault().removeStickyEvent(ape);
        if (purchaseHelper == null) {
            Log.e(TAG, "PurchaseHelper is null while trying to launch purchase process for item " + ape.productId);
            return;
        }
        final ItemPurchaseListener purchaseListener = new ItemPurchaseListener(purchaseHelper, ape.productId, ape.callerControlId);
        try {
            switch (ape.purchaseItemType) {
                case "subs":
                    purchaseHelper.launchSubscriptionPurchaseFlow(this, ape.productId,
                            5080,
                            purchaseListener);
                    break;
                case "inapp":
                    purchaseHelper.launchPurchaseFlow(this, ape.productId,
                            5080,
                            purchaseListener);
                    break;
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            Toast.makeText(this, "An error occured. Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the subscriptions dialog for the control that asked for a subscription.
     */
    public void onEventMainThread(final BusMessages.NeedSubscription ns) {
        showSubscriptionsDialog(ns.callerControlId);
    }

    /**
     * The sticky event is removed by class. The dialog is not cancelable, so the user must choose.
     * Both buttons dismiss the refresh notification; only the positive one points the load request
     * at the event's app and branch with update state 1, starts the forced restart and finishes
     * this activity.
     */
    public void onEventMainThread(final BusMessages.RefreshAppRequestEvent event) {
        EventBus.getDefault().removeStickyEvent(BusMessages.RefreshAppRequestEvent.class);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false)
                .setTitle(Utils.getLocalString(this, "refreshNotificationAlertMessage", R.string.refreshNotificationAlertMessage, event.appName))
                .setMessage(Utils.getLocalString(this, "refreshNotificationDialogMessage", R.string.refreshNotificationDialogMessage, event.appName))
                .setPositiveButton(Utils.getLocalString(this, "okButton", R.string.okButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.cancelNotification(TabBottomAppActivity.this, NotificationSupport.REFRESH_NOTIFICATION_ID);
                                SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                                BranchedAppLoadRequest loadRequest = appModule.getLoadRequest();
                                loadRequest.setUpdateState(1);
                                loadRequest.setAppId(event.appId);
                                loadRequest.setBranchSelected(true);
                                loadRequest.setBranch(event.appBranch);
                                AppRestarter appRestarter = appModule.getAppRestarter();
                                dialog.dismiss();
                                Intent intent = appRestarter.forceStart(TabBottomAppActivity.this, loadRequest);
                                startActivity(intent);
                                finish();
                            }
                        })
                .setNegativeButton(Utils.getLocalString(this, "noButton", R.string.noButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Utils.cancelNotification(TabBottomAppActivity.this, NotificationSupport.REFRESH_NOTIFICATION_ID);
                                dialog.dismiss();
                            }
                        }).show();
    }

    public void onEventMainThread(final BusMessages.ChangeTab ct) {
        EventBus.getDefault().removeStickyEvent(ct);
        onTabChanged(ct.tabId);
    }

    /**
     * Tells the navigation presenter whether the current tab holds only its first form, so it can
     * adjust navigation and the action bar to match.
     */
    public void onEventMainThread(BusMessages.FormStackChanged formStackChanged) {
        EventBus.getDefault().removeStickyEvent(formStackChanged);
        ActionBarPresenter actionBarPresenter = SnappiiApplication.getInstance().getAppModule().getActionBarPresenter();
        FormManager formManager = SnappiiApplication.getFormManager();
        String tab = formManager.getCurrentTab();
        boolean oneFormOnTab = formManager.isFirstFormForTab(tab);
        navigationPresenter.applyNavigation(this, actionBarPresenter, oneFormOnTab);
    }

    /**
     * Shows the subscriptions dialog with the caller's control id in its arguments.
     */
    private void showSubscriptionsDialog(String callerControlId) {
        Bundle params = SubscriptionsDialogFragment.wrapControlIdParam(callerControlId);
        SubscriptionsDialogFragment subscr = new SubscriptionsDialogFragment();
        subscr.setArguments(params);
        subscr.show(getFragmentManager(), "SubscriptionsDialog");
    }

    /**
     * A static nested class, so it holds no reference to the activity. On a successful purchase it
     * reports the order, time, SKU and item type for the caller control, then refreshes purchase
     * info; unsuccessful results do nothing.
     */
    private static class ItemPurchaseListener implements PurchaseHelper.OnIabPurchaseFinishedListener {
        private PurchaseHelper purchaseHelper;
        private final String productId;
        private String callerControlId;

        public ItemPurchaseListener(PurchaseHelper purchaseHelper, String productId, String callerControlId) {
            this.purchaseHelper = purchaseHelper;
            this.productId = productId;
            this.callerControlId = callerControlId;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase info) {
            if (result.isSuccess()) {
                UserActivitySender.sendProductPurchased(callerControlId, info.getOrderId(),
                        new Date(info.getPurchaseTime()), info.getSku(), "", info.getItemType());
                purchaseHelper.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
                    @Override
                    public void onSuccess(PurchasesInfo result) {
                        PurchaseConfig pc = SnappiiApplication.getConfig().getPurchaseConfig();
                        if (pc.isEnforceRegistration()) {
                            UserLoginInfo ui = SnappiiApplication.getInstance().getUserInfo();
                            if (ui.equals(UserLoginInfo.EMPTY_USER)) {

                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * The fields saved across recreation; Serializable so putSerializable can place the whole
     * object in a Bundle.
     */
    public static class State implements Serializable {
        Integer appId;
        String appName;
        String appVersion;
        String appVersionMinor;
        String itunesVersion;
        String currentTab;
    }

}
