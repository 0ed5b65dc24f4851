/*
 * Test helper: starts the program as ns.Principal does, then closes each preview window that it
 * left open as a user would, printing the window's size and whether it has its icon.
 */
package ns;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;

public class FecharPrevia {

    public static void main(String[] args) throws Exception {
        Principal.main(args);
        EventQueue.invokeAndWait(() -> {
            for (Frame janela : Frame.getFrames()) {
                if (janela instanceof VisualRelatorio && janela.isVisible()) {
                    System.out.println("janela " + janela.getWidth() + "x" + janela.getHeight() + " icone " + (janela.getIconImage() != null));
                    janela.dispatchEvent(new WindowEvent(janela, WindowEvent.WINDOW_CLOSING));
                }
            }
        });
    }
}
