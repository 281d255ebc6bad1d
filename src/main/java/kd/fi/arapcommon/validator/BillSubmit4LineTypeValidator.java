/*
 * Checks every bill in the batch in two passes. The first pass reads the org of each bill and
 * fetches all org parameters in one batch call. The second pass skips bills whose org parameter is
 * not Boolean TRUE, and bills that already have a business type and a line type on every detail
 * row. For the remaining bills, defaults are looked up by bill type through a local map, so each
 * bill type is resolved at most once per call. Successful lookups are also appended to the list
 * passed to the constructor. A bill whose type yields no defaults gets an error message.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.vo.LineTypeInfo;

/**
 * 提交时按行类型补全的前置校验：结算组织开启 ar_025/ap_025 参数、且业务类型或明细行类型为空的单据，
 * 其单据类型必须能取到默认业务类型及默认行类型。取到的默认值按单据类型记入传入的列表，
 * 由操作插件在事务中给空的业务类型、行类型赋值。
 */
public class BillSubmit4LineTypeValidator extends AbstractValidator {

    /** 与操作插件共用的列表：每个单据类型一条默认业务类型、行类型 */
    private final List<LineTypeInfo> lineTypeInfos;

    /**
     * The list is kept by reference, so entries added during validate are visible to whoever
     * passed it in.
     */
    public BillSubmit4LineTypeValidator(List<LineTypeInfo> lineTypeInfos) {
        this.lineTypeInfos = lineTypeInfos;
    }

    @Override
    public void validate() {
        // Any entity key containing "ap" counts as payable and everything else as receivable. The
        // resulting flag is handed to batchGetParam.
        boolean isAr = !entityKey.contains("ap");
        // The org id of every bill is collected, duplicates included, so the parameters come from
        // one batch call instead of one call per bill.
        List<Long> orgIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            orgIds.add(dataEntity.getDataEntity().getLong("org.id"));
        }
        Map<Long, Object> params = LineTypeHelper.batchGetParam(orgIds, isAr);
        // 单据类型 -> 已解析的默认值（含解析失败时的 null），每个单据类型只查询一次
        Map<Long, LineTypeInfo> resolved = new HashMap<>(8);
        // Seeding from the shared list means bill types resolved before this call are not queried
        // again and are not appended a second time.
        for (LineTypeInfo info : lineTypeInfos) {
            resolved.put(info.getBillTypeId(), info);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A null map or an org with no entry gives null, which fails the check below. Only
            // Boolean.TRUE turns filling on.
            Object param = params == null ? null : params.get(bill.getLong("org.id"));
            if (!Boolean.TRUE.equals(param)) {
                continue;
            }
            if (!needFill(bill)) {
                continue;
            }
            long billTypeId = bill.getLong(getBillTypeKey() + ".id");
            LineTypeInfo info;
            // containsKey is used rather than a null check on get, because a cached null marks a
            // bill type that already failed. Without it, a failing type would be queried again for
            // every bill.
            if (resolved.containsKey(billTypeId)) {
                info = resolved.get(billTypeId);
            } else {
                info = resolve(billTypeId);
                resolved.put(billTypeId, info);
                // Only successful lookups go into the shared list, so it never holds null.
                // Failures are remembered only in the local map.
                if (info != null) {
                    lineTypeInfos.add(info);
                }
            }
            // Example: for two bills of the same type with no defaults, both bills get this
            // message, but resolve runs only for the first.
            if (info == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                    "单据类型未设置默认业务类型或业务类型未设置默认行类型，无法补全业务类型和行类型，请修改后提交。",
                    "BillSubmit4LineTypeValidator_0", "fi-arapcommon", new Object[0]));
            }
        }
    }

    /**
     * 业务类型为空或任一明细行的行类型为空时需要补全
     */
    private boolean needFill(DynamicObject bill) {
        if (bill.getDynamicObject("biztype") == null) {
            return true;
        }
        // A bill that has a business type and no rows falls through this loop and returns false.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(getDetailEntryKey());
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("linetype") == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取单据类型的默认业务类型及其默认行类型，任一取不到时返回 null
     */
    private LineTypeInfo resolve(long billTypeId) {
        // An id of 0 is treated as no bill type, so the helper is not called and the bill gets the
        // error.
        if (billTypeId == 0L) {
            return null;
        }
        long bizTypeId = LineTypeHelper.getDefaultBizTypeId(billTypeId);
        // Each step stops at 0, so the line type lookup only runs with a real business type id.
        if (bizTypeId == 0L) {
            return null;
        }
        long lineTypeId = LineTypeHelper.getDefaultLineTypeId(bizTypeId);
        if (lineTypeId == 0L) {
            return null;
        }
        return new LineTypeInfo(billTypeId, bizTypeId, lineTypeId);
    }

    private String getBillTypeKey() {
        // ap_finapbill names the bill type field billtypeid; other bills use billtype.
        return "ap_finapbill".equals(entityKey) ? "billtypeid" : "billtype";
    }

    /**
     * ap_finapbill keeps its rows in detailentry; every other entity uses entry.
     */
    private String getDetailEntryKey() {
        return "ap_finapbill".equals(entityKey) ? "detailentry" : "entry";
    }
}
