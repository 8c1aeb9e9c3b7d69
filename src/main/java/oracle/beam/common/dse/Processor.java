package oracle.beam.common.dse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.beam.common.exceptions.DataObjectNotFoundException;
import oracle.beam.common.logging.Log;
import oracle.beam.common.modifier.CalculatedRecordFieldInfo;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.common.modifier.QueryType;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.service.BeamServiceLocator;

/**
 * A Processor is responsible for maintaining the record state. And process the Modifier
 */
public class Processor {
  public enum PostProcessorType{
    AGO,
    OUTLIER;
  }

  private Modifier modifier;
  private Map<String, PostProcessHelper> postProcessorMap;
  private int iNumberOfGroups;
  private boolean bGroupsOrAggregates;
  protected boolean whereExists;
  protected boolean groupByExists;
  protected boolean orderByExists;
  private CalculatedRecordFieldInfo currentField;
  private String logicalDOInlineView;


  public Processor(Modifier modifier, int iNumberOfGroups, boolean bGroupsOrAggregates){
    this.modifier = modifier;
    this.iNumberOfGroups = iNumberOfGroups;
    this.bGroupsOrAggregates = bGroupsOrAggregates;
    postProcessorMap = new HashMap<String, PostProcessHelper>();
    // Runs last in the constructor and never throws; on any failure isExternalFactDO stays false.
    setExternalFactDODetails(modifier);
  }

  /**
   * Logger
   */
  private static Logger s_oLogger = Logger.getLogger(Processor.class.getName());
  /**
   * True if the DO is an ExternalDataObject and FactDO
   */
  private boolean isExternalFactDO = false;
  /**
   * ExternalDataObject if any
   */
  private ExternalDataObject oExternalDataObject = null;

  /**
   * Return the logger instance
   *
   * @return logger instance
   */
  protected Logger getLogger(){
    return s_oLogger;
  }

  /**
   * Gets the status of the External FactDO
   *
   * @return boolean  true if external FactDO
   */
  public boolean isExternalFactDO(){
    return isExternalFactDO;
  }

  /**
   * Get the external columnName for the logical columnName passed
   *
   * @param strInternalColumnName
   * @return String
   */
  public String getExternalColumnName(String strInternalColumnName){
    // Only valid when isExternalFactDO() is true; otherwise the reference is null and this throws
    // NullPointerException.
    return oExternalDataObject.getExternalColumnName(strInternalColumnName);
  }


  /**
   * Determines whether the modifier's DataObject is an external fact DataObject
   * and keeps a reference to it if so.
   */
  private void setExternalFactDODetails(Modifier modifier){
    try{
      BeamDataObject oBeamDataObject = null;
      // Opaque modifiers skip the lookup and leave the object null, which fails the instanceof
      // test below, so they never count as external fact DOs.
      if(!modifier.isOpaque()){
        oBeamDataObject = getDataObject(modifier.getDatasetID());
      }
      isExternalFactDO =
              oBeamDataObject instanceof ExternalDataObject && ((ExternalDataObject) oBeamDataObject).isFactDO();

      if(isExternalFactDO){
        oExternalDataObject = (ExternalDataObject) oBeamDataObject;
      }

    }catch(Exception e){
      if(getLogger().isLoggable(Level.WARNING)){
        getLogger().log(Level.WARNING,
                        "Exception caught while setting External Fact DO flag: " + Log.formatException(e));
      }
    }
  }

  /**
   * Get a DataObject using the provided name.
   *
   * @param in_strLabel the unique name identifying the DataObject.
   * @return the corresponding DataObject.
   * @throws Exception if the DataObject is not found or anything else goes wrong.
   */
  private BeamDataObject getDataObject(String in_strLabel) throws Exception {
    //Get the handle to the ConfigServer
    BeamServiceLocator oLocator = BeamServiceLocator.getInstance();
    // The cast requires that this service name resolves to a ConfigSession; anything else throws
    // ClassCastException, which the caller logs.
    ConfigSession oConfigSession = (ConfigSession)oLocator.getService("composerAPIService");

    BeamDataObject oBeamDataObject = oConfigSession.findDataObjectByName(in_strLabel);
    if (oBeamDataObject == null) {
      // The DataObject could not be found.
      throw new DataObjectNotFoundException(null, new Serializable[] {in_strLabel});
    } else {
      return oBeamDataObject;
    }
  }

  public void addPostProcessor(PostProcessorType postProcessorType, PostProcessHelper postProcessHelper){
    // Keyed by the enum name, so the String lookups below must pass that same name, e.g. "AGO";
    // adding a second helper of one type replaces the first.
    postProcessorMap.put(postProcessorType.name(), postProcessHelper);
  }

  public Map<String, PostProcessHelper> getPostProcessors() {
    return postProcessorMap;
  }

  public PostProcessHelper getPostProcessorByType(String postProcessorType) {
    return postProcessorMap.get(postProcessorType);
  }

  public boolean isPostProcessorExists(String postProcessorType) {
    return postProcessorMap.containsKey(postProcessorType);
  }

  public void setWhereExists(boolean whereExists){
    this.whereExists = whereExists;
  }

  public boolean isWhereExists(){
    return whereExists;
  }

  public void setGroupByExists(boolean groupByExists){
    this.groupByExists = groupByExists;
  }

  public boolean isGroupByExists(){
    return groupByExists;
  }

  public void setOrderByExists(boolean orderByExists){
    this.orderByExists = orderByExists;
  }

  public boolean isOrderByExists(){
    return orderByExists;
  }

  /**
   * Clears only the clause flags; post-processors, the current calculated field and the inline
   * view are kept.
   */
  public void reset(){
    this.whereExists = false;
    this.groupByExists = false;
    this.orderByExists = false;
  }

  public Modifier getModifier() {
    return modifier;
  }

  public int getINumberOfGroups() {
    return iNumberOfGroups;
  }

  public boolean isBGroupsOrAggregates() {
    return bGroupsOrAggregates;
  }

  public void setCalculatedField(CalculatedRecordFieldInfo currentField) {
    this.currentField = currentField;
  }

  public CalculatedRecordFieldInfo getCalculatedField() {
    return currentField;
  }

  public void setInlineView(String logicalDOInlineView){
    this.logicalDOInlineView = logicalDOInlineView;
  }

  public String getInlineView(){
    return logicalDOInlineView;
  }

  public boolean isGroupQuery(){
    return QueryType.GROUP == modifier.getQueryType();
  }
}
