package oracle.beam.common.dse;

//I1 - logical DO query name while using the inline view
//I2 - topN logical SQL name
//S1 - scheduledquery name
//UA1 - Union All Query
//OLI1 - outlier query for bam
//OLI2 - outlier outer query name
//OQL1 - outlier outer most query name
//OQL2 - outlier logical query name
//BAMOPQ1 - opaque query name

public interface InlineViewConstants {
  /**
   * Each value names one kind of inline view or query as listed in the key above, so keep the
   * values distinct and the key in step when adding one.
   */
  public static final String INLINEVIEW_LOGICALDO_NAME = "I1";
  public static final String INLINEVIEW_TOPN_LOGICAL_SQL = "I2";
  public static final String INLINEVIEW_SCHEDULEDQUERY = "S1";
  public static final String INLINEVIEW_UNIONALLQUERY = "UA1";
  public static final String INLINEVIEW_LOGICALDO_OUTLIER_NAME = "OLI1";
  public static final String INLINEVIEW_OUTLIER_NAME = "OLI2";
  public static final String INLINEVIEW_OUTLIER_OUTER_QUERY_NAME = "OQL1";
  public static final String INLINEVIEW_OUTLIER_LOGICAL_QUERY_NAME = "OQL2";
  public static final String INLINEVIEW_OPAQUEQUERY = "BAMOPQ1";
}
