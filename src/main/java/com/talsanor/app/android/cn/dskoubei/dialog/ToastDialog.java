/*
 * Shows a short message in a non-dimmed dialog that closes itself about half a second after it is
 * created, like a toast. The text comes from the three-argument constructor or setMessage and is
 * copied into the layout only in onCreate. onCreate also posts a delayed message to the inner
 * handler, which dismisses the dialog if it is still showing. The window is shifted 160 dp from
 * its default position.
 */
package com.talsanor.app.android.cn.dskoubei.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talsanor.app.android.cn.dskoubei.R;

/**
 * 该类只能设置单个标题
 */
public class ToastDialog extends Dialog
{
	TextView textView;
	/**
	 * Ignores the message code: any message dismisses the dialog, and the isShowing check makes a
	 * late message harmless after a manual dismiss.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isShowing())
			{
				dismiss();
			}
		}
	};
	String message;

	public ToastDialog(Context context, int theme, String message)
	{
		super(context, theme);
		this.message = message;
	}

	public ToastDialog(Context context)
	{
		super(context);
	}

	protected ToastDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);

	}

	/**
	 * The text only appears if this is called before the first show, because onCreate is where the
	 * message is copied into the view.
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	@Override
	public void show()
	{
		// super.show is skipped entirely when the dialog has no window.
		Window dialogWindow = getWindow();
		if (dialogWindow != null)
		{
			super.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_toast_message);
		textView = (TextView) findViewById(R.id.dialog_toast);
		textView.setText(message);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		setCanceledOnTouchOutside(true);
		// Starts the 500 ms auto-close timer; the code 1 is not inspected by handleMessage.
		handler.sendEmptyMessageDelayed(1, 500);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);      

		// Moves the window 160 dp converted to pixels; at density 2.0 that is 320 px.
		lp.y = dip2px(getContext(), 160);

		dialogWindow.setAttributes(lp);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		handler = null;
	}

	
	/**
	 * 将dp转换为与之相等的px
	 * */
	public static int dip2px(Context context, float dpValue) {
		// Density is pixels per dp, and adding 0.5 before the int cast rounds to the nearest pixel
		// for positive values; 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
			}
}
