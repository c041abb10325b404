/*
 * Parses a JSON array of store service entries into StoreServiceInfo objects, and uses a built-in
 * one-entry array when the given JSON is null or empty. Only the raw JSON string is written to a
 * Parcel, and the unparceled copy rebuilds its list by parsing that string again with logging
 * turned off. Any parse failure, or empty JSON reaching the parser, ends in a RuntimeException.
 * Callers read entries by position through getServiceInfo.
 */
package com.lanrania.sdk.iaa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionInfo implements Parcelable {

    /** TAG */
    private final String TAG = "ConnectionInfo";

    /** original json */
    private final String originalJson;

    /** store service list */
    private List<StoreServiceInfo> services = new ArrayList<>();

    /**
     * A null or empty json is swapped for the default array before parsing, so this path never
     * reaches the empty-json exception in initJson.
     */
    public ConnectionInfo(String json) {
        if (TextUtils.isEmpty(json))
            json = getDefaultServiceInfo();
        originalJson = json;
        initJson(json, true);
    }

    protected ConnectionInfo(Parcel in) {
        originalJson = in.readString();
        initJson(originalJson, false);
    }

    /**
     * isNotParcel only decides whether entries are logged. Each array element must be an object,
     * and absent keys read as "" through optString; for example [{"action":"a"}] gives one entry
     * with action "a" and empty packageName and downloadUrl.
     */
    private void initJson(String json, boolean isNotParcel) {
        if (TextUtils.isEmpty(json))
            throw new RuntimeException("json is empty: global-ads.json is not valid.");

        try {
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = list.getJSONObject(i);
                StoreServiceInfo info = new StoreServiceInfo();
                info.packageName = jsonObject.optString("package_name");
                info.action = jsonObject.optString("action");
                info.downloadUrl = jsonObject.optString("store_download_url");

                if (isNotParcel)
                    Logger.v(TAG, "info[" + i + "]: " + info);

                services.add(info);
            }

            if (isNotParcel)
                Logger.v(TAG, "Json parsing is done.");
        } catch (JSONException e) {
            Logger.w(TAG, "An error occurred while parsing the json file.", e);
            // The JSONException is logged here but is not attached as the cause of the thrown
            // RuntimeException.
            throw new RuntimeException("global-ads.json file: An error occurred while parsing the json file.");
        }
    }

    /**
     * Builds the one-entry fallback array. If a put throws, the object is never added and the
     * method returns "[]", which then parses to an empty list.
     */
    private String getDefaultServiceInfo() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("package_name", "com.skt.skaf.OA00018282");
            jsonObject.put("action", "com.lanrania.iaa.action.OFFER_WALL");
            jsonObject.put("store_download_url", "https://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp");
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel in) {
            return new ConnectionInfo(in);
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only originalJson is written, so the Parcel constructor must read exactly one string and
        // re-parse it to restore services.
        dest.writeString(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * Index must be within 0 to size minus one; otherwise List.get throws
     * IndexOutOfBoundsException, and a "[]" input leaves no valid index.
     */
    public StoreServiceInfo getServiceInfo(int index) {
        return services.get(index);
    }

    /**
     * Plain holder whose three fields are filled by initJson from the matching JSON keys.
     */
    public static class StoreServiceInfo {
        public String downloadUrl;
        public String packageName;
        public String action;

        @NonNull
        @Override
        public String toString() {
            return "StoreServiceInfo{" +
                    "downloadUrl='" + downloadUrl + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", action='" + action + '\'' +
                    '}';
        }
    }
}
