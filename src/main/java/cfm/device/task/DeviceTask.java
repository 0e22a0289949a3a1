/*
 * Base for background device jobs run as SwingWorkers. The link pushes incoming messages into a
 * three-slot queue through recieveLinkMessage. The worker takes them with getNextReply, which
 * leaves the result in the shared reply field. When doInBackground ends, done turns its result or
 * exception into the error field and closes the link on error. It then runs the finish hook and
 * only afterwards sets finished, which other tasks poll through isFinished.
 */
package cfm.device.task;

import cfm.message.Message;
import cfm.portal.HardwareLink;
import cfm.portal.MessageListener;
import cfm.viewer.TextViewer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import util.ErrorCode;

public abstract class DeviceTask<T, V> extends SwingWorker<T, V> implements MessageListener {

    /**
     * Holds at most three unread messages; a fourth overflows and terminates the task.
     */
    BlockingQueue<Message> messageQueue = new ArrayBlockingQueue<Message>(3);
    protected Thread workerThread = null;
    TextViewer display;
    HardwareLink link;
    boolean isTerminated = false;
    Message reply;
    Message request;
    /**
     * Volatile so a thread polling isFinished sees the change without locking.
     */
    volatile boolean finished = false;
    ErrorCode error = null;

    public void interruptMe() {
        workerThread.interrupt();
    }

    /**
     * Called from the recieving link.  Adds messages to the message queue.
     *
     * @param message
     */
    @Override
    public void recieveLinkMessage(Message message) {
        try {
            // add throws instead of blocking when the queue is full. The listener is then removed
            // so nothing more arrives, and isTerminated makes waitForReply give up.
            messageQueue.add(message);
        } catch (IllegalStateException ex) {
            link.removeMessageListener(this);
            display.println(Thread.currentThread().getName() + ": Message queue full. Data lost. Scheduling Termination");
            this.isTerminated = true;
        }
    }

    /**
     *
     * @param timeOut - the maximum wait time for an expected response in ms.
     * @throws InterruptedException Retrieves a message or waits "timeOut"
     * milliseconds for one to arrive. If none arrive, sets the message variable
     * to null
     */
    void getNextReply(int timeOut) throws InterruptedException {
        reply = null;
        // Example: 250 ms gives a split of 50, so 200 ms of polling and then a 50 ms sleep with
        // one last poll; 60 ms splits into 30 and 30.
        if (timeOut < 25) {
            timeOut = 25;
        }

        int splitTime;
        if (timeOut < 100) {
            splitTime = timeOut / 2;
        } else {
            splitTime = 50;
        }


        timeOut -= splitTime;
        // time advances by 2 per poll whatever time actually passed, so the loop makes at most
        // timeOut / 2 polls.
        for (int time = 0; time < timeOut; time += 2) {
            reply = messageQueue.poll(2, TimeUnit.MILLISECONDS);
            if (reply != null) {
                break;
            } else {
                Thread.yield();
            }
        }
        if (reply == null) {
            display.println(": got null in " + timeOut + " milliseconds.  Sleep " + splitTime + "milliseconds");
            Thread.sleep(splitTime);
            reply = messageQueue.poll();
            if (reply == null) {
                display.print(": returning NULL after sleeping.");
            } else {
                display.print(": returning MESSAGE after sleeping");
            }
        }
    }

    /**
     * Called automatically by the swing worker thread on completion of
     * doInBackground().
     */
    @Override
    final public void done() {
        error = null;
        try {
            Object o = get();
            // Exact class test: a result that is null or not exactly an ErrorCode leaves error
            // null, which callers read as success.
            if (o != null && o.getClass() == ErrorCode.class) {
                error = (ErrorCode) o;
            }
        } catch (ExecutionException ex) {
            String s = "EXCEPTION IN BACKGROUND TASK: " + this.getClass().getSimpleName();
            error = new ErrorCode(s);

            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            display.println(sw.toString());
            Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex.getCause());
        } catch (InterruptedException ex) {
            // shoudn't happen.  Get should not be blocking
            Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CancellationException ex) {
            String s = "background task issued Cancellation Exception: " + this.getClass().getSimpleName();
            error = new ErrorCode(s);
            Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Both a returned ErrorCode and a caught exception close the link here.
        if (error != null) {
            display.println("Error Code was returned from background task" + error);
            link.close();
        }
        finish();
        // Set last so a poller that sees finished also sees the final error and the effects of
        // finish().
        finished = true;
    }

    protected void finish() {
    }

    public boolean isFinished() {
        return finished;
    }
}
