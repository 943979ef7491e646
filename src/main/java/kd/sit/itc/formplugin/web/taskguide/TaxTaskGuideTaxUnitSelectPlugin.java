/*
 * Shows a dropdown of tax units supplied by the opening page and returns the chosen unit's id to
 * it. beforeBindData fills the taxunit combo from the JSON parameter taxUnitMap and sets the combo
 * caption from the description parameter. The confirm operation then checks that a unit was
 * picked, returns its id as text to the parent and closes the dialog.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * description: 汇算纳税任务引导中纳税单位选择插件
 */
public final class TaxTaskGuideTaxUnitSelectPlugin extends SITBaseFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        //传递过来的可选中的纳税单位和实体描述
        String taxUnitParam = (String) parameter.getCustomParam("taxUnitMap");
        // The map's entries become the combo options, with the value text as the label and the key
        // as the option value.
        HashMap<Long, String> taxUnitMap = SerializationUtils.fromJsonString(taxUnitParam, HashMap.class);

        // 未传参，异常直接关闭
        if (taxUnitMap == null || taxUnitMap.size() == 0) {
            this.getView().close();
            return;
        }
        List<ComboItem> items = new ArrayList<>(taxUnitMap.size());

        for (Map.Entry<Long, String> entry : taxUnitMap.entrySet()) {
            // String.valueOf turns each key into the option value whatever type deserialization
            // produced; e.g. entry 1001 → "Unit A" becomes an option labelled Unit A with value
            // "1001".
            items.add(new ComboItem(new LocaleString(entry.getValue()), String.valueOf(entry.getKey())));
        }

        // 设置实体描述
        String description = (String) parameter.getCustomParam("description");
        ComboEdit comboEdit = this.getControl("taxunit");
        // The passed description becomes the combo's caption.
        LocaleString localeString = new LocaleString(description);
        comboEdit.setComboItems(items);
        comboEdit.setCaption(localeString);
    }

    //主要方法：确定按钮
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs after the operation has executed, and only the confirm operation reaches the
        // selection check.
        if ("confirm".equals(operateKey)) {
            // 确认要选中的纳税单位
            String taxUnitId = this.getModel().getDataEntity().getString("taxunit");
            // An empty selection keeps the dialog open with a tip, so nothing is returned to the
            // parent.
            if (StringUtils.isEmpty(taxUnitId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择纳税单位。", "TaxTaskGuideTaxUnitSelectPlugin_0",
                        "sit-itc-formplugin"));
                return;
            }
            // 设置返回数据
            this.getView().returnDataToParent(taxUnitId);
            // Closes only after the selected id string has been handed to the parent view.
            this.getView().close();
        }
    }
}
