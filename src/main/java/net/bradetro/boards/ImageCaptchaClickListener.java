/*
 * Click handler that holds a captcha dialog, its input field, the pending reply fields and the
 * captcha challenge. On each click it hands all of them, plus the clicked view, to the activity's
 * showImageCaptchaSubmit.
 */
package net.bradetro.boards;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.List;

final class ImageCaptchaClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText text;
    private final AlertDialog dialog;
    private final long time;
    private final MainActivity.Board board;
    private final int threadNo;
    private final String name;
    private final String email;
    private final String subject;
    private final String comment;
    private final boolean flag;
    private final List files;
    private final MainActivity.CaptchaChallenge captcha;

    /**
     * The EditText itself is kept rather than its text, so nothing the user types is captured when
     * the listener is built. Every click forwards the same dialog and challenge objects.
     */
    ImageCaptchaClickListener(MainActivity activity, EditText text, AlertDialog dialog, long time, MainActivity.Board board, int threadNo, String name, String email, String subject, String comment, boolean flag, List files, MainActivity.CaptchaChallenge captcha) {
        this.activity = activity;
        this.text = text;
        this.dialog = dialog;
        this.time = time;
        this.board = board;
        this.threadNo = threadNo;
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.comment = comment;
        this.flag = flag;
        this.files = files;
        this.captcha = captcha;
    }

    @Override
    public void onClick(View view) {
        activity.showImageCaptchaSubmit(text, dialog, time, board, threadNo, name, email, subject, comment, flag, files, captcha, view);
    }
}
