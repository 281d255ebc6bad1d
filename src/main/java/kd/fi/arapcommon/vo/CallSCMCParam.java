/*
 * Serializable parameter passed when calling supply-chain services: a settlement scheme, a main
 * flag and a Boolean map keyed by counterparty id. scheme starts null, isMain false and the map
 * empty, and no setter checks its input.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 调用供应链接口时，传递的调用参数
 */
public class CallSCMCParam implements Serializable {

	private static final long serialVersionUID = 9132908731102651554L;

	private SettleSchemeVO scheme;

	private boolean isMain = false;

	// 以往来单位id为键的标识映射
	private Map<Long, Boolean> assactInterMap = new HashMap<Long, Boolean>(64);

	public SettleSchemeVO getScheme() {
		return scheme;
	}

	public void setScheme(SettleSchemeVO scheme) {
		this.scheme = scheme;
	}

	/**
	 * Returns the live map, so callers can fill it in place.
	 */
	public Map<Long, Boolean> getAssactInterMap() {
		return assactInterMap;
	}

	public void setAssactInterMap(Map<Long, Boolean> assactInterMap) {
		this.assactInterMap = assactInterMap;
	}

	public boolean isMain() {
		return isMain;
	}

	public void setMain(boolean main) {
		isMain = main;
	}
}
