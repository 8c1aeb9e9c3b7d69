/*
 * Keeps one process-wide registry of services by name, each built on first request and then reused
 * until setService replaces or drops it. getService and setService share the map under the
 * instance's lock, so two threads asking for the same name at once get one object. createService
 * picks the builder from the name. For the common query service it assembles a physical builder
 * and executor that both modes keep for physical queries and prediction.
 */
package oracle.beam.service;

import java.util.HashMap;
import java.util.Map;

import oracle.beam.BeamProperties;
import oracle.beam.common.exceptions.BeamRuntimeException;
import oracle.beam.commonquery.CommonQueryServiceImpl;
import oracle.beam.commonquery.execution.bi.QueryExecutorImpl;
import oracle.beam.commonquery.execution.biproxy.ProxyCQLQueryDriverImpl;
import oracle.beam.commonquery.execution.biproxy.SQLQueryExectorImpl;
import oracle.beam.commonquery.model.modifier.QueryModelBuilderImpl;
import oracle.beam.commonquery.predict.ore.PredictionServiceImpl;
import oracle.beam.config.common.ConfigSession;

/**
 * The program's start: hands out the server's services by name, creating and wiring each on first use.
 * "commonQueryService" runs in the mode of the setting "beam.commonquery.mode": the default ("biproxy") runs SQL on
 * the storage database through jdbc/BeamDataSource; "bi" runs logical SQL on the BI server.
 */
public class BeamServiceLocator
{
	private static final BeamServiceLocator s_oInstance = new BeamServiceLocator();

	private final Map<String, Object> m_oServices = new HashMap<String, Object>();

	public static BeamServiceLocator getInstance()
	{
		return s_oInstance;
	}

	/**
	 * A failed creation is wrapped in BeamRuntimeException and nothing is stored, so the next call
	 * tries again. An unknown name fails the same way, since the IllegalArgumentException from
	 * createService is caught here.
	 */
	public synchronized Object getService(String in_strName)
	{
		Object oService = m_oServices.get(in_strName);
		if (oService == null)
		{
			try
			{
				oService = createService(in_strName);
			}
			catch (Exception e)
			{
				throw new BeamRuntimeException(e, "ServiceNotCreated", in_strName);
			}
			m_oServices.put(in_strName, oService);
		}
		return oService;
	}

	/** Hands in a service of the host, or with null forgets one so that it is created anew on next use. */
	public synchronized void setService(String in_strName, Object in_oService)
	{
		if (in_oService == null)
			m_oServices.remove(in_strName);
		else
			m_oServices.put(in_strName, in_oService);
	}

	private Object createService(String in_strName) throws Exception
	{
		if ("composerAPIService".equals(in_strName))
			return new ConfigSession();
		if ("cqService".equals(in_strName))
			return new standin.cql.CQEngine();
		// The mode is read only when the service is first created; a later change of the setting
		// reaches a new service only after setService forgets this one.
		if ("commonQueryService".equals(in_strName))
			return createCommonQueryService(BeamProperties.getProperty("beam.commonquery.mode", "biproxy"));
		throw new IllegalArgumentException("Unknown service " + in_strName);
	}

	/**
	 * Any mode other than exactly "bi", a misspelling included, takes the physical path. In "bi"
	 * one QueryExecutorImpl serves as both the SQL executor and the CQL driver, while the physical
	 * builder and executor are still set for physical queries and prediction.
	 */
	private CommonQueryServiceImpl createCommonQueryService(String in_strMode) throws Exception
	{
		CommonQueryServiceImpl oService = new CommonQueryServiceImpl();
		SQLQueryExectorImpl oPhysicalExecutor = new SQLQueryExectorImpl();
		oracle.beam.commonquery.model.modifier.biproxy.QueryBuilderImpl oPhysicalBuilder =
			new oracle.beam.commonquery.model.modifier.biproxy.QueryBuilderImpl(oPhysicalExecutor);
		oService.setMode(in_strMode);
		oService.setQueryModelBuilder(new QueryModelBuilderImpl());
		if ("bi".equals(in_strMode))
		{
			oracle.beam.commonquery.model.modifier.bi.QueryBuilderImpl oBuilder =
				new oracle.beam.commonquery.model.modifier.bi.QueryBuilderImpl();
			QueryExecutorImpl oExecutor = new QueryExecutorImpl(oBuilder);
			oService.setQueryBuilder(oBuilder);
			oService.setSqlQueryExecutor(oExecutor);
			oService.setCqlQueryDriver(oExecutor);
		}
		else
		{
			oService.setQueryBuilder(oPhysicalBuilder);
			oService.setSqlQueryExecutor(oPhysicalExecutor);
			oService.setCqlQueryDriver(new ProxyCQLQueryDriverImpl(oPhysicalBuilder));
		}
		oService.setPhysicalQueryBuilder(oPhysicalBuilder);
		oService.setPhysicalQueryExecutor(oPhysicalExecutor);
		oService.setPredictionService(new PredictionServiceImpl(oPhysicalExecutor, new oracle.beam.commonquery.predict.ore.QueryBuilder()));
		return oService;
	}
}
