/*
 * Sends one message through SMTP with JavaMail. It carries an HTML body describing an event and
 * the invoice it refers to, plus an XML file and a PDF as attachments. Sender address, SMTP host,
 * credentials, port, STARTTLS flag and read-receipt flag are static, so the Config-based
 * constructor changes them for every instance used afterwards. Callers set recipients, attachment
 * paths and invoice details through setters, then call enviarEmail, which takes one of two sending
 * paths depending on the STARTTLS flag. Failures are printed or logged rather than thrown, and a
 * dialog can confirm delivery.
 */
package ns;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JOptionPane;

public class Email {

    /**
     * Static defaults used until a Config with host, user and password replaces them. The default
     * sender string is also compared literally to choose the display name and to gate read
     * receipts.
     */
    private static String EMAIL = "sender@mailer.example";
    private static String SMTP_HOST_NAME = "mail.mailer.example";
    private static String SMTP_AUTH_USER = "sender@mailer.example";
    private static String SMTP_AUTH_PASS = "SMTP_PASSWORD_PLACEHOLDER";
    private static String SMTP_PORT = "587";
    private static String SMTP_STARTTLS_ENABLE = "false";
    /**
     * Read-receipt flag shared by all instances; when it is true, enviarEmail adds a
     * Disposition-Notification-To header.
     */
    private static boolean CONFIRMACAO_LEITURA = false;
    private String destinatario;

    public Email() {
        
    }
    
    /**
     * Replaces the static SMTP settings only when host, user and password are all non-empty; a
     * partial configuration keeps every default. The sender falls back to the SMTP user when from
     * is empty, and the user is lowercased. Port and STARTTLS are replaced only when set.
     */
    public Email(Config config) {
        if (!config.getEmailSmtpHost().equals("") && (!config.getEmailSmtpUser().equals(""))
                && (!config.getEmailSmtpPass().equals(""))
                ) {

             if (!config.getEmail().equals("")) {
                this.setEMAIL(config.getEmail());
             }else{
                this.setEMAIL(config.getEmailSmtpUser());
             }
            this.setSMTP_HOST_NAME(config.getEmailSmtpHost());
            this.setSMTP_AUTH_USER(config.getEmailSmtpUser().toLowerCase());
            this.setSMTP_AUTH_PASS(config.getEmailSmtpPass());

            if (!config.getEmailSmtpPort().equals("")) {
                this.setSMTP_PORT(config.getEmailSmtpPort());
            }

            if (!config.getEmailSmtpSSL().equals("")) {
                this.setSMTP_STARTTLS_ENABLE(config.getEmailSmtpSSL());
            }

        }

        // Read receipts turn on only when the config asks for "1" and the sender is no longer the
        // default. If "1" is asked for while the default sender is still in use, the flag keeps
        // whatever value an earlier instance left.
        if (config.getEmailConfirmacaoLeitura().equals("1")) {
            if (!this.getEMAIL().equals("sender@mailer.example")) {
                CONFIRMACAO_LEITURA = true;
            }
        } else {
            CONFIRMACAO_LEITURA = false;
        }

    }
    private String destinatariosBackup = "";
    private String anexo;
    private String anexoPDF;
    private String nomeEmitente;
    private boolean verMSG;
    private String chaveEvento = "";
    private String notaNumeroNota = "";
    private String notaEmissao = "";
    private String notaChave = "";
    /**
     * Type of the event this e-mail is made for, taken when it is created, since queued e-mails
     * are sent after later files have changed LerXML.tpEvento; a preview window sets its own.
     */
    private String tpEvento = LerXML.tpEvento;

    /**
     * Hands the stored user and password to the JavaMail Session whenever it asks for
     * authentication; the no-argument constructor leaves both null.
     */
    public class Autenticador extends Authenticator {

        private String user;
        private String senha;

        public Autenticador() {

        }

        public Autenticador(String user, String senha) {
            this.user = user;
            this.senha = senha;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.user, this.senha);
        }
    }

    public void enviarEmail() {
        String LOG_DET = "";
        Properties props = new Properties();

        // With STARTTLS, only host and starttls go into the properties, and port and credentials
        // are passed to Transport.connect later. It also turns on SSL handshake debug output for
        // the whole JVM through a system property.
        if (getSMTP_STARTTLS_ENABLE().equals("true")) {
            System.setProperty("javax.net.debug", "ssl,handshake");

            props.put("mail.smtp.host", getSMTP_HOST_NAME());
            props.put("mail.smtp.starttls.enable", "true");

        } else {
            // Without STARTTLS, authentication and port go into the properties so that
            // Transport.send can connect on its own.
            props.put("mail.transport.protocol", "smtp");
            props.put("mail.smtp.host", getSMTP_HOST_NAME());
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", getSMTP_PORT());
        }
        props.put("mail.smtp.timeout", 30000);
        // Sets the MIME charset as a JVM-wide system property, which affects every message built
        // afterwards in the process.
        System.setProperty("mail.mime.charset", "ISO-8859-1");

        // getInstance builds a new Session on each call, so static settings changed by a later
        // Config take effect on the next send.
        Session session = Session.getInstance(props, new Autenticador(this.getSMTP_AUTH_USER(), this.getSMTP_AUTH_PASS()));

        MimeMessage msg = new MimeMessage(session);

        try {
            String nomeEmail = "";
            // The emitter name is the display name only for a configured sender; the built-in
            // default sender shows "no-reply".
            if (!this.getEMAIL().equals("sender@mailer.example")) {
                nomeEmail = this.getNomeEmitente();
            } else {
                nomeEmail = "no-reply";
            }
            // Quoted when it holds a comma or another special character, so that the address parses.
            nomeEmail = MimeUtility.quote(nomeEmail, HeaderTokenizer.RFC822);

            msg.setFrom(new InternetAddress(nomeEmail + " <" + this.getEMAIL() + ">"));
            
            // The array is sized by the number of split pieces. String.split drops trailing empty
            // strings, so "a@x;b@y;" counts 2. Inner empty pieces are counted but skipped below,
            // e.g. "a@x;;b@y" counts 3 and fills 2.
            int quantDest = 0;
            if (!this.getDestinatario().equals("")) {
                String dest[] = this.getDestinatario().split(";");
                quantDest = dest.length;
            }
            
            int quantDestBackup = 0;
            if (!this.getDestinatariosBackup().equals("")) {
                String destBackup[] = this.getDestinatariosBackup().split(";");
                quantDestBackup = destBackup.length;
            }
            
            InternetAddress[] address = new InternetAddress[quantDestBackup + quantDest];

            int x = 0;
            if (!this.getDestinatario().equals("")) {
                String dest[] = this.getDestinatario().split(";");
                for (int i = 0; i < dest.length; i++) {
                    if (!dest[i].equals("")) {
                        address[x] = new InternetAddress(dest[i].toLowerCase());
                        x++;
                    }
                }
            }

            if (!this.getDestinatariosBackup().equals("")) {
                String destBackup[] = this.getDestinatariosBackup().split(";");
                for (int i = 0; i < destBackup.length; i++) {
                    if (!destBackup[i].equals("")) {
                        address[x] = new InternetAddress(destBackup[i].toLowerCase());
                        x++;
                    }
                }
            }

            // Descarta as posicoes de enderecos vazios que foram ignorados
            address = Arrays.copyOf(address, x);

            // All recipients, main and backup, go in BCC, so no recipient sees the others.
            msg.setRecipients(Message.RecipientType.BCC, address);
            msg.setSentDate(new Date());

            msg.setSubject("Evento: " + tpEvento + " | Arquivo | " + getNomeEmitente());

            String nome = this.getAnexo();
            nome = nome.substring(nome.lastIndexOf(java.io.File.separator) + 1);

            String nomePDF = this.getAnexoPDF();
            nomePDF = nomePDF.substring(nomePDF.lastIndexOf(java.io.File.separator) + 1);

            BodyPart messageBodyPart = new MimeBodyPart();

            messageBodyPart.setContent("<div style=\"font-family:Tahoma;\">Prezado Cliente "
                    + "<br/> Segue em anexo o Arquivo Eletrônico:<br/>("
                    + nome
                    + ")<br/><br/><b>Evento Chave: </b> "
                    + this.getChaveEvento()
                    + "<br/><br/><b>Referente:</b>"
                    + "<br/><b>Nota Fiscal nº:</b> " + this.getNotaNumeroNota()
                    + "<br/><b>Emitida em:</b> " + this.getNotaEmissao()
                    + "<br/><b>Chave de acesso:</b> " + this.getNotaChave()
                    + "<br/><br/>Atenciosamente,<br/> " + this.getNomeEmitente()
                    + "</div>"
                    + "<div style=\"font-family:Tahoma; font-size:10px; margin-top:10px; padding:10px; background:#CCC;\">"
                    + "E-mail gerado automaticamente, por favor não responda.</div>"
                    , "text/html");

            // Parts are added in a fixed order: the HTML body, then the anexo file, then the PDF,
            // each named from its path as derived above.
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            messageBodyPart = new MimeBodyPart();

            DataSource source = new FileDataSource(this.getAnexo());
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(nome);
            multipart.addBodyPart(messageBodyPart);
            messageBodyPart = new MimeBodyPart();

            DataSource sourcePDF = new FileDataSource(this.getAnexoPDF());
            messageBodyPart.setDataHandler(new DataHandler(sourcePDF));
            messageBodyPart.setFileName(nomePDF);
            multipart.addBodyPart(messageBodyPart);
            msg.setContent(multipart);

            if (CONFIRMACAO_LEITURA == true) {
                msg.setHeader("Disposition-Notification-To", nomeEmail + " <" + this.getEMAIL() + ">");
            }

            // The STARTTLS path uses an explicit Transport so the port and credentials can be
            // given to connect, and saveChanges updates the headers before sendMessage. Its
            // exceptions are caught here and written to the application log, so they never reach
            // the outer handlers.
            if (getSMTP_STARTTLS_ENABLE().equals("true")) {
                try {
                    Transport tr = session.getTransport("smtp");

                    // Integer.parseInt throws NumberFormatException for a non-numeric port, and
                    // that lands in the catch below.
                    tr.connect(getSMTP_HOST_NAME(), Integer.parseInt(getSMTP_PORT()), getSMTP_AUTH_USER(), getSMTP_AUTH_PASS());
                    msg.saveChanges();

                    tr.sendMessage(msg, msg.getAllRecipients());
                    tr.close();

                    // The confirmation dialog appears only when verMSG is set and there is a main
                    // recipient. Its wording depends on whether tpEvento equals CANCELAMENTO.
                    if (this.isVerMSG() == true && (!this.getDestinatario().equals(""))) {
                        if (tpEvento.equals("CANCELAMENTO")) {
                            JOptionPane.showMessageDialog(null, "Cancelamento enviado para: " + this.getDestinatario(), "", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(null, "Carta de Correção enviada para: " + this.getDestinatario(), "", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                } catch (Exception e) {
                    // Logs the message together with the outermost stack frame, the last element
                    // of the trace.
                    String erro = e.getMessage() + " \n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
                    ArquivoLog.gravar(new DiretorioAtual().getApplicationPath(), erro);
                    System.out.println(e.getMessage());
                }
            } else {
                // The plain path skips sending when no address survived, and no message is shown.
                if (address.length > 0) {
                    Transport.send(msg);
                    if (this.isVerMSG() == true && (!this.getDestinatario().equals(""))) {
                        if (tpEvento.equals("CANCELAMENTO")) {
                            JOptionPane.showMessageDialog(null, "Cancelamento enviado para: " + this.getDestinatario(), "", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(null, "Carta de Correção enviada para: " + this.getDestinatario(), "", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            }
        } catch (AddressException e) {
            // AddressException extends MessagingException, so it has to be caught first. Label 1
            // marks address errors and label 2 other mail errors; both are only printed.
            String erro = "Erro E-mail (1): " + LOG_DET + "\n\n" + e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
        } catch (MessagingException e) {
            String erro = "Erro E-mail (2): " + LOG_DET + "\n\n" + e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
        }
    }

    /**
     * @return the destinatario
     */
    public String getDestinatario() {
        return destinatario;
    }

    /**
     * @param destinatario the destinatario to set
     */
    public void setDestinatario(String destinatario) {
        // A null recipient becomes "" so that the emptiness checks and split calls in enviarEmail
        // can run.
        if (destinatario != null) {
            this.destinatario = destinatario;
        } else {
            this.destinatario = "";
        }
    }

    /**
     * @return the anexo
     */
    public String getAnexo() {
        return anexo;
    }

    /**
     * @param anexo the anexo to set
     */
    public void setAnexo(String anexo) {
        this.anexo = anexo;
    }

    /**
     * @return the nomeEmitente
     */
    public String getNomeEmitente() {
        return nomeEmitente;
    }

    /**
     * @param nomeEmitente the nomeEmitente to set
     */
    public void setNomeEmitente(String nomeEmitente) {
        this.nomeEmitente = nomeEmitente;
    }

    /**
     * @return the anexoPDF
     */
    public String getAnexoPDF() {
        return anexoPDF;
    }

    /**
     * @param anexoPDF the anexoPDF to set
     */
    public void setAnexoPDF(String anexoPDF) {
        this.anexoPDF = anexoPDF;
    }

    /**
     * @return the destinatariosBackup
     */
    public String getDestinatariosBackup() {
        return destinatariosBackup;
    }

    /**
     * @param destinatariosBackup the destinatariosBackup to set
     */
    public void setDestinatariosBackup(String destinatariosBackup) {
        this.destinatariosBackup = destinatariosBackup;
    }

    /**
     * @return the verMSG
     */
    public boolean isVerMSG() {
        return verMSG;
    }

    /**
     * @param verMSG the verMSG to set
     */
    public void setVerMSG(boolean verMSG) {
        this.verMSG = verMSG;
    }

    /**
     * @return the SMTP_PORT
     */
    public static String getSMTP_PORT() {
        return SMTP_PORT;
    }

    /**
     * @param aSMTP_PORT the SMTP_PORT to set
     */
    public static void setSMTP_PORT(String aSMTP_PORT) {
        SMTP_PORT = aSMTP_PORT;
    }

    /**
     * @return the SMTP_HOST_NAME
     */
    public static String getSMTP_HOST_NAME() {
        return SMTP_HOST_NAME;
    }

    /**
     * @param aSMTP_HOST_NAME the SMTP_HOST_NAME to set
     */
    public static void setSMTP_HOST_NAME(String aSMTP_HOST_NAME) {
        SMTP_HOST_NAME = aSMTP_HOST_NAME;
    }

    /**
     * @return the SMTP_AUTH_USER
     */
    public static String getSMTP_AUTH_USER() {
        return SMTP_AUTH_USER;
    }

    /**
     * @param aSMTP_AUTH_USER the SMTP_AUTH_USER to set
     */
    public static void setSMTP_AUTH_USER(String aSMTP_AUTH_USER) {
        SMTP_AUTH_USER = aSMTP_AUTH_USER;
    }

    /**
     * @return the SMTP_AUTH_PASS
     */
    public static String getSMTP_AUTH_PASS() {
        return SMTP_AUTH_PASS;
    }

    /**
     * @param aSMTP_AUTH_PASS the SMTP_AUTH_PASS to set
     */
    public static void setSMTP_AUTH_PASS(String aSMTP_AUTH_PASS) {
        SMTP_AUTH_PASS = aSMTP_AUTH_PASS;
    }

    /**
     * @return the SMTP_STARTTLS_ENABLE
     */
    public static String getSMTP_STARTTLS_ENABLE() {
        return SMTP_STARTTLS_ENABLE;
    }

    /**
     * @param aSMTP_STARTTLS_ENABLE the SMTP_STARTTLS_ENABLE to set
     */
    public static void setSMTP_STARTTLS_ENABLE(String aSMTP_STARTTLS_ENABLE) {
        SMTP_STARTTLS_ENABLE = aSMTP_STARTTLS_ENABLE;
    }

    /**
     * @return the EMAIL
     */
    public static String getEMAIL() {
        return EMAIL;
    }

    /**
     * @param aEMAIL the EMAIL to set
     */
    public static void setEMAIL(String aEMAIL) {
        EMAIL = aEMAIL;
    }

    /**
     * @return the chaveEvento
     */
    public String getChaveEvento() {
        return chaveEvento;
    }

    /**
     * @param chaveEvento the chaveEvento to set
     */
    public void setChaveEvento(String chaveEvento) {
        this.chaveEvento = chaveEvento;
    }

    /**
     * @param tpEvento the tpEvento to set
     */
    public void setTpEvento(String tpEvento) {
        this.tpEvento = tpEvento;
    }

    /**
     * @return the notaNumeroNota
     */
    public String getNotaNumeroNota() {
        return notaNumeroNota;
    }

    /**
     * @param notaNumeroNota the notaNumeroNota to set
     */
    public void setNotaNumeroNota(String notaNumeroNota) {
        this.notaNumeroNota = notaNumeroNota;
    }

    /**
     * @return the notaEmissao
     */
    public String getNotaEmissao() {
        return notaEmissao;
    }

    /**
     * @param notaEmissao the notaEmissao to set
     */
    public void setNotaEmissao(String notaEmissao) {
        this.notaEmissao = notaEmissao;
    }

    /**
     * @return the notaChave
     */
    public String getNotaChave() {
        return notaChave;
    }

    /**
     * @param notaChave the notaChave to set
     */
    public void setNotaChave(String notaChave) {
        this.notaChave = notaChave;
    }
}
