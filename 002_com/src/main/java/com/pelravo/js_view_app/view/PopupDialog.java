package com.pelravo.js_view_app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelravo.js_view_app.R;

/**
 * The host's two-button popup (layout jsv_dialog_popup): a title, a text, and the left and right
 * buttons (ids btn_left and btn_right), both reported to one click listener.
 */
public class PopupDialog extends Dialog {
    public final TextView mTitle;
    public final TextView mContent;
    public final Button mLeftBtn;
    public final Button mRightBtn;

    public PopupDialog(Context context) {
        super(context, R.style.PopUpDialogTheme);
        setContentView(R.layout.jsv_dialog_popup);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mContent = (TextView) findViewById(R.id.dialog_content);
        mLeftBtn = (Button) findViewById(R.id.btn_left);
        mRightBtn = (Button) findViewById(R.id.btn_right);
    }

    @Override
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setContent(int resId) {
        mContent.setText(resId);
    }

    public void setLeftBtn(int resId) {
        mLeftBtn.setText(resId);
    }

    public void setRightBtn(int resId) {
        mRightBtn.setText(resId);
    }

    public void setOnBtnClickListener(View.OnClickListener listener) {
        mLeftBtn.setOnClickListener(listener);
        mRightBtn.setOnClickListener(listener);
    }

    @Override
    public void show() {
        super.show();
        // Focus goes to the left button on every show, after super.show() has created the window.
        mLeftBtn.requestFocus();
    }
}
