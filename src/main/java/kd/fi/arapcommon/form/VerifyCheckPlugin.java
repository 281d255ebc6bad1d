/*
 * Checks whether one main-side bill row and one auxiliary-side bill row can be matched for
 * verification. It lists any failed checks in the entryentity grid, and it runs verification
 * through an IVerifyService when every check passes. On a toolbar click, check() reads entity
 * keys, bill numbers and row numbers from the form model and queries both rows through getBills.
 * It also records the ids of the rows it finds in mainIds and asstIds. verify() reads those two
 * sets, so check() must run before it; itemClick keeps that order. The verify service depends on
 * the main entity and, for most entities, on the business direction of the main bill's inventory
 * transaction.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.verify.IVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @description: 匹配核销单插件
 */
public class VerifyCheckPlugin extends AbstractFormPlugin {
    /**
     * Ids of main-side bills found by the latest check(). The set is cleared at its start and read
     * by verify() and getVerifyService(). It holds at most one id, since check() adds only the
     * first queried row.
     */
    private Set<Long> mainIds = new HashSet<>(8);
    /**
     * Ids of auxiliary-side bills found by the latest check(), passed together with mainIds to the
     * verify service.
     */
    private Set<Long> asstIds = new HashSet<>(8);

    /**
     * 业务方向：流入
     */
    private static final int BIZDIRECTION_IN = 0;

    /**
     * 业务方向：流出
     */
    private static final int BIZDIRECTION_OUT = 1;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the toolbarap toolbar and the verify control,
        // so itemClick is called for their items.
        addItemClickListeners("toolbarap", "verify");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // check() runs before the switch on every click, so the ids verify() reads later come from
        // the form values as they are now.
        List<String> items = check();
        // 清空校验结果
        getModel().deleteEntryData("entryentity");
        switch (evt.getItemKey()) {
            case "checkbar":
                if (items.size() > 0) {
                    // Entries were cleared above, so each new row lands at index i. For example,
                    // three failed items fill checkscope in rows 0, 1 and 2.
                    for (int i =0; i<items.size(); i++) {
                        getModel().createNewEntryRow("entryentity");
                        getModel().setValue("checkscope", items.get(i), i);
                    }
                } else {
                    // 显示检查成功
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u5339\u914d\u6210\u529f", "VerifyCheckPlugin_0", "fi-arapcommon", new Object[0]));
                }
                break;
            case "verify":
                // Failed items are shown in the same rows as for checkbar, with an error
                // notification added. Verification runs only when the item list is empty.
                if (items.size() > 0) {
                    for (int i =0; i<items.size(); i++) {
                        getModel().createNewEntryRow("entryentity");
                        getModel().setValue("checkscope", items.get(i), i);
                    }
                    this.getView().showErrorNotification(ResManager.loadKDString("\u5339\u914d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u672a\u901a\u8fc7\u68c0\u67e5\u9879", "VerifyCheckPlugin_1", "fi-arapcommon", new Object[0]));
                } else {
                    verify();
                }

                break;
            default:
                break;
        }
    }

    /**
     * 按单据执行核销
     */
    private void verify() {
        String mainEntity = (String) getModel().getValue("mainbillentity");
        String verifyType = (String) getModel().getValue("verifytype");
        IVerifyService service;
        // im_purreceivebill 直接使用对应的核销服务，其余按业务方向判断
        if ("im_purreceivebill".equals(mainEntity)) {
            service =  ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.APPURRECED.getValue());
        } else {
            service = getVerifyService();
        }
        SettleResult result;
        // 按核销关系
        if ("botp".equals(verifyType)) {
            result = service.verifyByBotp(this.mainIds, this.asstIds);
        } else { // 按核心单据号
            result = service.verifyByCore(this.mainIds, this.asstIds);
        }
        // 核销成功提示
        if (result.getSettleRecordPKs().size() > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("\u6838\u9500\u6210\u529f", "VerifyCheckPlugin_2", "fi-arapcommon", new Object[0]));
        }
    }

    private IVerifyService getVerifyService() {
        String mainEntity = (String) getModel().getValue("mainbillentity");
        // 根据主方单据库存事务的业务方向确定核销服务
        DynamicObject[] mains = BusinessDataServiceHelper.load(mainEntity, "invscheme", new QFilter[]{new QFilter("id", "in", this.mainIds)});
        DynamicObject main = mains[0];
        Long invschemeId = main.getLong("invscheme.id");
        // 库存事务
        DynamicObject invscheme =
                BusinessDataServiceHelper.loadSingleFromCache(invschemeId, "im_invscheme");
        // 业务方向
        int direction = invscheme.getDynamicObject("transceivertype").getInt("bizdirection");
        // A direction equal to BIZDIRECTION_IN (0) picks the forward relation, and any other value
        // picks the return relation. For example, an im_purinbill whose transaction direction is 1
        // gets APPURRETURN.
        if ("im_purinbill".equals(mainEntity)) {
            if (BIZDIRECTION_IN == direction) {
                return ArApServiceAPIFactory
                        .getVerifyService(VerifyRelationEnum.APPURIN.getValue());
            } // 退货
            return ArApServiceAPIFactory
                    .getVerifyService(VerifyRelationEnum.APPURRETURN.getValue());
        }
        // im_mdc_ominbill and im_mdc_omcmplinbill share the APOMIN and APOMINRETURN relations.
        if ("im_mdc_ominbill".equals(mainEntity) || "im_mdc_omcmplinbill".equals(mainEntity)) {
            if (BIZDIRECTION_IN == direction) {
                return ArApServiceAPIFactory
                        .getVerifyService(VerifyRelationEnum.APOMIN.getValue());
            } // 退货
            return ArApServiceAPIFactory
                    .getVerifyService(VerifyRelationEnum.APOMINRETURN.getValue());
        }
        // 其余单据按销售核销
        if (BIZDIRECTION_IN == direction) {
            // Any other main entity, im_saloutbill included, falls through to the sales relations:
            // ARSALOUT for direction 0 and ARSALRETURN otherwise.
            return ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.ARSALOUT.getValue());
        } // 退货
        return ArApServiceAPIFactory.getVerifyService(VerifyRelationEnum.ARSALRETURN.getValue());
    }

    /**
     * 核销匹配校验
     *
     * @return 单据校验结果
     */
    public List<String> check() {

        List<String> items = new ArrayList<>(16);
        // 只保留本次校验的单据
        this.mainIds.clear();
        this.asstIds.clear();
        String verifytype = (String)getModel().getValue("verifytype");
        // 主单实体标识
        String mainEntity = (String)getModel().getValue("mainbillentity");
        String mainBillNo = (String)getModel().getValue("mainbillno");
        // Row numbers are matched against the entry seq, so each query picks out one entry of the
        // named bill and its first result row is used below.
        int mainRowNum = (int)getModel().getValue("mainrownum");
        // 辅单实体标识
        String asstEntity = (String)getModel().getValue("asstbillentity");
        String asstBillNo = (String)getModel().getValue("asstbillno");
        int asstRowNum = (int)getModel().getValue("asstrownum");
        // 主单单据必填校验
        QFilter mainFilter = new QFilter("billno", "=", mainBillNo)
                .and(new QFilter("billentry.seq", "=", mainRowNum));
        // getBills flattens header and entry fields into one row per matching entry, with aliases
        // such as version and asstact so both sides can be read with the same keys.
        DynamicObjectCollection mains = getBills(mainEntity, mainFilter);
        if (mains.size() == 0) {// 主单据不存在提示
            String item = ResManager.loadKDString("\u4e3b\u65b9\u5355\u636e\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5", "VerifyCheckPlugin_3", "fi-arapcommon", new Object[0]);
            // 记录
            items.add(item);
            // Checks up to the auxiliary lookup stop at the first failure and return a single
            // item, because the later checks need both rows.
            return items;
        }
        DynamicObject main = mains.get(0);
        // The id is recorded before the quantity and logistics checks, so mainIds keeps it even
        // when one of them fails.
        this.mainIds.add(main.getLong("id"));
        // 主单获取未核销数量
        BigDecimal mainUnVerifyQty = main.getBigDecimal("billentry.unverifyqty");
        // 主单未核销数量 为0
        if (mainUnVerifyQty.compareTo(BigDecimal.ZERO) == 0) {
            String item = ResManager.loadKDString("\u4e3b\u65b9\u5355\u636e\u672a\u6838\u9500\u6570\u91cf\u4e3a0\uff0c\u8bf7\u68c0\u67e5", "VerifyCheckPlugin_4", "fi-arapcommon", new Object[0]);
            items.add(item);
            return items;
        }
        // 主单为物流单据时不参与核销
        boolean isLogistics = main.getBoolean("billentry.logisticsbill");
        if (isLogistics) {
            String item = ResManager.loadKDString("\u4e3b\u65b9\u5355\u636e\u4e3a\u7269\u6d41\u5355\u636e\uff0c\u4e0d\u53c2\u4e0e\u6838\u9500", "VerifyCheckPlugin_5", "fi-arapcommon", new Object[0]);
            items.add(item);
            return items;
        }

        // 辅单单据必填校验
        String asstEntryField =  "ap_finapbill".equals(asstEntity) ? "detailentry.seq" : "entry.seq";
        QFilter asstFilter = new QFilter("billno", "=", asstBillNo)
                .and(new QFilter(asstEntryField, "=", asstRowNum));
        DynamicObjectCollection assts = getBills(asstEntity, asstFilter);
        if (assts.size() == 0) {// 辅单据不存在提示
            String item = ResManager.loadKDString("\u8f85\u65b9\u5355\u636e\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5", "VerifyCheckPlugin_6", "fi-arapcommon", new Object[0]);
            // 记录
            items.add(item);
            return items;
        }
        DynamicObject asst = assts.get(0);
        this.asstIds.add(asst.getLong("id"));
        // 往来户id（用的是往来户视图id，要转换为管理视图id）与管理视图id的映射关系
        Map<Long, Long> asstactIdToMasterIdMap = buildMapForAsstactIdToMasterId(asstEntity, main, asst);

        // 主辅方结算组织一致
        Long mainOrg = main.getLong("billentry.entrysettleorg");
        Long asstOrg = asst.getLong("org");
        // From here on, each check adds an item and carries on, so one click can report several
        // mismatches.
        if (!mainOrg.equals(asstOrg)) {
            String item = ResManager.loadKDString("\u4e3b\u8f85\u65b9\u7ed3\u7b97\u7ec4\u7ec7\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5", "VerifyCheckPlugin_7", "fi-arapcommon", new Object[0]);
            items.add(item);
        }
        // 主辅方往来户一致
        Long mainAsstId = main.getLong("asstact");
        // Equal ids pass at once; otherwise both ids are compared through their master ids. For
        // example, ids 101 and 202 that both map to 100 pass, while master ids 100 and 300 add an
        // item.
        Long asstAsstId = asst.getLong("asstact");
        // 往来户id（用的是往来户视图id，要转换为管理视图id）不一致时，需要比较往来户管理视图id是否相同，相同时也认为往来户一致
        if (!mainAsstId.equals(asstAsstId) && !asstactIdToMasterIdMap.get(mainAsstId).equals(asstactIdToMasterIdMap.get(asstAsstId))) {
            String item = ResManager.loadKDString("\u4e3b\u8f85\u65b9\u5f80\u6765\u6237\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5", "VerifyCheckPlugin_8", "fi-arapcommon", new Object[0]);
            items.add(item);
        }
        // 主方未核销数量与辅方数量符号一致
        BigDecimal asstQty = asst.getBigDecimal("quantity");
        // A main unverified quantity of 5 against an auxiliary quantity of -5 gives signums 1 and
        // -1 and adds an item. An auxiliary quantity of 0 also fails against a non-zero main
        // quantity.
        if (mainUnVerifyQty.signum() != asstQty.signum()) {
            String item = ResManager.loadKDString("\u4e3b\u8f85\u65b9\u5355\u636e\u6570\u91cf\u65b9\u5411\u76f8\u53cd\uff0c\u8bf7\u68c0\u67e5", "VerifyCheckPlugin_9", "fi-arapcommon", new Object[0]);
            items.add(item);
        }
        // 主辅方赠品一致
        boolean mainIspresent = main.getBoolean("ispresent");
        boolean asstIspresent = asst.getBoolean("ispresent");
        // ispresent is an alias set in getBills for each entity, so both flags are read under the
        // same name.
        if (mainIspresent != asstIspresent) {
            String item = ResManager.loadKDString("\u4e3b\u8f85\u65b9\u8d60\u54c1\u5c5e\u6027\u4e0d\u4e00\u81f4", "VerifyCheckPlugin_10", "fi-arapcommon", new Object[0]);
            items.add(item);
        }
        // 根据核销类型，核心单据号对应关系按核心单据，核销关系按botp
        if ("botp".equals(verifytype)) { //核销关系校验
            // Only one of the two relation checks runs, matching the choice verify() makes from
            // the same verifytype value.
            List<String> botpCheckItems = botpVerifyCheck(mainEntity, asstEntity, main, asst);
            items.addAll(botpCheckItems);
        } else {
            List<String> coreCheckItems = coreVerifyCheck(main, asst);
            items.addAll(coreCheckItems);
        }
        return items;
    }

    /**
     * 核心单据核销校验
     * @param main 主方单据
     * @param asst 辅方单据
     * @return 单据校验结果
     */
    private List<String> coreVerifyCheck(DynamicObject main, DynamicObject asst) {
        List<String> items = new ArrayList<>(16);
        long orgId = asst.getLong("org");
        String asstEntity = (String)getModel().getValue("asstbillentity");

        boolean coreBillVerifyparam;
        // The parameter comes from the auxiliary side: AP parameter ap_020 for ap_finapbill and AR
        // parameter ar_014 otherwise, both read for the auxiliary bill's org.
        if ("ap_finapbill".equals(asstEntity)) {
            coreBillVerifyparam = (boolean)SystemParameterHelper.getAPAppParameter(orgId, "ap_020");
        } else {
            coreBillVerifyparam = (boolean)SystemParameterHelper.getARAppParameter(orgId, "ar_014");
        }
        // 主方物料版本号
        Long mainVerison = main.getLong("version");
        // 辅方物料版本号
        Long asstVersion = asst.getLong("version");
        // 主方辅助属性
        String mainAuxpty = main.getString("auxpty");
        // 辅方辅助属性
        String asstAuxpty = asst.getString("auxpty");
        // 主方配置号
        Long mainConfiguredcode = main.getLong("configuredcode");
        // 辅方配置号
        Long asstConfiguredcode = asst.getLong("configuredcode");
        // 主方物料跟踪号
        Long mainTracknumber = main.getLong("tracknumber");
        // 辅方物料跟踪号
        Long asstTracknumber = asst.getLong("tracknumber");
        // 主方核心单据号
        String mainCoreBillNo = main.getString("corebillno");
        // 辅方核心单据号
        String asstCoreBillNo = asst.getString("corebillno");
        // 主方核心单据行号
        int mainCoreEntrySeq = main.getInt("corebillentryseq");
        // 辅方核心单据行号
        int asstCoreEntrySeq = asst.getInt("corebillentryseq");
        // 按核心单据参数未开启时检查不通过
        if (!coreBillVerifyparam) {
            // A disabled parameter adds an item but does not stop the remaining comparisons.
            items.add(ResManager.loadKDString("\u6309\u6838\u5fc3\u5355\u636e\u53f7\u6838\u9500\u53c2\u6570\u672a\u5f00\u542f", "VerifyCheckPlugin_11", "fi-arapcommon", new Object[0]));
        }
        // 主辅方核心单据号（或核心单据行号）不一致，检查不通过，主方核心单据号不能为空
        if (mainCoreBillNo == null || mainCoreEntrySeq == 0 ||
                !mainCoreBillNo.equals(asstCoreBillNo) || mainCoreEntrySeq != asstCoreEntrySeq) {
            // A main core bill number of null, or a core row seq of 0, fails even if the auxiliary
            // values are the same. For example, seq 0 on both sides still adds this item.
            items.add(ResManager.loadKDString("\u4e3b\u8f85\u65b9\u6838\u5fc3\u5355\u636e\u53f7\u6216\u6838\u5fc3\u5355\u636e\u884c\u53f7\u4e0d\u4e00\u81f4", "VerifyCheckPlugin_12", "fi-arapcommon", new Object[0]));
        }
        // 主方辅方物料版本号不一致
        if (!mainVerison.equals(asstVersion)) {
            items.add(ResManager.loadKDString("\u4e3b\u8f85\u65b9\u7269\u6599\u7248\u672c\u53f7\u4e0d\u4e00\u81f4", "VerifyCheckPlugin_13", "fi-arapcommon", new Object[0]));
        }
        // 主方辅方物料辅助属性不一致
        if (!mainAuxpty.equals(asstAuxpty)) {
            items.add(ResManager.loadKDString("\u4e3b\u8f85\u65b9\u7269\u6599\u8f85\u52a9\u5c5e\u6027\u4e0d\u4e00\u81f4", "VerifyCheckPlugin_14", "fi-arapcommon", new Object[0]));
        }
        // 主方辅方配置号不一致
        if (!mainConfiguredcode.equals(asstConfiguredcode)) {
            items.add(ResManager.loadKDString("\u4e3b\u8f85\u65b9\u914d\u7f6e\u53f7\u4e0d\u4e00\u81f4", "VerifyCheckPlugin_15", "fi-arapcommon", new Object[0]));
        }
        // 主方辅方跟踪号不一致
        if (!mainTracknumber.equals(asstTracknumber)) {
            items.add(ResManager.loadKDString("\u4e3b\u8f85\u65b9\u8ddf\u8e2a\u53f7\u4e0d\u4e00\u81f4", "VerifyCheckPlugin_16", "fi-arapcommon", new Object[0]));
        }

        // The checks above are independent, so the list can hold anywhere from none to six items.
        return items;
    }

    /**
     * 核销关系核销校验
     * @param mainEntity 主方实体
     * @param asstEntity 辅方实体
     * @param main 主方单据
     * @param asst 辅方单据
     * @return 单据校验结果
     */
    private List<String> botpVerifyCheck(String mainEntity, String asstEntity, DynamicObject main, DynamicObject asst) {
        List<String> items = new ArrayList<>(16);
        // 根据实体找到实体分录标识
        String entryType = "ap_finapbill".equals(asstEntity) ? "detailentry" : "entry";
        // The entry id column of the auxiliary row serves as the key for the lookup below.
        // BOTPHelper.loadSourceRowIdsMap receives the auxiliary bill id, that entry id and the
        // main entity, and the result map is read by the auxiliary entry id.
        String entryIDFields = "ap_finapbill".equals(asstEntity) ? "detailentry.id" : "entry.id";
        // 加载来源单据entryId
        Map<Long, Long> entryRowBotpMap = BOTPHelper.loadSourceRowIdsMap(asstEntity, entryType,
                new Long[] {Long.valueOf(asst.getLong("id"))}, new Long[] {Long.valueOf(asst.getLong(entryIDFields))}, mainEntity);
        // 辅方来源分录与主方分录不一致时检查不通过
        if (entryRowBotpMap.get(asst.getLong(entryIDFields)) == null ||
                !entryRowBotpMap.get(asst.getLong(entryIDFields)).equals(main.getLong("billentry.id"))
        ) {
            // A missing map entry, or a source entry that differs from the main billentry.id,
            // means the two rows are not linked by BOTP.
            String relationItem = ResManager.loadKDString("\u4e3b\u8f85\u65b9\u5206\u5f55\u6ca1\u6709\u5173\u8054\u5173\u7cfb\uff0c\u8bf7\u68c0\u67e5", "VerifyCheckPlugin_17", "fi-arapcommon", new Object[0]);
            items.add(relationItem);
            return items;
        }
        // An empty list means the auxiliary entry's source entry is the main entry itself.
        return items;
    }

    // 获取单据信息
    private DynamicObjectCollection getBills(String entity, QFilter filter) {
        // Each branch gives its own field paths the shared names quantity, version, auxpty,
        // configuredcode, tracknumber, corebillno, corebillentryseq, ispresent and asstact. That
        // lets check() and coreVerifyCheck() read both sides alike.
        if ("ap_finapbill".equals(entity)) {
            return QueryServiceHelper.query(entity, "id,asstact,org," +
                    "detailentry.id,detailentry.quantity quantity,"
                    + "detailentry.e_materialversion version,detailentry.e_assistantattr auxpty,detailentry.configuredcode configuredcode," +
                    "detailentry.tracknumber tracknumber," +
                    "detailentry.corebillno corebillno,detailentry.corebillentryseq corebillentryseq,detailentry.ispresent ispresent",
                    new QFilter[] {filter});
        } else if ("ar_revcfmbill".equals(entity)) {
            return QueryServiceHelper.query(entity, "id,asstact,org," +
                    "entry.id,entry.e_quantity quantity,"
                    + "entry.e_materialversion version,entry.e_assistantattr auxpty,entry.configuredcode configuredcode," +
                    "entry.tracknumber tracknumber," +
                    "entry.e_corebillno corebillno,entry.e_corebillentryseq corebillentryseq,entry.e_ispresent ispresent",
                    new QFilter[] {filter});
        } else if ("im_saloutbill".equals(entity)) {
            // Main-side queries leave unverifyqty, id, logisticsbill and entrysettleorg unaliased,
            // so callers read them by their billentry paths. im_saloutbill takes asstact from the
            // settle customer.
            return QueryServiceHelper.query(entity, "id," +
                    "billentry.mversion version,"
                    + "billentry.auxpty auxpty,billentry.configuredcode configuredcode," +
                    "billentry.tracknumber tracknumber," +
                    "billentry.unverifyqty,billentry.id," +
                    "billentry.mainbillnumber corebillno,billentry.mainbillentryseq corebillentryseq," +
                    "billentry.logisticsbill," +
                    "billentry.ispresent ispresent,billentry.settlecustomer asstact,billentry.entrysettleorg",
                    new QFilter[] {filter});
        }
        else {
            // Any other entity uses the billentry layout, with asstact taken from invoicesupplier.
            return QueryServiceHelper.query(entity, "id,"
                    + "billentry.mversion version,billentry.auxpty auxpty,billentry.configuredcode configuredcode," +
                    "billentry.tracknumber tracknumber," +
                    "billentry.unverifyqty,billentry.id," +
                    "billentry.mainbillnumber corebillno,billentry.mainbillentryseq corebillentryseq," +
                    "billentry.logisticsbill," +
                    "billentry.ispresent ispresent,billentry.invoicesupplier asstact,billentry.entrysettleorg",
                    new QFilter[] {filter});
        }
    }

    /**
     * 方法描述：往来户视图id与管理视图id对应关系
     * @param asstEntity 辅方实体标识
     * @param main 主方单据
     * @param asst 辅方单据
     * @return Map<Long, Long>
     */
    private static Map<Long, Long> buildMapForAsstactIdToMasterId(String asstEntity, DynamicObject main, DynamicObject asst) {
        Map<Long, Long> asstactIdToMasterIdMap = new HashMap<>(16);
        // 往来户id（用的是往来户视图id，要转换为管理视图id） 主方 辅方
        Set<Long> asstactIds = new HashSet<>(2);
        // Using a set means equal main and auxiliary ids give one lookup key rather than two.
        asstactIds.add(main.getLong("asstact"));
        asstactIds.add(asst.getLong("asstact"));
        // 辅助核算类型 供应商 客户
        String asstType = "ap_finapbill".equals(asstEntity) ? "bd_supplier" : "bd_customer";
        // 管理视图id
        String selectField = "id,masterid";
        // The base data entity follows the auxiliary side, bd_supplier for ap_finapbill and
        // bd_customer otherwise, so both asstact ids are looked up in that one entity.
        DynamicObjectCollection asstactCollection = QueryServiceHelper.query(asstType,
                selectField, new QFilter[] { new QFilter("id", "in", asstactIds) });

        // Only ids the query returns get an entry. For example, ids 101 and 202 with master ids
        // 100 and 100 give the map {101=100, 202=100}.
        asstactIdToMasterIdMap.putAll(asstactCollection.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("masterid"))));
        return asstactIdToMasterIdMap;
    }
}
