/*
 * Printing on the CUPS queue PDF (cups-pdf), the launch argument that overrides the settings,
 * and the preview window, through the packaged program.
 */
package ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;

public class ImpressaoTest {

    @Rule
    public final GreenMailRule smtp = Instalacao.smtp();

    @Test
    public void directPrintSendsOneJobWithTheCopies() throws Exception {
        // imprimir 1 with visualiza 0 prints without a preview; with lote left as in config.xml,
        // copias 2 must go out as one job whose PostScript holds /NumCopies 2.
        Instalacao inst = new Instalacao().config("imprimir", "1").config("visualiza", "0").config("copias", "2")
                .config("enviar", "0").config("realizarBackup", "0").evento(Instalacao.CCE);
        // Job ids taken before the run, so jobs left from other tests or earlier runs are not
        // counted.
        List<Integer> antes = Instalacao.trabalhos();
        assertEquals(0, inst.executar());

        // novosTrabalhos polls every half second, at most 60 times, until one new job's spool file
        // shows up.
        List<String> trabalhos = Instalacao.novosTrabalhos(antes, 1);
        assertEquals(1, trabalhos.size());
        assertTrue(trabalhos.get(0).contains("/NumCopies 2"));
    }

    @Test
    public void batchPrintSendsOneJobPerCopyAndEnds() throws Exception {
        Instalacao inst = new Instalacao().config("imprimir", "1").config("visualiza", "0").config("copias", "2")
                .config("lote", "1").config("enviar", "0").config("realizarBackup", "0").evento(Instalacao.CCE);
        List<Integer> antes = Instalacao.trabalhos();
        assertEquals(0, inst.executar());

        assertEquals(2, Instalacao.novosTrabalhos(antes, 2).size());
    }

    @Test
    public void launchArgumentPrintsItsCopiesAndReprintSendsNoMail() throws Exception {
        // config.xml names queue Outra; the launch argument must override it with queue PDF and 3
        // copies.
        Instalacao inst = new Instalacao().config("impressora", "Outra").config("enviar_reimpressao", "0")
                .config("realizarBackup", "0").evento(Instalacao.CCE);
        List<Integer> antes = Instalacao.trabalhos();
        // Settings come as one string of NAME=value pairs joined by &.
        assertEquals(0, inst.executar("REIMPRESSAO=1&IMPRESSORA=PDF&COPIAS=3"));

        List<String> trabalhos = Instalacao.novosTrabalhos(antes, 1);
        assertEquals(1, trabalhos.size());
        assertTrue(trabalhos.get(0).contains("/NumCopies 3"));
        // REIMPRESSAO=1 with enviar_reimpressao 0 must send no mail at all.
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void closingEachPreviewSendsItsOwnMailAndTheLastEnds() throws Exception {
        Instalacao inst = new Instalacao().config("imprimir", "1").config("visualiza", "1")
                .config("realizarBackup", "0").evento(Instalacao.CCE).evento(Instalacao.CANC_NFE);
        // Giving the cancellation's invoice another customer address shows which mail came from
        // which preview.
        Instalacao.trocar(inst.autorizada(Instalacao.CANC_NFE), "cliente@cliente.example", "outro@cliente.example");
        // FecharPrevia runs the program, then closes each visible preview and prints its size and
        // whether it has an icon.
        assertEquals(0, inst.executarClasse("ns.FecharPrevia"));

        assertTrue(inst.saida, inst.saida.contains("janela 1000x730 icone true"));
        // Each closed preview sends its own mail: two events give two mails, one to each customer
        // address.
        assertEquals(2, smtp.getReceivedMessages().length);
        List<MimeMessage> cce = Instalacao.recebidas(smtp, "cliente@cliente.example");
        assertEquals(1, cce.size());
        assertTrue(cce.get(0).getSubject().startsWith("Evento: CCE"));
        List<MimeMessage> cancelamento = Instalacao.recebidas(smtp, "outro@cliente.example");
        assertEquals(1, cancelamento.size());
        assertTrue(cancelamento.get(0).getSubject().startsWith("Evento: CANCELAMENTO"));
    }
}
