/*
 * Tells the folder the program runs in, its working directory, which is <base>/bin of the
 * installation: the event files are read from there, and config.xml lies one level up.
 */
package ns;

public class DiretorioAtual {

    public String getApplicationPath() {
        return System.getProperty("user.dir");
    }
}
