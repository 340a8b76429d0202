/*
 * Lets the user enter a recharge count, shows its money value and starts a payment through a
 * chosen channel. Typing in the count field updates the money label with the count divided by 100.
 * Tapping a channel button reads that number back from the label and runs PaymentTask, which posts
 * it to the payment server off the main thread and disables the channel buttons. The returned
 * charge is passed to a payment activity started for a result. On an OK result, onActivityResult
 * re-enables the buttons and calls searchCharge with the saved orderNo, whose reply reaches the
 * handler as a toast.
 */
package com.talsanor.app.android.cn.dskoubei.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.dialog.LoadingDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.ToastDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends Activity implements TextWatcher, View.OnClickListener{

    EditText count;
    ImageView back;
    TextView username;
    TextView price;
    TextView money;
    LinearLayout weixin;
    LinearLayout alipay;
    LinearLayout yinlian;

    LoadingDialog loadingDialog;

    /**
     * Id of the charge from the last PaymentTask reply; searchCharge sends it to look up the
     * payment status, so it must be set before the payment activity returns.
     */
    String orderNo;

    private static String YOUR_URL = "https://www.appserver.example/api/pingpp/pay";
    /**
     * Endpoint that creates a charge; doInBackground posts the token, channel and amount here
     * through postJson.
     */
    public static final String URL = YOUR_URL;

    /**
     * Matched in onActivityResult to recognize the result of the payment activity started in
     * onPostExecute.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;

    /**
     * 请确保该渠道在您的 Ping++ 账户中已经开启
     */
    private static final String CHANNEL_WECHAT = "wx";
    /**
     * These codes and CHANNEL_WECHAT are sent as the channel parameter, and each channel button
     * maps to one of them.
     */
    private static final String CHANNEL_ALIPAY = "alipay";
    private static final String CHANNEL_UPMP = "upacp";

    MyApplication application;

    ArrayAdapter<String> arrayAdapter;
    String[] arr = new String[] {"1", "2", "5", "10", "20", "50", "100"};
    int index = 0;

    /**
     * Runs on the main thread. message.what is the server's status field from searchCharge, so 0
     * shows the server's message and 1 shows a result chosen by the paymentStatus in arg1; other
     * status values show nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:new ToastDialog(RechargeActivity.this, R.style.Translucent_NoTitle, (String)msg.obj).show();break;
                // paymentStatus 1 shows the success toast; any other value shows the not-yet-paid
                // toast.
                case 1:if (msg.arg1 == 1) new ToastDialog(RechargeActivity.this, R.style.Translucent_NoTitle, "支付成功").show();
                else new ToastDialog(RechargeActivity.this, R.style.Translucent_NoTitle, "还未支付成功或平台还未callback").show();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    private void initView() {
        count = (EditText)findViewById(R.id.recharge_count);
        back = (ImageView)findViewById(R.id.recharge_back);
        username = (TextView)findViewById(R.id.recharge_username);
        price = (TextView)findViewById(R.id.recharge_price);
        money = (TextView)findViewById(R.id.recharge_money);
        weixin = (LinearLayout)findViewById(R.id.recharge_weixin);
        alipay = (LinearLayout)findViewById(R.id.recharge_alipay);
        yinlian = (LinearLayout)findViewById(R.id.recharge_yinlian);
        arrayAdapter=new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,arr);
        loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle, false);
    }

    private void setView() {
        count.addTextChangedListener(this);
        count.setOnClickListener(this);
        back.setOnClickListener(this);
        username.setText(KouBei.USERNAME);
        // Initial label before any typing; only the number part is red, matching the format
        // afterTextChanged writes and onClick parses.
        SpannableString spanString = new SpannableString("1.0元");
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        spanString.setSpan(span, 0, "1.0".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        money.setText(spanString);
        weixin.setOnClickListener(this);
        alipay.setOnClickListener(this);
        yinlian.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTheme(R.style.Theme_Timetodo);//全透明状态栏主题
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_recharge);
        initView();
        application=(MyApplication)getApplication();
        application.init();
        application.addActivity(this);
        setView();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // For non-empty text, the count is parsed as a whole number and divided by the unit price
        // of 100. Typing 250 gives 250 / 100.0 = 2.5, shown as 2.5元 with 2.5 in red.
        if (editable != null && editable.length() != 0) {
            float danjia = 100.0F;
            int number = 0;
            try{
                number = Integer.parseInt(count.getText().toString());
            }catch(Exception e){
                // On a parse error, such as 1.5 or letters, a toast is shown and number stays 0,
                // so the label reads 0.0元.
                new ToastDialog(this, R.style.Translucent_NoTitle, "请输入合法字符，且不含小数（纯数字）").show();
            }
            // Float division gives text such as 0.01 for 1 or 1.0 for 100; this exact text is what
            // onClick later sends as the amount.
            String str = "" + (float)number / danjia;
            SpannableString spanString = new SpannableString(str+"元");
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            spanString.setSpan(span, 0, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            money.setText(spanString);
        }else{
            // Empty input shows 0元.
            SpannableString spanString = new SpannableString("0元");
            ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
            spanString.setSpan(span, 0, "0".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            money.setText(spanString);
        }
    }

    @Override
    public void onClick(View view) {
        // The amount comes from the money label rather than the input field, taking the text
        // before 元; for 2.5元 it is 2.5. This runs for every click, including the back arrow and
        // the count field.
        String moneyStr = money.getText().toString();
        if (moneyStr.equals("")) return;
        moneyStr = moneyStr.substring(0, moneyStr.indexOf("元"));
        switch(view.getId()) {
            case R.id.recharge_back:finish();break;
            case R.id.recharge_weixin:
                // Each tap creates a new task, since an AsyncTask instance can run only once.
                PaymentTask pt = new PaymentTask();
                pt.execute(new PaymentRequest(CHANNEL_WECHAT, moneyStr, KouBei.USERTOKEN));
                break;
            case R.id.recharge_alipay:
                pt = new PaymentTask();
                pt.execute(new PaymentRequest(CHANNEL_ALIPAY, moneyStr, KouBei.USERTOKEN));
                break;
            case R.id.recharge_yinlian:
                pt = new PaymentTask();
                pt.execute(new PaymentRequest(CHANNEL_UPMP, moneyStr, KouBei.USERTOKEN));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enables the channel buttons that onPreExecute detached; this happens for every
        // returning result, before the request code is checked.
        weixin.setOnClickListener(this);
        alipay.setOnClickListener(this);
        yinlian.setOnClickListener(this);
        // Only an OK result of the payment request leads to a status query; other results leave
        // the buttons enabled and query nothing.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg");
                // The outcome shown to the user comes from this server query, not from the
                // pay_result extra.
                searchCharge();
            }
        }
    }

    /**
     * Posts orderNo and the token on a separate thread. On success, the reply's status, message
     * and data.paymentStatus are packed into one Message for the handler.
     */
    public void searchCharge() {
        List<NameValuePair> request = new ArrayList<>();
        request.add(new BasicNameValuePair("orderNo", orderNo));
        request.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        ConnectionPostThread conn = new ConnectionPostThread("https://www.appserver.example/api/pingpp/query",
                request, false, new HttpComplete() {
            @Override
            public void clientOk(String data) {
                try {
                    JSONObject object = new JSONObject(data);
                    JSONObject obj = object.getJSONObject("data");
                    Message message = new Message();
                    message.what = object.getInt("status");
                    message.obj = object.get("message");
                    message.arg1 = obj.getInt("paymentStatus");
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors and failures send nothing to the handler, so no toast appears in those cases.
            @Override
            public void clientError() {

            }

            @Override
            public void clientFailed() {

            }
        });
        conn.start();
    }

    /**
     * Builds the dialog text from the title plus each non-null, non-empty line, one per line; for
     * example, a null msg1 gives the title followed by msg2.
     */
    public void showMsg(String title, String msg1, String msg2) {
        String str = title;
        if (null != msg1 && msg1.length() != 0) {
            str += "\n" + msg1;
        }
        if (null != msg2 && msg2.length() != 0) {
            str += "\n" + msg2;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.setTitle("提示");
        builder.setPositiveButton("OK", null );
        builder.create().show();
    }

    /**
     * Sends the parameters as a UTF-8 form body and returns the UTF-8 response body only for
     * status 200. Any other status, or an IOException during the call, returns null. The
     * connection timeout is 10 seconds.
     */
    private static String postJson(String url, List<NameValuePair> postParams)  throws IOException {
        String result = null;
        HttpClient httpClient;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

        httpClient = new DefaultHttpClient(httpParameters);

        HttpPost httpPost = new HttpPost(url);

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, "utf-8");
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(response.getEntity(), "utf-8");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // A protocol error is rethrown as a new ClientProtocolException, which doInBackground
            // catches, so it also ends as a null result.
            throw new ClientProtocolException();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return  result;
    }

    /**
     * Carries the channel code, amount string and token into PaymentTask.
     */
    class PaymentRequest {
        String channel;
        String amount;
        String token;

        public PaymentRequest(String channel, String amount, String token) {
            this.channel = channel;
            this.amount = amount;
            this.token = token;
        }
    }

    class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

        @Override
        protected void onPreExecute() {
            // The buttons are detached while the charge is requested so repeated taps can't start
            // another task; onPostExecute restores them on failure, and onActivityResult restores
            // them after the payment screen.
            loadingDialog.show();
            weixin.setOnClickListener(null);
            alipay.setOnClickListener(null);
            yinlian.setOnClickListener(null);
        }

        @Override
        protected String doInBackground(PaymentRequest... pr) {
            PaymentRequest paymentRequest = pr[0];
            String data = null;
            List<NameValuePair> request = new ArrayList<>();
            request.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
            request.add(new BasicNameValuePair("channel", paymentRequest.channel));
            // The amount is the money label text, for example 2.5 for a count of 250.
            request.add(new BasicNameValuePair("amount", "" + paymentRequest.amount));

            try {

                data = postJson(URL, request);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            // Null means the request failed or the server did not answer with 200, so the buttons
            // are restored and an error dialog appears.
            if (data == null) {
                // 请求失败时恢复支付按钮
                weixin.setOnClickListener(RechargeActivity.this);
                alipay.setOnClickListener(RechargeActivity.this);
                yinlian.setOnClickListener(RechargeActivity.this);
                showMsg("请求出错", "请检查URL", "URL无法获取charge");
            } else {
                try {
                    JSONObject json = new JSONObject(data);
                    // The response's data.charge object is passed on as a JSON string, and its id
                    // becomes orderNo for the later status query.
                    data = json.getJSONObject("data").getString("charge");
                    orderNo = json.getJSONObject("data").getJSONObject("charge").getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                String packageName = getPackageName();
                // The payment screen is the class wxapi.WXPayEntryActivity inside this app's own
                // package, started with the charge under the payment SDK's extra key; its result
                // arrives in onActivityResult with REQUEST_CODE_PAYMENT.
                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                intent.setComponent(componentName);
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
            }
        }
    }

}
