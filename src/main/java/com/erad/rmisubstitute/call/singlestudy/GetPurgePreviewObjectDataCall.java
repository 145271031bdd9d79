/*
 * Serializable task that, once deserialized and run on the device holding the study, builds the
 * purge preview of that study and returns it converted to RMI data. The caller sets the study,
 * filters and user at construction, and call() only reads them.
 */
package com.erad.rmisubstitute.call.singlestudy;

import mellevex.actions.DcDelete;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Run on the study's owner device: the purge preview of a study as RMI data.
 */
public class GetPurgePreviewObjectDataCall implements Callable<Object>, Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_studyIUid;
    private Map<String, String> m_filters;
    private String m_user;

    public GetPurgePreviewObjectDataCall(String studyIUid, Map<String, String> filters, String user) {
        m_studyIUid = studyIUid;
        m_filters = filters;
        m_user = user;
    }

    public Object call() throws Exception {
        Properties filters = new Properties();
        // DcDelete.getPreviewImages takes Properties, so the sent Map is copied into one first; a
        // null map makes putAll throw NullPointerException.
        filters.putAll( m_filters );
        return DcDelete.convertQuickViewImagesToRMI( DcDelete.getPreviewImages( filters, m_studyIUid, m_user ) );
    }
}
