/*
 * Stand-in for the in-app billing helper's result (Google Play In-app Billing v3): the response
 * code of a billing step. Part of the billing stand-in (see IabHelper).
 */
package jp.valrevio.workout.utils.billing;

public class IabResult {

	private int response;

	/**
	 * Google's IabResult also carries a message.
	 */
	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
