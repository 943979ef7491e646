/* Stand-in for the tax base library's multi-thread task base, the task type MultiThreadTaskExecutor runs. */
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;

/**
 * The data sets added to it are cut into batches, handle(TaskBatch) runs once per batch on a worker thread, and
 * afterExecute receives the combined result. K is the key of a handled record, V the record.
 */
public abstract class MultiThreadTask<K, V> {
    private final List<TaskData> dataList = new ArrayList<>();

    /** How the task is handled; every case runs the same way here. */
    public void setHandleCase(MultiThreadCase handleCase) {
    }

    /** A data set of total rows that the task reads itself, page by page: batches are row ranges [start, start + size). */
    public TaskData addData(String dataKey, int total, int batchSize, int threadCount) {
        TaskData data = new TaskData(total, batchSize, null);
        dataList.add(data);
        return data;
    }

    /** A data set given by its keys: batches are sub-lists of at most batchSize keys. */
    public TaskData addData(int batchSize, List<?> data) {
        TaskData set = new TaskData(data.size(), batchSize, new ArrayList<>(data));
        dataList.add(set);
        return set;
    }

    /** Handles one batch on a worker thread; keys that fail go to getErrors() of the returned group. */
    protected abstract TaxDataSrcGroup<K, V> handle(TaskBatch batch);

    /** Called once after every batch ran, with the combined result. */
    protected void afterExecute(BatchResult<TaxDataSrcGroup<K, V>> result) {
    }

    List<TaskBatch> batches() {
        List<TaskBatch> batches = new ArrayList<>();
        for (TaskData data : dataList) {
            int step = Math.max(1, data.batchSize);
            for (int start = 0; start < data.total; start += step) {
                batches.add(new TaskBatch(data, start, Math.min(step, data.total - start)));
            }
        }
        return batches;
    }

    /** One added data set. */
    public static class TaskData {
        private final int total;
        private final int batchSize;
        private final List<Object> keys;

        TaskData(int total, int batchSize, List<Object> keys) {
            this.total = total;
            this.batchSize = batchSize;
            this.keys = keys;
        }

        /** Tags the data set, e.g. with the request's trace id; nothing here reads the tag. */
        public TaskData ofKey(String key) {
            return this;
        }
    }

    /** One batch of a data set: its keys (null for a counted data set) or its row range. */
    public static class TaskBatch {
        private final TaskData data;
        private final int start;
        private final int size;

        TaskBatch(TaskData data, int start, int size) {
            this.data = data;
            this.start = start;
            this.size = size;
        }

        public TaskData getData() {
            return data;
        }

        public int getStart() {
            return start;
        }

        public int getSize() {
            return size;
        }

        public List<Object> getKeys() {
            return data.keys == null ? null : data.keys.subList(start, start + size);
        }
    }
}
