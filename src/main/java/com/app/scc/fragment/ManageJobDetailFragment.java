/*
 * Shows the job's summary in the info line and, unless it is shown as the side panel, a list of
 * labels. Tapping label n creates an instance of the n-th screen class by reflection, hands it the
 * same appointment and pushes it. The two flags live in the fragment's arguments and change the
 * title and whether the list is filled.
 */
package com.app.scc.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.app.scc.fragmanageaccount.ManageAccDetailsBillingLocationFragment;
import com.app.scc.fragmanageaccount.ManageAccDetailsOtherFragment;
import com.app.scc.fragmanageaccount.ManageAccDetailsViewFragment;
import com.app.scc.fragmanageaccount.ManageAccountEquipmentInvoiceViewFragment;
import com.app.scc.fragmanageaccount.ManageAccountFragment;
import com.app.scc.fragmanageaccount.ManageAccountPartsDialogFragment;
import com.app.scc.fragmanageaccount.ManageAccountingDetailsFragment;
import com.app.scc.fragmanageaccount.ManageServicePerformedDetailsFragment;
import com.app.scc.fragmanagereport.ManageReportEquipmentViewFragment;
import com.app.scc.fragmanagereport.ReportFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The job: read-only in the side panel (fromTempDisplay); in full, one entry per editing screen
 * and the map.
 */
public class ManageJobDetailFragment extends ListScreenFragment {

    /**
     * SCREENS and LABELS run in parallel: the tapped position indexes SCREENS, so both lists must
     * keep the same order and length. For example, position 11, "Map", opens MapFragment.
     */
    private static final List<Class<? extends BaseFragment>> SCREENS = Arrays.asList(ReportFragment.class,
            ManageReportEquipmentViewFragment.class, ManageAccountFragment.class, ManageAccountingDetailsFragment.class,
            ManageAccDetailsViewFragment.class, ManageAccDetailsBillingLocationFragment.class,
            ManageAccDetailsOtherFragment.class, ManageAccountEquipmentInvoiceViewFragment.class,
            ManageAccountPartsDialogFragment.class, ManageServicePerformedDetailsFragment.class,
            ReceivePaymentPopupFragment.class, MapFragment.class);
    private static final List<String> LABELS = Arrays.asList("Report", "Report equipment", "Customer equipment",
            "Invoice total", "Invoice description", "Billing location", "PO number", "Invoice equipment",
            "Invoice parts", "Service performed", "Receive payment", "Map");

    public void setFromTempDisplay(boolean fromTempDisplay) {
        // Read by items(); true leaves the list empty, so the side panel shows only the summary.
        arguments().putBoolean("fromTempDisplay", fromTempDisplay);
    }

    public void setFromSearchCall(boolean fromSearchCall) {
        arguments().putBoolean("fromSearchCall", fromSearchCall);
    }

    @Override
    protected String title() {
        // From a search, "Search result: Job " comes before the job id instead of "Job ".
        return (arguments().getBoolean("fromSearchCall") ? "Search result: Job " : "Job ") + clsAppointment.get("JobId");
    }

    @Override
    protected void onShown() {
        header(title(), false);
    }

    @Override
    protected List<?> items() {
        txtInfo.setText(title() + "\n" + clsAppointment.get("CustomerName") + "\n" + clsAppointment.get("Address") + "\n"
                + clsAppointment.get("AppointmentDate") + "\nStatus: " + clsAppointment.get("Status"));
        return arguments().getBoolean("fromTempDisplay") ? new ArrayList<>() : LABELS;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // newInstance needs each listed class to have an accessible no-argument constructor;
            // otherwise the reflection error is rethrown as IllegalStateException.
            BaseFragment screen = SCREENS.get(position).newInstance();
            screen.setClsAppointment(clsAppointment);
            // The class's simple name serves as the fragment tag.
            activity().switchFragment(screen, screen.getClass().getSimpleName(), true);
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }
}
