/*
 * Reads the book's META-INF/encryption.xml through FileUtil.readDecryptedText, parses it with
 * XmlParser, and turns each EncryptedData entry into a FileEntry. Each entry's title holds the
 * EncryptionMethod Algorithm attribute, and its path is the CipherReference URI joined to the book
 * directory. null is returned when the text is empty, does not parse or has no encryption element;
 * an encryption element with no EncryptedData gives an empty list.
 */
package com.calrovio.epub.reader.parser;

import android.content.Context;

import com.calrovio.epub.reader.entity.FileEntry;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EncryptionParser {
    private Context context;
    
    public EncryptionParser(Context context) {
        this.context = context;
    }
    
    private String getEncryptionXmlPath(String dirPath) {
        String str = dirPath + "/META-INF";
        return str + "/" + "encryption.xml";
    }
    
    public ArrayList parseEncryptedItems(String dirPath) {
        ArrayList loadList = new ArrayList();
        
        String filePath = getEncryptionXmlPath(dirPath);
        // Splitting the built path apart again gives dirName dirPath + "/META-INF" and fileName
        // "encryption.xml", the two-part form that readDecryptedText takes.
        String dirName = filePath.substring(0, filePath.lastIndexOf("/"));
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        
        String xmlString = FileUtil.readDecryptedText(dirName, fileName, "", "", "", context);
        if (xmlString.equals("")) {
            return null;
        }
        
        XmlParser xmlParser = new XmlParser(xmlString);
        Document document = xmlParser.parse();
        if (document == null) {
            return null;
        }
        
        NodeList nodeList = document.getElementsByTagName("encryption");
        if (nodeList == null) {
            return null;
        }
        if (nodeList.getLength() < 1) {
            return null;
        }
        
        // Only the first encryption element in the document is read.
        Element rootElement = (Element) nodeList.item(0);
        if (rootElement == null) {
            return loadList;
        }
        
        NodeList elementList = rootElement.getElementsByTagName("EncryptedData");
        if (elementList == null) {
            return null;
        }
        
        int count = elementList.getLength();
        for (int i = 0; i < count; i++) {
            FileEntry encItem = new FileEntry();
            Element encElement = (Element) elementList.item(i);
            
            NodeList encMethodList = encElement.getElementsByTagName("EncryptionMethod");
            if (encMethodList == null) {
                return null;
            }
            // Only the first EncryptionMethod and the first CipherReference of each entry are
            // used.
            Element algorithmElement = (Element) encMethodList.item(0);                    
            encItem.title = xmlParser.getAttribute(algorithmElement, "Algorithm");
            
            NodeList cipherReferenceList = encElement.getElementsByTagName("CipherReference");
            if (cipherReferenceList == null) {
                return null;
            }
            Element cipherReferenceElement = (Element) cipherReferenceList.item(0);
            String cipherURI = xmlParser.getAttribute(cipherReferenceElement, "URI");
            // For example, dirPath "/books/x" with URI "OEBPS/fonts/a.otf" gives
            // "/books/x/OEBPS/fonts/a.otf". The URI is joined as written.
            encItem.path = dirPath + "/" + cipherURI;
            
            loadList.add(encItem);
        }
        
        return loadList;
    }
}
