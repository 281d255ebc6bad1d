/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.xdb.hint;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Sharding hints of the current thread for a table, set until closed. The stand-in has one
 * unsharded database, so the hints are kept for reading only and change no statement.
 */
public class ShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<Deque<ShardingHintContext>> CURRENT = ThreadLocal.withInitial(ArrayDeque::new);

    private final String table;
    private final List<HintCondition> conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = Arrays.asList(conditions == null ? new HintCondition[0] : conditions);
    }

    /**
     * Sets hints for the table on the current thread until the returned context is closed.
     */
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions);
        CURRENT.get().push(ctx);
        return ctx;
    }

    /**
     * The innermost hint context of the current thread, or null.
     */
    public static ShardingHintContext get() {
        return CURRENT.get().peek();
    }

    public String getTable() {
        return table;
    }

    public List<HintCondition> getConditions() {
        return conditions;
    }

    @Override
    public void close() {
        CURRENT.get().remove(this);
    }
}
