/*
 * Holds one query, either as text or as a parsed modifier, with a flag for CQL versus SQL and a
 * flag for text versus modifier. Each public constructor fills only one of the text or modifier
 * fields and leaves the other null. Named parameters sit in a map that is read and written under a
 * lock on the map itself.
 */
package oracle.beam.commonquery.model.modifier;

import java.util.HashMap;
import java.util.Map;

import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.QueryType;
import oracle.beam.commonquery.QueryModel;

public class QueryModelImpl implements QueryModel {
	private static final long serialVersionUID = 7427942865041355983L;
	
    public static final boolean SQL_TYPE  = false;
    public static final boolean CQL_TYPE = true;
    
    /**
     * These flags are plain booleans like SQL_TYPE and CQL_TYPE, so the two pairs are
     * interchangeable to the compiler and only argument position tells them apart.
     */
    public static final boolean MODIFIER_TYPE = false;
    public static final boolean STRING_TYPE  =true;
	
	boolean stringType;
	boolean cqlType;
	
	IModifier sqlModifier;
	String sqlString;
	Map<String,Object> parameters = new HashMap<String,Object>();
	public QueryModelImpl(String sql, boolean cqlType) {
		this(cqlType, STRING_TYPE);
		this.sqlString = sql;
	}
	public QueryModelImpl(IModifier modifier) {
		// The modifier must be non-null; QueryType.CQL gives cqlType true, and any other query
		// type gives false.
		this(modifier.getQueryType() == QueryType.CQL,MODIFIER_TYPE);
		this.sqlModifier = modifier;
	}
	private QueryModelImpl(boolean cqlType, boolean stringType) {
		super();
		this.cqlType = cqlType;
		this.stringType = stringType;
	}
	public  boolean isString() {
		return this.stringType;
	}
	public  boolean isCql() {
		return this.cqlType;
	}
    public  IModifier getModifier() {
    	return this.sqlModifier;
    }
    public  String getString() {
    	return this.sqlString;
    	
    }
    @Override
    public  void setParameter(String id, Object val) {
    	synchronized (this.parameters) {
    		this.parameters.put(id,val);
		}
    }
    @Override
    public  Object getParameter(String id) {
    	synchronized (this.parameters) {
    		return this.parameters.get(id);
		}
    }
    @Override
    public Map<String,Object> getParameters(){
    	synchronized (this.parameters) {
    		return this.parameters;
		}
    }
}
