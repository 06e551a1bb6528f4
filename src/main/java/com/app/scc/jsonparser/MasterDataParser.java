/*
 * Turns the master-sync answer into local rows. accepted() checks Status; then every table named
 * in TABLES whose array is present in Data has its synced rows replaced, and MailCount is stored.
 * Any JSON error, including a missing Data object, marks the response unsuccessful with the error
 * text.
 */
package com.app.scc.jsonparser;

import android.content.ContentValues;

import com.app.scc.database.DatabaseTables;
import com.app.scc.database.QueryDatabase;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.prefs.PreferenceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * export-sync-data: each local table's synced rows are replaced by the company's rows in "Data";
 * a failed or unparsable answer becomes an unsuccessful response.
 */
public class MasterDataParser implements DatabaseTables {

    private final ClsNetworkResponse response;

    public MasterDataParser(ClsNetworkResponse response) {
        this.response = response;
    }

    public ClsNetworkResponse parse() {
        try {
            JSONObject json = accepted(response);
            if (json == null) {
                return response;
            }
            JSONObject data = json.getJSONObject("Data");
            for (String[] table : TABLES) {
                // table[0] is both the JSON key and the local table name; a table absent from Data
                // keeps its rows.
                JSONArray rows = data.optJSONArray(table[0]);
                if (rows != null) {
                    QueryDatabase.getInstance().replaceSyncedRows(table[0], toRows(rows));
                }
            }
            PreferenceData.storeValue("pref_mail_count", json.optString("MailCount"));
        } catch (JSONException e) {
            response.setSuccess(false);
            response.setDispMessage("Sync data could not be read: " + e.getMessage());
        }
        return response;
    }

    /** The answer when its Status is true; otherwise the response becomes unsuccessful and null is returned. */
    public static JSONObject accepted(ClsNetworkResponse response) throws JSONException {
        // A body that is not a JSON object throws here, and the caller handles the exception.
        JSONObject json = new JSONObject(response.getResult_String());
        // The server's Message becomes the display text whether or not Status is true.
        response.setDispMessage(json.optString("Message"));
        // A missing Status reads as false.
        if (!json.optBoolean("Status")) {
            response.setSuccess(false);
            return null;
        }
        return json;
    }

    static ArrayList<ContentValues> toRows(JSONArray rows) throws JSONException {
        ArrayList<ContentValues> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject object = rows.getJSONObject(i);
            ContentValues row = new ContentValues();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is stored as a string through optString, whatever its JSON type.
                row.put(key, object.optString(key));
            }
            list.add(row);
        }
        return list;
    }
}
