package com.valtarex.protocols.asmp;

public class AsmpFileInfo {
    public static final int FILE_TYPE_PERMANENT = 1;
    public static final int FILE_TYPE_TEMPORARY = 2;

    private String filename = "";
    private int fileType = FILE_TYPE_TEMPORARY;
    private long fileSize = 0;

    public AsmpFileInfo(String name) {
        filename = name;
    }

    public AsmpFileInfo(String name, int type, long size) {
        filename = name;
        fileType = type;
        fileSize = size;
    }

    /**
     * @return Returns the filename.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @return Returns the fileType.
     */
    public int getFileType() {
        return fileType;
    }

    /**
     * @param fileType The fileType to set.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /**
     * @return Returns the fileSize.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize The fileSize to set.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
