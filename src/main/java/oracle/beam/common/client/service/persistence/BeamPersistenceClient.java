package oracle.beam.common.client.service.persistence;

/**
 * Gives the persistence session; there is one per JVM.
 */
public class BeamPersistenceClient
{
	/**
	 * Made when the class loads; every client returns this same session.
	 */
	private static final BeamPersistence s_oSession = new BeamPersistenceImpl();

	public BeamPersistence getEjbSession()
	{
		return s_oSession;
	}
}
