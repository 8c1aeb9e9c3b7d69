// Stand-in for the Oracle XDK's oracle.xml.parser.v2.XMLElement; not the vendor's code. Here an Element view of a
// JDK DOM element (see XMLDocument.wrap), so that element nodes of the parsed tree can be cast to it.
package oracle.xml.parser.v2;

import org.w3c.dom.Element;

/**
 * This is an interface here, while the XDK's XMLElement is a class.
 */
public interface XMLElement extends Element
{
}
