/*
 * Fills the drawer with a fixed list of screen names and, after closing the drawer, maps a tapped
 * position to the matching switch method of MainFragmentActivity. While started, it listens to the
 * activity's drawer. It reloads the profile picture and user name on start and each time the
 * drawer opens, so a newly saved picture shows without a restart.
 */
package com.app.scc.fragment;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.app.scc.MainFragmentActivity;
import com.app.scc.R;
import com.app.scc.database.QueryDatabase;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.utility.CameraImageHandler;

import java.io.File;

/**
 * The drawer: profile picture, user name and one entry per screen of the activity.
 */
public class NavigationFragment extends Fragment {

    /**
     * Order matters: open() maps each position to a screen, so adding or moving an entry here
     * needs the same change in its switch.
     */
    private static final String[] ENTRIES = {"Today's Appointments", "Future Schedule", "Search Call", "Check In / Out",
            "Rolodex", "Mail", "Dashboard", "My Account", "Change Password", "Login"};
    private ImageView imgProfile;
    private TextView txtUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        imgProfile = view.findViewById(R.id.imgProfile);
        txtUserName = view.findViewById(R.id.txtUserName);
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, ENTRIES));
        listView.setOnItemClickListener((parent, item, position, id) -> open(position));
        return view;
    }

    /**
     * Reloads on every opening rather than once, since the picture file can change while the
     * fragment is alive.
     */
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            notifyImageUpdate();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        ((DrawerLayout) requireActivity().findViewById(R.id.drawer_layout)).addDrawerListener(drawerListener);
        notifyImageUpdate();
    }

    @Override
    public void onStop() {
        ((DrawerLayout) requireActivity().findViewById(R.id.drawer_layout)).removeDrawerListener(drawerListener);
        super.onStop();
    }

    private void open(int position) {
        MainFragmentActivity activity = (MainFragmentActivity) requireActivity();
        activity.closeDrawer();
        switch (position) {
            case 0: activity.switchToManageAppointment(); break;
            case 1: activity.switchToFutureSchedule(); break;
            case 2: activity.switchToSearchCall(); break;
            case 3: activity.switchToCheckInOut(); break;
            case 4: activity.switchToRolodex(); break;
            case 5: activity.switchToMail(); break;
            case 6: activity.switchToDashboard(); break;
            case 7: activity.switchToMyAccount(); break;
            case 8: activity.switchToChangePassword(); break;
            // Position 9, Login, falls through to default, as would any position past the end of
            // ENTRIES.
            default: activity.switchToLogin(); break;
        }
    }

    /** Reloads the profile picture file, and the user's name. */
    public void notifyImageUpdate() {
        // When the file is missing, the image is cleared and shown as a light grey background
        // instead.
        File file = CameraImageHandler.getProfileImageFile(requireContext());
        if (file.exists()) {
            imgProfile.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else {
            imgProfile.setImageDrawable(null);
            imgProfile.setBackgroundColor(Color.LTGRAY);
        }
        // The name is read from the local Users row for the stored user id each time.
        txtUserName.setText(QueryDatabase.getInstance().value("SELECT UserName FROM Users WHERE UserId=?", PreferenceData.getUserId()));
    }
}
