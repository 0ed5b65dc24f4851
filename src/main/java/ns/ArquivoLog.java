/*
 * Appends error texts, each behind the date and time, to the file log.txt in the given folder.
 * A failure to write is only printed.
 */
package ns;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArquivoLog {

    public static synchronized void gravar(String pasta, String texto) {
        String data = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        try (FileWriter log = new FileWriter(new File(pasta, "log.txt"), true)) {
            log.write(data + " - " + texto + System.lineSeparator());
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }
}
