/*
 * Central HTTP layer: endpoint URLs, the four common fields (platform, system version, resolution,
 * app version) sent with every request, and blocking helpers that run one GET or form POST with
 * Apache HttpClient. httpGetClient and httpPostClient merge the common fields into the caller's
 * parameters, send the request, and return the UTF-8 body on status 200 or null otherwise;
 * protocol errors are rethrown, while I/O errors become null. Because they block, they are run
 * from ConnectionGetThread and ConnectionPostThread, which turn the outcome into HttpComplete
 * callbacks; startCompanyOperation is one such caller.
 */
package com.talsanor.app.android.cn.dskoubei.http;

import android.net.Uri;
import android.util.Log;

import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ConnectionHelper {

    /**
     * Each endpoint below is built as HOST plus a path, so changing HOST moves all of them
     * together.
     */
    public static final String HOST = "https://www.service.example";
    public static final String OLDHOST = "http://old-service.example";
    public static final String STARTAD = HOST + "/api/common/adv";
    public static final String SLIDINGAD = HOST + "/api/common/banners";
    public static final String INNERAD = HOST + "/api/common/inner";
    public static final String COMPANYSEARCH = HOST + "/api/search/company";
    public static final String POSTSEARCH = HOST + "/api/search/topic";
    public static final String ALBUMLIST = HOST + "/api/common/album";
    public static final String PASSWORD = HOST + "/api/user/reset_password";
    public static final String SENDCODE = HOST + "/api/common/sms_code";
    public static final String REGISTER = HOST + "/api/user/register";
    public static final String LOGIN = HOST + "/api/user/login";
    public static final String USERDETAIL = HOST + "/api/user/detail";
    public static final String UPDATA = HOST + "/api/user/update";
    public static final String SENDPOST = HOST + "/api/history/topic_list";
    public static final String REPLYPOST = HOST + "/api/history/reply_list";
    public static final String PRAISEPOST = HOST + "/api/history/agree_topic_list";
    public static final String STOREPOST = HOST + "/api/history/favorite_topic_list";
    public static final String STORECOMPANY = HOST + "/api/history/favorite_company_list";
    public static final String STOREEXECUTIVE = HOST + "/api/history/favorite_manager_list";
    public static final String PRAISECOMPANY = HOST + "/api/history/agree_company_list";
    public static final String STEPCOMPANY = HOST + "/api/history/disagree_company_list";
    public static final String COVERCOMPANY = HOST + "/api/history/protect_company_list";
    public static final String COMPANYLIST = HOST + "/api/company/company_list";
    public static final String COMPANYDETAIL = HOST + "/api/company/detail";
    public static final String EXECUTIVEDETAIL = HOST + "/api/manager/detail";
    public static final String COMMENTLIST = HOST + "/api/comment/comment_list";
    public static final String COMMENTDETAIL = HOST + "/api/comment/comment_detail";
    public static final String COMMENTSEND = HOST + "/api/comment/topic_save";
    public static final String COMMENTREPLYSEND = HOST + "/api/comment/reply_save";
    public static final String COMPANYPOSTLIST = HOST + "/api/comment/topic_list";
    public static final String POSTDETAIL = HOST + "/api/comment/topic_detail_app";
    public static final String USERARGEEMENT = HOST + "/h5/agreement";
    public static final String ABOUTUS = HOST + "/h5/about_us";
    public static final String EARNPOINT = HOST + "/h5/howto_score";
    public static final String STORE = HOST + "/api/common/test_favorite";
    public static final String COMPANYOPERATION = HOST + "/api/company/op";
    public static final String POSTOPERATION = HOST + "/api/comment/op";
    /**
     * Same URL as POSTOPERATION, so both names reach one endpoint.
     */
    public static final String COMMENTOP = HOST + "/api/comment/op";
    public static final String COMPANYFAVORITE = HOST + "/api/common/favorite";
    public static final String POINTRECORD = HOST + "/api/user/score_list";
    public static final String WITHDRAW = HOST + "/api/common/apply_exchange";
    public static final String INVITATION = HOST + "/api/common/my_invitation";
    public static final String SHAREOK = HOST + "/api/common/web_share";
    /**
     * These share pages end with a slash, so an ID can be appended as the last path segment.
     */
    public static final String EXECUTIVE = HOST + "/h5/share_manager/managerId/";
    public static final String COMPANY = HOST + "/h5/share_company/companyId/";
    public static final String POST = HOST + "/h5/share_topic/topicId/";
    public static final String TIEBA = HOST + "/h5/share_company_topics/companyId/";
    public static final String INVITAYION = HOST + "/h5/invite/userId/";
    public static final String SEARCHCHARGE = HOST + "/api/pingpp/query";

    public static final String USCORE = HOST + "/api/user/score";
    public static final String MIXPRAISE = HOST + "/api/history/mix_history";

    public static final String platform = "2"; //Android端
    /**
     * Not final, so getMap and getList copy whatever values these hold at the moment a request is
     * built.
     */
    public static String sysCode = "4.4.2";
    public static String resolution = "1920*1080";
    public static final String version = "1.0.0";


    //Get请求的公共参数
    public static Map<String, String> getMap() {
        // A new map on each call, so callers may add to it without touching shared state.
        Map<String, String> map = new HashMap<String, String>();
        map.put("platform", platform);
        map.put("systemVersion", sysCode);
        map.put("resolution", resolution);
        map.put("version", version);
        return map;
    }

    //post请求的公共参数
    public static List<NameValuePair> getList() {
        // The same four fields as getMap, as form pairs for POST bodies.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("platform", platform));
        list.add(new BasicNameValuePair("systemVersion", sysCode));
        list.add(new BasicNameValuePair("resolution", resolution));
        list.add(new BasicNameValuePair("version", version));
        return list;
    }

    public static String httpGetClient(String url, Map<String, String> map, boolean flag) throws ClientProtocolException {
        // Merges into the caller's map in place, overwriting any same-named keys, so the map must
        // be non-null and mutable.
        map.putAll(getMap());
        Set<String> set = map.keySet();
        Iterator<String> iterator = set.iterator();
        // The query is url, "?", then "&key=value" per entry in the map's iteration order; for
        // example {"id"="7"} yields something like "...?&id=7&platform=2&...". Only values are
        // encoded, keys are appended as they are.
        StringBuilder stringBuilder = new StringBuilder(url);
        stringBuilder.append("?");
        while (iterator.hasNext()) {
            String key = iterator.next();
            stringBuilder.append("&");
            stringBuilder.append(key);
            stringBuilder.append("=");
            stringBuilder.append(Uri.encode(map.get(key)));
        }
        String getString = null;
        BasicHttpParams params = new BasicHttpParams();
        // Only the connection phase is limited, to 10000 ms; a new client is created per call, so
        // nothing is reused between requests.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        //设置请求对象DefaultHttpClient的初始参数
        HttpClient client = new DefaultHttpClient(params);
        //执行请求的方式,使用get请求
        HttpGet httpGet = new HttpGet(stringBuilder.toString());
        try {
            HttpResponse httpResponse = client.execute(httpGet);
            // Any status other than 200 leaves getString null, which the GET thread reports as
            // clientFailed.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                getString = EntityUtils.toString(httpEntity, "utf-8");
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // A fresh exception is thrown without the original as its cause; the thread maps it to
            // clientError.
            throw new ClientProtocolException();
        } catch (IOException e) {
            // I/O failures, timeouts included, are swallowed here and yield a null result.
            e.printStackTrace();
        }
        return getString;
    }

    /**
     * post请求
     */
    public static String httpPostClient(String url, List<NameValuePair> list, boolean flag) throws ClientProtocolException {
        String postString = null;
        // Appends the common fields to the caller's list in place.
        list.addAll(getList());
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        //设置请求对象DefaultHttpClient的初始参数
        HttpClient client = new DefaultHttpClient(params);
        //执行请求的方式,使用post请求
        HttpPost httpPost = new HttpPost(url);
        //参数编码
        try {
            // Encodes all pairs as an application/x-www-form-urlencoded body in UTF-8.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "utf-8");
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails the request is still sent, with no body.
            e.printStackTrace();
        }
        try {
            HttpResponse response = client.execute(httpPost);
            // As with GET, only status 200 produces a result string.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity resEntity = response.getEntity();
                postString = EntityUtils.toString(resEntity, "utf-8");
            }

        } catch (ClientProtocolException e) {
            Log.i("HttpLog", "ClientProtocolException");
            e.printStackTrace();
            // Rethrown without the original cause, so the post thread reports clientError.
            throw new ClientProtocolException();
        } catch (IOException e) {
            Log.i("HttpLog", "IOException");
            // I/O failures return null, reported as clientFailed.
            e.printStackTrace();
        }
        return postString;
    }

    public static void startCompanyOperation(int type, String companyId, HttpComplete httpComplete) {
        // The token is read from KouBei.USERTOKEN when this method runs; the common fields are
        // added later inside httpPostClient.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("type", "" + type));
        list.add(new BasicNameValuePair("companyId", companyId));
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        // Returns at once; the outcome reaches httpComplete on the worker thread, and a null
        // httpComplete is accepted there.
        new ConnectionPostThread(COMPANYOPERATION, list, false, httpComplete).start();
    }
}
