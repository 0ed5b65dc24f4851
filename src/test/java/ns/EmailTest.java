/*
 * The e-mail queued after a run, sent to GreenMail on 127.0.0.1:3025 as config.xml says, by
 * both sending paths; and the log that a failed STARTTLS send leaves.
 */
package ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;

public class EmailTest {

    /**
     * GreenMailRule starts a fresh server before each test and stops it after, so each test's
     * mailbox counts begin at zero.
     */
    @Rule
    public final GreenMailRule smtp = Instalacao.smtp();

    @Test
    public void mailPerEventAfterTheRunReachesRecipientAndBackupWithBothFiles() throws Exception {
        // confirmacaoLeitura 1 must add the Disposition-Notification-To header checked below; two
        // events must give two mails to each address.
        Instalacao inst = new Instalacao().config("confirmacaoLeitura", "1").evento(Instalacao.CCE).evento(Instalacao.CANC_NFE);
        assertEquals(0, inst.executar());

        // The customer address comes from each event's authorised invoice, so two events give two
        // mails there.
        assertEquals(2, Instalacao.recebidas(smtp, "cliente@cliente.example").size());
        List<String> assuntos = new ArrayList<>();
        for (MimeMessage msg : Instalacao.recebidas(smtp, "backup@emitente.example")) {
            assuntos.add(msg.getSubject());
            assertNotNull(msg.getHeader("Disposition-Notification-To"));
            Multipart partes = (Multipart) msg.getContent();
            // Three parts: part 0 first, then the event XML at index 1 and at index 2 its PDF,
            // which has the XML's name with .pdf in place of .xml.
            assertEquals(3, partes.getCount());
            assertTrue(partes.getBodyPart(1).getFileName().endsWith("-proceven.xml"));
            assertEquals(partes.getBodyPart(1).getFileName().replace(".xml", ".pdf"), partes.getBodyPart(2).getFileName());
        }
        // Each subject reads Evento: <type> | Arquivo | <issuer name>, and each of the two event
        // types must appear once.
        assertTrue(assuntos.toString(), assuntos.contains("Evento: CCE | Arquivo | Comercio Exemplo Ltda"));
        assertTrue(assuntos.toString(), assuntos.contains("Evento: CANCELAMENTO | Arquivo | Comercio Exemplo Ltda"));
    }

    @Test
    public void eachFileOfABatchKeepsItsOwnLogoRecipientAndInvoice() throws Exception {
        Instalacao inst = new Instalacao().evento(Instalacao.CCE).evento(Instalacao.CANC_NFE).evento(Instalacao.CANC_NFCE);
        List<String> ordem = inst.ordem();
        // The first has its issuer's logo; the second another issuer, with no logo, a comma in
        // its name and no customer e-mail; the third no authorised invoice.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", inst.bin.resolve("11222333000181.jpg").toFile());
        // The logo is looked up by the issuer's CNPJ as the file name, so moving the second event
        // to another CNPJ leaves its report without one.
        Instalacao.trocar(inst.bin.resolve(ordem.get(1)), "<CNPJ>11222333000181<", "<CNPJ>99888777000166<");
        // With the e-mail element gone that invoice has no customer address: the customer gets 1
        // mail while the backup still gets all 3.
        Instalacao.trocar(inst.autorizada(ordem.get(1)), "<email>cliente@cliente.example</email>", "");
        Instalacao.trocar(inst.autorizada(ordem.get(1)), "Comercio Exemplo Ltda", "Comercio Exemplo, Ltda");
        Files.delete(inst.autorizada(ordem.get(2)));
        assertEquals(0, inst.executar());

        // An embedded image shows in the raw PDF bytes as /Image; ISO-8859-1 maps every byte to
        // one char, so no byte sequence can break the search.
        assertTrue(new String(Files.readAllBytes(inst.pdf(ordem.get(0))), StandardCharsets.ISO_8859_1).contains("/Image"));
        assertFalse(new String(Files.readAllBytes(inst.pdf(ordem.get(1))), StandardCharsets.ISO_8859_1).contains("/Image"));
        assertEquals(1, Instalacao.recebidas(smtp, "cliente@cliente.example").size());
        assertEquals(3, Instalacao.recebidas(smtp, "backup@emitente.example").size());
        String terceiro = Instalacao.textoPdf(inst.pdf(ordem.get(2)));
        // With no authorised invoice, the third report must show no issuer, invoice or recipient;
        // "nº 12" matches both nº 123 and nº 124, so text carried over from either earlier file of
        // the batch fails here.
        assertFalse(terceiro, terceiro.contains("Comercio Exemplo") || terceiro.contains("nº 12") || terceiro.contains("Cliente Exemplo SA"));
    }

    @Test
    public void starttlsPathSendsAndLogsAFailedSend() throws Exception {
        // smtp_ssl 1 takes the STARTTLS path; realizarBackup 0 drops the backup copy so only the
        // customer mail is counted.
        Instalacao inst = new Instalacao().config("smtp_ssl", "1").config("realizarBackup", "0").evento(Instalacao.CCE);
        assertEquals(0, inst.executar());
        assertEquals(1, Instalacao.recebidas(smtp, "cliente@cliente.example").size());

        // Nothing listens on port 3999, so the send fails, yet the run must still exit 0 and leave
        // a bin/log.txt whose text names the port.
        Instalacao falha = new Instalacao().config("smtp_ssl", "1").config("smtp_port", "3999")
                .config("realizarBackup", "0").evento(Instalacao.CCE);
        assertEquals(0, falha.executar());
        Path log = falha.bin.resolve("log.txt");
        assertTrue(Files.exists(log));
        assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("3999"));
    }
}
