/*
 * Builds an EntityBookInfo for an unpacked EPUB directory. loadBookInfo finds the package document
 * through META-INF/container.xml; parseOpf then reads it via FileUtil.readDecryptedText and fills
 * in metadata, DRM version, layout codes, cover and table-of-contents href. The layout result
 * depends on the rendition metadata, the platform option files in META-INF, the spine's
 * page-progression-direction and FileUtil.isVerticalMode. Where a file or element is missing,
 * parseOpf returns the info built so far, leaving the remaining fields at their defaults.
 */
package com.calrovio.epub.reader.parser;

import android.content.Context;

import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpubParser {
    private Context context;
    
    public EpubParser(Context context) {
        this.context = context;
    }
    
    public EntityBookInfo loadBookInfo(String dirPath, String drmCode) {
        // With no rootfile path, a blank EntityBookInfo is returned. The path is relative to
        // dirPath, so "OEBPS/content.opf" becomes dirPath + "/OEBPS/content.opf".
        String opfPath = findRootFilePath(dirPath, drmCode);
        EntityBookInfo info = new EntityBookInfo();
        if (!opfPath.equals("")) {
            opfPath = dirPath + "/" + opfPath;
            info = parseOpf(opfPath, dirPath, drmCode);
        }
        return info;
    }

    public EntityBookInfo parseOpf(String filePath, String dirPath, String drmCode) {
        EntityBookInfo info = new EntityBookInfo();
        // For "/books/x/OEBPS/content.opf", opfDir is "/books/x/OEBPS" and opfName is
        // "content.opf". filePath must contain a '/', or substring throws.
        String str3 = filePath.substring(0, filePath.lastIndexOf("/"));
        String str4 = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        info.opfDir = str3;
        info.opfName = str4;
        
        String xmlString = FileUtil.readDecryptedText(str3, str4, "", "", "", context);
        if (xmlString.equals("")) {
            return info;
        }
        
        XmlParser xmlParser = new XmlParser(xmlString);
        Document document = xmlParser.parse();
        if (document == null) {
            return info;
        }
        
        // Without a metadata element, only opfDir and opfName are set, and the manifest step is
        // skipped too.
        NodeList nodeList = document.getElementsByTagName("metadata");
        if (nodeList == null || nodeList.getLength() < 1) {
            return info;
        }
        
        Element element = (Element) nodeList.item(0);
        if (element != null) {
            info.title = xmlParser.getElementText(element, "dc:title");
            info.identifierIsbn = xmlParser.getElementTextByAttribute(element, "dc:identifier", "opf:scheme", "ISBN");
            info.subject = xmlParser.getElementText(element, "dc:subject");
            info.creator = xmlParser.getElementText(element, "dc:creator");
            info.contributor = xmlParser.getElementText(element, "dc:contributor");
            info.publisher = xmlParser.getElementText(element, "dc:publisher");
            info.language = xmlParser.getElementText(element, "dc:language");
            // identifier and bookId get the same dc:identifier text, while identifierIsbn takes
            // only the identifier whose opf:scheme is ISBN.
            info.identifier = xmlParser.getElementText(element, "dc:identifier");
            info.bookId = xmlParser.getElementText(element, "dc:identifier");
            
            info.drmVersion = xmlParser.getElementText(element, "drm_version");
            // A drm_version from the metadata is kept. When it is absent, the value is "0" if the
            // decrypted drmCode contains "calrovio_DRM" and "-1" otherwise.
            String decryptCode = DrmUtil.decrypt(drmCode);    
            if (decryptCode.indexOf("calrovio_DRM") != -1) {
                if (info.drmVersion.equals("")) {
                    info.drmVersion = "0";
                }
            } else {
                if (info.drmVersion.equals("")) {
                    info.drmVersion = "-1";
                }
            }

            int layoutCode = 0;
            int spreadCode = 0;
            info.coverContent = xmlParser.getAttributeByAttribute(element, "meta", "name", "cover", "content");
            String fixedLayoutText = xmlParser.getElementTextByAttribute(element, "meta", "property", "rendition:layout").trim();
            // Because of the short-circuit ||, isFixedLayoutBook and its META-INF scan run only
            // when rendition:layout is not "pre-paginated".
            if (fixedLayoutText.equals("pre-paginated") || isFixedLayoutBook(dirPath, drmCode, info.identifier)) {
                // fixed layout: spread and orientation come from the rendition metadata
                String spreadText = xmlParser.getElementTextByAttribute(element, "meta", "property", "rendition:spread").trim().toLowerCase();
                // Any other spread value, including an empty one, gives 2.
                if (spreadText.equals("none")) {
                    spreadCode = 1;
                } else {
                    spreadCode = 2;
                }
                
                String viewModeText = xmlParser.getElementTextByAttribute(element, "meta", "property", "rendition:orientation");
                // The orientation stays at its default unless the value is landscape (2) or
                // portrait (1); a value such as "auto" changes nothing.
                if (viewModeText.trim().toLowerCase().equals("landscape")) {
                    info.screenOrientation = 2;
                } else if (viewModeText.trim().toLowerCase().equals("portrait")) {
                    info.screenOrientation = 1;
                }
                
                layoutCode = getSpreadLayoutCode(xmlParser, document, str3, drmCode, info.identifier);
            } else {
                // In this branch pageSpread is always 1, and epubFormat is 1, 2 or 3.
                layoutCode = getFixedSpreadLayoutCode(xmlParser, document, str3, drmCode, info.identifier, info.drmVersion);
                spreadCode = 1;
            }
            // Codes 4 and 5 come only from the fixed-layout branch and 1 to 3 only from the other,
            // so epubFormat alone shows which branch ran.
            info.epubFormat = layoutCode;
            info.pageSpread = spreadCode;
        }
        
        nodeList = document.getElementsByTagName("manifest");
        if (nodeList == null || nodeList.getLength() < 1) {
            return info;
        }
        
        element = (Element) nodeList.item(0);
        if (element == null) {
            return info;
        }

        // The cover is the href of the manifest item whose id equals the cover meta content, with
        // that id defaulting to "cover-image". If that finds nothing, the item with properties
        // "cover-image" is used.
        if (info.coverContent.equals("")) {
            info.coverContent = "cover-image";
        }
        info.coverImg = xmlParser.getAttributeByAttribute(element, "item", "id", info.coverContent, "href");
        
        if (info.coverImg.equals("")) {
            info.coverImg = xmlParser.getAttributeByAttribute(element, "item", "properties", "cover-image", "href");
        }
        
        // The TOC href is the first non-empty result, tried in order: the nav item, the NCX media
        // type, id "ncx", id "toc", and finally findAttributeMatching with ".ncx" and "toc.".
        String href = xmlParser.getAttributeByAttribute(element, "item", "properties", "nav", "href");
        if (href.equals("")) {
            href = xmlParser.getAttributeByAttribute(element, "item", "media-type", "application/x-dtbncx+xml", "href");
        }
        if (href.equals("")) {
            href = xmlParser.getAttributeByAttribute(element, "item", "id", "ncx", "href");
        }
        if (href.equals("")) {
            href = xmlParser.getAttributeByAttribute(element, "item", "id", "toc", "href");
        }
        if (href.equals("")) {
            href = xmlParser.findAttributeMatching(element, "item", "href", ".ncx", "toc.");
        }
        info.tocName = href;
        
        return info;
    }

    // fixed layout (determined by the platform options in the META-INF files)
    private boolean isFixedLayoutBook(String dirPath, String drmCode, String identifier) {
        // Checks each plain file directly inside META-INF except container.xml. Files that are
        // empty, do not parse or lack a platform element are skipped; the first file whose
        // fixed-layout option text is exactly "true" makes the result true.
        String dirName = dirPath + "/META-INF";
        
        File rootDir = new File(dirName);
        File[] protectedFiles = rootDir.listFiles();
        for (File file : protectedFiles) {
            // skip folders
            if (file.isDirectory()) {
                continue;
            }
            String fileName = file.getName();
            if (fileName.equals("container.xml")) {
                continue;
            }
            
            String fileContent = FileUtil.readDecryptedText(dirName, fileName, "", "", "", context);
            if (fileContent.equals("")) {
                continue;
            }
            
            XmlParser xmlParser = new XmlParser(fileContent);
            Document document = xmlParser.parse();
            if (document == null) {
                continue;
            }
            
            NodeList nodeList = document.getElementsByTagName("platform");
            if (nodeList == null || nodeList.getLength() < 1) {
                continue;
            }
            
            // Only the first platform element of each file is checked, and a value such as "TRUE"
            // does not count.
            Element metaEle = (Element) nodeList.item(0);
            if (metaEle == null) {
                continue;
            }
            String optionValue = xmlParser.getElementTextByAttribute(metaEle, "option", "name", "fixed-layout");
            if (optionValue.equals("true")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns 5 when the first spine element's page-progression-direction is "rtl", and 4
     * otherwise, including when no spine exists.
     */
    private int getSpreadLayoutCode(XmlParser xmlParser, Document document, String str3, String drmCode, String identifier) {
        int code = 4;
        String attributeValue;
        NodeList nodeList = document.getElementsByTagName("spine");
        if (nodeList != null && nodeList.getLength() >= 1) {
            attributeValue = xmlParser.getAttribute(nodeList.item(0), "page-progression-direction");
            // rtl page progression gives the rtl code, anything else keeps the ltr code
            if (attributeValue.equals("rtl")) {
                code = 5;
            }
        }
        return code;
    }

    /**
     * Returns 1 by default. An rtl spine gives 2, raised to 3 when FileUtil.isVerticalMode returns
     * true for the OPF directory, drmCode, identifier and drmVersion; that check runs only for rtl
     * books.
     */
    private int getFixedSpreadLayoutCode(XmlParser xmlParser, Document document, String str3, String drmCode, String identifier, String drmVersion) {
        int code = 1;
        
        NodeList nodeList = document.getElementsByTagName("spine");
        if ((nodeList != null) && nodeList.getLength() >= 1) {
            String attributeVale = xmlParser.getAttribute(nodeList.item(0), "page-progression-direction");
            if (attributeVale.equals("rtl")) {
                code = 2;
                if (fileExists(str3, drmCode, identifier, drmVersion)) {
                    code = 3;
                }
            }            
        }
        return code;
    }
    
    /**
     * Returns the full-path of the first rootfile in META-INF/container.xml, or "" when the text
     * is empty, does not parse or has no rootfile element.
     */
    public String findRootFilePath(String dirPath, String drmCode) {
        String filePath = dirPath + "/META-INF";
        String xmlString = FileUtil.readDecryptedText(filePath, "container.xml", "", "", "", context);
        if (xmlString.equals("")) {
            return "";
        }        
        
        XmlParser xmlParser = new XmlParser(xmlString);
        Document document = xmlParser.parse();
        if (document == null) {
            return "";
        }
        
        NodeList nodeList = document.getElementsByTagName("rootfile");
        if (nodeList == null) {
            return "";
        }
        if (nodeList.getLength() < 1) {
            return "";
        }
        
        Element rootElement = (Element) nodeList.item(0);
        if (rootElement != null) {
            String rootFilePath = xmlParser.getAttribute(rootElement, "full-path");
            xmlParser.getAttribute(rootElement, "media-type");
            return rootFilePath;
        }
        return "";
    }
    
    /**
     * Delegates to FileUtil.isVerticalMode; its answer alone decides between codes 2 and 3 in
     * getFixedSpreadLayoutCode.
     */
    private boolean fileExists(String dirPath, String drmCode, String identifier, String drmVersion) {
        return FileUtil.isVerticalMode(dirPath, drmCode, identifier, drmVersion, context);
    }
}
