package kd.fi.arapcommon.service.rpascheme.dataloader;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.rpascheme.entity.BillEntryInfo;

/**
 * RPA单据数据加载器
 */
public interface RPABillDataLoader {

    /**
     * 加载维度对应map，根据维度及匹配模式进行切分
     *
     * @return key为维度，value为单据id及分录id集合
     */
    Map<String, List<BillEntryInfo>> loadDimensionMapping();

    /**
     * 通过id和分录id加载单据信息
     *
     * @param ids      单据id集合
     * @param entryIds 单据分录id集合
     * @return 单据，只含指定的分录
     */
    DynamicObject[] loadBillsByIdAndEntryId(Set<Long> ids, List<Long> entryIds);
}
