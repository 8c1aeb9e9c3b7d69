/*
 * Sends CQL DDL text to a CQService that is looked up by name from BeamServiceLocator on first
 * use, and turns CEP errors into BeamException with a message key. Connection parameters are kept
 * per thread in a ThreadLocal, so each thread sees only the value it set.
 */
package oracle.beam.commonquery.execution.biproxy;

import java.io.Serializable;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.BeamRuntimeException;
import oracle.beam.commonquery.ConnectionParam;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.execution.AbstractCQLQueryDriver;
import oracle.beam.cqservice.services.CQService;
import oracle.beam.service.BeamServiceLocator;
import oracle.cep.exceptions.CEPException;

/**
 * ProxyCQLQueryDriverImpl registers CQL DDL through the cqService.
 */
public class ProxyCQLQueryDriverImpl extends AbstractCQLQueryDriver {


    /**
     * Thread-specific connection parameters. It will be null until
     * setConnectionParams has been called on the thread.
     */
    private static final ThreadLocal<ConnectionParam> s_connParams = new ThreadLocal<ConnectionParam>() {
        @Override
        protected ConnectionParam initialValue() {
            return null;
        }
    };

    // looked up lazily in registerDDL
    volatile CQService cqService;

    public ProxyCQLQueryDriverImpl(QueryBuilder queryBuilder) {
        super(queryBuilder);
    }

    @Override
    public void setConnectionParams(ConnectionParam cparams) {
        // This affects only the calling thread; other threads keep their own value or null.
        s_connParams.set(cparams);
    }

    @Override
    protected void registerDDL(String ddl)
            throws BeamException {
        try {
        // lazy init
        if (cqService == null) {
            synchronized (this) {
                // The field is rechecked under the lock so that concurrent first calls look the
                // service up once. Because the field is volatile, the assigned reference is
                // visible to other threads.
                if (cqService == null)
                    cqService = (CQService) BeamServiceLocator.getInstance()
                            .getService("cqService");
            }
        }

        cqService.registerCQ(ddl);
        } catch (CEPException ex) {
            // Syntax, invalid-identifier, reserved-word and DDL error codes become
            // FunctionNotSupportedInCQL; any other CEP error code becomes CommonQueryException.
            if ("SYNTAX_ERROR".equals(ex.getErrorCode().name()) || "INVALID_ID_USED".equals(ex.getErrorCode().name()) ||
                "RESERVED_WORD_ERROR".equals(ex.getErrorCode().name()) ||
                "DDL_ERROR".equals(ex.getErrorCode().name())) {
                throw new BeamException(ex, "FunctionNotSupportedInCQL", new Serializable[] {});
            } else {
                throw new BeamException(ex, "CommonQueryException", new Serializable[] {});
            }
        } catch (BeamException e) {
            // Beam exceptions pass through unchanged rather than being wrapped by the Throwable
            // catch below.
            throw e;
        } catch (BeamRuntimeException e) {
            throw e;
        } catch (Throwable e) { // unknown exceptions
            throw new BeamException(e, "CommonQueryException", new Serializable[] {});
        }


    }

}
