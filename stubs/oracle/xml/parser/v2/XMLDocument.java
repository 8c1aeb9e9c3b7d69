// Stand-in for the Oracle XDK's oracle.xml.parser.v2.XMLDocument (a parsed document), over the JDK's DOM; not the vendor's code.
package oracle.xml.parser.v2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDocument
{
	private final Document m_oDocument;

	XMLDocument(Document in_oDocument)
	{
		m_oDocument = in_oDocument;
	}

	public XMLElement getDocumentElement()
	{
		return (XMLElement)wrap(Element.class, m_oDocument.getDocumentElement());
	}

	/** Element nodes, also those reached through NodeLists, come back as XMLElement; other nodes as they are. */
	static Object wrap(Class<?> in_oType, Object in_oValue)
	{
		if (in_oType != NodeList.class && in_oValue instanceof Element && !(in_oValue instanceof XMLElement))
		{
			// Each call makes a new proxy, so one element fetched twice is not ==, unlike in the
			// XDK.
			return Proxy.newProxyInstance(XMLElement.class.getClassLoader(), new Class<?>[] { XMLElement.class },
				(oProxy, oMethod, oArgs) ->
				{
					try
					{
						return wrap(oMethod.getReturnType(), oMethod.invoke(in_oValue, oArgs));
					}
					catch (InvocationTargetException e)
					{
						throw e.getCause();
					}
				});
		}
		if (in_oType == NodeList.class && in_oValue != null)
		{
			NodeList oList = (NodeList)in_oValue;
			return new NodeList()
			{
				public org.w3c.dom.Node item(int in_iIndex)
				{
					return (org.w3c.dom.Node)wrap(Element.class, oList.item(in_iIndex));
				}

				public int getLength()
				{
					return oList.getLength();
				}
			};
		}
		return in_oValue;
	}
}
