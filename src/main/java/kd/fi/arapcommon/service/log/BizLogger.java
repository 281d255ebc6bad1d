/*
 * Keeps a per-thread map from operation key to BizLog: begin puts a fresh log under the key, end
 * removes and returns it, and once the map is empty the thread-local itself is dropped.
 */
package kd.fi.arapcommon.service.log;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程的业务日志：begin 开始记录某个操作的日志，end 结束并取出。
 * 同一线程可同时记录多个操作，按操作标识区分；结束最后一个操作时清理线程变量。
 */
public class BizLogger {

    private static final ThreadLocal<Map<String, BizLog>> LOGS = ThreadLocal.withInitial(() -> new HashMap<>(2));

    private BizLogger() {
    }

    public static void begin(String opKey) {
        begin(opKey, null);
    }

    public static void begin(String opKey, String billEntity) {
        // Calling begin again with a key already in use replaces that log and discards its text.
        LOGS.get().put(opKey, new BizLog(opKey, billEntity));
    }

    /**
     * 结束操作的日志记录
     *
     * @param opKey 操作标识
     * @return 该操作的业务日志，未开始时为 null
     */
    public static BizLog end(String opKey) {
        Map<String, BizLog> logs = LOGS.get();
        BizLog log = logs.remove(opKey);
        if (logs.isEmpty()) {
            LOGS.remove();
        }
        return log;
    }
}
