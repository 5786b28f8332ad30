/*
 * Wraps a reply submission that carries a captcha challenge as a Runnable, and when run forwards
 * the saved values to the activity's beginReplyCaptchaRetry.
 */
package net.bradetro.boards;

import java.util.List;

final class CaptchaBeginReplyRetryTask implements Runnable {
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

    /**
     * Takes the same fields in the same order as CaptchaBeginReplyTask. Only the activity method
     * called in run() differs, so a change to one signature usually has to be made in both.
     */
    CaptchaBeginReplyRetryTask(MainActivity activity, long time, MainActivity.Board board, int threadNo, String name, String email, String subject, String comment, boolean flag, MainActivity.CaptchaChallenge captcha, List files) {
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
        activity.beginReplyCaptchaRetry(time, board, threadNo, name, email, subject, comment, flag, captcha, files);
    }
}
