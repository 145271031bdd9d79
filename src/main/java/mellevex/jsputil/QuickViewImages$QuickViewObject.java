package mellevex.jsputil;

import java.io.Serializable;

class QuickViewObject implements Serializable {

	private static final long serialVersionUID = 2L;

	String m_fname;
	String m_docType;
	String m_sopClass;
	String m_sopInstance;
	String m_instanceNumber;

	QuickViewObject(String fname,
							String sopClass,
							String sopInstance,
							String instanceNumber) {
		m_fname = fname;
		m_sopClass = sopClass;
		m_sopInstance = sopInstance;
		m_instanceNumber = instanceNumber;
		// Document type is not a constructor argument; it stays null until setDocumentType is
		// called, so getDocumentType callers must handle null.
		m_docType = null;
  }

	public void setDocumentType(String docType) {
		m_docType = docType;
	}

	public String getFileName() {
		return m_fname;
	}

	public String getDocumentType() {
		return m_docType;
	}

	public String getSOPClassUID() {
		return m_sopClass;
	}

	public String getSOPInstanceUID() {
		return m_sopInstance;
	}

	public String getInstanceNumber() {
		return m_instanceNumber;
	}
}
