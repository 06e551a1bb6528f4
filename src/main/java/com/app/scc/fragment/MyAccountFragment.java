/*
 * Shows the signed-in user's name and e-mail from the Users table and the stored company name,
 * with Camera and Gallery buttons that launch an image capture or an image picker.
 */
package com.app.scc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.app.scc.R;
import com.app.scc.database.QueryDatabase;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.utility.CameraImageHandler;

/**
 * The user's details; Camera and Gallery pick the profile picture (CameraImageHandler).
 */
public class MyAccountFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        // The texts() result is turned into text with toString(), so the info line shows the
        // list's own formatting.
        String user = QueryDatabase.getInstance().texts("SELECT UserName, Email FROM Users WHERE UserId=?",
                PreferenceData.getUserId()).toString();
        ((TextView) view.findViewById(R.id.txtInfo)).setText(user + "\nCompany: " + PreferenceData.getString("pref_company_name"));
        Button btnCamera = view.findViewById(R.id.btnFirst);
        btnCamera.setText("Camera");
        // Started from the activity, so the result goes to the activity's onActivityResult, where
        // the CameraImageHandler request codes tell the two apart.
        btnCamera.setOnClickListener(v -> requireActivity().startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CameraImageHandler.REQ_CAMERA));
        Button btnGallery = view.findViewById(R.id.btnSecond);
        btnGallery.setText("Gallery");
        btnGallery.setOnClickListener(v -> requireActivity().startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CameraImageHandler.REQ_GALLERY));
        // Only the info line and the two buttons stay visible.
        hide(view.findViewById(R.id.edtFirst), view.findViewById(R.id.edtSecond), view.findViewById(R.id.edtThird));
        return view;
    }

    @Override
    protected void onShown() {
        header("My Account", true);
    }
}
