/*
 * A square joystick control: a wheel image is dragged over a backdrop image, and the drag is
 * reported as one of eight directions. onTouchEvent decides on press whether the wheel is held,
 * then passes each move to moveSteeringWheel. That method keeps the wheel's center within
 * neiCircleW of the backdrop center and picks a quadrant, and changeViewByRadius swaps the
 * backdrop image and calls OnDirectionLsn. Release restores the idle image, puts the wheel back at
 * the home spot recorded in onLayout and calls onRelease. The geometry fields are filled by a
 * one-shot global layout listener, so they stay zero until the first layout pass.
 */
package com.hikvision.logisticscloud.video.ptzview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.util.LogUtils;

public class PTZView extends RelativeLayout {

    Context context;
    RelativeLayout parentView;
    //背景视图
    ImageView backgroundIv;
    //方向盘
    ImageView touchIv;
    /**方向盘宽度*/
    int touchIvWidth = 0;
    //方向背景图
    private int[] backImg = new int[]{R.mipmap.yuntaibg_no, R.mipmap.yuntaibg_up, R.mipmap.yuntaibg_down, R.mipmap.yuntaibg_left, R.mipmap.yuntaibg_right,
            R.mipmap.yuntaibg_leftup, R.mipmap.yuntaibg_leftdown, R.mipmap.yuntaibg_rightup, R.mipmap.yuntaibg_rightdown};
    //背景中心点坐标
    int p_c_x, p_c_y;
    //点击 方向盘选择
    boolean isSelect = false;

    /**
     * When true, a press anywhere selects the wheel and jumps it to the finger; when false, only a
     * press inside the wheel's home bounds selects it.
     */
    boolean isSupport = false;

    //方向盘的宽高
    int width, height;
    //最内圈的半径(背景中心点到方向盘中心点可移动的最大距离)
    float neiCircleW;
    //方向盘原位置
    int autoBackViewOriginLeft, autoBackViewOriginTop;
    OnWheelTouchListener onWheelTouchListener;
    OnDirectionLsn onDirectionLsn;
    /**
     * Distance from the backdrop center at which onEnableDistance fires; at the default 0 it fires
     * on every move.
     */
    float enableDistance = 0;

    public PTZView(Context context) {
        super(context);
        init(context);
        this.context = context;
    }

    /**
     * Reads the wheel size (default 150 px) and image from XML attributes and forces the wheel to
     * that square size; the one-argument constructor skips this, so touchIvWidth stays 0 and the
     * layout's own wheel size is kept.
     */
    public PTZView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        this.context = context;

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ym_video_PTZView);
        touchIvWidth = ta.getDimensionPixelOffset(R.styleable.ym_video_PTZView_ptz_wheel_size, 150);
        int wheelImage = ta.getResourceId(R.styleable.ym_video_PTZView_ptz_wheel_image, R.mipmap.yuntai_center);
        ta.recycle();
        touchIv.setImageResource(wheelImage);
        touchIv.setElevation(8.0F);
        touchIv.getLayoutParams().height = touchIvWidth;
        touchIv.getLayoutParams().width = touchIvWidth;
        touchIv.requestLayout();
    }

    /**
     * changeViewByRadius indexes this array up to 8, so it needs at least nine entries; entry 0 is
     * the idle image, shown now and on every release.
     */
    public void setBackImg(int[] backImg) {
        this.backImg = backImg;
        this.backgroundIv.setImageResource(backImg[0]);
        invalidate();
    }

    public void setOnWheelTouchListener(OnWheelTouchListener onWheelTouchListener) {
        this.onWheelTouchListener = onWheelTouchListener;
    }

    public void setOnDirectionLsn(OnDirectionLsn onDirectionLsn) {
        this.onDirectionLsn = onDirectionLsn;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Records the wheel's laid-out position as its home; setX/setY move it only by
        // translation, so getLeft/getTop keep this value while dragging.
        autoBackViewOriginLeft = touchIv.getLeft();
        autoBackViewOriginTop = touchIv.getTop();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Makes the view square from the smaller spec size, e.g. 400 wide by 300 high measures
        // both sides from the height spec.
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        if (h >= w) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }

    }

    private void init(Context context) {
        parentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.ym_video_ptz_view, this, true);
        touchIv = parentView.findViewById(R.id.touchIv);
        backgroundIv = parentView.findViewById(R.id.P);
        //获取方向盘宽高及背景中心点
        reGetWH();
    }

    /**
     * 布局完成后重新获取尺寸
     */
    public void reGetWH() {
        /** 绘制结束后执行 */
        touchIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                /** 获取view宽、高 */
                touchIv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                width = touchIv.getWidth();
                height = touchIv.getHeight();
                p_c_x = (backgroundIv.getWidth()) / 2;
                p_c_y = (backgroundIv.getHeight()) / 2;
                // For a backdrop 300 wide and a wheel 100 wide this gives 150 - 50 = 100, which is
                // both the drag radius and the wheel's home left offset used when clamping.
                neiCircleW = Math.abs(p_c_x - width / 2);
            }
        });
    }

    /**
     * 获取当前点击视图的view
     */
    public View findTopChildUnder(final int x, final int y) {
        // Tests against layout bounds, inclusive on left/top and exclusive on right/bottom; these
        // match where the wheel sits at a press because release returns it home.
        if (x >= touchIv.getLeft() && x < touchIv.getRight() && y >= touchIv.getTop() && y < touchIv.getBottom()) {
            return touchIv;
        }
        return null;
    }

    public void setIsFromFingerWithClick(boolean supc) {
        isSupport = supc;
    }

    public void setEnableDistance(float enableDistance) {
        this.enableDistance = enableDistance;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.i("PTZView", " onTouchEvent ACTION_DOWN");
                // Selection is decided only on press; MOVE events move the wheel only while it
                // stays selected.
                isSelect = findTopChildUnder((int) x, (int) y) != null;
                if (isSupport) {
                    isSelect = true;
                    // The wheel jumps under the finger at once instead of waiting for the first
                    // move.
                    moveSteeringWheel(x, y, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtils.i("PTZView", " onTouchEvent ACTION_MOVE");
                if (isSelect) {
                    moveSteeringWheel(x, y, event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                LogUtils.i("PTZView", " onTouchEvent UP");
                // Resetting the image, the selection and the wheel position here undoes any drag
                // before onRelease is called.
                backgroundIv.setImageResource(backImg[0]);
                //设置回原来的位置
                isSelect = false;
                touchIv.setX(autoBackViewOriginLeft);
                touchIv.setY(autoBackViewOriginTop);
                if (onWheelTouchListener != null)
                    onWheelTouchListener.onRelease();
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP coming to this view even when the press missed
        // the wheel.
        return true;
    }

    /**
     * 移动方向盘
     */
    private void moveSteeringWheel(float x, float y, MotionEvent event) {
        //getX,getY为相对本身的坐标（左上角为（0，0）），setX,setY为方向盘左上角相对容器的位置
        //x,y与set相差是有(p_c_x,p_c_y)
        //根据最内圈的半径来限制touchIv的x，y的位置
        double distance = Math.sqrt(Math.abs(x - p_c_x) * Math.abs(x - p_c_x) + Math.abs(y - p_c_y) * Math.abs(y - p_c_y));
        // Angle from the horizontal, in 0..π/2, taken from absolute offsets so the quadrant is
        // decided separately below; a dx of 0 gives an infinite ratio and π/2, read as vertical.
        double angle = Math.atan(Math.abs(Math.abs(y - p_c_y) / Math.abs(x - p_c_x)));
        // Outside the radius the offset is scaled onto the circle: a touch at (300,150) with
        // center 150 and radius 100 gives tanX 100 and tanY 0, so the wheel's left is 200 and its
        // top 100, putting its center at 250 on the rim.
        if (distance > neiCircleW) {
            //设置位置相对于中心点依然是neiCircleW远
            double tanY = Math.abs((y - p_c_y) * neiCircleW / distance);
            double tanX = Math.abs((x - p_c_x) * neiCircleW / distance);
            //setX,setY相对于中心点位置为左上角
            if (x > p_c_x)
                touchIv.setX((float) tanX + neiCircleW);
            else
                touchIv.setX(neiCircleW - (float) tanX);
            // The Y side reuses neiCircleW, which was derived from widths, so it lines up only
            // when the backdrop and the wheel are as tall as they are wide.
            if (y > p_c_y)
                touchIv.setY((float) tanY + neiCircleW);
            else
                touchIv.setY(neiCircleW - (float) tanY);
        } else {
            //不需要转换坐标
            touchIv.setX(x - width / 2);
            // Inside the radius, subtracting half the wheel size centers the wheel under the
            // finger.
            touchIv.setY(y - height / 2);
        }

        // Fires on every move at or beyond the threshold, not only when it is first crossed.
        if (distance >= enableDistance && onWheelTouchListener != null) {
            onWheelTouchListener.onEnableDistance(event);
        }

        // Screen y grows downward, so y greater than p_c_y is the lower half; flag 3 is
        // lower-right, 1 lower-left, 2 upper-right and 0 upper-left, and a touch exactly on a
        // center line falls to the left or upper side.
        if (y > p_c_y) {
            if (x > p_c_x)
                changeViewByRadius(3, angle);
            else
                changeViewByRadius(1, angle);
        } else {
            if (x > p_c_x)
                changeViewByRadius(2, angle);
            else
                changeViewByRadius(0, angle);
        }

    }

    /**
     * 根据所在象限和弧度切换方向背景图
     */
    private void changeViewByRadius(int flag, double radianPer) {
        //弧度 <= π/8 为横方向，π/8 ~ 3π/8 为斜对角，大于 3π/8 为竖方向
        //右下
        if (flag == 3) {
            // Each quadrant splits at π/8 and 3π/8, so an angle of π/4 lands in the diagonal band;
            // the image and callback are reapplied on every move, even when the direction has not
            // changed.
            if (radianPer > Math.PI * 3 / 8) {//竖方向
                backgroundIv.setImageResource(backImg[2]);
                if (onDirectionLsn != null)
                    onDirectionLsn.bottom();
            } else if (radianPer <= Math.PI * 3 / 8 && radianPer > Math.PI / 8) {
                backgroundIv.setImageResource(backImg[8]);
                if (onDirectionLsn != null)
                    onDirectionLsn.bottomright();
            } else {//横方向
                backgroundIv.setImageResource(backImg[4]);
                if (onDirectionLsn != null)
                    onDirectionLsn.right();
            }
        } else if (flag == 0) {
            // For upper-left, vertical maps to index 1 with top() and horizontal maps to index 3
            // with left().
            if (radianPer > Math.PI * 3 / 8) {
                backgroundIv.setImageResource(backImg[1]);
                if (onDirectionLsn != null)
                    onDirectionLsn.top();
            } else if (radianPer <= Math.PI * 3 / 8 && radianPer > Math.PI / 8) {
                backgroundIv.setImageResource(backImg[5]);
                if (onDirectionLsn != null)
                    onDirectionLsn.topleft();
            } else {
                backgroundIv.setImageResource(backImg[3]);
                if (onDirectionLsn != null)
                    onDirectionLsn.left();
            }
        } else if (flag == 1) {
            // Lower-left shares index 2/bottom() and index 3/left() with other quadrants; only its
            // diagonal, index 6, is its own.
            if (radianPer > Math.PI * 3 / 8) {
                backgroundIv.setImageResource(backImg[2]);
                if (onDirectionLsn != null)
                    onDirectionLsn.bottom();
            } else if (radianPer <= Math.PI * 3 / 8 && radianPer > Math.PI / 8) {
                backgroundIv.setImageResource(backImg[6]);
                if (onDirectionLsn != null)
                    onDirectionLsn.bottomleft();
            } else {
                backgroundIv.setImageResource(backImg[3]);
                if (onDirectionLsn != null)
                    onDirectionLsn.left();
            }
        } else if (flag == 2) {
            // Upper-right mirrors upper-left, using index 7 for the diagonal and index 4 with
            // right() for horizontal.
            if (radianPer > Math.PI * 3 / 8) {
                backgroundIv.setImageResource(backImg[1]);
                if (onDirectionLsn != null)
                    onDirectionLsn.top();
            } else if (radianPer <= Math.PI * 3 / 8 && radianPer > Math.PI / 8) {
                backgroundIv.setImageResource(backImg[7]);
                if (onDirectionLsn != null)
                    onDirectionLsn.topright();
            } else {
                backgroundIv.setImageResource(backImg[4]);
                if (onDirectionLsn != null)
                    onDirectionLsn.right();
            }
        }


    }

}
