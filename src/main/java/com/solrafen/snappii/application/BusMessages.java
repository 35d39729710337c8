/*
 * Holds the event types exchanged over EventBus as static nested classes. Each is a plain payload
 * carrier: subscribers get the data from public fields or getters, and the classes with no fields
 * act purely as signals. Apart from the request set through ChooseAppBranch's setter, the data is
 * fixed at construction.
 */
package com.solrafen.snappii.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.config.UserLoginInfo;

public class BusMessages {

    /**
     * The only event whose payload is set through a setter after creation instead of the
     * constructor.
     */
    public static final class ChooseAppBranch {
        private BranchedAppLoadRequest request;

        public void setRequest(BranchedAppLoadRequest request) {
            this.request = request;
        }

        public BranchedAppLoadRequest getRequest() {
            return request;
        }
    }

    /**
     * Carries the module, the request that failed and the exception together, so a subscriber can
     * report the error or retry.
     */
    public static final class AppLoadError {
        public SnappiiAppModule appModule;
        public BranchedAppLoadRequest appLoadRequest;
        public Exception exception;

        public AppLoadError(SnappiiAppModule appModule, BranchedAppLoadRequest appLoadRequest, Exception exception) {
            this.appModule = appModule;
            this.appLoadRequest = appLoadRequest;
            this.exception = exception;
        }
    }

    public static final class AppUpdateRequest {
        public BranchedAppLoadRequest request;

        public AppUpdateRequest(BranchedAppLoadRequest request) {
            this.request = request;
        }
    }

    public static final class AppLoadedMessage {
        public SnappiiAppModule appModule;

        public AppLoadedMessage(SnappiiAppModule appModule) {
            this.appModule = appModule;
        }
    }

    public static final class ExitFromApplication {
    }

    public static final class ReloadApplication {
    }

    /**
     * Posted sticky by BaseActionBarPresenter.refreshApp after login or logout.
     */
    public static final class RefreshApplication {
    }

    /**
     * Carries the new login info. UserLoginInfo.EMPTY_USER elsewhere marks no logged-in user.
     */
    public static final class UserInfoChanged {
        public UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }
    }

    /**
     * Names the product, its purchase item type and the control that asked for it, so the result
     * can be sent back to that control.
     */
    public static class StartPurchaseEvent {
        public String productId;
        public String purchaseItemType;
        public String callerControlId;

        public StartPurchaseEvent(String productId, String purchaseItemType, String callerControlId) {
            this.productId = productId;
            this.purchaseItemType = purchaseItemType;
            this.callerControlId = callerControlId;
        }
    }

    public static class NeedSubscription {
        public String callerControlId;

        public NeedSubscription(String callerControlId) {
            this.callerControlId = callerControlId;
        }
    }

    /**
     * Pairs a location fix with its address. Both are stored as given, so either may be null.
     */
    public static final class UpdateLocation {
        public Location location;
        public Address address;

        public UpdateLocation(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }

    /**
     * Identifies the app to refresh by id, branch, config version and name. The branch is an int,
     * as in BranchedAppLoadRequest.
     */
    public static class RefreshAppRequestEvent {
        public long appId;
        public int appBranch;
        public ConfigVersion appVersion;
        public String appName;

        public RefreshAppRequestEvent(long appId, int appBranch, ConfigVersion appVersion, String appName) {
            this.appId = appId;
            this.appBranch = appBranch;
            this.appVersion = appVersion;
            this.appName = appName;
        }
    }

    public static class FormStackChanged {
    }

    /**
     * Carries the id of the tab to switch to, the same kind of string id that
     * FormManager.getCurrentTab returns.
     */
    public static class ChangeTab {

        public String tabId;

        public ChangeTab(String tabId) {
            this.tabId = tabId;
        }
    }

}
