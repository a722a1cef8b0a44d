/*
 * Base for screens: onCreate sets the subclass layout and then calls initViews, so views exist
 * when initViews looks them up. It also owns at most one loading dialog and forwards activity
 * results to a registered PermissionCallback.
 */
package com.sylalio.guitar.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import app.ui.dialog.LoadingDialog;

public abstract class BaseActivity extends FragmentActivity {

    private LoadingDialog loadingDialog;
    private PermissionCallback permissionCallback;

    public interface PermissionCallback {
        void onDenied(int errorCode);

        void onResult(int requestCode);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initViews();
    }

    public void showLoading(String message, boolean cancelable) {
        // Dismissing any current dialog first keeps a single dialog; a new one is built on each
        // call with the given text.
        hideLoading();
        loadingDialog = new LoadingDialog(this, message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so the next showLoading always starts
        // fresh.
        loadingDialog = null;
    }

    public void setPermissionCallback(PermissionCallback callback) {
        this.permissionCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is forwarded; the result code and intent are dropped, and onDenied
        // is not called from here.
        if (permissionCallback != null) {
            permissionCallback.onResult(requestCode);
        }
    }
}
