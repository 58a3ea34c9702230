/*
 * Submits a prediction request under a caller-chosen id, then polls its status and fetches its
 * result by that id.
 */
package kd.epm.bcs.forecast;

import com.alibaba.fastjson.JSONObject;

import kd.epm.bcs.forecast.model.ResultModel;

public interface IPredictDataService {

    ResultModel startPredictService(JSONObject bizParamsJo, String requestId ) ;

    ResultModel queryPredictServiceStatus(String requestId);

    ResultModel queryPredictServiceData(String requestId);
}
