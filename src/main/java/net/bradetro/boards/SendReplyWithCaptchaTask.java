/*
 * Bundles a reply's fields with a captcha id, the captcha answer text and a password. When run, it
 * forwards them unchanged to the activity's sendReplyWithCaptchaSubmit.
 */
package net.bradetro.boards;

import java.util.List;

final class SendReplyWithCaptchaTask implements Runnable {
    private final MainActivity activity;
    private final MainActivity.Board board;
    private final int threadNo;
    private final String name;
    private final String email;
    private final String subject;
    private final String comment;
    private final boolean flag;
    private final List files;
    private final String captchaId;
    private final String captchaText;
    private final String password;
    private final long time;

    /**
     * The three captcha and password strings sit between files and time, and run() keeps that
     * exact order. Because several adjacent parameters are Strings, swapping two of them would
     * still compile, so check the order against the activity method whenever it changes.
     */
    SendReplyWithCaptchaTask(MainActivity activity, MainActivity.Board board, int threadNo, String name, String email, String subject, String comment, boolean flag, List files, String captchaId, String captchaText, String password, long time) {
        this.activity = activity;
        this.board = board;
        this.threadNo = threadNo;
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.comment = comment;
        this.flag = flag;
        this.files = files;
        this.captchaId = captchaId;
        this.captchaText = captchaText;
        this.password = password;
        this.time = time;
    }

    @Override
    public void run() {
        activity.sendReplyWithCaptchaSubmit(board, threadNo, name, email, subject, comment, flag, files, captchaId, captchaText, password, time);
    }
}
