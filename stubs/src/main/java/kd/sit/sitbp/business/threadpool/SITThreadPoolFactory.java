/* Stand-in for the tax base library's SITThreadPoolFactory: named java.util.concurrent pools of daemon threads, made on first use. */
package kd.sit.sitbp.business.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SITThreadPoolFactory {
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private SITThreadPoolFactory() {
    }

    public static ExecutorService getExportPrepareThreadPool() {
        return pool("export-prepare", 2);
    }

    public static ExecutorService getExportHanddataThreadPool() {
        return pool("export-handdata", 4);
    }

    public static ExecutorService getTaxtaskPrepareThreadPool() {
        return pool("taxtask-prepare", 2);
    }

    public static ExecutorService getTaxtaskHanddataThreadPool() {
        return pool("taxtask-handdata", 4);
    }

    private static ExecutorService pool(String name, int threads) {
        return POOLS.computeIfAbsent(name, n -> {
            AtomicInteger seq = new AtomicInteger();
            return Executors.newFixedThreadPool(threads, r -> {
                Thread t = new Thread(r, "sit-" + n + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        });
    }
}
