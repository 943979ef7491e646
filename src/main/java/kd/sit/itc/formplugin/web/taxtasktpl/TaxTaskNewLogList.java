/*
 * Formats the executor name column of the task log list and narrows the task template picker in
 * the filter panel. Each hook acts only on one named field or entity and leaves other columns and
 * F7 lookups untouched.
 */
package kd.sit.itc.formplugin.web.taxtasktpl;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 *
 * 报税任务日志
 *
 */
public final class TaxTaskNewLogList extends AbstractListPlugin {
	@Override
	public void packageData(final PackageDataEvent evt) {

		final ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
		final String fieldKey = columnDesc.getFieldKey();
		if ("executor.name".equals(fieldKey)) {// 执行人姓名，若人员为空，则显示SYSTEM
			// Only the display text changes, and the row value itself stays null; a non-null name
			// is shown as it is.
			final Object executor = evt.getRowData().get("executor.name");
			if (null == executor) {
				evt.setFormatValue("SYSTEM");
			}
		}
	}

	@Override
	public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
		final String identityString = args.getRefEntityId();
		// 查看任务日志时，添加任务模板F7的过滤
		if ("itc_taxtasktpl".equals(identityString)) {
			// The history filter from BaseDataHisHelper is appended to the filters already on the
			// event rather than replacing them, and the list is then set back on the event.
			final List<QFilter> qfilters = args.getQfilters();
			qfilters.add(BaseDataHisHelper.getHisCurrFilter());
			args.setQfilters(qfilters);
		}
	}
}
