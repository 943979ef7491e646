/* Stand-in for the tax base library's operation log: sitbp_oplog records in the store, echoed to the client. */
package kd.sit.sitbp.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Client;
import kd.bos.host.Store;

/**
 * Each entry is a sitbp_oplog record (user, form, opname, message, time), also shown to the client as a "log" line.
 */
public final class SITLogServiceHelper {
    private SITLogServiceHelper() {
    }

    public static void addLog(IFormView view, String opName, String message) {
        DynamicObject log = Store.newObject("sitbp_oplog");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("form", view.getFormShowParameter().getFormId());
        log.set("opname", opName);
        log.set("message", message);
        log.set("time", new Date());
        Store.save(log);
        Client.show(view.getPageId(), "log", opName + ": " + message);
    }
}
