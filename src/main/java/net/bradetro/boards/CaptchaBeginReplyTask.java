/*
 * Saves a reply's fields together with its captcha challenge, and when run forwards them to the
 * activity's beginReplyCaptchaSubmit.
 */
package net.bradetro.boards;

import java.util.List;

final class CaptchaBeginReplyTask implements Runnable {
    private final MainActivity activity;
    private final long time;
    private final MainActivity.Board board;
    private final int threadNo;
    private final String name;
    private final String email;
    private final String subject;
    private final String comment;
    private final boolean flag;
    private final MainActivity.CaptchaChallenge captcha;
    private final List files;

    CaptchaBeginReplyTask(MainActivity activity, long time, MainActivity.Board board, int threadNo, String name, String email, String subject, String comment, boolean flag, MainActivity.CaptchaChallenge captcha, List files) {
        this.activity = activity;
        this.time = time;
        this.board = board;
        this.threadNo = threadNo;
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.comment = comment;
        this.flag = flag;
        this.captcha = captcha;
        this.files = files;
    }

    @Override
    public void run() {
        // Arguments are passed in constructor order, with time first and files last. This is not
        // the order used by BeginReplyTask, so keep the two in step when either activity method
        // changes.
        activity.beginReplyCaptchaSubmit(time, board, threadNo, name, email, subject, comment, flag, captcha, files);
    }
}
