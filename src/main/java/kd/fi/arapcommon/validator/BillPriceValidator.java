/*
 * Checks the detail rows of AR/AP bills: a row's unit price may not be negative unless the row is
 * flagged as a gift. On the "submit" operation it also checks that quantity, tax, amount, discount
 * and total all have the same sign. The bills differ in field names, so the bill type name taken
 * from the first entity drives a set of private lookups. Each lookup maps that type to the field
 * key to read, or to the label to show, and returns "" for types it does not list. Finance bills
 * (ap_finapbill, ar_finarbill) also have their local-currency fields checked. Errors are added per
 * row, with 1-based row numbers.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 单据明细单价及金额方向校验
 */
public class BillPriceValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The operation key is read once; any operation other than "submit" gets only the price
        // check.
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] datas = this.getDataEntities();
        // 实体名称
        String billName = datas[0].getDataEntity().getDataEntityType().getName();
        // 行级是否赠品的字段有两种：e_ispresent、ispresent
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // 是否含税
            boolean includetax = false;
            // Only these four bill types have a tax-inclusive flag; for the others includetax
            // stays false and the plain unit price is checked. A null flag is treated as false.
            if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName)
                    || "ar_busbill".equals(billName) || "ap_finapbill".equals(billName)) {
                includetax = (bill.get("isincludetax") == null ? false : bill.getBoolean("isincludetax"));
            }
            // The entry collection's key depends on the type: ap_finapbill uses "detailentry", and
            // the other listed types use "entry".
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(getBillEntryName(billName));

            for (int i = 0; i < entries.size(); i++) {
                DynamicObject row = entries.get(i);
                // 行级是否有赠品，勾选了赠品单价就可以是负的
                boolean ispresent = (row.get(getBillPresentName(billName)) == null ? false : row.getBoolean(getBillPresentName(billName)));
                if (!ispresent) {
                    // A tax-inclusive bill checks the tax-inclusive unit price; otherwise the unit
                    // price field is checked.
                    if (includetax) {
                        checkEntryPrice(row.get(getBillPriceTaxName(billName)), ResManager.loadKDString("含税单价", "BillPriceValidator_0", "fi-arapcommon", new Object[0]), i + 1, data);
                    } else {
                        checkEntryPrice(row.get(getBillPriceName(billName)), ResManager.loadKDString("单价", "BillPriceValidator_1", "fi-arapcommon", new Object[0]), i + 1, data);
                    }
                }
                // 校验数量、税额、金额、折扣额、价税合计的方向是否一致
                if ("submit".equals(operateKey)) {
                    BigDecimal quantity = row.getBigDecimal(getBillQuantityName(billName));
                    BigDecimal tax = row.getBigDecimal(getBillTaxName(billName));
                    BigDecimal amount = row.getBigDecimal(getBillAmountName(billName));
                    // 折扣额
                    BigDecimal discountAmount = row.getBigDecimal(getBillDiscountAmountName(billName));

                    BigDecimal priceTaxTotal = row.getBigDecimal(getBillPriceTaxTotalName(billName));
                    String msg = "";
                    // 本位币
                    if ("ap_finapbill".equals(billName) || "ar_finarbill".equals(billName)) {
                        BigDecimal taxLocal = row.getBigDecimal(getBillTaxLocalName(billName));
                        BigDecimal amountLocal = row.getBigDecimal(getBillAmountLocalName(billName));
                        BigDecimal priceTaxTotalLocal = row.getBigDecimal(getBillPriceTaxTotalLocalName(billName));
                        // The sign test multiplies quantity by each field: the product is negative
                        // only when the two have opposite signs. For example, quantity 2 with
                        // amount -10 gives -20 and raises an error, while a zero on either side
                        // gives 0 and passes.
                        if (quantity.multiply(taxLocal).compareTo(BigDecimal.ZERO) < 0
                                || quantity.multiply(amountLocal).compareTo(BigDecimal.ZERO) < 0
                                || quantity.multiply(priceTaxTotalLocal).compareTo(BigDecimal.ZERO) < 0) {
                            // Setting msg here stops the general check below from adding a second
                            // message for the same row, so a row gets at most one sign error. This
                            // message names both the total label and the local total label.
                            msg = ResManager.loadKDString("“明细”第%1$s行，数量、税额、金额、折扣额、%2$s、税额本位币、金额本位币、%3$s的方向需一致，请修改。", "BillPriceValidator_8", "fi-arapcommon", new Object[0]);
                            addErrorMessage(data, String.format(msg, i + 1, getPriceTaxTotalLocalString(billName), getPriceTaxTotalLocalName(billName)));
                        }
                    }
                    // The discount amount is checked only here and not among the local-currency
                    // fields above.
                    if (quantity.multiply(tax).compareTo(BigDecimal.ZERO) < 0
                            || quantity.multiply(amount).compareTo(BigDecimal.ZERO) < 0
                            || quantity.multiply(discountAmount).compareTo(BigDecimal.ZERO) < 0
                            || quantity.multiply(priceTaxTotal).compareTo(BigDecimal.ZERO) < 0) {
                        if ("".equals(msg)) {
                            msg = ResManager.loadKDString("“明细”第%1$s行，数量、税额、金额、折扣额、%2$s的方向需一致，请修改。", "BillPriceValidator_3", "fi-arapcommon", new Object[0]);
                            addErrorMessage(data, String.format(msg, i + 1, getPriceTaxTotalLocalString(billName)));
                        }
                    }
                }
            }
        }
    }

    /**
     * @param price 单价值
     * @param name  字段名称
     * @param seq   行号
     */
    private void checkEntryPrice(Object price, String name, int seq, ExtendedDataEntity data) {
        // An empty price is skipped, and zero passes; the cast expects the field value to be a
        // BigDecimal.
        if (!ObjectUtils.isEmpty(price) && ((BigDecimal) price).compareTo(BigDecimal.ZERO) < 0) {
            addErrorMessage(data, String.format(ResManager.loadKDString("“明细”第%1$s行：%2$s要大于等于0。", "BillPriceValidator_2", "fi-arapcommon", new Object[0]), seq, name));
        }
    }

    /**
     * Like the other lookups below, this returns the field key for the given bill type from a
     * fixed list; ap_finapbill and ap_invoice use "price", and unlisted types get "".
     */
    private String getBillPriceName(String billName) {
        String billPriceName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) || "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName) || "ar_invoice".equals(billName)) {
            billPriceName = "e_unitprice";
        } else if ("ap_finapbill".equals(billName) || "ap_invoice".equals(billName)) {
            billPriceName = "price";
        }
        return billPriceName;
    }

    /**
     * Covers only the four types that can set includetax, so the tax-inclusive branch always has a
     * key for them.
     */
    private String getBillPriceTaxName(String billName) {
        String billPriceTaxName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) || "ar_busbill".equals(billName)) {
            billPriceTaxName = "e_taxunitprice";
        } else if ("ap_finapbill".equals(billName)) {
            billPriceTaxName = "pricetax";
        }
        return billPriceTaxName;
    }

    private String getBillEntryName(String billName) {
        String billEntryName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName)
            || "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName)
            || "ar_invoice".equals(billName) || "ap_invoice".equals(billName)) {
            billEntryName = "entry";
        } else if ("ap_finapbill".equals(billName)) {
            billEntryName = "detailentry";
        }
        return billEntryName;
    }

    private String getBillPresentName(String billName) {
        String billPresentName = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName)
            || "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName)
            || "ar_invoice".equals(billName)) {
            billPresentName = "e_ispresent";
        } else if ("ap_finapbill".equals(billName) || "ap_invoice".equals(billName)){
            billPresentName = "ispresent";
        }
        return billPresentName;
    }

    /**
     * Payable-side bills and ar_revcfmbill read "e_pricetaxtotal", while the other receivable
     * bills read "e_recamount".
     */
    private String getBillPriceTaxTotalName(String billName) {
        String priceTaxTotal = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName) || "ap_invoice".equals(billName) || "ar_revcfmbill".equals(billName)) {
            priceTaxTotal = "e_pricetaxtotal";
        } else if ("ar_finarbill".equals(billName) || "ar_invoice".equals(billName) || "ar_busbill".equals(billName)) {
            priceTaxTotal = "e_recamount";
        }
        return priceTaxTotal;
    }

    /**
     * Only the two finance bills have a local-currency total, which matches the local check that
     * runs only for them.
     */
    private String getBillPriceTaxTotalLocalName(String billName) {
        String priceTaxTotal = "";
        if ("ap_finapbill".equals(billName)) {
            priceTaxTotal = "e_pricetaxtotalbase";
        } else if ("ar_finarbill".equals(billName)) {
            priceTaxTotal = "e_reclocalamt";
        }
        return priceTaxTotal;
    }

    private String getBillAmountName(String billName) {
        String amount = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName) || "ap_invoice".equals(billName) ||
                "ar_finarbill".equals(billName) || "ar_invoice".equals(billName) || "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName)) {
            amount = "e_amount";
        }
        return amount;
    }

    private String getBillAmountLocalName(String billName) {
        String amount = "";
        if ("ap_finapbill".equals(billName)) {
            amount = "e_amountbase";
        } else if ("ar_finarbill".equals(billName)) {
            amount = "e_localamt";
        }
        return amount;
    }

    /**
     * The discount field has three spellings, depending on the bill type.
     */
    private String getBillDiscountAmountName(String billName) {
        String discountAmount = "";
        if ("ap_finapbill".equals(billName)) {
            discountAmount = "discountamount";
        } else if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) || "ar_invoice".equals(billName) || "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName)) {
            discountAmount = "e_discountamount";
        } else if ("ap_invoice".equals(billName)) {
            discountAmount = "discountamt";
        }
        return discountAmount;
    }

    private String getBillTaxName(String billName) {
        String tax = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName) || "ap_invoice".equals(billName)
                || "ar_finarbill".equals(billName) || "ar_invoice".equals(billName)
                || "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName)) {
            tax = "e_tax";
        }
        return tax;
    }

    private String getBillTaxLocalName(String billName) {
        String tax = "";
        if ("ap_finapbill".equals(billName) || "ar_finarbill".equals(billName)) {
            tax = "e_taxlocalamt";
        }
        return tax;
    }

    private String getBillQuantityName(String billName) {
        String quantity = "";
        if ("ap_busbill".equals(billName) || "ar_finarbill".equals(billName) || "ar_invoice".equals(billName) || "ar_busbill".equals(billName) || "ar_revcfmbill".equals(billName)) {
            quantity = "e_quantity";
        } else if ("ap_finapbill".equals(billName) || "ap_invoice".equals(billName)) {
            quantity = "quantity";
        }
        return quantity;
    }


    /**
     * Returns the display label of the total field shown as %2$s in both sign messages: payable
     * amount, price-tax total or receivable amount, depending on type.
     */
    private String getPriceTaxTotalLocalString(String billName) {
        String priceTaxTotalKey = "";
        if ("ap_finapbill".equals(billName) || "ap_busbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应付金额", "BillPriceValidator_5", "fi-arapcommon", new Object[0]);
        } else if ("ap_invoice".equals(billName) || "ar_invoice".equals(billName) || "ar_revcfmbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("价税合计", "BillPriceValidator_6", "fi-arapcommon", new Object[0]);
        } else if ("ar_finarbill".equals(billName) || "ar_busbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应收金额", "BillPriceValidator_7", "fi-arapcommon", new Object[0]);
        }
        return priceTaxTotalKey;
    }

    /**
     * Gives the label for %3$s in the local-currency message, so it is needed only for the two
     * finance bills.
     */
    private String getPriceTaxTotalLocalName(String billName) {
        String priceTaxTotalKey = "";
        if ("ap_finapbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应付金额本位币", "BillPriceValidator_9", "fi-arapcommon", new Object[0]);
        } else if ("ar_finarbill".equals(billName)) {
            priceTaxTotalKey = ResManager.loadKDString("应收金额本位币", "BillPriceValidator_10", "fi-arapcommon", new Object[0]);
        }
        return priceTaxTotalKey;
    }
}
