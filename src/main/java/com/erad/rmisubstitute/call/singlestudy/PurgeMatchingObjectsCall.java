/*
 * Serializable task that, once deserialized and run on the device owning the study, purges the
 * objects of that study that match the filters through DcDelete.rmiPurgeMatchingObjects and
 * returns its result.
 */
package com.erad.rmisubstitute.call.singlestudy;

import mellevex.actions.DcDelete;

import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Run on the study's owner device: purges the objects of a study that match the filters.
 */
public class PurgeMatchingObjectsCall implements Callable<Object>, Serializable
{
    private static final long serialVersionUID = 1L;

    private Properties m_filters;
    private String m_user;
    private String m_list;
    private String m_siuid;

    public PurgeMatchingObjectsCall(Properties filters, String user, String list, String siuid, boolean bFlag) {
        m_filters = filters;
        m_user = user;
        m_list = list;
        m_siuid = siuid;
    }

    public Object call() throws Exception {
        // Passes null as the context; the filters, user, list and study go through unchanged.
        return DcDelete.rmiPurgeMatchingObjects( null, m_filters, m_user, m_list, m_siuid );
    }
}
