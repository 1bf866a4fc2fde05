/*
 * Holds a package name constant in a class that cannot be instantiated.
 */
package ca.renbevik.xlseat.AdaptStd;

public class AdaptAppConst {
	// AdaptFolio
	public static final String APP_ADAPTFOLIO_PACKAGE = "ca.renbevik.adaptfolio"; 


	// avoid instantiation
	private AdaptAppConst()
	{

	}
}
