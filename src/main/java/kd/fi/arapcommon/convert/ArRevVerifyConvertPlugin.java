/*
 * Copies two bill-type references onto each target entry row from the source rows when revenue is
 * confirmed. afterBuildQueryParemeter adds both source fields to the query, which
 * afterFieldMapping needs because it reads their values through getFldProperties. Ids from all
 * rows are loaded in one cached bos_billtype query, and each row then gets the objects for its
 * first source row's ids.
 */
package kd.fi.arapcommon.convert;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收入确认时，明细核算类型、辅助核算类型单据类型字段映射特殊处理
 */
public class ArRevVerifyConvertPlugin extends AbstractConvertPlugIn {
    /**
     * 明细核算类型、辅助核算类型添加
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        //添加源单的明细核算类型、辅助核算类型字段
        e.addSrcField("entry.billtypeid");
        // Without these fields, the getFldProperties lookups in afterFieldMapping would find no
        // entry for them.
        e.addSrcField("entry.assbilltypeid");
    }

    /**
     * 按源单的单据类型id加载单据类型并赋值
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entryRows = dataEntitySet.FindByEntityKey("entry");

        //查单据类型信息
        Set<Long> billTypeIds = new HashSet<>();
        for (ExtendedDataEntity entryRow : entryRows) {
            // ConvertSource holds the source rows that produced this target row.
            List<DynamicObject> srcRows = (List<DynamicObject>) entryRow.getValue("ConvertSource");
            for (DynamicObject srcRow : srcRows) {
                // Both fields share one id set, so a single load covers them.
                billTypeIds.add((Long) e.getFldProperties().get("entry.billtypeid").getValue(srcRow));
                billTypeIds.add((Long) e.getFldProperties().get("entry.assbilltypeid").getValue(srcRow));
            }
        }
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache("bos_billtype", new QFilter[]{new QFilter("id", "in", billTypeIds)});

        //按源单的单据类型id取单据类型赋值
        for (ExtendedDataEntity entryRow : entryRows) {
            List<DynamicObject> srcRows = (List<DynamicObject>) entryRow.getValue("ConvertSource");
            // When several source rows were merged, only the first decides both values.
            DynamicObject srcRow = srcRows.get(0);
            DynamicObject entry = entryRow.getDataEntity();
            // An id missing from the loaded map sets the field to null.
            entry.set("billtypeid", billTypes.get(e.getFldProperties().get("entry.billtypeid").getValue(srcRow)));
            entry.set("assbilltypeid", billTypes.get(e.getFldProperties().get("entry.assbilltypeid").getValue(srcRow)));
        }
    }
}
