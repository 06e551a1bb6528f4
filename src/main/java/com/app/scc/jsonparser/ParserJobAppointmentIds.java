/*
 * Reads the lighter check answer. After accepted(), it stores MailCount, collects
 * JobAppointmentIds into a set of strings and flags the response when that set differs from the
 * local ids. A missing id array or any other JSON error marks the response unsuccessful.
 */
package com.app.scc.jsonparser;

import com.app.scc.database.QueryDatabase;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.prefs.PreferenceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * export-technician-job-appointment-ids: stores the mail count and sets jobRecordChanged when the
 * server's appointment ids differ from the local ones.
 */
public class ParserJobAppointmentIds {

    private final ClsNetworkResponse response;

    public ParserJobAppointmentIds(ClsNetworkResponse response) {
        this.response = response;
    }

    public ClsNetworkResponse parse() {
        try {
            JSONObject json = MasterDataParser.accepted(response);
            if (json == null) {
                return response;
            }
            PreferenceData.storeValue("pref_mail_count", json.optString("MailCount"));
            JSONArray array = json.getJSONArray("JobAppointmentIds");
            Set<String> serverIds = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                serverIds.add(array.getString(i));
            }
            // The set comparison ignores order and duplicates: server ids 5, 7, 7 against local 7,
            // 5 give false, while server 5 alone gives true.
            response.setJobRecordChanged(!serverIds.equals(QueryDatabase.getInstance().getJobAppointmentIds()));
        } catch (JSONException e) {
            response.setSuccess(false);
            response.setDispMessage(e.getMessage());
        }
        return response;
    }
}
