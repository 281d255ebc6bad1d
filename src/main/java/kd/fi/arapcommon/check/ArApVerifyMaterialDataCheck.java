/*
 * Per-bill check that every entry row's material has the same master id as the header material; a
 * failing result names one row whose master id differs. Batch mode is off, and the batch dataCheck
 * returns null.
 */
package kd.fi.arapcommon.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public class ArApVerifyMaterialDataCheck extends AbstractDataCheck {

    protected boolean isAr() {
        return false;
    }

    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("material");
        selector.add("entry.id");
        selector.add("entry.seq");
        selector.add("entry.e_material");
        return selector;
    }

    @Override
    public QFilter getExtendQFilter() {
        return null;
    }

    @Override
    public boolean isBatch() {
        return false;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        // 表头物料
        long materialMasterId = bill.getLong("material.masterid");
        // A return of 0 means no mismatch, since any reported row number comes from seq.
        int errorSeq = getNonUniqueMaterielRowSeq(bill.getDynamicObjectCollection("entry"), materialMasterId);
        if (errorSeq == 0) {
            return new DataCheckResult();
        } else {
            return new DataCheckResult(String.format(ResManager.loadKDString("辅方单据第%s行物料不唯一", "ArApVerifyMaterialDataCheck_0", "fi-arapcommon", new Object[0]), errorSeq));
        }
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        // 批量不启用
        return null;
    }

    private int getNonUniqueMaterielRowSeq(DynamicObjectCollection entryCollection, long materialMasterId) {
        // findAny gives no ordering promise, so with several mismatching rows any one of them may
        // be reported. An empty entry collection yields 0, and the bill passes.
        Optional<DynamicObject> differentRowOptional = entryCollection.stream().filter(entity -> entity.getLong("e_material.masterid") != materialMasterId).findAny();
        return differentRowOptional.map(dynamicObject -> dynamicObject.getInt("seq")).orElse(0);
    }
}
