package me.firecracker.common.Model.concept;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one article from a PubMed efetch response (retmode=xml, rettype=abstract): the first
 * ArticleTitle and all its AbstractText parts.
 */
public class PubMedXmlParser {

    private static final String ARTICLE_URL = "https://pubmed.ncbi.nlm.nih.gov/";

    private final String mId;

    public PubMedXmlParser(String id) {
        mId = id;
    }

    /**
     * Returns a link resource with the PubMed id, title, abstract and the article's PubMed page, or
     * null when the response holds no article title.
     */
    public ConceptResource parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);

            String title = null;
            StringBuilder abstractText = new StringBuilder();

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("ArticleTitle".equals(name) && title == null) {
                        title = readText(parser);
                    } else if ("AbstractText".equals(name)) {
                        // Structured abstracts come in labelled parts (BACKGROUND, METHODS, ...).
                        String label = parser.getAttributeValue(null, "Label");
                        String part = readText(parser);
                        if (abstractText.length() > 0) {
                            abstractText.append("\n");
                        }
                        if (label != null) {
                            abstractText.append(label).append(": ");
                        }
                        abstractText.append(part);
                    }
                }
                event = parser.next();
            }

            if (title == null) {
                return null;
            }
            return new WikipediaConceptResource(mId, title, abstractText.toString(), ARTICLE_URL + mId + "/");
        } finally {
            in.close();
        }
    }

    /**
     * Reads the text of the current element, including text inside markup such as i or sup, and
     * leaves the parser on the element's end tag.
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return sb.toString().trim();
    }
}
