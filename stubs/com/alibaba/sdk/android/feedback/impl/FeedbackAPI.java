/*
 * Stand-in for the feedback SDK's FeedbackAPI (com.alibaba.sdk.android.feedback), which no registry
 * serves and whose remote service can't be had here: its fragment is a plain form, and a load
 * reports success while an activity is set, failure once it has been cleaned.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.concurrent.Callable;

public final class FeedbackAPI {
    public static Activity activity;
    private static Fragment feedbackFragment;

    public static Fragment getFeedbackFragment() {
        if (feedbackFragment == null) {
            feedbackFragment = new FeedbackFragment();
        }
        return feedbackFragment;
    }

    /** Calls back on the main thread once the load is over, as the remote service would. */
    public static void setFeedbackFragment(final Callable<?> onSuccess, final Callable<?> onError) {
        final boolean loaded = activity != null && feedbackFragment != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    (loaded ? onSuccess : onError).call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void cleanFeedbackFragment() {
        feedbackFragment = null;
    }

    public static void cleanActivity() {
        activity = null;
    }

    public static final class FeedbackFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            EditText form = new EditText(inflater.getContext());
            form.setHint("请输入反馈内容");
            form.setBackgroundColor(Color.WHITE);
            return form;
        }
    }
}
