/*
 * A View that draws a stroked ring arc starting at the top and sweeping clockwise, sized by the
 * milliseconds within the current second. The constructor reads the colour and stroke width from
 * XML attributes into fields. setTimeMillis stores a time and asks for a redraw. onDraw then turns
 * that time into a sweep angle, fitting the ring to the view's width.
 */
package cn.sj.pluginmanager.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.sj.pluginmanager.R;

public class CircleProgressBar extends View {

    public int circleColor;
    public int circleWidth;
    public Paint paint;
    public long timeMillis;

    public CircleProgressBar(Context context) {
        // 带一个参数的构造只会在new的时候调用
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // 带两个参数的构造除了在new的时候会调用，XML布局中使用标签的时候也会调用
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 读取自定义属性
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, defStyleAttr, 0);
        int n = typedArray.getIndexCount();
        // Only attributes actually given are visited, so a missing colour or width leaves the
        // field at 0.
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.CircleProgressBar_circleColor) {
                circleColor = typedArray.getColor(attr, Color.GREEN);
            } else if (attr == R.styleable.CircleProgressBar_circleWith) {
                circleWidth = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, getResources().getDisplayMetrics()));
            }
        }
        // Recycling returns the TypedArray to the framework pool and must come after the last
        // read.
        typedArray.recycle();
        paint = new Paint();
    }

    /**
     * The ring fills once a second: the time given sets how far, and a redraw is scheduled.
     */
    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        // 强制进行绘制，会调用onDraw方法
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 自定义view宽度的一半，即圆心位置
        int center = getWidth() / 2;
        // The radius is pulled in by half the stroke so the stroke stays inside the view: width
        // 200 and stroke 20 give centre 100 and radius 90.
        int radius = center - circleWidth / 2;
        // 设置画笔宽度
        paint.setStrokeWidth(circleWidth);
        // 抗锯齿
        paint.setAntiAlias(true);
        // 空心
        paint.setStyle(Paint.Style.STROKE);
        // 圆弧所在的矩形区域
        RectF recF = new RectF(center - radius, center - radius, center + radius, center + radius);
        paint.setColor(circleColor);
        // For 1250 ms: 1250 % 1000 = 250, 250*360/1000 = 90 degrees, a quarter ring.
        int angle = (int) (timeMillis % 1000 * 360 / 1000);
        // 从顶部开始画圆弧
        canvas.drawArc(recF, -90, angle, false, paint);
    }
}
