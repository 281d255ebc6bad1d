/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The application operation log: entries are kept in memory (in order; {@link #getLogs}) and
 * written to the log. An entry without user, org or time gets those of the current request.
 */
public class LogServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(LogServiceHelper.class);

    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        RequestContext ctx = RequestContext.get();
        if (info.getUserID() == 0L) {
            info.setUserID(ctx.getCurrUserId());
        }
        if (info.getOrgID() == 0L) {
            info.setOrgID(ctx.getOrgId());
        }
        if (info.getOpTime() == null) {
            info.setOpTime(new Date());
        }
        synchronized (LOGS) {
            LOGS.add(info);
        }
        LOGGER.info("app log: %s", info);
    }

    public static void addBatchLog(List<AppLogInfo> infos) {
        for (AppLogInfo info : infos) {
            addLog(info);
        }
    }

    /** The entries written so far, oldest first. */
    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }

    /** Forgets the entries (for tests and the runner). */
    public static void clear() {
        synchronized (LOGS) {
            LOGS.clear();
        }
    }
}
