package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.form.FormBehaviourConfig;
import com.solrafen.snappii.ui.view.form.FormResult;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the form on top of the form stack: its FormView, under it the submit button when the
 * form has one, and the menu items its views add. Arguments are those NavigationBroadcastReceiver
 * sets: "controlId", "action_from", "action_to", "navigationDirection", and "formResult",
 * "returned_start_arguments" and "start_arguments" when there are such.
 */
public class FormFragment extends Fragment implements AppMenuProvider {
    private static final String TAG = FormFragment.class.getSimpleName();
    private static final String STATE_KEY = "formViewState";
    private static final int FIRST_MENU_ITEM_ID = 0x5000;

    private FormView formView;
    private final List<CustomMenuItem> customMenuItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Config config = SnappiiApplication.getConfig();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String controlId = args.getString("controlId");
        Control control = config != null && controlId != null ? config.getControlById(controlId) : null;
        if (control == null) {
            Log.e(TAG, "No form to show for " + controlId);
            return new FrameLayout(activity);
        }

        SFormValue formValue = findValue(controlId);
        boolean fresh = formValue == null;
        if (fresh) {
            formValue = new SFormValue(controlId);
        }
        fresh = fresh || formValue.getStateBundle() == null;

        Bundle startArguments = args.getBundle("start_arguments");
        formView = FormView.createView(activity, control);
        formView.setAppMenuProvider(this);
        if (startArguments != null) {
            formView.setType(startArguments.getInt(FormManager.EXTRA_FORM_VIEW_TYPE, 0));
            formView.setParentControlId(startArguments.getString(FormManager.EXTRA_PARENT_CONTROL_ID));
        }
        formView.setChangeTitleListener(new FormView.OnChangeTitleListener() {
            @Override
            public void onChangeTitle(Control control, int pageIndex, String title) {
                showTitle(title);
            }
        });
        formView.setBehaviourConfig(createBehaviour(args, fresh));
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_KEY) != null) {
            formView.loadState(savedInstanceState.getSerializable(STATE_KEY));
        }
        formView.setValue(formValue);
        formView.performBehaviour();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(formView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (control instanceof UniversalForm && ((UniversalForm) control).isShowSubmitButton()) {
            layout.addView(createSubmitButton(activity, (UniversalForm) control),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (control instanceof AbstractTableInput || TableSelectionControl.isTableSelectionControl(control)) {
            // A table row or selection form returns its value to the opening form through formSave.
            Button save = new Button(activity);
            save.setText(Utils.getLocalString("saveButton", "Save"));
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formView.formSave();
                }
            });
            layout.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }

    /**
     * The value the form stack holds for the form (so values and state survive going to another
     * form and back), or null when the form is not on top of it.
     */
    private static SFormValue findValue(String controlId) {
        FormManager formManager = SnappiiApplication.getFormManager();
        SFormValue current = formManager != null ? formManager.getCurrentValue() : null;
        return current != null && controlId.equals(current.getControlId()) ? current : null;
    }

    /**
     * A form opened afresh loads its draft and computes its defaults; one that a child form
     * closed on with a result takes that result.
     */
    private static FormBehaviourConfig createBehaviour(Bundle args, boolean fresh) {
        FormBehaviourConfig behaviour = new FormBehaviourConfig();
        behaviour.needLoad = fresh;
        behaviour.needCalcDefault = fresh;
        behaviour.needRefreshManualControls = fresh;
        behaviour.needSaveInitialState = fresh;
        Serializable result = args.getSerializable("formResult");
        if (result instanceof SFormValue) {
            FormResult formResult = new FormResult();
            formResult.resultValue = (SFormValue) result;
            Serializable from = args.getSerializable("action_from");
            formResult.resultNavigationAction = from instanceof FormManager.NavigationAction
                    ? (FormManager.NavigationAction) from : null;
            Bundle returned = args.getBundle("returned_start_arguments");
            if (returned != null) {
                formResult.tableId = returned.getString(FormManager.EXTRA_TABLE_ID);
                formResult.position = returned.containsKey(FormManager.EXTRA_POSITION)
                        ? returned.getInt(FormManager.EXTRA_POSITION) : null;
                formResult.parentControlId = returned.getString(FormManager.EXTRA_PARENT_CONTROL_ID);
            }
            behaviour.formResult = formResult;
            behaviour.needProcessResult = true;
        }
        return behaviour;
    }

    private Button createSubmitButton(Activity activity, UniversalForm form) {
        Button button = new Button(activity);
        String label = form.getSubmitButtonLabel();
        button.setText(label != null && !label.isEmpty() ? label : Utils.getLocalString("submitButton", "Submit"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formView != null) {
                    formView.formSubmit();
                }
            }
        });
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (formView != null) {
            formView.onResume();
            sendActivityResults();
            showTitle(formView.getControl() != null ? formView.getControl().getTitle() : null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (formView != null) {
            formView.onPause();
            formView.saveFormState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (formView != null) {
            outState.putSerializable(STATE_KEY, formView.getState());
        }
    }

    @Override
    public void onDestroyView() {
        if (formView != null) {
            formView.onDestroyView();
        }
        super.onDestroyView();
    }

    /**
     * Back within the form: its views first, then closing it (its draft is saved) unless it is
     * the first form of the tab.
     *
     * @return whether the form used the back press
     */
    public boolean goBack() {
        if (formView == null) {
            return false;
        }
        if (formView.onBackButtonPressed()) {
            return true;
        }
        FormManager formManager = SnappiiApplication.getFormManager();
        if (formManager.isFirstFormForTab(formManager.getCurrentTab())) {
            return false;
        }
        formView.saveFormData(new Executor() {
            @Override
            public void execute() {
                formView.goBack(false);
            }
        }, false);
        return true;
    }

    /**
     * Hands the activity results that came back for the form's views to them.
     */
    @Deprecated
    public void sendActivityResults() {
        if (formView == null) {
            return;
        }
        List<SBundle> results = ActivityResultBus.getInstance().takeResults();
        if (!results.isEmpty()) {
            formView.sendActivityResults(results);
        }
    }

    private void showTitle(String title) {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        Activity activity = getActivity();
        if (appModule == null || activity == null) {
            return;
        }
        ActionBarPresenter presenter = appModule.getActionBarPresenter();
        if (presenter != null) {
            presenter.setTitle(activity, title != null ? title : "");
        }
    }

    @Override
    public void clearAllCustomMenuItems() {
        customMenuItems.clear();
        invalidateMenu();
    }

    @Override
    public void addCustomMenuItems(List<CustomMenuItem> items) {
        customMenuItems.addAll(items);
        invalidateMenu();
    }

    private void invalidateMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        for (int i = 0; i < customMenuItems.size(); i++) {
            CustomMenuItem item = customMenuItems.get(i);
            MenuItem menuItem = menu.add(Menu.NONE, FIRST_MENU_ITEM_ID + i, Menu.NONE, item.title != null ? item.title : "");
            if (item.icon != null) {
                menuItem.setIcon(item.icon);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId() - FIRST_MENU_ITEM_ID;
        if (index >= 0 && index < customMenuItems.size()) {
            Runnable action = customMenuItems.get(index).action;
            if (action != null) {
                action.run();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
