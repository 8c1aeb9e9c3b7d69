/*
 * Writes XML straight to a Writer and keeps a stack of open element names, so each end tag knows
 * its name. A start tag stays open, without its '>', until the next element, text or end, so
 * attributes can still be added and an empty element closes as "/>". In Indented mode, start tags
 * and the end tags of elements without text begin a new line, indented by depth times the
 * indentation.
 */
package oracle.beam.common.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A streaming XML writer: elements, attributes and text are written as they come, escaped, optionally indented.
 */
public class XmlTextWriter
{
	public enum Formatting
	{
		None, Indented
	}

	private final Writer m_oWriter;
	private final Deque<String> m_oOpen = new ArrayDeque<String>();
	private Formatting m_eFormatting = Formatting.None;
	private int m_iIndentation = 2;
	private boolean m_bStartTagOpen;
	private boolean m_bHasText;
	private boolean m_bStarted;

	public XmlTextWriter(Writer in_oWriter)
	{
		m_oWriter = in_oWriter;
	}

	public void setFormatting(Formatting in_eFormatting)
	{
		m_eFormatting = in_eFormatting;
	}

	public void setIndentation(int in_iIndentation)
	{
		m_iIndentation = in_iIndentation;
	}

	public void writeStartElement(String in_strName) throws IOException
	{
		closeStartTag();
		newLine(m_oOpen.size());
		m_bStarted = true;
		m_oWriter.write("<" + in_strName);
		m_oOpen.push(in_strName);
		m_bStartTagOpen = true;
		m_bHasText = false;
	}

	/**
	 * This writes into the open start tag, so it belongs right after writeStartElement and before
	 * any text or child.
	 */
	public void writeAttributeString(String in_strName, String in_strValue) throws IOException
	{
		m_oWriter.write(" " + in_strName + "=\"" + escape(in_strValue, true) + "\"");
	}

	public void writeString(String in_strText) throws IOException
	{
		closeStartTag();
		m_oWriter.write(escape(in_strText, false));
		m_bHasText = true;
	}

	public void writeEndElement() throws IOException
	{
		String strName = m_oOpen.pop();
		if (m_bStartTagOpen)
			m_oWriter.write("/>");
		else
		{
			// After child elements the end tag starts its own line; after text it follows
			// directly, as in <a>x</a>.
			if (!m_bHasText)
				newLine(m_oOpen.size());
			m_oWriter.write("</" + strName + ">");
		}
		m_bStartTagOpen = false;
		m_bHasText = false;
	}

	public void close() throws IOException
	{
		while (!m_oOpen.isEmpty())
			writeEndElement();
		m_oWriter.close();
	}

	private void closeStartTag() throws IOException
	{
		if (m_bStartTagOpen)
			m_oWriter.write(">");
		m_bStartTagOpen = false;
	}

	private void newLine(int in_iDepth) throws IOException
	{
		// m_bStarted stops a newline from being written before the first start tag.
		if (m_eFormatting == Formatting.Indented && m_bStarted)
			m_oWriter.write("\n" + " ".repeat(in_iDepth * m_iIndentation));
	}

	private static String escape(String in_strText, boolean in_bAttribute)
	{
		if (in_strText == null)
			return "";
		// & is replaced first, so the entities made by the later replacements are not escaped a
		// second time.
		String strText = in_strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return in_bAttribute ? strText.replace("\"", "&quot;") : strText;
	}
}
