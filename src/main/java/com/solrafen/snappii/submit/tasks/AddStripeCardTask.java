/*
 * Adds a payment card for a form submission. A card with no id that is marked to be remembered
 * first goes through the inherited add-card command. Unless that command reported failure, the
 * card fields are then stored in the cards datasource, and the outcome goes to one ActionResult
 * and the finished flag.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.values.SFormValue;

import java.util.Map;

public class AddStripeCardTask extends SendToStripeTask {

	private ActionResult acResult = new ActionResult();

	public AddStripeCardTask(Config config, FormAction formAction, SFormValue formValue) {
		super(config, formAction, formValue);
	}

	@Override
	void sendCardToStripe() {
		addCardToStripe();
	}

	private void addCardToStripe() {
		boolean liveMode = config.getPaymentSettings().isLiveMode();
		if (stripeCard.getCardId().isEmpty() && stripeCard.isRememberCard()) {
			performAddCardCommand(liveMode);
		}

		// A null result counts as success, so the datasource write still runs.
		if (getResult() == null || getResult().isSuccess()) {
			addCardToDatasource();
		}
	}

	private void addCardToDatasource() {
		boolean error = false;
		Map<String, String> values = getDatasourceValues();
		try {
			DataSourceAddResult result = DataSourceManager.getInstance().add(CARDS_DATA_SOURCE_ID, values);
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
		// This is reached on every path, so a result is set whether the write failed, threw or
		// succeeded.
		setActionResult(acResult);
	}
}
