package net.garlevel.topsinventory;

/**
 * What MasterActivity asks of the screen that holds the vehicle's unsaved changes when the user
 * leaves it.
 */
public interface ISaveData {

    void SaveData();

    void SaveDataDisconnect();

    void DiscardChanges();
}
