// Stand-in for the CQL engine behind the BAM server's "cqService" (Oracle CEP); not the vendor's code.
// It keeps the registered continuous queries by id with their state and reads their result columns from the CQL
// text. It runs no streams. One instance serves the process: BeamServiceLocator's "cqService".
package standin.cql;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.beam.cqservice.services.CQService;
import oracle.beam.cqservice.services.ColumnMetadata;
import oracle.beam.cqservice.services.QueryInfo;
import oracle.beam.cqservice.services.QueryInfo.QueryStatus;
import oracle.cep.exceptions.CEPException;
import oracle.cep.exceptions.CEPException.ErrorCode;

public class CQEngine implements CQService
{
	private static final Logger s_oLogger = Logger.getLogger(CQEngine.class.getName());

	private static final Pattern c_oAlter = Pattern.compile("(?is)alter\\s+query\\s+(\\S+)\\s+(start|stop)\\s*;?");
	private static final Pattern c_oDrop = Pattern.compile("(?is)drop\\s+query\\s+(\\S+)\\s*;?");
	private static final Pattern c_oCreate = Pattern.compile("(?is)create\\s+query\\s+(\\S+)\\s+as\\s+(.*)");
	private static final Pattern c_oScheduled = Pattern.compile("(?is)create\\s+scheduled\\s+query\\s+(\\S+)\\s+as\\s+\"(.*)\""
		+ "\\s+refresh\\s+on\\s+\"([^\"]*)\"\\s+every\\s+(.+?)(\\s+start\\s+immediate)?\\s*");
	private static final Pattern c_oDestination = Pattern.compile("(?is)\\s+destination\\s+\"([^\"]*)\"\\s*;?\\s*$");
	private static final Pattern c_oEvery = Pattern.compile("(?i)\\d+\\s+(second|minute|hour|day|week|month|year)s?");
	private static final Pattern c_oId = Pattern.compile("[A-Za-z_][\\w$#]*(\\.[A-Za-z_][\\w$#]*)*|\"[^\"]+\"");
	private static final Set<String> c_setReserved = new HashSet<String>(Arrays.asList("select", "from", "where",
		"group", "having", "order", "by", "as", "query", "create", "alter", "drop", "start", "stop", "stream",
		"relation", "istream", "rstream", "dstream", "and", "or", "not", "null", "destination", "scheduled", "view"));
	private static final Set<String> c_setNotAlias = new HashSet<String>(Arrays.asList("end", "null", "true", "false",
		"and", "or", "not", "is", "in", "like", "between", "when", "then", "else", "case", "distinct"));

	/** id (lower case) -> state */
	private final Map<String, QueryInfo> m_mapQueries = new HashMap<String, QueryInfo>();
	/** id (lower case) -> result columns */
	private final Map<String, List<ColumnMetadata>> m_mapColumns = new HashMap<String, List<ColumnMetadata>>();

	@Override
	public synchronized void registerCQ(String in_strDDL) throws CEPException
	{
		s_oLogger.log(Level.FINE, "CQL DDL: {0}", in_strDDL);
		String strDDL = in_strDDL == null ? "" : in_strDDL.trim();
		Matcher oMatcher;
		if ((oMatcher = c_oAlter.matcher(strDDL)).matches())
		{
			String strKey = getKnownKey(oMatcher.group(1));
			QueryStatus eStatus = "start".equalsIgnoreCase(oMatcher.group(2)) ? QueryStatus.ACTIVE : QueryStatus.INACTIVE;
			// Start and stop only replace the stored status with ACTIVE or INACTIVE. Nothing
			// begins or stops producing results here, unlike the CQL engine, where starting a
			// query sets it running.
			m_mapQueries.put(strKey, new QueryInfo(m_mapQueries.get(strKey).getId(), eStatus));
		}
		else if ((oMatcher = c_oDrop.matcher(strDDL)).matches())
		{
			String strKey = getKnownKey(oMatcher.group(1));
			m_mapQueries.remove(strKey);
			m_mapColumns.remove(strKey);
		}
		else if (strDDL.matches("(?is)create\\s+scheduled\\s+query\\b.*"))
		{
			// A trailing DESTINATION clause is cut off before matching, and its target is kept
			// nowhere, whereas the engine delivers the query's output to that destination.
			Matcher oDest = c_oDestination.matcher(strDDL);
			String strStatement = oDest.find() ? strDDL.substring(0, oDest.start()) : strDDL;
			if (!(oMatcher = c_oScheduled.matcher(strStatement)).matches())
				throw new CEPException(ErrorCode.DDL_ERROR, "expected CREATE SCHEDULED QUERY id AS \"query\" REFRESH ON \"time\" EVERY n unit [START IMMEDIATE]: " + strDDL);
			if (!c_oEvery.matcher(oMatcher.group(4).trim()).matches())
				throw new CEPException(ErrorCode.SYNTAX_ERROR, "bad refresh interval: " + oMatcher.group(4));
			try
			{
				// The refresh time and the EVERY interval are only checked for form and then
				// dropped, so nothing is ever refreshed on a schedule as the engine would do.
				// START IMMEDIATE only makes the stored status ACTIVE.
				new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a Z", Locale.US).parse(oMatcher.group(3));
			}
			catch (ParseException oException)
			{
				throw new CEPException(ErrorCode.SYNTAX_ERROR, "bad refresh time: " + oMatcher.group(3));
			}
			addQuery(oMatcher.group(1), oMatcher.group(2), oMatcher.group(5) != null ? QueryStatus.ACTIVE : QueryStatus.INACTIVE);
		}
		else if ((oMatcher = c_oCreate.matcher(strDDL)).matches())
		{
			Matcher oDest = c_oDestination.matcher(oMatcher.group(2));
			String strBody = oDest.find() ? oMatcher.group(2).substring(0, oDest.start()) : oMatcher.group(2);
			if (strBody.trim().isEmpty())
				throw new CEPException(ErrorCode.DDL_ERROR, "no query after AS: " + strDDL);
			addQuery(oMatcher.group(1), strBody, QueryStatus.INACTIVE);
		}
		else if (strDDL.matches("(?is)(create|alter|drop)\\s+query\\b.*"))
		{
			throw new CEPException(ErrorCode.DDL_ERROR, "malformed query DDL: " + strDDL);
		}
		else
		{
			throw new CEPException(ErrorCode.SYNTAX_ERROR, "unknown DDL: " + strDDL);
		}
	}

	@Override
	public synchronized QueryInfo getQueryById(String in_strQueryId)
	{
		return in_strQueryId == null ? null : m_mapQueries.get(getKey(in_strQueryId));
	}

	@Override
	public synchronized Collection<ColumnMetadata> getResultMetadata(String in_strQueryId) throws CEPException
	{
		return new ArrayList<ColumnMetadata>(m_mapColumns.get(getKnownKey(in_strQueryId)));
	}

	private void addQuery(String in_strId, String in_strBody, QueryStatus in_eStatus) throws CEPException
	{
		if (!c_oId.matcher(in_strId).matches())
			throw new CEPException(ErrorCode.INVALID_ID_USED, "invalid query id " + in_strId);
		for (String strPart : in_strId.split("\\."))
			if (c_setReserved.contains(strPart.toLowerCase()))
				throw new CEPException(ErrorCode.RESERVED_WORD_ERROR, "query id " + in_strId + " uses the reserved word " + strPart);
		String strKey = getKey(in_strId);
		if (m_mapQueries.containsKey(strKey))
			throw new CEPException(ErrorCode.QUERY_ALREADY_EXISTS, "query " + in_strId + " already exists");
		List<ColumnMetadata> lstColumns = getColumns(tokenize(in_strBody));
		m_mapQueries.put(strKey, new QueryInfo(unquote(in_strId), in_eStatus));
		m_mapColumns.put(strKey, lstColumns);
	}

	private static String getKey(String in_strId)
	{
		return unquote(in_strId.trim()).toLowerCase();
	}

	private String getKnownKey(String in_strId) throws CEPException
	{
		String strKey = in_strId == null ? null : getKey(in_strId);
		if (strKey == null || !m_mapQueries.containsKey(strKey))
			throw new CEPException(ErrorCode.QUERY_NOT_FOUND, "no query " + in_strId);
		return strKey;
	}

	/** Splits CQL text into words, numbers, quoted strings and symbols; brackets must balance. */
	static List<String> tokenize(String in_strText) throws CEPException
	{
		List<String> lstTokens = new ArrayList<String>();
		StringBuilder oOpen = new StringBuilder();
		int i = 0;
		int iLength = in_strText.length();
		while (i < iLength)
		{
			char c = in_strText.charAt(i);
			int iStart = i;
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			if (c == '\'' || c == '"')
			{
				i = in_strText.indexOf(c, i + 1);
				while (c == '\'' && i > 0 && i + 1 < iLength && in_strText.charAt(i + 1) == '\'')
					i = in_strText.indexOf(c, i + 2);
				if (i < 0)
					throw new CEPException(ErrorCode.SYNTAX_ERROR, "unterminated " + c + " in: " + in_strText);
				i++;
			}
			else if (Character.isLetter(c) || c == '_' || c == '$')
			{
				while (i < iLength && (isWordChar(in_strText.charAt(i)) || (in_strText.charAt(i) == '.' && i + 1 < iLength
					&& (isWordChar(in_strText.charAt(i + 1)) || in_strText.charAt(i + 1) == '*'))))
					i += in_strText.charAt(i) == '.' && in_strText.charAt(i + 1) == '*' ? 2 : 1;
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < iLength && Character.isDigit(in_strText.charAt(i + 1))))
			{
				while (i < iLength && (isWordChar(in_strText.charAt(i)) || in_strText.charAt(i) == '.'))
					i++;
			}
			else
			{
				i += i + 1 < iLength && Arrays.asList("<=", ">=", "<>", "!=", "||").contains(in_strText.substring(i, i + 2)) ? 2 : 1;
				if (c == '(' || c == '[')
					oOpen.append(c);
				else if (c == ')' || c == ']')
				{
					if (oOpen.length() == 0 || oOpen.charAt(oOpen.length() - 1) != (c == ')' ? '(' : '['))
						throw new CEPException(ErrorCode.SYNTAX_ERROR, "unbalanced " + c + " in: " + in_strText);
					oOpen.setLength(oOpen.length() - 1);
				}
			}
			lstTokens.add(in_strText.substring(iStart, i));
		}
		if (oOpen.length() > 0)
			throw new CEPException(ErrorCode.SYNTAX_ERROR, "unclosed " + oOpen + " in: " + in_strText);
		return lstTokens;
	}

	private static boolean isWordChar(char in_c)
	{
		return Character.isLetterOrDigit(in_c) || in_c == '_' || in_c == '$' || in_c == '#';
	}

	/** The result columns of [ISTREAM|RSTREAM|DSTREAM] (SELECT [DISTINCT] list FROM source ...). */
	private static List<ColumnMetadata> getColumns(List<String> in_lstTokens) throws CEPException
	{
		List<String> lstQuery = in_lstTokens;
		if (!lstQuery.isEmpty() && lstQuery.get(0).toLowerCase().matches("[ird]stream"))
		{
			if (lstQuery.size() < 2 || !lstQuery.get(1).equals("("))
				throw new CEPException(ErrorCode.SYNTAX_ERROR, "expected ( after " + lstQuery.get(0));
			lstQuery = lstQuery.subList(2, getClose(lstQuery, 1));
		}
		if (lstQuery.isEmpty() || !lstQuery.get(0).equalsIgnoreCase("select"))
			throw new CEPException(ErrorCode.SYNTAX_ERROR, "expected SELECT at: " + String.join(" ", lstQuery));
		int iFrom = indexOfTop(lstQuery, "from", 1);
		if (iFrom < 0 || iFrom + 1 >= lstQuery.size())
			throw new CEPException(ErrorCode.SYNTAX_ERROR, "expected FROM and a source in: " + String.join(" ", lstQuery));
		String strSource = lstQuery.get(iFrom + 1);
		if (!strSource.equals("(") && !isIdentifier(strSource))
			throw new CEPException(ErrorCode.SYNTAX_ERROR, "bad source " + strSource);
		int iStart = lstQuery.get(1).equalsIgnoreCase("distinct") ? 2 : 1;
		List<ColumnMetadata> lstColumns = new ArrayList<ColumnMetadata>();
		for (int iItem = iStart; iItem <= iFrom; )
		{
			int iEnd = indexOfTop(lstQuery, ",", iItem);
			iEnd = iEnd < 0 || iEnd > iFrom ? iFrom : iEnd;
			if (iEnd == iItem)
				throw new CEPException(ErrorCode.SYNTAX_ERROR, "empty select item before " + lstQuery.get(iEnd));
			List<String> lstItem = lstQuery.subList(iItem, iEnd);
			if (lstItem.size() == 1 && lstItem.get(0).endsWith("*"))
			{
				// the columns of a subquery source; a named stream's columns are not known here
				if (strSource.equals("("))
					lstColumns.addAll(getColumns(lstQuery.subList(iFrom + 2, getClose(lstQuery, iFrom + 1))));
			}
			else
				lstColumns.add(new ColumnMetadata(getName(lstItem), getType(lstItem)));
			iItem = iEnd + 1;
		}
		return lstColumns;
	}

	/** The index of the bracket closing the one at in_iOpen. */
	private static int getClose(List<String> in_lstTokens, int in_iOpen)
	{
		int iDepth = 0;
		for (int i = in_iOpen; i < in_lstTokens.size(); i++)
		{
			String strToken = in_lstTokens.get(i);
			iDepth += strToken.equals("(") || strToken.equals("[") ? 1 : strToken.equals(")") || strToken.equals("]") ? -1 : 0;
			if (iDepth == 0)
				return i;
		}
		return in_lstTokens.size();
	}

	/** The index of the first token equal to in_strWord outside brackets, from in_iFrom on, or -1. */
	private static int indexOfTop(List<String> in_lstTokens, String in_strWord, int in_iFrom)
	{
		int iDepth = 0;
		for (int i = in_iFrom; i < in_lstTokens.size(); i++)
		{
			String strToken = in_lstTokens.get(i);
			if (iDepth == 0 && strToken.equalsIgnoreCase(in_strWord))
				return i;
			iDepth += strToken.equals("(") || strToken.equals("[") ? 1 : strToken.equals(")") || strToken.equals("]") ? -1 : 0;
		}
		return -1;
	}

	private static String getName(List<String> in_lstItem)
	{
		int n = in_lstItem.size();
		String strLast = in_lstItem.get(n - 1);
		if (n >= 3 && in_lstItem.get(n - 2).equalsIgnoreCase("as"))
			return unquote(strLast);
		if (n == 1 && isIdentifier(strLast))
			return unquote(strLast.substring(strLast.lastIndexOf('.') + 1));
		String strBefore = n >= 2 ? in_lstItem.get(n - 2) : "";
		if (n >= 2 && isIdentifier(strLast) && !c_setNotAlias.contains(strLast.toLowerCase())
			&& (strBefore.equals(")") || isIdentifier(strBefore) || Character.isDigit(strBefore.charAt(0)) || strBefore.startsWith("'")))
			return unquote(strLast);
		return String.join(" ", in_lstItem);
	}

	private static boolean isIdentifier(String in_strToken)
	{
		return in_strToken.startsWith("\"") || Character.isLetter(in_strToken.charAt(0)) || in_strToken.charAt(0) == '_';
	}

	/** The CQL type of a select item, from its literal or outer function; "object" when it is not visible. */
	private static String getType(List<String> in_lstItem)
	{
		String strFirst = in_lstItem.get(0);
		if (strFirst.startsWith("'"))
			return "char";
		if (Character.isDigit(strFirst.charAt(0)) || strFirst.startsWith("."))
			return strFirst.matches("\\d+") ? "int" : "double";
		// Plain column references and unlisted functions come out as object, because no stream
		// schemas are kept here. The engine instead types such columns from the attributes its
		// source declares.
		if (in_lstItem.size() < 2 || !in_lstItem.get(1).equals("("))
			return "object";
		switch (strFirst.toLowerCase())
		{
			case "count":
			case "to_bigint":
				return "bigint";
			case "avg": case "stddev": case "variance": case "median": case "standarddeviation": case "log10":
			case "pow": case "sqrt": case "to_double":
				return "double";
			case "to_char": case "concat": case "substr": case "upper": case "lower": case "trim": case "ltrim":
			case "rtrim": case "lpad": case "rpad":
				return "char";
			case "to_timestamp": case "systimestamp":
				return "timestamp";
			case "length": case "to_int": case "extract":
				return "int";
			case "to_float":
				return "float";
			case "to_boolean":
				return "boolean";
			case "sum": case "min": case "max": case "abs": case "round": case "ceil": case "floor": case "nvl":
				int iComma = indexOfTop(in_lstItem, ",", 2);
				int iClose = getClose(in_lstItem, 1);
				List<String> lstArg = in_lstItem.subList(2, iComma > 0 && iComma < iClose ? iComma : iClose);
				return lstArg.isEmpty() ? "object" : getType(lstArg);
			default:
				return "object";
		}
	}

	private static String unquote(String in_strToken)
	{
		return in_strToken.length() > 1 && in_strToken.startsWith("\"") && in_strToken.endsWith("\"")
			? in_strToken.substring(1, in_strToken.length() - 1) : in_strToken;
	}
}
