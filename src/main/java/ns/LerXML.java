/*
 * Drives one run over event files. It parses the launch argument into reprint, printer and copy
 * options, then finds every file ending in -proceven.xml in the application folder. For each file
 * it fills the shared static emit, nota, dest, evento, tpEvento and logo from the event XML and
 * its matching authorised invoice XML, then hands the file to Relatorio to make the PDF and to
 * print or preview it. Relatorio reads those statics directly, so setarParametros must run before
 * each imprimir call. Emails that Relatorio queues in the static emails list are sent only after
 * all files are done, and the process then exits unless preview is on.
 */
package ns;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ns.beans.Destinatario;
import ns.beans.Emitente;
import ns.beans.Evento;
import ns.beans.Nota;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class LerXML {

    /**
     * Static and read directly by Relatorio; setarParametros makes them anew for each file, so a
     * tag that the file's XML lacks stays empty instead of keeping an earlier file's value.
     */
    static Emitente emit = new Emitente();
    static Nota nota = new Nota();
    static Destinatario dest = new Destinatario();
    /**
     * Created anew for each file in setarParametros and stays null until the first file is read.
     */
    static Evento evento;
    /**
     * Holds "CANCELAMENTO", "CCE" or the raw code text, always set through setTpEvento.
     */
    static String tpEvento = "";
    /**
     * Image path passed to the report; for each file it starts as logo.jpg in the application
     * folder and is replaced by a per-CNPJ image when one exists.
     */
    static String logo = "";
    /**
     * Taken from the launch argument; zero makes Relatorio use the normal email setting, and any
     * other value makes it use the reprint email setting.
     */
    private int reimpressao = 0;
    private String impressora = "";
    private String copias = "";
    private String nomeDir = "";    
    /**
     * Filled by Relatorio.imprimir and drained only after the whole file loop has finished.
     */
    public static ArrayList<Email> emails = new ArrayList<Email>();

    public void ler(String[] args) {
        //Parâmetros passados na abertura do programa
        if (args.length > 0) {
            // The single argument is a query-like string, e.g.
            // "REIMPRESSAO=1&IMPRESSORA=Printer%201&COPIAS=2" splits into three pairs; keys are
            // matched case-insensitively, and unknown keys or pieces without "=" are ignored.
            String[] parametros = args[0].split("&");
            if (parametros.length > 0) {
                for (int i = 0; i < parametros.length; i++) {
                    String param[] = parametros[i].split("=");
                    if (param.length > 1) {
                        if (param[0].toUpperCase().equals("REIMPRESSAO")) {
                            // A non-numeric value throws NumberFormatException here, which is
                            // outside the try block below.
                            reimpressao = Integer.parseInt(param[1]);
                        } else if (param[0].toUpperCase().equals("IMPRESSORA")) {
                            // Kept as given; Relatorio.setImpressoraArquivo later turns "%20" into
                            // spaces.
                            impressora = param[1];
                        } else if (param[0].toUpperCase().equals("COPIAS")) {
                            copias = param[1];
                        }
                    }
                }
            }
        }
        
        DiretorioAtual diretorioAtual = new DiretorioAtual();
        java.io.File diretorio = new java.io.File(diretorioAtual.getApplicationPath());
        nomeDir = diretorioAtual.getApplicationPath();

        try {

            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Accepts only files whose name ends in -proceven.xml, compared in lower case.
                    return pathname.getName().toLowerCase().endsWith("-proceven.xml");
                }
            };
            // If the folder cannot be read, listFiles gives null, and arquivos.length then throws
            // into the catch below.
            File[] arquivos = diretorio.listFiles(fileFilter);

            String configPath = "";
            String estadosPath = "";
            // Drops the last segment of the application path to get its parent, e.g. "C:\NS\bin"
            // becomes "C:\NS\" and "/opt/NS/bin" becomes "/opt/NS/", where config.xml and
            // ws/estados.xml are expected.
            String caminhoXML[] = nomeDir.split("[\\\\/]");
            for (int i = 0; i <= caminhoXML.length - 2; i++) {
                configPath += caminhoXML[i] + File.separator;
            }

            estadosPath = configPath + "ws" + File.separator + "estados.xml";
            // Must exist before the file loop, because setarParametros looks up the consultation
            // URL in estadosWs.
            estadosWs = new EstadosWS(estadosPath);

            configPath += "config.xml";
            Config config = new Config(configPath);

            // Each file is parsed and then reported in that order, because the report reads the
            // statics that were just set.
            for (int iNotas = 0; iNotas < arquivos.length; iNotas++) {                
                java.io.File xml = arquivos[iNotas];

                setarParametros(xml);
                // A rejected event has been deleted by setarParametros and gets no report.
                if (!xml.exists()) {
                    continue;
                }

                // A fresh Relatorio for each file, so its printer overrides and JasperPrint do not
                // carry over to the next file.
                Relatorio rel = new Relatorio();

                rel.setReimpressao(reimpressao);
                rel.setImpressoraArquivo(impressora);
                rel.setImpressoraCopias(copias);

                rel.imprimir(xml, nomeDir, config);
            }

            // Sending waits until every file has been printed or previewed.
            for (int i = 0; i < emails.size(); i++) {
                enviarEmail(emails.get(i));
            }

            // Exits when printing is off, or when printing is on and preview is "0"; otherwise the
            // JVM stays up so that preview windows remain open.
            if (config.getImprimir() == 1) {
                if (config.getVisualiza().equals("0")) {
                    System.exit(0);
                }
            } else {
                System.exit(0);
            }

        } catch (Exception e) {
            // Prints the message together with only the last element of the stack trace.
            String erro = e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
        }
    }

    private void enviarEmail(Email email) {
        email.enviarEmail();
    }
    
    /**
     * Set once in ler and read by setarParametros for every file.
     */
    EstadosWS estadosWs;
    
    /**
     * Reads one event file, then the authorised invoice it points to, into the shared statics. If
     * the event status is not one of the accepted values, the file is deleted and ler goes on to
     * the next file. Parse failures are only printed, and ler then goes on to call imprimir with
     * what was read of this file.
     */
    private void setarParametros(java.io.File xml) {
        emit = new Emitente();
        nota = new Nota();
        dest = new Destinatario();
        //Logo Padrão
        logo = nomeDir + "//logo.jpg";
        try {
            SAXBuilder sb = new SAXBuilder();
            //Não carrega entidades nem DTDs externos
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Child lookups for fields use this namespace, while the top-level loops match on
            // local names only.
            Namespace nameNFe = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfe");

            //Leitura do XML do evento
            Document d = sb.build(xml);
            Element rootEvento = d.getRootElement();
            List elementosEvento = rootEvento.getChildren();
            Iterator i = elementosEvento.iterator();
            String chaveEvento = "";
            String chaveEventoModelo = "";
            boolean chaveRetorno = false;
            String chaveIDEvento = "";
            String cStat = "";
            while (i.hasNext()) {
                Element elemento = (Element) i.next();
                // retEvento carries the key, the event type and the status; chaveEvento and
                // chaveEventoModelo both receive the same key text.
                if (elemento.getName().equals("retEvento")) {
                    // Each field is read only when its element exists, so a missing chNFe leaves
                    // the key empty.
                    if (elemento.getChild("infEvento", nameNFe).getChild("chNFe", nameNFe) != null) {
                        chaveEvento = elemento.getChild("infEvento", nameNFe).getChildText("chNFe", nameNFe).trim();
                        chaveEventoModelo = elemento.getChild("infEvento", nameNFe).getChildText("chNFe", nameNFe).trim();
                    }
                    if (elemento.getChild("infEvento", nameNFe).getChild("tpEvento", nameNFe) != null) {
                        // Passed through setTpEvento so that the numeric code becomes the label
                        // Relatorio checks.
                        setTpEvento(elemento.getChild("infEvento", nameNFe).getChildText("tpEvento", nameNFe).trim());
                    }
                    if (elemento.getChild("infEvento", nameNFe).getChild("cStat", nameNFe) != null) {
                        cStat = elemento.getChild("infEvento", nameNFe).getChildText("cStat", nameNFe).trim();
                    }
                } else if (elemento.getName().equals("evento")) {
                    List dadosEvento = elemento.getChildren();
                    Iterator iDadosEvento = dadosEvento.iterator();
                    while (iDadosEvento.hasNext()) {
                        Element infEvento = (Element) iDadosEvento.next();

                        // Only infEvento supplies the Id, but the CNPJ lookup below runs for every
                        // child of evento, so any child with a CNPJ child can set the logo.
                        if (infEvento.getName().equals("infEvento")) {
                            chaveIDEvento = infEvento.getAttributeValue("Id");
                        }
                        //Logo Cliente
                        String pathLogoCNPJ = nomeDir + "//" + infEvento.getChildText("CNPJ", nameNFe) + ".jpg";
                        File logoCNPJ = new File(pathLogoCNPJ);
                        if (logoCNPJ.exists()) {
                            logo = pathLogoCNPJ;
                        }
                    }
                }
            }

            // Any status outside these four deletes the event file, which ler then skips.
            if (!cStat.equals("135") && !cStat.equals("136") && !cStat.equals("155") && !cStat.equals("151")) {
                xml.delete();
                return;
            }

            // Strips a leading "ID", e.g. "ID12345" becomes "12345".
            if (chaveIDEvento.substring(0, 2).equals("ID")) {
                chaveIDEvento = chaveIDEvento.substring(2);
            }

            evento = new Evento();
            evento.setChave(chaveIDEvento);
            // Keeps characters 20 and 21 of the key; Relatorio compares them with "55" to choose
            // between the two cancellation layouts.
            evento.setChaveNFe(chaveEventoModelo.substring(20, 22));

            String pathAutorizadas = "";
            String pathPDF = "";
            // Climbs two folders up from the event file, e.g. "C:\NS\bin\x-proceven.xml" gives
            // "C:\NS\Autorizadas\<key>-procNfe.xml" and "C:\NS\Notas\<key>-procNfe.pdf".
            String caminhoXML[] = xml.getPath().split("[\\\\/]");
            for (int x = 0; x <= caminhoXML.length - 3; x++) {
                pathAutorizadas += caminhoXML[x] + File.separator;
            }
            pathPDF = pathAutorizadas;
            pathPDF += "Notas" + File.separator + chaveEvento + "-procNfe.pdf";
            pathAutorizadas += "Autorizadas" + File.separator + chaveEvento + "-procNfe.xml";

            nota.setPathXML(pathAutorizadas);
            nota.setPathPDF(pathPDF);

            File xmlAutorizadas = new File(pathAutorizadas);
            sb = new SAXBuilder();
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // If the authorised XML is missing, the exception is caught below and only the event
            // fields set above reach the report.
            d = sb.build(xmlAutorizadas);
            Element notas = d.getRootElement();
            List elements = notas.getChildren();
            i = elements.iterator();
            while (i.hasNext()) {
                Element elemento = (Element) i.next();

                // Accepts either an NFe wrapper or a top-level infNFe, looking for infNFe among
                // its children in both cases.
                if (elemento.getName().equals("NFe") || elemento.getName().equals("infNFe")) {
                    List dadosNota = elemento.getChildren();
                    Iterator iDados = dadosNota.iterator();
                    while (iDados.hasNext()) {
                        Element infNFe = (Element) iDados.next();
                        if (infNFe.getName().equals("infNFe")) {
                            // The Id is stored as written, prefix included, unlike the event key
                            // above.
                            nota.setChave(infNFe.getAttributeValue("Id"));
                            List dadosInfNfe = infNFe.getChildren();
                            Iterator iDadosInfNfe = dadosInfNfe.iterator();
                            while (iDadosInfNfe.hasNext()) {
                                Element tag = (Element) iDadosInfNfe.next();
                                if (tag.getName().equals("ide")) {
                                    nota.setNumeroNota(tag.getChildText("nNF", nameNFe));
                                    nota.setSerie(tag.getChildText("serie", nameNFe).trim());      
                                    
                                    //URL de consulta conforme UF e tipo de ambiente
                                    for (int x = 0; x < estadosWs.listaEstados.size(); x++) {
                                        if (estadosWs.listaEstados.get(x).getCuf().equals(tag.getChildText("cUF", nameNFe))
                                            && estadosWs.listaEstados.get(x).getAmbiente().equals(tag.getChildText("tpAmb", nameNFe))) {
                                            nota.setUrlConsultaSefaz(estadosWs.listaEstados.get(x).getLinkconsulta());
                                        }
                                    }                            
                                    
                                    // dEmi is used when present and dhEmi otherwise; the text is
                                    // stored without reformatting.
                                    if (tag.getChildText("dEmi", nameNFe) != null) {
                                        nota.setEmissao(tag.getChildText("dEmi", nameNFe).trim());
                                    } else {
                                        nota.setEmissao(tag.getChildText("dhEmi", nameNFe).trim());
                                    }
                                } else if (tag.getName().equals("emit")) {
                                    emit.setRazao(tag.getChildText("xNome", nameNFe));
                                    emit.setIe(tag.getChildText("IE", nameNFe));

                                    Element emitEndereco = tag.getChild("enderEmit", nameNFe);

                                    emit.setEndLogradouro(emitEndereco.getChildText("xLgr", nameNFe));
                                    emit.setEndNumero(emitEndereco.getChildText("nro", nameNFe));
                                    emit.setEndBairro(emitEndereco.getChildText("xBairro", nameNFe));
                                    // Optional fields are set only when present, and stay empty
                                    // when they are absent.
                                    if(emitEndereco.getChild("xCpl",nameNFe)!=null)
                                        emit.setEndComplemento(emitEndereco.getChildText("xCpl", nameNFe));
                                    emit.setCidade(emitEndereco.getChildText("xMun", nameNFe));
                                    emit.setUf(emitEndereco.getChildText("UF", nameNFe));
                                    emit.setEndCEP(emitEndereco.getChildText("CEP", nameNFe));
                                    if(emitEndereco.getChildText("fone", nameNFe)!=null)
                                        emit.setFone(emitEndereco.getChildText("fone", nameNFe));

                                } else if (tag.getName().equals("dest")) {
                                    dest.setRazao(tag.getChildText("xNome", nameNFe));
                                    // When email is absent, dest keeps an empty address.
                                    if (tag.getChild("email", nameNFe) != null) {
                                        dest.setEmail(tag.getChildText("email", nameNFe));
                                    }
                                }
                            }
                        }
                    }
                } else if (elemento.getName().equals("protNFe")) {
                    List dadosProtNFe = elemento.getChildren();
                    Iterator iDadosProtNFe = dadosProtNFe.iterator();
                    while (iDadosProtNFe.hasNext()) {
                        Element infProt = (Element) iDadosProtNFe.next();
                        // Reorders dhRecbto, e.g. "YYYY-MM-DDThh:mm:ss" gives the date
                        // "DD/MM/YYYY" and the time "hh:mm:ss".
                        String dataProt = infProt.getChildText("dhRecbto", nameNFe).substring(8, 10) + "/" + infProt.getChildText("dhRecbto", nameNFe).substring(5, 7) + "/" + infProt.getChildText("dhRecbto", nameNFe).substring(0, 4);
                        // Protocol text becomes "nProt date time"; every child of protNFe is
                        // treated as a protocol block.
                        nota.setProtocolo(infProt.getChildText("nProt", nameNFe) + " " + dataProt + " " + infProt.getChildText("dhRecbto", nameNFe).substring(11, 19));
                    }
                }
            }

        } catch (JDOMException e) {
            // Errors are only printed, and ler still goes on to print with what was read of this
            // file.
            String erro = "Ler XML (JDOMException): " + e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
        } catch (IOException e) {
            String erro = "Ler XML (IOException): " + e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
        } catch (Exception e) {
            String erro = "Ler XML (Exception): " + e.getMessage() + "\n" + e.getStackTrace()[e.getStackTrace().length - 1].toString();
            System.out.println(erro);
        }
    }

    public String getTpEvento() {
        return tpEvento;
    }

    /**
     * Maps the two known codes to the labels Relatorio checks; any other code is stored unchanged,
     * and Relatorio then falls through to the RelCancelamentoNFCe layout.
     */
    public void setTpEvento(String tpEvento) {
        if (tpEvento.equals("110111")) {
            tpEvento = "CANCELAMENTO";
        } else if (tpEvento.equals("110110")) {
            tpEvento = "CCE";
        }
        // The parameter shadows the static field, so the class name is needed for the assignment.
        LerXML.tpEvento = tpEvento;
    }
}
