/*
 * Writes nested elements indented by two spaces. Checks that a quote in an attribute and the < and
 * & in text are escaped, and that an element with no content is written as an empty tag. Close
 * must also write the end tag of the still-open root.
 */
package oracle.beam.common.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class XmlTextWriterTest
{
	@Test
	public void writesNestedElementsAttributesAndEscapedText() throws Exception
	{
		StringWriter oString = new StringWriter();
		XmlTextWriter oWriter = new XmlTextWriter(oString);
		oWriter.setFormatting(XmlTextWriter.Formatting.Indented);
		oWriter.setIndentation(2);
		oWriter.writeStartElement("ExternalTable");
		oWriter.writeAttributeString("name", "A\"B");
		oWriter.writeStartElement("Column");
		oWriter.writeAttributeString("type", "INTEGER");
		oWriter.writeString("x < y & z");
		oWriter.writeEndElement();
		oWriter.writeStartElement("Empty");
		oWriter.writeEndElement();
		oWriter.close();
		assertEquals("<ExternalTable name=\"A&quot;B\">\n  <Column type=\"INTEGER\">x &lt; y &amp; z</Column>\n  <Empty/>\n</ExternalTable>",
			oString.toString());
	}
}
