/*
 * Renders the ordering attributes in list order, each followed by its direction and nulls
 * placement in upper case when those are given. ROWS follows the whole list when the order-by list
 * has a row count.
 */
package oracle.beam.common.cql;

import java.util.List;

import oracle.beam.common.cql.modifier.OrderByAttrT;
import oracle.beam.common.cql.modifier.ProjectT;

/**
 * The ORDER BY list: expr [ASC|DESC] [NULLS FIRST|LAST], ... [ROWS n] (ROWS keeps the top n).
 */
public class Order
{
	private List<OrderByAttrT> m_lstOrderList;
	private ProjectT.OrderByList m_oOrderByList;

	public void setOrderList(List<OrderByAttrT> in_lstOrderList)
	{
		m_lstOrderList = in_lstOrderList;
	}

	public void setOrderByList(ProjectT.OrderByList in_oOrderByList)
	{
		m_oOrderByList = in_oOrderByList;
	}

	@Override
	public String toString()
	{
		StringBuilder oText = new StringBuilder();
		for (OrderByAttrT oAttr : m_lstOrderList)
		{
			oText.append(oText.length() > 0 ? ", " : "").append(oAttr.getName());
			if (oAttr.getOrder() != null)
				oText.append(" ").append(oAttr.getOrder().toUpperCase());
			if (oAttr.getNulls() != null)
				oText.append(" NULLS ").append(oAttr.getNulls().toUpperCase());
		}
		if (m_oOrderByList != null && m_oOrderByList.getRows() != null)
			oText.append(" ROWS ").append(m_oOrderByList.getRows());
		return oText.toString();
	}
}
