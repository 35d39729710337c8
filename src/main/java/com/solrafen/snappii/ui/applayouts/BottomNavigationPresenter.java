package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.adapters.MoreTabAdapter;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs in a bar below the screen. With more tabs than fit, the last place is "More", which lists
 * the others over the screen.
 */
class BottomNavigationPresenter extends BaseNavigationPresenter {
    static final int MAX_ITEMS = 5;
    private static final String MORE_ID = "navigation_more";

    private final List<View> items = new ArrayList<>();
    private final List<String> itemIds = new ArrayList<>();
    private List<Control> moreTabs = new ArrayList<>();
    private RecyclerView moreList;
    private BottomDecorationLayoutProvider decoration;

    BottomNavigationPresenter(SnappiiAppModule appModule, RootViewHolderImpl rootViewHolder) {
        super(appModule, rootViewHolder);
    }

    @Override
    protected void showLayout(Activity activity) {
        decoration = new BottomDecorationLayoutProvider(getNavigationTheme());
        items.clear();
        itemIds.clear();

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        FrameLayout screen = new FrameLayout(activity);
        View main = rootViewHolder.getRootView();
        if (main.getParent() instanceof ViewGroup) {
            ((ViewGroup) main.getParent()).removeView(main);
        }
        screen.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        List<Control> barTabs = tabs;
        moreTabs = new ArrayList<>();
        if (tabs.size() > MAX_ITEMS) {
            barTabs = new ArrayList<>(tabs.subList(0, MAX_ITEMS - 1));
            moreTabs = new ArrayList<>(tabs.subList(MAX_ITEMS - 1, tabs.size()));
        }

        if (!tabs.isEmpty()) {
            View divider = new View(activity);
            divider.setBackgroundColor(decoration.getDividerColor());
            column.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)));

            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setBackgroundColor(decoration.getNavigationBackgroundColor());
            for (final Control tab : barTabs) {
                addItem(activity, bar, tab.getControlId(), tab.getName(), tab);
            }
            if (!moreTabs.isEmpty()) {
                addItem(activity, bar, MORE_ID, Utils.getLocalString("moreButton", "More"), null);
                screen.addView(createMoreList(activity), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 56)));
        }
        activity.setContentView(column);
    }

    private void addItem(Context context, LinearLayout bar, final String id, String label, Control tab) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setClickable(true);

        ImageView icon = new ImageView(context);
        if (tab != null) {
            setIcon(icon, tab, decoration.getItemIconTintList());
        }
        item.addView(icon, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));

        TextView text = new TextView(context);
        text.setText(label);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setSingleLine(true);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(decoration.getItemTextColor());
        if (tab != null) {
            text.setTypeface(StylingUtils.getTypeFaceOneOf(tab.getCustomFontName()));
        }
        item.addView(text);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(id);
            }
        });
        bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        items.add(item);
        itemIds.add(id);
    }

    private View createMoreList(Context context) {
        moreList = new RecyclerView(context);
        moreList.setLayoutManager(new LinearLayoutManager(context));
        moreList.setBackgroundColor(decoration.getNavigationBackgroundColor());
        MoreTabAdapter adapter = new MoreTabAdapter(moreTabs, decoration);
        adapter.setItemListener(new MoreTabAdapter.ItemListener() {
            @Override
            public void onItemClick(String viewId) {
                moreList.setVisibility(View.GONE);
                openTab(viewId);
            }
        });
        moreList.setAdapter(adapter);
        moreList.setVisibility(View.GONE);
        return moreList;
    }

    private void onItemClick(String id) {
        if (MORE_ID.equals(id)) {
            moreList.setVisibility(moreList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        if (moreList != null) {
            moreList.setVisibility(View.GONE);
        }
        openTab(id);
    }

    @Override
    protected void showSelection(String tabId) {
        boolean inMore = false;
        for (Control tab : moreTabs) {
            if (tab.getControlId().equals(tabId)) {
                inMore = true;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            String id = itemIds.get(i);
            boolean selected = inMore ? MORE_ID.equals(id) : id.equals(tabId);
            setSelected(items.get(i), selected);
        }
    }

    private static void setSelected(View view, boolean selected) {
        view.setSelected(selected);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setSelected(selected);
            }
        }
    }

    @Override
    public boolean backButtonPressed() {
        if (moreList != null && moreList.getVisibility() == View.VISIBLE) {
            moreList.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
