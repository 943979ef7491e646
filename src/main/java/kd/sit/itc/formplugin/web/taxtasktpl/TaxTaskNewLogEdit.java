/*
 * When a task log record loads, the form shows either the executor field or the executortext label
 * fixed to SYSTEM, depending on excutetype. It then clears the dirty flag so that the value set
 * here does not count as a user edit.
 */
package kd.sit.itc.formplugin.web.taxtasktpl;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 *
 * 报税任务日志
 *
 */
public final class TaxTaskNewLogEdit extends HRDataBaseEdit {
	@Override
	public void afterLoadData(final EventObject e) {
		this.getModel().setValue("executortext", "SYSTEM");
		final DynamicObject dataEntity = this.getView().getModel().getDataEntity();
		final String excuteType = dataEntity.getString("excutetype");
		// An empty type or B hides the text and keeps executor, A hides executor, and any other
		// value leaves both visible.
		if (StringUtils.isEmpty(excuteType) || "B".equals(excuteType)) {
			this.getView().setVisible(Boolean.FALSE, "executortext");
		} else if ("A".equals(excuteType)) {
			this.getView().setVisible(Boolean.FALSE, "executor");
		}
		this.getModel().setDataChanged(false);
	}

}
