// Stand-in for com.facebook.widget.WebDialog (Facebook SDK 3.x), the feed dialog. No Facebook page
// is loaded: the dialog shows empty, and it never posts. Cancelling it reports a
// FacebookOperationCanceledException; any other result comes only from whoever calls the listener
// (getOnCompleteListener).
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    private final OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, OnCompleteListener listener) {
        super(context);
        mListener = listener;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
                }
            }
        });
    }

    public OnCompleteListener getOnCompleteListener() {
        return mListener;
    }

    public static class FeedDialogBuilder {
        private final Context mContext;
        private final Session mSession;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
            mSession = session;
            mParameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            // The session and parameters go unused, since no page loads.
            return new WebDialog(mContext, mListener);
        }
    }
}
