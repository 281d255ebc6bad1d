/*
 * The contract each freeze data source implements: query fields for the list, fields to load
 * before logging, conversion into freeze logs, and the two amount captions.
 */
package kd.fi.arapcommon.service.freeze.selector;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 筛选数据源提供
 *
 */
public interface IFreezeListProvider {

    //功能列表中的Selector
    List<String> getSelector(boolean isEntryFreeze);

    // 将必要的数据转换为冻结日志中的需要的内容
    List<DynamicObject> billConvertFreezeLog(FreezeVO freezeVO);

    // 将数据转换为必要日志信息
    List<String> billConvertLogSelector(boolean isEntryFreeze);

    /**
     * The caption for the list's amount column.
     */
    LocaleString getAmountColumnProperty();

    LocaleString getLockAmtColumnProperty();

}
