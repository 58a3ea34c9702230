/*
 * Plain bean for the fields of a prediction service reply, with no logic of its own.
 */
package kd.epm.bcs.forecast.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A prediction service reply: whether the call succeeded, its message and its data.
 */
public class ResultModel {

    /**
     * A Boolean rather than a boolean, so an unset status stays null, which is distinct from
     * false.
     */
    private Boolean status;

    private String message;

    private JSONObject data;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
