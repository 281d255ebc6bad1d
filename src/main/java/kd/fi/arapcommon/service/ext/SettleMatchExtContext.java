/*
 * Keeps one ISettleMatchExt plugin proxy per thread, so settle-match code can read it without
 * passing it along. remove clears it, so a pooled thread does not carry it into later work.
 */
package kd.fi.arapcommon.service.ext;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.ap.extpoint.settle.ISettleMatchExt;

/**
 * @Description 外部上下文信息
 */
public class SettleMatchExtContext {
	
	private static final ThreadLocal<PluginProxy<ISettleMatchExt>> extContext = new ThreadLocal<>();
	
	public static PluginProxy<ISettleMatchExt> getSettleMatchExt(){
		return extContext.get();
	}

	public static void setSettleMatchExt(PluginProxy<ISettleMatchExt> ext){
		extContext.set(ext);
	}
	
	public static void remove(){
		extContext.remove();
	}
	
}
