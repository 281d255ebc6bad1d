/*
 * Starts a batch red/blue match write-off over the selected AR or AP business bills once the
 * operation's transaction ends. The first selected bill decides AR versus AP (from its entity
 * name) and amount versus quantity (from its payproperty's isbasedonamt flag). Together these
 * choose one of four fixed write-off types, which is loaded and mapped to its write-off scheme. A
 * condition map per write-off bill entry restricts matching to the selected ids, and everything is
 * dispatched to the mscommon WriteOffService. Failures are rethrown as KDBizException, and one
 * localized empty-record message is replaced by a completion notice.
 */
package kd.fi.arapcommon.service.verify;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.util.JsonUtils;

public class BusRedBlueMatchVerifyOp extends AbstractOperationServicePlugIn{
     private static final Log logger = LogFactory.getLog(BusRedBlueMatchVerifyOp.class);
     private static final Long WRITEOFFTYPE_AR_QTY_ID = 1403501182361552896L;
     private static final Long WRITEOFFTYPE_AR_AMT_ID = 1403592585204746240L;
     private static final Long WRITEOFFTYPE_AP_QTY_ID = 1399982985108795392L;
     private static final Long WRITEOFFTYPE_AP_AMT_ID = 1402878481745856512L;
     private static final Long WRITEOFFSHCEME_AR_QTY_ID = 1408849481142641664L;
     private static final Long WRITEOFFSHCEME_AR_AMT_ID = 1408852011759182848L;
     private static final Long WRITEOFFSHCEME_AP_QTY_ID = 1408683854788562944L;
     private static final Long WRITEOFFSHCEME_AP_AMT_ID = 1408848721025703936L;
     /**
      * Pairs each of the four write-off type ids with its scheme id. getSchemeParams looks up the
      * loaded type's id here, so an id outside these four yields a null sub_wf_scheme.
      */
     private static final Map<Long,Long> writeOffTypeToScheme;
     /**
      * Assigned in endOperationTransaction before getWriteOffType reads it; calling
      * getWriteOffType earlier would use the default false, which selects AP.
      */
     private boolean isAr;
     static {
          writeOffTypeToScheme = new HashMap<>(4);
          writeOffTypeToScheme.put(WRITEOFFTYPE_AR_QTY_ID,WRITEOFFSHCEME_AR_QTY_ID);
          writeOffTypeToScheme.put(WRITEOFFTYPE_AR_AMT_ID,WRITEOFFSHCEME_AR_AMT_ID);
          writeOffTypeToScheme.put(WRITEOFFTYPE_AP_QTY_ID,WRITEOFFSHCEME_AP_QTY_ID);
          writeOffTypeToScheme.put(WRITEOFFTYPE_AP_AMT_ID,WRITEOFFSHCEME_AP_AMT_ID);
     }

     @Override
     public void onPreparePropertys(PreparePropertysEventArgs e) {
          List<String> fieldKeys = e.getFieldKeys();
          // payproperty must be loaded with the entities because getWriteOffType reads its
          // isbasedonamt flag.
          fieldKeys.add("payproperty");
     }

     @Override
     public void endOperationTransaction(EndOperationTransactionArgs e) {
          DynamicObject[] dataEntities = e.getDataEntities();
          // Only the first entity is inspected, and the resulting type and scheme are applied to
          // the whole selection.
          isAr = isAr(dataEntities[0]);
          DynamicObject writeOffType = getWriteOffType(dataEntities[0]);
          String pageFilter = getPageFilter(dataEntities);
          Map<String,Object> schemeParams = getSchemeParams(writeOffType);
          Map<String, Map<String, String>> conditionFilter = getConditionFilters(writeOffType, pageFilter);
          try {
               invokeManualAutoWriteOff(writeOffType,schemeParams,conditionFilter);
          }catch (Throwable exception){
               // A KDException whose message equals the localized "核销记录为空。" text is turned into
               // the "匹配核销完成，未生成核销记录。" notice. Any other KDException keeps its message, and every
               // other Throwable is wrapped by the line after this block.
               if(exception instanceof KDException){
                    String message = ResManager.loadKDString("核销记录为空。", "BusRedBlueMatchVerifyOp_0", "fi-arapcommon",
                            new Object[0]);
                    if(message.equals(exception.getMessage())){
                         throw new KDBizException(ResManager.loadKDString("匹配核销完成，未生成核销记录。", "BusRedBlueMatchVerifyOp_1",
                                 "fi-arapcommon", new Object[0]));
                    }else{
                         throw new KDBizException(exception.getMessage());
                    }
               }
               throw new KDBizException(exception.getMessage());
          }
     }

     private void invokeManualAutoWriteOff(DynamicObject writeOffType, Map<String, Object> schemeParams,
                                           Map<String, Map<String, String>> conditionFilter) {
          // The operation's variables are forwarded. woffmode=batch is added only when that map
          // exists; otherwise an empty map is sent without it.
          Map<String, String> paramMap = getOption().getVariables();
          if(paramMap != null) {
               paramMap.put("woffmode", "batch");
          }else{
               paramMap = new HashMap<>(2);
          }
          // Arguments are passed positionally: type id, scheme params, the current date, condition
          // filters and variables.
          DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startAutoManualWriteOff",
                  new Object[]{writeOffType.getLong("id"), schemeParams, new Date(), conditionFilter, paramMap});
     }

     private String getPageFilter(DynamicObject[] dataEntities) {
          // The serialized filter "id in (selected ids)" becomes the pageFilter for every bill
          // entry, so matching considers only the selected bills.
          List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
          QFilter filter = new QFilter("id", "in", ids);
          return filter.toSerializedString();
     }

     private Map<String, Map<String, String>> getConditionFilters(DynamicObject writeOffType, String pageFilter) {
          // Keys are the write-off bill entry ids as strings, in entry order. Each value pairs the
          // shared pageFilter with that entry's filterconditiondesc_tag as wfTypeFilter, so two
          // entries give two keys with identical pageFilter values.
          Map<String, Map<String, String>> billConditionsMap = new LinkedHashMap<>(16);
          DynamicObjectCollection writeOffBillEntities = writeOffType.getDynamicObjectCollection("writeoffbillentry");
          for (int i = 0; i < writeOffBillEntities.size(); i++) {
               DynamicObject writeOffBillEntry = writeOffBillEntities.get(i);
               String billFilterStr = writeOffBillEntry.getString("filterconditiondesc_tag");
               Map<String, String> map = new HashMap<>(8);
               map.put("pageFilter", pageFilter);
               map.put("wfTypeFilter", billFilterStr);
               billConditionsMap.put(writeOffBillEntry.getString("id"), map);
          }
          logger.info("getConditionFilters:" +  JsonUtils.objToJson(billConditionsMap));
          return billConditionsMap;
     }

     private Map<String, Object> getSchemeParams(DynamicObject writeOffType) {
          Map<String,Object> map = new HashMap<>(16);
          map.put("sub_wf_scheme",writeOffTypeToScheme.get(writeOffType.getLong("id")));
          // Beyond the scheme id, seq is 0 and every sub_ matching option is switched off.
          map.put("seq",0);
          map.put("sub_unilateral",Boolean.FALSE);
          map.put("sub_rbpriority",Boolean.FALSE);
          map.put("sub_equalsfirst",Boolean.FALSE);
          map.put("sub_onlyequals",Boolean.FALSE);
          map.put("sub_whole",Boolean.FALSE);
          return map;
     }

     private DynamicObject getWriteOffType(DynamicObject dataEntity) {
          // isbasedonamt true selects the amount type and false the quantity type. For example, an
          // AR bill with an amount-based property loads WRITEOFFTYPE_AR_AMT_ID from
          // msmod_writeofftype.
          DynamicObject payProperty = dataEntity.getDynamicObject("payproperty");
          boolean isAmt = payProperty.getBoolean("isbasedonamt");
          return isAr ?
                  BusinessDataServiceHelper.loadSingle(isAmt ? WRITEOFFTYPE_AR_AMT_ID : WRITEOFFTYPE_AR_QTY_ID,
                          EntityMetadataCache.getDataEntityType("msmod_writeofftype")) :
                  BusinessDataServiceHelper.loadSingle(isAmt ? WRITEOFFTYPE_AP_AMT_ID : WRITEOFFTYPE_AP_QTY_ID,
                          EntityMetadataCache.getDataEntityType("msmod_writeofftype"));
     }

     private boolean isAr(DynamicObject dataEntity){
          String name = dataEntity.getDataEntityType().getName();
          // Any entity other than ap_busbill is treated as AR.
          return !"ap_busbill".equals(name);
     }

     private String getSuffix(int index){
          return "_"+(char)(97+index);
     }
}
