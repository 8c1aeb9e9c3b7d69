/*
 * Holds one factory, created when the class loads, whose single SecurityController is shared by
 * every caller of getSecurityController.
 */
package oracle.beam.security;

/**
 * Hands out the server's security controller.
 */
public class SecurityFactory
{
	private static final SecurityFactory s_oInstance = new SecurityFactory();
	private final SecurityController m_oSecurityController = new SecurityController();

	public static SecurityFactory getInstance()
	{
		return s_oInstance;
	}

	public SecurityController getSecurityController()
	{
		return m_oSecurityController;
	}
}
