/*
 * Entry points for company requests: each one that sends starts a background GET or POST to URL
 * and reports through the given HttpComplete, while getLicensedData and getHotData do nothing.
 */
package com.talsanor.app.android.cn.dskoubei.http;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 公司
 */

public class HttpClientCompany {
    public final static String URL = "";

    //认证
    public static void getLicensingData(Map<String, String> map, HttpComplete httpComplete) {

        ConnectionGetThread connectionGetThread = new ConnectionGetThread(URL, map, httpComplete, true);
        connectionGetThread.start();
    }

    public static void getLicensedData() {

    }

    public static void getHotData() {

    }

    public static void postHotData(List<NameValuePair> list, HttpComplete httpComplete) {
        // The caller's list is extended in place with the common fields.
        list.addAll(ConnectionHelper.getList());
        ConnectionPostThread connectionPostThread = new ConnectionPostThread(URL, list, true, httpComplete);
        connectionPostThread.start();
    }
}
