/*
 * Turns a JSON array of stores into StoreServiceInfo entries kept in array order, which getStore
 * returns by index. Both constructors fill the list through initJson, so a parcel round trip
 * yields the same entries. Keys inside service_info are read with opt getters, but the structure
 * itself must be there: an array of objects, each holding a service_info object. If it is not,
 * construction throws.
 */
package com.lanrania.sdk.iap;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stores' purchase services, parsed from a JSON array (global-appstores.json) or, without
 * one, from a built-in entry. Only the raw JSON is parceled; the receiving side parses it again.
 */
public class ConnectionInfo implements Parcelable {
    private static final String TAG = "ConnectionInfo";

    private final String originalJson;

    private final List<StoreInfo> stores = new ArrayList<>();

    public ConnectionInfo(String json) {
        // TextUtils.isEmpty treats null and an empty string alike, so either one selects the
        // built-in store instead of failing to parse.
        if (TextUtils.isEmpty(json))
            json = getDefaultStoreInfo();
        originalJson = json;
        initJson(json);
    }

    protected ConnectionInfo(Parcel in) {
        // Reads back the single string that writeToParcel writes; the two must stay in step.
        originalJson = in.readString();
        initJson(originalJson);
    }

    private void initJson(String json) {
        try {
            // Parsing stops at the first malformed element. Entries added before it stay in the
            // list, but the constructor throws, so no caller ever holds the partly filled object.
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); i++) {
                JSONObject service = list.getJSONObject(i).getJSONObject("service_info");
                StoreInfo store = new StoreInfo();
                // A missing package_name, action or version is not an error, because the opt
                // getters return defaults (0 for version). A missing service_info object throws
                // through getJSONObject.
                store.serviceInfo.packageName = service.optString("package_name");
                store.serviceInfo.action = service.optString("action");
                store.serviceInfo.version = service.optInt("version");
                Logger.v(TAG, "store[" + i + "]: " + store.serviceInfo);
                stores.add(store);
            }
        } catch (JSONException e) {
            Logger.w(TAG, "An error occurred while parsing the json file.", e);
            // The JSONException is rethrown unchecked, so neither constructor declares it. For
            // example, "{" is not a JSON array, fails in the JSONArray constructor and surfaces as
            // this RuntimeException.
            throw new RuntimeException("global-appstores.json file: An error occurred while parsing the json file.");
        }
    }

    /**
     * One store whose purchase service has the same keys that initJson reads.
     */
    private static String getDefaultStoreInfo() {
        return "[{\"service_info\": {\"package_name\": \"com.lanrania.store.iap\", "
                + "\"action\": \"com.lanrania.extern.iap.BIND\", \"version\": 60000}}]";
    }

    public StoreInfo getStore(int index) {
        // An index beyond the parsed stores throws IndexOutOfBoundsException; the built-in JSON
        // gives exactly one store, at index 0.
        return stores.get(index);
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
        dest.writeString(originalJson);
    }

    public static class StoreInfo {
        public final StoreServiceInfo serviceInfo = new StoreServiceInfo();
    }

    public static class StoreServiceInfo {
        public String packageName;
        public String action;
        /** The lowest version code of the service package that this library works with. */
        public int version;

        @NonNull
        @Override
        public String toString() {
            return "StoreServiceInfo{packageName='" + packageName + "', action='" + action
                    + "', version=" + version + '}';
        }
    }
}
