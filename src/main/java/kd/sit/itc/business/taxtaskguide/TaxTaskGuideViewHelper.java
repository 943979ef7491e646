/*
 * Reads the tax task guide's context from a view. The task comes from the custom param
 * "taxTaskEntity" (the JSON snapshot a step list writes when it binds), else from "taxTaskId"
 * loaded from itc_taxtask; a view without either gives a failed result with no data. The step comes
 * from the custom param "stepCode". cacheFilterAndOrderBy keeps, in the list's page cache, what the
 * export of the list's rows needs of the list's data provider: its filter ("taskguide_filter", the
 * conditions as JSON), order by ("taskguide_orderby") and columns ("taskguide_columns").
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

public final class TaxTaskGuideViewHelper {

    public static final String CACHE_FILTER = "taskguide_filter";
    public static final String CACHE_COLUMNS = "taskguide_columns";
    public static final String CACHE_ORDER_BY = "taskguide_orderby";

    private TaxTaskGuideViewHelper() {
    }

    public static BaseResult<TaxTaskEntity> getTaxTask(IFormView view) {
        FormShowParameter parameter = view == null ? null : view.getFormShowParameter();
        Object snapshot = parameter == null ? null : parameter.getCustomParam("taxTaskEntity");
        if (snapshot instanceof String && !((String) snapshot).isEmpty()) {
            return new BaseResult<>(true, SerializationUtils.fromJsonString((String) snapshot, TaxTaskEntity.class), null);
        }
        Object taskId = parameter == null ? null : parameter.getCustomParam("taxTaskId");
        if (taskId == null || "".equals(taskId)) {
            return new BaseResult<>(false, null, ResManager.loadKDString("未指定个税任务。", "TaxTaskGuideViewHelper_0", "sit-itc-formplugin"));
        }
        return TaxTaskServiceHelper.loadTaxTaskEntity(Long.valueOf(String.valueOf(taskId)));
    }

    public static TaxTaskGuideStepCaseInfo getStepCaseInfo(IFormView view, TaxTaskEntity task) {
        Object stepCode = view == null ? null : view.getFormShowParameter().getCustomParam("stepCode");
        return new TaxTaskGuideStepCaseInfo(stepCode == null ? null : String.valueOf(stepCode));
    }

    public static void cacheFilterAndOrderBy(ListDataProvider provider, IPageCache pageCache) {
        pageCache.put(CACHE_FILTER, SerializationUtils.toJsonString(provider.getQFilters()));
        pageCache.put(CACHE_ORDER_BY, provider.getOrderByExpr());
        pageCache.put(CACHE_COLUMNS, provider.getListFields().stream().map(ListField::getListFieldKey).collect(Collectors.joining(",")));
    }
}
