/* Stand-in for the tax base library's MultiThreadTaskExecutor: runs a MultiThreadTask on java.util.concurrent pools. */
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.mvc.form.FormView;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * The batching runs on the prepare pool and each batch on the handle pool. It returns the combined result: successful
 * when no batch threw and no key failed, its message the failure messages. When the task ends, the page it was run for
 * runs afterprocessclose.
 */
public final class MultiThreadTaskExecutor {
    private MultiThreadTaskExecutor() {
    }

    public static <K, V> BatchResult<TaxDataSrcGroup<K, V>> execute(MultiThreadTask<K, V> task, boolean wait,
            ExecutorService preparePool, ExecutorService handlePool) {
        Future<BatchResult<TaxDataSrcGroup<K, V>>> run = preparePool.submit(() -> run(task, handlePool));
        BatchResult<TaxDataSrcGroup<K, V>> result;
        try {
            result = run.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = new BatchResult<TaxDataSrcGroup<K, V>>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(e.toString());
        } catch (ExecutionException e) {
            result = new BatchResult<TaxDataSrcGroup<K, V>>(false, null).ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(String.valueOf(e.getCause().getMessage()));
        }
        // the task's progress page closes: the page the task was run for runs its afterprocessclose operation
        FormView view = FormView.acting();
        if (view != null) {
            view.invokeOperation("afterprocessclose");
        }
        return result;
    }

    private static <K, V> BatchResult<TaxDataSrcGroup<K, V>> run(MultiThreadTask<K, V> task, ExecutorService handlePool)
            throws InterruptedException {
        List<Future<TaxDataSrcGroup<K, V>>> running = new ArrayList<>();
        for (MultiThreadTask.TaskBatch batch : task.batches()) {
            running.add(handlePool.submit(() -> task.handle(batch)));
        }
        List<TaxDataSrcGroup<K, V>> groups = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (Future<TaxDataSrcGroup<K, V>> f : running) {
            try {
                groups.add(f.get());
            } catch (ExecutionException e) {
                messages.add(String.valueOf(e.getCause().getMessage()));
            }
        }
        Map<Object, String> fails = new LinkedHashMap<>();
        groups.forEach(g -> fails.putAll(g.getErrors()));
        messages.addAll(fails.values());
        boolean ok = messages.isEmpty();
        BatchResult<TaxDataSrcGroup<K, V>> result = new BatchResult<>(ok, groups)
                .ofStatus((ok ? ResultStatusEnum.SUCCESS : ResultStatusEnum.ERROR).getCode())
                .ofMessage(String.join("\n", messages));
        result.getFailResult().putAll(fails);
        task.afterExecute(result);
        return result;
    }
}
