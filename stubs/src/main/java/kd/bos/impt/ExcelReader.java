/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.impt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the first sheet of an Excel workbook (.xlsx: the zipped XML format) and hands every row
 * that has a cell to a {@link SheetHandler}. Cell texts are as stored: shared and inline strings,
 * numbers in their stored form, booleans as "TRUE"/"FALSE".
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException {
        Map<String, byte[]> parts = unzip(in);
        List<String> shared = sharedStrings(parts.get("xl/sharedStrings.xml"));
        byte[] sheet = parts.get("xl/worksheets/sheet1.xml");
        if (sheet == null) {
            for (Map.Entry<String, byte[]> e : new TreeMap<>(parts).entrySet()) {
                if (e.getKey().startsWith("xl/worksheets/sheet")) {
                    sheet = e.getValue();
                    break;
                }
            }
        }
        if (sheet == null) {
            throw new IOException("Not an .xlsx workbook: no worksheet found");
        }
        NodeList rows = parse(sheet).getElementsByTagNameNS("*", "row");
        int next = 0;
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            int rowNum = row.hasAttribute("r") ? Integer.parseInt(row.getAttribute("r")) - 1 : next;
            next = rowNum + 1;
            Map<Integer, String> data = new HashMap<>();
            NodeList cells = row.getElementsByTagNameNS("*", "c");
            int col = 0;
            for (int j = 0; j < cells.getLength(); j++) {
                Element c = (Element) cells.item(j);
                if (c.hasAttribute("r")) {
                    col = column(c.getAttribute("r"));
                }
                String text = cellText(c, shared);
                if (text != null && !text.isEmpty()) {
                    data.put(col, text);
                }
                col++;
            }
            if (!data.isEmpty()) {
                handler.handleRow(new SheetHandler.ParsedRow(rowNum, data));
            }
        }
    }

    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                parts.put(e.getName(), zip.readAllBytes());
            }
        }
        return parts;
    }

    private static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read the workbook: " + e.getMessage(), e);
        }
    }

    private static List<String> sharedStrings(byte[] xml) throws IOException {
        List<String> list = new ArrayList<>();
        if (xml == null) {
            return list;
        }
        NodeList items = parse(xml).getElementsByTagNameNS("*", "si");
        for (int i = 0; i < items.getLength(); i++) {
            list.add(texts((Element) items.item(i)));
        }
        return list;
    }

    /** The joined text of all t elements under the node (rich text runs included). */
    private static String texts(Element e) {
        StringBuilder sb = new StringBuilder();
        NodeList ts = e.getElementsByTagNameNS("*", "t");
        for (int i = 0; i < ts.getLength(); i++) {
            sb.append(ts.item(i).getTextContent());
        }
        return sb.toString();
    }

    private static String cellText(Element c, List<String> shared) {
        String type = c.getAttribute("t");
        if ("inlineStr".equals(type)) {
            return texts(c);
        }
        String v = null;
        for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "v".equals(n.getLocalName())) {
                v = n.getTextContent();
            }
        }
        if (v == null) {
            return null;
        }
        if ("s".equals(type)) {
            return shared.get(Integer.parseInt(v.trim()));
        }
        if ("b".equals(type)) {
            return "1".equals(v.trim()) ? "TRUE" : "FALSE";
        }
        return v;
    }

    /** 0-based column of a cell reference such as "B7". */
    private static int column(String ref) {
        int col = 0;
        for (char ch : ref.toCharArray()) {
            if (Character.isLetter(ch)) {
                col = col * 26 + (Character.toUpperCase(ch) - 'A' + 1);
            } else {
                break;
            }
        }
        return col - 1;
    }
}
