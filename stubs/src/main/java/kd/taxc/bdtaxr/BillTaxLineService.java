/*
 * Stand-in for the tax cloud of the host (cloud taxc, app bdtaxr; see README.md): its bill tax-line service
 * (BillTaxLineService), bound in metadata/taxc.bdtaxr.BillTaxLineService.json. Only the members that the
 * plug-ins call.
 */
package kd.taxc.bdtaxr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;

/** The taxes of a bill's detail rows: each tax line (subentryentity) taxes the row's amount at its rate. */
public class BillTaxLineService {

    /** Every detail row's tax lines, as JSON (TaxAmountMaterialLineVo a row). */
    public String wholeService(String entityName, DynamicObject bill) {
        List<TaxAmountMaterialLineVo> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(detailEntry(entityName))) {
            TaxAmountMaterialLineVo vo = new TaxAmountMaterialLineVo();
            vo.setMaterialId(row.getLong("e_material.id"));
            vo.setTaxAmountLineVo(lines(row));
            rows.add(vo);
        }
        return JSON.toJSONString(rows);
    }

    /** One detail row's tax lines, as JSON (TaxAmountLineVo a line). */
    public String partService(String entityName, DynamicObject bill, DynamicObject row) {
        return JSON.toJSONString(lines(row));
    }

    private static List<TaxAmountLineVo> lines(DynamicObject row) {
        List<TaxAmountLineVo> lines = new ArrayList<>();
        BigDecimal amount = row.getBigDecimal("e_amount");
        for (DynamicObject tax : row.getDynamicObjectCollection("subentryentity")) {
            TaxAmountLineVo line = new TaxAmountLineVo();
            line.setTaxCode(tax.getLong("s_taxcode.id"));
            line.setTaxType(tax.getLong("s_taxcategory.id"));
            line.setTaxRate(tax.getLong("s_taxrateid"));
            line.setTaxRatePercent(tax.getBigDecimal("s_taxrate"));
            line.setTaxAmount(amount.multiply(tax.getBigDecimal("s_taxrate")).divide(BigDecimal.valueOf(100), 2,
                    RoundingMode.HALF_UP));
            lines.add(line);
        }
        return lines;
    }

    /** The detail entry of a bill (detailentry on the AP finance bill, else entry). */
    static String detailEntry(String entityName) {
        return "ap_finapbill".equals(entityName) ? "detailentry" : "entry";
    }
}
