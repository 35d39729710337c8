/*
 * Wraps the store's billing calls in a set-up, query and purchase API. startSetup must succeed
 * before updatePurchaseInfo or a purchase flow, and after dispose those calls throw. A purchase
 * flow stores its listener, item type and request code, then answers itself by building a result
 * Intent and passing it to handleActivityResult, which clears that state and reports one outcome.
 * Queried and bought purchases count only after verifyPurchase checks their signature. Queried
 * purchases are published to SnappiiApplication, where the static subscription and dialog helpers
 * read them together with the config's PurchaseConfig.
 */
package com.solrafen.snappii.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.solrafen.billing.BillingStandIn;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Talks to the app store's billing service: set-up, the query of owned items, and the purchase and
 * subscription flows. A purchase counts only when its data carries a valid SHA1withRSA signature of
 * the app's public key (the key given to the constructor, Base64 X.509); the owned items are kept
 * in SnappiiApplication's PurchasesInfo, which the subscription checks read.
 */
public class PurchaseHelper {

    /**
     * 0 and 1 are store codes for success and cancel; the two negative codes are what this class
     * reports for its own failures, such as unsupported subscriptions or a signature that does not
     * verify.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_ERROR = -1000;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    /**
     * Item types passed to BillingStandIn and stored in each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Extra keys of the result Intent: launchPurchaseFlow writes them and handleActivityResult
     * reads them.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Holds the application context when there is one, so the helper does not keep an Activity.
     */
    private final Context context;
    private final String signatureBase64;
    private boolean debugLog;
    private String debugTag = "PurchaseHelper";
    private boolean setupDone;
    private boolean subscriptionsSupported;
    private boolean disposed;
    /**
     * State of the running purchase flow; a non-null purchaseListener means a flow is in progress.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public PurchaseHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Set-up can run only once; a second call throws instead of checking billing again.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        String packageName = context.getPackageName();
        int response = BillingStandIn.isBillingSupported(packageName, ITEM_TYPE_INAPP);
        // On failure the store's code is passed on and setupDone stays false, so startSetup can be
        // called again.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
            }
            return;
        }
        // Subscription support is checked separately, and its failure only turns subscriptions
        // off.
        subscriptionsSupported = BillingStandIn.isBillingSupported(packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
        setupDone = true;
        logDebug("Setup successful. Subscriptions supported: " + subscriptionsSupported);
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    /**
     * Drops the running flow's listener, so a later handleActivityResult returns false, and blocks
     * any new set-up.
     */
    public void dispose() {
        setupDone = false;
        disposed = true;
        purchaseListener = null;
        purchasingItemType = null;
    }

    /**
     * Queries the owned in-app items and subscriptions, keeps them in SnappiiApplication and hands
     * them to the handler. Purchases whose signature does not verify are left out.
     */
    public void updatePurchaseInfo(AsyncHandler<PurchasesInfo> handler) {
        // Called before set-up or after dispose, this throws IllegalStateException instead of
        // calling the handler.
        checkSetupDone("updatePurchaseInfo");
        // Starts from an empty object each time, and publishes it only when every query succeeds,
        // so a failed query keeps the previous PurchasesInfo.
        PurchasesInfo info = new PurchasesInfo();
        try {
            queryPurchases(info, ITEM_TYPE_INAPP);
            if (subscriptionsSupported) {
                queryPurchases(info, ITEM_TYPE_SUBS);
            }
        } catch (Exception e) {
            // Any exception, such as a JSON error in a verified record, fails the whole update.
            handler.onError(e);
            return;
        }
        SnappiiApplication.getInstance().setPurchasesInfo(info);
        handler.onSuccess(info);
    }

    private void queryPurchases(PurchasesInfo info, String itemType) throws Exception {
        for (BillingStandIn.Record r : BillingStandIn.getPurchases(context.getPackageName(), itemType)) {
            if (verifyPurchase(r.data, r.signature)) {
                // PurchasesInfo keys by SKU, so when a SKU is reported twice the later record
                // wins.
                info.addPurchase(new Purchase(itemType, r.data));
            } else {
                // A record that does not verify is logged and skipped, not reported as an error.
                Log.w(debugTag, "Purchase signature verification failed, purchase ignored");
            }
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        // Only one flow at a time: a second call while a listener is held throws, even with a
        // different request code.
        if (purchaseListener != null) {
            throw new IllegalStateException("Can't start purchase of " + sku + " because another purchase is in progress.");
        }
        // Reported before any state is stored, so no flow is left pending.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Subscriptions are not available."), null);
            }
            return;
        }
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        // Stored before the handleActivityResult calls below, which deliver only when the request
        // code matches and a listener is held.
        this.requestCode = requestCode;
        this.purchasingItemType = itemType;
        this.purchaseListener = listener;
        BillingStandIn.Record answer = BillingStandIn.buy(act.getPackageName(), sku, itemType);
        Intent data = new Intent();
        // A null answer is turned into a cancel result (RESULT_CANCELED with code 1). An answer
        // becomes RESULT_OK with code 0 plus its data and signature, so the listener is called
        // before this method returns.
        if (answer == null) {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            handleActivityResult(requestCode, Activity.RESULT_CANCELED, data);
        } else {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, answer.data);
            data.putExtra(RESPONSE_INAPP_SIGNATURE, answer.signature);
            handleActivityResult(requestCode, Activity.RESULT_OK, data);
        }
    }

    /**
     * Handles the result of a purchase flow; returns false when the request code is not the one of
     * the running flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False for another request code, or when no flow is running, such as after dispose or
        // after the result was already handled.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        String itemType = purchasingItemType;
        // Cleared before the listener runs, so the listener can start the next purchase without
        // hitting the in-progress check.
        purchaseListener = null;
        purchasingItemType = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as 0, so RESULT_OK with valid data and signature alone is
        // a success.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Missing data or signature, or a failed check, reports -1003 with no Purchase.
            if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            Purchase purchase;
            try {
                // The item type saved when the flow began tags the purchase, because the Intent
                // does not carry it.
                purchase = new Purchase(itemType, purchaseData);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED || responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            // The store's code is passed on; for example, code 7 reports 7. Code 0 can reach here
            // only with a result code that is neither OK nor CANCELED, and then it is reported as
            // -1000, so it does not read as success.
            listener.onIabPurchaseFinished(new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR
                    : responseCode, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Never throws: an empty key, data or signature, a bad Base64 key, or any crypto error gives
     * false. The key is decoded again on each call, and the signature covers the data's UTF-8
     * bytes, so the data must be the exact string the store sent.
     */
    private boolean verifyPurchase(String data, String signature) {
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(debugTag, "Purchase signature check failed", e);
            return false;
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IAB helper was disposed of.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }

    private static PurchaseConfig purchaseConfig() {
        // Null when no config is loaded; callers then treat nothing as purchased or configured.
        return SnappiiApplication.getConfig() != null ? SnappiiApplication.getConfig().getPurchaseConfig() : null;
    }

    private static boolean isPurchased(String sku) {
        PurchasesInfo info = SnappiiApplication.getInstance().getPurchasesInfo();
        // False for a blank SKU (product not configured) and before the first successful update
        // has published a PurchasesInfo.
        return StringUtils.isNotBlank(sku) && info != null && info.isPurchased(sku);
    }

    /**
     * Reads only the last published purchase info and does not call the store.
     */
    public static boolean isMonthSubscriptionPurchased() {
        PurchaseConfig pc = purchaseConfig();
        return pc != null && isPurchased(pc.getMonthlySubscription());
    }

    public static boolean isYearSubscriptionPurchased() {
        PurchaseConfig pc = purchaseConfig();
        return pc != null && isPurchased(pc.getYearlySubscription());
    }

    /** The subscription dialog's text: how many free submissions were used in which period. */
    public static String getPurchaseDialogMessage() {
        PurchaseConfig pc = purchaseConfig();
        // Without a limit the generic text is used. With maxFreeSubmissions 3 and rate "Month" the
        // text is "You have used your 3 free submissions this month. Subscribe to submit more
        // forms."; "Ever", or any other rate, adds no period.
        if (pc == null || pc.getMaxFreeSubmissions() == null) {
            return "Subscribe to submit forms.";
        }
        String rate = pc.getFreeSubmissionRate();
        String period = "Month".equals(rate) ? " this month" : "Day".equals(rate) ? " today" : "";
        return "You have used your " + pc.getMaxFreeSubmissions() + " free submissions" + period
                + ". Subscribe to submit more forms.";
    }

    /** The yearly button's label, or null (button hidden) when no yearly product is configured. */
    public static String getPurchaseDialogYearButtonLabel() {
        PurchaseConfig pc = purchaseConfig();
        // The button is shown only when the yearly product id is not blank.
        return pc != null && StringUtils.isNotBlank(pc.getYearlySubscription()) ? "Yearly subscription" : null;
    }

    /** The monthly button's label, or null (button hidden) when no monthly product is configured. */
    public static String getPurchaseDialogMonthButtonLabel() {
        PurchaseConfig pc = purchaseConfig();
        return pc != null && StringUtils.isNotBlank(pc.getMonthlySubscription()) ? "Monthly subscription" : null;
    }
}
