package hk.welrolor;

/**
 * Server addresses used by ApiTask.buildUrl and the web pages. The base address comes from the
 * Java system property "calberio.baseUrl" (it must end with "/"); without it the build's
 * hk.calberio.kdg.AppConfig.BASE_URL is used. The test and UAT environments read
 * "calberio.baseUrl.test" / "calberio.baseUrl.uat" first and fall back to the same setting.
 */
public class AppConfig {

    /** Environment 1 (test server). */
    public static boolean isAlternateEnvironment = false;
    /** Environment 2 (UAT server). */
    public static boolean isStagingEnvironment = false;

    public static String currentBaseUrl, currentMobileUrl, currentDailyApiUrl, heartbeatUrl;
    public static String couponsHubUrl, attendanceStudentDetailUrl, profileAccountUrl, appNestUrl, helpPageUrl, growingRemitUrl,
            systemUrl, systemEnUrl, conditionsUrl, gradeAnalysisUrl, gradeAnalysisStudentUrl, attendanceLeaveDetailUrl, growthLadderUrl,
            remitRecordUrl, stateUrl, stateEnUrl, profileInfoUrl, profileDetailUrl, shortLinkBaseUrl, couponRuleSetUrl, freightRulesUrl,
            lifeHistoryUrl, lifeHistoryDetailUrl, deleteApplicationUrl, jitsiUserManualUrl;

    static {
        setEnvironment(0);
    }

    /**
     * 0 unset and 3 normal use the normal server, 1 the test server, 2 the UAT server.
     */
    public static void setEnvironment(int env) {
        isAlternateEnvironment = env == 1;
        isStagingEnvironment = env == 2;
        String base = System.getProperty("calberio.baseUrl", hk.calberio.kdg.AppConfig.BASE_URL);
        if (env == 1 || env == 2) {
            base = System.getProperty(env == 1 ? "calberio.baseUrl.test" : "calberio.baseUrl.uat", base);
        }
        currentBaseUrl = base;
        currentMobileUrl = base + "api/";
        currentDailyApiUrl = base + "daily-api/api/";
        // The heartbeat has hosts of its own (ApiTask); only the setting points it at the base.
        heartbeatUrl = System.getProperty("calberio.baseUrl") != null ? base + "api/appHeartbeat" : null;
        String page = base + "h5/";
        couponsHubUrl = page + "coupons";
        attendanceStudentDetailUrl = page + "attendance/student";
        attendanceLeaveDetailUrl = page + "attendance/leave";
        profileAccountUrl = page + "profile/account";
        profileInfoUrl = page + "profile/info";
        profileDetailUrl = page + "profile/detail";
        appNestUrl = page + "nest/";
        helpPageUrl = page + "help";
        growingRemitUrl = page + "remit";
        remitRecordUrl = page + "remit/record";
        systemUrl = page + "system";
        systemEnUrl = page + "system_en";
        stateUrl = page + "statement";
        stateEnUrl = page + "statement_en";
        conditionsUrl = page + "conditions";
        gradeAnalysisUrl = page + "grade/analysis";
        gradeAnalysisStudentUrl = page + "grade/analysis/student";
        growthLadderUrl = page + "growth/ladder";
        lifeHistoryUrl = page + "life/history";
        lifeHistoryDetailUrl = page + "life/history/detail";
        couponRuleSetUrl = page + "coupon/rules";
        freightRulesUrl = page + "freight/rules";
        deleteApplicationUrl = page + "asset/delete";
        jitsiUserManualUrl = page + "jitsi/manual";
        shortLinkBaseUrl = base + "s/";
    }
}
