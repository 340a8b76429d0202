/*
 * Shows a title-less prompt with a message and two buttons, where the positive button opens
 * RechargeActivity. onCreate inflates the layout, wires both buttons through init, then copies the
 * stored message into the text view. Any click on either button ends by dismissing the dialog.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.activity.RechargeActivity;

public class RechargeDialog extends Dialog implements View.OnClickListener
{

	TextView message, positive, negative;
	String msg;

	public RechargeDialog(Context context, String msg)
	{
		super(context);
		// A null message falls back to a fixed default prompt; only this constructor sets msg, so
		// the other two constructors leave it null.
		if (msg == null)
		{
			this.msg = "你的积分已经花光光啦，快去充值吧。";
		}
		else
		{
			this.msg = msg;
		}

	}

	public RechargeDialog(Context context, int theme)
	{
		super(context, theme);
	}

	protected RechargeDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_me_message);
		// init must come after setContentView because findViewById searches the inflated layout,
		// and the message text can only be set once init has assigned the message field.
		init();
		message.setText(msg);
	}

	public void init()
	{
		message = (TextView) findViewById(R.id.message);
		positive = (TextView) findViewById(R.id.positive);
		positive.setOnClickListener(this);
		negative = (TextView) findViewById(R.id.negative);
		negative.setOnClickListener(this);

	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.positive:
			getContext().startActivity(new Intent(getContext(),RechargeActivity.class));
			break;

		}
		// Runs for both buttons, so the positive button launches the recharge screen and then
		// closes the dialog.
		dismiss();
	}

}
