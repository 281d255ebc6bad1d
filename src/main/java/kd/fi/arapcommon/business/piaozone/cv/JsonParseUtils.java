/*
 * Turns the invoice-detail JSON returned by the invoice cloud into InvoiceDetailRetrunVO and
 * InvoiceVO objects with fastjson. parseInvoiceVO calls parseInvoiceDetailReturnVO and takes the
 * data list from its result. parseInvoiceDetailReturnVO builds its own ParserConfig that registers
 * DateFormatDeserializer for Date fields. Any parse failure is logged together with the raw text
 * and rethrown as a KDBizException carrying a localized message.
 */
package kd.fi.arapcommon.business.piaozone.cv;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceDetailRetrunVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云返回信息解析帮助类
 */
public class JsonParseUtils {
	
	private static final Log log = LogFactory.getLog(JsonParseUtils.class);

	/**
	 * When the data list is null or empty, this returns Collections.emptyList() instead of null,
	 * so callers can loop over it without a null check. That list is immutable, so callers cannot
	 * add to it.
	 */
	public static List<InvoiceVO> parseInvoiceVO(String apiReturnJson) {
		List<InvoiceVO> invoice = parseInvoiceDetailReturnVO(apiReturnJson).getData();
		if (invoice != null && !invoice.isEmpty())
			return invoice;
		return Collections.emptyList();
	}
	
	public static InvoiceDetailRetrunVO parseInvoiceDetailReturnVO(String apiReturnJson) {
		InvoiceDetailRetrunVO invoiceDetailRetrunVO = null;
		try {
			// A new config on each call keeps the Date override inside this parse and leaves
			// fastjson's global config untouched.
			ParserConfig config = new ParserConfig() ;
			config.putDeserializer(Date.class,DateFormatDeserializer.getInstance());
			invoiceDetailRetrunVO = JSON.parseObject(apiReturnJson,InvoiceDetailRetrunVO.class,config,JSON.DEFAULT_PARSER_FEATURE, new Feature[0]);
			return invoiceDetailRetrunVO;
		} catch (Exception e) {
			// A blank input is logged as an empty string, so the log line still shows which
			// failure occurred.
			log.error("发票云返回的发票详情解析异常:"+ StringUtils.defaultIfBlank(apiReturnJson, ""));
			 log.error(e);
			 ErrorCode ec = new ErrorCode("parse_error",ResManager.loadKDString("发票云返回的“发票详情”解析异常，请联系管理员。","JsonParseUtils_0", "fi-arapcommon", new Object[0]));
			 throw new KDBizException(ec, new Object[0]);
		}
	}
}
