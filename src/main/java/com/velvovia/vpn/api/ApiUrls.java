/*
 * Maps each Endpoint value to the URL that service calls post to, appending a fixed path to the
 * configured server base for the server-side endpoints.
 */
package com.velvovia.vpn.api;

import co.mellevel.lib.utils.ApiConfig;

public class ApiUrls {
    public static String endpointUrl(Endpoint which) {
        String endpoint;
        switch (which) {
            case BUY:
                endpoint = ApiConfig.getServerUrl() + "/service/buy/";
                break;
            case BONUS:
                endpoint = ApiConfig.getServerUrl() + "/service/bonus/";
                break;
            case APP_LIST:
                endpoint = ApiConfig.getServerUrl() + "/query/support_apps/";
                break;
            case VPN_AD:
                // The ad list comes from a fixed absolute URL, so it does not follow a changed
                // server base.
                endpoint = "https://promo.example/get_list";
                break;
            default:
                endpoint = ApiConfig.getServerUrl();
                break;
        }
        return endpoint;
    }

    public enum Endpoint {
        BUY,
        BONUS,
        APP_LIST,
        VPN_AD,
    }
}
