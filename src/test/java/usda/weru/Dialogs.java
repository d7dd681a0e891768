/*
 * Drives the programs' Swing prompts from a test. answer() starts a thread that takes each answer
 * in order. It polls the open windows until a showing dialog holds a button with that label,
 * optionally selects an item in the dialog's combo box, clicks on the event thread, then waits for
 * the dialog to close. exitOf() runs a step under a temporary security manager that turns
 * System.exit into ExitTrapped, so the step's exit status can be checked.
 */
package usda.weru;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Answers Swing prompts from another thread, and traps System.exit, for the programs' own steps. */
public class Dialogs {

    /** Thrown in place of System.exit. */
    public static class ExitTrapped extends SecurityException {
        /**
         * The status that was passed to System.exit.
         */
        public final int status;

        ExitTrapped(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    /**
     * Answers the prompts in turn from a new thread: each answer is a button label, or
     * "choice>label" to pick a choice in the prompt's list first.
     */
    public static Thread answer(String... answers) {
        Thread thread = new Thread(() -> {
            try {
                for (String answer : answers) {
                    // For "NRCS Daily>OK", choice is "NRCS Daily" and label is "OK". Without a
                    // '>', indexOf gives -1, so label is the whole answer and choice is null.
                    String label = answer.substring(answer.indexOf('>') + 1);
                    String choice = answer.contains(">") ? answer.substring(0, answer.indexOf('>')) : null;
                    JDialog dialog = null;
                    AbstractButton button = null;
                    // Polls every 100 ms for up to 300 tries, about 30 seconds, before giving up
                    // on this answer.
                    for (int i = 0; i < 300 && button == null; i++) {
                        Thread.sleep(100);
                        // When several dialogs match, the last one in the window list is used.
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing() && find(w, AbstractButton.class, label) != null) {
                                dialog = (JDialog) w;
                                button = find(w, AbstractButton.class, label);
                            }
                        }
                    }
                    if (button == null) {
                        throw new IllegalStateException("no prompt with " + label);
                    }
                    Thread.sleep(300); // the option pane resets its value when it is shown
                    // The first combo box in the dialog; it is used only when a choice was given.
                    JComboBox<?> list = find(dialog, JComboBox.class, null);
                    AbstractButton pressed = button;
                    // invokeAndWait blocks until the selection and the click have both run on the
                    // event thread.
                    SwingUtilities.invokeAndWait(() -> {
                        if (choice != null) {
                            list.setSelectedItem(choice);
                        }
                        pressed.doClick();
                    });
                    // Waits up to 100 × 50 ms, about 5 seconds, for the dialog to close, so the
                    // next answer does not match the same dialog again.
                    for (int i = 0; i < 100 && dialog.isShowing(); i++) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception ex) {
                // The failure ends only this thread; it does not reach the thread that joins it.
                throw new IllegalStateException(ex);
            }
        });
        thread.start();
        return thread;
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            // A text test casts to AbstractButton, so a label may be given only when searching for
            // buttons.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // Searches depth first through nested containers and returns the first match.
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the step with System.exit trapped; gives the exit status, or null when it returned. */
    public static Integer exitOf(Runnable step) {
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown from inside System.exit, so the VM keeps running and the exception
                // unwinds the step.
                throw new ExitTrapped(status);
            }
        };
        System.setSecurityManager(trap);
        try {
            step.run();
            return null;
        } catch (ExitTrapped exit) {
            return exit.status;
        } finally {
            // The trap allows this call because its checkPermission permits everything.
            System.setSecurityManager(null);
        }
    }
}
