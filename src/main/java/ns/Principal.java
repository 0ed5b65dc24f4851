/*
 * Entry point that hands the launch arguments to LerXML.ler.
 */
package ns;

public class Principal {

    public static int quantImpressoes = 0;
    public static int quantNotasVisual = 0;

    public static void main(String[] args) {
        LerXML ler = new LerXML();
        ler.ler(args);
    }
}
