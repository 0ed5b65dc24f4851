/*
 * Prints one copy of a filled report on the default printer, without a dialog. Relatorio starts
 * one of these threads per copy when lote is not 0 and waits until Principal.quantImpressoes,
 * which each thread lowers by one when it ends, printed or not, reaches zero.
 */
package ns;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

public class Imprimir extends Thread {

    public JasperPrint jp;

    @Override
    public void run() {
        try {
            JasperPrintManager.printReport(jp, false);
        } catch (Exception e) {
            String erro = e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            ArquivoLog.gravar(new DiretorioAtual().getApplicationPath(), erro);
        } finally {
            synchronized (Principal.class) {
                Principal.quantImpressoes--;
            }
        }
    }
}
