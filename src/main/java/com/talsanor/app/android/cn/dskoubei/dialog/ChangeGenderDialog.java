/*
 * Lets the user pick a gender from two text options and sends the choice to the server. onCreate
 * inflates the layout, binds both options to onClick and opens the "user" preferences. onClick
 * maps the tapped option to a code, starts a ConnectionPostThread with that code and the stored
 * token, hands it the HttpComplete callback, then closes itself and shows the loading dialog. Only
 * the three-argument constructor sets the loading dialog and the callback.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <pre>
 *     desc   : 编辑性别Dialog
 * </pre>
 */
public class ChangeGenderDialog extends Dialog implements View.OnClickListener {

    /**
     * Optional progress dialog shown once the request has started; when null, nothing extra is
     * shown.
     */
    LoadingDialog loadingDialog;
    TextView man;
    TextView woman;
    SharedPreferences sp;
    HttpComplete httpComplete;
    /**
     * Stores the progress dialog and the callback that onClick passes to the request thread.
     */
    public ChangeGenderDialog(Context context,LoadingDialog loadingDialog,HttpComplete httpComplete) {
        //调用父类非默认构造函数
        super(context);
        this.httpComplete=httpComplete;
        this.loadingDialog=loadingDialog;
    }

    public ChangeGenderDialog(Context context) {
        super(context);
    }

    public ChangeGenderDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ChangeGenderDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_me_gender);
        man = (TextView) findViewById(R.id.man);
        woman = (TextView) findViewById(R.id.woman);
        // Private "user" preferences file; onClick reads the login token from it.
        sp = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        man.setOnClickListener(this);
        woman.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        String sex = null;
        switch (v.getId()) {
            case R.id.man:
                // The man option sends "1" and the woman option sends "0".
                sex="1";
                break;
            case R.id.woman:
                sex="0";
                break;
        }
        List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sex",sex));
        // If no token is stored, an empty string is sent in its place.
        params.add(new BasicNameValuePair("token", sp.getString("token", "")));
        new ConnectionPostThread("https://www.appserver.example/api/user/update", params, true, httpComplete).start();
        // This dialog closes before the loading dialog appears. The isShowing check keeps an
        // already visible loading dialog from being shown a second time.
        dismiss();
        if (loadingDialog!=null&&!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }
}
