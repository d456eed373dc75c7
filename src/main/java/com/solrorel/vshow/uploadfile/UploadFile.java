package com.solrorel.vshow.uploadfile;

/**
 * One file of an upload: its local path and the object name it has in the file store once
 * uploaded (the name the app sends to the server and shows through the asset host).
 */
public class UploadFile {
    private String file_path;
    private String file_name;

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }
}
