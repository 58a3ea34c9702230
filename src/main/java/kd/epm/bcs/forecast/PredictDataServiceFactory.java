/*
 * Returns the HTTP-based client, built anew on each call, when the PREDICT_DATA_SERVER_IP
 * parameter is non-empty; otherwise returns the shared dispatch-based singleton.
 */
package kd.epm.bcs.forecast;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

public class PredictDataServiceFactory {

    public static IPredictDataService getInstance() {
        String serverIp = BgParamUtils.loadStringParam("PREDICT_DATA_SERVER_IP");
        if(StringUtils.isNotEmpty(serverIp)) {
            return new PredictDataServiceNew(serverIp);
        }
        return PredictDataService.getInstance();
    }
}
