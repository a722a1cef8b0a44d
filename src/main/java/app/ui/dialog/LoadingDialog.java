/*
 * A loading dialog in a transparent style whose info text is set at construction. A null message
 * hides the info view instead of showing empty text. The separate message view can be shown or
 * hidden with any View visibility constant.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dhqpgame.dhyl7ELFWC.R;

public class LoadingDialog extends Dialog {
    private View contentView;

    public LoadingDialog(Context ctx, String message) {
        super(ctx, R.style.TransDialog);

        contentView = View.inflate(ctx, R.layout.dialog_loading, null);

        setInfoText(message);

        setContentView(contentView);
    }

    public void setMessageVisibility(int visibility) {
        contentView.findViewById(R.id.messageTv).setVisibility(visibility);
    }

    public void setInfoText(String infoText) {
        if (null == infoText) {
            contentView.findViewById(R.id.infoTv).setVisibility(View.GONE);
            return;
        }

        TextView tv = contentView.findViewById(R.id.infoTv);
        tv.setText(infoText);
    }
}
