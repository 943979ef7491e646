/*
 * Copies the three declaration counts that the opener passes in the custom parameter resultMap
 * into the form's fields before binding, so the view can show finished, not-declared and declared
 * totals.
 */
package kd.sit.itc.formplugin.web.taxtask;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * 申报进度信息
 */
public final class TaxTaskProcessViewPlugin extends SITBaseFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter param = getView().getFormShowParameter();
        Map<String, Integer> resultMap = (Map<String, Integer>) param.getCustomParam("resultMap");
        if (resultMap != null) {
            Integer finishedNum = resultMap.get("finishedNum");
            Integer notdeclaredNum = resultMap.get("notdeclaredNum");
            Integer declaredNum = resultMap.get("declaredNum");
            // A missing key is written as 0, so a field is never left blank; if resultMap itself
            // is absent, none of the three fields is set.
            getModel().setValue("finishedNum", finishedNum == null ? 0 : finishedNum);
            getModel().setValue("notdeclaredNum", notdeclaredNum == null ? 0 : notdeclaredNum);
            getModel().setValue("declaredNum", declaredNum == null ? 0 : declaredNum);
        }

    }
}
