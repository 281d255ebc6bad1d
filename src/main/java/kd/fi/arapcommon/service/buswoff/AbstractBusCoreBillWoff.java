/*
 * Pairs financial and business entries that share the same core bill type, core bill number and
 * core entry sequence, in addition to the inherited match fields. getOtherMatchField adds those
 * three fields, and getSrcBusQFilter narrows the business query to core values found on financial
 * rows. match runs a merge over both datasets, which it expects to be sorted in the order compare
 * uses: it groups consecutive equal financial rows, collects the equal business rows for each
 * group and passes every such pair of groups to matchAmt. getWoffRecordListVO orders the rows of
 * one pair by bookdate and pairs them one by one through dealWoffRecord.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 基于核心单据信息核销的抽象类
 */
public abstract class AbstractBusCoreBillWoff extends AbstractBusMatchWoff {

    /**
     * 核销匹配字段 此处新增核心单据信息
     * 返回key 财务单字段 value 业务单字段
     *
     * @return Map
     */
    @Override
    protected Map<String, String> getOtherMatchField() {
        Map<String, String> matchFieldMapCommon = super.getOtherMatchField();
        Map<String, String> matchFieldMap = new HashMap<>(3);
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_COREBILLTYPE, busModel.ENTRY + "." + busModel.E_COREBILLTYPE);
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_COREBILLNO, busModel.ENTRY + "." + busModel.E_COREBILLNO);
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_COREBILLENTRYSEQ, busModel.ENTRY + "." + busModel.E_COREBILLENTRYSEQ);
        // The common fields are added last, so if the inherited map uses one of the same keys, its
        // business field replaces the core one.
        matchFieldMap.putAll(matchFieldMapCommon);
        return matchFieldMap;
    }

    @Override
    protected QFilter getSrcBusQFilter(final DataSet finDataSet) {
        QFilter filter = super.getSrcBusQFilter(finDataSet);

        final Set<String> coreBillTypeSet = new HashSet<>(8);//核心单据类型
        final Set<String> coreBillNoSet = new HashSet<>(8);//核心单据号
        final Set<Integer> coreBillEntrySeqSet = new HashSet<>(8);//核心单据行号
        for (Row row : finDataSet.copy()) {
            final String corebilltype = row.getString(finModel.ENTRY + "." + finModel.E_COREBILLTYPE);
            final String corebillno = row.getString(finModel.ENTRY + "." + finModel.E_COREBILLNO);
            final int corebillentryseq = row.getInteger(finModel.ENTRY + "." + finModel.E_COREBILLENTRYSEQ);
            // A row missing any of the three values, or with sequence 0, adds nothing to the
            // filter.
            if (!StringUtils.isEmpty(corebilltype) && !StringUtils.isEmpty(corebillno) && corebillentryseq != 0) {
                coreBillTypeSet.add(corebilltype);
                coreBillNoSet.add(corebillno);
                coreBillEntrySeqSet.add(corebillentryseq);
            }
        }

        // The three sets are always filled together, so they are either all empty or all filled.
        // Because each set is filtered on its own, rows (A, N1, 1) and (B, N2, 2) also admit (A,
        // N2, 2); exact pairing happens later in match.
        if (ObjectUtils.isEmpty(coreBillTypeSet) || ObjectUtils.isEmpty(coreBillNoSet) || ObjectUtils.isEmpty(coreBillEntrySeqSet)) {
            filter = null;
        } else {
            filter.and(busModel.ENTRY + "." + busModel.E_COREBILLTYPE, "in", coreBillTypeSet)
                    .and(busModel.ENTRY + "." + busModel.E_COREBILLNO, "in", coreBillNoSet)
                    .and(busModel.ENTRY + "." + busModel.E_COREBILLENTRYSEQ, "in", coreBillEntrySeqSet);
        }
        return filter;
    }

    /**
     * 按匹配字段分组 匹配财务与业务单据的核销记录
     */
    @Override
    protected List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields) {
        final List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(64);
        // With either dataset null, no records are produced.
        if (finDataSet == null || busDataSet == null) {
            return woffRecordListVO;
        }
        Row firstFinRow = null;
        List<Row> finRows = new ArrayList<>(2);
        Row preBusRow = null;
        List<Row> busRows = new ArrayList<>(2);

        Iterator<Row> busIterator = busDataSet.iterator();
        int comparator;
        // 由 compare 维护的比较状态标志 被清空时本次比较结果不可用
        StringBuilder isNullEquality = new StringBuilder("false");
        Row curFinRow;
        Row curBusRow;
        // finRows holds the current group, with firstFinRow as its key row. preBusRow is a
        // business row read ahead that belongs to a later group. Example with financial keys A, A,
        // B and business keys A, B, C: busA joins group A, and busB ends that group, so matchAmt
        // runs on the two A rows with busA. busB then becomes preBusRow, and after the loop it
        // pairs with financial row B.
        for (Row row : finDataSet) {
            curFinRow = row;
            if (ObjectUtils.isEmpty(finRows)) {// 第一组财务记录
                firstFinRow = curFinRow;
                finRows.add(curFinRow);
                continue;
            }
            // 与当前财务分组比较
            comparator = compare(firstFinRow, finMatchFields, curFinRow, finMatchFields, isNullEquality);
            if (comparator == 0) {
                finRows.add(curFinRow);
                continue;
            } else if (ObjectUtils.isEmpty(isNullEquality)) {// 标志被清空 从当前财务重新分组
                isNullEquality.append("false");
                firstFinRow = curFinRow;
                finRows.clear();
                finRows.add(curFinRow);
                continue;
            } else {// 开始匹配业务信息
                // The row that ended the previous group is checked first, so it is not lost when
                // the iterator has already moved past it.
                if (preBusRow != null) {// 上一行未比较完的业务行首先比较
                    comparator = compare(firstFinRow, finMatchFields, preBusRow, busMatchFields, isNullEquality);
                    if (comparator < 0) {// 业务大 直接进入下一财务区间
                        finRows.clear();
                        finRows.add(curFinRow);
                        firstFinRow = curFinRow;
                        continue;
                    }
                    if (!ObjectUtils.isEmpty(isNullEquality) && comparator == 0) {// 标志有效且相等
                        busRows.add(preBusRow);
                    }
                    // Only emptiness of the flag is ever tested, so appending to a builder that is
                    // not empty is harmless.
                    isNullEquality.append("false");
                    preBusRow = null;
                }
                //匹配合适的业务区间
                while (busIterator.hasNext()) {// 业务记录已排序 依次递增
                    curBusRow = busIterator.next();
                    comparator = compare(firstFinRow, finMatchFields, curBusRow, busMatchFields, isNullEquality);
                    // A business key below the group key has no financial partner and is dropped.
                    if (ObjectUtils.isEmpty(isNullEquality) || comparator > 0) {// 不匹配 下一业务
                        isNullEquality.append("false");
                        continue;
                    }
                    if (comparator == 0) {// 相等 添加该业务
                        busRows.add(curBusRow);
                        continue;
                    }
                    // 业务大
                    // 结算当前 立马跳转到下一个财务区间
                    if (!ObjectUtils.isEmpty(busRows)) {
                        // 执行金额匹配
                        woffRecordListVO.addAll(matchAmt(finRows, busRows));
                    }
                    busRows.clear();//本次业务已经使用 不再使用
                    preBusRow = curBusRow;
                    break;
                }
                // Once the iterator is exhausted, no larger business row can arrive to close the
                // group, so the collected rows are settled here.
                if (!busIterator.hasNext() && !ObjectUtils.isEmpty(busRows)) {
                    woffRecordListVO.addAll(matchAmt(finRows, busRows));
                    busRows.clear();
                }
                // 进入下一财务区间
                firstFinRow = curFinRow;
                finRows.clear();
                finRows.add(curFinRow);
            }
        }
        // The last financial group is still open here; if the flag was left cleared, it is not
        // settled.
        if (ObjectUtils.isEmpty(finRows) || ObjectUtils.isEmpty(isNullEquality)) {
            return woffRecordListVO;
        }
        // Same read-ahead handling as inside the loop, this time for the final group.
        if (preBusRow != null) {
            comparator = compare(firstFinRow, finMatchFields, preBusRow, busMatchFields, isNullEquality);
            if (comparator < 0) {// 业务大 直接返回
                return woffRecordListVO;
            }
            if (!ObjectUtils.isEmpty(isNullEquality) && comparator == 0) {// 标志有效且相等
                busRows.add(preBusRow);
            }
            isNullEquality.append("false");
        }
        // The remaining business rows are scanned for the final group only.
        while (busIterator.hasNext()) {
            curBusRow = busIterator.next();
            comparator = compare(firstFinRow, finMatchFields, curBusRow, busMatchFields, isNullEquality);
            if (comparator > 0) {
                continue;
            } else if (comparator == 0) {
                // An equal result with an emptied flag cannot be compared, so the row is skipped
                // and the flag reset, as inside the loop.
                if (ObjectUtils.isEmpty(isNullEquality)) {
                    isNullEquality.append("false");
                    continue;
                }
                busRows.add(curBusRow);
            } else {
                if (!ObjectUtils.isEmpty(busRows)) {
                    woffRecordListVO.addAll(matchAmt(finRows, busRows));
                }
                busRows.clear();
                break;
            }
        }
        if (!ObjectUtils.isEmpty(busRows)) {
            woffRecordListVO.addAll(matchAmt(finRows, busRows));
        }
        return woffRecordListVO;
    }


    @Override
    protected List<BusWoffRecordVO> getWoffRecordListVO(List<Row> finRows, List<Row> busRows) {
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(2);
        if (ObjectUtils.isEmpty(finRows) || ObjectUtils.isEmpty(busRows)) {
            return woffRecordListVO;
        }
        final Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        final Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO = new HashMap<>(2);
        // Both sides are ordered by bookdate with null dates last, so the earliest rows are paired
        // first.
        finRows = finRows.stream().parallel().sorted(Comparator.comparing(row -> row.getDate("bookdate"), Comparator.nullsLast(Date::compareTo))).collect(Collectors.toList());
        busRows = busRows.stream().parallel().sorted(Comparator.comparing(row -> row.getDate("bookdate"), Comparator.nullsLast(Date::compareTo))).collect(Collectors.toList());
        Iterator<Row> busIterator = busRows.iterator();
        // Holds a business row that was only partly used, so that the next financial row can
        // continue with it.
        Row curBusRow = null;
        for (Row finRow : finRows) {
            if (ObjectUtils.isEmpty(finRow)) {
                continue;
            }
            //先处理已经使用过但还未用完的业务行
            if (!ObjectUtils.isEmpty(curBusRow)) {
                BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finRow, busEnableWoffRecordListVO, curBusRow);
                if (woffRecordVO != null) {
                    woffRecordListVO.add(woffRecordVO);
                    if (woffRecordVO.isBusLastForAll()) {
                        curBusRow = null;
                    }
                    if (woffRecordVO.isFinAllWoffed()) {
                        continue;
                    }
                }
            }
            // The iterator is shared by all financial rows, so each business row is pulled only
            // once; a leftover row returns only through curBusRow.
            while (busIterator.hasNext()) {
                Row busRow = busIterator.next();
                BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finRow, busEnableWoffRecordListVO, busRow);
                if (woffRecordVO != null) {
                    woffRecordListVO.add(woffRecordVO);
                    if (!woffRecordVO.isBusLastForAll()) {
                        // 业务不是本次使用完 下次还要用到 故记录本次业务信息
                        curBusRow = busRow;
                    }
                    // Breaking leaves the unread business rows for the next financial row.
                    if (woffRecordVO.isFinAllWoffed()) {
                        break;
                    }
                }
            }
        }
        return woffRecordListVO;
    }

}
