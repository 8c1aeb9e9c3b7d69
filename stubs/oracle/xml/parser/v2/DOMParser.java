// Stand-in for the Oracle XDK's oracle.xml.parser.v2.DOMParser, over the JDK's DOM parser; not the vendor's code.
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class DOMParser
{
	private XMLDocument m_oDocument;

	public void parse(InputSource in_oSource) throws Exception
	{
		DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
		// Text and CDATA of one element come back as one text node, as the callers read only the first child
		oFactory.setCoalescing(true);
		m_oDocument = new XMLDocument(oFactory.newDocumentBuilder().parse(in_oSource));
	}

	public XMLDocument getDocument()
	{
		return m_oDocument;
	}
}
