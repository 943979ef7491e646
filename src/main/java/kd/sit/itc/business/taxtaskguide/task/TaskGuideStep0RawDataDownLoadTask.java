/*
 * Exports the rows of the guide's person-submission list (itc_taxdatabasic): the selected rows, or
 * else every row under the list's current query. The rows and the list's columns are taken when
 * the task is made (on the request); the batches read their row ranges, and when all ran the rows
 * are written in list order as a CSV file (one column per list column, the cell text of a base data
 * value being its name) to the temporary directory. The export is recorded in the export log
 * (bos_exportlog: bizobject = "itc_taxdatabasic" + task id + the list's current tab key, creator =
 * the current user, createtime, filename), which the list's "export details" opens.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTask;

public class TaskGuideStep0RawDataDownLoadTask extends MultiThreadTask<Long, DynamicObject> {

    private static final String ENTITY = "itc_taxdatabasic";
    private final List<DynamicObject> rows;
    private final List<String> columns = new ArrayList<>();
    private final String bizObject;
    private final long userId;

    public TaskGuideStep0RawDataDownLoadTask(TaxTaskEntity taxTask, BillList billList) {
        ListView listView = (ListView) billList.getView();
        Object[] selected = billList.getSelectedRows().getPrimaryKeyValues();
        rows = selected.length > 0
                ? Arrays.asList(new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(new QFilter("id", "in", selected).toArray()))
                : listView.queryRows(new String[1]);
        Object listColumns = listView.getFormMeta().get("listColumns");
        if (listColumns instanceof List) {
            ((List<?>) listColumns).forEach(column -> columns.add(String.valueOf(column)));
        }
        Tab tab = listView.getControl("tabap");
        bizObject = ENTITY + taxTask.getId() + (tab == null ? "" : tab.getCurrentTab());
        userId = RequestContext.get().getCurrUserId();
    }

    @Override
    protected TaxDataSrcGroup<Long, DynamicObject> handle(TaskBatch batch) {
        TaxDataSrcGroup<Long, DynamicObject> group = new TaxDataSrcGroup<>();
        for (int i = batch.getStart(); i < batch.getStart() + batch.getSize() && i < rows.size(); i++) {
            group.getData().put(rows.get(i).getLong("id"), rows.get(i));
        }
        return group;
    }

    @Override
    protected void afterExecute(BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result) {
        List<String> lines = new ArrayList<>();
        lines.add(String.join(",", columns));
        for (TaxDataSrcGroup<Long, DynamicObject> group : result.getSuccessResult()) {
            for (DynamicObject row : group.getData().values()) {
                lines.add(columns.stream().map(column -> cell(row.get(column))).collect(Collectors.joining(",")));
            }
        }
        File file = new File(System.getProperty("java.io.tmpdir"), bizObject + "_" + System.currentTimeMillis() + ".csv");
        try {
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("bos_exportlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("bizobject", bizObject);
        log.set("creator", userId);
        log.set("createtime", new Date());
        log.set("filename", file.getAbsolutePath());
        logHelper.saveOne(log);
    }

    private static String cell(Object value) {
        String text = value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value == null ? "" : String.valueOf(value);
        return text != null && (text.contains(",") || text.contains("\"")) ? "\"" + text.replace("\"", "\"\"") + "\"" : text == null ? "" : text;
    }
}
