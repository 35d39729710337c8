/*
 * Downloads a PDF, checks its page count and permissions in a hidden WebView, and then shows one
 * web-rendered page per ViewPager item, where users fill existing fields or add their own. Field
 * taps come in through the page listener callbacks (requestValue, fieldAdded, newFieldRequest).
 * These build lists of MenuAction objects by field type and run one directly or offer several in a
 * menu dialog. currentActionState records the action and page in progress, so that results from
 * other activities, or a saved State after recreation, reach the right field. Work that needs the
 * adapter or a given page waits in afterDocumentPreloaded and afterPageCreated until that becomes
 * available. getValue and getLazyValue gather the fields of all created pages into the
 * SPdfFormValue passed to setValue.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.BuildConfig;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.asynctask.EncodeCodeHelper;
import com.solrafen.snappii.asynctask.FileDownloadTask;
import com.solrafen.snappii.config.HelpMessageMode;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.PDFForms.Security.PasswordHandler;
import com.solrafen.snappii.ui.view.PDFForms.Security.PermissionsHandler;
import com.solrafen.snappii.ui.view.PDFForms.Security.SecurityHandlersFactory;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PdfViewer extends FrameLayout implements ViewPager.OnPageChangeListener,
		HasSerializableState, LazyView, PdfFormPagerAdapter.Listener,
		PdfPageView.PageListener, WebAppInterface.WebAppListener, SCanBeChanged, SView<SPdfFormValue>, WaitActivityResult, WantToAppMenu {
	public static final String TAG = PdfViewer.class.getSimpleName();
	/**
	 * Used as the view id source, the config lookup key, the help preferences suffix and the
	 * routing key for activity results.
	 */
	private String controlId;
	private ViewPager viewPager;
	private PageIndicator pageIndicator;
	private String filePath;
	private ImageButton zoomIn;
	private ImageButton zoomOut;
	/**
	 * Stays null until onDocumentPreLoaded runs, so every method that walks pages checks it first.
	 */
	private PdfFormPagerAdapter pagerAdapter = null;
	/**
	 * Page view of the selected pager item; null while that item's view is not created. Zoom
	 * buttons and field actions call it without a null check.
	 */
	private PdfPageView currentPageView = null;
	/**
	 * Shared record of the running field action, its index in the action list it came from, its
	 * sub-index, and its 1-based page number; it routes activity results and is saved by getState.
	 */
	private CurrentActionState currentActionState = new CurrentActionState();
	private PdfFieldsToolbarWindow toolbarWindow;
	/**
	 * Each runnable runs once, in insertion order, right after the adapter is attached, and is
	 * then removed.
	 */
	private List<Runnable> afterDocumentPreloaded = new ArrayList<Runnable>();
	/**
	 * Keyed by 0-based page index; onPageCreated runs the tasks for that page once and removes
	 * them.
	 */
	private SparseArray<List<PdfPageTask>> afterPageCreated = new SparseArray<List<PdfPageTask>>();
	private UserInputListener inputListener;
	/**
	 * onUserInput deletes this file and sets it to null on every change.
	 */
	private File savedFile;
	/**
	 * Must be set through setValue before pages are created or values are read, since
	 * onPageCreated, getValue and clear/reset dereference it.
	 */
	private SPdfFormValue value;
	/**
	 * Read from the control config in init; when false, newly added TEXT fields get no default
	 * action.
	 */
	private boolean showDefaultActionForControls = true;
	/**
	 * Holds a single activity result whose target page was not ready; a later result replaces it.
	 * pageStateChanged replays it.
	 */
	private SBundle pendedActivityResult;
    private SnappiiFrame frame;

	public PdfViewer(Context context, String controlId) {
		super(context);
		init(controlId);
    }

	@Override
	public List<CustomMenuItem> getCustomMenuItem() {
		PdfFormControl config = (PdfFormControl) SnappiiApplication.getConfig().getControlById(getControlId());
		List<CustomMenuItem> customMenuItems;
		// The Help item appears only in the BOTH and ON_NAVIGATION_BAR modes. Its action forces
		// the help download even if the first-use dialog was already shown.
		if (config.getHelpMessageMode() == HelpMessageMode.BOTH || config.getHelpMessageMode() == HelpMessageMode.ON_NAVIGATION_BAR) {
			customMenuItems = new ArrayList<CustomMenuItem>();
			CustomMenuItem help = new CustomMenuItem();
			help.title = "Help";
			help.action = new Runnable() {
				@Override
				public void run() {
					showHelpIfNeeded(true);
				}
			};
			customMenuItems.add(help);
		} else {
			// Other modes return an immutable empty list.
			customMenuItems = Collections.emptyList();
		}
		return customMenuItems;
	}

	/**
	 * Wraps a path in "%%" markers, so "photo.jpg" becomes "%%photo.jpg%%".
	 */
	public static String coverNotUploadedLink(String path) {
		return "%%"+path+"%%";
	}

	/**
	 * Carries the text-edit dialog's outcome from processTextEditResult to
	 * EditTextFieldValueAction.setExternalValue.
	 */
	static class EditTextResult {
		public boolean isMultiline;
		public String text;
	}
	@Override
	public Serializable getState() {
		Log.d(TAG, "getState");
		State state = new State();
		// Action state is saved only for an ItemMenuAction, because loadState needs the action's
		// field to rebuild the action list. Other actions are dropped and only the page survives.
		if (currentActionState.currentAction != null && currentActionState.currentAction instanceof ItemMenuAction) {
			state.currentActionState = currentActionState;
			state.fieldForAction = ((ItemMenuAction) currentActionState.currentAction).getField();
		}
		state.activePage = viewPager.getCurrentItem();
		return state;
	}

	/**
	 * Snapshot for recreation; currentAction itself is rebuilt from the saved indexes and field,
	 * not reused.
	 */
	private static class State implements Serializable {
		public CurrentActionState currentActionState;
		public PdfField fieldForAction;
		public String stateString = "";
		public int activePage;
	}

	@Override
	public void loadState(Serializable state) {
		Log.d(TAG, "loadState");
		if (state != null) {
			// When state was saved with no pending action, a fresh currentActionState is used.
			final State typedState = (State) state;
			currentActionState = typedState.currentActionState != null ? typedState.currentActionState : new CurrentActionState();
			if (typedState.fieldForAction != null) {
				// index -2 marks an action taken from the field's default actions
				if (currentActionState.currentActionIndex == -2) {
					List<MenuAction> actions = getDefaultActionsForField(typedState.fieldForAction);
					// fieldAdded and createActionsChooser store the position in the default action
					// list as the sub-index, so rebuilding that list in the same order finds the
					// same action.
					currentActionState.currentAction = actions.get(currentActionState.currentActionSubIndex);
				} else {
					// getActionsForField rebuilds the same list in the same order. For a non-user
					// checkbox that cannot be moved, the list is [Select, Clear], so a saved index
					// 1 yields Clear again.
					List<MenuAction> fieldActions = getActionsForField(typedState.fieldForAction);
					currentActionState.currentAction = fieldActions.get(currentActionState.currentActionIndex);
				}
			}
			// pageNumber is 1-based and the queue is 0-based. When the page view appears, the
			// rebuilt activity action gets a new activity starter and the page as its value
			// listener, since it was freshly constructed.
			if (typedState.currentActionState != null) addAfterPageCreated(currentActionState.pageNumber - 1, new PdfPageTask() {
				@Override
				public void run(PdfPageView page) {
					if (currentActionState.currentAction instanceof SetValueFromActivityAction) {
						SetValueFromActivityAction.ActivityStarter activityStarter = SetValueFromActivityAction.activityStarter(((Activity) getContext()));
						SetValueFromActivityAction action = (SetValueFromActivityAction) currentActionState.currentAction;
						action.setActivityStarter(activityStarter);
						action.setFieldValueListener(page);
					}
				}
			});
			// setCurrentItem is deferred until the adapter exists; earlier, the pager has no pages
			// to select.
			afterDocumentPreloaded.add(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(typedState.activePage);
				}
			});
		}
	}

    @Override
	public void getLazyValue(LazyValueCallback callback) {
		Log.d(TAG, "getLazyValue");
		// A null callback is rejected with an exception instead of failing later.
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null");
        }
		value.setPdfFormFields(collectFieldsFromPages());
		// If any field reports isValid false, a toast is shown and the callback is never invoked.
		if (isAllFieldsValid(value.getPdfFormFields())) {
			callback.onValueReceived(value);
		} else {
			reportError("Field placed incorrectly");
		}
	}

	@Override
	public boolean onActivityResult(SBundle sbundle) {
		boolean processed = true;
		// Results for other controls return false so the caller can offer them elsewhere. Own
		// results return true even when cancelled or when processing throws.
		if (!sbundle.getControlId().equals(getControlId())) {
			processed = false;
		} else {
			try {
                switch (sbundle.getResultCode()) {
                // Only RESULT_OK is handled; cancelled results are consumed without changing any
                // field.
                case Activity.RESULT_OK:
                    processActivityResult(sbundle);
                    break;
                }
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return processed;
	}
	public void clear(boolean individual) {
		// individual asks for confirmation first; otherwise the form is cleared at once.
		if (individual) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(Utils.getLocalString("pdfFormClearVerify", "Clear Form"))
			.setMessage(Utils.getLocalString("pdfFormClearMessage", "Are you sure you want to clear all data in form fields?"))
			.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					clearForm();
					dialogInterface.dismiss();
				}
			})
			.setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			builder.show();
		} else clearForm();
	}

	public void reset(boolean individual) {
		// Same pattern as clear, but restores default values instead of emptying the fields.
		if (individual) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(Utils.getLocalString("pdfFormResetVerify", "Reset Form"))
			.setMessage(Utils.getLocalString("pdfFormResetMessage", "Are you sure you want to reset to default data in form fields?"))
			.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					resetForm();
				}
			})
			.setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			builder.show();
		} else resetForm();
	}

	private void addAfterPageCreated(int pageIndex, PdfPageTask pageTask) {
		// Creates the task list for a page index on first use; tasks for one page run in the order
		// they were added.
		List<PdfPageTask> pageTasks = afterPageCreated.get(pageIndex);
		if (pageTasks == null) {
			pageTasks = new ArrayList<PdfPageTask>();
			afterPageCreated.put(pageIndex, pageTasks);
		}
		pageTasks.add(pageTask);
	}

	private void processActivityResult(final SBundle sbundle) {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				// Only SetValueFromActivityAction receivers can take external values; any other
				// current action makes the result a no-op.
				if (currentActionState.currentAction instanceof SetValueFromActivityAction) {
					SetValueFromActivityAction receiver = (SetValueFromActivityAction) currentActionState.currentAction;
					// The "activityResultType" string stored in the request bundle selects the
					// handler, for example "textEdit" for CustomTextDialog results. Unknown types
					// are ignored, and handler exceptions are logged.
					String resultType = sbundle.getBundle().getString("activityResultType");
					Intent data = sbundle.getData();
					try {
						if ("drawPhotoOption".equals(resultType)) {
							processDrawResult(data, receiver);
						} else if ("scanBarCode".equals(resultType)) {
							processBarCodeScan(getContext(), getControlId(), data, receiver);
						} else if ("map".equals(resultType)) {
							processMapResult(data, receiver);
						} else if ("photo".equals(resultType)) {
							processPhotoResult(getControlId(), sbundle.getBundle().getString("output"), receiver);
						} else if ("chooseFromLibrary".equals(resultType)) {
							processChooseFromLibraryResult(getContext(), getControlId(), data, receiver);
						} else if ("textEdit".equals(resultType)) {
							processTextEditResult(getContext(), data, receiver);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		};
		// If the adapter or the action's page (converted to a 0-based index) does not exist yet,
		// the bundle is parked and pageStateChanged replays it once that page is ready.
		if (pagerAdapter == null || pagerAdapter.getPageView(currentActionState.pageNumber - 1) == null) {
			pendedActivityResult = sbundle;
		} else {
			r.run();
		}
	}

	static void processPhotoResult(String controlId, String internalFileUri, SetValueFromActivityAction receiver) {
		final String result = Uri.parse(internalFileUri).getPath();
		receiver.setExternalValue(result);
	}

	static void processChooseFromLibraryResult(Context context, String controlid, Intent data, SetValueFromActivityAction receiver) {
		// Content URIs are resolved to a local file; when resolution returns null the receiver is
		// not called.
		File resolved = FileUtils.resolveContent(context, controlid, "", data.getData());
		if (resolved != null) {
			String path = resolved.getAbsolutePath();
			receiver.setExternalValue(path);
		}
	}

	/**
	 * Loads the image synchronously through ImageLoader and rewrites it in place as JPEG,
	 * returning the same path.
	 */
	static String prepareImage(String path) {
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(path);
		return saveBitmapToFile(bitmap, path);
	}

	/**
	 * Overwrites originPath at quality 100. Errors are only logged, and the path is returned
	 * whether or not the write succeeded.
	 */
	static String saveBitmapToFile(Bitmap image, String originPath) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(originPath);
			image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return originPath;
	}

	/**
	 * Builds an SLocationValue from the map extras; the "file" extra becomes its path.
	 */
	static void processMapResult(Intent data, SetValueFromActivityAction receiver) {
		Bundle ret = data.getExtras();
		final double longitude = ret.getDouble("longitude");
		final double latitude = ret.getDouble("latitude");
		final String address = ret.getString("address");
		final String file = ret.getString("file");
		SLocationValue result = new SLocationValue(latitude, longitude, address);
		result.setPath(file);
		receiver.setExternalValue(result);
	}

	static void processBarCodeScan(Context context, final String controlid, Intent data, final SetValueFromActivityAction receiver) {
		SCodeValue result = new SCodeValue();
		// Encoding is asynchronous; the receiver gets a value only on success, and errors are
		// dropped.
		EncodeCodeHelper.encodeFrom(context, result, data, new AsyncHandler<SCodeValue>() {
			@Override
			public void onSuccess(SCodeValue result) {
				receiver.setExternalValue(result);
			}

			@Override
			public void onError(Exception e) {

			}
		});
	}

	static void processDrawResult(Intent data, SetValueFromActivityAction receiver) throws IOException {
		Bundle ret = data.getExtras();
		final String path = ret.getString("image_uri");
		File file = new File(path);
		if (StringUtils.isNotEmpty(path)) {
			String resultURL = Uri.fromFile(file).toString();
			receiver.setExternalValue(resultURL);
		}
	}
	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	/**
	 * Only page views that currently exist contribute fields, so the list reflects created pages.
	 */
	@Override
	public SPdfFormValue getValue() {
		Log.d(TAG, "getValue");
		List<PdfField> fields = collectFieldsFromPages();
		value.setPdfFormFields(fields);
		return value;
	}

	@Override
	public void setValue(SPdfFormValue value) {
		Log.d(TAG, "setValue");
		this.value = value;
		// An empty path shows the no-PDF dialog, which closes the form. Otherwise the download
		// task runs with a progress dialog, and on success loadPdf starts.
		if (StringUtils.isEmpty(this.value.getPath())) showNoPdfError(); else {
			PdfFormDownloadTask task = new PdfFormDownloadTask(getContext(), this.value.getPath(), true, false);
			task.execute();
		}
	}

	@Override
	public void setSViewListener(SViewListener listener) {

	}
	@Override
	public void onPageCreated(PdfPageView pagePdfView) {
		// Listeners are wired before load so that callbacks from loading reach this view.
		pagePdfView.setWebAppListener(PdfViewer.this);
		pagePdfView.setPageListener(PdfViewer.this);
		pagePdfView.load();
        final int pageNumber = pagePdfView.getPageNumber();
        // PdfField.page is 1-based and matches getPageNumber. Page view 3 restores only the fields
        // with page == 3.
        Collection<PdfField> fieldsForPage = Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
            @Override
            public boolean apply(PdfField pdfField) {
                return pdfField.page == pageNumber;
            }
        });
        if (!fieldsForPage.isEmpty()) {
            pagePdfView.restoreState(fieldsForPage);
        }
        // Tasks queued under index pageNumber - 1 (2 for page 3) run once against this view and
        // are removed.
        List<PdfPageTask> pdfPageTasks = afterPageCreated.get(pagePdfView.getPageNumber() - 1);
		if (pdfPageTasks != null && !pdfPageTasks.isEmpty()) {
			Iterator<PdfPageTask> iterator;
            for (iterator = pdfPageTasks.iterator(); iterator.hasNext(); ) {
                PdfPageTask task = iterator.next();
                task.run(pagePdfView);
                iterator.remove();
            }
        }
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public void setVisible(boolean visible) {
		ViewUtils.setVisible(this, visible);
	}

	@Override
	public void scaleChanged(float changeFactor, float oldScale, float newScale) {

	}

	@Override
	public void requestValue(final PdfField field) {
		// A non-user TEXT field whose name has a data mapping is retyped before its actions are
		// built; a mapping of "date" turns it into TEXT_DATE, which offers SetDateTimeValueAction
		// instead of the text editor.
		if (!field.isUserField && field.itemType == FieldType.TEXT) {
			PdfFormControl config = (PdfFormControl) SnappiiApplication.getConfig().getControlById(getControlId());
			Map<String, PdfFormDataMapping> mapping = config.getPdfFormDataMappings();
			if (mapping != null && mapping.containsKey(field.name)) {
				PdfFormDataMapping pdfFormDataMapping = mapping.get(field.name);
				FieldType fieldType = getTextFieldTypeByDataType(pdfFormDataMapping.getFieldType());
				if (fieldType != field.itemType) {
					field.itemType = fieldType;
					currentPageView.updateFieldSubtype(field);
				}
			}
		}
		// The list order matters: the run listener stores the action's position in it, and
		// loadState rebuilds the same list to find the action again.
		final List<MenuAction> fieldActions = getActionsForField(field);
		for (MenuAction action : fieldActions) {
			action.setListener(new MenuAction.RunActionListener() {
				@Override
				public void onRun(MenuAction action) {
					currentActionState.currentActionIndex = fieldActions.indexOf(action);
					currentActionState.pageNumber = currentPageView.getPageNumber();
					currentActionState.currentAction = action;
				}
			});
			if (action instanceof SetItemValueAction) {
				((SetItemValueAction) action).setFieldValueListener(currentPageView);
			}
		}
		if (!fieldActions.isEmpty()) {
			// A single action runs at once without a menu; an empty list does nothing.
			if (fieldActions.size() == 1) fieldActions.get(0).run(); else {
				MenuDialog<MenuAction> menuDialog = new MenuDialog<MenuAction>(getContext(), fieldActions);
				menuDialog.setActionSelectListener(new MenuDialog.ActionSelectedListener<MenuAction>() {
					@Override
					public void onActionSelected(MenuAction menuAction) {
						// The dialog path records the action and page before running, so a result
						// that comes back later is routed to this field.
						currentActionState.currentAction = menuAction;
						currentActionState.pageNumber = currentPageView.getPageNumber();
						if (menuAction instanceof SetItemValueAction) {
							((SetItemValueAction) menuAction).setFieldValueListener(currentPageView);
						}
						menuAction.run();
					}
				});
				menuDialog.show();
			}
		}
	}

	/**
	 * Unknown or null data types stay TEXT; for example "numeric" gives TEXT_NUMBER.
	 */
	private FieldType getTextFieldTypeByDataType(String fieldType) {
		FieldType result = FieldType.TEXT;
		if ("time".equals(fieldType)) {
			result = FieldType.TEXT_TIME;
		} else if ("date".equals(fieldType)) {
			result = FieldType.TEXT_DATE;
		} else if ("datetime".equals(fieldType)){
			result = FieldType.TEXT_DATETIME;
		} else if ("location".equals(fieldType)){
			result = FieldType.TEXT_LOCATION;
		} else if ("numeric".equals(fieldType)){
			result = FieldType.TEXT_NUMBER;
		} else if ("address".equals(fieldType)){
			result = FieldType.TEXT_ADDRESS;
		} else if ("image".equals(fieldType)){
			result = FieldType.TEXT_IMAGE;
		}
		return result;
	}

	@Override
	public void renderProgress(int total, int current) {

	}

	@Override
	public String pathRequested() {
		return filePath;
	}

	@Override
	public void setCurrentField(PdfField field) {

	}

	@Override
	public void newFieldRequest(final int x, final int y) {
		if (currentPageView != null) {
			final WebView pdfView = currentPageView.getPdfView();
			// Posted to the page's WebView so the popup is positioned after pending layout on that
			// view.
			pdfView.post(new Runnable() {
				@Override
				public void run() {
					// Only one toolbar is open at a time; a tap elsewhere first closes the current
					// one.
					if (toolbarWindow.isShowing()) toolbarWindow.dismiss();
					int[] location = new int[2];
					pdfView.getLocationOnScreen(location);
					List<MenuAction> actions = getAddControlActions();
					for (MenuAction action : actions) {
						// Every add action gets the tap point, so the new field is placed there.
						if (action instanceof AddControlAction) {
							((AddControlAction) action).setPosition(x, y);
						}
					}
					toolbarWindow.setActions(actions);
					DisplayMetrics displayMetrics = new DisplayMetrics();
					((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					// Page coordinates are scaled by display density and offset by the WebView's
					// screen position; with density 2.0, x = 50 and the WebView's left edge at 10,
					// the popup's x is 110.
					toolbarWindow.showAtLocation(pdfView, Gravity.TOP | Gravity.LEFT, (int) (displayMetrics.density * x + location[0]), (int)(displayMetrics.density * y + location[1]));
				}
			});
		}
	}

	@Override
	public void reportFieldChanged(boolean fromList, PdfField field) {
		// Writing a field back to its default value does not count as user input. A null field
		// always counts.
		if (field == null || !StringUtils.equals(field.defaultValue, field.value)) {
			onUserInput();
		}
	}

	@Override
	public void reportPdfInfo(PdfInfo pdfInfo) {
		// Permissions are checked again at page level; a denial closes the form with an empty
		// SFormValue, posted to the UI thread.
		PermissionsHandler handler = SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions);
		handler.execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
			@Override
			public void allow() {

			}

			@Override
			public void deny() {
				post(new Runnable() {
					@Override
					public void run() {
						SnappiiApplication.getFormManager().popForm(new SFormValue(), false);
					}
				});
			}
		});
		// When a protected document permits nothing, the protected-document dialog is shown,
		// which closes the form.
		if (pdfInfo.permissions.isRestricted() && !pdfInfo.permissions.isAnythingPermitted()) {
			passwordProtected();
		}
	}

	@Override
	public void requestPassword(String reason) {
		PasswordHandler handler = SecurityHandlersFactory.getPasswordHandler();
		// Cancelling the password prompt closes the form and passes this control's id.
		handler.execute(getContext(), new PasswordHandler.Callback() {
			@Override
			public void cancelled() {
				SnappiiApplication.getFormManager().popForm(new SFormValue(getControlId()), false);
			}
		});
	}

	@Override
	public void onDocumentLoaded() {

	}

	@Override
	public void reportError(String error) {
		Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void fieldAdded(PdfField field) {
		onUserInput();
		// Adding a field counts as input even before a value is set.
		final List<MenuAction> defaultFieldActions = getDefaultActionsForField(field);
		// getDefaultActionsForField can return null (for radio and checkbox fields), and then
		// nothing runs.
		if (defaultFieldActions != null && !defaultFieldActions.isEmpty()) {
			MenuAction action;
			// Several default actions are wrapped in one chooser action. A single one gets a
			// listener that stores index -2 and sub-index 0, the default-action marker that
			// loadState reads.
			if (defaultFieldActions.size() > 1) action = createActionsChooser(defaultFieldActions); else {
				action = defaultFieldActions.get(0);
				action.setListener(new MenuAction.RunActionListener() {
					@Override
					public void onRun(MenuAction action) {
						currentActionState.currentAction = action;
						currentActionState.currentActionSubIndex = 0;
						currentActionState.currentActionIndex = -2;
						currentActionState.pageNumber = currentPageView.getPageNumber();
					}
				});
			}
			// The page view becomes the value listener so the chosen value is written back to this
			// field.
			if (action instanceof SetItemValueAction) {
				((SetItemValueAction) action).setFieldValueListener(currentPageView);
			}
			action.run();
		}
	}

	/**
	 * The chooser stores index -2 and the picked action's position in the given list, so loadState
	 * looks the action up among the field's default actions.
	 */
	private ChooseActionDialogAction createActionsChooser(final List<MenuAction> defaultFieldActions) {
		return new ChooseActionDialogAction(getContext(), "", defaultFieldActions, new MenuDialog.ActionSelectedListener<MenuAction>() {
			@Override
			public void onActionSelected(MenuAction menuAction) {
				currentActionState.currentAction = menuAction;
				currentActionState.currentActionIndex = -2;
				currentActionState.currentActionSubIndex = defaultFieldActions.indexOf(menuAction);
				currentActionState.pageNumber = currentPageView.getPageNumber();
				if (menuAction instanceof SetItemValueAction) {
					((SetItemValueAction) menuAction).setFieldValueListener(currentPageView);
				}
				menuAction.run();
			}
		});
	}

	@Override
	public void stateRestored() {

	}

	@Override
	public void interactionWithField(boolean start) {

	}

	@Override
	public void pageSizeChanged(int pageNumber, float oldWidth, float oldHeight, float currentWidth, float currentHeight) {

	}
	public void setMultiline(PdfField field, boolean isMultiline) {
		// Delegates to the selected page; EditTextFieldValueAction calls this when the dialog's
		// multiline choice differs from the field's.
		currentPageView.setMultiline(field, isMultiline);
	}

	@Override
	public void setUserInputListener(UserInputListener listener) {
		inputListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// The selected item's view may not be created yet; currentPageView then becomes null until
		// a later selection.
		PdfPageView pagePdfView = pagerAdapter.getPageView(position);
		if (pagePdfView != null) {
			updateZoomingControls(pagePdfView);
			pagePdfView.setSelected();
		}
		currentPageView = pagePdfView;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Zoom buttons are hidden while the user drags between pages and shown again once dragging
		// stops.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			zoomIn.setVisibility(View.GONE);
			zoomOut.setVisibility(View.GONE);
		} else {
			zoomIn.setVisibility(View.VISIBLE);
			zoomOut.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void pageStateChanged(final PdfPageView pagePdfView) {
		// The zoom update is posted because page callbacks may arrive while the view is still
		// being laid out.
		post(new Runnable() {
            @Override
            public void run() {
                updateZoomingControls(pagePdfView);
            }
        });
		// A page is ready either when it has loaded and needs no restore, or when its restore has
		// finished. Only then is a parked activity result for that page number replayed.
		if ((pagePdfView.getPageState() == PdfPageView.PageState.LOADED && !pagePdfView.isNeedRestoreState()) ||
                (pagePdfView.isNeedRestoreState() && pagePdfView.getPageState() == PdfPageView.PageState.STATE_RESTORED)) {
            if (currentActionState != null &&
                    currentActionState.currentAction != null &&
                    (currentActionState.pageNumber == pagePdfView.getPageNumber())
                    && pendedActivityResult != null) {
                processActivityResult(pendedActivityResult);
                pendedActivityResult = null;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Each created page view is destroyed when this view leaves the window; pages never
		// created are skipped.
		if (pagerAdapter != null) {
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				PdfPageView pageView = pagerAdapter.getPageView(i);
				if (pageView != null) {
					pageView.destroy();
				}
			}
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void pageScaleChanged(PdfPageView pagePdfView) {
		updateZoomingControls(pagePdfView);
	}

    private void updateZoomingControls(PdfPageView pdfPageView) {
        // Only the selected page drives the buttons; getPageNumber is 1-based and getCurrentItem
        // is 0-based.
        if ((pdfPageView.getPageNumber() == viewPager.getCurrentItem() + 1)) {
            // Buttons show only from the LOADED state onward in the PageState declaration order.
            boolean enabled = pdfPageView.getPageState().compareTo(PdfPageView.PageState.LOADED) >= 0;
            zoomOut.setVisibility(enabled ? View.VISIBLE : View.GONE);
            zoomIn.setVisibility(enabled ? View.VISIBLE : View.GONE);
            // Scales within 0.01 count as equal, so a scale of 1.005 with a minimum of 1.0
            // disables zoom out.
            boolean min = Math.abs(pdfPageView.getPageScale() - pdfPageView.getMinScale()) < 0.01f;
            boolean max = Math.abs(pdfPageView.getMaxScale() - pdfPageView.getPageScale()) < 0.01f;
            zoomOut.setEnabled(enabled && !min);
            zoomIn.setEnabled(enabled && !max);
        }
    }

    /**
     * Without an adapter this returns an immutable empty list; otherwise it returns the fields of
     * each created page in page order.
     */
    private List<PdfField> collectFieldsFromPages() {
		List<PdfField> result;
        if (pagerAdapter == null) {
			result = Collections.emptyList();
		} else {
			result = new ArrayList<PdfField>();
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pageView = pagerAdapter.getPageView(i);
                if (pageView != null) {
                    result.addAll(pageView.getFields());
                }
            }
        }
		return result;
	}

	private void clearForm() {
		if (pagerAdapter != null) {
			// The selected page is cleared first and then skipped in the loop, so it is not
			// cleared twice.
			if (currentPageView != null) currentPageView.clear();
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				PdfPageView pageView = pagerAdapter.getPageView(i);
				if (pageView == currentPageView && currentPageView != null) continue;
				if (pageView != null) {
					List<PdfField> fields = pageView.getFields();
					for (PdfField pdfField : fields) {
						pdfField.clear();
					}
					pageView.clear();
				} else {
					Collection<PdfField> values = getValuesForPage(i);
					for (PdfField pdfField : values) {
						pdfField.clear();
					}
				}
			}
		}
	}

	/**
	 * Converts a 0-based pager index to the 1-based PdfField.page and returns a live filtered view
	 * of value's field list.
	 */
	private Collection<PdfField> getValuesForPage(final int i) {
		final int pageIndex = i + 1;
		return Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
			@Override
			public boolean apply(PdfField pdfField) {
				return pdfField.page == pageIndex;
			}
		});
	}

	private void resetForm() {
		if (pagerAdapter != null) {
			// Mirrors clearForm, but each field returns to its default value instead of being
			// emptied.
			if (currentPageView != null) currentPageView.reset();
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				PdfPageView pageView = pagerAdapter.getPageView(i);
				if (pageView == currentPageView && currentPageView != null) continue;
				if (pageView != null) {
					List<PdfField> fields = pageView.getFields();
					for (PdfField pdfField : fields) {
						pdfField.reset();
					}
					pageView.reset();
				} else {
					Collection<PdfField> values = getValuesForPage(i);
					for (PdfField pdfField : values) {
						pdfField.reset();
					}
				}
			}
		}
	}


	/**
	 * Shows the option title and writes the option's value into the field when run.
	 */
	static class SetDropdownValueAction extends SetItemValueAction {
		private Option option;

		public SetDropdownValueAction(Option option, PdfField field) {
			super(option.title, field);
			this.option = option;
		}

		@Override
		public int getIcon() {
			return R.drawable.dropdown_list;
		}

		@Override
		public void run() {
			super.run();
			notifyValueChanged(option.value);
		}
	}
	/**
	 * Chooses check or uncheck from the field's value at construction time; the choice does not
	 * change if the value changes later.
	 */
	static class ChangeCheckedStateAction extends SetItemValueAction {
		private boolean isCheckAction = true;

		public ChangeCheckedStateAction(String checkTitle, String uncheckTitle, PdfField field) {
			// The title offers to check the box unless the field already holds enableValue, and
			// the action does what its title offers.
			super(!StringUtils.equals(field.value, field.enableValue) ? checkTitle : uncheckTitle, field);
			isCheckAction = !StringUtils.equals(field.value, field.enableValue);
		}

		@Override
		public int getIcon() {
			return R.drawable.checkbox;
		}

		@Override
		public void run() {
			super.run();
			// Checking writes enableValue and unchecking writes disableValue.
			notifyValueChanged(isCheckAction ? getField().enableValue : getField().disableValue);
		}
	}

	/**
	 * Deferred tasks such as restoring the active page run once the adapter is set.
	 */
	private void onDocumentPreLoaded(PdfInfo pdfInfo) {
		showHelpIfNeeded(false);
		Log.d(TAG, "PDF document preloaded");
		// Each pager item loads the bundled page template, which renders one page of the document.
		pagerAdapter = new PdfFormPagerAdapter("file:///android_asset/pdfviewer/index.html", pdfInfo.pagesCount, this);
		viewPager.setAdapter(pagerAdapter);
		// Up to two pages on each side of the selected page stay created, which limits which pages
		// collectFieldsFromPages can read.
		viewPager.setOffscreenPageLimit(2);
		if (pageIndicator instanceof UnderlinePageIndicator) ((UnderlinePageIndicator) pageIndicator).setFades(false);
		((View) pageIndicator).setVisibility(View.VISIBLE);
		pageIndicator.setViewPager(viewPager);
		// Page changes are registered on the indicator because it is attached to the pager and
		// forwards page changes to this view.
		pageIndicator.setOnPageChangeListener(this);
		Iterator<Runnable> iterator;
        for (iterator = afterDocumentPreloaded.iterator(); iterator.hasNext(); ) {
            Runnable runnable = iterator.next();
            runnable.run();
            iterator.remove();
        }
		((View) pageIndicator).post(new Runnable() {
			@Override
			public void run() {
				onPageSelected(viewPager.getCurrentItem());
			}
		});
		// A one-page document needs no page indicator.
		if (pdfInfo.pagesCount == 1) {
			((View) pageIndicator).setVisibility(View.GONE);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadPdf() {
		// A temporary hidden WebView loads preload.html only to read page count and permissions;
		// pages are rendered by separate page views.
		final WebView webView = new WebView(getContext());
		WebSettings settings = webView.getSettings();
		settings.setLoadsImagesAutomatically(true);
		settings.setBlockNetworkImage(false);
		settings.setBlockNetworkLoads(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The preload page is a file URL that must read the local PDF, so file URL access is
			// allowed while universal access stays off.
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// WebView remote debugging follows the build's DEBUG flag.
			WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		}

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		PreloadJsInterface preloadJsInterface = new PreloadJsInterface(webView);
		preloadJsInterface.setWebAppListener(new PreloadJsInterface.WebAppListener() {
			@Override
			public String pathRequested() {
				return filePath;
			}

			@Override
			public void reportPdfInfo(final PdfInfo pdfInfo) {
				Log.d(TAG, "PDF info loaded");
				PermissionsHandler handler = SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions);
				handler.execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
					@Override
					public void allow() {
						// On allow, the probe WebView is removed and destroyed before the pager is
						// built from pdfInfo.
						post(new Runnable() {
							@Override
							public void run() {
								removeView(webView);
								webView.destroy();
								onDocumentPreLoaded(pdfInfo);
							}
						});
					}

					@Override
					public void deny() {
						// On deny, the probe is torn down and the form closes with this control's
						// id.
						post(new Runnable() {
							@Override
							public void run() {
								removeView(webView);
								webView.destroy();
								SnappiiApplication.getFormManager().popForm(new SFormValue(getControlId()), false);
							}
						});
					}
				});
			}

			@Override
			public void requestPassword(String reason) {
				// Password requests from the probe use the same handler as page views.
				PdfViewer.this.requestPassword(reason);
			}
		});
		Log.d(TAG, "Load pdf called");
		webView.setVisibility(GONE);
		addView(webView);
		// Loading is posted so it starts after the WebView has been added to this layout.
		post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("file:///android_asset/pdfviewer/preload.html");
			}
		});

	}

	/**
	 * An empty list counts as valid; the loop stops at the first invalid field.
	 */
	private boolean isAllFieldsValid(List<PdfField> fields) {
		boolean valid = true;
		for (PdfField field : fields) {
			if (!field.isValid) {
				valid = false;
				break;
			}
		}
		return valid;
	}

	private void init(final String controlid) {

		// The view id comes from the control id's hash, so the same control gets the same id after
		// recreation.
		setId(controlid.hashCode());
		controlId = controlid;
		PdfFormControl control = (PdfFormControl)SnappiiApplication.getConfig().getControlById(controlid);

		showDefaultActionForControls = control.isShowDefaultControlAction();
        frame = control.getFrame();

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater.from(getContext()).inflate(R.layout.pdf_viewer, this);
		viewPager = (ViewPager) findViewById(R.id.pdf_view_pager);
		pageIndicator = (PageIndicator) findViewById(R.id.pdf_view_page_indicator);
		zoomIn = (ImageButton) findViewById(R.id.zoom_in);
		// Zoom clicks act on the selected page; the buttons stay hidden until
		// updateZoomingControls finds that page loaded.
		zoomIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				currentPageView.zoomIn();
			}
		});
		zoomIn.setVisibility(View.GONE);
		zoomOut = (ImageButton) findViewById(R.id.zoom_out);
		zoomOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				currentPageView.zoomOut();
			}
		});
		zoomOut.setVisibility(View.GONE);
		// The popup for adding fields can be closed by touching outside it and takes focus while
		// shown.
		toolbarWindow = new PdfFieldsToolbarWindow(getContext());
		toolbarWindow.setOutsideTouchable(true);
		toolbarWindow.setFocusable(true);
		toolbarWindow.setTouchable(true);
		// Software rendering is used for this layout and its children.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		afterPageCreated.clear();
		afterDocumentPreloaded.clear();
	}

	private void showHelpIfNeeded(boolean force) {
		PdfFormControl config = (PdfFormControl) SnappiiApplication.getConfig().getControlById(controlId);
		// The shown flag lives in preferences per control, so each PDF control has its own
		// first-use help.
		final SharedPreferences preferences = SnappiiApplication.getInstance().getSharedPreferences("PDFFormControlPreferences_" + controlId, Context.MODE_PRIVATE);
		HelpMessageMode helpMessageMode = config.getHelpMessageMode();
		boolean firstShown = preferences.getBoolean("help_shown", false);
		boolean show  = false;
		// Only FIRST_USAGE and BOTH modes show the first-use dialog, and only until it has been
		// shown once.
		if (helpMessageMode == HelpMessageMode.FIRST_USAGE || helpMessageMode == HelpMessageMode.BOTH) {
			show = !firstShown;
		}

		final String helpPath = config.getHelpMessageUrl();
		final FileDownloadTask downloader = new FileDownloadTask(getContext(), helpPath, true) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// The unzipped help is cached per help URL. It is extracted only when the folder
				// is missing and the download succeeded, and after that the zip is deleted.
				File zipDir = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(helpPath+"_unzipped");

				if (zipDir != null) {
					if (!zipDir.exists()) {
						if (file == null || isHasErrors()) return;
						zipDir.mkdir();
						FileUtils.unzip(file, zipDir);
						file.delete();
					}
					String path = zipDir.getPath()+"/index.html";
					// HelpView gets a file URI to the extracted index.html.
					if (!path.startsWith("file://")) path = "file://"+path;
					HelpView helpView = new HelpView();
					helpView.setHelpPath(path);
					helpView.show(((Activity) getContext()).getFragmentManager(), "HelpView");
				}
			}
		};
		// The flag is also set for forced openings, so opening help from the menu suppresses the
		// first-use dialog later.
		if (show || force) preferences.edit().putBoolean("help_shown", true).apply();
		// For example, in BOTH mode on first use the dialog appears and "See more" starts the
		// download; with force alone the download starts at once.
		if (show) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("This PDF form is editable. Tap on a free space to add your own text, image or input field.")
			.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}

			})
			.setNegativeButton(Utils.getLocalString("seeMoreButton", "See more"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					downloader.execute();
				}
			});
			builder.show();
		} else if (force) {
			downloader.execute();
		}
	}

	private void showNoConnectionError() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(Utils.getLocalString("noInternetConnection", "'No Internet connection. Can't load PDF"))
		.setCancelable(false)
		.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private class PdfFormDownloadTask extends FileDownloadTask {
		private boolean isPreview = false;
		private boolean notConnected = false;

		public PdfFormDownloadTask(Context context, String url, boolean showProgressDlg, boolean isPreview) {
			super(context, url, showProgressDlg);
			this.isPreview = isPreview;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg.setMessage(Utils.getLocalString("pdfDownload", "Downloading PDF\u2026"));
			// Connectivity is checked before the download, so a failure can be reported as missing
			// connection rather than missing PDF.
			if (!Utils.isConnected()) notConnected = true;
		}

		@Override
		protected File doInBackground(Void... voids) {
			File result;
			String pdfPath = url;
			Log.d(TAG, "Load pdf from " + url);
			if (pdfPath.startsWith("file://")) {
				result = new File(Uri.parse(pdfPath).getPath());
			} else {
				result = super.doInBackground(voids);
			}
			return result;
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			// A failure shows the connection dialog if the device was offline at the start,
			// otherwise the no-PDF dialog, which closes the form.
			if (result == null || isHasErrors()) {
				if (notConnected) showNoConnectionError();
				else {
					showNoPdfError();
				}
			} else {
				filePath = result.getPath();
				if (!filePath.startsWith("file://")) {
					filePath = "file://"+result.getPath();
				}
				loadPdf();
			}
		}
	}
	/**
	 * All nine toolbar entries; newFieldRequest sets the tap position on each. Radio uses a
	 * subclass that first asks for a group.
	 */
	private List<MenuAction> getAddControlActions() {
		List<MenuAction> result = new ArrayList<MenuAction>();
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarTextField", "Text input"), FieldType.TEXT));
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarText", "Static text"), FieldType.STATIC_TEXT));
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarSignature", "Signature"), FieldType.SIGNATURE));
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarPhoto", "Photo/Draw"), FieldType.IMAGE));
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarMap", "Map"), FieldType.MAP_IMAGE));
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarCode", "Bar/QR code"), FieldType.BARCODE_IMAGE));
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarCheckbox", "Checkbox"), FieldType.CHECKBOX));
		result.add(new AddControlAction(Utils.getLocalString("PDFToolbarDropdown", "Dropdown list"), FieldType.DROPDOWN));
		result.add(new AddRadioControlAction(Utils.getLocalString("PDFToolbarRadio", "Radio button")));
		return result;
	}
	private void processTextEditResult(Context context, Intent data, SetValueFromActivityAction receiver) {
		EditTextResult result = new EditTextResult();
		// The multiline flag defaults to false if the dialog did not send it.
		result.isMultiline = data.getBooleanExtra(CustomTextDialog.RESULT_MULTILINE_KEY, false);
		result.text = data.getStringExtra(CustomTextDialog.RESULT_TEXT_KEY);
		receiver.setExternalValue(result);
	}
	/**
	 * Returns null for RADIO and CHECKBOX, and for TEXT when showDefaultActionForControls is
	 * false. STATIC_TEXT always gets the editor, and types not listed here get an empty list.
	 */
	private List<MenuAction> getDefaultActionsForField(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		switch (field.itemType) {
			case TEXT:
			case STATIC_TEXT:
				if (showDefaultActionForControls || field.itemType == FieldType.STATIC_TEXT) {
					actions.add(new EditTextFieldValueAction(getContext(), "", field, getControlId()));
				} else actions = null;
				break;
			case SIGNATURE:
				actions.add(new DrawImageAction(getContext(), getControlId(), "", field, DrawImageAction.IMAGE_TYPE));
				break;
			case IMAGE:
				actions.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", field, SetPhotoValueAction.PHOTO_TYPE));
				actions.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", field, ChooseImageFromLibraryAction.IMAGE_TYPE));
				// Image fields get three default actions, so fieldAdded wraps them in a chooser.
				actions.add(new DrawImageAction(getContext(), getControlId(), "Draw", field, DrawImageAction.IMAGE_TYPE, true));
				break;
			case DROPDOWN:
				actions.add(new EditDropdownFieldOptions("", field));
				break;
			case QR_CODE_IMAGE:
			case BARCODE_IMAGE:
				actions.add(new SetBarCodeValueAction(getContext(), getControlId(), "", field, SetBarCodeValueAction.IMAGE_TYPE));
				break;
			case MAP_IMAGE:
				actions.add(new SetMapValueAction(getContext(), getControlId(), "", field, SetMapValueAction.MAP_IMAGE));
				break;
			case RADIO:
			case CHECKBOX:
				actions = null;
				break;
		}

		return actions;
	}
	class EditRadioButtonOptions extends ItemMenuAction {
		public EditRadioButtonOptions(String title, PdfField field) {
			super(title, field);
		}

		@Override
		public int getIcon() {
			return R.drawable.radio_button;
		}

		@Override
		public void run() {
			super.run();
			// The page returns its radio group names as a JSON array string, which feeds the
			// group-name suggestions.
			currentPageView.getRadioGroups(new AsyncHandler<String>() {
				@Override
				public void onSuccess(String result) {
					final List<String> groups = new ArrayList<String>();
					JsonArray array = new JsonParser().parse(result).getAsJsonArray();
					for (JsonElement element : array) {
						groups.add(element.getAsString());
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					View dialogView = View.inflate(getContext(), R.layout.edit_radio_options_dialog, null);
					final ImageButton showGroupsButton = (ImageButton) dialogView.findViewById(R.id.show_groups_button);
					final AutoCompleteTextView groupNameText = (AutoCompleteTextView) dialogView.findViewById(R.id.group_name_edit);
					groupNameText.setText(getField().name);
					final EditText valueText = (EditText) dialogView.findViewById(R.id.value_edit);
					valueText.setText(getField().enableValue);
					((TextView)dialogView.findViewById(R.id.group_name_text)).setText(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group"));
					((TextView)dialogView.findViewById(R.id.value_text)).setText(Utils.getLocalString("pdfRadioEnableValue", "Enable Value"));
					groupNameText.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, groups));
					builder.setView(dialogView);
					final AlertDialog groupsListDialog = builder.create();
					groupsListDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// OK sends {"groupName": ..., "value": ...} to the page for this
							// field.
							final String groupName = groupNameText.getText().toString();
							final String value = valueText.getText().toString();
							JsonObject fieldOptions = new JsonObject();
							fieldOptions.addProperty("groupName", groupName);
							fieldOptions.addProperty("value", value);
							currentPageView.setFieldOptions(getField(), fieldOptions.toString());
							dialogInterface.dismiss();
						}
					});
					groupsListDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					showGroupsButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							groupNameText.showDropDown();
						}
					});
					groupNameText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

						}

						@Override
						public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
							// After an edit to either box, OK is enabled only when both the group
							// name and the value are non-blank.
							boolean enabled = StringUtils.isNotBlank(charSequence) && StringUtils.isNotBlank(valueText.getText());
							groupsListDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
						}

						@Override
						public void afterTextChanged(Editable editable) {

						}
					});
					valueText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

						}

						@Override
						public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
							boolean enabled = StringUtils.isNotBlank(charSequence) && StringUtils.isNotBlank(groupNameText.getText());
							groupsListDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
						}

						@Override
						public void afterTextChanged(Editable editable) {

						}
					});
					groupsListDialog.show();
				}

				@Override
				public void onError(Exception e) {

				}
			});

		}
	}
	private void passwordProtected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Shown from reportPdfInfo when a restricted document permits nothing; OK closes the form.
		builder.setMessage("This PDF document is protected from changes and not supported");
		builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SnappiiApplication.getFormManager().popForm(new SFormValue(), false);
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Adds a group of radio fields at once; the group name and values come from
	 * AddRadioGroupDialog before any field is created.
	 */
	class AddRadioControlAction extends AddControlAction {
		private String groupName;
		private List<String> values;

		public AddRadioControlAction(String title) {
			super(title, FieldType.RADIO);
		}

		@Override
		public int getIcon() {
			return R.drawable.radio_button;
		}

        @Override
        public void run() {
			// Fetches the existing group names first, so the dialog can offer them for reuse.
			currentPageView.getRadioGroups(new AsyncHandler<String>() {
				@Override
				public void onSuccess(String result) {
					List<String> groups = new ArrayList<String>();
					JsonArray array = new JsonParser().parse(result).getAsJsonArray();
					for (JsonElement element : array) groups.add(element.getAsString());
					AddRadioGroupDialog dialog = new AddRadioGroupDialog(getContext());
					dialog.setGroups(groups);
					dialog.setEditCompleteListener(new AddRadioGroupDialog.OnEditCompleteListener() {
						@Override
						public void complete(String groupName, List<String> values) {
							AddRadioControlAction.this.groupName = groupName;
							AddRadioControlAction.this.values = values;
							final JsonObject paramsObject = getFunctionParams(new JsonObject());
							currentPageView.addMultipleUserFields(getControlType(), paramsObject.toString());
						}
					});
					dialog.show();
				}

				@Override
				public void onError(Exception e) {

				}
			});
		}


		@Override
		protected JsonObject getFunctionParams(JsonObject paramsObject) {
			final JsonArray controls = new JsonArray();
			for (final String value : values) {
				JsonObject controlObject = new JsonObject();
				controlObject.addProperty("enableValue", value);
				controlObject.addProperty("groupName", groupName);
				controls.add(controlObject);
			}
			paramsObject.add("controls", controls);
			paramsObject.addProperty("alignment", "vertical");
			return super.getFunctionParams(paramsObject);
		}
	}


	/**
	 * Adds a user field of one type through the page's JavaScript bridge, at the tap position when
	 * one was set.
	 */
	class AddControlAction extends MenuAction {
		/**
		 * -1 means no position; the page then places the field itself.
		 */
		private int x = -1;
		private int y = -1;
		private FieldType controlType;

		public AddControlAction(String title, FieldType controlType) {
			super(title);
			this.controlType = controlType;
		}

		@Override
		public int getIcon() {
			int icon;
			switch (controlType) {
				case STATIC_TEXT:
					icon = R.drawable.static_text;
					break;
				case TEXT:
					icon = R.drawable.text_field;
					break;
				case IMAGE:
					icon = R.drawable.image_from_gallery;
					break;
				case SIGNATURE:
					icon = R.drawable.signature;
					break;
				case CHECKBOX:
					icon = R.drawable.checkbox;
					break;
				case MAP_IMAGE:
					icon = R.drawable.map_image;
					break;
				case DROPDOWN:
					icon = R.drawable.dropdown_list;
					break;
				case BARCODE_IMAGE:
				case QR_CODE_IMAGE:
					icon = R.drawable.barcode_image;
					break;
				case RADIO:
					icon = R.drawable.radio_button;
					break;
				// Types without an icon return 0.
				default:
					icon = 0;
			}
			return icon;
		}

		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}
		@Override
		public void run() {
			super.run();
			JsonObject paramsObject = new JsonObject();
			paramsObject = getFunctionParams(paramsObject);
			// The JSON params are passed as a string to the page, and the addition counts as user
			// input.
			currentPageView.addUserField(controlType, paramsObject.toString());
			onUserInput();
		}

		protected JsonObject getFunctionParams(JsonObject paramsObject) {
			// Position is sent only when both coordinates are set; setPosition(120, 40) adds
			// "x":120 and "y":40.
			if (x != -1 && y != -1) {
				paramsObject.addProperty("x", x);
				paramsObject.addProperty("y", y);
			}
			if (StringUtils.isNotBlank(controlType.subtype)) {
				paramsObject.addProperty("subtype", controlType.subtype);
			}
			return paramsObject;
		}

		protected FieldType getControlType() {
			return controlType;
		}
	}
	/**
	 * Edits text through CustomTextDialog; the result returns via onActivityResult as type
	 * "textEdit" and ends in setExternalValue.
	 */
	class EditTextFieldValueAction extends SetValueFromActivityAction {
		public EditTextFieldValueAction(Context context, String title, PdfField field, String parentControlId) {
			super(context, title, field, parentControlId);
		}

		@Override
		public int getIcon() {
			return R.drawable.text_field;
		}

		@Override
		public void setExternalValue(Object value) {
			EditTextResult typedValue = (EditTextResult) value;
			final Boolean isMultiline = getField().isMultiline;
			// The multiline mode changes only when the field tracks it (non-null) and the dialog's
			// choice differs.
			if (isMultiline != null && isMultiline != typedValue.isMultiline) {
				PdfViewer.this.setMultiline(getField(), typedValue.isMultiline);
			}
			notifyValueChanged(typedValue.text);
		}

		@Override
		public void run() {
			super.run();
			PdfField field = getField();
			CustomTextDialog dlg = new CustomTextDialog();
			dlg.setCancelable(false);
			dlg.setField(field);
			dlg.setParentControlId(PdfViewer.this.getControlId());
			// Only user-added TEXT fields that track multiline may switch modes.
			boolean canChangeMultiline = field.isUserField && field.isMultiline != null && field.itemType == FieldType.TEXT;
			dlg.setCanChangeMultiline(canChangeMultiline);
			SBundle sBundle = new SBundle(PdfViewer.this.getControlId());
			// The request code is generated from a bundle carrying this control's id and the
			// "textEdit" type, so the result comes back to this view and is dispatched to
			// processTextEditResult.
			int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
			sBundle.getBundle().putString("activityResultType", "textEdit");
			dlg.setRequestCodeForActivityResult(requestCode);
			dlg.show(((Activity) getContext()).getFragmentManager(), "TextEdit");
		}
	}

	class EditDropdownFieldOptions extends ItemMenuAction {
		public EditDropdownFieldOptions(String title, PdfField field) {
			super(title, field);
		}

		@Override
		public int getIcon() {
			return R.drawable.dropdown_list;
		}

		@Override
		public void run() {
			super.run();
			final PdfField field = getField();
			// The dialog edits a copy, so the field's options stay unchanged until complete sends
			// the new list to the page.
			List<Option> currentOptions = new ArrayList<Option>();
			if (field.options != null) currentOptions.addAll(field.options);
			EditDropdownOptionsDialog dlg = new EditDropdownOptionsDialog(PdfViewer.this.getContext(), currentOptions);
			dlg.setTitle(Utils.getLocalString("pdfFieldPropertiesTitle", "Properties"));
			dlg.setEditCompleteListener(new EditDropdownOptionsDialog.OnEditCompleteListener() {
				@Override
				public void complete(List<Option> options) {
					// Options are sent as a JSON array of {"title", "value"} objects, in the order
					// the dialog returns them.
					final JsonArray optionsArray = new JsonArray();
					for (Option option : options) {
						JsonObject optionObject = new JsonObject();
						optionObject.addProperty("title", option.title);
						optionObject.addProperty("value", option.value);
						optionsArray.add(optionObject);
					}
					PdfViewer.this.currentPageView.setFieldOptions(field, optionsArray.toString());
				}
			});
			dlg.show();
		}
	}

	/**
	 * Lets the user pick one of the field's options, or clear the selection, in a single-choice
	 * dialog.
	 */
	class ChooseDropdownValue extends ItemMenuAction {
		public ChooseDropdownValue(String title, PdfField field) {
			super(title, field);
		}

		@Override
		public int getIcon() {
			return R.drawable.dropdown_list;
		}

		@Override
		public void run() {
			super.run();
			List<SetDropdownValueAction> actions = new ArrayList<SetDropdownValueAction>();
			for (Option option : getField().options) {
				actions.add(new SetDropdownValueAction(option, getField()));
			}
			final ListAdapter adapter =  new ArrayAdapter<SetDropdownValueAction>(getContext(), android.R.layout.select_dialog_singlechoice, actions);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setAdapter(adapter, null);
			builder.setCancelable(false);
			final AlertDialog menuDialog = builder.create();
			ViewGroup parent = (ViewGroup) View.inflate(getContext(), R.layout.alert_dialog_button, null);
			Button clearButton = (Button) parent.findViewById(R.id.clearButton);
			clearButton.setText("Clear selection");
			clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					// "Clear selection" marks position -1, which the OK handler treats as clearing
					// the field.
					menuDialog.getListView().setItemChecked(-1, true);
				}
			});
			menuDialog.setView(parent);
			menuDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			menuDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString(
			        "okButton", "OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int pos = menuDialog.getListView().getCheckedItemPosition();
					// Position -1 clears the field; any other position runs that option's action
					// with the page as its value listener.
					if (pos == -1) {
						ClearFieldAction clearFieldAction = new ClearFieldAction("", getField());
						clearFieldAction.run();
					} else {
						SetDropdownValueAction action = (SetDropdownValueAction) adapter.getItem(pos);
						action.setFieldValueListener(currentPageView);
						action.run();
					}
				}
			});
			menuDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Preselects the option whose value equals the field's value; with no match the
			// position stays -1.
			int selectedItemPos = -1;
			int index = 0;
			for (Option option : getField().options) {
				if (option.value.equals(getField().value)) {
					selectedItemPos = index;
					break;
				}
				index++;
			}
			menuDialog.setCanceledOnTouchOutside(false);
			menuDialog.show();
			menuDialog.getListView().setItemChecked(selectedItemPos, true);
		}
	}

	class RemoveFieldAction extends ItemMenuAction {
		public RemoveFieldAction(String title, PdfField field) {
			super(title, field);
		}

		@Override
		public int getIcon() {
			return 0;
		}

		@Override
		public void run() {
			super.run();
			// Removes the field from the selected page; getActionsForField offers this only for
			// user fields.
			currentPageView.removeField(getField());
		}

	}

	class ClearFieldAction extends ItemMenuAction {
		public ClearFieldAction(String title, PdfField field) {
			super(title, field);
		}

		@Override
		public int getIcon() {
			return R.drawable.clear_form;
		}

		@Override
		public void run() {
			super.run();
			// Clears the field's value on the selected page through the page view.
			currentPageView.clearField(getField());
		}

	}
	/**
	 * The order of this list is saved as currentActionIndex, so any change here also changes what
	 * loadState restores.
	 */
	private List<MenuAction> getActionsForField(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		switch (field.itemType) {
			case TEXT:
			case STATIC_TEXT:
				actions.addAll(getTextFieldActions(field));
				break;
			case TEXT_IMAGE:
				List<MenuAction> actionsChooser = new ArrayList<MenuAction>();
				actionsChooser.add(new DrawImageAction(getContext(), getControlId(), "Signature link", field, DrawImageAction.LINK_TYPE));
				actionsChooser.add(new SetPhotoValueAction(getContext(), getControlId(), "Link on photo", field, SetPhotoValueAction.LINK_TYPE));
				actionsChooser.add(new SetMapValueAction(getContext(), getControlId(), "Link to map image", field, SetMapValueAction.MAP_IMAGE_LINK));
				actionsChooser.add(new SetBarCodeValueAction(getContext(), getControlId(), "Link to bar/qr image", field, SetBarCodeValueAction.LINK_TYPE));
				// TEXT_IMAGE has no break, so after the link chooser it also gets the signature
				// Edit and Clear actions.
				actions.add(createActionsChooser(actionsChooser));
			case SIGNATURE:
				actions.addAll(getSignatureFieldActions(field));
				break;
			case IMAGE:
				actions.addAll(getImageFieldActions(field));
				break;
			case DROPDOWN:
				actions.addAll(getDropdownFieldActions(field));
				break;
			case CHECKBOX:
				actions.addAll(getCheckboxFieldActions(field));
				break;
			case TEXT_NUMBER:
				actions.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), field, getControlId()));
				break;
			case TEXT_DATETIME:
				actions.add(new SetDateTimeValueAction(getContext(), "", field, true, true));
				break;
			case TEXT_TIME:
				actions.add(new SetDateTimeValueAction(getContext(), "", field, false, true));
				break;
			case TEXT_DATE:
				actions.add(new SetDateTimeValueAction(getContext(), "", field, true, false));
				break;
			case TEXT_LOCATION:
				actions.add(new SetMapValueAction(getContext(), getControlId(), "", field, SetMapValueAction.MAP_COORDINATES));
				break;
			case TEXT_ADDRESS:
				actions.add(new SetMapValueAction(getContext(), getControlId(), "", field, SetMapValueAction.MAP_ADDRESS));
				break;
			case BARCODE_IMAGE:
			case QR_CODE_IMAGE:
				actions.addAll(getBarcodeFieldActions(field));
				break;
			case MAP_IMAGE:
				actions.addAll(getMapImageFieldActions(field));
				break;
			case RADIO:
				actions.addAll(getRadioFieldActions(field));
				// Radio fields get Edit Properties followed by the checkbox Select/Deselect and
				// Clear actions.
				actions.addAll(getCheckboxFieldActions(field));
		}
		// Move/resize goes first and Delete second. A movable user TEXT field gives [Move and
		// resize, Delete, Edit, Font size]; a user TEXT field that cannot move gives [Edit,
		// Delete, Font size].
		if (field.canEditPositionAndSize) actions.add(0, new EditSizeAndPositionAction(Utils.getLocalString("PDFInputViewAdjustSize", "Move and resize"), field));
		if (field.isUserField) actions.add(1, new RemoveFieldAction(Utils.getLocalString("PDFInputViewDelete", "Delete"), field));
		return actions;
	}

	class EditSizeAndPositionAction extends ItemMenuAction {
		public EditSizeAndPositionAction(String title, PdfField field) {
			super(title, field);
		}

		@Override
		public int getIcon() {
			return 0;
		}

		@Override
		public void run() {
			// Asks the page's script to start size and position editing for this field id.
			currentPageView.getJsInterface().callJavascript("editSizeAndPosition("+getField().fieldId+", true);");
		}

	}
	private List<MenuAction> getMapImageFieldActions(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		actions.add(new SetMapValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), field, SetMapValueAction.MAP_IMAGE));
		actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
		return actions;
	}

	private List<MenuAction> getBarcodeFieldActions(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		actions.add(new SetBarCodeValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewScan", "Scan"), field, SetBarCodeValueAction.IMAGE_TYPE));
		actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
		return actions;
	}

	private List<MenuAction> getDropdownFieldActions(final PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		// Choose value appears only when the field has options.
		if (field.options != null && !field.options.isEmpty())
			actions.add(new ChooseDropdownValue("Choose value", field));
		// Only user-added dropdowns can change options and font size or be cleared from this menu.
		if (field.isUserField) {
			actions.add(new EditDropdownFieldOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), field));
			actions.add(new ChangeFontSizeAction(getContext(), "Font size", field, new ChangeFontSizeAction.FontChangedListener() {
				@Override
				public void fontChanged(PdfField field, int size) {
					currentPageView.setFontSize(field, size);
				}
			}));
			actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
		}

		return actions;
	}

	private List<MenuAction> getRadioFieldActions(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		actions.add(new EditRadioButtonOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), field));
		return actions;
	}

	private List<MenuAction> getCheckboxFieldActions(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		// The select/deselect title is fixed from the field's value when the menu is built.
		actions.add(new ChangeCheckedStateAction(Utils.getLocalString("PDFCheckboxSelect", "Select"), Utils.getLocalString("PDFCheckboxDeselect", "Deselect"), field));
		actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
		return actions;
	}

	private List<MenuAction> getSignatureFieldActions(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		actions.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), field, DrawImageAction.IMAGE_TYPE));
		actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
		return actions;
	}

	private List<MenuAction> getImageFieldActions(PdfField field) {
		List<MenuAction> actions = new ArrayList<MenuAction>();
		actions.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", field, SetPhotoValueAction.PHOTO_TYPE));
		actions.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", field, ChooseImageFromLibraryAction.IMAGE_TYPE));
		// The third image action draws on the current photo rather than on a blank canvas.
		actions.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewAnnotate", "Draw on Photo"), field, DrawImageAction.IMAGE_TYPE));
		actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
		return actions;
	}

	private List<MenuAction> getTextFieldActions(final PdfField field) {
		List<MenuAction> menuOptions = new ArrayList<MenuAction>();
		menuOptions.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), field, getControlId()));

		// Font size can be changed only on user-added text fields; form text fields offer only
		// Edit.
		if (field.isUserField) {
			menuOptions.add(new ChangeFontSizeAction(getContext(), "Font size", field, new ChangeFontSizeAction.FontChangedListener() {
				@Override
				public void fontChanged(PdfField field, int size) {
					currentPageView.setFontSize(field, size);
				}
			}));
		}
		return menuOptions;
	}

	/**
	 * Every change deletes savedFile before notifying the listener.
	 */
	private void onUserInput() {
		if (savedFile != null) {
			savedFile.delete();
			savedFile = null;
		}
		if (inputListener != null) inputListener.onUserInput();
	}

	private void showNoPdfError() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setMessage("No PDF document attached")
		.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				// Dismissing the message also closes the form, passing this control's id.
				SnappiiApplication.getFormManager().popForm(new SFormValue(controlId), false);
			}
		});
		alert.show();
	}

}
