/*
 * Empty base class shared by AGOFunctionHelper and OutlierHelper, with no state.
 */
package oracle.beam.common.dse;

public class PostProcessHelper {
    public PostProcessHelper() {
        super();
    }
}
