/*
 * A non-cancelable dialog with a title, a message and confirm and cancel buttons, which passes the
 * clicked button's id to a ConfirmListener. The constructor inflates and binds the layout, so the
 * chained setters can be called straight after construction and before show(). After the listener
 * runs, a cancel click always dismisses the dialog. A confirm click also dismisses it, unless
 * setDismissOnConfirm(false) was called.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dhqpgame.dhyl7ELFWC.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private View cancelView, lineView;

    private TextView titleView, messageView;
    private View contentView;

    private ConfirmListener listener;

    private boolean dismissOnConfirm = true;

    public interface ConfirmListener {
        void onClick(@IdRes int btnId);
    }

    public ConfirmDialog(Context context, ConfirmListener listener) {
        super(context);
        this.listener = listener;
        // Back press does not close it by default; UpgradeManager turns cancelling back on with
        // setCancelable(true) for optional updates.
        setCancelable(false);
        setupWindow();
    }

    private void setupWindow() {
        // The no-title feature must be requested before setContentView below, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(R.style.AnimBottom);

        contentView = View.inflate(getContext(), R.layout.dialog_confirm,
                null);
        setContentView(contentView);

        bindViews(contentView);
    }

    protected void bindViews(View root) {
        titleView = root.findViewById(R.id.dialogTitle);
        messageView = root.findViewById(R.id.dialogMessage);
        cancelView = root.findViewById(R.id.cancel);
        lineView = root.findViewById(R.id.line);

        // The layout must contain the cancel and confirm ids, or these calls fail on a null view.
        cancelView.setOnClickListener(this);
        root.findViewById(R.id.confirm).setOnClickListener(this);

        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids are handled; any other view returns without dismissing.
        switch (v.getId()) {
            case R.id.confirm:
                if (listener != null) {
                    listener.onClick(R.id.confirm);
                }
                // The listener has already been told, so with dismissOnConfirm false it still sees
                // the click while the dialog stays on screen.
                if(!dismissOnConfirm)
                    return;

                break;

            case R.id.cancel:
                if (listener != null) {
                    listener.onClick(R.id.cancel);
                }
                break;

            default:
                return;
        }

        dismiss();
    }

    public ConfirmDialog setTitleText(String title) {
        titleView.setText(title);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /**
     * The confirm view must be a TextView or a subclass such as Button, or this cast throws.
     */
    public ConfirmDialog setConfirmText(String text) {
        ((TextView) contentView.findViewById(R.id.confirm)).setText(text);
        return this;
    }
    public ConfirmDialog setCancelText(String text) {
        ((TextView) contentView.findViewById(R.id.cancel)).setText(text);
        return this;
    }

    /**
     * GONE takes the cancel button and its divider out of the layout, not just out of sight; both
     * are switched together.
     */
    public ConfirmDialog showCancel(boolean show) {
        contentView.findViewById(R.id.cancel).setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.line).setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public void setDismissOnConfirm(boolean dismissOnConfirm) {
        this.dismissOnConfirm = dismissOnConfirm;
    }
}
