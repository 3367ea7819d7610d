// Stand-in of the image_gallery_saver plug-in's SaveResultModel (served by no registry): the outcome
// of saving one file to the gallery, as the map that is handed to Flutter.
package com.example.imagegallerysaver;

import java.util.HashMap;

public class SaveResultModel {
    private final boolean isSuccess;
    private final String filePath;
    private final String errorMessage;

    public SaveResultModel(boolean isSuccess, String filePath, String errorMessage) {
        this.isSuccess = isSuccess;
        this.filePath = filePath;
        this.errorMessage = errorMessage;
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("isSuccess", isSuccess);
        map.put("filePath", filePath);
        map.put("errorMessage", errorMessage);
        return map;
    }
}
