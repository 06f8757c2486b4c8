package com.pelravo.js_view_app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.util.BiLog;

/**
 * Confirm dialog for adding or removing a favourite: a title, a content text and two buttons
 * (btn_left, btn_right) that share one click listener. Showing it logs a page view of the
 * "popup" page with the referrer; getShowTime() is when it was shown, for the dwell time the
 * listeners log.
 */
public class FavouriteDialog extends Dialog {
    private TextView mTitleView;
    private TextView mContentView;
    private Button mLeftBtn;
    private Button mRightBtn;
    private String mTitle;
    private String mReferrer;
    private long mShowTime;

    public FavouriteDialog(Context context) {
        super(context, R.style.PopUpDialogTheme);
        setContentView(R.layout.jsv_dialog_favourite);
        mTitleView = findViewById(R.id.dialog_title);
        mContentView = findViewById(R.id.dialog_content);
        mLeftBtn = findViewById(R.id.btn_left);
        mRightBtn = findViewById(R.id.btn_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys start on the left button.
        mLeftBtn.requestFocus();
    }

    /**
     * Kept for the page-view log in show().
     */
    public void setTitle(String title) {
        mTitle = title;
        mTitleView.setText(title);
    }

    public void setContent(String content) {
        mContentView.setText(content);
    }

    public void setContentGravity(int gravity) {
        mContentView.setGravity(gravity);
    }

    public void setReferrer(String referrer) {
        mReferrer = referrer;
    }

    public void setLeftBtn(String text) {
        mLeftBtn.setText(text);
    }

    public void setRightBtn(String text) {
        mRightBtn.setText(text);
    }

    /**
     * One listener for both buttons; it must tell them apart by the view it is given.
     */
    public void setOnBtnClickListener(View.OnClickListener listener) {
        mLeftBtn.setOnClickListener(listener);
        mRightBtn.setOnClickListener(listener);
    }

    public long getShowTime() {
        return mShowTime;
    }

    @Override
    public void show() {
        super.show();
        // Wall-clock ms taken after super.show(); title and referrer must be set before show() to
        // reach the log.
        mShowTime = System.currentTimeMillis();
        BiLog.pageView(getContext(), "popup", mTitle, mReferrer);
    }
}
