/*
 * Runs one HTTP request on an AsyncTask. Setters collect the method flags, parameters, files,
 * headers, record id and token requirement, then execute(url, methodCode, showProgress) checks
 * connectivity and starts the task. doInBackground builds the response through callWithParameter
 * and NetworkConnectionClient, and lets the listener transform it off the UI thread via
 * doBackGround. onPostExecute then either broadcasts a token expiry or passes the result to
 * onTaskComplete. The listener is the Context itself when it implements AsyncTaskCompleteListener,
 * or one set with setmCallback.
 */
package com.app.scc.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.scc.R;
import com.app.scc.interfaces.KeyInterface;
import com.app.scc.prefs.PreferenceData;
import com.app.scc.utility.ProgressDialogUtility;
import com.app.scc.utility.Utility;

import java.util.ArrayList;

import org.json.JSONException;

public class NetworkTask extends AsyncTask<String, Void, ClsNetworkResponse> implements KeyInterface {

	private static final String TAG = NetworkTask.class.getSimpleName();
	private final Context mContext;

	private AsyncTaskCompleteListener mCallback;
	/**
	 * When several flags are set, isDelete wins over isGet, which wins over isMultipart; with none
	 * set the request is a POST.
	 */
	private boolean isGet = false, isDelete = false, isMultipart = false, isFormType = false;
	private long pkId = -1;
	/**
	 * When true, a stored token is required and is sent as a Token header.
	 */
	private boolean isRequireToken = true;
	private ArrayList<ClsKeyValue> listParams = null;
	private ArrayList<ClsKeyValue> listFiles = null;
	private ArrayList<ClsKeyValue> listHeaders = null;


	public void setIsRequireToken(boolean bool) {
		this.isRequireToken = bool;
	}

	public NetworkTask(Context mContext) {
		super();
		this.mContext = mContext;
		listParams = new ArrayList<>();
		listFiles = new ArrayList<>();
		listHeaders = new ArrayList<>();

		try {
			// If the Context is not a listener, mCallback stays null and results are never
			// delivered unless setmCallback is called.
			mCallback = (AsyncTaskCompleteListener) mContext;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Log.e("======Base Async======", "Ignore ClassCastException. If don't get call back, then check this.");
		}
	}

	public boolean execute(final String url, final String methodCode, final boolean isrequiredProgress) {
		if (!Utility.checkInternetConnection(mContext)) {
			Log.e(TAG, "execute: checkInternetConnection failed for " + url);
			// With no connection, the retry dialog is skipped when the Activity is finishing or
			// destroyed.
			if (mContext instanceof Activity
					&& (((Activity) mContext).isFinishing() || ((Activity) mContext).isDestroyed())) {
				return false;
			}

			ProgressDialogUtility.showAlertWithClickEvent(mContext, R.string.check_internet_conn, true, false, new ProgressDialogUtility.OnDialogButtonClick() {
				@Override
				public void onDialogButtonClick(int selectedButton) {
					// 1: retry button
					if (selectedButton == 1) {
						// Retry runs the connectivity check again with the same arguments.
						execute(url, methodCode, isrequiredProgress);
					}
				}
			}, R.string.retry, R.string.cancel);
			return false;
		} else {
			// Calls AsyncTask.execute with two strings, which doInBackground expects as params[0]
			// for the url and params[1] for the method code.
			execute(url, methodCode);
			if (isrequiredProgress) {
				ProgressDialogUtility.show(mContext, null, false);
			}
			return true;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(ClsNetworkResponse result) {
		super.onPostExecute(result);

		if (result != null) {
			// pkId is applied again because doBackGround may return a different object than the
			// one built in callWithParameter.
			result.setPkId(getPkId());
		}

		// Global Token Expiration Check
		if (result != null && result.isTokenExpired()) {
			// An expired token stops delivery: the listener's onTaskComplete is not called, and
			// only a toast and the ACTION_TOKEN_EXPIRED local broadcast follow.
			Toast.makeText(mContext.getApplicationContext(), "Session Expired, Please login again.",
					Toast.LENGTH_LONG).show();
			LocalBroadcastManager.getInstance(mContext)
					.sendBroadcast(new Intent("ACTION_TOKEN_EXPIRED"));
			return;
		}

		if (mCallback != null) {
			try {
				mCallback.onTaskComplete(result);
			} catch (JSONException e) {
				// onPostExecute cannot throw checked exceptions, so a JSONException from the
				// listener is rethrown unchecked on the main thread.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected ClsNetworkResponse doInBackground(String... params) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		ClsNetworkResponse res = null;
		// Any other argument count leaves res null, and the listener's doBackGround then receives
		// null.
		if (params.length == 2) {
			String url = params[0];
			String methodCode = params[1];
			res = callWithParameter(url, methodCode);
		}
		if (mCallback != null) {
			return mCallback.doBackGround(res);
		} else {
			return res;
		}
	}

	public ClsNetworkResponse callWithParameter(String url, String methodCode) {
		ClsNetworkResponse clsResponse = new ClsNetworkResponse();

		// Global Token Check (Fail Fast)
		if (isRequireToken) {
			String token = PreferenceData.getToken();
			// A missing or blank token fails before any request with token-expired set, which
			// onPostExecute turns into the expiry broadcast.
			if (token == null || token.trim().isEmpty()) {
				clsResponse.setSuccess(false);
				clsResponse.setTokenExpired(true);
				clsResponse.setDispMessage("Session Expired, Please login again.");
				return clsResponse;
			}
			// The header is appended to the instance's list on every call, so repeated calls add
			// duplicate Token entries; convertHeaders keeps the last one.
			listHeaders.add(new ClsKeyValue("Token", token));
		}

		if (url != null && methodCode != null) {
			if (!url.startsWith("http")) {
				url = "http://" + url;
			}
			Utility.log(TAG, "url :" + url);
			clsResponse.setUrl(url);
			// The method code must be a decimal integer string; otherwise parseInt throws
			// NumberFormatException.
			clsResponse.setRequestCode(Integer.parseInt(methodCode));
			clsResponse.setPkId(getPkId());
			clsResponse.setSuccess(false);
			clsResponse.setNetworkConneted(false);
			clsResponse.setResult_String(null);
			clsResponse.setObject(null);
			// Connectivity is checked again here, at send time on the background thread.
			if (Utility.checkInternetConnection(mContext)) {
				clsResponse.setNetworkConneted(true);
				clsResponse.setListParams(listParams);
				clsResponse.setListHeaders(listHeaders);
				clsResponse.setListFiles(listFiles);
				clsResponse.setIsFormType(isFormType);
				NetworkConnectionClient client = new NetworkConnectionClient(clsResponse);

				if (listParams != null) {
					Utility.log("Request param = " + listParams);
				}
				if (listFiles != null) {
					Utility.log("Request files = " + listFiles);
				}
				// check method type
				if (isDelete) {
					// delete method
					client.execute(NetworkConnectionClient.DELETE);
				} else {
					if (isGet) {
						// get method
						client.execute(NetworkConnectionClient.GET);
					} else {
						if (isMultipart) {
							// multipart
							client.executeHttpMime();
						} else {
							// post method with parameters
							client.execute(NetworkConnectionClient.POST);
						}
					}
				}

				// Request lists and URL are cleared, so the returned result carries only outcome
				// data and listeners cannot read the URL from it.
				clsResponse = client.getClsResponse();
				clsResponse.setListFiles(null);
				clsResponse.setListHeaders(null);
				clsResponse.setListParams(null);
				clsResponse.setUrl(null);
			} else {

				Utility.log(TAG, "internet connection not available during background task");
				clsResponse.setDispMessage("Please check your internet connection");
			}
		} else {
			clsResponse.setDispMessage("Please check url");
		}
		return clsResponse;
	}

	public void setmCallback(AsyncTaskCompleteListener mCallback) {
		this.mCallback = mCallback;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isGet() {
		return isGet;
	}

	public void setGet(boolean isGet) {
		this.isGet = isGet;
	}

	public boolean isMultipart() {
		return isMultipart;
	}

	public void setIsMultipart(boolean isMultipart) {
		this.isMultipart = isMultipart;
	}

	public long getPkId() {
		return pkId;
	}

	public void setPkId(long pkId) {
		this.pkId = pkId;
	}

	public boolean isFormType() {
		return isFormType;
	}

	public void setIsFormType(boolean isFormType) {
		this.isFormType = isFormType;
	}

	public ArrayList<ClsKeyValue> getListParams() {
		return listParams;
	}

	public void setListParams(ArrayList<ClsKeyValue> listParams) {
		this.listParams = listParams;
	}

	public ArrayList<ClsKeyValue> getListFiles() {
		return listFiles;
	}

	public void setListFiles(ArrayList<ClsKeyValue> listFiles) {
		this.listFiles = listFiles;
	}

	public ArrayList<ClsKeyValue> getListHeaders() {
		return listHeaders;
	}

	public void setListHeaders(ArrayList<ClsKeyValue> listHeaders) {
		this.listHeaders = listHeaders;
	}
}
