/*
 * Reading event files and making their reports, through the packaged program with imprimir 0
 * and no mail server listening.
 */
package ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class EventosTest {

    @Test
    public void cceGivesItsPdfWithIssuerCorrectionAndConsultationLink() throws Exception {
        // enviar 0 and realizarBackup 0 turn mail off, so these tests need no SMTP server.
        Instalacao inst = new Instalacao().config("enviar", "0").config("realizarBackup", "0").evento(Instalacao.CCE);
        assertEquals(0, inst.executar());

        // Instalacao.pdf looks under Eventos/CCe/PDF, with the event's name ending in .pdf; only
        // page 1 is read.
        String texto = Instalacao.textoPdf(inst.pdf(Instalacao.CCE));
        assertTrue(texto, texto.contains("CARTA DE CORREÇÃO ELETRÔNICA (CC-e)"));
        assertTrue(texto, texto.contains("Comercio Exemplo Ltda"));
        assertTrue(texto, texto.contains("Onde se le Rua das Flores 10, leia-se Rua das Flores 100."));
        assertTrue(texto, texto.contains("NF-e nº 123"));
        assertTrue(texto, texto.contains("Cliente Exemplo SA"));
        assertTrue(texto, texto.contains("https://homologacao.nfe.fazenda.sp.gov.br/ConsultaNFe/consultaPublica.aspx"));
        // A handled event file must be removed from bin.
        assertFalse(Files.exists(inst.bin.resolve(Instalacao.CCE)));
    }

    @Test
    public void everyEventInBinIsHandledWithItsOwnCancellationLayout() throws Exception {
        Instalacao inst = new Instalacao().config("enviar", "0").config("realizarBackup", "0")
                .evento(Instalacao.CANC_NFE).evento(Instalacao.CANC_NFCE);
        assertEquals(0, inst.executar());

        String nfe = Instalacao.textoPdf(inst.pdf(Instalacao.CANC_NFE));
        assertTrue(nfe, nfe.contains("CANCELAMENTO DE NF-e"));
        // Each cancellation layout must show the reason text taken from its own event file.
        assertTrue(nfe, nfe.contains("Nota emitida em duplicidade"));
        String nfce = Instalacao.textoPdf(inst.pdf(Instalacao.CANC_NFCE));
        assertTrue(nfce, nfce.contains("CANCELAMENTO DE NFC-e"));
        assertTrue(nfce, nfce.contains("Venda desfeita no caixa"));
    }

    @Test
    public void eventWithAnotherStatusIsDeletedWithoutReportAndTheNextOneIsHandled() throws Exception {
        Instalacao inst = new Instalacao().config("enviar", "0").config("realizarBackup", "0")
                .evento(Instalacao.CCE).evento(Instalacao.CANC_NFE);
        // ordem lists bin as File.listFiles does, which the test takes as the program's order: the
        // refused file is taken first, and the next one must still be handled after it.
        List<String> ordem = inst.ordem();
        String recusado = ordem.get(0);
        String seguinte = ordem.get(1);
        Path evento = inst.bin.resolve(recusado);
        // The samples carry cStat 135; swapping in 573 gives a status other than that one.
        Instalacao.trocar(evento, "<cStat>135<", "<cStat>573<");
        assertEquals(0, inst.executar());

        assertFalse(Files.exists(evento));
        assertFalse(Files.exists(inst.pdf(recusado)));
        assertTrue(Files.exists(inst.pdf(seguinte)));
    }

    @Test
    public void configRules() throws Exception {
        Instalacao inst = new Instalacao().config("visualiza", "0").config("impressora", "")
                .config("smtp_ssl", "1").config("emails", "<email>Outro@Emitente.example</email>");
        // Config is read straight from config.xml, with no process started.
        Config config = new Config(inst.base.resolve("config.xml").toString());

        // Even with visualiza set to 0, an empty impressora must make it read back as 1.
        assertEquals("1", config.getVisualiza());
        assertEquals("senha", config.getEmailSmtpPass());
        // smtp_ssl 1 must read back as the text true.
        assertEquals("true", config.getEmailSmtpSSL());
        assertEquals("outro@emitente.example;backup@emitente.example;", config.getBackupEmails());
    }
}
