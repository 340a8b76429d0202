/*
 * Sends real requests through the app's POST thread and GET helper, then checks the JSON envelopes
 * that come back. Before each test, BackendSupport resets the backend and logs in. post() starts a
 * ConnectionPostThread, waits with BackendSupport.settle(), then parses whatever clientOk stored.
 * One test also reads the backend's store to see that a praise was kept.
 */
package com.talsanor.app.android.cn.dskoubei.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talsanor.app.android.cn.dskoubei.BackendSupport;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ConnectionPostThreadTest {

    /**
     * Only clientOk fills this. JUnit makes a new instance for each test, so it starts null every
     * time.
     */
    String result;

    @Before
    public void setUp() {
        BackendSupport.reset();
        BackendSupport.login("koubei");
    }

    /**
     * The failure and error callbacks do nothing, so any failed request ends at the assertNotNull,
     * with the URL in its message.
     */
    private JSONObject post(String url, List<NameValuePair> list) throws Exception {
        new ConnectionPostThread(url, list, false, new HttpComplete() {
            public void clientOk(String r) {
                result = r;
            }

            public void clientFailed() {
            }

            public void clientError() {
            }
        }).start();
        BackendSupport.settle();
        assertNotNull("no answer from " + url, result);
        return new JSONObject(result);
    }

    @Test
    public void httpPostAnswersTheUsersScore() throws Exception {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        // MeFragment's URL
        JSONObject answer = post("http://www.app-host.example/api/user/score", list);
        assertEquals(1, answer.getInt("status"));
        assertEquals(500, answer.getJSONObject("data").getInt("score"));
    }

    @Test
    public void httpsPostPraisesATopicAsTheUser() throws Exception {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("commentId", "102"));
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        list.add(new BasicNameValuePair("type", "0"));
        // MePraiseMixAdapter's URL
        JSONObject answer = post("https://www.reviews.example/api/comment/op", list);
        assertEquals(1, answer.getInt("status"));
        assertEquals("点赞成功", answer.getString("message"));
        // This reads the backend's store rather than the reply, so it proves the praise was saved;
        // the op adds one to the stored count.
        assertEquals(31, Backend.find("comments", "commentId", "102").getIntValue("countAgree"));
    }

    @Test
    public void httpGetSendsAKeywordWithASpaceAndChineseWhole() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        // The trailing space has to reach the server intact; there the keyword is trimmed and
        // matched as a substring of company names.
        map.put("keyword", "美佳 ");
        JSONObject answer = new JSONObject(ConnectionHelper.httpGetClient("https://www.app-portal.example/api/search/company", map, true));
        assertEquals(1, answer.getInt("status"));
        JSONArray companies = answer.getJSONObject("data").getJSONArray("companyList");
        assertEquals(1, companies.length());
        assertEquals("美佳生物科技有限公司", companies.getJSONObject(0).getString("name"));
    }
}
