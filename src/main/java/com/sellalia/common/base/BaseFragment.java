/*
 * Base fragment that drives a fixed creation order and routes network replies. onAttach stores the
 * context and screen width before onCreateView, so subclass hooks can use them; onCreateView
 * inflates the layout and calls the four hooks. netHandler posts replies to the main looper and
 * passes them to handleMessage only while the fragment is added. onDestroy unregisters from
 * EventBus and drops pending messages. The toast, message and progress helpers return without
 * effect when there is no context, or no live activity.
 */
package com.sellalia.common.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sellalia.common.app.BusEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.IniFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's fragments: inflates getLayoutId(), runs the init hooks in order
 * (bindViews, initViews, setupAdapter, initData), registers with EventBus and hands the
 * replies that the net clients post to netHandler on to handleMessage on the main thread.
 */
public abstract class BaseFragment extends Fragment {
    protected QlMobileApp app = QlMobileApp.getInstance();
    protected Context context;
    protected View rootView;
    /** qlmobile.cfg, assigned by the subclass. */
    protected IniFile miniFile;
    protected boolean isViewCreated;
    protected int screenWidth;
    /**
     * Net clients are given this handler through setHandler; a reply for a fragment that is no
     * longer added is dropped rather than touching its views.
     */
    protected Handler netHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isAdded()) {
                BaseFragment.this.handleMessage(msg);
            }
        }
    };
    private ProgressDialog progressDialog;

    public abstract int getLayoutId();

    public void bindViews() {
    }

    public void initViews() {
    }

    public void setupAdapter() {
    }

    public void initData() {
    }

    public void handleMessage(Message msg) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked first so that a subclass that already registered is not registered twice, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        rootView = inflater.inflate(layoutId, container, false);
        bindViews();
        // The hooks run in this fixed order, so each one may rely on what the ones before it set
        // up.
        initViews();
        setupAdapter();
        initData();
        // Set only after all hooks finish, so a subclass can tell a fully built view from one
        // still being made or already destroyed.
        isViewCreated = true;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        isViewCreated = false;
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The null token removes every pending reply, so none is delivered after destruction.
        netHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusEvent busEvent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
    }

    public void showToast(String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void showMessage(String text) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        new AlertDialog.Builder(getActivity()).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showProgress(String text) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            // One dialog is kept and reused; the user can cancel it with back, and onDestroyView
            // dismisses it.
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
