/*
 * Runs one blocking HTTP request through ApiService, reading URL, headers, parameters, files and
 * form flag from a ClsNetworkResponse and writing the outcome back into that same object. execute
 * picks GET, form or JSON POST, or DELETE from an integer code, while executeHttpMime sends a
 * multipart POST. Both hand the Response to handleResponse, which stores the reply text and then
 * lets checkTokenExpiration override the success flag when the server reports an expired session.
 */
package com.app.scc.network;

import com.app.scc.interfaces.KeyInterface;
import com.app.scc.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class NetworkConnectionClient implements KeyInterface {

	private static final String TAG = NetworkConnectionClient.class.getSimpleName();
	private ClsNetworkResponse clsResponse;
	public static final int GET = 0;
	public static final int POST = 1;
	public static final int DELETE = 2;
	/**
	 * execute has no branch for MULTIPART, so passing it builds no call and leaves the response
	 * unchanged; multipart requests go through executeHttpMime.
	 */
	public static final int MULTIPART = 3;

	public NetworkConnectionClient(ClsNetworkResponse clsResponse) {
		super();
		this.clsResponse = clsResponse;
	}

	/**
	 * Lines are joined with no separator because readLine drops terminators, so "a\nb" yields
	 * "ab". A null stream yields "", and the stream is closed even if reading fails.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		if (is == null)
			return "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Null values, empty strings and the literal string "null" all become "", so
	 * [(a,null),(b,"x")] gives {"a":"","b":"x"}. A repeated key keeps its last value, and a failed
	 * put returns null.
	 */
	public static String createJsonArrayList(ArrayList<ClsKeyValue> list) {
		try {
			JSONObject json = new JSONObject();
			for (ClsKeyValue keyvalue : list) {
				if (keyvalue.getValue() != null
						&& !keyvalue.getValue().toString().isEmpty()
						&& !keyvalue.getValue().equals("null")) {
					json.put(keyvalue.getKey(), keyvalue.getValue());
				} else {
					json.put(keyvalue.getKey(), "");
				}
			}
			String action = json.toString();
			Utility.log(TAG, "json req:" + action);
			return action;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same value mapping as createJsonArrayList, but returns the JSONObject itself and
	 * logs nothing.
	 */
	public static JSONObject createJsonArrayListParam(ArrayList<ClsKeyValue> list) {
		try {
			JSONObject json = new JSONObject();
			for (ClsKeyValue keyvalue : list) {
				if (keyvalue.getValue() != null
						&& !keyvalue.getValue().toString().isEmpty()
						&& !keyvalue.getValue().equals("null")) {
					json.put(keyvalue.getKey(), keyvalue.getValue());
				} else {
					json.put(keyvalue.getKey(), "");
				}
			}
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void execute(int requestType) {
		ApiService apiService = RetrofitClient.getApiService();
		try {
			Utility.log(TAG, "URL ?" + clsResponse.getUrl());

			// Prepare headers
			Map<String, String> headers = convertHeaders(clsResponse.getListHeaders());

			// Stays null for any code other than GET, POST or DELETE, and then nothing is sent.
			Call<ResponseBody> call = null;

			if (requestType == GET) {
				call = apiService.executeGet(clsResponse.getUrl(), headers);
			} else if (requestType == POST) {
				// Handle Form URL Encoded or JSON
				if (clsResponse.isFormType()) {
					// Form fields only map null to "". Unlike the JSON path, empty and "null"
					// strings are sent unchanged, and a repeated key keeps its last value.
					Map<String, String> fields = new HashMap<>();
					for (ClsKeyValue kv : clsResponse.getListParams()) {
						fields.put(kv.getKey(), kv.getValue() != null ? kv.getValue().toString() : "");
					}
					call = apiService.executeFormPost(clsResponse.getUrl(), headers, fields);
				} else {
					String jsonParams = createJsonArrayList(clsResponse.getListParams());
					RequestBody body = RequestBody.create(MediaType.parse("application/json"),
							jsonParams);
					call = apiService.executePost(clsResponse.getUrl(), headers, body);
				}
			} else if (requestType == DELETE) {
				call = apiService.executeDelete(clsResponse.getUrl(), headers);
			}

			if (call != null) {
				// Blocks until the server answers. Network failures surface as IOException, while
				// HTTP error codes come back as a normal Response.
				Response<ResponseBody> response = call.execute();
				handleResponse(response);
			}

		} catch (SocketException e) {
			// SocketException must be caught before IOException because it is a subclass; the
			// reverse order would not compile.
			e.printStackTrace();
			clsResponse.setSuccess(false);
			clsResponse.setDispMessage("Request interrupted. Please retry.");
			Utility.log(TAG, "Failed with error SocketException : " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			clsResponse.setSuccess(false);
			clsResponse.setDispMessage(e.getMessage());
			Utility.log(TAG, "Failed with error IOException : " + e.getMessage());
		} catch (HttpException e) {
			e.printStackTrace();
			clsResponse.setSuccess(false);
			clsResponse.setDispMessage("Problem occurred, please check your internet connection");
			Utility.log(TAG, "Failed with error HttpException : " + e.getMessage());
		}
	}

	/**
	 * Execute HTTP request with multipart
	 */
	public void executeHttpMime() {
		ApiService apiService = RetrofitClient.getApiService();

		// Headers
		Map<String, String> headers = convertHeaders(clsResponse.getListHeaders());

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);

		// Add Params
		for (ClsKeyValue kv : clsResponse.getListParams()) {
			builder.addFormDataPart(kv.getKey(), kv.getValue() == null ? "" : kv.getValue().toString());
		}

		// Add Files
		for (ClsKeyValue kv : clsResponse.getListFiles()) {
			if (kv.getValue() != null) {
				// File entries must hold a File; any other non-null value throws
				// ClassCastException here, which is not caught. Null entries are skipped.
				File file = (File) kv.getValue();
				RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"),
						file);
				builder.addFormDataPart(kv.getKey(), file.getName(), fileBody);
				Utility.log(TAG, "File added to multipart ...");
			}
		}

		MultipartBody multipartBody = builder.build();

		// Multipart body is a RequestBody, so it is sent through executePost
		Call<ResponseBody> call = apiService.executePost(clsResponse.getUrl(), headers, multipartBody);

		// Only IOException is caught here, and every such failure gets the same generic message.
		try {
			Response<ResponseBody> response = call.execute();
			handleResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			clsResponse.setSuccess(false);
			clsResponse.setDispMessage("Something went wrong, please try again later");
			Utility.log(TAG, "Failed with error : " + e.getMessage());
		}
	}

	/**
	 * Success needs a 2xx code and a body; otherwise the error body text is stored with success
	 * false. With no body at all the result is null and success is left unchanged. string() reads
	 * the whole body and closes it.
	 */
	private void handleResponse(Response<ResponseBody> response) throws IOException {
		String resultStr = null;
		if (response.isSuccessful() && response.body() != null) {
			resultStr = response.body().string();
			clsResponse.setSuccess(true);
			Utility.log(TAG, "SERVER REPLIED SUCCESS : " + resultStr);
		} else if (response.errorBody() != null) {
			resultStr = response.errorBody().string();
			clsResponse.setSuccess(false);
			Utility.log(TAG, "SERVER REPLIED ERROR : " + resultStr);
		}
		clsResponse.setResult_String(resultStr);
		checkTokenExpiration(resultStr);
	}

	/**
	 * Only a JSON object whose Expired field is true changes anything:
	 * {"Expired":true,"Message":"x"} sets token-expired, clears success and shows "x". Replies
	 * that are not a JSON object are ignored through the caught JSONException.
	 */
	private void checkTokenExpiration(String response) {
		if (response != null && !response.isEmpty()) {
			try {
				JSONObject json = new JSONObject(response);
				if (json.has("Expired")) {
					if (json.optBoolean("Expired")) {
						clsResponse.setTokenExpired(true);
						clsResponse.setSuccess(false);
						if (json.has("Message")) {
							clsResponse.setDispMessage(json.optString("Message"));
						}
					}
				}
			} catch (JSONException ignored) {
			}
		}
	}

	/**
	 * A null list gives an empty map. Entries with null or empty values are dropped, and a
	 * repeated key keeps its last value.
	 */
	private Map<String, String> convertHeaders(ArrayList<ClsKeyValue> list) {
		Map<String, String> headers = new HashMap<>();
		if (list != null) {
			for (ClsKeyValue kv : list) {
				if (kv.getValue() != null && !kv.getValue().toString().isEmpty()) {
					headers.put(kv.getKey(), kv.getValue().toString());
				}
			}
		}
		return headers;
	}

	public ClsNetworkResponse getClsResponse() {
		return clsResponse;
	}

	public void setClsResponse(ClsNetworkResponse clsResponse) {
		this.clsResponse = clsResponse;
	}
}
