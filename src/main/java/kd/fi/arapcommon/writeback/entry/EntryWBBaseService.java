/*
 * Runs, for one write-back call, the disposers a subclass registers. execute first calls
 * initDisposer, which in the base clears the map and in subclasses then adds disposers. It then
 * calls saveDispose on each disposer in insertion order when the param is forward, or
 * deleteDispose otherwise, passing each its own amount.
 */
package kd.fi.arapcommon.writeback.entry;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.fin.EntryDisposer;

/**
 * 分录回写服务基类：子类在 initDisposer 中按回写参数登记处置器及各自处置的金额，
 * execute 按登记顺序正向处置（saveDispose）或反向处置（deleteDispose）单据分录。
 */
public abstract class EntryWBBaseService {

    /** 处置器 -> 该处置器处置的金额，按登记顺序执行 */
    protected Map<EntryDisposer, BigDecimal> entryDisposerMap = new LinkedHashMap<>(4);

    /**
     * 按回写参数回写单据分录，只修改传入的单据数据，不保存
     *
     * @param bill 单据
     * @param param 回写参数
     */
    public void execute(DynamicObject bill, EntryWBParam param) {
        // Runs before the null check, so a null param still clears the disposers left from the
        // previous call; the map is instance state shared across calls on one instance.
        initDisposer(param);
        if (param == null) {
            return;
        }
        for (Map.Entry<EntryDisposer, BigDecimal> entry : entryDisposerMap.entrySet()) {
            if (param.isForward()) {
                entry.getKey().saveDispose(bill, entry.getValue());
            } else {
                entry.getKey().deleteDispose(bill, entry.getValue());
            }
        }
    }

    /**
     * 初始化处置器：基类清空上一次登记的处置器，子类调用后按参数登记
     *
     * @param param 回写参数
     */
    protected void initDisposer(EntryWBParam param) {
        entryDisposerMap.clear();
    }
}
