package com.solrafen.snappii.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {

    private static int EMPTY_DATASOURCE_ID = -100;

    public static int getOAuthDatasourceId(Control control){
        int outputId = EMPTY_DATASOURCE_ID;

        if (control instanceof UniversalForm){
            UniversalForm form = (UniversalForm) control;
            List<FormAction> actions = form.getActions();
            for (FormAction action: actions) {
                DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(action.getDataSourceId());
                if (action.isDataSourceAction() && dataSource != null && DataSource.Type.WEB_SERVICE.equals(dataSource.getType())
                        && !"none".equals(dataSource.getWebSettings().getoAuthMode())) {
                    outputId = dataSource.getId();
                    break;
                }
            }
        }else if (control instanceof AdvancedControl){
            AdvancedControl advancedControl = (AdvancedControl) control;
            int dataSourceId = advancedControl.getDataSourceId();
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
            if (dataSource != null && DataSource.Type.WEB_SERVICE.equals(dataSource.getType()) 
                    && !"none".equals(dataSource.getWebSettings().getoAuthMode())) {
                outputId = dataSourceId;
            }
        }


        return outputId;
    }

    public static boolean needRegistrationOAuth(int dataSourceId){
        return EMPTY_DATASOURCE_ID != dataSourceId;
    }

    public static void startOAuth(final NewSnappiiRequestor requestor, final int datasourceId,
                                  final Context context, final AsyncHandler<String> handler){

        String title = Utils.getLocalString("oAuthTitle", "Authentication Needed");
        Toast.makeText(context, title, Toast.LENGTH_LONG).show();


        new AsyncTask<Void, Void, String>(){

            FullScreenProgressDialog progressDialog;
            Exception error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = FullScreenProgressDialog.show((Activity) context);
            }

            @Override
            protected String doInBackground(Void... params) {
                String response = "";
                try {
                    response = requestor.startOAuth(datasourceId);
                } catch (Exception e) {
                    error = e;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                progressDialog.dismiss();

                if(StringUtils.isEmpty(response)){
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"), error));
                }else {
                    showOAuthDialog(response, context, handler);
                }
            }
        }.execute();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void showOAuthDialog(final String authenticationUrl, final Context context, final AsyncHandler<String> presentersHandler){
        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView wv = oAuthDialog.findViewById(R.id.oauth_web_view);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        final boolean oldCookiesEnabled = isCookiesEnabled(wv);
        setCookiesEnabled(wv, false);
        removeCookieForUrl(authenticationUrl);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                String successUrl = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String failureUrl = view.getContext().getString(R.string.oauthCallbackFailureUrl);

                if (url.contains(successUrl)) {
                    oAuthDialog.dismiss();
                    presentersHandler.onSuccess(url);
                } else if (url.contains(failureUrl)) {
                    oAuthDialog.dismiss();
                    presentersHandler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }
            }
        });

        oAuthDialog.setCancelable(true);
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                presentersHandler.onError(new RuntimeException(Utils.getLocalString("OAuthVerificationErrorMsg", "Verification of credentials failed")));
            }
        });
        oAuthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish(wv, oldCookiesEnabled);
            }
        });
        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                wv.loadUrl(authenticationUrl);
            }
        });

        //  Show the oAuthDialog
        oAuthDialog.show();
    }

    private static void removeCookieForUrl(final String authenticationUrl){
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies() == true) {
            String rawCookies = cookieManager.getCookie(authenticationUrl);

            if (StringUtils.isNotEmpty(rawCookies)){
                String[] cookies = rawCookies.split(";");
                for (int i = 0; i < cookies.length; i++) {
                    String[] cookiesParts = cookies[i].split("=");
                    String cookieName = cookiesParts[0].trim();
                    cookieManager.setCookie(authenticationUrl, cookieName + "=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            }else{
                CookieManager.getInstance().flush();
            }
        }
    }

    private static void finish(WebView wv, boolean oldCookiesEnabled) {
        setCookiesEnabled(wv, oldCookiesEnabled);
    }

    private static boolean isCookiesEnabled(WebView wv){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return CookieManager.getInstance().acceptThirdPartyCookies(wv);
        }else {
            return CookieManager.getInstance().acceptCookie();
        }
    }

    private static void setCookiesEnabled(WebView wv, boolean enabled){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, enabled);
        }else {
            CookieManager.getInstance().setAcceptCookie(enabled);
        }
    }
}
