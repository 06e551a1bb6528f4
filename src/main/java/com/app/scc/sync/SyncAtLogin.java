/*
 * Runs the master-data download after login. callMasterData queues a non-multipart request tagged
 * with request code 41, and doBackGround parses a successful reply off the main thread.
 * onTaskComplete then toasts, dismisses the progress dialog and reports a status string through
 * the optional callback. A failed master-data reply triggers one repeat request, guarded by the
 * retry flag. SyncLock.tryStart is called in doBackGround, and SyncLock.end is called in the
 * completion branches and again in notifyUser when a callback is set.
 */
package com.app.scc.sync;

import android.content.Context;
import android.util.Log;

import com.app.scc.MainFragmentActivity;
import com.app.scc.interfaces.CallBack;
import com.app.scc.jsonparser.MasterDataParser;
import com.app.scc.network.AsyncTaskCompleteListener;
import com.app.scc.network.ClsNetworkResponse;
import com.app.scc.network.NetworkParam;
import com.app.scc.network.NetworkTask;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.service.SyncService;
import com.app.scc.utility.ProgressDialogUtility;
import com.app.scc.utility.Utility;
import com.app.scc.utility.WebViewManager;

public class SyncAtLogin implements AsyncTaskCompleteListener<ClsNetworkResponse> {
    private static final String TAG = "SyncAtLogin";
    /**
     * Request code that doBackGround and onTaskComplete match against response.getRequestCode() to
     * recognise master-data replies.
     */
    private static final int REQ_MASTER_DATA = 41;
    /**
     * Status strings that notifyUser hands to CallBack.onCall.
     */
    public static final String SUCCESS = "1";
    public static final String TOKEN_EXPIRED = "2";
    public static final String SYNC_ERROR = "3";
    private final Context context;
    /**
     * Set on the first failed master-data reply and never cleared, so one instance retries at most
     * once.
     */
    private boolean retry = false;
    private CallBack callBack;

    public CallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public SyncAtLogin(Context context) {
        this.context = context;
    }

    public void callMasterData(String userId, String companyId) {
        NetworkTask task = new NetworkTask(context);
        task.setIsMultipart(false);
        task.setmCallback(this);
        task.setListParams(new NetworkParam().getMasterDataParam(userId, companyId));
        // The request code is sent as a string and later compared with response.getRequestCode()
        // to choose the parsing and completion branch.
        task.execute("https://portal.example/SCC.WebAPINew/PointOfService/export-sync-data",
                String.valueOf(SyncAtLogin.REQ_MASTER_DATA), true);
    }

    @Override
    public ClsNetworkResponse doBackGround(ClsNetworkResponse response) {
        SyncLock.tryStart("SyncAtLogin");
        // parse the master data in the background
        if (response.isSuccess() && response.getResult_String() != null && response.getRequestCode() == SyncAtLogin.REQ_MASTER_DATA) {
            MasterDataParser masterDataParser = new MasterDataParser(response);
            return masterDataParser.parse();
        }
        return response;
    }


    @Override
    public void onTaskComplete(ClsNetworkResponse response) {
        // A null result is reported as SYNC_ERROR.
        if (response == null) {
            MainFragmentActivity.toast(context, "Problem in sync, please try again...");
            ProgressDialogUtility.dismiss();
            SyncLock.end();
            notifyUser(SYNC_ERROR);
        } else if (response.isTokenExpired()) {
            ProgressDialogUtility.dismiss();
            MainFragmentActivity.toast(context, "Session expired! Please login again...");
            Utility.log("Master data : Token Expired");
            notifyUser(TOKEN_EXPIRED);
            SyncLock.end();
        } else if (response.getRequestCode() == SyncAtLogin.REQ_MASTER_DATA) {
            if (response.isSuccess()) {
                MainFragmentActivity.toast(context, response.getDispMessage());
                WebViewManager.clearEverything(context);
                ProgressDialogUtility.dismiss();
                notifyUser(SUCCESS);
                SyncLock.end();
            } else if (!retry) {
                // retry the master data request once
                retry = true;
                Log.e(TAG, "onTaskComplete: calling callMasterData");
                // Reuses the stored user and company ids rather than the original arguments. The
                // dialog stays open and no status is reported until the second reply arrives.
                callMasterData(PreferenceData.getUserId(), PreferenceData.getCompanyId());
                SyncLock.end();
            } else {
                Utility.log("Sync : SYNC_ERROR export_sync_master : " + response.getDispMessage());
                MainFragmentActivity.toast(context, response.getDispMessage());
                ProgressDialogUtility.dismiss();
                SyncLock.end();
                // Logs are sent before the caller hears of the error.
                SyncService.callSendLogs(context);
                notifyUser(SYNC_ERROR);
            }
        }
    }

    public void notifyUser(String status) {
        // Without a callback the status is dropped, and SyncLock.end is not called here.
        if (callBack != null) {
            callBack.onCall(status);
            SyncLock.end();
        }
    }

}
