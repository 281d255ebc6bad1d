/*
 * Stand-in for the tax cloud of the host (cloud taxc, app bdtaxr; see README.md): its bill tax-code service
 * (BillTaxService), bound in metadata/taxc.bdtaxr.BillTaxService.json. Only the members that the plug-ins call.
 */
package kd.taxc.bdtaxr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tax codes of a bill's detail rows: every tax code (bastax_taxcode) of the bill's direction (xx on
 * receivables, jx on payables) in force on the bill date applies to each row, with its rate in force then
 * (entryentity.taxrate: bd_taxrate activedate/expdate); isdefault marks the row's own code.
 */
public class BillTaxService {

    /** One TaxMaterialLineVo a detail row, as JSON. */
    public String service(String entityName, Object sourceBillType, Object sourceBillId, Object sourceDetailEntry,
            Object sourceDetailEntryName, DynamicObject bill) {
        Date date = bill.getDate("ar_finarbill".equals(entityName) && bill.getDate("invoicedate") != null
                ? "invoicedate" : "bizdate");
        List<TaxLineVo> lines = new ArrayList<>();
        QFilter filter = new QFilter("taxcodeproperty", "=", entityName.startsWith("ar_") ? "xx" : "jx");
        for (DynamicObject code : BusinessDataServiceHelper.load("bastax_taxcode", "id", filter.toArray(), "priority")) {
            Date start = code.getDate("startdate");
            Date end = code.getDate("enddate");
            DynamicObject rate = rateOn(code, date);
            if ((start != null && start.after(date)) || (end != null && end.before(date)) || rate == null) {
                continue;
            }
            TaxLineVo line = new TaxLineVo();
            line.setTaxCode(code.getLong("id"));
            line.setTaxType(code.getLong("taxcategory.id"));
            line.setTaxRate(rate.getLong("id"));
            line.setTaxRatePercent(rate.getBigDecimal("taxrate"));
            line.setOrder(code.getInt("priority"));
            line.setOffsetLogo(code.getBoolean("isoffset"));
            line.setDefaultTaxCode(code.getBoolean("isdefault") ? 1 : 0);
            lines.add(line);
        }
        List<TaxMaterialLineVo> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(BillTaxLineService.detailEntry(entityName))) {
            TaxMaterialLineVo vo = new TaxMaterialLineVo();
            vo.setMaterialId(row.getLong("e_material.id"));
            vo.setTaxLineVos(lines);
            rows.add(vo);
        }
        return JSON.toJSONString(rows, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static DynamicObject rateOn(DynamicObject code, Date date) {
        for (DynamicObject row : code.getDynamicObjectCollection("entryentity")) {
            DynamicObject rate = row.getDynamicObject("taxrate");
            if (rate != null && (rate.getDate("activedate") == null || !rate.getDate("activedate").after(date))
                    && (rate.getDate("expdate") == null || !rate.getDate("expdate").before(date))) {
                return rate;
            }
        }
        return null;
    }
}
