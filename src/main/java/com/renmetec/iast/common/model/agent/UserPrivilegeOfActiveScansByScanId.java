/*
 * Process-wide holder of scan-to-project ids plus the current OS user's name and whether that user
 * counts as an administrator. The single instance is created during class initialization, and its
 * constructor reads the user name before calling isAdmin, which needs it. Scans are tracked in a
 * concurrent map through add, lookup and remove calls.
 */
package com.renmetec.iast.common.model.agent;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserPrivilegeOfActiveScansByScanId {
    private static final String NTSYSTEM = "com.sun.security.auth.module.NTSystem";

    private static final UserPrivilegeOfActiveScansByScanId instance = new UserPrivilegeOfActiveScansByScanId();

    private static final Map<Long, Long> scansList = new ConcurrentHashMap<>();

    /**
     * Must keep no initializer: these are declared after instance, so a written default would run
     * after the constructor and overwrite what it stored.
     */
    private static boolean ifAdmin;
    private static String userName;

    private UserPrivilegeOfActiveScansByScanId(){
        userName = System.getProperty("user.name");
        ifAdmin = isAdmin();
    }

    public static UserPrivilegeOfActiveScansByScanId getInstance() {
        return instance;
    }

    public Long getProjectIdByScanId(long scanId){
        Long projectId = scansList.get(scanId);
        // Returns -1 when the scan is not tracked, never null.
        return projectId != null ? projectId : -1L;
    }

    public void removeScan(long scanId) {
        scansList.remove(scanId);
    }

    /**
     * Returns the project id previously stored for this scan, or null if there was none.
     */
    public Long addActiveScan(long scanId, long appId) {
        return scansList.put(scanId, appId);
    }

    private boolean isAdmin() {
        String os = System.getProperty("os.name");
        // Any failure, such as the Windows helper class being absent or a null os.name or
        // user.name, lands in the catch and yields false.
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (os.toLowerCase().contains("windows") && null != cl.loadClass(NTSYSTEM)) {
                Class ntClass = Class.forName(NTSYSTEM, true, cl);
                Method groupsMethod = ntClass.getDeclaredMethod("getGroupIDs");
                String[] groups = (String[]) (String []) groupsMethod.invoke(ntClass.newInstance());
                // S-1-5-32-544 is the SID of the local Administrators group
                for(String group : groups) {
                    if(group.equals("S-1-5-32-544"))
                        return true;
                }
            } else if (os.toLowerCase().contains("linux") &&
                    (userName.toLowerCase().contains("admin")      || userName.toLowerCase().contains("root")     ||
                     userName.toLowerCase().contains("baron")      || userName.toLowerCase().contains("avatar")   ||
                     userName.toLowerCase().contains("toor")       || userName.toLowerCase().contains("supervisor") ||
                     userName.toLowerCase().contains("superuser")) ) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public boolean getIsAdmin(){
        return ifAdmin;
    }

    public String getUserName() {
        return userName;
    }
}
