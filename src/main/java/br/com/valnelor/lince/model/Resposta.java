package br.com.valnelor.lince.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The envelope of every API reply: success, responseCode, responseMessage and data. data is an
 * object or an array depending on the path, so both readings are kept and the other one is null.
 */
public class Resposta {

    private boolean success = false;
    private int responseCode = 0;
    private String responseMessage = "";
    private JSONObject dataObj = null;
    private JSONArray dataArr = null;

    public Resposta(JSONObject Obj) {
        success = Obj.optBoolean("success");
        responseCode = Obj.optInt("responseCode");
        responseMessage = Obj.optString("responseMessage");
        dataObj = Obj.optJSONObject("data");
        dataArr = Obj.optJSONArray("data");
    }

    public boolean isSuccess() {
        return success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public JSONObject getDataObj() {
        return dataObj;
    }

    public JSONArray getDataArr() {
        return dataArr;
    }
}
