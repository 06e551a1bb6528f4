/*
 * Base for the app's screens. The appointment a screen works on travels in its arguments as a
 * ContentValues and is rebuilt in onCreate, so setClsAppointment must come before the fragment is
 * created. The class also wraps the hosting MainFragmentActivity for header changes, and turns
 * network answers into either accepted JSON or a toast.
 */
package com.app.scc.fragment;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.scc.MainFragmentActivity;
import com.app.scc.R;
import com.app.scc.jsonparser.MasterDataParser;
import com.app.scc.model.ClsAppointment;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.utility.ProgressDialogUtility;
import com.app.scc.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen of the main container: when it shows, CURRENT_TOP takes its tag (the activity's back
 * handling looks it up by that tag) and it sets the header.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null when no appointment was set before onCreate.
     */
    protected ClsAppointment clsAppointment;

    /** Kept in the arguments, so a screen that Android recreates shows the same appointment. */
    public void setClsAppointment(ClsAppointment clsAppointment) {
        // The appointment's row is stored, not the object; onCreate builds a new ClsAppointment
        // from it.
        arguments().putParcelable("clsAppointment", clsAppointment.getRow());
    }

    protected Bundle arguments() {
        // Creates the bundle on first use, so setClsAppointment and onCreate both work when no
        // arguments were given.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentValues row = arguments().getParcelable("clsAppointment");
        clsAppointment = row == null ? null : new ClsAppointment(row);
    }

    protected MainFragmentActivity activity() {
        return (MainFragmentActivity) requireActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens shown anywhere other than R.id.container neither claim the top tag nor set the
        // header.
        if (getId() == R.id.container) {
            MainFragmentActivity.setCurrentTop(getTag());
            onShown();
        }
    }

    /** Sets the header when the screen shows in the main container. */
    protected void onShown() {
    }

    /** Header shown with the title; menu mode for the root screens, detail mode (back arrow) otherwise. */
    protected void header(String title, boolean menu) {
        activity().showHideHeaderView(true);
        activity().setHeaderTitle(title);
        activity().setNavMenu(menu);
    }

    protected void toast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected static void hide(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A form's answer: the progress dialog goes; a refusal shows the server's message and gives
     * null, as does a screen that is gone.
     */
    protected JSONObject accepted(ClsNetworkResponse response) {
        // Dismissed first, so the dialog closes even when the screen has gone and null is
        // returned.
        ProgressDialogUtility.dismiss();
        if (!isAdded()) {
            return null;
        }
        JSONObject json = null;
        try {
            // A missing body skips parsing and goes straight to the toast; text that is not JSON
            // is logged and also ends in the toast.
            json = response.getResult_String() == null ? null : MasterDataParser.accepted(response);
        } catch (JSONException e) {
            Utility.log("not JSON: " + response.getResult_String());
        }
        if (json == null) {
            // String.valueOf shows "null" rather than failing when the response has no message.
            toast(String.valueOf(response.getDispMessage()));
        }
        return json;
    }
}
