/* Stand-in for the tax base library's SITShowFormServiceHelper: the show parameter of the operation-result dialog. */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * The dialog is form sitbp_operationresult, modal, captioned with the title and listing the messages in custom
 * parameters.
 */
public final class SITShowFormServiceHelper {
    private SITShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sitbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(title);
        parameter.setCustomParam("opName", opName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", new ArrayList<>(messages));
        return parameter;
    }
}
