package net.garlevel.topsinventory.PhotoManager;

import java.io.Serializable;

/**
 * Call back that is used by the "AMPhotoManager" to notify listeners that an image
 * was added to the upload queue, so a visible list can refresh.
 *
 */
public interface CompletionCallback extends Serializable {

    /**
     * Called once per added image, after the queue is saved to disk.
     */
    void notifyListenersOfItemChange();

}
