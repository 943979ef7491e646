/*
 * Exports the rows of the guide's person-submission list (itc_taxdatabasic): the selected rows, or
 * else every row the list shows, under the filter of its data provider (the task, status, tab and
 * permission conditions and the filter panel's values). The rows are ordered and cut into columns
 * as the list last showed them (the filter, order by and columns
 * TaxTaskGuideViewHelper.cacheFilterAndOrderBy keeps in the list's page cache; the list's own
 * order and columns before it showed any). Rows are read on the request; the batches take their row ranges,
 * and when all ran the rows are written as a CSV file (the cell text of a base data value being its
 * name) to the temporary directory. The export is recorded in the export log (bos_exportlog:
 * bizobject = "itc_taxdatabasic" + task id + the list's current tab key, creator = the current
 * user, createtime, filename), which the list's "export details" opens.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTask;

public class TaskGuideStep0RawDataDownLoadTask extends MultiThreadTask<Long, DynamicObject> {

    private static final String ENTITY = "itc_taxdatabasic";
    private static final String DEFAULT_ORDER_BY = "taxunit.name asc,taxfile.number asc";
    private static final String DEFAULT_COLUMNS = "taxfile.number,taxfile.name,taxunit.name,org.name";
    private final List<DynamicObject> rows;
    private final List<String> columns;
    private final String bizObject;
    private final long userId;

    public TaskGuideStep0RawDataDownLoadTask(TaxTaskEntity taxTask, BillList billList) {
        IFormView view = billList.getView();
        Tab tab = view.getControl("tabap");
        String tabKey = tab == null ? "" : tab.getCurrentTab();
        IPageCache pageCache = view.getPageCache();
        String orderBy = pageCache.get(TaxTaskGuideViewHelper.CACHE_ORDER_BY);
        String cachedColumns = pageCache.get(TaxTaskGuideViewHelper.CACHE_COLUMNS);
        columns = Arrays.asList((cachedColumns == null ? DEFAULT_COLUMNS : cachedColumns).split(","));
        Object[] selected = billList.getSelectedRows().getPrimaryKeyValues();
        List<QFilter> filters = new ArrayList<>();
        if (selected.length > 0) {
            filters.add(new QFilter("id", "in", selected));
        } else {
            filters.addAll(SerializationUtils.fromJsonStringToList(pageCache.get(TaxTaskGuideViewHelper.CACHE_FILTER), QFilter.class));
        }
        rows = new ArrayList<>(Arrays.asList(new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(filters.toArray(new QFilter[0]))));
        rows.sort(order(orderBy == null ? DEFAULT_ORDER_BY : orderBy));
        bizObject = ENTITY + taxTask.getId() + tabKey;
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

    /** The list's order: "field asc|desc" parts, compared by their text. */
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = Comparator.comparing(row -> 0);
        for (String part : orderBy.split(",")) {
            String[] fieldAndWay = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> row.getString(fieldAndWay[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(fieldAndWay.length > 1 && "desc".equalsIgnoreCase(fieldAndWay[1]) ? byField.reversed() : byField);
        }
        return order;
    }

    private static String cell(Object value) {
        String text = value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value == null ? "" : String.valueOf(value);
        return text != null && (text.contains(",") || text.contains("\"")) ? "\"" + text.replace("\"", "\"\"") + "\"" : text == null ? "" : text;
    }
}
