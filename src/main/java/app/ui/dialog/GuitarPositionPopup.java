/*
 * A wrap-content popup that shows one inflated view. When that view is tapped, the popup closes
 * and then notifies a PopupListener. The content is measured once at construction with unspecified
 * specs. showAtAnchor uses that measured size to place the popup's bottom edge at the given y,
 * centred on the given x.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dhqpgame.dhyl7ELFWC.R;

public class GuitarPositionPopup extends PopupWindow {
    public interface PopupListener {
        void onPopupClick();
    }

    private PopupListener listener;
    private View contentView;

    public GuitarPositionPopup(Context ctx, PopupListener listener) {
        initView(ctx);
        this.listener = listener;
    }

    private void initView(Context ctx) {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a tap outside the popup dismiss it; the
        // transparent drawable adds no visible background of its own.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);

        contentView = View.inflate(ctx, R.layout.popupwindow_start_guitar_position, null);

        //测量内容视图的宽高
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(w, h);

        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onPopupClick();
                }
            }
        });

        setContentView(contentView);
    }

    /**
     * Example: content measured at 200×80, asked for (500, 300), is shown at (400, 220).
     */
    public void showAtAnchor(View parent, int x, int y) {
        //获取需要在其上方显示的控件的位置信息
        y = y - getContentView().getMeasuredHeight();
        //在控件上方显示
        x = x - getContentView().getMeasuredWidth() / 2;
        showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }
}
