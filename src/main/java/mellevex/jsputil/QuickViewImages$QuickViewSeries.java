package mellevex.jsputil;

import java.io.Serializable;
import java.util.Vector;

class QuickViewSeries  implements Serializable {

	private static final long serialVersionUID = 1L;

	String m_seriesUid;
	String m_seriesNumber;
	String m_modality;
	String m_dateTime;
	String m_description;
	int m_objectCount;
	int m_frameCount;
	Vector<QuickViewObject> m_objects;

	public QuickViewSeries(String seriesUid,
						   String seriesNumber,
						   String modality,
						   String dateTime,
						   String description,
						   int objectCount,
						   int frameCount) {
		m_seriesUid = seriesUid;
		m_seriesNumber = seriesNumber;
		m_modality = modality;
		m_dateTime = dateTime;
		m_description = description;
		m_objectCount = objectCount;
		m_frameCount = frameCount;
		// objectCount only presizes the vector; more objects can still be added, and a negative
		// objectCount makes the Vector constructor throw IllegalArgumentException.
		m_objects = new Vector<QuickViewObject>(objectCount);
	}

	public void addObject(QuickViewObject object) {
		m_objects.add(object);
	}

	public String getSeriesUid() {
		return m_seriesUid;
	}
	public String getSeriesNumber() {
		return m_seriesNumber;
	}
	public String getModality() {
		return m_modality;
	}
	public String getDateTime() {
		return m_dateTime;
	}
	public String getDescription() {
		return m_description;
	}

	/**
	 * Returns the count given at construction; addObject never changes it, so it can differ from
	 * getObjects().size().
	 */
	public int getObjectCount() {
		return m_objectCount;
	}

	public int getFrameCount() {
		return m_frameCount;
	}

	public void setFrameCount(int frameCount) {
		this.m_frameCount = frameCount;
	}

	/**
	 * Returns the live vector, so changes made through it alter this series.
	 */
	public Vector<QuickViewObject> getObjects() {
		return m_objects;
	}

}
