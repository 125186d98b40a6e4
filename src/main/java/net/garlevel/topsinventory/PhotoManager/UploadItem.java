package net.garlevel.topsinventory.PhotoManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One photo in AMPhotoManager's queue: its display name, file, the JSON request that goes with it
 * (the companion), and its upload state. The queue is saved with Java serialization, so the
 * companion is kept as its text.
 */
public class UploadItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemName;
    private String itemFilePath;
    private String companion;
    private String taskIdentifier;
    private boolean itemDidError;
    // Only a task of this process uploads an item, so the flag is not saved with the queue: after
    // a restart the item is sent again.
    private transient boolean uploading;
    private int fileProgress;

    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }

    public String getItemFilePath() { return itemFilePath; }
    public void setItemFilePath(String itemFilePath) { this.itemFilePath = itemFilePath; }

    /**
     * The companion parsed as JSON; text that does not parse gives an empty object.
     */
    public JSONObject getCompanion() {
        try {
            return new JSONObject(companion);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }
    public void setCompanion(String companion) { this.companion = companion; }

    public String getTaskIdentifier() { return taskIdentifier; }
    public void setTaskIdentifier(String taskIdentifier) { this.taskIdentifier = taskIdentifier; }

    public boolean hasError() { return itemDidError; }
    public void setItemDidError(boolean itemDidError) { this.itemDidError = itemDidError; }

    public boolean isUploading() { return uploading; }
    public void setUploading(boolean uploading) { this.uploading = uploading; }

    public int getFileProgress() { return fileProgress; }
    public void setFileProgress(int fileProgress) { this.fileProgress = fileProgress; }
}
