/*
 * Lazily created singleton holding the names of applications excluded from the IAST manager. The
 * names are fetched once from ManagerClient and normalized with
 * ProjectUtil.convertToAbbreviateRoot. addApplication can add more at runtime. Lookups are exact
 * string matches.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.dto.ExcludedProject;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.ProjectUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExcludedApplicationsManager {
    private final Set<String> excludedApplicationNames;
    private static ExcludedApplicationsManager sInstance;

    private ExcludedApplicationsManager(Set<String> excludedApplicationNames) {
        // Wraps the set in a synchronized view, so lookups and additions from different threads
        // are serialized.
        this.excludedApplicationNames = Collections.synchronizedSet(excludedApplicationNames);
    }

    public boolean isApplicationExcluded(String applicationName) {
        // Names added with addApplication are stored as given, without the abbreviation applied at
        // load.
        boolean isAppExcluded = excludedApplicationNames.contains(applicationName);
        if (isAppExcluded) {
            LoggerWrapper.info("Project {} is excluded from IAST Manager", applicationName);
        }
        return isAppExcluded;
    }

    public void addApplication(String applicationName) {
        excludedApplicationNames.add(applicationName);
        LoggerWrapper.debug("Added excluded project: " + applicationName);
    }

    /**
     * Synchronized, so only one instance is built. If the fetch fails, the instance holds whatever
     * names were collected before the failure, and the list is not fetched again.
     */
    public synchronized static ExcludedApplicationsManager getInstance() {
        if (sInstance == null) {
            Set<String> excludedApplicationNames = new HashSet<>();
            try {
                final ManagerClient managerClient = ManagerClient.getInstance();
                final List<ExcludedProject> excludedApplications = managerClient.getExcludedApps();
                for (ExcludedProject excludedApplication : excludedApplications) {
                    String applicationName = excludedApplication.getName();
                    applicationName = ProjectUtil.convertToAbbreviateRoot(applicationName);
                    excludedApplicationNames.add(applicationName);
                }
            } catch (Exception e) {
                // The caught exception is not passed to the logger.
                LoggerWrapper.error("Failed to obtain excluded applications from IAST manager");
            }
            sInstance = new ExcludedApplicationsManager(excludedApplicationNames);
        }
        return sInstance;
    }
}
