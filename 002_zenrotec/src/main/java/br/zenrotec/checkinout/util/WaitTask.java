/*
 * Runs processarTarefa on a SwingWorker thread while a WaitPanel shows a message. A result goes to
 * each registered IWaitListener on the worker thread. After the panel is disposed on the event
 * thread, the result also goes to doPostExcecute. A failure is stored in error, skips
 * doPostExcecute and queues an error dialog.
 */
package br.zenrotec.checkinout.util;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public abstract class WaitTask<T> {

    /**
     * Set on the worker thread when processarTarefa or a listener throws; it stays null after
     * success.
     */
    private Exception error;

    private final WaitPanel WAIT_PANEL;

    public void setMessage(String txtMsg) {
        WAIT_PANEL.setMessage(txtMsg);
    }

    public Window getOwner() {
        return WAIT_PANEL.getOwner();
    }

    public WaitTask(Window owner) {
        this(owner, "Processando requisição");
    }

    public WaitTask(Window owner, String message) {
        this(owner, "Aguarde", message);
    }

    public WaitTask(Window owner, String title, String message) {
        WAIT_PANEL = new WaitPanel(owner, title, message);
    }

    public Exception getError() {
        return error;
    }

    /**
     * Metodo que permite realizar uma ação após a conclusão da tarefa
     *
     * @param result é o objeto com o resultado da tarefa.
     */
    protected void doPostExcecute(T result) {
    }

    /**
     * Essa é a tarefa que será executada no worker
     *
     * @return o objeto retornado da tarefa.
     */
    protected abstract T processarTarefa() throws Exception;

    /**
     * Blocks until the worker finishes; an interruption or a task exception is rethrown wrapped in
     * RuntimeException.
     */
    public final T get() {
        try {
            return WORKER.get();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The timeout is in seconds, and a TimeoutException reaches the caller unwrapped.
     */
    public final T get(long timeout) throws TimeoutException {
        try {
            return WORKER.get(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Collection<IWaitListener> listeners = new ArrayList<>();

    /**
     * A SwingWorker runs doInBackground at most once, so each WaitTask instance executes its task
     * only once.
     */
    private final SwingWorker<T, Void> WORKER = new SwingWorker<T, Void>() {

        @Override
        protected T doInBackground() throws Exception {
            try {

                T retorno = WaitTask.this.processarTarefa();

                // Listeners run inside the try, so an exception from one counts as a task failure
                // and the remaining listeners are skipped.
                for (IWaitListener listen : listeners) {
                    listen.doPosWait(retorno);
                }
                return retorno;
            } catch (Exception ex) {
                error = ex;
                throw ex;
            } finally {
                if (getError() != null) {
                    //mostrar a mensagem ao usuário
                    SwingUtilities.invokeLater(SHOW_MSG_ERROR);
                }
            }
        }

        @Override
        protected void done() {
            WAIT_PANEL.dispose();
            try {
                // done runs after completion, so get returns at once; on failure its
                // ExecutionException is ignored because the dialog was already queued.
                WaitTask.this.doPostExcecute(get());
            } catch (InterruptedException | ExecutionException ignore) {
            }
        }

    };

    private Runnable SHOW_MSG_ERROR = new Runnable() {

        @Override
        public void run() {
            JOptionPane.showMessageDialog(WAIT_PANEL.getOwner(),
                    getError().getMessage(),
                    "Falha no processamento",
                    JOptionPane.ERROR_MESSAGE);
        }
    };

    /**
     * Adds the listener, then runs without displaying the panel.
     */
    public void execute(IWaitListener adicional) {
        listeners.add(adicional);
        execute(false);
    }

    public void execute() {
        execute(true);
    }

    public void execute(boolean isShowDialog) {
        // The worker starts before the panel is displayed, so the task is already running when
        // display is called.
        WORKER.execute();
        if (isShowDialog) {
            WAIT_PANEL.display();
        }
    }


}
