/*
 * Declares the per-entity journal check: a filter for the bills to scan, a journal-to-bill batch
 * check and a bill-to-journal batch check, each returning ErrCheckVo findings.
 */
package kd.fi.arapcommon.journal.service;

import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.vo.ErrCheckVo;

public interface IBillSelectJournal {

    /**
     * 获取各类单据查询filter
     */
    QFilter getFilter(Set<Long> orgIds, Date beginDate, Date endDate);

    /**
     * 从流水到单据批量查询 不分实现类，直接实现父类
     */
    Set<ErrCheckVo> BatchSelectJournals(Set<Long> orgIds, Date beginDate, Date endDate, String key);

    /**
     * 从单据到流水批量查询 按单据区分
     */
    Set<ErrCheckVo> BatchSelectBills(QFilter filter, String key);

}
