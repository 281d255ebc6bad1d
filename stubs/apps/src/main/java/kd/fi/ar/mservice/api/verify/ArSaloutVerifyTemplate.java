/*
 * Stand-in for the AR application (see README.md): its sales-out verify template, the concrete side of
 * AbstractVerifyTemplate that ArSaloutVerifyServiceImpl hands out.
 */
package kd.fi.ar.mservice.api.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * Pairs the open rows of sales-out bills with the open rows of revenue confirmation bills of the same org,
 * customer, material and gift flag, linked by BOTP (the confirmation row's e_srcentryid is the sales-out
 * row) or by the same core bill number and row; each pair verifies the smaller open quantity and its
 * share of the confirmation row's open amount. One verify record (ar_verifyrecord) per pair; the confirmation
 * rows' verified amounts change here, the sales-out rows' through the eventual-consistency service
 * ArSaloutVerifyUpdateSaloutECService, as the AR application does. Unverify gives both back. Both register
 * PerformanceCostsDisposeVerifyECService, which shares the sales-out rows' fee (cost application) out to the
 * confirmation rows by the records (cal_salwfrecord: the verify records seen by the cost application).
 */
public class ArSaloutVerifyTemplate extends AbstractVerifyTemplate {

    private static final String MAIN = "im_saloutbill";
    private static final String ASST = "ar_revcfmbill";
    private static final String RECORD = "ar_verifyrecord";

    /** The open sales-out rows: open quantity in extFields "qty". */
    List<BillVerifyVO> mainRows(DynamicObject[] bills) {
        List<BillVerifyVO> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject e : bill.getDynamicObjectCollection("billentry")) {
                BillVerifyVO vo = row(bill, e, e.getBigDecimal("unverifyqty"), "material", "mainbillnumber",
                        "mainbillentryseq", "ispresent");
                vo.setOrgId(e.getLong("entrysettleorg"));
                vo.setAsstActId(e.getLong("settlecustomer"));
                vo.getExtFields().put("baseqty", e.getBigDecimal("baseqty"));
                if (vo.getExtFields().get("qty") != null) {
                    rows.add(vo);
                }
            }
        }
        return rows;
    }

    /** The open confirmation rows: open quantity "qty", open amount "amt", BOTP source row "src". */
    List<BillVerifyVO> asstRows(DynamicObject[] bills) {
        List<BillVerifyVO> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject e : bill.getDynamicObjectCollection("entry")) {
                BillVerifyVO vo = row(bill, e, e.getBigDecimal("e_unverifyqty"), "e_material", "e_corebillno",
                        "e_corebillentryseq", "e_ispresent");
                vo.setOrgId(bill.getLong("org"));
                vo.setAsstActId(bill.getLong("asstact"));
                vo.getExtFields().put("amt", e.getBigDecimal("e_unverifyamt"));
                vo.getExtFields().put("src", e.getLong("e_srcentryid"));
                if (vo.getExtFields().get("qty") != null) {
                    rows.add(vo);
                }
            }
        }
        return rows;
    }

    private BillVerifyVO row(DynamicObject bill, DynamicObject e, BigDecimal openQty, String material, String coreNo,
            String coreSeq, String present) {
        BillVerifyVO vo = new BillVerifyVO();
        vo.setId(bill.getLong("id"));
        vo.setBillNo(bill.getString("billno"));
        vo.setEntryId(e.getLong("id"));
        vo.setEntryMaterialId(e.getLong(material));
        vo.setEntryCoreBillNum(e.getString(coreNo));
        vo.setEntryCoreBillseq(e.getString(coreSeq));
        vo.setPresent(e.getBoolean(present));
        if (openQty != null && openQty.signum() != 0) {
            vo.getExtFields().put("qty", openQty);
        }
        return vo;
    }

    @Override
    protected List<BillVerifyVO> getMainListVO(DynamicObject[] mainListDyn) {
        return mainRows(mainListDyn);
    }

    @Override
    protected List<BillVerifyVO> getAsstListVO(DynamicObject[] asstListDyn) {
        return asstRows(asstListDyn);
    }

    @Override
    protected List<VerifyRecordVO> doVerify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme,
            String verifyType) {
        List<VerifyRecordVO> records = new ArrayList<>();
        for (BillVerifyVO m : mainList) {
            for (BillVerifyVO a : asstList) {
                BigDecimal mq = (BigDecimal) m.getExtFields().get("qty");
                BigDecimal aq = (BigDecimal) a.getExtFields().get("qty");
                if (mq.signum() == 0 || aq.signum() != mq.signum() || !matches(m, a, scheme)) {
                    continue;
                }
                BigDecimal qty = mq.abs().min(aq.abs()).multiply(BigDecimal.valueOf(mq.signum()));
                BigDecimal aAmt = (BigDecimal) a.getExtFields().get("amt");
                BigDecimal amt = aAmt.multiply(qty).divide(aq, 2, RoundingMode.HALF_UP);
                m.getExtFields().put("qty", mq.subtract(qty));
                a.getExtFields().put("qty", aq.subtract(qty));
                a.getExtFields().put("amt", aAmt.subtract(amt));

                VerifyRecordVO vr = new VerifyRecordVO();
                vr.setOrgId(m.getOrgId());
                vr.setBillNo(m.getBillNo());
                vr.setBillEntity(MAIN);
                vr.setMainBillId(m.getId());
                vr.setMainBillEntryId(m.getEntryId());
                vr.setMaterialId(m.getEntryMaterialId());
                vr.setTotalSettleAmt(amt);
                vr.setSettleRela(getSettleRelation());
                vr.setSettleType(verifyType);
                vr.setExtFields(new HashMap<>(Map.of("baseqty", m.getExtFields().get("baseqty"))));
                VerifyRecordEntryVO e = new VerifyRecordEntryVO();
                e.setBillId(a.getId());
                e.setBillEntryId(a.getEntryId());
                e.setBillNum(a.getBillNo());
                e.setBillEntity(ASST);
                e.setMaterialId(a.getEntryMaterialId());
                e.setVerifyQty(qty);
                e.setVerifyAmt(amt);
                e.setSettleAmt(amt);
                vr.getVrEntrys().add(e);
                records.add(vr);
            }
        }
        return records;
    }

    private boolean matches(BillVerifyVO m, BillVerifyVO a, SettleSchemeVO scheme) {
        if (m.getOrgId() != a.getOrgId() || m.getAsstActId() != a.getAsstActId()
                || m.getEntryMaterialId() != a.getEntryMaterialId() || m.isPresent() != a.isPresent()) {
            return false;
        }
        boolean byBotp = Objects.equals(a.getExtFields().get("src"), m.getEntryId());
        boolean byCore = m.getEntryCoreBillNum() != null && !m.getEntryCoreBillNum().isEmpty()
                && m.getEntryCoreBillNum().equals(a.getEntryCoreBillNum())
                && Objects.equals(m.getEntryCoreBillseq(), a.getEntryCoreBillseq());
        if (scheme.isOnlyByBotp()) {
            return byBotp;
        }
        if (scheme.isOnlyByCoreBill()) {
            return byCore;
        }
        return byBotp || byCore;
    }

    @Override
    protected void afterVerify(List<VerifyRecordVO> vrList, SettleSchemeVO scheme) {
        if (vrList.isEmpty()) {
            return;
        }
        int seq = QueryServiceHelper.query(RECORD, "id", new QFilter[0]).size();
        List<DynamicObject> records = new ArrayList<>();
        for (VerifyRecordVO vr : vrList) {
            VerifyRecordEntryVO e = vr.getVrEntrys().get(0);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("org", vr.getOrgId());
            record.set("verifyseq", String.valueOf(++seq));
            record.set("verifyrelation", vr.getSettleRela());
            record.set("verifytype", vr.getSettleType());
            record.set("billtype", MAIN);
            record.set("billid", vr.getMainBillId());
            record.set("billentryid", vr.getMainBillEntryId());
            record.set("billno", vr.getBillNo());
            record.set("material", vr.getMaterialId());
            record.set("verifyqty", e.getVerifyQty());
            record.set("verifybaseqty", e.getVerifyQty());
            record.set("baseqty", vr.getExtFields().get("baseqty"));
            record.set("verifydate", new Date());
            record.set("verifyamount", e.getVerifyAmt());
            DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
            row.set("e_billtype", ASST);
            row.set("e_billid", e.getBillId());
            row.set("e_billentryid", e.getBillEntryId());
            row.set("e_billno", e.getBillNum());
            row.set("e_material", e.getMaterialId());
            row.set("e_verifyqty", e.getVerifyQty());
            row.set("e_verifyamount", e.getVerifyAmt());
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        List<Object> pks = new ArrayList<>();
        records.forEach(r -> pks.add(r.getPkValue()));
        scheme.setRecordPks(pks);
        changeAsst(vrList, BigDecimal.ONE);
        changeMain(vrList, BigDecimal.ONE);
        Set<Long> recordIds = new HashSet<>();
        records.forEach(r -> recordIds.add(r.getLong("id")));
        changeCosts(vrList, recordIds, true);
    }

    /** The confirmation rows' performance costs (reserve: the records given count; else they are left out). */
    private void changeCosts(List<VerifyRecordVO> vrList, Set<Long> recordIds, boolean reserve) {
        Set<Long> ids = new HashSet<>();
        Set<Long> entryIds = new HashSet<>();
        Set<Long> revcfmIds = new HashSet<>();
        Set<Long> revcfmEntryIds = new HashSet<>();
        for (VerifyRecordVO vr : vrList) {
            ids.add(vr.getMainBillId());
            entryIds.add(vr.getMainBillEntryId());
            for (VerifyRecordEntryVO e : vr.getVrEntrys()) {
                revcfmIds.add(e.getBillId());
                revcfmEntryIds.add(e.getBillEntryId());
            }
        }
        CommonParam param = new CommonParam();
        param.put("ids", ids);
        param.put("entryids", entryIds);
        param.put("revcfmids", revcfmIds);
        param.put("revcfmentryids", revcfmEntryIds);
        param.put("recordids", recordIds);
        param.put("isreserve", reserve);
        ECServiceHelper.beginAndRegister("ar_verify", null, "fi", "ar", "PerformanceCostsDisposeVerifyECService", param,
                String.valueOf(vrList.get(0).getMainBillId()));
    }

    /** The confirmation rows' verified and open quantity and amount, by the records' entries (sign 1 verify, -1 unverify). */
    private void changeAsst(List<VerifyRecordVO> vrList, BigDecimal sign) {
        Map<Long, BigDecimal[]> byRow = new HashMap<>();
        Set<Long> billIds = new HashSet<>();
        for (VerifyRecordVO vr : vrList) {
            for (VerifyRecordEntryVO e : vr.getVrEntrys()) {
                BigDecimal[] sum = byRow.computeIfAbsent(e.getBillEntryId(), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(e.getVerifyQty().multiply(sign));
                sum[1] = sum[1].add(e.getVerifyAmt().multiply(sign));
                billIds.add(e.getBillId());
            }
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ASST, "id,unverifyamount,entry.id",
                new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                BigDecimal[] sum = byRow.get(row.getLong("id"));
                if (sum == null) {
                    continue;
                }
                row.set("e_verifiedqty", row.getBigDecimal("e_verifiedqty").add(sum[0]));
                row.set("e_unverifyqty", row.getBigDecimal("e_unverifyqty").subtract(sum[0]));
                row.set("e_verifiedamt", row.getBigDecimal("e_verifiedamt").add(sum[1]));
                row.set("e_unverifyamt", row.getBigDecimal("e_unverifyamt").subtract(sum[1]));
                bill.set("unverifyamount", bill.getBigDecimal("unverifyamount").subtract(sum[1]));
            }
        }
        SaveServiceHelper.save(bills);
    }

    /** The sales-out rows' verified quantity, through the sales-out eventual-consistency service. */
    private void changeMain(List<VerifyRecordVO> vrList, BigDecimal sign) {
        Map<Long, Set<Long>> ids = new LinkedHashMap<>();
        Map<Long, BigDecimal> qty = new HashMap<>();
        for (VerifyRecordVO vr : vrList) {
            ids.computeIfAbsent(vr.getMainBillId(), k -> new HashSet<>()).add(vr.getMainBillEntryId());
            for (VerifyRecordEntryVO e : vr.getVrEntrys()) {
                qty.merge(vr.getMainBillEntryId(), e.getVerifyQty().multiply(sign), BigDecimal::add);
            }
        }
        CommonParam param = new CommonParam();
        param.put("ids", ids);
        param.put("qty", qty);
        param.put("baseqty", qty);
        ECServiceHelper.beginAndRegister("ar_verify", null, "fi", "ar", "ArSaloutVerifyUpdateSaloutECService", param,
                String.valueOf(vrList.get(0).getMainBillId()));
    }

    @Override
    protected VerifyRecordVO converDyn2VO(DynamicObject record) {
        VerifyRecordVO vr = new VerifyRecordVO();
        vr.setOrgId(record.getLong("org"));
        vr.setBillNo(record.getString("billno"));
        vr.setBillEntity(record.getString("billtype"));
        vr.setMainBillId(record.getLong("billid"));
        vr.setMainBillEntryId(record.getLong("billentryid"));
        vr.setSettleRela(record.getString("verifyrelation"));
        vr.setExtFields(new HashMap<>(Map.of("recordid", record.getLong("id"))));
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            VerifyRecordEntryVO e = new VerifyRecordEntryVO();
            e.setBillId(row.getLong("e_billid"));
            e.setBillEntryId(row.getLong("e_billentryid"));
            e.setBillNum(row.getString("e_billno"));
            e.setBillEntity(row.getString("e_billtype"));
            e.setVerifyQty(row.getBigDecimal("e_verifyqty"));
            e.setVerifyAmt(row.getBigDecimal("e_verifyamount"));
            vr.getVrEntrys().add(e);
        }
        return vr;
    }

    @Override
    protected void disposeAsstBill(List<VerifyRecordEntryVO> entryList, SettleSchemeVO scheme) {
        VerifyRecordVO all = new VerifyRecordVO();
        all.getVrEntrys().addAll(entryList);
        changeAsst(List.of(all), scheme.isSettle() ? BigDecimal.ONE : BigDecimal.ONE.negate());
    }

    @Override
    protected String getCalPara() {
        return RECORD;
    }

    @Override
    protected void disposeMainBill(List<VerifyRecordVO> vrList, SettleSchemeVO scheme) {
        changeMain(vrList, scheme.isSettle() ? BigDecimal.ONE : BigDecimal.ONE.negate());
        if (!scheme.isSettle()) {
            Set<Long> recordIds = new HashSet<>();
            vrList.forEach(vr -> recordIds.add((Long) vr.getExtFields().get("recordid")));
            changeCosts(vrList, recordIds, false);
        }
    }

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.ARSALOUT.getValue();
    }
}
