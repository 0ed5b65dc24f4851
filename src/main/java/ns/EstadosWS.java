/*
 * Reads an XML file of per-state service links into a list of LinkEstado beans, one per Table
 * child of the root. Only linkconsulta, cuf and ambiente are copied, each only when present. Any
 * error is printed, and the list keeps the entries added before it.
 */
package ns;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ns.beans.LinkEstado;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class EstadosWS {

    /**
     * Package-visible list filled by the constructor in document order; it is empty if the file
     * cannot be read.
     */
    List<LinkEstado> listaEstados = new ArrayList<>();

    public EstadosWS(String path) {

        SAXBuilder builder = new SAXBuilder();
        // Entidades externas nao sao resolvidas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            File xml = new File(path);
            Document doc = builder.build(xml);
            Element estados = doc.getRootElement();
            List dadosEstados = estados.getChildren();
            Iterator iterador = dadosEstados.iterator();

            while (iterador.hasNext()) {
                Element elemento = (Element) iterador.next();

                // A Table element that lacks some child still produces a bean, with that property
                // left unset.
                if (elemento.getName().equals("Table")) {
                    LinkEstado linkEstado = new LinkEstado();
                    if (elemento.getChild("linkconsulta") != null) {
                        linkEstado.setLinkconsulta(elemento.getChildText("linkconsulta"));
                    }
                    if (elemento.getChild("cuf") != null) {
                        linkEstado.setCuf(elemento.getChildText("cuf"));
                    }
                    if (elemento.getChild("ambiente") != null) {
                        linkEstado.setAmbiente(elemento.getChildText("ambiente"));
                    }
                    listaEstados.add(linkEstado);
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

}
