/*
 * Base of the SDK's screens: sets the content view from getLayoutResId, then runs initView and
 * initData. showLoading and hideLoading may be called from any thread.
 */
package com.valrera.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.valrera.android.sdk.utils.SafeToast;

public abstract class BaseActivity extends Activity {
    private ProgressDialog loading;

    /**
     * setContentView must come before initView so that subclasses can find their views there, and
     * initData runs after initView so that it can fill views that already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        initView();
        initData();
    }

    protected abstract int getLayoutResId();

    protected void initView() {
    }

    protected abstract void initData();

    /**
     * The dialog is made on the first show and reused after that. It cannot be cancelled, so it
     * stays up until hideLoading dismisses it. Both methods touch the dialog only on the UI
     * thread.
     */
    protected void showLoading() {
        runOnUiThread(() -> {
            if (loading == null) {
                loading = new ProgressDialog(this);
                loading.setMessage("加载中...");
                loading.setCancelable(false);
            }
            loading.show();
        });
    }

    protected void hideLoading() {
        runOnUiThread(() -> {
            // A hide before any show does nothing because no dialog exists yet. Once the activity
            // is destroyed, dismiss is skipped.
            if (loading != null && !isDestroyed()) {
                loading.dismiss();
            }
        });
    }

    protected void showToast(String msg) {
        SafeToast.show(this, msg, Toast.LENGTH_SHORT);
    }
}
