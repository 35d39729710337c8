/*
 * Turns a form's controls, already split into pages, into ViewPager pages. For each page,
 * instantiateItem lays the controls out in an ExpandableAbsoluteLayout through LayoutBuilder and
 * filters them by the current user type. It binds each built SView to its value from the shared
 * SFormValue and records the views in visibleViews under the page index. setFormValue must be
 * called before any non-empty page is instantiated, because the layout step reads the form value
 * at once. An optional Listener is told when each page starts being built and when it is done.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.InnerScrollView;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormPageAdapter extends PagerAdapter {

    private static final String TAG = FormPageAdapter.class.getName();

    /**
     * One control list per pager page; getCount reports its size, or 0 when it is null.
     */
    private List<List<Control>> pages;
    /**
     * Views built for each page, indexed by page position; destroyItem empties a slot instead of
     * removing it, so later indices stay aligned with page positions.
     */
    private List<List<SView>> visibleViews;
    private SFormValue formValue;
    private SViewFactory sViewFactory;
    private SButtonListener sButtonListener;
    private Listener listener;

    public FormPageAdapter(SViewFactory sViewFactory, List<List<Control>> pages, SButtonListener sListener) {
        this.pages = pages;
        visibleViews = new ArrayList<>();

        this.sViewFactory = sViewFactory;
        sButtonListener = sListener;

        // At least one slot is created, even for a null or empty page list; three pages give three
        // empty slots.
        int pageCount = 1;
        if (pages != null && !pages.isEmpty()) {
            pageCount = pages.size();
        }
        for (int i = 0; i < pageCount; ++i) {
            visibleViews.add(new ArrayList<SView>());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // This fires before the context check below, so a container with no context still gets the
        // start call, but never onPageCreated, and the page is returned as null.
        if (listener != null) {
            listener.onPageCreationStarted(FormPageAdapter.this, position);
        }

        Context context = container.getContext();
        if (context == null) {
            return null;
        }

        final List<SView> viewsOnPage = new ArrayList<>();
        View view;
        // A page with no controls, or an adapter with no pages at all, still gets an empty
        // FrameLayout so the pager has a view to hold.
        if (pages.isEmpty() || pages.get(position).isEmpty()) {
            view =  new FrameLayout(context);
            container.addView(view);
        } else {
            final List<Control> buttons = pages.get(position);

            ExpandableAbsoluteLayout absoluteLayout = new ExpandableAbsoluteLayout(context);
            // The callbacks below filter and bind each control as LayoutBuilder creates its view,
            // and viewsOnPage collects the views in creation order.
            LayoutBuilder.buildLayout(buttons, absoluteLayout, formValue.getDatasourceItem(), false, sViewFactory, new LayoutBuilder.LayoutBuilderListener() {

                @Override
                public boolean onPreCreated(Control control) {
                    // The answer LayoutBuilder gets for each control is the user-type check in
                    // checkButtonOnAllowed.
                    return checkButtonOnAllowed(control);
                }

                @Override
                public void onViewCreated(Control control, SView sView) {
                    SValue value = formValue.getValueByControlId(control.getControlId());
                    if (value != null) {
                        // A value counts as enabled only when its view is both enabled and
                        // visible, and it is tied to the form value as its parent.
                        value.setEnabled(sView.isEnabled() && sView.isVisible());
                        value.setParentValue(formValue);
                    }
                    // The view receives its value even when none was found for that control id, in
                    // which case null is passed.
                    sView.setValue(value);
                    if (sView instanceof SClickable) {
                        ((SClickable) sView).setSButtonClickListener(sButtonListener);
                    }
                    // Only inputs configured to save history get history enabled and are
                    // registered with InputHistoryManager under their control id; for other
                    // inputs, history is switched off.
                    if ((sView instanceof HasInputHistory) && (control instanceof FormInput)) {
                        ((HasInputHistory) sView).setHistoryEnabled(((FormInput) control).isSaveInputHistory());
                        if (((FormInput) control).isSaveInputHistory()) {
                            InputHistoryManager.setInputHistory(control.getControlId(), (HasInputHistory) sView);
                        }
                    }
                    viewsOnPage.add(sView);
                }

                @Override
                public void onBuildStarted() {

                }

                @Override
                public void onBuildFinished() {

                }
            });

            // A page holding a single FULL_SCREEN control, or the one control of a wrapping form,
            // fills the container with no scroll view around it.
            if (isFullScreen(buttons)) {
                container.addView(absoluteLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view = absoluteLayout;
            } else {
            	NestedScrollView scrollView;
				// Controls of a form whose owning UniversalForm is a framed view get an
				// InnerScrollView; every other form gets a LockableScrollView.
				if (isParentInFramedView()) {
					scrollView = new InnerScrollView(context);
				} else {
					scrollView = new LockableScrollView(context);
				}
                // Inside the scroll view the layout is as wide as the page and as tall as its
                // content, so taller content scrolls vertically.
                scrollView.addView(absoluteLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(scrollView);
                view = scrollView;
            }
        }

        // The slot for this position is replaced, not appended to, so rebuilding a page does not
        // duplicate its views.
        visibleViews.set(position, viewsOnPage);
        view.setTag(position);

        if (listener != null) {
            listener.onPageCreated(FormPageAdapter.this, position, view);
        }

        return view;
    }

    private boolean isFullScreen(List<Control> buttons) {
        // The page must hold exactly one control: a page with two controls goes into a scroll view
        // even if one of them is FULL_SCREEN.
        return buttons.size() == 1 && (buttons.get(0).getControlType() == ControlType.FULL_SCREEN || sViewFactory.isWrapped());
    }

    private boolean isParentInFramedView() {
    	boolean isParentFramed = false;
		// The control that owns the form is found by the form value's control id; anything other
		// than a UniversalForm with FRAMED_VIEW gives false.
		Control parent = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
    	if (parent instanceof UniversalForm) {
			if ( ((UniversalForm) parent).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
				isParentFramed = true;
			} else {
				isParentFramed = false;
			}
    	}
		return isParentFramed;
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The page object returned by instantiateItem is the view itself, so it can be removed
        // directly.
        container.removeView((View) object);
        visibleViews.get(position).clear();
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This matches because instantiateItem returns the page view itself as the key object.
        return view.equals(o);
    }

    /**
     * Users with no user info are checked as "anonymous"; a control with no allowed-type settings
     * is allowed for every user type.
     */
    public static boolean checkButtonOnAllowed(Control button) {
        String type = "anonymous";
        if (SnappiiApplication.getInstance().getUserInfo() != null) {
            type = SnappiiApplication.getInstance().getUserInfo().getUserType();
        }
        UserTypeSettings typeSettings = button.getAllowedUserTypes();

        return (typeSettings == null || typeSettings.isTypeAllowed(type));
    }

    /**
     * Flattens every page's views into one new list, in page order; destroyed pages contribute
     * nothing.
     */
    public List<SView> getVisibleViews() {
        List<SView> views = new ArrayList<>();
        for (List<SView> viewsOnPage : visibleViews) {
            views.addAll(viewsOnPage);
        }

        return views;
    }

    public List<SView> getViewsOnPage(int pageNumber) {

        // An index past the last slot yields an immutable empty list instead of throwing.
        return visibleViews.size() > pageNumber ? visibleViews.get(pageNumber) : Collections.<SView>emptyList();
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callback pair around instantiateItem: the start call comes first, and the created call comes
     * with the finished page view.
     */
    public interface Listener {
        void onPageCreated(FormPageAdapter formPageAdapter, int position, View pageView);

        void onPageCreationStarted(FormPageAdapter formPageAdapter, int position);
    }
}
