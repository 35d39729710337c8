/*
 * Gives every screen a shared layout: a toolbar set as the action bar and a content container that
 * subclasses fill through inflateContent. When the application module is available, its action bar
 * presenter styles the bar with the app theme and sets up navigation; when the module is null, the
 * bar keeps its default look. The toolbar's home button calls onBack, which subclasses may
 * override and which closes the screen by default.
 */
package com.solrafen.snappii.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.ui.applayouts.RootViewHolderImpl;

/**
 *         Base class for all activities
 */
public class BaseActivity extends AppCompatActivity {
    private RootViewHolderImpl rootViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_layout);
        View mainContent = findViewById(R.id.main_content);
        this.rootViewHolder = new RootViewHolderImpl(mainContent);
        setSupportActionBar(rootViewHolder.getToolbar());

        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule != null) {
            appModule.getActionBarPresenter().applyStyle(this, appModule.getConfig().getAppTheme());
            appModule.getActionBarPresenter().applyNavigation(this, true);
        }


    }

    protected final Toolbar getToolbar() {
        return this.rootViewHolder.getToolbar();
    }

    protected final ViewGroup getContentContainer() {
        return this.rootViewHolder.getContentView();
    }

    /**
     * Attaches the inflated layout to the content container. As LayoutInflater does when
     * attaching, it returns that container, not the root of the new layout.
     */
    protected final View inflateContent(int layoutResId) {
        return getLayoutInflater().inflate(layoutResId, getContentContainer(), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        if (item.getItemId() == android.R.id.home) {
            // User pressed back button
            onBack();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Perform processing of user's Back button (<-) click
     */
    protected void onBack() {
        finish();
    }

}
