/*
 * Serializable holder for the attributes of one preview object, so that it can be sent between
 * devices. It has a plain getter and setter per field and no other logic, and the type tells an
 * image object from any other.
 */
package com.erad.rmisubstitute.param.dotcom;

import java.io.Serializable;

/**
 * One object of a preview, as it travels between devices.
 */
public class RmiObjectData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Type { IMAGE, OTHER }

    /**
     * Null until setType is called.
     */
    private Type m_type;
    private String m_documentType;
    private String m_fname;
    private String m_imageNumber;
    private String m_sopClass;
    private String m_sopIUid;
    /**
     * Image size and frame number; as int fields they read as 0 when never set.
     */
    private int m_cols;
    private int m_rows;
    private int m_frameNum;

    public Type getType() { return m_type; }
    public void setType(Type type) { m_type = type; }
    public String getDocumentType() { return m_documentType; }
    public void setDocumentType(String documentType) { m_documentType = documentType; }
    public String getFname() { return m_fname; }
    public void setFname(String fname) { m_fname = fname; }
    public String getImageNumber() { return m_imageNumber; }
    public void setImageNumber(String imageNumber) { m_imageNumber = imageNumber; }
    public String getSopClass() { return m_sopClass; }
    public void setSopClass(String sopClass) { m_sopClass = sopClass; }
    public String getSopIUid() { return m_sopIUid; }
    public void setSopIUid(String sopIUid) { m_sopIUid = sopIUid; }
    public int getCols() { return m_cols; }
    public void setCols(int cols) { m_cols = cols; }
    public int getRows() { return m_rows; }
    public void setRows(int rows) { m_rows = rows; }
    public int getFrameNum() { return m_frameNum; }
    public void setFrameNum(int frameNum) { m_frameNum = frameNum; }
}
