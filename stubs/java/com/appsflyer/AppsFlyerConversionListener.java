// Stand-in for com.appsflyer.AppsFlyerConversionListener (AppsFlyer attribution callbacks). The
// AppsFlyerLib stand-in never calls it on its own.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
