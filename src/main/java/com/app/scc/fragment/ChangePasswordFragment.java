/*
 * Change-password form on the shared three-field layout. It checks the fields locally, posts the
 * user id with the old and new passwords, and on an accepted answer shows the server's Message and
 * goes back. BaseFragment.accepted handles refusals and dismisses the progress dialog.
 */
package com.app.scc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.scc.R;
import com.app.scc.network.AsyncTaskCompleteListener;
import com.app.scc.network.ClsKeyValue;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.network.NetworkTask;
import com.app.scc.prefs.PreferenceData;

import org.json.JSONObject;

public class ChangePasswordFragment extends BaseFragment implements AsyncTaskCompleteListener<ClsNetworkResponse> {

    /**
     * Passed to execute as text, alongside the URL.
     */
    private static final int REQ_CHANGE_PASSWORD = 12;
    private EditText edtCurrent, edtNew, edtRepeat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        ((TextView) view.findViewById(R.id.txtInfo)).setText("Change password");
        // The layout's generic fields and buttons are relabelled here, and the second button is
        // hidden.
        edtCurrent = view.findViewById(R.id.edtFirst);
        edtCurrent.setHint("Current password");
        edtCurrent.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtNew = view.findViewById(R.id.edtSecond);
        edtNew.setHint("New password");
        edtRepeat = view.findViewById(R.id.edtThird);
        edtRepeat.setHint("Repeat new password");
        Button btnChange = view.findViewById(R.id.btnFirst);
        btnChange.setText("Change password");
        btnChange.setOnClickListener(v -> onClickChange());
        hide(view.findViewById(R.id.btnSecond));
        return view;
    }

    private void onClickChange() {
        String current = edtCurrent.getText().toString();
        String newPassword = edtNew.getText().toString();
        // Any empty field stops the request before the match check, so one message covers all
        // three fields.
        if (current.isEmpty() || newPassword.isEmpty() || edtRepeat.getText().toString().isEmpty()) {
            toast("Please fill in all three fields");
        } else if (!newPassword.equals(edtRepeat.getText().toString())) {
            toast("The new passwords do not match");
        } else {
            // The fragment is the callback, so doBackGround and onTaskComplete below receive this
            // request's response.
            NetworkTask task = new NetworkTask(requireActivity());
            task.setmCallback(this);
            task.getListParams().add(new ClsKeyValue("UserId", PreferenceData.getUserId()));
            task.getListParams().add(new ClsKeyValue("OldPassword", current));
            task.getListParams().add(new ClsKeyValue("NewPassword", newPassword));
            task.execute("https://portal.example/SCC.WebAPINew/PointOfService/change-password", String.valueOf(REQ_CHANGE_PASSWORD), true);
        }
    }

    @Override
    public ClsNetworkResponse doBackGround(ClsNetworkResponse response) {
        // Returns the response unchanged; all handling is in onTaskComplete.
        return response;
    }

    @Override
    public void onTaskComplete(ClsNetworkResponse response) {
        // Null covers a refusal, an unparsable answer and a screen already gone, so nothing below
        // runs in those cases.
        JSONObject json = accepted(response);
        if (json != null) {
            toast(json.optString("Message"));
            // Leaves the form only after success; on failure the fields keep their text for
            // another try.
            activity().goBack();
        }
    }
}
