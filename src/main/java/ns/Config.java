/*
 * Builds a settings object from an XML file whose root children group print, email, backup, batch
 * and extra options. Fields start at hard-coded defaults, and the constructor resets a few more.
 * Each recognised root child then overwrites only the values it actually contains, in document
 * order. Any failure while reading or parsing is printed and swallowed, so the object keeps
 * whatever was set before the failure. Callers read the result through getters, and Email takes
 * the SMTP and read-receipt values from here.
 */
package ns;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class Config {

    /**
     * Starts at 1 and is set to 1 again by the constructor; only an imprimir child inside
     * impressao changes it.
     */
    private int imprimir = 1;
    private String visualiza;
    /**
     * Stays 0 unless impressao has a copias child; a blank value there becomes 1 through
     * setCopias(String).
     */
    private int copias;
    private String impressora;
    /**
     * Stays null when the email element has no from child.
     */
    private String email;
    private String emailEnviar;
    private String emailDireto;
    private String emailEnviarReimpressao = "1";
    /**
     * An empty string means "not configured"; Email replaces its own SMTP defaults only when these
     * values are non-empty.
     */
    private String emailSmtpHost = "";
    private String emailSmtpUser = "";
    private String emailSmtpPass = "";
    private String emailSmtpPort = "";
    /**
     * Becomes "true" or "false" once a smtp_ssl child is read, and stays "" when that child is
     * absent.
     */
    private String emailSmtpSSL = "";
    private String emailConfirmacaoLeitura = "";

    private String realizarBackup = "";
    /**
     * Accumulates lowercased backup addresses, each followed by ';'.
     */
    private String backupEmails = "";
    private int lote = 0;

    private String extrasObsCanhoto = "0";
    private String extrasMostrarCabecalho = "1";
    private String fsda = "0";

    /**
     * The setter calls run before parsing so these fields have values even when the file is
     * missing or cannot be parsed; path is the location of the XML file.
     */
    public Config(String path) {
        this.setVisualiza("1");
        this.setEmailEnviar("1");
        this.setEmailDireto("0");
        this.setImprimir(1);

        SAXBuilder builder = new SAXBuilder();
        // Entidades externas nao sao resolvidas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // One try block covers the whole walk, so an exception such as NumberFormatException from
        // imprimir or lote stops processing of every later element, which keeps its default.
        try {
            File xml = new File(path);
            Document doc = builder.build(xml);
            Element config = doc.getRootElement();
            List dadosConfig = config.getChildren();
            Iterator iterador = dadosConfig.iterator();

            // Root children are matched by name, and unknown names are ignored. A repeated name is
            // processed again, so later values overwrite earlier ones, except backup emails, which
            // append.
            while (iterador.hasNext()) {
                Element elemento = (Element) iterador.next();

                if (elemento.getName().equals("impressao")) {

                    if (elemento.getChild("imprimir") != null) {
                        // The imprimir text must be a plain integer; Integer.parseInt does not
                        // trim, so surrounding spaces also throw and end parsing.
                        this.setImprimir(Integer.parseInt(elemento.getChildText("imprimir")));
                    }

                    if (elemento.getChild("visualiza") != null) {
                        this.setVisualiza(elemento.getChildText("visualiza"));
                    }

                    if (elemento.getChild("copias") != null) {
                        this.setCopias(elemento.getChildText("copias"));
                    }

                    // A missing or empty impressora forces visualiza to "1" and overrides any
                    // visualiza value read just above, e.g. visualiza 0 with an empty impressora
                    // ends as "1".
                    if (elemento.getChild("impressora") != null) {
                        if (elemento.getChildText("impressora").equals("")) {
                            this.setVisualiza("1");
                        } else {
                            this.setImpressora(elemento.getChildText("impressora"));
                        }
                    } else {
                        this.setVisualiza("1");
                    }

                } else if (elemento.getName().equals("email")) {
                    if (elemento.getChild("from") != null) {
                        this.setEmail(elemento.getChildText("from"));
                    }
                    if (elemento.getChild("enviar") != null) {
                        this.setEmailEnviar(elemento.getChildText("enviar"));
                    }
                    if (elemento.getChild("direto") != null) {
                        this.setEmailDireto(elemento.getChildText("direto"));
                    }
                    if (elemento.getChild("enviar_reimpressao") != null) {
                        this.setEmailEnviarReimpressao(elemento.getChildText("enviar_reimpressao"));
                    }
                    if (elemento.getChild("smtp_host") != null) {
                        this.setEmailSmtpHost(elemento.getChildText("smtp_host"));
                    }
                    if (elemento.getChild("smtp_user") != null) {
                        this.setEmailSmtpUser(elemento.getChildText("smtp_user"));
                    }
                    // The stored value is not the raw XML text: setEmailSmtpPass turns the
                    // dash-separated number list into a String.
                    if (elemento.getChild("smtp_pass") != null) {
                        this.setEmailSmtpPass(elemento.getChildText("smtp_pass"));
                    }
                    if (elemento.getChild("smtp_port") != null) {
                        this.setEmailSmtpPort(elemento.getChildText("smtp_port"));
                    }
                    // Only the exact text "1" maps to "true"; any other text, including "true",
                    // maps to "false".
                    if (elemento.getChild("smtp_ssl") != null) {
                        if (elemento.getChildText("smtp_ssl").equals("1")) {
                            this.setEmailSmtpSSL("true");
                        } else {
                            this.setEmailSmtpSSL("false");
                        }
                    }
                    if (elemento.getChild("confirmacaoLeitura") != null) {
                        this.setEmailConfirmacaoLeitura(elemento.getChildText("confirmacaoLeitura"));
                    }

                } else if (elemento.getName().equals("backup")) {
                    // Backup children are matched by name: emails holds one child element per
                    // address, and realizarBackup holds a flag string stored as-is.
                    List dadosBackup = elemento.getChildren();
                    Iterator iBackup = dadosBackup.iterator();
                    while (iBackup.hasNext()) {
                        Element eBackup = (Element) iBackup.next();

                        if (eBackup.getName().equals("emails")) {
                            List dadosEmails = eBackup.getChildren();
                            Iterator iEmails = dadosEmails.iterator();

                            while (iEmails.hasNext()) {
                                Element eEmails = (Element) iEmails.next();
                                if (eEmails.getText() != null) {
                                    this.backupEmails = this.backupEmails + eEmails.getText().toLowerCase() + ";";
                                }
                            }
                        } else if (eBackup.getName().equals("realizarBackup")) {
                            this.setRealizarBackup(eBackup.getText());
                        }
                    }
                } else if (elemento.getName().equals("lote")) {
                    // The lote text must be an integer; otherwise the exception aborts the rest of
                    // the file.
                    this.lote = Integer.parseInt(elemento.getText());
                } else if (elemento.getName().equals("fsda")) {
                    this.setFsda(elemento.getText());
                } else if (elemento.getName().equals("extras")) {
                    if (elemento.getChild("obsCanhoto") != null) {
                        this.setExtrasObsCanhoto(elemento.getChildText("obsCanhoto"));
                    }
                    if (elemento.getChild("mostrarCabecalho") != null) {
                        this.setExtrasMostrarCabecalho(elemento.getChildText("mostrarCabecalho"));
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is printed, so the object is still built and usable with partial
            // values.
            System.out.println(e.getMessage());
        }
    }

    public String getVisualiza() {
        return visualiza;
    }

    public void setVisualiza(String visualiza) {
        this.visualiza = visualiza;
    }

    public int getCopias() {
        return copias;
    }

    /**
     * Blank or whitespace-only text gives 1 copy. Other text is parsed untrimmed, so "3" gives 3,
     * while " 3" or non-numeric text throws NumberFormatException. This calls the int overload,
     * not itself.
     */
    public void setCopias(String copias) {
        if (!copias.trim().equals("")) {
            this.setCopias(Integer.parseInt(copias));
        } else {
            this.setCopias(1);
        }
    }

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }

    public void setCopias(int copias) {
        this.copias = copias;
    }

    public String getEmailEnviar() {
        return emailEnviar;
    }

    public void setEmailEnviar(String emailEnviar) {
        this.emailEnviar = emailEnviar;
    }

    public String getEmailDireto() {
        return emailDireto;
    }

    public void setEmailDireto(String emailDireto) {
        this.emailDireto = emailDireto;
    }

    public String getBackupEmails() {
        return backupEmails;
    }

    public void setBackupEmails(String backupEmails) {
        this.backupEmails = backupEmails;
    }

    public String getRealizarBackup() {
        return realizarBackup;
    }

    public void setRealizarBackup(String realizarBackup) {
        this.realizarBackup = realizarBackup;
    }

    public int getLote() {
        return lote;
    }

    public void setLote(int lote) {
        this.lote = lote;
    }

    public String getEmailSmtpHost() {
        return emailSmtpHost;
    }

    public void setEmailSmtpHost(String emailSmtpHost) {
        this.emailSmtpHost = emailSmtpHost;
    }

    public String getEmailSmtpUser() {
        return emailSmtpUser;
    }

    public void setEmailSmtpUser(String emailSmtpUser) {
        this.emailSmtpUser = emailSmtpUser;
    }

    public String getEmailSmtpPass() {
        return emailSmtpPass;
    }

    /**
     * Expects decimal byte values joined by '-', e.g. "10-20-30" becomes a three-byte array that
     * is turned into a String with the platform default charset. Each part must lie in -128..127,
     * or Byte.valueOf throws NumberFormatException. Empty input skips decoding and stores "".
     */
    public void setEmailSmtpPass(String emailSmtpPass) {
        if (!emailSmtpPass.equals("")) {
            String partes[] = emailSmtpPass.split("-");
            byte bytes[] = new byte[partes.length];
            for (int i = 0; i < partes.length; i++) {
                bytes[i] = Byte.valueOf(partes[i]);
            }
            String senha = new String(bytes);
            this.emailSmtpPass = senha;
        } else {
            this.emailSmtpPass = "";
        }
    }

    public String getEmailSmtpPort() {
        return emailSmtpPort;
    }

    public void setEmailSmtpPort(String emailSmtpPort) {
        this.emailSmtpPort = emailSmtpPort;
    }

    public String getExtrasObsCanhoto() {
        return extrasObsCanhoto;
    }

    public void setExtrasObsCanhoto(String extrasObsCanhoto) {
        this.extrasObsCanhoto = extrasObsCanhoto;
    }

    public String getEmailSmtpSSL() {
        return emailSmtpSSL;
    }

    public void setEmailSmtpSSL(String emailSmtpSSL) {
        this.emailSmtpSSL = emailSmtpSSL;
    }

    public int getImprimir() {
        return imprimir;
    }

    public void setImprimir(int imprimir) {
        this.imprimir = imprimir;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExtrasMostrarCabecalho() {
        return extrasMostrarCabecalho;
    }

    public void setExtrasMostrarCabecalho(String extrasMostrarCabecalho) {
        this.extrasMostrarCabecalho = extrasMostrarCabecalho;
    }

    public String getFsda() {
        return fsda;
    }

    public void setFsda(String fsda) {
        this.fsda = fsda;
    }

    public String getEmailEnviarReimpressao() {
        return emailEnviarReimpressao;
    }

    public void setEmailEnviarReimpressao(String emailEnviarReimpressao) {
        this.emailEnviarReimpressao = emailEnviarReimpressao;
    }

    public String getEmailConfirmacaoLeitura() {
        return emailConfirmacaoLeitura;
    }

    public void setEmailConfirmacaoLeitura(String emailConfirmacaoLeitura) {
        this.emailConfirmacaoLeitura = emailConfirmacaoLeitura;
    }
    
    
}
