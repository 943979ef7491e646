/*
 * Operation log of the tax file pages: hands the entry on to the library's SITLogServiceHelper,
 * which records it for the view's entity.
 */
package kd.sit.itc.business.taxtaskguide.task;

import kd.bos.form.IFormView;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;

public final class SitLogServiceHelper {

    private SitLogServiceHelper() {
    }

    public static void addLog(IFormView view, String opName, String message) {
        SITLogServiceHelper.addLog(view, opName, message);
    }
}
