/*
 * Builds the ordered key/value lists sent with each API call. Every list starts with UserId then
 * CompanyId. The row-upload builders take those two from PreferenceData and then copy one local
 * database row without its bookkeeping columns. The appointment-confirm builder packs many rows
 * into one JSON string. Because they read PreferenceData, PreferenceData.init must have run before
 * any of them is called.
 */
package com.app.scc.network;

import android.content.ContentValues;

import com.app.scc.prefs.PreferenceData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkParam {

    /** Local bookkeeping columns that never go to the server. */
    private static final List<String> LOCAL_COLUMNS = Arrays.asList("_id", "is_sync", "is_sync2", "sync_date_millis");

    /**
     * Returns a fresh list on each call, so callers can append to it without touching anyone
     * else's list.
     */
    private static ArrayList<ClsKeyValue> ids(String userId, String companyId) {
        ArrayList<ClsKeyValue> list = new ArrayList<>();
        list.add(new ClsKeyValue("UserId", userId));
        list.add(new ClsKeyValue("CompanyId", companyId));
        return list;
    }

    /** One param per column of the row, without the local columns, plus UserId and CompanyId. */
    private static ArrayList<ClsKeyValue> rowParams(ContentValues row) {
        // Starting from ids puts UserId and CompanyId first; a row column with one of those names
        // is added again after them as a second entry.
        ArrayList<ClsKeyValue> list = ids(PreferenceData.getUserId(), PreferenceData.getCompanyId());
        // ContentValues yields its keys in its own map order, which need not match the order the
        // row was filled. Example: {_id=3, JobPartId=-5, PartNumber=A, is_sync=0} gives UserId,
        // CompanyId, then JobPartId and PartNumber in map order.
        for (String key : row.keySet()) {
            if (!LOCAL_COLUMNS.contains(key)) {
                // getAsString turns numbers into text, and a null column becomes a null value.
                list.add(new ClsKeyValue(key, row.getAsString(key)));
            }
        }
        return list;
    }

    /**
     * Unlike the upload builders, these take the ids as arguments instead of reading preferences,
     * and are instance methods.
     */
    public ArrayList<ClsKeyValue> getMasterDataParam(String userId, String companyId) {
        return ids(userId, companyId);
    }

    public ArrayList<ClsKeyValue> getAppointmentParam(String userId, String companyId) {
        return ids(userId, companyId);
    }

    /**
     * Order on the wire: UserId, CompanyId, InvoiceId, Email, JobId, DefaultEmailBlank; a null
     * argument is passed on as a null value.
     */
    public ArrayList<ClsKeyValue> getInvoiceEmailParam(String userId, String companyId, String invoiceId, String email,
                                                       String jobId, String defaultEmailBlank) {
        ArrayList<ClsKeyValue> list = ids(userId, companyId);
        list.add(new ClsKeyValue("InvoiceId", invoiceId));
        list.add(new ClsKeyValue("Email", email));
        list.add(new ClsKeyValue("JobId", jobId));
        list.add(new ClsKeyValue("DefaultEmailBlank", defaultEmailBlank));
        return list;
    }

    /** The last fix that GpsService stored. */
    public static ArrayList<ClsKeyValue> getGPSUploadParam() {
        // When no fix has been stored yet, the three values fall back to getString's default.
        ArrayList<ClsKeyValue> list = ids(PreferenceData.getUserId(), PreferenceData.getCompanyId());
        list.add(new ClsKeyValue("Latitude", PreferenceData.getString("pref_latitude")));
        list.add(new ClsKeyValue("Longitude", PreferenceData.getString("pref_longitude")));
        list.add(new ClsKeyValue("GpsTime", PreferenceData.getString("pref_gps_time")));
        return list;
    }

    /** The rows go as one JSON array string under "Appointments". */
    public static ArrayList<ClsKeyValue> getSyncAppointmentConfirmParam(ArrayList<ContentValues> rows) {
        // An empty rows list still sends Appointments, holding an empty JSON array.
        JSONArray array = new JSONArray();
        for (ContentValues row : rows) {
            JSONObject object = new JSONObject();
            // Each object repeats UserId and CompanyId, because rowParams adds them, in addition
            // to the outer pair on the list.
            for (ClsKeyValue keyValue : rowParams(row)) {
                try {
                    // org.json removes the key when the value is null, so null columns are absent
                    // from the object instead of appearing as null.
                    object.put(keyValue.getKey(), keyValue.getValue());
                } catch (org.json.JSONException ignored) {
                    // keys are never null
                }
            }
            array.put(object);
        }
        ArrayList<ClsKeyValue> list = ids(PreferenceData.getUserId(), PreferenceData.getCompanyId());
        list.add(new ClsKeyValue("Appointments", array.toString()));
        return list;
    }

    /**
     * This and the single-row builders below are identical: one row in, rowParams out; they differ
     * only in name.
     */
    public static ArrayList<ClsKeyValue> getSyncAppointmentReport(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncCallPadAddUpdate(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncDocumentParam(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncEquipmentAddParam(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncInvoiceEquip(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncInvoicePart(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncInvoiceServicePerf(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncJobInvoice(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncPart(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncPartOrderQueue(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncReceivedPayment(ContentValues row) {
        return rowParams(row);
    }

    public static ArrayList<ClsKeyValue> getSyncStickyNoteParam(ContentValues row) {
        return rowParams(row);
    }
}
