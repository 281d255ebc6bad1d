/*
 * Base for import plugins that validate one imported bill, held as a map of field values, and
 * throw an Exception with a localized message at the first rule it breaks. beforeImportData stores
 * the row map; every check then reads it and writes defaults back into it, so it must run before
 * any check. Reference fields arrive as JSON objects carrying a "number". The checkExist and
 * checkExistOrg methods look that number up with BusinessDataServiceHelper and keep found rows in
 * cachedF7, so a found number is not queried again. The org checks resolve the org, load its
 * initialization through InitHelper and publish its standard currency into the row under
 * "basecurrency", along with its id and amount precision.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Subclasses call the check methods in their own order; the shared fields below carry results from
 * one check to the next, such as orgId feeding the org initialization lookups.
 */
public abstract class ArapAbstractImport implements IImportPlugin {

  /**
   * Field map of the bill being imported, set by beforeImportData; checks write default values
   * straight into it.
   */
  protected Map<String, Object> data = null;
  protected String importtype = null;
  /**
   * Two-level cache of looked-up rows: the outer key is an entity name for the two-argument
   * checkExist, and a field key for the three-argument checkExist and checkExistOrg; the inner key
   * is the number.
   */
  protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<>();

  /**
   * Id of the org most recently resolved; checkExistOrg overwrites it on every successful lookup,
   * whatever field key it is called for.
   */
  protected long orgId = 0;
  protected InitHelper init;
  /**
   * Set to the standard currency by checkOrgNew(String), then replaced whenever a "currency" field
   * resolves in the three-argument checkExist.
   */
  protected DynamicObject currency = null;
  /**
   * Only checkOrgNew(String) and cachedMainOrg assign this field; checkOrg and checkOrgNew() keep
   * the standard currency in a local variable of the same name.
   */
  protected DynamicObject baseCurrency = null;
  protected long baseCurrencyId = 0;
  /**
   * Stays 2 until an org check reads "amtprecision" from the standard currency.
   */
  protected int baseCurrencyPrecision = 2;// 本位币精度
  /**
   * Org id to initialization start date, filled by cachedMainOrg.
   */
  protected Map<Long, Date> cachedDate = new HashMap<>();

  /**
   * 抽象类默认不处理。
   */
  public void init(Map<String, Object> params) {}

  @Override
  public boolean beforeImportData(
      Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
    // The reference to the caller's map is kept, so defaults the checks put into data are visible
    // in the map the platform passed in.
    this.data = data;
    this.importtype = (String) option.get("importtype");

    return IImportPlugin.super.beforeImportData(data, option, importlogs);
  }

  /**
   * Resolves the payable org from the "org" field against bos_org, then requires an "ap_init"
   * setup that has a start date and has not finished initialization; on success it records the
   * base currency id and precision and adds "basecurrency" to the row.
   */
  protected void checkOrg() throws Exception {
    JSONObject value = (JSONObject) data.get("org");
    if (value == null) {
      throw new Exception(ResManager.loadKDString("请补充应付组织。", "ArapAbstractImport_0", "fi-arapcommon", new Object[0]));
    }
    String number = (String) value.get("number");
    if (!checkExist("bos_org", number)) {
      throw new Exception(ResManager.loadKDString("应付组织编码不存在。", "ArapAbstractImport_1", "fi-arapcommon", new Object[0]));
    } else {
      // checkExist returned true, so the cache under "bos_org" now holds a non-null row for this
      // number.
      orgId = cachedF7.get("bos_org").get(number).getLong("id");
    }

    init = new InitHelper(orgId, "ap_init");
    if (init != null && init.getStartDate() != null) {
      if (init.isFinishInit()) {
        throw new Exception(
            ResManager.loadKDString(
                "应付组织已经结束初始化，无法导入数据。", "ArapAbstractImport_3", "fi-arapcommon", new Object[0]));
      }
      DynamicObject baseCurrency = init.getStandardCurrency();
      baseCurrencyId = baseCurrency.getLong("id");
      baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
      JSONObject jsonBaseCurrency = new JSONObject();
      jsonBaseCurrency.put("number", baseCurrency.get("number"));
      data.put("basecurrency", jsonBaseCurrency);
    } else {
      throw new Exception(
          ResManager.loadKDString("应付组织尚未进行初始设置，无法导入数据。", "ArapAbstractImport_2", "fi-arapcommon", new Object[0]));
    }
  }

  /**
   * Same flow as checkOrg but it accepts an org whose initialization has already finished; only a
   * missing start date is rejected.
   */
  protected void checkOrgNew() throws Exception {
    JSONObject value = (JSONObject) data.get("org");
    if (value == null) {
      throw new Exception(ResManager.loadKDString("请补充应付组织。", "ArapAbstractImport_0", "fi-arapcommon", new Object[0]));
    }
    String number = (String) value.get("number");
    if (!checkExist("bos_org", number)) {
      throw new Exception(ResManager.loadKDString("应付组织编码不存在。", "ArapAbstractImport_1", "fi-arapcommon", new Object[0]));
    } else {
      orgId = cachedF7.get("bos_org").get(number).getLong("id");
    }

    init = new InitHelper(orgId, "ap_init");
    if (init != null && init.getStartDate() != null) {
      DynamicObject baseCurrency = init.getStandardCurrency();
      baseCurrencyId = baseCurrency.getLong("id");
      baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
      JSONObject jsonBaseCurrency = new JSONObject();
      jsonBaseCurrency.put("number", baseCurrency.get("number"));
      data.put("basecurrency", jsonBaseCurrency);
    } else {
      throw new Exception(
          ResManager.loadKDString("应付组织尚未进行初始设置，无法导入数据。", "ArapAbstractImport_2", "fi-arapcommon", new Object[0]));
    }
  }

  /**
   * Null gives zero; other non-BigDecimal values go through toString, so the Integer 12 becomes 12
   * and the string "1.50" keeps its scale of 2.
   */
  protected BigDecimal parseBigDecimal(Object value) {
    if (value == null) {
      return BigDecimal.ZERO;
    }
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    return new BigDecimal(value.toString());
  }

  protected boolean checkLength(String value, int length) {
    // True means too long: "abc" with length 2 gives true, with length 3 gives false.
    return value.length() > length;
  }

  /**
   * 判断实体entityName中编号number的数据是否存在，先查缓存，未命中时查库并缓存结果
   *
   * @param entityName 实体标识
   * @param number F7字段编号
   * @return 存在：true
   */
  protected boolean checkExist(String entityName, String number) {
    // containsKey is tested rather than a non-null value, so a number already found missing
    // answers false from the cache without another query.
    if (cachedF7.get(entityName) != null && cachedF7.get(entityName).containsKey(number)) {
      return cachedF7.get(entityName).get(number) != null;
    }
    QFilter[] filters = new QFilter[1];
    filters[0] = new QFilter("number", "=", number);
    DynamicObject obj =
        BusinessDataServiceHelper.loadSingle(
            entityName, "id,number,name", filters);

    boolean exist = (obj != null);
    Map<String, DynamicObject> entityCache = cachedF7.get(entityName);
    if (entityCache == null) {
      entityCache = new HashMap<>();
      cachedF7.put(entityName, entityCache);
    }
    // The row is cached even when null, so a missing number is remembered as missing: a second
    // call for the same missing "X" makes no query.
    entityCache.put(number, obj);

    return exist;
  }

  /**
   * Only presence is checked; an empty string or empty object passes.
   */
  protected void checkNull(String key, String title) throws Exception {
    Object value = data.get(key);
    if (value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    }
  }

  protected void checkDate(
      String key, String title, boolean required, Date min, Date max, Date defaultValue)
      throws Exception {
    String strValue = (String) data.get(key);
    // A fresh formatter per call, since SimpleDateFormat holds parse state.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    // The date must be text in yyyy-MM-dd form; an unparsable value throws, a missing one reaches
    // the required and default branches below.
    Date value = strValue == null ? null : df.parse(strValue);
    if (required && value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    }
    // The lower bound is inclusive: a value equal to min passes.
    if (min != null && value != null && value.compareTo(min) < 0) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "“%1$s”应晚于或等于当前日期“%2$s”。", "ArapAbstractImport_5", "fi-arapcommon", new Object[0]),
              title,
              df.format(min)));
    }
    // The upper bound is exclusive: a value equal to max throws, so the date must fall strictly
    // before it.
    if (max != null && value != null && value.compareTo(max) >= 0) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "“%1$s”需早于启用日期“%2$s”。", "ArapAbstractImport_6", "fi-arapcommon", new Object[0]),
              title,
              df.format(max)));
    }
    if (value == null && defaultValue != null) {
      // The default is stored as a Date object, not as yyyy-MM-dd text.
      data.put(key, defaultValue);
    }
  }

  protected void checkDateCompare(String key, String title) throws Exception {
    // Compares the fixed fields "duedate" and "bizdate"; title names the due-date field in the
    // message.
    String bizdateValue = (String) data.get("bizdate");
    String strValue = (String) data.get("duedate");
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    // With no due date nothing is checked; a due date on the same day as the bill date passes,
    // since only a result below zero throws.
    if (strValue != null) {
      Date duedate = df.parse(strValue);
      Date bizdate = df.parse(bizdateValue);
      if (bizdate != null && DateUtils.compareTo(duedate, bizdate) < 0) {
        throw new Exception(
            String.format(
                ResManager.loadKDString(
                    "“%1$s”不能小于单据日期“%2$s”。", "ArapAbstractImport_7", "fi-arapcommon", new Object[0]),
                title,
                df.format(bizdate)));
      }
    }
  }

  protected void checkEnum(
      String key, String title, boolean required, String[] enums, String defaultValue)
      throws Exception {
    String value = (String) data.get(key);
    if (required && value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    }
    if (value != null) {
      boolean hit = false;
      // Matching uses equals, so it is exact and case-sensitive: with enums {"A","B"} the value
      // "a" throws.
      for (int i = 0; i < enums.length; i++) {
        if (value.equals(enums[i])) {
          hit = true;
          break;
        }
      }
      if (!hit) {
        throw new Exception(
            String.format(
                ResManager.loadKDString(
                    "%1$s的输入值“%2$s”不存在。", "ArapAbstractImport_8", "fi-arapcommon", new Object[0]),
                title,
                value));
      }
    }
    // The default is written only after the match check, so it is never compared with enums.
    if (value == null && defaultValue != null) {
      data.put(key, defaultValue);
    }
  }

  /**
   * Checks presence and fills a default only; unlike the overload that takes an entity name, it
   * never looks the number up.
   */
  protected void checkF7(String key, String title, boolean required, String defaultValue)
      throws Exception {
    JSONObject value = (JSONObject) data.get(key);
    if (required && value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    }
    if (value == null && defaultValue != null) {
      value = new JSONObject();
      value.put("number", defaultValue);
      data.put(key, value);
    }
  }

  protected void checkText(
      String key, String title, boolean required, int length, String defaultValue)
      throws Exception {
    String value = (String) data.get(key);
    // A default satisfies the required rule, so required with a default never throws here.
    if (required && value == null && defaultValue == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    }
    // A filled default is not measured against length; only a supplied value is, so "ABCDE" fails
    // with length 4 and passes with length 5.
    if (value == null && defaultValue != null) {
      data.put(key, defaultValue);
    } else if (value != null && value.length() > length) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "%1$s大于最大长度%2$s。", "ArapAbstractImport_10", "fi-arapcommon", new Object[0]),
              title,
              length));
    }
  }

  /**
   * seq is zero-based; the message shows seq + 1, so the first row reads as row 1.
   */
  protected void checkEntryNull(String key, String title, JSONObject entry, int seq)
      throws Exception {
    Object value = entry.get(key);
    if (value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "分录第%1$s行：%2$s不能为空。", "ArapAbstractImport_11", "fi-arapcommon", new Object[0]),
              seq + 1,
              title));
    }
  }

  protected void checkEntryDate(
      String key,
      String title,
      JSONObject entry,
      int seq,
      boolean required,
      Date min,
      Date max,
      Date defaultValue)
      throws Exception {
    String strValue = (String) entry.get(key);
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    Date value = strValue == null ? null : df.parse(strValue);
    if (required && value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "分录第%1$s行：%2$s不能为空。", "ArapAbstractImport_11", "fi-arapcommon", new Object[0]),
              seq + 1,
              title));
    }
    if (min != null && value != null && value.compareTo(min) < 0) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "分录第%1$s行：%2$s不能小于日期%3$s。", "ArapAbstractImport_12", "fi-arapcommon", new Object[0]),
              seq + 1,
              title,
              df.format(min)));
    }
    // Unlike checkDate, this upper bound is inclusive: a value equal to max passes; only a later
    // one throws.
    if (max != null && value != null && value.compareTo(max) > 0) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "分录第%1$s行：%2$s不能大于日期%3$s。", "ArapAbstractImport_13", "fi-arapcommon", new Object[0]),
              seq + 1,
              title,
              df.format(max)));
    }
    if (value == null && defaultValue != null) {
      // As in checkDate, the default goes into the row as a Date object.
      entry.put(key, defaultValue);
    }
  }

  protected void checkEntryEnum(
      String key,
      String title,
      JSONObject entry,
      int seq,
      boolean required,
      String[] enums,
      String defaultValue)
      throws Exception {
    String value = (String) entry.get(key);
    if (required && value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "分录第%1$s行：%2$s不能为空。", "ArapAbstractImport_11", "fi-arapcommon", new Object[0]),
              seq + 1,
              title));
    }
    if (value != null) {
      boolean hit = false;
      // Exact, case-sensitive match against enums, as in checkEnum.
      for (int i = 0; i < enums.length; i++) {
        if (value.equals(enums[i])) {
          hit = true;
          break;
        }
      }
      if (!hit) {
        throw new Exception(
            String.format(
                ResManager.loadKDString(
                    "分录第%1$s行：%2$s输入值%3$s不存在。", "ArapAbstractImport_14", "fi-arapcommon", new Object[0]),
                seq + 1,
                title,
                value));
      }
    }
    if (value == null && defaultValue != null) {
      entry.put(key, defaultValue);
    }
  }

  /**
   * Presence and default only, with no lookup of the number; its message is the header one and
   * shows no row number.
   */
  protected void checkEntryF7(
      String key, String title, JSONObject entry, int seq, boolean required, String defaultValue)
      throws Exception {
    JSONObject value = (JSONObject) entry.get(key);
    if (required && value == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    }
    if (value == null && defaultValue != null) {
      value = new JSONObject();
      value.put("number", defaultValue);
      entry.put(key, value);
    }
  }

  /**
   * Same conversion as parseBigDecimal, reading from an entry row instead of the header map.
   */
  protected BigDecimal getEntryBigDecimal(JSONObject row, String key) {
    Object value = row.get(key);
    if (value == null) {
      return BigDecimal.ZERO;
    }
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    return new BigDecimal(value.toString());
  }

  /**
   * Same conversion as parseBigDecimal, reading a header field from data.
   */
  protected BigDecimal getBigDecimal(String key) {
    Object value = data.get(key);
    if (value == null) {
      return BigDecimal.ZERO;
    }
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    return new BigDecimal(value.toString());
  }

  protected void checkF7(
      String entityName, String key, String title, boolean required, String defaultValue)
      throws Exception {
    JSONObject value = (JSONObject) data.get(key);
    // A default fills an absent field without being looked up; only a value supplied in the row is
    // checked for existence.
    if (required && value == null && defaultValue == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    } else if (value == null && defaultValue != null) {
      value = new JSONObject();
      value.put("number", defaultValue);
      data.put(key, value);
    } else if (value != null) {
      String number = value.getString("number");
      if (!checkExist(entityName, number, key)) {
        throw new Exception(
            String.format(
                ResManager.loadKDString("编码“%s”不存在。", "ArapAbstractImport_15", "fi-arapcommon", new Object[0]),
                title));
      }
    }
  }

  /**
   * 按编号校验实体entityName中的数据是否存在，存在时缓存到字段key对应的缓存中
   *
   * @return 存在：true
   */
  protected boolean checkExist(String entityName, String number, String key) {
    // This cache is keyed by field key, not entity name, so two fields on the same entity keep
    // separate maps, apart from the two-argument checkExist cache.
    Map<String, DynamicObject> objMap = cachedF7.get(key);
    if (objMap == null) {
      // A new map enters cachedF7 only when a lookup succeeds.
      objMap = new HashMap<>();
    }
    if (objMap.get(number) != null) {
      if ("currency".equals(key)) {
        currency = objMap.get(number);
      }
      return objMap.get(number) != null;
    }
    DynamicObject obj = null;
    // Operators are matched on "operatornumber"; every other entity is matched on "number".
    if ("bd_operator".equals(entityName)) {
      QFilter[] filters = new QFilter[1];
      filters[0] = new QFilter("operatornumber", "=", number);
      obj =
          BusinessDataServiceHelper.loadSingle(
              entityName, "id,operatornumber,name", filters);
    } else {
      QFilter[] filters = new QFilter[1];
      filters[0] = new QFilter("number", "=", number);
      obj =
          BusinessDataServiceHelper.loadSingle(
              entityName, "id,number,name", filters);
    }
    if (obj == null) {
      // Misses are not cached here, so a missing number is queried again on each call.
      return false;
    }
    // Side effect: resolving the "currency" field, fresh or from the cache above, also replaces
    // the currency field, which checkOrgNew(String) set to the base currency.
    if ("currency".equals(key)) {
      currency = obj;
    }
    objMap.put(number, obj);
    cachedF7.put(key, objMap);
    return true;
  }

  /**
   * @param functional 组织职能字段，为空时不校验职能
   */
  protected String checkOrgF7(
      String functional, String key, String title, boolean required, String defaultValue)
      throws Exception {
    // Returns the number only when a supplied value passes; it returns null when the field is
    // absent or a default was filled, and the default is not looked up.
    JSONObject value = (JSONObject) data.get(key);
    if (required && value == null && defaultValue == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("请补充“%s”。", "ArapAbstractImport_4", "fi-arapcommon", new Object[0]),
              title));
    } else if (value == null && defaultValue != null) {
      value = new JSONObject();
      value.put("number", defaultValue);
      data.put(key, value);
    } else if (value != null) {
      String number = value.getString("number");
      // With key "org", checkExistOrg also loads the org's initialization through cachedMainOrg,
      // which can throw its own exception before this message is reached.
      if (!checkExistOrg(functional, number, key)) {
        throw new Exception(
            String.format(
                ResManager.loadKDString("编码“%s”不存在。", "ArapAbstractImport_15", "fi-arapcommon", new Object[0]),
                title));
      }
      return number;
    }
    return null;
  }

  /**
   * Resolves the settlement org under the field key "org", optionally requiring the functional
   * flag, then requires an "ar_init" setup with a start date and makes its standard currency both
   * currency and baseCurrency.
   */
  protected void checkOrgNew(String functional) throws Exception {
    JSONObject value = (JSONObject) data.get("org");
    if (value == null) {
      throw new Exception(
          ResManager.loadKDString(
              "请补充“结算组织”。", "ArapAbstractImport_17", "fi-arapcommon", new Object[0]));
    }
    String number = (String) value.get("number");
    if (!checkExistOrg(functional, number, "org")) {
      throw new Exception(
          ResManager.loadKDString(
              "“结算组织”编码不存在。", "ArapAbstractImport_18", "fi-arapcommon", new Object[0]));
    } else {
      // The cache under "org" is filled by checkExistOrg before it returns true, so this read
      // finds the row.
      orgId = cachedF7.get("org").get(number).getLong("id");
    }

    init = new InitHelper(orgId, "ar_init");
    if (init != null && init.getStartDate() != null) {
      DynamicObject baseCurrency = init.getStandardCurrency();
      this.currency = baseCurrency;
      this.baseCurrency = baseCurrency;
      baseCurrencyId = baseCurrency.getLong("id");
      baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
      JSONObject jsonBaseCurrency = new JSONObject();
      jsonBaseCurrency.put("number", baseCurrency.get("number"));
      data.put("basecurrency", jsonBaseCurrency);
    } else {
      throw new Exception(
          ResManager.loadKDString(
              "请先进行“应收组织”的初始设置，否则无法导入数据。", "ArapAbstractImport_19", "fi-arapcommon", new Object[0]));
    }
  }

  /**
   * Looks the org up in bos_org by number, loading the four flags fisaccounting, fisbankroll,
   * fissale and fissettlement so that functional can name one of them.
   */
  protected boolean checkExistOrg(String functional, String number, String key) throws Exception {
    Map<String, DynamicObject> objMap = cachedF7.get(key);
    if (objMap == null) {
      objMap = new HashMap<>();
    }
    // A cache hit still sets orgId and reloads the main org's initialization, so each call leaves
    // the fields pointing at this org.
    if (objMap.get(number) != null) {
      this.orgId = objMap.get(number).getLong("id");
      if ("org".equals(key)) {
        cachedMainOrg();
      }
      // An empty functional accepts any org; otherwise the flag decides, so an org lacking the
      // flag returns false and callers report it as not existing.
      return StringUtils.isEmpty(functional) ? true : objMap.get(number).getBoolean(functional);
    }
    QFilter[] filters = new QFilter[1];
    filters[0] = new QFilter("number", "=", number);
    DynamicObject obj =
        BusinessDataServiceHelper.loadSingle(
            "bos_org",
            "id,number,name,fisaccounting,fisbankroll,fissale,fissettlement",
            filters);
    if (obj == null) {
      return false;
    }

    this.orgId = obj.getLong("id");
    // For the main "org" field the initialization is loaded before the row is cached, so if
    // cachedMainOrg throws, the org is not cached.
    if ("org".equals(key)) {
      cachedMainOrg();
    }

    objMap.put(number, obj);
    cachedF7.put(key, objMap);
    // The functional flag is tested on a fresh lookup and on every cache hit alike.
    return StringUtils.isEmpty(functional) ? true : obj.getBoolean(functional);
  }

  /**
   * Requires orgId to be set; loads the "ar_init" initialization for it, records its start date in
   * cachedDate and publishes its standard currency as "basecurrency".
   */
  protected void cachedMainOrg() throws Exception {
    init = new InitHelper(this.orgId, "ar_init");
    if (ObjectUtils.isEmpty(init.getInitId())) {
      // The org is loaded only to name it in the message when no initialization record exists.
      DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(this.orgId, "bos_org");

      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "请维护组织“%1$s”的初始化设置。", "ArapAbstractImport_20", "fi-arapcommon", new Object[0]),
              org.getLocaleString("name").getLocaleValue()));
    }
    Date startDate = init.getStartDate();
    cachedDate.put(orgId, startDate);

    this.baseCurrency = init.getStandardCurrency();
    JSONObject jsonBaseCurrency = new JSONObject();
    jsonBaseCurrency.put("number", baseCurrency.get("number"));
    data.put("basecurrency", jsonBaseCurrency);
  }

  /**
   * @param entityName 实体标识
   */
  protected void checkEntryF7(
      String entityName,
      String key,
      String title,
      JSONObject row,
      int seq,
      boolean required,
      String defaultValue)
      throws Exception {
    // Like the header checkF7 with an entity name, but the message shows the row number seq + 1.
    JSONObject value = (JSONObject) row.get(key);
    if (required && value == null && defaultValue == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "分录第%1$s行：%2$s不能为空。", "ArapAbstractImport_11", "fi-arapcommon", new Object[0]),
              seq + 1,
              title));
    } else if (value == null && defaultValue != null) {
      value = new JSONObject();
      value.put("number", defaultValue);
      row.put(key, value);
    } else if (value != null) {
      String number = value.getString("number");
      // Shares the field-keyed cache with header lookups, so an entry field with the same key as a
      // header field reuses its found rows.
      if (!checkExist(entityName, number, key)) {
        throw new Exception(
            String.format(
                ResManager.loadKDString(
                    "分录第%1$s行：%2$s编码不存在。", "ArapAbstractImport_21", "fi-arapcommon", new Object[0]),
                seq + 1,
                title));
      }
    }
  }

  protected void checkEntryText(
      String key, String title, JSONObject row, int seq, boolean required, int length, String defaultValue)
      throws Exception {
    String value = (String) row.get(key);
    // A default satisfies the required rule; only a supplied value is held to length, so "ABCDE"
    // fails with length 4.
    if (required && value == null && defaultValue == null) {
      throw new Exception(
          String.format(
              ResManager.loadKDString("分录第%1$s行：%2$s不能为空。", "ArapAbstractImport_11", "fi-arapcommon", new Object[0]),
              seq + 1,
              title));
    } 
    if (value == null && defaultValue != null) {
      row.put(key, defaultValue);
    } else if (value != null && value.length() > length) {
      throw new Exception(
          String.format(
              ResManager.loadKDString(
                  "第%1$s行分录，%2$s大于最大长度%3$s。", "ArapAbstractImport_9", "fi-arapcommon", new Object[0]),
              seq + 1,
              title,
              length));
    }
  }
}
