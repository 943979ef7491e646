/* Stand-in for the host platform's DispatchServiceHelper: calls another application's service by name, in-process.
   Known: app "hrcs", service "IHRCSService", method "queryPromptForString" (kd.hr.hrcs.HRCSService); anything else is an error. */
package kd.bos.servicehelper;

import kd.hr.hrcs.HRCSService;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if ("hrcs".equals(app) && "IHRCSService".equals(service) && "queryPromptForString".equals(method)) {
            return HRCSService.queryPromptForString((String) args[0], (String) args[1]);
        }
        throw new UnsupportedOperationException("no service " + cloud + "/" + app + "/" + service + "." + method);
    }
}
