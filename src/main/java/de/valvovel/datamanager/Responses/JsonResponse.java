/*
 * Base type for Gson-mapped JSON responses: subclasses inherit the serialized "modified" value and
 * a status check. The nested Asset maps one entry's "size" and "modified" fields.
 */
package de.valvovel.datamanager.Responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.HttpURLConnection;

public abstract class JsonResponse implements Serializable {

    @Expose
    @SerializedName("modified")
    public String lastModified;

    /**
     * Only HTTP 200 passes; any other code, even another 2xx such as 204, returns false.
     */
    public boolean checkResponseStatus(int responseStatus) {

        if (responseStatus == HttpURLConnection.HTTP_OK) {
            return true;
        }

        return false;
    }

    public static class Asset implements Serializable {

        @Expose
        @SerializedName("size")
        public long assetSize;

        @Expose
        @SerializedName("modified")
        public String lastModified;
    }
}
