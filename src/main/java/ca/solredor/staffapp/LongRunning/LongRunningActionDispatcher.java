package ca.solredor.staffapp.LongRunning;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs an action on a background thread behind a progress dialog. Back on the UI thread the dialog
 * is closed and the callback gets the dialog's message and the exception the action threw, or
 * null.
 */
public class LongRunningActionDispatcher<T> {

    private Context context;
    private LongRunningActionCallback callback;
    private Handler handler = new Handler(Looper.getMainLooper());

    public LongRunningActionDispatcher(Context context, LongRunningActionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void startLongRunningAction(final Callable<T> action, String title, final String message) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, title, message, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    action.call();
                } catch (Exception e) {
                    error = e;
                }
                final Exception finalError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        callback.onLongRunningActionFinished(message, finalError);
                    }
                });
            }
        }).start();
    }
}
