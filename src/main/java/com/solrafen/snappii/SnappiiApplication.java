/*
 * Sets up process-wide services once when the process starts, then acts as the static access point
 * for the app that is loaded later. onCreate initializes storage providers with a default
 * configuration, the image loader, location, crash reporting, ads and the AWS cache. The per-app
 * objects (app module, localization provider, purchases) arrive later through setters. Until a
 * module is set, getConfig and getAppTheme return null and getProcessorUrl falls back to the
 * default provider. getPayPal builds its PayPal object lazily from the config, and onTrimMemory
 * records whether the app went to the background and then drops the in-memory caches.
 */
package com.solrafen.snappii;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.paypal.android.MEP.PayPal;
import com.squareup.leakcanary.LeakCanary;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.ShoppingCartOld;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.common.DrawableUtils;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.facebook.FacebookApi;
import com.solrafen.snappii.facebook.FacebookApiFactory;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.payments.paypal.PaypalSettings;
import com.solrafen.snappii.storage.ExternalStorageProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.SnappiiReportSenderFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are shown through a dialog and include the last 1000 logcat lines at Info level
 * and above, with timestamps. Old unsent reports are deleted at start, and reports go out through
 * SnappiiReportSenderFactory. CUSTOM_DATA carries the values put with putCustomData in onCreate
 * and initCustomAcraData.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.DIALOG,
        resDialogText = R.string.crashReportMessage,
        logcatArguments = { "-t", "1000", "-v", "time", "*:I"},
        mailTo = "support@mail.example",

        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH,

                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,

                ReportField.IS_SILENT,
                ReportField.STACK_TRACE,
                ReportField.CRASH_CONFIGURATION,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,

                ReportField.INSTALLATION_ID,
                ReportField.DEVICE_FEATURES,
                ReportField.ENVIRONMENT,
                ReportField.SHARED_PREFERENCES,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE,
                ReportField.SETTINGS_GLOBAL,

                ReportField.CUSTOM_DATA
        },

        deleteOldUnsentReportsOnApplicationStart = true,
        reportSenderFactoryClasses = { SnappiiReportSenderFactory.class}
)
public class SnappiiApplication extends MultiDexApplication {
    private static final String TAG = SnappiiApplication.class.getName();
	private static String versionName;

	// Handed unchanged to SAds.init at the end of onCreate.
	private static final String[] ADS_TEST_DEVICES = {
			"47516513320978CADB43E397C2F9478B",
			"78EE44CA42D66F1AB05C701D365CC94F"
	};

    // Holds the outcome of the most recent onTrimMemory call: true only for UI_HIDDEN or
    // BACKGROUND, and any other level resets it to false.
    private static boolean fromBackground;

	// Null until onCreate runs, so the static getters below must not be called before then, since
	// they dereference it.
	private static SnappiiApplication instance;
	public static SnappiiApplication getInstance() {
		return instance;
	}

	private static FormManager formManager;
	public static FormManager getFormManager() {
		return formManager;
	}

	// Returns null whenever no module is set, for example after AppLoader.prepareLoading clears it
	// and before loadInternal publishes a new one.
	public static Config getConfig() {
		return getInstance().getAppModule() != null ? getInstance().getAppModule().getConfig() : null;
	}

	public static AppTheme getAppTheme() {
		Config config = getConfig();
		return config != null ? config.getAppTheme() : null;
	}

	private int adBoundsCount;

    private SnappiiAppModule appModule;
    private PurchasesInfo purchasesInfo;
    private LocalizationProvider localizationProvider;

	// Created with the application and never replaced, so it lives as long as the process.
	private ShoppingCartOld shoppingCart = new ShoppingCartOld();

	private PayPal mPayPal;

	@Override

	public void onCreate() {
		// Assigned first, so getInstance and the static getters already work for every initializer
		// that follows.
		instance = this;
		super.onCreate();
        Log.i("SnappiiApplication", "onCreate");
		// Cached statically; getPayPal passes it to PayPal.initWithAppID.
		context = getApplicationContext();

		FacebookApi api = FacebookApiFactory.getApi();
		api.init(this);
		api.activateApp(this);

		formManager = new FormManager();

		// These providers use the default configuration here. AppLoader.initStorageProviders
		// re-initializes them with the loaded app's own StorageConfiguration.
		StorageConfiguration storageConfiguration = new StorageConfiguration.Builder(context).build();
		InternalStorageProvider.getInstance().init(storageConfiguration);
		ExternalStorageProvider.getInstance().init(storageConfiguration);

		DrawableUtils.initUIL(context);
        LocationProvider.init(context);

		try {
			versionName =  this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to an empty string when the package lookup fails, so versionName is never
			// left null after onCreate.
			versionName = "";
			Log.e(TAG, e.getMessage(), e);
		}

        // The following line triggers the initialization of ACRA
        ACRA.init(this);

		// ACRA.getErrorReporter is only usable after ACRA.init, so the custom screen data is added
		// after it.
		initCustomAcraData();

		ACRA.getErrorReporter().setEnabled(true);
		ACRA.getErrorReporter().putCustomData("build_version", "248f1f1");
		ACRA.getErrorReporter().putCustomData("build_date", "2017-02-13 17:01:20");

		// Lowers ORMLite logging to INFO through the system property that its logger reads.
		System.setProperty("com.j256.ormlite.logger.level", com.j256.ormlite.logger.Log.Level.INFO.name());

		LeakCanary.install(this);

		SAds.init(ADS_TEST_DEVICES);

        AwsWrapper.loadCachingConfiguration(this);
	}

	// Reports the physical screen size. Pixels divided by dots-per-inch gives inches per axis, and
	// Pythagoras gives the diagonal. For example, 1080x1920 at 480 dpi on both axes gives 2.25 x
	// 4.0 inches and a diagonal of sqrt(21.0625), about 4.59.
	private void initCustomAcraData() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float widthDpi = metrics.xdpi;
		float heightDpi = metrics.ydpi;
		// An int divided by a float is float division, so fractional inches are kept.
		float widthInches = widthPixels / widthDpi;
		float heightInches = heightPixels / heightDpi;
		double diagonalInches = Math.sqrt(
				(widthInches * widthInches)
						+ (heightInches * heightInches));

		ACRA.getErrorReporter().putCustomData("widthPixels", Integer.toString(widthPixels));
		ACRA.getErrorReporter().putCustomData("heightPixels", Integer.toString(heightPixels));
		ACRA.getErrorReporter().putCustomData("widthDpi", Float.toString(widthDpi));
		ACRA.getErrorReporter().putCustomData("heightDpi", Float.toString(heightDpi));
		ACRA.getErrorReporter().putCustomData("widthInches", Float.toString(widthInches));
		ACRA.getErrorReporter().putCustomData("heightInches", Float.toString(heightInches));
		ACRA.getErrorReporter().putCustomData("diagonalInches", Double.toString(diagonalInches));
	}

	// Clearing the cached instance makes the next getPayPal call build a fresh one.
	public void cleanPayPal() {
		mPayPal = null;
	}

	// The cached instance is rebuilt only when it is null or its shipping flag differs from the
	// request. For example, an instance built with shipping true is replaced on getPayPal(false).
	// Without a config, or without PayPal settings, the previous instance (possibly null) is
	// returned untouched. An init failure is logged, and whatever is cached is returned.
	public PayPal getPayPal(boolean shipping) {
		Config config = getConfig();

		if (config == null) {
			return mPayPal;
		}

		if(mPayPal == null || mPayPal.getShippingEnabled() != shipping) {
			try {
				PaypalSettings settings = config.getPaypalSettings();
				if (settings != null) {
					// Sandbox uses environment 0 with the fixed sandbox id; live uses environment
					// 1 with the live app id from the config.
					if(settings.isSandbox()) {
						 // app id for paypal sandbox
							mPayPal = PayPal.initWithAppID(getContext(), "PAYPAL_SANDBOX_APP_ID", 0);
					} else {
							mPayPal = PayPal.initWithAppID(getContext(), settings.getLiveAppId(), 1);
					}
					// These settings apply only to the newly created instance.
					mPayPal.setLanguage("en_US");
					mPayPal.setShippingEnabled(shipping);
					mPayPal.setDynamicAmountCalculationEnabled(false);
				}
			} catch(Exception e) {
				Log.e(TAG, "PayPal init:", e);
			}
		}
		return mPayPal;
	}

    private static Context context;

    public static Context getContext() {
        return context;
    }

	public boolean isPreview() {
		return getResources().getBoolean(R.bool.isPreviewApp);
	}

	// Falls back to the default provider's URL while no app module is loaded.
	public synchronized String getProcessorUrl() {
		return appModule != null ? appModule.getProcessorUrlProvider().getProcessorUrl() :
				DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
	}

	/** A config URL without a scheme names a file of the backend: it is taken relative to the processor URL. */
	public String resolveUrl(String url) {
		// Null, empty, and any string containing a colon anywhere are returned unchanged.
		// Everything else goes through URI.resolve. A processor path ending in "/api/" plus
		// "img/x.png" gives ".../api/img/x.png". Without the trailing slash, "api" is replaced,
		// giving ".../img/x.png".
		return url == null || url.isEmpty() || url.contains(":") ? url : java.net.URI.create(getProcessorUrl()).resolve(url).toString();
	}

	// Null until a caller sets it through setWindowRect.
	private Rect windowRect;

	public void setWindowRect(Rect rect){
		this.windowRect = rect;
	}

 	public Rect getWindowRect(){
		return windowRect;
	}

	// Never returns null: with no module, or no stored user, it returns UserLoginInfo.EMPTY_USER.
	public UserLoginInfo getUserInfo() {
		UserLoginInfo info = null;
		if (getAppModule() != null) {
			info = getAppModule().getUserCredentialsProvider().getUserInfo();
		}
		if (info == null) {
			info = UserLoginInfo.EMPTY_USER;
		}
		return info;
	}

	// Does nothing when no app module is loaded, so the info is dropped.
	public void setUserInfo(UserLoginInfo info) {
		if (getAppModule() != null) {
			getAppModule().getUserCredentialsProvider().storeUserInfo(info);
		}
	}

    // Delegates to the current LocationProvider strategy. LocationProvider is initialized in
    // onCreate and again in AppLoader.onLoaded.
    public Location getLocation() {
        return LocationProvider.getStrategy().getLocation();
    }

    public Address getAddress() {
        return LocationProvider.getStrategy().getAddress();
    }

    public String getDistanceUnits() {
        return LocationProvider.getStrategy().getDistanceUnits();
    }

	public int getAdBoundsCount() {
		return adBoundsCount;
	}

	public void setAdBoundsCount(int adBoundsCount) {
		this.adBoundsCount = adBoundsCount;
	}

	public PurchasesInfo getPurchasesInfo() {
		return purchasesInfo;
	}

	public ShoppingCartOld getShoppingCart() {
		return shoppingCart;
	}

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    public void setLocalizationProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    public SnappiiAppModule getAppModule() {
        return appModule;
    }

    public void setAppModule(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    // The font cache belongs to the loaded module, so it is cleared only when a module exists.
    private void clearMemoryCache() {
        DataSourceManager.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearMemoryCache();
        FormulasEngine.clearCache();
        if (appModule != null) {
            appModule.getFontsProvider().clearMemoryCache();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // The flag is recorded before anything else, and caches are cleared on every trim call
        // whatever the level.
        setFromBackground(level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_BACKGROUND);
        super.onTrimMemory(level);
        Log.e(TAG, "onTrimMemory at level " + level);
        clearMemoryCache();
    }

    public static boolean isFromBackground() {
        return fromBackground;
    }

    public static void setFromBackground(boolean val) {
        fromBackground = val;
    }
}
