/*
 * Holds every argument of a reply submission and, when run, passes them in the same order to the
 * activity's beginReplySubmit, so that call can be handed around as a Runnable and made later.
 */
package net.bradetro.boards;

import java.util.List;

final class BeginReplyTask implements Runnable {
    private final MainActivity activity;
    private final MainActivity.Board board;
    private final int threadNo;
    private final String name;
    private final String email;
    private final String subject;
    private final String comment;
    private final boolean flag;
    private final List files;
    private final long time;

    /**
     * Only references are stored and the files list is not copied, so anything the caller changes
     * in that list before run() is seen by the submit call.
     */
    BeginReplyTask(MainActivity activity, MainActivity.Board board, int threadNo, String name, String email, String subject, String comment, boolean flag, List files, long time) {
        this.activity = activity;
        this.board = board;
        this.threadNo = threadNo;
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.comment = comment;
        this.flag = flag;
        this.files = files;
        this.time = time;
    }

    @Override
    public void run() {
        activity.beginReplySubmit(board, threadNo, name, email, subject, comment, flag, files, time);
    }
}
