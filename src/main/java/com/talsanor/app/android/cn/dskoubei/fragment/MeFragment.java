/*
 * Drives the signed-in user's "me" screen: it shows avatar, name and score from the "user"
 * SharedPreferences, switches the header between signed-in and signed-out layouts, and routes taps
 * to other activities. onCreateView calls initView, setView and setPersonView in that order.
 * onResume re-reads the login state, repaints, and calls getPoint, whose server callback reports
 * back through handler messages so the label, KouBei.USERSCORE and the prefs are updated in
 * handleMessage. isLogin is derived from whether a token is saved. exitLogin wipes the prefs
 * except username and password, resets the KouBei statics and redraws the header.
 */
package com.talsanor.app.android.cn.dskoubei.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.AboutActivity;
import com.talsanor.app.android.cn.dskoubei.activity.InvitationAwardActivity;
import com.talsanor.app.android.cn.dskoubei.activity.LoginActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MeAttentionActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MeDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MePostActivity;
import com.talsanor.app.android.cn.dskoubei.activity.MePraiseActivity;
import com.talsanor.app.android.cn.dskoubei.activity.PointDetailActivity;
import com.talsanor.app.android.cn.dskoubei.activity.RechargeActivity;
import com.talsanor.app.android.cn.dskoubei.activity.WebViewActivity;
import com.talsanor.app.android.cn.dskoubei.activity.WithdrawActivity;
import com.talsanor.app.android.cn.dskoubei.dialog.OutLoginDialog;
import com.talsanor.app.android.cn.dskoubei.dialog.PointDialog;
import com.talsanor.app.android.cn.dskoubei.http.ConnectionPostThread;
import com.talsanor.app.android.cn.dskoubei.http.HttpComplete;
import com.talsanor.app.android.cn.dskoubei.tool.KouBei;
import com.talsanor.app.android.cn.dskoubei.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener {
    LinearLayout me_praise, me_attention, me_post, me_about, point_detail, invitation_award;
    Button recharge, withdraw, earn_point;
    TextView username, login, unlogin, point;
    CircleImageView avatar;
    RelativeLayout relativeLayout;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    SharedPreferences sp;
    /**
     * Starts true but is overwritten by setLogin in initView before anything reads it, and again
     * on every onResume; setTitleView and the onClick gate both read it.
     */
    boolean isLogin = true;
    ImageView newImfor;
    /**
     * Last value parsed by getPoint; handler case 1 copies it into the label and prefs, and the
     * withdraw dialog passes it on, so it is 0 until a fetch succeeds.
     */
    int score;
    PointDialog pointDialog;

    final String gongLve = "https://www.app-host.example/h5/howto_score";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, null);
        // initView must run first: setView and setPersonView dereference the views, sp and
        // imageLoader it assigns, and it sets isLogin, which setTitleView reads.
        initView(view);
        setView();
        setPersonView();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        pointDialog = new PointDialog(getActivity(), R.style.add_dialog);
    }

    /**
     * Signed-in shows name, earn button, score and logout link and hides the login prompt;
     * signed-out does the reverse and also resets the avatar to the default, because the last
     * loaded image would otherwise stay on screen.
     */
    private void setTitleView() {
        if (isLogin) {
            username.setVisibility(View.VISIBLE);
            earn_point.setVisibility(View.VISIBLE);
            point.setVisibility(View.VISIBLE);
            unlogin.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
        } else {
            username.setVisibility(View.GONE);
            earn_point.setVisibility(View.GONE);
            point.setVisibility(View.GONE);
            unlogin.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            avatar.setImageResource(R.drawable.avatar_default);
        }
    }

    private void setView() {
        login.setOnClickListener(this);
        unlogin.setOnClickListener(this);
        avatar.setOnClickListener(this);
        recharge.setOnClickListener(this);
        withdraw.setOnClickListener(this);
        earn_point.setOnClickListener(this);
        me_praise.setOnClickListener(this);
        me_attention.setOnClickListener(this);
        me_post.setOnClickListener(this);
        me_about.setOnClickListener(this);
        point_detail.setOnClickListener(this);
        invitation_award.setOnClickListener(this);
        relativeLayout.setOnClickListener(this);
        setNewImfor();
        setTitleView();
    }

    /**
     * Only ever shows the dot; it is hidden again in onClick when the posts row is tapped and
     * KouBei.NEWIMFOR is cleared.
     */
    public void setNewImfor() {
        if (KouBei.NEWIMFOR) {
            newImfor.setVisibility(View.VISIBLE);
        }
    }

    private void setPersonView() {
        // A missing key reads as "", which showImageForEmptyUri turns into avatar_default; a
        // missing score shows "0" and a missing name shows the fallback text.
        imageLoader.displayImage(sp.getString("avatar", ""), avatar, options, null);
        username.setText(sp.getString("name", "获取失败"));
        point.setText(sp.getString("score", "0"));
    }

    private void getPoint() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("token", KouBei.USERTOKEN));
        // Posts the token to the score endpoint; the callback never touches views itself and only
        // sends messages to handler, whose handleMessage does the UI work.
        new ConnectionPostThread("https://www.app-host.example/api/user/score", list, false, new HttpComplete() {
            @Override
            public void clientOk(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Status 1 means success and sends message 1; any other status is forwarded
                    // with what set to that status and the server text in obj, but handler only
                    // acts on -1 and ignores the rest.
                    if (object.getInt("status") == 1) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        // Example: {"status":1,"data":{"score":120}} stores 120 here, and handler
                        // then writes "120" to the label, KouBei.USERSCORE and the "score" pref.
                        score = jsonObject.getInt("score");
                        handler.sendEmptyMessage(1);
                    } else {
                        Message message = new Message();
                        message.what = object.getInt("status");
                        message.obj = object.getString("message");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, so the label keeps the cached score from
                    // setPersonView.
                    e.printStackTrace();
                }
            }

            @Override
            public void clientFailed() {

            }

            @Override
            public void clientError() {

            }
        }).start();
    }


    private void initView(View view) {
        me_praise = (LinearLayout) view.findViewById(R.id.me_me_praise);
        me_attention = (LinearLayout) view.findViewById(R.id.me_me_attention);
        me_post = (LinearLayout) view.findViewById(R.id.me_me_post);
        me_about = (LinearLayout) view.findViewById(R.id.me_about_us);
        point_detail = (LinearLayout) view.findViewById(R.id.me_point_detail);
        invitation_award = (LinearLayout) view.findViewById(R.id.me_invitation_award);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.login_relative);

        recharge = (Button) view.findViewById(R.id.me_recharge);
        withdraw = (Button) view.findViewById(R.id.me_withdraw);
        earn_point = (Button) view.findViewById(R.id.me_earn_point_button);

        username = (TextView) view.findViewById(R.id.me_username);
        login = (TextView) view.findViewById(R.id.me_login);
        unlogin = (TextView) view.findViewById(R.id.me_out_login);
        point = (TextView) view.findViewById(R.id.me_point);

        avatar = (CircleImageView) view.findViewById(R.id.me_avatar);
        newImfor = (ImageView) view.findViewById(R.id.me_me_newImfor);
        // Stub, empty URI and failure all show avatar_default, and loaded avatars are cached in
        // memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .cacheInMemory(true)
                .cacheOnDisc(true).build();
        sp = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        // ImageLoader is a process-wide singleton and has to be initialised before displayImage is
        // called in setPersonView.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // Run here so that isLogin is already correct when setView calls setTitleView.
        setLogin();
    }

    private void setLogin() {
        // Signed in means a non-empty token; a missing key reads as "" and counts as signed out.
        isLogin = !sp.getString("token", "").equals("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-derives the state from prefs each time the screen comes back, so a login or logout
        // saved while another screen was in front is reflected here before the score refresh.
        setLogin();
        setPersonView();
        setTitleView();
        getPoint();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Class<?> cla = null;
        // When signed out, every view except the login text and the avatar just opens
        // LoginActivity; those two are let through because their cases handle the signed-out state
        // themselves.
        if (!isLogin && v.getId() != R.id.me_login && v.getId() != R.id.me_avatar) {
            intent.setClass(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            // These two extras go on every intent that reaches the switch, including intents that
            // are discarded later.
            intent.putExtra("userId", KouBei.USERID);
            intent.putExtra("title", 0);
            switch (v.getId()) {
                case R.id.me_login:
                    cla = LoginActivity.class;
                    break;
                case R.id.me_avatar:
                    if (isLogin) {
                        intent.putExtra("isLogin", true);
                        cla = MeDetailActivity.class;
                    } else {
                        cla = LoginActivity.class;
                    }
                    break;
                case R.id.login_relative:
                    intent.putExtra("isLogin", true);
                    cla = MeDetailActivity.class;
                    break;
                // Builds and starts its own intent and returns, skipping the cla dispatch at the
                // end.
                case R.id.me_earn_point_button:
                    intent.putExtra("function", "口碑币攻略");
                    intent.putExtra("url", gongLve);
                    intent.setClass(getActivity(), WebViewActivity.class);
                    startActivity(intent);
                    return;
                case R.id.me_recharge:
                    cla = RechargeActivity.class;
                    break;
                case R.id.me_withdraw:
                    // Only shows a confirmation, so cla stays null and nothing is launched by the
                    // dispatch; the positive button opens WithdrawActivity with the last fetched
                    // score.
                    OutLoginDialog dialog = new OutLoginDialog(getActivity(), "你确定要钱不要口碑币了吗？");
                    dialog.setpMsg("我要钱");
                    dialog.setnMsg("我要口碑币");
                    dialog.setOnMyClick(new OutLoginDialog.OnMyClick() {
                        @Override
                        public void positive() {
                            Intent withidraw = new Intent(getActivity(), WithdrawActivity.class);
                            withidraw.putExtra("score", score);
                            startActivity(withidraw);
                        }

                        @Override
                        public void negative() {

                        }
                    });
                    dialog.show();
                    break;
                case R.id.me_me_praise:
                    cla = MePraiseActivity.class;
                    break;
                case R.id.me_me_attention:
                    cla = MeAttentionActivity.class;
                    break;
                case R.id.me_me_post:
                    cla = MePostActivity.class;
                    // The first tap after new content hides the dot, clears the in-memory flag and
                    // writes false under "newImfor" in the user prefs; later taps skip this block.
                    if (KouBei.NEWIMFOR) {
                        newImfor.setVisibility(View.GONE);
                        KouBei.NEWIMFOR = false;
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE).edit();
                        editor.putBoolean("newImfor", KouBei.NEWIMFOR);
                        editor.commit();
                    }
                    break;
                case R.id.me_point_detail:
                    cla = PointDetailActivity.class;
                    break;
                case R.id.me_invitation_award:
                    // Launches through handler case 2 instead of starting directly, and returns so
                    // the dispatch below is skipped.
                    handler.sendEmptyMessage(2);
                    return;
                case R.id.me_about_us:
                    cla = AboutActivity.class;
                    break;
                case R.id.me_out_login:
                    // Like withdraw, this leaves cla null; the actual logout happens only in
                    // exitLogin when the positive button is pressed.
                    OutLoginDialog outLoginDialog = new OutLoginDialog(getActivity(), "退出后您需要再次登录才能查看口碑币等账户信息，是否退出？");
                    outLoginDialog.setOnMyClick(new OutLoginDialog.OnMyClick() {
                        @Override
                        public void positive() {
                            exitLogin();

                        }

                        @Override
                        public void negative() {

                        }
                    });
                    outLoginDialog.show();
                    break;
            }
            // cla is null for withdraw, logout and any unmatched id, so the intent is dropped
            // rather than started without a target.
            if (cla != null)
                intent.setClass(getActivity(), cla);
            else
                intent = null;
            if (intent != null)
                startActivity(intent);
        }
    }

    private void exitLogin() {
        // The two credentials are read before clear(); on commit the editor applies clear() before
        // the puts, so only username and password survive, while token, score, avatar, name and
        // newImfor are removed.
        SharedPreferences.Editor editor = sp.edit();
        // keep the saved credentials, drop everything else
        String name = sp.getString("username", "");
        String word = sp.getString("password", "");
        KouBei.USERID = "";
        KouBei.USERAVATAR = "";
        KouBei.USERSCORE = "0";
        KouBei.USERTOKEN = "";
        editor.clear();
        editor.putString("username", name);
        editor.putString("password", word);
        editor.commit();
        // Setting the flag directly lets the header switch to signed-out at once, without waiting
        // for the next onResume.
        isLogin = false;
        setTitleView();
        // The push alias is reset with an empty string only while attached, because the call needs
        // a Context.
        if (getActivity() != null)
            JPushInterface.setAliasAndTags(getActivity(), "", null, null);
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; every case is skipped once the fragment is detached, since each one needs
     * getActivity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() != null)
                switch (msg.what) {
                    case 1:
                        point.setText("" + score);
                        KouBei.USERSCORE = "" + score;
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE).edit();
                        editor.putString("score", "" + score);
                        editor.commit();
                        break;
                    case 2:
                        Intent intent = new Intent(getActivity(), InvitationAwardActivity.class);
                        startActivity(intent);
                        break;
                    // Status -1 from the score request is treated as an invalid session, and the
                    // user is logged out locally.
                    case -1:
                        isLogin = false;
                        setTitleView();
                        exitLogin();
                        break;
                    default:
                        break;
                }
        }

    };

}
