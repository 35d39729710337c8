/*
 * Readies a form's PDF values before submission. For each non-empty PDF value with a path, it
 * uploads images named inside text fields and the PDF file, submits both to the server, and stores
 * the returned URL on the value. For PDF form controls it also collects the shared reports from
 * the reply, which hasReports and getReports expose after run. Any exception stops the loop, and
 * run turns it into a failed ActionResult.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.google.gson.JsonArray;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.ServerErrorActionResult;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This Runnable is used in case when form contains values that should be transformed
 * before form submission. This is pdf generation and image upload.
 *
 * @see FormPrepareTask
 */
class PreparePdfTask extends FormPrepareTask {
	public static final String TAG = PreparePdfTask.class.getSimpleName();
	/**
	 * Set only after reports from a PDF form control's reply have been added.
	 */
	boolean hasReports = false;
	boolean hasPreview = false;
	private List<SharedReport> reports = new ArrayList<>();

	public PreparePdfTask(SFormValue formValue, UploadProgressListener logger, boolean hasPreview) {
		super(formValue, logger);
		this.hasPreview = hasPreview;
	}

	/**
	 * Checks whether or not form contains SPdfFormValue
	 *
	 * @param formValue values to check
	 * @return true if there is at least one SPdfFormValue
	 */
	static boolean needPrepare(SFormValue formValue) {
		// Stops at the first PDF value; a form with no values returns false.
		boolean need = false;
		for (SValue value : formValue.getValues()) {
			if (value instanceof SPdfFormValue) {
				need = true;
				break;
			}
		}
		return need;
	}

	@Override
	public void run() {
		try {
			preparePdfFormValue();
			setSuccessfullyFinished(true);
		} catch (SnappiiApiException sEx) {
			Log.e(TAG, sEx.getMessage(), sEx);
			setSuccessfullyFinished(false);
			ServerErrorActionResult result = new ServerErrorActionResult(sEx);
			result.setSuccess(false);
			setActionResult(result);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			setSuccessfullyFinished(false);
			ActionResult result = new ActionResult();
			result.setSuccess(false);
			setActionResult(result);
		}
	}

	@Override
	public boolean hasReports() {
		return hasReports;
	}

	@Override
	public List<SharedReport> getReports() {
		return reports;
	}

	/**
	 * Creates pdf form
	 *
	 * @throws Exception
	 */
	private void preparePdfFormValue() throws Exception {
		for (SValue value : getFormValue().getValues()) {
			if (value instanceof SPdfFormValue && !value.isEmpty() && StringUtils.isNotBlank(((SPdfFormValue) value).getPath())) {
				// Non-greedy, so "a %%x.jpg%% b %%y.png%%" yields two matches, x.jpg and y.png,
				// rather than one match spanning both.
				Pattern p = Pattern.compile("%%(.*?)%%");
				SPdfFormValue pdfValue = (SPdfFormValue) value;

				JsonArray fields = new JsonArray();
				for (PdfField field : pdfValue.getPdfFormFields()) {
					if (field.itemType == FieldType.STATIC_TEXT || field.itemType == FieldType.TEXT || field.itemType == FieldType.TEXT_IMAGE) {
						String currentText = field.value;
						Matcher m = p.matcher(currentText);
						StringBuffer sb = new StringBuffer();
						while (m.find()) {
							String localImgPath = m.group(1);
							String imgUploadPath = uploadIfNeeded(localImgPath, pdfValue.getControlId(), ContentType.IMAGE);
							// Each placeholder, markers included, is replaced by the path
							// uploadIfNeeded returns, so "%%/img/a.jpg%%" becomes that upload
							// path, while text between placeholders is copied unchanged.
							m.appendReplacement(sb, imgUploadPath);
						}
						m.appendTail(sb);

						field.value = sb.toString();

					}
					// Every field goes into the request, but only the three text types have their
					// placeholders replaced.
					fields.add(field.toJson());
				}

				if (needToUploadFile(pdfValue.getPath())) {
					pdfValue.setPath(uploadIfNeeded(pdfValue.getPath(), pdfValue.getControlId(), ContentType.PDF_REPORT));
				}
				String formId = pdfValue.getControlId();

				// Values whose control is not a PdfFormControl are submitted with an empty form
				// id.
				if (!(SnappiiApplication.getConfig().getControlById(pdfValue.getControlId()) instanceof PdfFormControl)) {
					formId = "";
				}
				SyncCallResult reply = getRequestor().submitPdfForm(formId, pdfValue.getPath(), fields, null);

				if (reply.hasError()) {
					// Throwing here skips the remaining values; run catches it.
					throw reply.exception;
				}

				String pdfUrl = JsonResponseParser.parseUrlFromPdfSubmitResult(reply.validResponse);
				// The local or uploaded path is replaced by the URL parsed from the reply.
				pdfValue.setPath(pdfUrl);

				if (SnappiiApplication.getConfig().getControlById(pdfValue.getControlId()) instanceof PdfFormControl) {
					List<SharedReport> reports = JsonResponseParser.parseShareReportResponse(reply.validResponse);
					for (SharedReport report : reports) {
						report.formId = pdfValue.getControlId();
					}
					this.reports.addAll(reports);
					hasReports = true;
				}
			}
		}
	}

	private boolean needToUploadFile(String filePath) {
		// A path starting with "http", https included, is treated as already remote and is not
		// uploaded; empty or null paths are not uploaded either.
		return StringUtils.isNotEmpty(filePath) && !filePath.startsWith("http");
	}
}
