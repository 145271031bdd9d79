/*
 * Collects the objects of one study for a preview as a tree: a QuickViewImages holds series in the
 * order addSeries received them, and each QuickViewSeries holds objects in the order addObject
 * received them. Each object is either a QuickViewImageObject, which also carries a frame count
 * and a pixel size, or a QuickViewNonImageObject. Every class is Serializable, so the whole tree
 * can be serialized as one value. The getters hand out the stored Vectors themselves, so changes
 * made through them show up in the tree.
 */
package mellevex.jsputil;

import java.io.Serializable;
import java.util.Vector;

/**
 * The objects of one study shown in a preview, grouped into series.
 */
public class QuickViewImages implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Vector synchronizes each call, so concurrent addSeries calls don't corrupt the list.
	 */
	Vector<QuickViewSeries> m_series = new Vector<QuickViewSeries>();

	// The series hold all that is shown; no caller reads the study or user back
	public QuickViewImages(String siuid, String user, boolean bFlag) {
	}

	public void addSeries(QuickViewSeries series) {
		m_series.add(series);
	}

	public Vector<QuickViewSeries> getSeries() {
		return m_series;
	}

	public static class QuickViewSeries  implements Serializable {

		private static final long serialVersionUID = 1L;

		String m_seriesUid;
		String m_seriesNumber;
		String m_modality;
		String m_dateTime;
		String m_description;
		/**
		 * Both counts are the values the caller passed in, and addObject leaves them unchanged, so
		 * getObjectCount can differ from getObjects().size().
		 */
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
			// objectCount only sets the initial capacity: more objects still fit because the
			// Vector grows, and a negative count makes the Vector constructor throw
			// IllegalArgumentException.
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

		public int getObjectCount() {
			return m_objectCount;
		}

		public int getFrameCount() {
			return m_frameCount;
		}

		/**
		 * Replaces the series total outright; it is not summed from the frame counts of the
		 * objects.
		 */
		public void setFrameCount(int frameCount) {
			this.m_frameCount = frameCount;
		}

		public Vector<QuickViewObject> getObjects() {
			return m_objects;
		}

	}

	public static class QuickViewObject implements Serializable {

		private static final long serialVersionUID = 2L;

		String m_fname;
		String m_docType;
		String m_sopClass;
		String m_sopInstance;
		String m_instanceNumber;

		/**
		 * Package-private, so code outside this package builds the image or non-image subclass;
		 * the document type stays null until setDocumentType is called.
		 */
		QuickViewObject(String fname,
								String sopClass,
								String sopInstance,
								String instanceNumber) {
			m_fname = fname;
			m_sopClass = sopClass;
			m_sopInstance = sopInstance;
			m_instanceNumber = instanceNumber;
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

	public static class QuickViewImageObject extends QuickViewObject {

		private static final long serialVersionUID = 3L;

		int m_frames;
		int m_cols;
		int m_rows;

		public QuickViewImageObject(String fname,
									String sopClass,
									String sopInstance,
									String instanceNumber,
									int frames,
									int cols,
									int rows) {
			super(fname, sopClass, sopInstance, instanceNumber);
			m_frames = frames;
			m_cols = cols;
			m_rows = rows;
		}

		public int getFrameCount() {
			return m_frames;
		}

		public int getCols() {
			return m_cols;
		}

		public int getRows() {
			return m_rows;
		}
	}

	/**
	 * Adds no fields; only its type tells it apart from an image object.
	 */
	public static class QuickViewNonImageObject extends QuickViewObject {

		private static final long serialVersionUID = 4L;

		public QuickViewNonImageObject(String fname,
									   String sopClass,
									   String sopInstance,
									   String instanceNumber) {
			super(fname, sopClass, sopInstance, instanceNumber);
		}
	}
}
