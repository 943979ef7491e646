/*
 * The guide's step pages a task type does not use. A local-calculation task (LOCAL_CAL) goes
 * through every step; the simplified types skip the calculation steps 20 and 30; any other type
 * (declared without local calculation) skips steps 20, 30 and 60. Step 10 and step 40 always stay.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;

public final class TaxTaskTypeHelper {

    private TaxTaskTypeHelper() {
    }

    public static Set<String> getHidePages(Long taxTaskId) {
        BaseResult<TaxTaskEntity> task = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        if (!task.isSuccess()) {
            return Collections.emptySet();
        }
        String type = task.getData().getTaxTaskType();
        Set<String> pages = new HashSet<>();
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(type)) {
            return pages;
        }
        pages.add("step20tabpageap");
        pages.add("step30tabpageap");
        if (!TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode().equals(type) && !TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode().equals(type)) {
            pages.add("step60tabpageap");
        }
        return pages;
    }
}
