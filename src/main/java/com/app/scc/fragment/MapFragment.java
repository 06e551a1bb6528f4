/*
 * Shows the job's customer and address with one button that toggles full-screen mode. The toggle
 * flips isFullScreen, then brings the activity's header, the status bars, the activity's map menu
 * and the button text into line with it.
 */
package com.app.scc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.app.scc.MainFragmentActivity;
import com.app.scc.R;

/**
 * Stand-in for a map (no map SDK is served here): the job's address and a full-screen button.
 */
public class MapFragment extends BaseFragment {

    /**
     * Starts false; each press of the button flips it once.
     */
    public boolean isFullScreen;
    private Button btnFullScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        ((TextView) view.findViewById(R.id.txtInfo)).setText("Map of " + clsAppointment.get("CustomerName") + "\n"
                + clsAppointment.get("Address"));
        btnFullScreen = view.findViewById(R.id.btnFirst);
        btnFullScreen.setText("Full screen");
        btnFullScreen.setOnClickListener(v -> showHideHeaderAndStatusbar());
        hide(view.findViewById(R.id.edtFirst), view.findViewById(R.id.edtSecond), view.findViewById(R.id.edtThird),
                view.findViewById(R.id.btnSecond));
        return view;
    }

    @Override
    protected void onShown() {
        header("Map", false);
    }

    /** Toggles full screen: header and status bar hidden or shown, and the map menu icon. */
    public void showHideHeaderAndStatusbar() {
        // Flipped first, so every following step uses the new state. The first press hides the
        // header and status bars, sets the map menu for full screen and relabels the button "Exit
        // full screen"; the next press undoes each of these.
        isFullScreen = !isFullScreen;
        MainFragmentActivity activity = activity();
        activity.showHideHeaderView(!isFullScreen);
        // The insets controller acts on the activity's window, so the status-bar change applies to
        // the whole activity, not only this view.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (isFullScreen) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars());
        }
        activity.setMapMenu(isFullScreen);
        btnFullScreen.setText(isFullScreen ? "Exit full screen" : "Full screen");
    }
}
