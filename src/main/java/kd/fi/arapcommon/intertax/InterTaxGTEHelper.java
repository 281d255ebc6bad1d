/*
 * Recalculates multi-tax amounts on a payable or receivable bill form when the header flag
 * isgtetax is on. Each detail row (entry or detailentry) owns sub rows in subentryentity, one per
 * tax rate fetched from TaxService. Each sub row is priced through an InterTaxService: first the
 * rows whose s_simplecode is "1", then the rest with the summed VAT passed in. Row totals are
 * written back to the detail row, sub-row amounts are rounded to the currency precision in a
 * separate pass, and header totals are summed per bill type. The constructor chosen decides the
 * entry point: property-change args feed propertyChanged_taxentry, and an operation key feeds
 * afterDoOperation.
 */
package kd.fi.arapcommon.intertax;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@Deprecated
public class InterTaxGTEHelper {

    /**
     * Shared logger used only for info traces in property-change and head-total handling.
     */
    private static Log logger = LogFactory.getLog(InterTaxGTEHelper.class);

    /**
     * Form whose model is edited and whose grids are refreshed after each recalculation.
     */
    private IFormView formView;

    /**
     * Model of the form, read once from the view; every value read and write in the class goes
     * through it or through the row objects it returns.
     */
    private IDataModel dataModel;

    /**
     * 单据标识
     */
    private String entityId;

    /**
     * 分录标识
     */
    private String entryKey;

    /**
     * 税金计算执行是否四舍五入
     */
    private boolean taxroundrule = false;

    /**
     * 单位精度
     */
    private int scale = 2;

    /**
     * 属性变化参数
     */
    private PropertyChangedArgs propertyChangedArgs;

    /**
     * 操作标识
     */
    private String operateKey;

    /**
     * 构造方法
     * @param formView
     */
    public InterTaxGTEHelper(IFormView formView) {
        // Every constructor runs the same setup: the detail entry key depends on the bill type,
        // and the amount scale comes from the header currency, falling back to 2 when no currency
        // is set. The header field taxroundrule must hold a Boolean, since it is unboxed here.
        this.formView = formView;
        this.dataModel = formView.getModel();
        this.entityId = formView.getEntityId();
        this.entryKey = "entry";
        // Payable bills and their change bills keep detail rows under detailentry; any other bill
        // uses entry.
        if("ap_finapbill".equals(entityId) || entityId.endsWith("ap_finchange")) {
            this.entryKey = "detailentry";
        }
        // Captured once at construction; calculations in this instance use this snapshot rather
        // than re-reading the field.
        this.taxroundrule = (boolean)this.dataModel.getValue("taxroundrule");
        //金额精度取币别
        DynamicObject currency = (DynamicObject)dataModel.getValue("currency");
        if(!ObjectUtils.isEmpty(currency)) {
            // amtprecision becomes the scale for every setScale call in the class; for example, a
            // scale of 2 turns 12.345 into 12.34 under HALF_DOWN.
            this.scale = currency.getInt("amtprecision");
        }
    }

    /**
     * 重载构造方法
     * @param formView
     * @param propertyChangedArgs
     */
    public InterTaxGTEHelper(IFormView formView, PropertyChangedArgs propertyChangedArgs) {
        // Same setup as the first constructor, plus the change event that propertyChanged_taxentry
        // needs; that method reads propertyChangedArgs without a null check.
        this.formView = formView;
        this.dataModel = formView.getModel();
        this.entityId = formView.getEntityId();
        this.entryKey = "entry";
        if("ap_finapbill".equals(entityId) || entityId.endsWith("ap_finchange")) {
            this.entryKey = "detailentry";
        }
        this.taxroundrule = (boolean)this.dataModel.getValue("taxroundrule");
        //金额精度取币别
        DynamicObject currency = (DynamicObject)dataModel.getValue("currency");
        if(!ObjectUtils.isEmpty(currency)) {
            this.scale = currency.getInt("amtprecision");
        }

        this.propertyChangedArgs = propertyChangedArgs;
    }

    /**
     * 重载构造方法
     * @param formView
     * @param operateKey
     */
    public InterTaxGTEHelper(IFormView formView, String operateKey) {
        // Same setup again, plus the operation key tested by afterDoOperation.
        this.formView = formView;
        this.dataModel = formView.getModel();
        this.entityId = formView.getEntityId();
        this.entryKey = "entry";
        if("ap_finapbill".equals(entityId) || entityId.endsWith("ap_finchange")) {
            this.entryKey = "detailentry";
        }
        this.taxroundrule = (boolean)this.dataModel.getValue("taxroundrule");
        //金额精度取币别
        DynamicObject currency = (DynamicObject)dataModel.getValue("currency");
        if(!ObjectUtils.isEmpty(currency)) {
            this.scale = currency.getInt("amtprecision");
        }

        this.operateKey = operateKey;
    }

    /**
     * 获取最新版本号
     * @return
     */
    public static String getVersion() {
        // Returns a fixed literal; nothing in this class reads it.
        return "2019-12-14";
    }

    /**
     * 处理下推计算税金
     */
    public void isBotpNew() {
        // Bills whose type has no isgtetax field, or where it is off, are left untouched;
        // otherwise every detail row is recalculated.
        MainEntityType mainType = this.dataModel.getDataEntityType();
        //是否启用国际化税金计算
        boolean hasTaxgroup = mainType.findProperty("isgtetax") != null;
        if(!hasTaxgroup) {
            return;
        }
        boolean isintertax = (boolean)this.dataModel.getValue("isgtetax");
        if(!isintertax) {
            return;
        }
        calculateAllTaxEntry();
    }

    /**
     * 属性值变化执行国际化分录计算
     */
    public void propertyChanged_taxentry() {
        logger.info("20191213 InterTaxGTEHelper.propertyChanged_taxentry start.");
        // Same isgtetax gate as isBotpNew, so this handler does nothing on bills without the
        // multi-tax feature.
        MainEntityType mainType = this.dataModel.getDataEntityType();
        //是否启用国际化税金计算
        boolean hasTaxgroup = mainType.findProperty("isgtetax") != null;
        if(!hasTaxgroup) {
            return;
        }
        boolean isintertax = (boolean)this.dataModel.getValue("isgtetax");
        if(!isintertax) {
            return;
        }

        // Only the first change in the set is used, so the row-based branches below act on that
        // change's row alone.
        String key = this.propertyChangedArgs.getProperty().getName();
        ChangeData[] changeData = this.propertyChangedArgs.getChangeSet();
        // For detail-row fields this is the detail row index; for sub-row fields it is the sub row
        // index, and the parent detail index is read separately where needed.
        int index = changeData[0].getRowIndex();
        int entryIndex = index;
        logger.info("20191213 InterTaxGTEHelper.propertyChanged_taxentry key: " + key);
        // Every branch, including those that break early, reaches calculateHeadAmt after the
        // switch.
        switch(key) {
            case "taxroundrule" :
                //税金计算执行是否四舍五入
                calculateAllTaxEntry();
                break;
            case "e_rategroup" :
                //主税组
                DynamicObject rategroup = (DynamicObject)changeData[0].getNewValue();
                // With the group cleared, the row is priced against an empty list, giving zero VAT
                // and zero tax, so the price-tax total becomes the row's e_amount alone.
                if(ObjectUtils.isEmpty(rategroup)) {
                    //清空税组，删除所有子税列
                    this.dataModel.deleteEntryData("subentryentity");
                    DynamicObject detial = this.dataModel.getEntryEntity(this.entryKey).get(entryIndex);
                    //不查子税，相当于清空子税列
                    calculateTaxEntry(detial, entryIndex, true, new ArrayList<DynamicObject>());
                    updateTaxSubEntry();
                } else {
                    // A chosen group is expanded into its rates by the tax service, and the sub
                    // rows are rebuilt from them.
                    List<Map<String, Object>> result = TaxService.query("rategroup", rategroup.getLong("id"));
                    getSubAndCalculate(entryIndex, result);
                }
                break;
            case "e_quantity" :
            case "quantity" :
                //数量
            case "e_unitprice" :
            case "price" :
                //金额
            case "e_discountmode" :
            case "discountmode" :
                //折扣方式
            case "e_discountrate" :
            case "discountrate" :
                //折扣率/折扣额
            case "e_premiumrate" :
                //尾数差异率
                calculateTaxEntry(entryIndex);
                break;
            case "s_taxrateid" :
                //子税税率
                DynamicObject taxrateid = (DynamicObject)changeData[0].getNewValue();
                // A cleared rate leaves the sub row as is and skips repricing; head totals are
                // still re-summed after the switch.
                if(ObjectUtils.isEmpty(taxrateid)) {
                    //清空税率，不需要更新子税列
                    //不需要重新计算
                    break;
                }
                List<Map<String, Object>> result = TaxService.query("rate", taxrateid.getLong("id"));
                // The changed sub row is overwritten with the first returned rate and any further
                // rates are inserted after it, before the parent row is repriced from its updated
                // sub rows.
                updateSubEntryByEaxrateid(index, result);
                entryIndex = changeData[0].getParentRowIndex();
                DynamicObject detial = this.dataModel.getEntryEntity(this.entryKey).get(entryIndex);
                //查询到新的子税列，应该以最新的数过滤
                DynamicObjectCollection taxColls = detial.getDynamicObjectCollection("subentryentity");
                calculateTaxEntry(detial, entryIndex, true, taxColls);
                updateTaxSubEntry();
                break;
            case "s_taxassessamt" :
                //计税基数
                BigDecimal taxbase = (BigDecimal)changeData[0].getNewValue();
                BigDecimal taxrate = (BigDecimal)this.dataModel.getValue("s_taxrate", index);
                BigDecimal oldTax = (BigDecimal)this.dataModel.getValue("s_tax", index);
                //算新的税额
                BigDecimal newTax = taxbase.multiply(taxrate).divide(new BigDecimal(100));
                //是否启用管控税额
                boolean hasTaxctrlamt = mainType.findProperty("s_taxctrlamt") != null;
                if(hasTaxctrlamt) {
                    BigDecimal oldTaxctrlamt = (BigDecimal)this.dataModel.getValue("s_taxctrlamt", index);
                    //如果当前处于等值状态时，直接覆盖
                    if(oldTaxctrlamt.compareTo(BigDecimal.ZERO) == 0 || oldTaxctrlamt.compareTo(oldTax) == 0){
                            this.dataModel.setValue("s_taxctrlamt", newTax, index);
                    }
                }
                // No break follows, so after s_tax is written, control falls into the next cases
                // and the parent detail row is repriced.
                this.dataModel.setValue("s_tax", newTax, index);
            case "s_includetail" :
                //含尾差
            case "s_includediscount" :
                //含折扣
            case "s_taxctrlamt" :
                //管控税额
                entryIndex = changeData[0].getParentRowIndex();
                calculateTaxEntry(entryIndex);
                break;
            case "s_deductionrate" :
                //可抵扣比例
                BigDecimal tax = (BigDecimal)this.dataModel.getValue("s_tax", index);
                if(mainType.findProperty("s_taxctrlamt") != null) {
                    tax = (BigDecimal)this.dataModel.getValue("s_taxctrlamt", index);
                }
                BigDecimal deductionrate = (BigDecimal)this.dataModel.getValue("s_deductionrate", index);
                //可抵扣
                BigDecimal deductible = tax.multiply(deductionrate).divide(new BigDecimal(100));
                // Only this sub row is updated; the detail row and its totals are not repriced
                // here.
                this.dataModel.setValue("s_deductible", deductible, index);
                //不可抵扣
                this.dataModel.setValue("s_nondeductible", tax.subtract(deductible), index);
                break;
            default :
                break;
        }

        // Header totals are re-summed for every key once the isgtetax gate has passed.
        calculateHeadAmt();
    }

    /**
     * 查询成功匹配插子税条目计算
     * @param entryIndex
     * @param result
     */
    private void getSubAndCalculate(int entryIndex, List<Map<String, Object>> result) {
        //删除全部子税欧列
        this.dataModel.deleteEntryData("subentryentity");
        // All sub rows are cleared before the empty check, so a group with no rates leaves the row
        // with no sub rows; only a tip is shown, with no repricing.
        if(ObjectUtils.isEmpty(result)) {
            formView.showTipNotification(ResManager.loadKDString("调用税务云接口，没有查询到税组对应的税率信息。", "InterTaxGTEHelper_0",
                    "fi-arapcommon", new Object[]{}));
            return;
        }
        int taxrateSize = result.size();
        // One row is created per rate, and each deductible rate gets one more appended row, so
        // filling by a running index ends on the last row. Example: rates A (deductible) and B
        // create two rows, then a third, filled as A, −A, B.
        this.dataModel.batchCreateNewEntryRow("subentryentity", taxrateSize);
        int subIndex = 0;
        // Rows are filled between beginInit and endInit, and the parent row is repriced only after
        // endInit.
        this.dataModel.beginInit();
        for (Map<String, Object> taxrateEntry : result) {
            fillTaxRow(taxrateEntry, subIndex++, false);
            if ((boolean) taxrateEntry.get("isdeducttax")) {
                this.dataModel.createNewEntryRow("subentryentity");
                fillTaxRow(taxrateEntry, subIndex++, true);
            }
        }
        this.dataModel.endInit();
        logger.info("20191213 InterTaxGTEHelper.getSubAndCalculate endInit.");

        //再次计算税额
        DynamicObject detial = this.dataModel.getEntryEntity(this.entryKey).get(entryIndex);
        //查询到新的子税列，应该以最新的数过滤
        DynamicObjectCollection taxColls = detial.getDynamicObjectCollection("subentryentity");
        // The collection is read again from the detail row, so the newly filled sub rows are the
        // ones priced.
        calculateTaxEntry(detial, entryIndex, true, taxColls);
        updateTaxSubEntry();
    }

    /**
     * 查询成功匹配插子税条目计算
     * @param index
     * @param result
     */
    private void updateSubEntryByEaxrateid(int index, List<Map<String, Object>> result) {
        // An empty lookup only shows a tip; the sub row keeps its old values.
        if(ObjectUtils.isEmpty(result)) {
            formView.showTipNotification(ResManager.loadKDString("调用税务云接口，没有查询到该税率信息。", "InterTaxGTEHelper_1",
                    "fi-arapcommon", new Object[]{}));
            return;
        }
        // index is the changed sub row; subIndex advances past each row written, so later rates
        // are inserted directly after it in result order.
        int subIndex = index;
        this.dataModel.beginInit();
        Map<String, Object> taxrateEntry = result.get(0);
        fillTaxRow(taxrateEntry, subIndex++, false);
        if ((boolean) taxrateEntry.get("isdeducttax")) {
            // A deductible rate is followed by a split row holding the same rate negated.
            this.dataModel.insertEntryRow("subentryentity", subIndex);
            fillTaxRow(taxrateEntry, subIndex++, true);
        }
        // Rates after the first are each inserted as new rows rather than overwriting existing
        // ones.
        for(int i = 1; i < result.size(); i++) {
            taxrateEntry = result.get(i);
            int insertIndex = this.dataModel.insertEntryRow("subentryentity", subIndex);
            fillTaxRow(taxrateEntry, subIndex++, false);
            if ((boolean) taxrateEntry.get("isdeducttax")) {
                insertIndex = this.dataModel.insertEntryRow("subentryentity", subIndex);
                fillTaxRow(taxrateEntry, subIndex++, true);
            }
        }
        this.dataModel.endInit();
    }

    /**
     * 填充一行子税
     * @param taxrateEntry
     * @param subIndex
     * @param isSplit
     */
    private void fillTaxRow(Map<String, Object> taxrateEntry, int subIndex, boolean isSplit) {
        // Copies one tax-service map into the sub row at subIndex, which must already exist.
        // s_simplecode and s_taxcalsstype both receive taxcalsstype, and s_simplecode is the field
        // the pricing passes branch on.
        this.dataModel.setValue("s_taxrateid", taxrateEntry.get("id"), subIndex);
        this.dataModel.setValue("s_taxcategory", taxrateEntry.get("taxclassid"), subIndex);
        this.dataModel.setValue("s_simplecode", taxrateEntry.get("taxcalsstype"), subIndex);
        this.dataModel.setValue("s_taxcalsstype", taxrateEntry.get("taxcalsstype"), subIndex);
        this.dataModel.setValue("s_isinpricetax", taxrateEntry.get("includetax"), subIndex);
        BigDecimal taxrate = (BigDecimal)taxrateEntry.get("taxrate");
        // A split row carries the rate negated, so 13 becomes −13 and its tax offsets the row it
        // follows.
        this.dataModel.setValue("s_taxrate", isSplit ? taxrate.negate() : taxrate, subIndex);
        this.dataModel.setValue("s_taxtime", taxrateEntry.get("dkssd"), subIndex);
        this.dataModel.setValue("s_includevat", taxrateEntry.get("includingvat"), subIndex);
        this.dataModel.setValue("s_taxbasetype", taxrateEntry.get("taxbasetype"), subIndex);
        this.dataModel.setValue("s_candeductible", taxrateEntry.get("allowdeduct"), subIndex);
        this.dataModel.setValue("s_deduct", taxrateEntry.get("ductrattype"), subIndex);
        this.dataModel.setValue("s_deductionrate", taxrateEntry.get("deductrate"), subIndex);
    }

    /**
     * <h2>计算全部税金分录</h2>
     */
    public void calculateAllTaxEntry() {
        // Each detail row is priced from its own sub rows. Rounding and the sub-grid refresh
        // happen once after the loop, then the detail grid is refreshed; header totals are not
        // summed here.
        DynamicObjectCollection detialColls = this.dataModel.getEntryEntity(this.entryKey);
        for (int entryIndex = 0; entryIndex < detialColls.size(); entryIndex++) {
            this.dataModel.setEntryCurrentRowIndex("subentryentity", entryIndex);
            DynamicObject detial = detialColls.get(entryIndex);
            DynamicObjectCollection taxColls = detial.getDynamicObjectCollection("subentryentity");
            calculateTaxEntry(detial, entryIndex, true, taxColls);
        }
        updateTaxSubEntry();
        this.formView.updateView(this.entryKey);
    }

    /**
     *
     * <h3>计算一个分录的所有子税</h3>
     * @param detial
     * @param entryIndex
     * @param updateDetial 是否更新到分录
     * @param taxRowColls
     */
    private void calculateTaxEntry(DynamicObject detial, int entryIndex, boolean updateDetial, Collection<DynamicObject> taxRowColls) {
        // Quantity, price and discount fields are named differently per bill type; the
        // tail-difference rate is read only for payable and change bills and stays zero otherwise.
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal premiumrate = BigDecimal.ZERO;
        String discountmodeKey = "e_discountmode";
        BigDecimal discountrate = BigDecimal.ZERO;
        if("ap_finapbill".equals(entityId) || entityId.endsWith("ap_finchange")) {
            quantity = detial.getBigDecimal("quantity");
            price = detial.getBigDecimal("price");
            premiumrate = detial.getBigDecimal("e_premiumrate");
            discountmodeKey = "discountmode";
            discountrate = detial.getBigDecimal("discountrate");
        } else {
            //默认以应付单为标准
            quantity = detial.getBigDecimal("e_quantity");
            price = detial.getBigDecimal("e_unitprice");
            discountrate = detial.getBigDecimal("e_discountrate");
        }
        // discountmode is read from the per-type field chosen above.
        String discountmode = detial.getString(discountmodeKey);

        BigDecimal e_vattax = BigDecimal.ZERO;
        BigDecimal e_paytax = BigDecimal.ZERO;
        //先计算所有包含增值税
        for(DynamicObject taxsub : taxRowColls) {
            if(!"1".equals(taxsub.getString("s_simplecode"))) {
                //正向的才计算增值税
                continue;
            }
            InterTaxService interTaxService = calculateTaxEntry(taxsub, quantity, price, premiumrate, discountmode,
                    discountrate, BigDecimal.ZERO);
            BigDecimal s_tax = updateTaxEntry(taxsub, interTaxService);
            e_vattax = e_vattax.add(s_tax);
            if("2".equals(taxsub.getString("s_taxtime"))) {
                e_paytax = e_paytax.add(s_tax);
            }
        }

        //再计算税额
        BigDecimal e_tax = e_vattax;
        for(DynamicObject taxsub : taxRowColls) {
            if("1".equals(taxsub.getString("s_simplecode"))) {
                //正向的才计算增值税
                continue;
            }
            InterTaxService interTaxService = calculateTaxEntry(taxsub, quantity, price, premiumrate, discountmode,
                    discountrate, e_vattax);
            BigDecimal s_tax = updateTaxEntry(taxsub, interTaxService);
            if("2".equals(taxsub.getString("s_taxtime"))) {
                e_paytax = e_paytax.add(s_tax);
            }
            e_tax = e_tax.add(s_tax);
        }

        // Totals are rounded to the currency scale with HALF_DOWN only when written. The sums use
        // the values returned by updateTaxEntry, which are the control amounts where that field
        // exists.
        if(updateDetial) {
            //更新分录税额总值  获取分录的最大精度 最大精度定义为币别 精度
            this.dataModel.setValue("e_vattax", e_vattax.setScale(this.scale, RoundingMode.HALF_DOWN), entryIndex);
            this.dataModel.setValue("e_tax", e_tax.setScale(this.scale, RoundingMode.HALF_DOWN), entryIndex);
            //更新分录到期应付税额
            if ("ar_busbill".equals(entityId) || "ar_finarbill".equals(entityId) || entityId.contains("ar_finarbill")) {
                this.dataModel.setValue("e_rectax", e_paytax.setScale(this.scale, RoundingMode.HALF_DOWN), entryIndex);
                this.dataModel.setValue("e_recamount", e_tax.add(detial.getBigDecimal("e_amount")), entryIndex);
            } else {
                detial.set("e_paytax", e_paytax.setScale(this.scale, RoundingMode.HALF_DOWN));
                this.dataModel.setValue("e_pricetaxtotal", e_tax.add(detial.getBigDecimal("e_amount")), entryIndex);
            }
        }
    }

    /**
     * 计算单个子税
     * @param taxsub
     * @param quantity
     * @param price
     * @param premiumrate
     * @param discountmode
     * @param discountrate
     * @param vattax
     * @return
     */
    public InterTaxService calculateTaxEntry(DynamicObject taxsub, BigDecimal quantity, BigDecimal price,
                                             BigDecimal premiumrate, String discountmode, BigDecimal discountrate,
                                             BigDecimal vattax) {
        //税率
        BigDecimal taxrate = taxsub.getBigDecimal("s_taxrate");

        //税金计算服务
        InterTaxService interTaxService = new InterTaxService(quantity, price, taxrate);

        //是否含折扣
        interTaxService.setIncludediscount(taxsub.getBoolean("s_includediscount"));
        //按折扣方式计算折扣额
        interTaxService.calculateDiscountAmt(discountmode, discountrate);

        //是否负向
        interTaxService.setIsnegate("2".equals(taxsub.getString("s_simplecode")));

        //计算所需的增值税额
        if(taxsub.getBoolean("s_includevat")) {
            // VAT from the first pass feeds this tax only when the sub row has s_includevat set.
            interTaxService.setVatAmt(vattax);
        }

        BigDecimal deductionrate = taxsub.getBigDecimal("s_deductionrate");
        //可抵扣比例
        interTaxService.setDeductionrate(taxsub.getBigDecimal("s_deductionrate"));

        // The tail-difference rate is applied only when the row does not already include the tail
        // difference.
        boolean includetail = taxsub.getBoolean("s_includetail");  //含尾差
        //尾数差异
        if (!includetail) {
            interTaxService.setTailRate(premiumrate);
        }
        //是否含税
        interTaxService.setIsinpricetax(taxsub.getBoolean("s_isinpricetax"));
        //计税基准类型
        interTaxService.setIstaxbaseAmt("1".equals(taxsub.getString("s_taxbasetype")));

        //计算
        interTaxService.calculateTax();

        // A negative sub row with s_taxtime "2" gets its service tax set to zero before the
        // hand-edit check below.
        if("2".equals(taxsub.getString("s_simplecode")) &&
            "2".equals(taxsub.getString("s_taxtime"))) {
            //负向子税且 s_taxtime 为 2 时，税额置 0
            interTaxService.setTax(BigDecimal.ZERO);
        }

        BigDecimal oldTaxbase = taxsub.getBigDecimal("s_taxbase");
        BigDecimal oldTaxassessamt = taxsub.getBigDecimal("s_taxassessamt");
        BigDecimal s_tax = interTaxService.getTax();
        // A nonzero s_taxassessamt that differs from s_taxbase marks a hand-edited base, and the
        // stored s_tax wins. Example: a computed base of 1000 with 800 assessed keeps the old tax.
        if(oldTaxassessamt.compareTo(BigDecimal.ZERO) != 0
                && oldTaxassessamt.compareTo(oldTaxbase) != 0) {
            //计税基数已被手工修改时，保留原税额
            s_tax = taxsub.getBigDecimal("s_tax");
        }

        //是否启用管控税额
        MainEntityType mainType = this.dataModel.getDataEntityType();
        boolean hasTaxctrlamt = mainType.findProperty("s_taxctrlamt") != null;
        if(hasTaxctrlamt) {
            BigDecimal oldTax = taxsub.getBigDecimal("s_tax");
            BigDecimal oldTaxctrlamt = taxsub.getBigDecimal("s_taxctrlamt");
            //当前在等值状态，或刚刚从有值变为无值
            if(oldTaxctrlamt.compareTo(BigDecimal.ZERO) == 0 || oldTaxctrlamt.compareTo(oldTax) == 0){
                oldTaxctrlamt = s_tax;
            }
            BigDecimal deductible = oldTaxctrlamt.multiply(deductionrate).divide(new BigDecimal(100));
            interTaxService.setDeductible(deductible);
            interTaxService.setNondeductible(oldTaxctrlamt.subtract(deductible));
        }

        // Returns the configured service without writing to the row; updateTaxEntry does the
        // writing.
        return interTaxService;
    }

    /**
     * 更新分录单个税各个金额
     * @param taxsub
     * @param interTaxService
     * @return
     */
    private BigDecimal updateTaxEntry(DynamicObject taxsub, InterTaxService interTaxService) {
        // Old values are read before any write, since the hand-edit test and the control-amount
        // test compare against them.
        BigDecimal oldTaxbase = taxsub.getBigDecimal("s_taxbase");
        BigDecimal oldTaxassessamt = taxsub.getBigDecimal("s_taxassessamt");
        BigDecimal oldTax = taxsub.getBigDecimal("s_tax");
        //获取计算后的基准额
        BigDecimal taxbase = interTaxService.getTaxbase();
        //更新计算基数
        taxsub.set("s_taxbase", taxbase);

        taxsub.set("s_deductible", interTaxService.getDeductible());
        taxsub.set("s_nondeductible", interTaxService.getNondeductible());

        //算完之后两个数都为算出来的 tax
        BigDecimal s_tax = interTaxService.getTax();
        // Same hand-edit test as in the pricing step; when it does not hold, s_taxassessamt is
        // reset to the new base so the two stay equal.
        if(oldTaxassessamt.compareTo(BigDecimal.ZERO) != 0
                && oldTaxassessamt.compareTo(oldTaxbase) != 0) {
            //计税基数已被手工修改时，保留原税额
            s_tax = taxsub.getBigDecimal("s_tax");
        } else {
            taxsub.set("s_taxassessamt", taxbase);
            oldTaxassessamt = taxbase;
        }

        //税金计算执行是否四舍五入
        if(this.taxroundrule) {
            s_tax = s_tax.setScale(this.scale, RoundingMode.HALF_DOWN);
        }
        taxsub.set("s_tax", s_tax);

        //是否启用管控税额
        MainEntityType mainType = this.dataModel.getDataEntityType();
        boolean hasTaxctrlamt = mainType.findProperty("s_taxctrlamt") != null;
        // Without a control-amount field, the stored tax is what the row totals add.
        if(!hasTaxctrlamt) {
            return s_tax;
        }

        BigDecimal oldTaxctrlamt = taxsub.getBigDecimal("s_taxctrlamt");
        //当前在等值状态，或刚刚从有值变为无值
        if(oldTaxctrlamt.compareTo(BigDecimal.ZERO) == 0 || oldTaxctrlamt.compareTo(oldTax) == 0){
            oldTaxctrlamt = s_tax;
            taxsub.set("s_taxctrlamt", s_tax);
        }
        return oldTaxctrlamt;
    }

    /**
     * <h2>计算主单据上面的金额</h2>
     */
    private void calculateHeadAmt() {
        logger.info("20191213 InterTaxGTEHelper.calculateHeadAmt start.");
        // Sums run over every detail row, and each bill-type block writes its own header fields
        // from them.
        DynamicObjectCollection entrycolls = this.dataModel.getEntryEntity(this.entryKey);
        BigDecimal taxAmt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        switch(this.entityId) {
            case "ap_busbill" :
                //采购发票
                for (DynamicObject entry : entrycolls) {
                    taxAmt = taxAmt.add(entry.getBigDecimal("e_tax"));
                    pricetaxtotal = pricetaxtotal.add(entry.getBigDecimal("e_pricetaxtotal"));
                }
                // Purchase invoices get the header tax and price-tax total; the case then falls
                // into the ar_busbill break, which writes nothing for sales invoices.
                this.dataModel.setValue("tax", taxAmt);
                this.dataModel.setValue("pricetaxtotal", pricetaxtotal);
            case "ar_busbill" :
                //销售发票
                break;
            default:
                break;
        }
        if("ap_finapbill".equals(entityId) || entityId.endsWith("ap_finchange")) {
            //应付单
            BigDecimal paytax = BigDecimal.ZERO;
            // Payable and change bills also total the due-tax column into paytax.
            for (DynamicObject entry : entrycolls) {
                paytax = paytax.add(entry.getBigDecimal("e_paytax"));
                taxAmt = taxAmt.add(entry.getBigDecimal("e_tax"));
                pricetaxtotal = pricetaxtotal.add(entry.getBigDecimal("e_pricetaxtotal"));
            }
            this.dataModel.setValue("paytax", paytax);
            this.dataModel.setValue("tax", taxAmt);
            this.dataModel.setValue("pricetaxtotal", pricetaxtotal);
        }
        if(entityId.contains("ar_finarbill")) {
            //应收单
            for (DynamicObject entry : entrycolls) {
                taxAmt = taxAmt.add(entry.getBigDecimal("e_tax"));
                // Receivable bills sum e_recamount into the header recamount instead of a
                // price-tax total.
                pricetaxtotal = pricetaxtotal.add(entry.getBigDecimal("e_recamount"));
            }
            this.dataModel.setValue("tax", taxAmt);
            this.dataModel.setValue("recamount", pricetaxtotal);
        }

    }

    /**
     * <h2>清空税组</h2>
     */
    public void clearAllTaxEntry() {
        DynamicObjectCollection detialColls = this.dataModel.getEntryEntity(this.entryKey);
        // Sub rows are dropped on the row objects directly and only the sub grid is refreshed; no
        // amounts or header totals are recalculated.
        for(DynamicObject detial : detialColls) {
            detial.set("subentryentity", null);
        }
        this.formView.updateView("subentryentity");
    }

    /**
     * <h2>执行操作后，需要重新计算子税</h2>
     */
    public void afterDoOperation() {
        // Only the deletesubentry operation triggers work: the current detail row is repriced from
        // the sub rows left after the delete, without re-summing header totals.
        if("deletesubentry".equals(this.operateKey)) {
            int entryIndex = this.dataModel.getEntryCurrentRowIndex(this.entryKey);
            calculateTaxEntry(entryIndex);
        }
    }

    /**
     * 计算并重新计算一个分录
     * @param entryIndex
     */
    private void calculateTaxEntry(int entryIndex) {
        // entryIndex must be a valid detail row index. Pricing leaves full-precision values, so
        // rounding of the sub rows runs right after, then the detail grid is refreshed.
        DynamicObject detial = this.dataModel.getEntryEntity(this.entryKey).get(entryIndex);
        DynamicObjectCollection taxColls = detial.getDynamicObjectCollection("subentryentity");
        calculateTaxEntry(detial, entryIndex, true, taxColls);
        updateTaxSubEntry();
        this.formView.updateView(this.entryKey);
    }

    /**
     * 按精度更新分录
     */
    private void updateTaxSubEntry() {
        // Rounds every sub row of every detail row, not just the one repriced, to the currency
        // scale with HALF_DOWN; at scale 2, 10.125 becomes 10.12 and 10.126 becomes 10.13.
        MainEntityType mainType = this.dataModel.getDataEntityType();
        boolean hasTaxctrlamt = mainType.findProperty("s_taxctrlamt") != null;
        DynamicObjectCollection detialColls = this.dataModel.getEntryEntity(this.entryKey);
        for(DynamicObject detial : detialColls) {
            DynamicObjectCollection taxColls = detial.getDynamicObjectCollection("subentryentity");
            for(DynamicObject taxsub : taxColls) {
                taxsub.set("s_taxbase", taxsub.getBigDecimal("s_taxbase").setScale(this.scale, RoundingMode.HALF_DOWN));
                taxsub.set("s_taxassessamt", taxsub.getBigDecimal("s_taxassessamt").setScale(this.scale, RoundingMode.HALF_DOWN));
                taxsub.set("s_tax", taxsub.getBigDecimal("s_tax").setScale(this.scale, RoundingMode.HALF_DOWN));
                // The control amount is rounded only on bill types that define that field.
                if(hasTaxctrlamt) {
                    taxsub.set("s_taxctrlamt", taxsub.getBigDecimal("s_taxctrlamt").setScale(this.scale, RoundingMode.HALF_DOWN));
                }
                taxsub.set("s_deductible", taxsub.getBigDecimal("s_deductible").setScale(this.scale, RoundingMode.HALF_DOWN));
                taxsub.set("s_nondeductible", taxsub.getBigDecimal("s_nondeductible").setScale(this.scale, RoundingMode.HALF_DOWN));
            }
        }
        this.formView.updateView("subentryentity");
    }

}
