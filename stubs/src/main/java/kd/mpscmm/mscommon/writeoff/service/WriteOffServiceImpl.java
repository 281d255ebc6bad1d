/*
 * Stand-in for the host platform (see README.md): the write-off engine of the supply-chain common module
 * (cloud mpscmm, app mscommon, WriteOffService), bound in metadata/mpscmm.mscommon.WriteOffService.json.
 */
package kd.mpscmm.mscommon.writeoff.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Automatic matching write-off: for each bill row of the write-off type (msmod_writeofftype, entry
 * writeoffbillentry: the bill entity "billentity", its entry "entrykey" and the open field "matchfield"),
 * the rows of the bills that the page filter selects are matched blue (open above zero) against red
 * (open below zero) of the same counterparty and material; each pair writes off the smaller open value on
 * both rows, and the row's other open amounts ("scalefields") in the same share. No pair at all fails with
 * 核销记录为空。 Back write-off removes write-off records.
 */
public class WriteOffServiceImpl {

    public void startAutoManualWriteOff(Long writeOffTypeId, Map<String, Object> schemeParams, Date date,
            Map<String, Map<String, String>> conditions, Map<String, String> params) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(writeOffTypeId,
                EntityMetadataCache.getDataEntityType("msmod_writeofftype"));
        int pairs = 0;
        for (DynamicObject billRow : type.getDynamicObjectCollection("writeoffbillentry")) {
            Map<String, String> condition = conditions.get(billRow.getString("id"));
            if (condition == null) {
                continue;
            }
            String entity = billRow.getString("billentity");
            QFilter filter = QFilter.fromSerializedString(condition.get("pageFilter"));
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter}, "id");
            pairs += match(bills, billRow.getString("entrykey"), billRow.getString("matchfield"),
                    billRow.getString("scalefields"));
            SaveServiceHelper.save(bills);
        }
        if (pairs == 0) {
            throw new KDException(new ErrorCode("writeoff.empty", "核销记录为空。"));
        }
    }

    /**
     * Back write-off: the write-off records of the record entity (ids) go. The write-back to the bills that
     * the write-off type describes is not done here.
     */
    public void backWriteOff(List<Long> recordIds, String recordEntity, Object params) {
        DeleteServiceHelper.delete(recordEntity, new QFilter[] {new QFilter("id", "in", recordIds)});
    }

    private int match(DynamicObject[] bills, String entryKey, String field, String scaleFields) {
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                rows.add(new DynamicObject[] {bill, row});
            }
        }
        int pairs = 0;
        for (DynamicObject[] blue : rows) {
            for (DynamicObject[] red : rows) {
                BigDecimal b = blue[1].getBigDecimal(field);
                BigDecimal r = red[1].getBigDecimal(field);
                if (b.signum() <= 0 || r.signum() >= 0 || !same(blue, red)) {
                    continue;
                }
                BigDecimal value = b.min(r.negate());
                writeOff(blue[1], field, value, scaleFields);
                writeOff(red[1], field, value.negate(), scaleFields);
                pairs++;
            }
        }
        return pairs;
    }

    private boolean same(DynamicObject[] blue, DynamicObject[] red) {
        return blue[0].getLong("asstact") == red[0].getLong("asstact")
                && blue[1].getLong("e_material") == red[1].getLong("e_material");
    }

    /** Takes value off the row's open field and the same share off each scale field. */
    private void writeOff(DynamicObject row, String field, BigDecimal value, String scaleFields) {
        BigDecimal open = row.getBigDecimal(field);
        if (scaleFields != null && !scaleFields.isEmpty()) {
            for (String f : scaleFields.split(",")) {
                BigDecimal v = row.getBigDecimal(f.trim());
                row.set(f.trim(), v.subtract(v.multiply(value).divide(open, 2, RoundingMode.HALF_UP)));
            }
        }
        row.set(field, open.subtract(value));
    }
}
