/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.service.upgrade;

/**
 * An upgrade service of an app: run before and after the upgrade SQL of a version.
 */
public interface IUpgradeService {

    /** Runs before the SQL file; by default does nothing and succeeds. */
    default UpgradeResult beforeExecuteSqlWithResult(String fromVersion, String toVersion, String dbRouteKey,
            String sqlFilePath) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }

    /** Runs after the SQL file; by default does nothing and succeeds. */
    default UpgradeResult afterExecuteSqlWithResult(String fromVersion, String toVersion, String dbRouteKey,
            String sqlFilePath) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }
}
