/*
 * Checks the two fields, then posts them as a form to the login endpoint without a token. On an
 * accepted answer it stores the user id, company, token, theme colour and logged-in flag in
 * preferences, shows a progress dialog and starts the master sync.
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
import com.app.scc.service.SyncService;
import com.app.scc.utility.ProgressDialogUtility;

import org.json.JSONObject;

/**
 * Sign-in form; a successful login stores the session and starts the master download.
 */
public class LoginFragment extends BaseFragment implements AsyncTaskCompleteListener<ClsNetworkResponse> {

    /**
     * Request code handed to NetworkTask as a string alongside the URL.
     */
    private static final int REQ_LOGIN = 11;
    private EditText edtUserName, edtPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        ((TextView) view.findViewById(R.id.txtInfo)).setText("Sign in");
        edtUserName = view.findViewById(R.id.edtFirst);
        edtUserName.setHint("User name");
        edtPassword = view.findViewById(R.id.edtSecond);
        edtPassword.setHint("Password");
        Button btnLogin = view.findViewById(R.id.btnFirst);
        btnLogin.setText("Login");
        btnLogin.setOnClickListener(v -> onClickLogin());
        hide(view.findViewById(R.id.edtThird), view.findViewById(R.id.btnSecond));
        return view;
    }

    private void onClickLogin() {
        // The user name is trimmed, but the password is sent exactly as typed, so leading or
        // trailing spaces in it count.
        String userName = edtUserName.getText().toString().trim();
        String password = edtPassword.getText().toString();
        // The checks run in order, so with both fields empty only the user name message appears.
        if (userName.isEmpty()) {
            toast("Please enter your user name");
        } else if (password.isEmpty()) {
            toast("Please enter your password");
        } else {
            NetworkTask task = new NetworkTask(requireActivity());
            // No token is sent; this screen only stores one after a successful login.
            task.setIsRequireToken(false);
            task.setIsFormType(true);
            task.setmCallback(this);
            task.getListParams().add(new ClsKeyValue("UserName", userName));
            task.getListParams().add(new ClsKeyValue("Password", password));
            task.execute("https://portal.example/SCC.WebAPINew/PointOfService/login", String.valueOf(REQ_LOGIN), true);
        }
    }

    @Override
    public ClsNetworkResponse doBackGround(ClsNetworkResponse response) {
        // Hands the response back unchanged; all reading happens in onTaskComplete.
        return response;
    }

    @Override
    public void onTaskComplete(ClsNetworkResponse response) {
        JSONObject json = accepted(response);
        // When accepted yields no JSON, nothing is stored and no sync starts.
        if (json == null) {
            return;
        }
        // Missing keys are stored as empty strings, because optString returns "" for them.
        PreferenceData.storeValue("pref_user_id", json.optString("UserId"));
        PreferenceData.setCompanyId(json.optString("CompanyId"));
        PreferenceData.setCompanyName(json.optString("CompanyName"));
        PreferenceData.storeValue("pref_token", json.optString("Token"));
        PreferenceData.storeValue("pref_theme_color", json.optString("ThemeColor"));
        PreferenceData.storeValue("pref_is_logged_in", true);
        // The dialog is shown just before the master sync starts and is not dismissed here.
        ProgressDialogUtility.show(requireActivity(), getString(R.string.syncing_records_please_wait), false);
        SyncService.startSync(requireActivity(), SyncService.SYNC_TYPE_MASTER, null);
    }
}
