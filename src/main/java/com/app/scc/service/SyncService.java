/*
 * Runs as an Android foreground service that sends locally changed records to a remote API and
 * then updates the local database from each reply. onStartCommand promotes the service to the
 * foreground and forces logging on. It then either runs a one-shot master data sync through
 * SyncAtLogin, or starts a SyncThread that periodically posts "update_all" through a Handler onto
 * a single-threaded executor. That message runs syncAll, which takes SyncLock and walks each
 * record kind in a fixed order, sending requests in handleMessageDetailsBackground and applying
 * replies in parsingData. Afterwards it releases the lock, uploads logs if any step failed,
 * restores the log setting and broadcasts "SYNC_COMPLETED". The executor, current company, last
 * result and log flags are static, so the service instance and the static sync methods share them.
 */
package com.app.scc.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.scc.AppDelegate;
import com.app.scc.MainFragmentActivity;
import com.app.scc.R;
import com.app.scc.database.DBAdapter;
import com.app.scc.database.DatabaseTables;
import com.app.scc.database.QueryDatabase;
import com.app.scc.model.ClsCompany;
import com.app.scc.model.ClsEmail;
import com.app.scc.network.ClsKeyValue;
import com.app.scc.network.NetworkParam;
import com.app.scc.network.NetworkTask;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.sync.SyncAtLogin;
import com.app.scc.sync.SyncLock;
import com.app.scc.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each start is handled by onStartCommand; the periodic path and the master path both end by
 * broadcasting "SYNC_COMPLETED" locally and calling stopSelf, after which onDestroy tears down the
 * thread and the executor.
 */
public class SyncService extends Service implements DatabaseTables {

    public static final String TAG = "SyncService";
    /**
     * Of these sync types, only SYNC_TYPE_MASTER changes control flow, in onStartCommand; every
     * other value takes the periodic-thread path. The value is echoed back in the completion
     * broadcast and in lastSyncResult.
     */
    public static final int SYNC_TYPE_ON_START = 1;
    public static final int SYNC_TYPE_NORMAL = 2;
    public static final int SYNC_TYPE_BACKGROUND = 3;
    public static final int SYNC_TYPE_COMPANY = 4;
    public static final int SYNC_TYPE_LOGIN = 5;
    public static final int SYNC_TYPE_MASTER = 6;
    /**
     * Assigned in onCreate as a pool of one thread, so queued messages run one at a time in the
     * order addToQueue submitted them; shutdown() stops it taking new work in onDestroy.
     */
    private static ExecutorService executorService;
    public static final String KEY_MSG = "message";
    public static final String EXTRA_SYNC_TYPE = "sync_type";
    public static final String EXTRA_COMPANY = "extra_company";
    /**
     * Overwritten in onStartCommand only when the start intent carries EXTRA_COMPANY, so a start
     * without that extra keeps the company from the previous start. Sent with the completion
     * broadcast and stored in lastSyncResult.
     */
    private static ClsCompany currentCompany;
    public static final String EXTRA_RESULT = "extra_result";
    /**
     * Set to null at the start of every onStartCommand and filled by setLastSyncResult when a
     * periodic pass or the master sync reports completion.
     */
    public static SyncResult lastSyncResult;
    /**
     * Set by markSyncFailure from any failing step and cleared only by a successful log upload in
     * sendLogsInternal; syncAll checks it after each pass, so a failed upload is retried after the
     * next pass.
     */
    private static boolean needToSendLog = false;
    /**
     * Holds whether "pref_is_log_enable" was on before onStartCommand forced it on; syncAll and
     * onDestroy write this value back to the preference.
     */
    private static boolean isLogEnabledBefore = true;

    /**
     * Wraps a message key for queueing; the network response starts out null and is filled by the
     * branch that handles the key.
     */
    private static MsgDetails buildMessage(String msg) {
        MsgDetails msgDetails = new MsgDetails();
        msgDetails.setMessage(msg);
        msgDetails.setClsNetworkResponse(null);
        return msgDetails;
    }

    /**
     * Any exception from submit, such as the RejectedExecutionException thrown once the executor
     * has been shut down, is printed and the message is dropped rather than retried.
     */
    private static void addToQueue(MsgDetails msgDetails,Context ctx) {
        try {
            executorService.submit(new MessageRunnable(msgDetails, ctx));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches on the message key, compared without case. Most branches loop over pending rows:
     * the query is called with id -1 first and then with the _id of the row just sent. The loop
     * stops when the query returns null or a row without _id. Each row gets a new NetworkTask, its
     * reply is stored on msg together with the row's sync_date_millis, and parsingData applies it
     * before the next query. An unknown key falls through every branch and the message is returned
     * unchanged.
     */
    private static MsgDetails handleMessageDetailsBackground(MsgDetails msg, Context ctx) {
        Log.e(TAG, "handleMessageDetailsBackground: " + msg.getMessage());
        // A full pass runs first and the GPS upload follows on the same executor thread. When ctx
        // is the service, syncAll has already called notifyCompletion and stopSelf by then, but
        // shutdown() does not interrupt a running task, so the upload still goes out.
        if (msg.getMessage().equalsIgnoreCase("update_all")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            syncAll(ctx);
            uploadGPSData(ctx, msg);
            return msg;
        } else if (msg.getMessage().equalsIgnoreCase("appointment_confirm_statis")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            // All pending appointment status rows go in a single request. The list itself is kept
            // as the message object so that, on success, parsingData can mark each row by its
            // JobAppointmentId and sync_date_millis.
            ArrayList<ContentValues> tempList = QueryDatabase.getInstance().syncJobAppointmentStatusAndConfirm();
            // A non-empty list is needed to make a request; an empty list returns here without any
            // network call.
            if (null != tempList && tempList.isEmpty()) {
                return msg;
            }
            msg.setObject(tempList);
            NetworkTask networkTask = new NetworkTask(ctx);
            networkTask.setListParams(NetworkParam.getSyncAppointmentConfirmParam(tempList));
            msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-technician-schedule-appointment-data", "1"));
            parsingData(msg);
        } else if (msg.getMessage().equalsIgnoreCase("appointment_report")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            int id = -1;
            ContentValues tempContentValues;
            // The loop condition both fetches the next row and checks that it has an _id. A row
            // missing _id ends the whole branch, even if later rows exist.
            while ((tempContentValues = QueryDatabase.getInstance().syncJobAppointmentReport(id)) != null && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncAppointmentReport(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-job-appointment-data", "1"));
                // The object must be set before parsingData runs, because parsingData turns it
                // into a string and passes it to the database update as the row's sync time.
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);

            }
        } else if (msg.getMessage().equalsIgnoreCase("add_update_equipment")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            int id = -1;
            ContentValues tempContentValues;
            while ((tempContentValues = QueryDatabase.getInstance().syncCustomerEquipmentAddUpdate(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                // Multipart is set on every equipment row, but a file part is added only under the
                // condition below.
                networkTask.setIsMultipart(true);
                networkTask.setListParams(NetworkParam.getSyncEquipmentAddParam(tempContentValues));
                boolean isNew = Utility.filter(tempContentValues.getAsString("IsNew")).equalsIgnoreCase("1");
                boolean isRemoved = Utility.filter(tempContentValues.getAsString("IsRemoved")).equalsIgnoreCase("1");

                String attachmentUrl = Utility.filter(tempContentValues.getAsString("AttachmentUrl"));
                // A file is attached only when IsNew or IsRemoved is "1" and the path is not
                // blank. For example, with IsNew "1" and AttachmentUrl "/data/a.jpg" but no such
                // file, an empty file list is set and the request goes without an upload part.
                if ((isNew || isRemoved) && attachmentUrl.length() != 0) {
                    ArrayList<ClsKeyValue> listFiles = new ArrayList<>();
                    File uploadFile = new File(attachmentUrl);
                    if (uploadFile.exists()) {
                        listFiles.add(new ClsKeyValue("UploadedFile", uploadFile));
                    }
                    networkTask.setListFiles(listFiles);
                }
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-customer-equipment-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("update_callpad_equipment")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            // Call-pad rows are held back while customer equipment is still pending, because the
            // reply handler for customer equipment also writes the inserted id into call-pad rows
            // through syncUpdateCallPadEquipmentAddUpdate.
            boolean isEquipmentPending = QueryDatabase.getInstance().syncCheckCustomerEquipments();
            if (isEquipmentPending) {
                // The order of these two submits matters: on the one-thread executor, the
                // equipment upload runs before this message runs again, and both run after
                // anything already queued.
                addToQueue(buildMessage("add_update_equipment"),ctx);
                addToQueue(buildMessage("update_callpad_equipment"),ctx);
                Utility.log(TAG, "Returning.... customer eqp is pending to sync, sync first.");
                return msg;
            }
            int id = -1;
            ContentValues tempContentValues;
            while ((tempContentValues = QueryDatabase.getInstance().syncCallPadEquipmentAddUpdate(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncCallPadAddUpdate(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-callpad-equipment-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("part_order_queue")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            int id = -1;
            ContentValues tempContentValues;
            while ((tempContentValues = QueryDatabase.getInstance().syncJobPartOrder(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncPartOrderQueue(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-part-orders-queue-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("job_part")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            int id = -1;
            ContentValues tempContentValues;
            while ((tempContentValues = QueryDatabase.getInstance().syncJobPart(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncPart(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-job-part-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("receive_payment")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            int id = -1;
            ContentValues tempContentValues;
            while ((tempContentValues = QueryDatabase.getInstance().syncReceivepayment(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncReceivedPayment(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-received-payment-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("add_doc")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            int id = -1;
            ContentValues tempContentValues;
            while ((tempContentValues = QueryDatabase.getInstance().syncDocumentAdd(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                // Document uploads are always multipart. The file named by the Document column is
                // attached only if it exists on disk; otherwise the parameters are sent alone.
                networkTask.setIsMultipart(true);
                ArrayList<ClsKeyValue> params = NetworkParam.getSyncDocumentParam(tempContentValues);
                Utility.log("add document params: "+params);
                networkTask.setListParams(params);
                // The path of the file to upload comes from the Document column, not from
                // AttachmentUrl as in the equipment branches.
                String attachmentUrl = Utility.filter(tempContentValues.getAsString("Document"));
                ArrayList<ClsKeyValue> listFiles = new ArrayList<>();
                File uploadFile = new File(attachmentUrl);
                if (uploadFile.exists()) {
                    listFiles.add(new ClsKeyValue("UploadedFile", uploadFile));
                }
                networkTask.setListFiles(listFiles);
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-document-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                Utility.log(TAG, "response: "+msg);
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("add_sticky_note")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            ContentValues tempContentValues;
            int id = -1;
            while ((tempContentValues = QueryDatabase.getInstance().syncStickyNoteAdd(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncStickyNoteParam(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-sticky-notes", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("job_invoice")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            ContentValues tempContentValues;
            int id = -1;
            // Blank invoices are removed before the loop starts, so syncJobInvoice never returns
            // them for sending.
            QueryDatabase.getInstance().deleteBlankInvoices();
            while (((tempContentValues = QueryDatabase.getInstance().syncJobInvoice(id)) != null
                    && tempContentValues.getAsInteger("_id") != null)) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setIsMultipart(true);
                networkTask.setListParams(NetworkParam.getSyncJobInvoice(tempContentValues));
                // For invoices, the uploaded file is the signature image whose path is stored in
                // the Signature column.
                String attachmentUrl = Utility.filter(tempContentValues.getAsString("Signature"));
                ArrayList<ClsKeyValue> listFiles = new ArrayList<>();
                File uploadFile = new File(attachmentUrl);
                if (uploadFile.exists()) {
                    listFiles.add(new ClsKeyValue("UploadedFile", uploadFile));
                }
                networkTask.setListFiles(listFiles);

                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-job-invoice-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("invoice_part")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            ContentValues tempContentValues;
            int id = -1;
            while ((tempContentValues = QueryDatabase.getInstance().syncInvoicePart(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncInvoicePart(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-invoice-part-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("invoice_email")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            ClsEmail tempContentValues;
            int id = -1;
            // Unlike the other loops, this one stops only when getInvoiceEmailRequest returns
            // null; the next id comes from get_id on the ClsEmail.
            while ((tempContentValues = QueryDatabase.getInstance().getInvoiceEmailRequest(id)) != null) {
                id = tempContentValues.get_id();
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setIsMultipart(true);
                NetworkParam param = new NetworkParam();
                // The user and company ids come from stored preferences rather than from the row.
                // This is the only request built through a NetworkParam instance instead of a
                // static builder.
                networkTask.setListParams(param.getInvoiceEmailParam(PreferenceData.getUserId(), PreferenceData.getCompanyId(), tempContentValues.getInvoiceId(), tempContentValues.getEmail(), tempContentValues.getJobId(), tempContentValues.getDefaultEmailBlank()));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/send-Invoice-to-technician", "1"));
                // The sync time is attached as usual, but the invoice_email reply handler reads
                // only InvoiceId from the response and deletes the queued email rows by that id.
                msg.setObject(tempContentValues.getSyncMillis());
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("invoice_service_perf")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            ContentValues tempContentValues;
            int id = -1;
            while ((tempContentValues = QueryDatabase.getInstance().syncInvoiceServicePerf(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setListParams(NetworkParam.getSyncInvoiceServicePerf(tempContentValues));
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-job-service-performed-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        } else if (msg.getMessage().equalsIgnoreCase("invoice_equip")) {
            Utility.log(TAG, "handleMessageDetailsBackground : " + msg.getMessage());
            ContentValues tempContentValues;
            int id = -1;
            while ((tempContentValues = QueryDatabase.getInstance().syncInvoiceEquip(id)) != null
                    && tempContentValues.getAsInteger("_id") != null) {
                id = tempContentValues.getAsInteger("_id");
                NetworkTask networkTask = new NetworkTask(ctx);
                networkTask.setIsMultipart(true);
                networkTask.setListParams(NetworkParam.getSyncInvoiceEquip(tempContentValues));

                // A row flagged IsDeleted "1" is sent with parameters only; the attachment check
                // below applies just to rows that are kept.
                boolean isDeleted = Utility.filter(tempContentValues.getAsString("IsDeleted")).equalsIgnoreCase("1");
                // if not deleted then attach the file
                if (!isDeleted) {
                    boolean isNew = Utility.filter(tempContentValues.getAsString("IsNew")).equalsIgnoreCase("1");
                    boolean isRemoved = Utility.filter(tempContentValues.getAsString("IsRemoved")).equalsIgnoreCase("1");
                    String attachmentUrl = Utility.filter(tempContentValues.getAsString("AttachmentUrl"));
                    // The rule matches the customer-equipment branch: IsNew or IsRemoved must be
                    // "1" and the path must be non-empty before an existing file is attached.
                    if ((isNew || isRemoved) && !attachmentUrl.isEmpty()) {
                        ArrayList<ClsKeyValue> listFiles = new ArrayList<>();
                        File uploadFile = new File(attachmentUrl);
                        if (uploadFile.exists()) {
                            listFiles.add(new ClsKeyValue("UploadedFile", uploadFile));
                        }
                        networkTask.setListFiles(listFiles);
                    }
                }
                msg.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/import-invoice-equipment-data", "1"));
                msg.setObject(tempContentValues.getAsString("sync_date_millis"));
                parsingData(msg);
            }
        }
        // The same MsgDetails instance is returned; its object has been cleared by parsingData,
        // but its last network response is still attached.
        return msg;
    }


    /**
     * Sends the GPS parameters built by NetworkParam in a single request and stores the reply on
     * msgDetails. parsingData changes the database only for the keys it branches on, and
     * "update_all", the key passed from handleMessageDetailsBackground, is not one of them.
     */
    public static void uploadGPSData(Context ctx, MsgDetails msgDetails) {
        Utility.log(TAG, "MSG_UPDATE_GPS_DATA");
        NetworkTask networkTask = new NetworkTask(ctx);
        networkTask.setListParams(NetworkParam.getGPSUploadParam());
        msgDetails.setClsNetworkResponse(networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/GPS-upload", "1"));
        parsingData(msgDetails);
    }

    /**
     * Every branch has the same shape. A null response marks a failure and returns; a failed HTTP
     * result marks "API FAIL"; a JSONException marks a parsing failure. A success changes data
     * only when the JSON Status is true; Status false records no failure. The record is found by
     * its temporary id under Data. IsDeleted removes the local row. Otherwise a PrimaryKeyId.Value
     * other than "0" (say "1542") replaces the local id with the server id, while "0" just sets
     * the sync flag with the stored sync time.
     */
    private static void parsingData(MsgDetails msg) {
        Utility.log(TAG, "parsingData parsing: " + msg.getMessage());
        if (msg.getMessage().equalsIgnoreCase("appointment_confirm_statis")) {
            // Returning here skips the list cleanup at the end of this branch, so on a null
            // response the list stays attached to the message object.
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("appointment_confirm_statis", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                // The cast relies on handleMessageDetailsBackground having stored the ArrayList of
                // ContentValues for this key; each row is marked synced with its own
                // sync_date_millis.
                for (ContentValues appointmentDataCV : (ArrayList<ContentValues>) msg.getObject()) {
                    QueryDatabase.getInstance().syncUpdateJobAppointmentStatusAndConfirm(appointmentDataCV.getAsString("JobAppointmentId"), appointmentDataCV.getAsString("sync_date_millis"));
                }
            } else {
                markSyncFailure("appointment_confirm_statis", "API FAIL");
            }
            ((ArrayList<ContentValues>) msg.getObject()).clear();
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("appointment_report")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("appointment_report", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        // Appointment reports only set a sync flag on the existing
                        // JobAppointmentId; no server id replaces the local one.
                        String tempUid = response.getJSONObject("Data").getJSONObject("JobAppointment").optString("JobAppointmentId");
                        String sync_date_millis = "";
                        if (msg.getObject() != null) {
                            sync_date_millis = msg.getObject().toString();
                        }
                        QueryDatabase.getInstance().syncUpdateJobAppointmentSync2Flag(tempUid, true, sync_date_millis);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("appointment_report", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("appointment_report", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("add_update_equipment")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("add_update_equipment", "API FAIL");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        String tempUid = response.getJSONObject("Data").getJSONObject("CustomerEquipment").optString("CustomerEquipmentId");
                        // The inserted id sits at top level under PrimaryKeyId, next to Data; the
                        // record's temporary id is read from Data.CustomerEquipment.
                        String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                        String sync_date_millis = "";
                        if (msg.getObject() != null) {
                            sync_date_millis = msg.getObject().toString();
                        }
                        // For a new server id, the customer equipment row gets the id and the
                        // returned AttachmentUrl, and call-pad rows pointing at the temporary id
                        // are moved to the new id as well.
                        if (!insertedId.equalsIgnoreCase("0")) {
                            String attachmentUrl = response.optString("AttachmentUrl");
                            QueryDatabase.getInstance().syncUpdateCustEquipmentAddUpdate(tempUid, insertedId, attachmentUrl, sync_date_millis);
                            QueryDatabase.getInstance().syncUpdateCallPadEquipmentAddUpdate(tempUid, insertedId);
                        } else {
                            QueryDatabase.getInstance().syncUpdateCustEquipmentSyncFlag(tempUid, true, sync_date_millis);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("add_update_equipment", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("add_update_equipment", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("update_callpad_equipment")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("update_callpad_equipment", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        // In the call-pad reply, IsDeleted is read from the returned record; when
                        // it is true the local row is removed and PrimaryKeyId is not read.
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("CallPadEquipment");
                        String tempUid = jsonObject.optString("CallPadEquipmentId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteCallPadEquipment(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                QueryDatabase.getInstance().syncUpdateCallPadEquipment(tempUid, insertedId, sync_date_millis);
                            } else {
                                QueryDatabase.getInstance().syncUpdateCallPadEquipmentSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("update_callpad_equipment", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("update_callpad_equipment", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("part_order_queue")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("part_order_queue", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("PartOrdersQueue");

                        String tempUid = jsonObject.optString("PartOrderQueueId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        // These values are filled before the deleted check but used only when a
                        // non-zero id comes back. The JSON Availability is stored under the local
                        // key Avability.
                        ContentValues partOrderQueue = new ContentValues();
                        partOrderQueue.put("PartLocationId", jsonObject.optString("PartLocationId"));
                        partOrderQueue.put("JobId", jsonObject.optString("JobId"));
                        partOrderQueue.put("OrderQuantity", jsonObject.optString("OrderQuantity"));
                        partOrderQueue.put("OrderStatus", jsonObject.optString("OrderStatus"));
                        partOrderQueue.put("CreatedBy", jsonObject.optString("CreatedBy"));
                        partOrderQueue.put("CreatedDate", jsonObject.optString("CreatedDate"));
                        partOrderQueue.put("ModifiedBy", jsonObject.optString("ModifiedBy"));
                        partOrderQueue.put("ModifiedDate", jsonObject.optString("ModifiedDate"));
                        partOrderQueue.put("Description", jsonObject.optString("Description"));
                        partOrderQueue.put("Avability", jsonObject.optString("Availability"));
                        partOrderQueue.put("PartNumber", jsonObject.optString("PartNumber"));
                        partOrderQueue.put("HoldLocation", jsonObject.optString("HoldLocation"));
                        // Setting is_sync true and clearing IsDeleted and IsNew marks the stored
                        // row as matching the server copy.
                        partOrderQueue.put("is_sync", true);
                        partOrderQueue.put("IsDeleted", false);
                        partOrderQueue.put("IsNew", false);


                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeletePartOrderQueue(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                partOrderQueue.put("PartOrderQueueId", insertedId);
                                QueryDatabase.getInstance().syncUpdatePartOrderQueue(tempUid, sync_date_millis, partOrderQueue);
                            } else {
                                QueryDatabase.getInstance().syncUpdatePartOrderQueueSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("part_order_queue", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("part_order_queue", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("job_part")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("job_part", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("JobPart");

                        String tempUid = jsonObject.optString("JobPartId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        // For job parts, only the sync flags and, later, the new JobPartId are
                        // written; other fields of the reply are not copied.
                        ContentValues jobPart = new ContentValues();
                        jobPart.put("is_sync", true);
                        jobPart.put("IsDeleted", false);
                        jobPart.put("IsNew", false);

                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteJobPart(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                jobPart.put("JobPartId", insertedId);
                                QueryDatabase.getInstance().syncUpdateJobPart(tempUid, sync_date_millis, jobPart);
                            } else {
                                QueryDatabase.getInstance().syncUpdateJobPartSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("job_part", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("job_part", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("receive_payment")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("receive_payment", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("ReceivedPayment");

                        String tempUid = jsonObject.optString("ReceivedPaymentId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");

                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteReceivedPayment(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                // A new payment id is written together with the sync flag set to
                                // true in one update.
                                QueryDatabase.getInstance().syncUpdateReceivedPaymentId(tempUid, insertedId, true, sync_date_millis);
                            } else {
                                QueryDatabase.getInstance().syncUpdateReceivedPaymentSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("receive_payment", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("receive_payment", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("add_doc")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("add_doc", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        // Both document and sticky-note replies carry the record under
                        // Data.CallPadHistoryLog with the id CallPadHistoryLogId.
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("CallPadHistoryLog");
                        String tempUid = jsonObject.optString("CallPadHistoryLogId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteDocument(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                String attachmentUrl = response.optString("AttachmentUrl");
                                QueryDatabase.getInstance().syncUpdateDocument(tempUid, insertedId, attachmentUrl, sync_date_millis);
                            } else {
                                QueryDatabase.getInstance().syncUpdateDocumentSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                        Utility.log(TAG, "parsingData: " + response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("add_doc", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("add_doc", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("add_sticky_note")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("add_sticky_note", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    Utility.log(TAG, ">>>>>Sticky Note : " + response);
                    if (response.optBoolean("Status")) {
                        // Sticky notes read the same CallPadHistoryLog object as documents; only
                        // the local update and delete calls differ.
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("CallPadHistoryLog");
                        String tempUid = jsonObject.optString("CallPadHistoryLogId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteStickyNotes(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                QueryDatabase.getInstance().syncUpdateStickyNotes(tempUid, insertedId, sync_date_millis);
                            } else {
                                QueryDatabase.getInstance().syncUpdateStickyNotesSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("add_sticky_note", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("add_sticky_note", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("job_invoice")) {
            Utility.log(TAG, "MSG_TYPE_JOB_INVOICE Parse " + msg.getClsNetworkResponse());
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("job_invoice", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("JobInvoice");
                        String tempUid = jsonObject.optString("InvoiceId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        String sync_date_millis = "";
                        if (msg.getObject() != null) {
                            sync_date_millis = msg.getObject().toString();
                        }
                        // A deleted invoice is not removed locally. Its sync flag is set, and the
                        // boolean overload of syncUpdateInvoiceIdsToEquipmentPartsServicePerformed
                        // is called for its related rows.
                        if (isDeleted) {
                            QueryDatabase.getInstance().syncUpdateJobInvoiceSyncFlag(tempUid, true, sync_date_millis);
                            QueryDatabase.getInstance().syncUpdateInvoiceIdsToEquipmentPartsServicePerformed(tempUid, true);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            // A new invoice id is pushed into equipment, part, service-performed
                            // and email rows. syncAll runs job_invoice before invoice_equip,
                            // invoice_part, invoice_service_perf and invoice_email, so these
                            // updates are in place before those rows are read.
                            if (!insertedId.equalsIgnoreCase("0")) {
                                QueryDatabase.getInstance().syncUpdateJobInvoice(tempUid, insertedId, sync_date_millis);
                                QueryDatabase.getInstance().syncUpdateInvoiceIdsToEquipmentPartsServicePerformed(tempUid, insertedId);
                                QueryDatabase.getInstance().syncUpdateInvoiceIdsToEmail(tempUid, insertedId);
                            } else {
                                QueryDatabase.getInstance().syncUpdateJobInvoiceSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("job_invoice", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("job_invoice", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("invoice_email")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("invoice_email", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        // InvoiceId is read from the top level of the reply, not from Data, and
                        // every queued email row for that invoice is deleted.
                        String tempUid = response.optString("InvoiceId");
                        QueryDatabase.getInstance().syncDeleteJobInvoiceEmailRaw(tempUid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("invoice_email", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("invoice_email", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("invoice_part")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("invoice_part", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("InvoicePart");

                        String tempUid = jsonObject.optString("InvoicePartId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteInvoicePart(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                QueryDatabase.getInstance().syncUpdateInvoicePart(tempUid, insertedId, sync_date_millis);
                            } else {
                                QueryDatabase.getInstance().syncUpdateInvoicePartSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("invoice_part", "parsingData error: " + e.getMessage());
                }
            } else {
                markSyncFailure("invoice_part", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("invoice_service_perf")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("invoice_service_perf", "Response is null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("JobServicePerformed");

                        String tempUid = jsonObject.optString("ServicePerformedId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteServicePerformed(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                QueryDatabase.getInstance().syncUpdateServicePerformed(tempUid, insertedId, sync_date_millis);
                            } else {
                                QueryDatabase.getInstance().syncUpdateServicePerformedSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("invoice_service_perf" + "parsingData error: ", e.getMessage());
                }
            } else {
                markSyncFailure("invoice_service_perf", "API FAIL");
            }
            msg.setObject(null);
        } else if (msg.getMessage().equalsIgnoreCase("invoice_equip")) {
            if (msg.getClsNetworkResponse() == null) {
                markSyncFailure("invoice_equip", "response null");
                return;
            }
            if (msg.getClsNetworkResponse().isSuccess()) {
                try {
                    JSONObject response = new JSONObject(msg.getClsNetworkResponse().getResult_String());
                    if (response.optBoolean("Status")) {
                        JSONObject jsonObject = response.getJSONObject("Data").getJSONObject("InvoiceEquipment");

                        String tempUid = jsonObject.optString("InvoiceEquipmentId");
                        boolean isDeleted = jsonObject.optBoolean("IsDeleted");
                        if (isDeleted) {
                            QueryDatabase.getInstance().syncDeleteInvoiceEqip(tempUid);
                        } else {
                            String insertedId = Utility.filter(response.getJSONObject("PrimaryKeyId").optString("Value"));
                            String sync_date_millis = "";
                            if (msg.getObject() != null) {
                                sync_date_millis = msg.getObject().toString();
                            }
                            if (!insertedId.equalsIgnoreCase("0")) {
                                QueryDatabase.getInstance().syncUpdateInvoiceEquip(tempUid, insertedId, sync_date_millis);
                            } else {
                                QueryDatabase.getInstance().syncUpdateInvoiceEquipSyncFlag(tempUid, true, sync_date_millis);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    markSyncFailure("invoice_equip" + " parsingData error: ", e.getMessage());
                }
            } else {
                markSyncFailure("invoice_equip", "API FAIL");
            }
            msg.setObject(null);
        }
    }

    public static void callSendLogs(Context context) {

        if (null == context) return;

        // Each call uses its own new thread, so a log upload never waits behind queued sync
        // messages. The application context is captured so the Activity or Service is not held.
        // The thread ends once the upload is done.
        ExecutorService logExecutor = Executors.newSingleThreadExecutor();
        logExecutor.execute(() -> sendLogsInternal(context.getApplicationContext()));
        // shutdown() lets the task already handed over run to the end; it only stops the executor
        // accepting more work, so its thread exits after the upload.
        logExecutor.shutdown();
    }

    /**
     * Uploads the current log by renaming logcat.txt to a name carrying the company and user ids,
     * for example log_C12_U7.txt for company 12 and user 7. If the file is missing or the rename
     * fails, nothing is sent and needToSendLog stays set. A failed upload leaves the renamed file
     * in place, and the next call looks for logcat.txt again.
     */
    private static void sendLogsInternal(Context appCtx) {

        NetworkTask networkTask = new NetworkTask(appCtx);
        networkTask.setIsMultipart(true);
        ArrayList<ClsKeyValue> listFiles = new ArrayList<>();
        // Both paths use the app's external files directory taken from AppDelegate's context, not
        // from appCtx.
        File file = new File(AppDelegate.getContext().getExternalFilesDir(null),
                "logcat.txt");
        File logfile = new File(AppDelegate.getContext().getExternalFilesDir(null),
                ("log_C" + PreferenceData.getCompanyId() + "_U" + PreferenceData.getUserId() + ".txt"));

        boolean updated = false;
        if (file.exists()) {
            // renameTo returns false rather than throwing, so a failed rename just skips the
            // upload.
            updated = file.renameTo(logfile);
        }
        if (updated) {
            listFiles.add(new ClsKeyValue("UploadedFile", logfile));
            networkTask.setListFiles(listFiles);
            if (networkTask.callWithParameter("https://api.fieldsync.example/SCC.WebAPINew/PointOfService/log-upload", "202").isSuccess()) {
                logfile.delete();
                needToSendLog = false;
            }
        }
    }

    /**
     * A failure is only recorded and logged; the pass continues with the next step, and the log
     * upload happens once at the end of syncAll.
     */
    private static void markSyncFailure(String feature, String reason) {
        needToSendLog = true;
        Utility.log("SYNC_FAIL [" + feature + "] " + reason);
    }

    /**
     * The result string is empty for a periodic pass and holds the status from SyncAtLogin for a
     * master sync.
     */
    public static class SyncResult {
        public int type;
        public String result;
        public ClsCompany company;

        public SyncResult(int type, String result, ClsCompany company) {
            this.type = type;
            this.result = result;
            this.company = company;
        }
    }

    // Processes one queued sync message on the executor
    private static class MessageRunnable implements Runnable {
        private final Context ctx;
        private MsgDetails msgDetails;

        public MessageRunnable(MsgDetails msgDetails, Context ctx) {
            this.msgDetails = msgDetails;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            if (msgDetails != null) {
                msgDetails = handleMessageDetailsBackground(msgDetails, ctx);
            }
        }
    }

    /**
     * lastSyncResult is stored before the broadcast, so a receiver that reads it sees this pass.
     * The sync type comes from the service instance, because currentSyncType is not static.
     * stopSelf ends in onDestroy, which stops the thread and the executor and ends the lock.
     */
    private static void notifyCompletion(SyncService service) {
        Log.e(TAG, "notify completion");
        Intent intent = new Intent("SYNC_COMPLETED");
        // The type sent is the value from the intent that last started the service, or
        // SYNC_TYPE_NORMAL if it had none.
        intent.putExtra(EXTRA_SYNC_TYPE, service.currentSyncType);
        if (currentCompany != null) {
            intent.putExtra(EXTRA_COMPANY, currentCompany);
        }
        setLastSyncResult(service.currentSyncType, "", currentCompany);
        LocalBroadcastManager
                .getInstance(service)
                .sendBroadcast(intent);

        // The foreground notification is removed before stopSelf; without these two calls the
        // service and its notification would stay up after the pass.
        service.stopForeground(true);
        service.stopSelf();
    }

    /**
     * Public and static, so any context can run a pass, but only a SyncService context leads to
     * notifyCompletion. The order of the steps below matters for the id updates: customer
     * equipment goes before call-pad rows, and invoices go before their equipment, parts, services
     * performed and emails.
     */
    public static void syncAll(Context appCtx) {
        // Without a connection, the lock is ended and the method returns with no broadcast and no
        // log upload.
        if (!Utility.checkInternetConnection(appCtx)) {
            SyncLock.end();
            return;
        }
        // If another pass holds the lock, the method returns without ending it, because the lock
        // belongs to that pass.
        boolean started = SyncLock.tryStart(TAG);
        if (!started) {
            return;
        }

        // A step that throws (a database error, say) is recorded as a failure, so the lock is
        // still ended and the pass still reported below.
        try {
            // checkForSync decides whether any step runs at all; when it returns false, the method
            // goes straight to ending the lock and reporting completion.
            boolean needToSync = QueryDatabase.getInstance().checkForSync();
            if (needToSync) {
                Log.e(TAG, "syncAll: checkforsync true");
                handleMessageDetailsBackground(new MsgDetails("update_gps"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("appointment_confirm_statis"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("appointment_report"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("add_update_equipment"), appCtx);
                // The check runs after the equipment upload. Call-pad rows are sent in this pass
                // only if no customer equipment is still pending, so the requeueing branch for
                // update_callpad_equipment is not reached from here.
                boolean isEquipmentPending = QueryDatabase.getInstance().syncCheckCustomerEquipments();
                if (!isEquipmentPending)
                    handleMessageDetailsBackground(new MsgDetails("update_callpad_equipment"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("part_order_queue"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("job_part"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("receive_payment"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("add_doc"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("add_sticky_note"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("job_invoice"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("invoice_equip"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("invoice_part"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("invoice_service_perf"), appCtx);
                handleMessageDetailsBackground(new MsgDetails("invoice_email"), appCtx);
            }
        } catch (RuntimeException e) {
            markSyncFailure("syncAll", String.valueOf(e));
        }
        Log.e(TAG, "syncAll done: ");
        // The lock is ended before the log upload and the broadcast, so the next periodic check
        // can start a new pass.
        SyncLock.end();
        // The upload runs on its own thread and this method does not wait for it; needToSendLog
        // stays true until an upload succeeds.
        if (needToSendLog) {
            callSendLogs(appCtx);
        }
        // The log preference goes back to the value saved in onStartCommand.
        PreferenceData.storeValue("pref_is_log_enable", isLogEnabledBefore);
        // MessageRunnable passes SyncService.this as the context, so a pass started by the
        // periodic thread always reports completion and stops the service.
        if (appCtx instanceof SyncService) {
            notifyCompletion((SyncService) appCtx);
        }
    }

    /**
     * The same notification id is reused on each start, so there is only one sync notification.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "sync_channel";

    /**
     * An instance field read by notifyCompletion and by the master-sync callback; onStartCommand
     * replaces it from the intent.
     */
    private int currentSyncType = SYNC_TYPE_NORMAL;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        if (DBAdapter.getDBAdapter() == null) {
            DBAdapter.getInstance(this.getApplicationContext());
        }
        PreferenceData.init(this.getApplicationContext());
        // A new executor is created for each service instance; the one from an earlier instance
        // was shut down in its onDestroy.
        executorService = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        // The order is needed: the thread is stopped first so no new messages are posted, then the
        // executor is shut down. Tasks already submitted still run after shutdown(). The lock is
        // then ended and the log setting restored whether or not a pass finished.
        super.onDestroy();
        // stopThread joins, so onDestroy blocks until the sync thread has left its loop.
        stopSyncThread();
        shutdown();
        SyncLock.end();
        // This restores the log setting on destroy as well, because a pass that never completes
        // does not reach the restore in syncAll.
        PreferenceData.storeValue("pref_is_log_enable", isLogEnabledBefore);
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand: ");
        Notification notification = createNotification();

        // From API 34 a foreground service type must be declared, and data sync is the one used
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Clearing the result marks a sync as in progress until completion sets it again.
        lastSyncResult = null;
        if (intent != null) {
            // A start without the extra runs as SYNC_TYPE_NORMAL.
            currentSyncType = intent.getIntExtra(EXTRA_SYNC_TYPE, SYNC_TYPE_NORMAL);
            if (intent.hasExtra(EXTRA_COMPANY)) {
                currentCompany =
                        (ClsCompany) intent.getSerializableExtra(EXTRA_COMPANY);
            }
        }
        // Logging is forced on for the length of the sync, and the earlier setting is kept in
        // isLogEnabledBefore. For example, if it was false, it is stored true now and restored to
        // false when syncAll finishes or the service is destroyed.
        boolean isLogsPreviouslyDisabled = !PreferenceData.getBoolean("pref_is_log_enable");
        if (isLogsPreviouslyDisabled) {
            PreferenceData.storeValue("pref_is_log_enable", true);
        }
        // Device info is logged after logging has been forced on, so it is recorded even when the
        // user had logging off.
        Utility.logDeviceInfo();

        isLogEnabledBefore = !isLogsPreviouslyDisabled;

        // A master sync runs through SyncAtLogin and does not start the periodic thread or take
        // SyncLock; every other type restarts the periodic thread.
        if (currentSyncType == SYNC_TYPE_MASTER) {
            runMasterDataSync();
        } else {
            startSyncThread();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process; a new sync needs a new start call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start intents, so binding is not supported.
        return null;
    }

    /**
     * The notification is ongoing and low priority, and FOREGROUND_SERVICE_IMMEDIATE asks the
     * system to show it at once rather than deferring it.
     */
    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Synchronizing Data")
                .setContentText("Sync in progress\u2026")
                .setSmallIcon(R.drawable.ic_sync)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. An existing channel is left as it is, so
        // repeated creates do not reset its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                        new NotificationChannel(
                                CHANNEL_ID,
                                "Data Sync",
                                NotificationManager.IMPORTANCE_LOW
                        )
                );
            }
        }
    }

    /**
     * Only startSyncThread assigns this field, and it stops any earlier thread first, so at most
     * one SyncThread runs per service instance.
     */
    private SyncThread syncThread;

    private class SyncThread extends Thread {
        /**
         * Cleared by stopThread from another thread; the interrupt that follows wakes the thread
         * from sleep so the loop can see the new value.
         */
        boolean isRunning = true;

        public SyncThread() {
        }

        public void stopThread() {
            isRunning = false;
            // The interrupt cuts the sleep short, so join does not wait out a whole
            // BG_SYNC_INTERVAL.
            interrupt();
            try {
                this.join();    // caller waits for this thread to finish.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            super.run();
            // Each wake-up posts at most one "update_all", and only when no pass holds the lock
            // and the device is online; then it sleeps for BG_SYNC_INTERVAL.
            while (isRunning) {
                Utility.log(TAG, "Thread wakes up!!!!!!!!!!");
                boolean isInternetConnected = Utility.checkInternetConnection(SyncService.this);
                boolean isSyncing = SyncLock.isSyncing();
                // The lock is only read here; the pass may still find it taken when the message
                // runs, in which case syncAll returns at tryStart.
                if (!isSyncing && isInternetConnected) {
                    Message msg = new Message();
                    msg.arg1 = 1;
                    msg.obj = "update_all";
                    // The Handler carries the message to the thread that created handlerMessage,
                    // and from there it goes onto the executor; arg1 1 marks it as a sync message.
                    handlerMessage.sendMessage(msg);
                }
                try {
                    // An interrupt is printed and the loop goes on to check isRunning, so an
                    // interrupt without stopThread only shortens one wait.
                    Thread.sleep(MainFragmentActivity.BG_SYNC_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * created the service, which is the main thread for a Service.
     */
    private final Handler handlerMessage = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            super.handleMessage(message);
            if (message.arg1 == 1) {
                // Only arg1 1 is handled. The service itself is passed as the context, which is
                // what later lets syncAll call notifyCompletion.
                addToQueue(buildMessage(message.obj.toString()),SyncService.this);
            }
        }
    };

    /**
     * The executor accepts no new messages after this, but tasks already queued still run; a later
     * addToQueue is caught and dropped.
     */
    public void shutdown() {
        if (executorService != null)
            executorService.shutdown();
    }

    /**
     * Stopping first means a repeated onStartCommand replaces the thread instead of adding a
     * second one.
     */
    private void startSyncThread() {
        stopSyncThread();
        syncThread = new SyncThread();
        syncThread.start();
    }

    private void stopSyncThread() {
        if (syncThread != null) {
            syncThread.stopThread();
            syncThread = null;
        }
    }

    /**
     * Runs the login-time master data download instead of the periodic upload. The callback
     * reports completion the same way notifyCompletion does, but with SyncAtLogin's status as the
     * result. It neither ends SyncLock nor restores the log setting; onDestroy does both after
     * stopSelf.
     */
    private void runMasterDataSync() {
        SyncAtLogin syncAtLogin = new SyncAtLogin(this);
        // The callback broadcasts the type and status, stores lastSyncResult, and stops the
        // service.
        syncAtLogin.setCallBack(syncStatus -> {
            Intent intent = new Intent("SYNC_COMPLETED");
            intent.putExtra(EXTRA_SYNC_TYPE, currentSyncType);
            intent.putExtra(EXTRA_RESULT, syncStatus);
            setLastSyncResult(currentSyncType, syncStatus, currentCompany);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            stopForeground(true);
            stopSelf();
        });
        Log.e(TAG, "runMasterDataSync: calling callMasterData");
        // The user and company ids are read from preferences, which onCreate has already
        // initialised.
        syncAtLogin.callMasterData(PreferenceData.getUserId(), PreferenceData.getCompanyId());
    }

    /**
     * Builds the start intent for a given type and optional company; with a null company the extra
     * is left out and the service keeps its earlier company.
     */
    public static void startSync(Context context, int syncType, ClsCompany company) {

        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(SyncService.EXTRA_SYNC_TYPE, syncType);
        if (company != null) {
            intent.putExtra(EXTRA_COMPANY, company);
        }

        // From API 26 a background start must use startForegroundService, which relies on
        // onStartCommand calling startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * A new object is made each time, so a reader that already holds an earlier result keeps it
     * unchanged.
     */
    private static void setLastSyncResult(int type, String result, ClsCompany company) {
        lastSyncResult = new SyncResult(type, result, company);
    }
}
