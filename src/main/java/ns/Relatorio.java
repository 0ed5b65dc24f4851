/*
 * Turns one event file into a report. It builds the Eventos destination folder for the event type,
 * deletes the source file, fills a Jasper report from the XML using values LerXML left in its
 * statics, and saves the result as a PDF. Then it previews, prints directly, or does neither,
 * according to Config and any printer given at launch. When no window is shown, it queues an Email
 * in LerXML.emails. imprimirDireto relies on the JasperPrint and Config that imprimir stores, so
 * imprimir must run first.
 */
package ns;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

public class Relatorio {

    private int reimpressao;    
    private String impressoraArquivo = "";
    private String impressoraCopias = "";

    private Config config;
    private JasperPrint jasperPrint;
    private String nomeDir;
    private String tituloRel = "";

    public String imprimir(java.io.File xml, String nomeDirParam, Config configParam) {
        nomeDir = nomeDirParam;
        config = configParam;
        String retorno = "";
        try {

            // The data source is created while the file still exists; the file is deleted further
            // down.
            JRXmlDataSource dataSourceXML = new JRXmlDataSource(xml, "procEventoNFe");
            String xmlPath = "";
            String pdfPath = "";
            String pathEvento = "Eventos";
            String nomeSemExtensao = "";

            //Monta os caminhos de destino
            String xmlName = xml.getName();
            // Removes the four-character extension, e.g. "abc-proceven.xml" gives "abc-proceven".
            nomeSemExtensao = xmlName.substring(0, xmlName.length() - 4);

            // Uses the same parent-folder rule as LerXML.ler, so CC-e events go under
            // "<parent>\Eventos\CCe\" and cancellations under "<parent>\Eventos\Cancelamento\".
            String caminhoXML[] = nomeDir.split("[\\\\/]");
            for (int i = 0; i <= caminhoXML.length - 2; i++) {
                xmlPath += caminhoXML[i] + File.separator;
            }
            pathEvento = xmlPath + pathEvento;

            if (LerXML.tpEvento.equals("CCE")) {
                pathEvento += File.separator + "CCe" + File.separator;
            } else if (LerXML.tpEvento.equals("CANCELAMENTO")) {
                pathEvento += File.separator + "Cancelamento" + File.separator;
            }

            // xmlPath names the event XML inside that folder and is passed to the viewer and used
            // as the email attachment.
            xmlPath = pathEvento + xmlName;
            pdfPath = pathEvento + "PDF" + File.separator;

            File dirPDF = new File(pdfPath);
            if (!dirPDF.exists()) {
                dirPDF.mkdirs();
            }
            pdfPath += nomeSemExtensao + ".pdf";

            // Removing the source here keeps it from matching the -proceven.xml filter on a later
            // run.
            xml.delete();

            Map param = new HashMap();
            param.put("razaoEmit", LerXML.emit.getRazao());
            param.put("ie", LerXML.emit.getIe());
            // The address is joined as street, number, then complement and district separated by
            // spaces.
            param.put("endereco", LerXML.emit.getEndLogradouro() + ", " + LerXML.emit.getEndNumero() + " " + LerXML.emit.getEndComplemento() + " " + LerXML.emit.getEndBairro());
            param.put("cidade", LerXML.emit.getCidade() + " - " + LerXML.emit.getUf());
            param.put("fone", LerXML.emit.getFone());
            param.put("numero_nota", LerXML.nota.getNumeroNota());
            param.put("serie", LerXML.nota.getSerie());
            param.put("destinatario", LerXML.dest.getRazao());
            param.put("chaveEvento", LerXML.evento.getChave());
            param.put("logo", LerXML.logo);
            param.put("urlConsultaSefaz", LerXML.nota.getUrlConsultaSefaz());

            ClassLoader classLoader = getClass().getClassLoader();
            // Created before the decision below so that isVisible later tells whether a preview
            // was shown.
            JFrame viewer = new VisualRelatorio(this, xmlPath, config, pdfPath);
            
            
            ImageIcon img = new ImageIcon(classLoader.getResource("ns/images/ns.png"), "");
            viewer.setIconImage(img.getImage());
            viewer.setSize(1000, 730);
            viewer.setLocationRelativeTo(null);
            viewer.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            String nomeJasper = "";
            // CC-e uses RelCCe; a cancellation whose key characters 20–21 are "55" uses
            // RelCancelamento; everything else, including an unmapped event type, uses
            // RelCancelamentoNFCe.
            if(LerXML.tpEvento.equals("CCE")){
                nomeJasper = "RelCCe.jasper";
                tituloRel = "CC-e";
            } else if (LerXML.tpEvento.equals("CANCELAMENTO")
                    && LerXML.evento.getChaveNFe().equals("55"))
             {
                nomeJasper = "RelCancelamento.jasper";
                tituloRel = "Cancelamento";
            } 
            else {
                nomeJasper = "RelCancelamentoNFCe.jasper";
                tituloRel = "Cancelamento";
            }
            // Compiled layouts are loaded from the classpath under ns/relatorios.
            JasperReport relatoriosJasper = (JasperReport) JRLoader.loadObject(classLoader.getResource("ns/relatorios/" + nomeJasper));

            jasperPrint = JasperFillManager.fillReport(relatoriosJasper, param, dataSourceXML);
            // The PDF is written before any print or preview, so it exists in every branch.
            JasperExportManager.exportReportToPdfFile(jasperPrint, pdfPath);
            
            // A printer given at launch overrides the Config printer, turns preview off and
            // replaces the copy count when one is given; this changes the shared Config used for
            // the following files too.
            if (!this.getImpressoraArquivo().equals("")) {
                config.setImpressora(this.getImpressoraArquivo());
                config.setVisualiza("0");
                
                if (!this.getImpressoraCopias().equals("")) {
                    config.setCopias(this.getImpressoraCopias());
                }
            }
            
            // With printing on, preview "1" opens the viewer and any other value prints directly;
            // with printing off, only a printer given at launch triggers a direct print.
            if (config.getImprimir() == 1) {
                if (config.getVisualiza().trim().equals("1")) {            
                    JasperViewer jrViewer = new JasperViewer(jasperPrint, true);
                    jrViewer.setTitle(tituloRel);
                    jrViewer.setExtendedState(JFrame.MAXIMIZED_BOTH);
                    // The Jasper viewer's content is moved into the custom frame, and that frame
                    // is what gets shown.
                    viewer.setContentPane(jrViewer.getContentPane());                    
                    viewer.setVisible(true);
                    Principal.quantNotasVisual++;
                } else {                                    
                    
                    imprimirDireto();
                }
            } else {
                if (!this.getImpressoraArquivo().equals("")) {     
                    imprimirDireto();
                }                
            }

            // The email is prepared only when no preview window is open.
            if (viewer.isVisible() == false) {
                String enviar = "";
                // Reimpressao zero reads the normal send flag; any other value reads the reprint
                // flag.
                if (this.getReimpressao() == 0) {
                    enviar = config.getEmailEnviar();
                } else {
                    enviar = config.getEmailEnviarReimpressao();
                }
                Email email = new Email(config);
                // With direct sending, the customer address is used without asking; otherwise the
                // user is asked, and answering no leaves only the backup recipients.
                if (enviar.equals("1")) {
                    if (config.getEmailDireto().equals("1")) {
                        email.setDestinatario(LerXML.dest.getEmail());
                        email.setVerMSG(false);
                    } else {
                        if (JOptionPane.showConfirmDialog(null, "Gostaria de Enviar o Arquivo .xml para o Seu Cliente?", "NS NF-e", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                            email.setDestinatario(LerXML.dest.getEmail());
                        } else {
                            email.setDestinatario("");
                        }
                        email.setVerMSG(true);
                    }
                } else {
                    email.setDestinatario("");
                }

                email.setAnexo(xmlPath);
                email.setAnexoPDF(pdfPath);
                email.setNomeEmitente(LerXML.emit.getRazao());
                email.setNotaNumeroNota(LerXML.nota.getNumeroNota());
                email.setNotaEmissao(LerXML.nota.getEmissao());
                email.setNotaChave(LerXML.nota.getChave());
                email.setChaveEvento(LerXML.evento.getChave());
                if (config.getRealizarBackup().equals("1")) {
                    email.setDestinatariosBackup(config.getBackupEmails());
                }
                // Queued only when there is a customer address or a backup list.
                if (!email.getDestinatario().equals("") || !email.getDestinatariosBackup().equals("")) {
                    LerXML.emails.add(email);
                }
            }
        } catch (JRException e) {            
            String erro = e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
            // "FECHAR" is returned on any failure, and an empty string otherwise.
            retorno = "FECHAR";
        } catch (Exception e) {
            String erro = e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
            retorno = "FECHAR";
        }
        return retorno;
    }
    
    public void imprimirDireto() {
        try {
            // A copy count of zero or less prints nothing.
            if (config.getCopias() > 0) {
                PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                aset.add(OrientationRequested.PORTRAIT);
                aset.add(new Copies(config.getCopias()));
                aset.add(new JobName(tituloRel, null));
                PrintService[] impressoras = PrintServiceLookup.lookupPrintServices(null, null);
                int impressoraSelecionada = -1;
                // Matches printers by trimmed name; if several share a name, the last one wins.
                for (int i = 0; i < impressoras.length; i++) {
                    if (config.getImpressora().trim().equals(impressoras[i].getName().trim())) {
                        impressoraSelecionada = i;
                    }
                }
                if (impressoraSelecionada != -1) {
                    // Lote 0 sends a single job carrying the Copies attribute; otherwise one
                    // Imprimir thread starts per copy and the loop below spins until
                    // quantImpressoes, set to the copy count, reaches zero.
                    if (config.getLote() == 0) {
                        JRPrintServiceExporter export = new JRPrintServiceExporter();
                        export.setParameter(JRPrintServiceExporterParameter.JASPER_PRINT, jasperPrint);
                        export.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, aset);
                        export.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, impressoras[impressoraSelecionada].getAttributes());
                        export.exportReport();
                    } else {
                        Principal.quantImpressoes = config.getCopias();
                        for (int i = 0; i < config.getCopias(); i++) {
                            Imprimir imp = new Imprimir();
                            imp.jp = jasperPrint;
                            imp.start();
                        }
                        while (Principal.quantImpressoes > 0) {
                            System.out.println("Aguardando Impressões");
                        }
                    }
                } else {
                    // Shown when no installed printer matches the configured name.
                    JOptionPane.showMessageDialog(null, "Não foi possível realizar a Impressão!\nImpressora \"" + config.getImpressora() + "\" NÃO Configurada!");
                }
            }
        } catch (Exception e) {
            String erro = e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            // Failures here go to the log under nomeDir instead of the console.
            ArquivoLog.gravar(nomeDir, erro);
        }
    }
    
    public String getImpressoraArquivo() {
        return impressoraArquivo;
    }

    public void setImpressoraArquivo(String impressoraArquivo) {
        // Turns URL-encoded spaces from the launch argument into real spaces, e.g. "Printer%201"
        // becomes "Printer 1".
        impressoraArquivo = impressoraArquivo.replace("%20", " ");
        this.impressoraArquivo = impressoraArquivo;
    }
    
    public String getImpressoraCopias() {
        return impressoraCopias;
    }

    public void setImpressoraCopias(String impressoraCopias) {
       this.impressoraCopias = impressoraCopias;
    }

    public int getReimpressao() {
        return reimpressao;
    }

    public void setReimpressao(int reimpressao) {
        this.reimpressao = reimpressao;
    }
}
