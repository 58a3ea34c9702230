// Stand-in for the platform's dispatch service: calls a method, by name, of the service known
// under the app, cloud and service names.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import kd.bos.exception.KDBizException;

import predictserver.GpeService;

public class DispatchServiceHelper {

    /**
     * The services this host answers: the prediction server's.
     */
    private static final Map<String, Object> services = Collections.singletonMap("ai.ids.GpeService", new GpeService());

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
                                          Object... args) {
        Object service = services.get(appId + "." + cloudId + "." + serviceName);
        // Only the GpeService key is known here, so any other service throws, unlike the
        // platform's dispatcher, which reaches any deployed service.
        if (service == null) {
            throw new KDBizException("No service " + appId + "." + cloudId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw new KDBizException(e.getCause().getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("No method " + serviceName + "." + methodName);
    }
}
