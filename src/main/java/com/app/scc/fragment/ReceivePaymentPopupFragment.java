/*
 * Edits the Amount of the ReceivedPayment row linked through the appointment's JobId.
 */
package com.app.scc.fragment;

public class ReceivePaymentPopupFragment extends EditRowFragment {

    public ReceivePaymentPopupFragment() {
        super("Payment amount", "ReceivedPayment", "ReceivedPaymentId", "JobId", "Amount");
    }

    public void onClickBtnSave() {
        save(true);
    }
}
