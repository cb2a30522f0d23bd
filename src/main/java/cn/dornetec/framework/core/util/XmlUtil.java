/*
 * Offers static XML helpers: a character-scan estimate of tag nesting depth, XML-to-JSON and
 * JSON-to-XML conversion by piping a StAX event reader into a StAXON or standard event writer, and
 * template filling. For template filling, doc2XmlTempldate parses the XML, getNodes walks it
 * depth-first replacing "?" placeholders, and xmlPath2JsonPath plus getJsonPathValue turn each
 * placeholder's location into a lookup in a BSON Document. No state is shared between calls.
 */
package cn.dornetec.framework.core.util;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.json.JsonXMLOutputFactory;
import de.odysseus.staxon.xml.util.PrettyXMLEventWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlUtil {

	/**
	 * 获取xml字符串的的层次结构
	 *
	 * @param xmlStr
	 * @return
	 * @throws Exception 异常
	 */
	public static int xmlDepper(String xmlStr) throws Exception {
		// Only '<' and '/' carry weight; any such character counts, including ones inside text or
		// attribute values. Trace for "<a><b/></a>": '<a' gives 1, '<b' gives 2, '/' of "b/" gives
		// 1, the '<' of "</a" is skipped because '/' follows it, and that '/' gives 0, so the
		// result is 2.
		HashMap<String, Integer> tagDeltas = new HashMap<String, Integer>();
		tagDeltas.put("<", 1);
		tagDeltas.put("/", -1);
		int max = 0;//最大深度
		int count = 0;//临时计数器
		long length = xmlStr.length();
		String key;
		String nextKey;
		for (int i = 0; i < length; i++) {
			key = String.valueOf(xmlStr.charAt(i));
			long nextCount = i + 1;
			// Clamping lets the last character be compared with itself instead of reading past the
			// end.
			if (nextCount >= length) {
				nextCount = length - 1;
			}
			nextKey = String.valueOf(xmlStr.charAt((int) nextCount));
			if (tagDeltas.containsKey(key) && !nextKey.equals("/")) {
				int delta = tagDeltas.get(key);
				count = count + delta;
				if (count > max) {
					max = count;
				}
			}
		}
		// A non-zero balance is only logged; the maximum is still returned.
		if (count != 0) {//若等于0，xml正确
			LogUtil.info("xml format error!");
		}
		return max;
	}

    /**
     * xml转json
     * @param xmlString
     * @return
     */
    public static String XmlToJson(String xmlString) {

        StringReader input = new StringReader(xmlString);
        StringWriter output = new StringWriter();

        // autoArray groups repeated sibling elements into JSON arrays, and autoPrimitive writes
        // numeric and boolean text as JSON primitives rather than strings.
        JsonXMLConfig config = new JsonXMLConfigBuilder().autoArray(true).
                autoPrimitive(true).prettyPrint(true).build();

        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // 禁止解析外部实体
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader reader = inputFactory.createXMLEventReader(input);
            XMLEventWriter writer = new JsonXMLOutputFactory(config).createXMLEventWriter(output);
            // Copies every event from the XML reader into the JSON writer; closing the writer
            // afterwards flushes the remaining output.
            writer.add(reader);
            reader.close();
            writer.close();
        } catch (Exception e) {
            // On failure the error is logged and rethrown instead of returning partial JSON.
            ExceptionUtil.log(e);
            // The cause is kept so callers can see the parser's error.
            throw new IllegalArgumentException("xml to json conversion failed", e);
        } finally {
            try {
                output.close();
                input.close();
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
        // StringWriter keeps its buffer after close, so the text is still readable here.
        return output.toString();
    }
    /**
     * json转xml
     * @param jsonString
     * @return
     */
    public static String JsonToXml(String jsonString) {

        StringReader input = new StringReader(jsonString);
        StringWriter output = new StringWriter();

        JsonXMLConfig config = new JsonXMLConfigBuilder().multiplePI(false).
                repairingNamespaces(false).build();

        try {
            XMLEventReader reader = new JsonXMLInputFactory(config).createXMLEventReader(input);
            XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(output);
            // Wraps the plain writer so the XML comes out indented.
            writer = new PrettyXMLEventWriter(writer);
            writer.add(reader);
            reader.close();
            writer.close();
        } catch (Exception e) {
            // On failure the error is logged and rethrown instead of returning partial XML.
            ExceptionUtil.log(e);
            throw new IllegalArgumentException("json to xml conversion failed", e);
        } finally {
            try {
                output.close();
                input.close();
            } catch (Exception e) {
                ExceptionUtil.log(e);
            }
        }
        //去掉xml首行值
        if (output.toString().indexOf("<?xml") == 0) {
            // Cuts everything up to the first '>', so `<?xml version="1.0" ?><a>1</a>` becomes
            // `<a>1</a>`.
            return output.toString().substring(output.toString().indexOf(">") + 1);
        } else {
            return output.toString();
        }

    }

    /**
     * json模版替换xml模版的值
     *
     * @param jsonDoc
     * @param xmlStr
     * @return
     * @throws Exception
     */
    public static String doc2XmlTempldate(Document jsonDoc,String xmlStr) throws Exception {
        SAXReader sr=new SAXReader();//创建一个SAXReader对象
        // 禁止加载外部实体与外部DTD
        sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The template is handed to the parser as UTF-8 bytes, so characters outside ASCII must
        // survive that encoding.
        byte[] xmlStrBuffer = xmlStr.getBytes("utf-8");
        InputStream in = new ByteArrayInputStream(xmlStrBuffer);
        org.dom4j.Document document = sr.read(in);       //inputStream读取的是xml的字节流
        Element root = document.getRootElement();    //获取根元素
        // Placeholders are replaced in the parsed tree itself, and the mutated tree is then
        // serialized.
        getNodes(root,jsonDoc);
       return document.asXML();
    }

    /**获取元素与属性
     *
     */
    private static void getNodes(Element node, Document jsonDoc){
        String nodeText = node.getTextTrim ();
        String xmlPath = "";
        String jsonPath = "";
        String jsonValue ="";
        // Element text that is exactly "?" after trimming is looked up by the element's own name
        // alone, so a nested element resolves against the top level of jsonDoc, not under its
        // parents.
        if(nodeText.equals("?")) {
            //元素
            jsonPath = node.getName();
            jsonValue = getJsonPathValue(jsonDoc,jsonPath);
            node.setText(jsonValue);
        }
        // 获取属性值的ArrayList
        List<Attribute> listAttr = node.attributes();
        for (Attribute attr:listAttr) // 便历属性
        {
            String attrValue = attr.getValue ();
            if(attrValue.equals("?")) {
                //属性
                xmlPath = attr.getUniquePath();
                jsonPath = xmlPath2JsonPath(xmlPath);
                jsonValue = getJsonPathValue(jsonDoc,jsonPath);
                attr.setValue(jsonValue);
            }
        }

        // Recursion comes after the node's own text and attributes, so replacement runs in
        // document order.
        List<Element> listElement=node.elements();//所有一级子节点的list
        for (Element e  :  listElement) {
            getNodes(e,jsonDoc);
        }

    }
    /**
     * xml路径转json路径
     * /elementname 转elementname
     * /elementname/@attrname 转elementname.attrname
     * @return
     */
    private static String xmlPath2JsonPath(String xmlPath)
    {
        StringBuilder jsonPathSb = new StringBuilder();
        // A leading '/' yields an empty first item, which the blank check drops.
        String[] xmlPathArray = xmlPath.split("/");
        for (String s : xmlPathArray) {
            if (StringUtils.isNotBlank(s)) {
                String pathItem = s;
                // The '@' marking an attribute is stripped, so "/order/item/@id" becomes
                // "order.item.id".
                if (pathItem.startsWith("@")) {
                    pathItem = pathItem.substring(1);
                }
                if (jsonPathSb.length() > 0) {
                    jsonPathSb.append(".");
                }
                jsonPathSb.append(pathItem);
            }
        }
        return jsonPathSb.toString();
    }

    /**
     * 获取json path的值
     * @param jsonDoc
     * @param jsonPath   elementname 或 elementname.attrname
     * @return
     */
    private static String getJsonPathValue(Document jsonDoc,String jsonPath) {
        String[] jsonPathArray = StringUtils.split(jsonPath, ".");
        Document vdoc = new Document();
        // Lookups walk this shallow copy, and vdoc is reassigned to nested Documents as the path
        // descends.
        vdoc.putAll(jsonDoc);
        int depth=0;
        for (String fieldId : jsonPathArray) {
            Object fieldValue = vdoc.get(fieldId);
            if (depth==(jsonPathArray.length-1)) {//最后一层
                // A Document at the last segment is treated as an element holding a "content"
                // field, as the XML-to-JSON form does for elements with attributes; without that
                // field the result is empty.
                if (fieldValue instanceof Document) {
                    vdoc = (Document) fieldValue;
                    if (vdoc.containsKey("content")) {
                        return DocumentUtil.getString(vdoc, "content");
                    } else {
                        return "";
                    }
                } else if (fieldValue == null) {
                    return "";
                }else
                {
                    return fieldValue.toString();
                }
            } else {
                if (fieldValue instanceof Document) {
                    vdoc = (Document) fieldValue;
                }else {
                    if (fieldValue == null) {
                        return "";
                    } else {
                        return fieldValue.toString();
                    }
                }
            }
            depth++;
        }
        // Reached only when the path has no segments, e.g. an empty jsonPath.
        return "";
    }
}
