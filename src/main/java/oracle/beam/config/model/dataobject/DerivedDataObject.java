package oracle.beam.config.model.dataobject;

/**
 * A physical data object derived from another (its parent), whose security filters apply to it as well.
 */
public class DerivedDataObject extends PhysicalDataObject
{
	/**
	 * Any data object defined earlier. Its columns are copied when this one declares none.
	 */
	private final BeamDataObject m_oParent;

	public DerivedDataObject(String in_strName, String in_strAlias, String in_strOwner, BeamDataObject in_oParent)
	{
		super(in_strName, in_strAlias, in_strOwner);
		m_oParent = in_oParent;
	}

	public BeamDataObject getParent()
	{
		return m_oParent;
	}
}
