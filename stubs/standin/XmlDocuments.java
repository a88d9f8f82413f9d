// Stand-in for Integration Server: the one conversion of its built-in XML services that the
// callers of the profiler's XML streams need, XML into a document.
package standin;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class XmlDocuments
{
    /**
     * The root element becomes the single key of the result. An attribute becomes "@name", a child
     * element is keyed by its name; elements that repeat, or whose names are listed as arrays, become
     * arrays (String[] for text-only elements); a text-only element without attributes becomes a String.
     */
    public static IData parse(InputStream xml, String... arrayNames) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        IData document = IDataFactory.create();
        IDataCursor cursor = document.getCursor();

        cursor.insertAfter(root.getTagName(), convert(root, Arrays.asList(arrayNames)));
        cursor.destroy();
        return document;
    }

    private static boolean isTextOnly(Element element)
    {
        return element.getAttributes().getLength() == 0 && children(element).isEmpty();
    }

    private static Object convert(Element element, List<String> arrayNames)
    {
        if (isTextOnly(element)) return element.getTextContent();

        IData document = IDataFactory.create();
        IDataCursor cursor = document.getCursor();
        NamedNodeMap attributes = element.getAttributes();
        Map<String, List<Element>> groups = new LinkedHashMap<String, List<Element>>();
        StringBuilder text = new StringBuilder();

        for (int i = 0; i < attributes.getLength(); i++)
        {
            cursor.insertAfter("@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                groups.computeIfAbsent(child.getNodeName(), name -> new ArrayList<Element>()).add((Element)child);
            }
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(child.getNodeValue());
            }
        }
        if (text.toString().trim().length() > 0) cursor.insertAfter("*body", text.toString());
        for (Map.Entry<String, List<Element>> group : groups.entrySet())
        {
            List<Element> elements = group.getValue();

            if (elements.size() == 1 && !arrayNames.contains(group.getKey()))
            {
                cursor.insertAfter(group.getKey(), convert(elements.get(0), arrayNames));
                continue;
            }

            boolean allText = elements.stream().allMatch(XmlDocuments::isTextOnly);
            Object[] values = allText ? new String[elements.size()] : new IData[elements.size()];

            for (int i = 0; i < values.length; i++)
            {
                Object value = convert(elements.get(i), arrayNames);

                values[i] = (value instanceof String && !allText) ? body((String)value) : value;
            }
            cursor.insertAfter(group.getKey(), values);
        }
        cursor.destroy();
        return document;
    }

    private static List<Element> children(Element element)
    {
        List<Element> children = new ArrayList<Element>();

        for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling())
        {
            if (child instanceof Element) children.add((Element)child);
        }
        return children;
    }

    private static IData body(String text)
    {
        IData document = IDataFactory.create();
        IDataCursor cursor = document.getCursor();

        cursor.insertAfter("*body", text);
        cursor.destroy();
        return document;
    }
}
