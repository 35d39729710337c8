/*
 * Updates a saved payment card. A card with an id goes through the inherited edit command, one
 * without an id but marked to be remembered is added instead, and a card with neither gets no
 * command. Unless the command reported failure, the card fields then overwrite the datasource row
 * the form was opened from.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.values.SFormValue;

import java.util.Map;

public class EditCardInStripeTask extends SendToStripeTask {

	private ActionResult acResult = new ActionResult();

	public EditCardInStripeTask(Config config, FormAction formAction, SFormValue formValue) {
		super(config, formAction, formValue);
	}

	@Override
	void sendCardToStripe() {
		editCardInStripe();
	}

	private void editCardInStripe() {
		boolean liveMode = config.getPaymentSettings().isLiveMode();
		if (!stripeCard.getCardId().isEmpty()) {
			performEditCardCommand(liveMode);
		} else if (stripeCard.isRememberCard()) {
			performAddCardCommand(liveMode);
		}

		// A null result counts as success, so the row is still updated when no result was
		// recorded.
		if (getResult() == null || getResult().isSuccess()) {
			editCardInDatasource();
		}
	}

	private void editCardInDatasource() {
		boolean error = false;
		DatasourceItem item = formValue.getDatasourceItem();
		Map<String, String> values = getDatasourceValues();

		try {
			// The row is found by the datasource id and primary key of the form's item, not by a
			// fixed cards datasource id.
			DataSourceUpdateResult result = DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), values);
			if (!result.isSuccess()) {
				error = true;
			}
			if (error) {
				acResult.setResult("Add card error");
			}
			acResult.setSuccess(!error);
			setSuccessfullyFinished(!error);
		} catch (Exception e) {
			acResult.setResult("Add card error");
			acResult.setSuccess(false);
			setSuccessfullyFinished(false);
		}
		setActionResult(acResult);
	}
}
