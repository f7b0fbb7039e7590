/*
 * Turns result codes from the feedback submission into UI changes on the thread that created the
 * handler, so the submit thread and the timeout timer report by sending message codes. Each known
 * branch first closes the activity's progress dialog if it is showing, then shows a toast. Code 0
 * means success and also clears the input, 1018 is the code FeedbackTimeoutTask posts, and 1, 2
 * and 3 pick different failure texts. Unknown codes only close the dialog and cancel the timeout
 * task.
 */
package com.huawei.hotalk.ui.system;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;

final class FeedbackMessageHandler extends Handler {
    private FeedbackActivity activity;

    /**
     * The no-argument super() binds the handler to the looper of the thread that builds it, so
     * messages sent from other threads are handled there.
     */
    FeedbackMessageHandler(final FeedbackActivity parent) {
        super();
        this.activity = parent;
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            default:
                if ((this.activity.progressDialog != null)
                        && (this.activity.progressDialog.isShowing())) {
                    this.activity.progressDialog.dismiss();
                }
                // cancel() runs inside the condition itself, so any non-null timeout task is
                // cancelled while the condition is checked.
                if ((this.activity.timeoutTask != null)
                        && (!this.activity.timeoutTask.cancel())) {
                    this.activity.timeoutTask.cancel();
                }
                break;
            case 0: {
                if ((this.activity.progressDialog != null)
                        && (this.activity.progressDialog.isShowing())) {
                    this.activity.progressDialog.dismiss();
                }
                Toast.makeText(
                        this.activity.appContext,
                        this.activity.getResources().getString(
                                R.string.feedback_success), Toast.LENGTH_SHORT).show();
                // Only success clears the input, leaving the field empty for a new entry; the
                // failure codes keep the typed text.
                this.activity.feedbackInput.setText("");
                break;
            }

            // Sent by FeedbackTimeoutTask when the server did not answer in time; the dialog is
            // closed and the task cancelled before the timeout toast appears.
            case 1018: {
                if ((this.activity.progressDialog != null)
                        && (this.activity.progressDialog.isShowing())) {
                    this.activity.progressDialog.dismiss();
                }
                if ((this.activity.timeoutTask != null)
                        && (!this.activity.timeoutTask.cancel())) {
                    this.activity.timeoutTask.cancel();
                }
                Toast.makeText(
                        this.activity.appContext,
                        this.activity.getResources().getString(
                                R.string.server_timeout), Toast.LENGTH_SHORT).show();
                break;
            }

            case 1: {
                if ((this.activity.progressDialog != null)
                        && (this.activity.progressDialog.isShowing())) {
                    this.activity.progressDialog.dismiss();
                }
                Toast.makeText(
                        this.activity.appContext,
                        this.activity.getResources().getString(
                                R.string.feedback_fail), Toast.LENGTH_SHORT).show();
                break;
            }

            case 2: {
                if ((this.activity.progressDialog != null)
                        && (this.activity.progressDialog.isShowing())) {
                    this.activity.progressDialog.dismiss();
                }
                Toast.makeText(
                        this.activity.appContext,
                        this.activity.getResources().getString(
                                R.string.feedback_wrong), Toast.LENGTH_SHORT).show();
                break;
            }

            case 3: {
                if ((this.activity.progressDialog != null)
                        && (this.activity.progressDialog.isShowing())) {
                    this.activity.progressDialog.dismiss();
                }
                Toast.makeText(
                        this.activity.appContext,
                        this.activity.getResources().getString(
                                R.string.feedback_unnormal), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
