/*
 * Builds two TableValueSetter column layouts for a manual verification plugin: one with main_
 * names and one with asst_ names. Both hold the same 24 fields in the same order.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.datamodel.TableValueSetter;

public class ManualVerifyPluginHelper {
	/**
	 * Each call returns a new setter. Every field is added with an empty value array, so the
	 * setter starts with no values.
	 */
	public static TableValueSetter getMainBillSetter(){
		TableValueSetter vs = new TableValueSetter();
		// The id and entry id come first, ahead of the bill, currency, material and unit fields.
		vs.addField("main_id", new Object[0]);
		vs.addField("main_entryid", new Object[0]);

		vs.addField("main_billno", new Object[0]);
		vs.addField("main_corebillno", new Object[0]);
		vs.addField("main_bizdate", new Object[0]);
		vs.addField("main_currency", new Object[0]);
		vs.addField("main_quotation", new Object[0]);
		vs.addField("main_exchangerate", new Object[0]);
		vs.addField("main_basecurrency", new Object[0]);
		vs.addField("main_material", new Object[0]);
		vs.addField("main_materialversion", new Object[0]);
		vs.addField("main_modelnum", new Object[0]);
		vs.addField("main_assistantattr", new Object[0]);
		vs.addField("main_configuredcode", new Object[0]);
		vs.addField("main_tracknumber", new Object[0]);
		vs.addField("main_measureunit", new Object[0]);
		vs.addField("main_convertrate", new Object[0]);
		vs.addField("main_baseunit", new Object[0]);
		// Unit price is followed by the unverified, current-verify and current-verify base
		// quantities, and then the unverified and current-verify amounts.
		vs.addField("main_unitprice", new Object[0]);
		vs.addField("main_unverifyqty", new Object[0]);
		vs.addField("main_curverifyqty", new Object[0]);
		vs.addField("main_curverifybaseqty", new Object[0]);
		vs.addField("main_unverifyamt", new Object[0]);
		vs.addField("main_curverifyamt", new Object[0]);
		return vs;
	}

	/**
	 * Lists the same fields in the same order as getMainBillSetter, but under asst_ names. Keeping
	 * the two lists matched keeps the two layouts alike.
	 */
	public static TableValueSetter getAsstBillSetter(){
		TableValueSetter vs = new TableValueSetter();
		// As on the main side, the id and entry id lead the layout.
		vs.addField("asst_id", new Object[0]);
		vs.addField("asst_entryid", new Object[0]);

		vs.addField("asst_billno", new Object[0]);
		vs.addField("asst_corebillno", new Object[0]);
		vs.addField("asst_bizdate", new Object[0]);
		vs.addField("asst_currency", new Object[0]);
		vs.addField("asst_quotation", new Object[0]);
		vs.addField("asst_exchangerate", new Object[0]);
		vs.addField("asst_basecurrency", new Object[0]);
		vs.addField("asst_material", new Object[0]);
		vs.addField("asst_materialversion", new Object[0]);
		vs.addField("asst_modelnum", new Object[0]);
		vs.addField("asst_assistantattr", new Object[0]);
		vs.addField("asst_configuredcode", new Object[0]);
		vs.addField("asst_tracknumber", new Object[0]);
		vs.addField("asst_measureunit", new Object[0]);
		vs.addField("asst_convertrate", new Object[0]);
		vs.addField("asst_baseunit", new Object[0]);
		// The quantity and amount fields close the layout in the same order as the main_ ones.
		vs.addField("asst_unitprice", new Object[0]);
		vs.addField("asst_unverifyqty", new Object[0]);
		vs.addField("asst_curverifyqty", new Object[0]);
		vs.addField("asst_curverifybaseqty", new Object[0]);
		vs.addField("asst_unverifyamt", new Object[0]);
		vs.addField("asst_curverifyamt", new Object[0]);
		return vs;
	}
}
