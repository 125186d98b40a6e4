/*
 * Keeps a persistent queue of photo upload items in one process-wide instance, restored from a
 * file in app storage when the instance is built and written back when items are added, removed,
 * errored or cleared, and on stop. After start, a Timer fires each second; when there is a
 * connection (Wi-Fi only if the kUploadOnWifiOnly setting is on), processQueue starts an
 * UploadTask for each idle, non-errored item up to maxUploads. Each task posts the item's
 * companion JSON and image file as one multipart request, reports progress, and hands the reply to
 * showServerResponse, which drops the item on a "success" reply and marks it errored otherwise.
 * Changes are announced through local broadcasts carrying the item's task id.
 */
package net.garlevel.topsinventory.PhotoManager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.garlevel.topsinventory.Logging.LoggingManager;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;
import net.garlevel.topsinventory.SupportingFiles.JSONCalls;
import net.garlevel.topsinventory.SupportingFiles.SessionManager;
import net.garlevel.topsinventory.SupportingFiles.Utilities;

import org.json.JSONException;

/*
 * AMPhotoManager is a class that handles uploading of photos. To use it, simply add a photo UploadItem
 * It will persist in the background until the UPLOAD is completed
 * It does not depend on an Activity Class, and can be addressed at any time
 *
 *      AMPhotoManager.getInstance(context).start()  // Start monitoring the queue
 *      AMPhotoManager.getInstance(context).addImageToQueue() // Add an image to the queue
 *      AMPhotoManager.getInstance(context).stop() // stop processing the queue
 *      AMPhotoManager.getInstance(context).isTimerRunning() ... is our timer running?
 *
 *
 */
public class AMPhotoManager {

    /**
     * Action of the local broadcasts sendMessage sends; a receiver must register for this exact
     * string to hear about queue changes.
     */
    public static final String INTENT_FILTER_EVENT_NAME = "DATA_CHANGED_EVENT";
    /**
     * Extra key under which each broadcast carries the task id of the item that changed.
     */
    public static final String BROADCAST_TASK_ID = "BROADCAST_TASK_ID";
    private static String TAG = AMPhotoManager.class.getSimpleName();
    /**
     * Touched by the timer thread, the upload callbacks and UI calls; most access goes through
     * synchronized methods. loadData replaces the whole list.
     */
    private ArrayList<UploadItem> uploadQueue = new ArrayList<UploadItem>(); //in memory list
    private File dataFile;
    /**
     * Period of the fixed-rate timer task, so the queue is checked once a second while started.
     */
    private int timerInterval = 1000; //milliseconds
    /**
     * processQueue checks this before each start.
     */
    private int maxUploads = 5; //change this to adjust how fast we empty the queue
    private String IMAGE_FILE_EXT = ".jpg";
    /**
     * Name of the file, under the app's files directory, that holds the serialized queue.
     */
    private String FILE_QUEUE_NAME = "QUEUE_DATA.dat";
    /**
     * Set by start and cleared by stop; only isTimerRunning reads it.
     */
    private Boolean timerState = false;
    /**
     * Number of UploadTasks started and not yet finished: processQueue raises it and
     * showServerResponse lowers it.
     */
    private int currentUploads = 0; //so we can limit the maxUploads we have going
    private Timer timer;
    private Context appContext;
    /**
     * The single instance, built on the first getInstance call.
     */
    private static AMPhotoManager sPhotoManager = null;

    /**
     * Builds the instance on first call; the Context given then is kept for the life of the
     * process, and Contexts passed later are ignored.
     */
    public static AMPhotoManager getInstance(Context c){
        if (sPhotoManager == null){
            sPhotoManager = new AMPhotoManager(c);
        }
        return sPhotoManager;
    }


    private AMPhotoManager(Context c){
        this.appContext = c;
        // Runs before anything reads uploadQueue, so a queue saved by an earlier run is back in
        // memory before start or addImageToQueue touch it.
        setupBaseFiles(c);  ///checks to see if the queue is on device. If not, creates it
        // The timer is created here, but nothing is scheduled on it until start.
        if (this.timer == null){
            this.timer = new Timer();
        }

    }

    private int getCurrentUploads() {
        return currentUploads;
    }

    private void addToUploadCount() {
        this.currentUploads = this.currentUploads + 1;
    }

    private void removeFromUploadCount () {
        this.currentUploads = this.currentUploads - 1;
    }

    /**
     * Restores the queue if the file exists; otherwise creates the file and writes an empty list
     * into it, so later loads find a readable object.
     */
    private void setupBaseFiles(Context c){

        //Setup our files
        this.dataFile = new File(c.getFilesDir(), FILE_QUEUE_NAME);
        if(this.dataFile.exists()) {
            loadData();
        } else {
            try {
                this.dataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            uploadQueue = new ArrayList<UploadItem>();
            saveData();
        }
    }



    /**
     * Schedules checkForUploads at a fixed rate with no initial delay. A task is scheduled on
     * every call, and stop cancels all of them at once.
     */
    public void start(){
        // stop discards the timer because a cancelled Timer cannot schedule again, so a fresh one
        // is built here.
        if (this.timer == null){
            this.timer = new Timer();
        }
        this.timerState = true;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkForUploads();
            }
        },0,this.timerInterval);
    }

    /**
     * Cancels the timer and drops it, then saves the queue even if the timer was already gone.
     * Uploads already running are separate tasks and still report back through showServerResponse.
     */
    public void stop(){
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            this.timerState = false;
        }
        saveData();
    }

    public boolean isTimerRunning(){
        //return the state of our timer
        return this.timerState;
    }


    public synchronized int getQueueCount() {
        return this.uploadQueue.size();
    }

    /**
     * Returns the manager's own list rather than a copy, so changes made through it alter the
     * queue itself.
     */
    public ArrayList listImagesInQueue(){
        return this.uploadQueue;
    }

    /**
     * Empties the queue and overwrites the saved file; tasks already running still finish and
     * lower the upload count.
     */
    public synchronized void deleteQueue(){
        this.uploadQueue.clear();
        saveData();
    }

    //api call to add an image to the queue
    //implements a call to completion call back so it can refresh the list if it is visible
    public synchronized void addImageToQueue(final String itemName, final String itemFilePath, final String companion, CompletionCallback myComplete){
        // The new item gets a random UUID as its task id, which every later lookup, broadcast and
        // removal matches on.
        UploadItem ui = new UploadItem();
        ui.setItemName(itemName);
        ui.setItemFilePath(itemFilePath);
        ui.setCompanion(companion);
        ui.setTaskIdentifier(UUID.randomUUID().toString());
        this.uploadQueue.add(ui);
        // Saved at once, so the item is kept across restarts before any upload of it begins;
        // myComplete must not be null, as it is called unconditionally.
        saveData();
        myComplete.notifyListenersOfItemChange();
    }


    /**
     * Removes the item with that id and saves the queue; an unknown id leads only to a save.
     */
    public void deleteItemWithIdentifier(String taskid){
        removeTaskFromQueue(taskid);
    }

    /**
     * Clears the error flag, uploading flag and progress of the matching item so the next
     * processQueue pass can start it again, then broadcasts. The change is not saved here.
     */
    public synchronized void retryItemWithIdentifier(String taskid){

        for(UploadItem m : this.uploadQueue){

            if (m.getTaskIdentifier().contentEquals(taskid)){
                m.setItemDidError(false);
                m.setUploading(false);
                m.setFileProgress(0);
                sendMessage(m.getTaskIdentifier());
                break; //found our item
            }

        }

    }


    /**
     * Builds a text report with one block per item giving display name, task id, uploading flag,
     * progress, error flag and the companion data, each line ended by the platform line separator;
     * every item is also logged. Returns "EMPTY" for an empty queue.
     */
    public synchronized String debugQueue() {
        String result = "";
        if (this.uploadQueue.size() > 0) {
            int photoNumber = 0;
            for (UploadItem u : this.uploadQueue) {
                Log.i(TAG,photoNumber + " Debug item: " + u.getItemName() + " id: " + u.getTaskIdentifier() + " file: " + u.getItemFilePath() + " companion:" + u.getCompanion());
                result = result + "PHOTO " + photoNumber + " : Display Name: " + u.getItemName() + System.getProperty("line.separator");
                result = result + "TASK ID: " + u.getTaskIdentifier() + System.getProperty("line.separator");
                result = result + "IS UPLOADING: " + u.isUploading() + System.getProperty("line.separator");
                result = result + "UPLOAD PROGRESS: " + u.getFileProgress() + System.getProperty("line.separator");
                String c = u.hasError() ? "YES" : "NO";
                result = result + "DID ERROR OUT: " + c + System.getProperty("line.separator");
                result = result + "DATA THAT WILL POST: " + u.getCompanion().toString() + System.getProperty("line.separator");
                photoNumber++;
            }

        } else {

            result = "EMPTY";
        }
        return result;
    }



    /**
     * Overwrites the file with the whole list as one serialized object, which requires every
     * UploadItem to be serializable. If the file cannot be opened this is logged and nothing is
     * written; write errors are only printed.
     */
    private synchronized void saveData(){
        FileOutputStream foutput;
        try {
            foutput = new FileOutputStream(this.dataFile);
        } catch (FileNotFoundException e) {

            LoggingManager.getInstance(this.appContext).addLogToReport(TAG + " ERROR: saveData: FileNotFoundException: " + e.toString());
            return;
        }

        try {
            ObjectOutputStream oos = new ObjectOutputStream(foutput);
            oos.writeObject(this.uploadQueue);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null read is replaced by an empty list. On any other failure uploadQueue keeps whatever it
     * held before, an empty list when the manager is new.
     */
    private void loadData(){
        FileInputStream fis;
        try {
            fis = new FileInputStream(this.dataFile);
        } catch (FileNotFoundException e){
            LoggingManager.getInstance(this.appContext).addLogToReport(TAG + " ERROR: loadData: FileNotFoundException: " + e.toString());
            return;
        }

        ObjectInputStream ois;
        // The file stream is closed however the read ends.
        try (FileInputStream in = fis) {
            ois = new ObjectInputStream(in);
            try {
                // Unchecked cast; the file holds whatever saveData wrote, an ArrayList of
                // UploadItem.
                this.uploadQueue = (ArrayList<UploadItem>) ois.readObject();
                if (this.uploadQueue == null){
                    this.uploadQueue = new ArrayList<UploadItem>();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the timer thread each tick. An internet connection is always required; when the
     * kUploadOnWifiOnly setting is true, Wi-Fi is required as well, otherwise any connection will
     * do.
     */
    private void checkForUploads() {
        if (Utilities.hasInternetConnection(this.appContext)){
            if (SessionManager.getInstance(this.appContext).getBoolForKey("kUploadOnWifiOnly")){
                if (Utilities.isWifiConnected(this.appContext)){
                    processQueue();
                }
            }else{
                processQueue();
            }
        }
    }

    private synchronized void processQueue() {
        // Items already uploading or marked errored are skipped. Errored ones wait for retry or
        // resetAllPhotosStatus. Each start raises the count by one, and showServerResponse lowers
        // it when that task ends.
        if (getCurrentUploads() <= this.maxUploads) {  //limits the amount of uploads (i.e. number of tasks) going on at once
            // With maxUploads 5, three tasks running and four idle items queued, the first two
            // idle items start, the count reaches 5 and the other two wait for a later tick.
            for (final UploadItem m : this.uploadQueue) {
                if (!m.isUploading() && !m.hasError() && getCurrentUploads() < this.maxUploads) {
                    addToUploadCount();
                    // Set before the task runs, so the next tick a second later does not start the
                    // same item a second time.
                    m.setUploading(true);
                    new UploadTask().execute(m);
                }
            }
        }
    }

    /**
     * One task per upload item. doInBackground runs off the main thread, while onProgressUpdate
     * and onPostExecute run on the main thread, which is where showServerResponse is reached.
     */
    public class UploadTask extends AsyncTask<UploadItem, Integer, HashMap<String,String>>{
        /**
         * Set at the start of doInBackground and read by the progress and result callbacks.
         */
        UploadItem thisItem = null;

        /**
         * Reads the whole response body and joins its lines without their line breaks. On a read
         * error it logs and returns whatever was read so far, often an empty string, which
         * showServerResponse treats as a failure.
         */
        String getStringFromInputStream(HttpURLConnection con) {
            String string = "";
            try {
                DataInputStream dataInputStream = new DataInputStream(con.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(dataInputStream));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    string = string + line;
                }
                reader.close();
                dataInputStream.close();
            } catch (IOException t) {
                Log.e("Debug", "error: " + t.getMessage(), t);
                LoggingManager.getInstance(appContext).addLogToReport(TAG + " ERROR: getStringFromInputStream: "+ t.getMessage());
            }
            return string;
        }

        /**
         * Writes the JSON part: its two header lines, a blank line, the JSON text and a closing
         * CRLF. The caller writes the boundary line before it.
         */
        void uploadJSONFeed(HttpURLConnection con,DataOutputStream dos, String lineEnd, String jstring){
            try{
                String params =
                        "Content-Disposition: form-data; name=\"params\"" + lineEnd
                                + "Content-Type: application/json" + lineEnd;
                dos.writeBytes(params);
                dos.writeBytes(lineEnd); //blank line ends the part headers
                dos.writeBytes(jstring);
                dos.writeBytes(lineEnd);
            } catch (IOException t){
                Log.e("Debug", "error: " + t.getMessage(), t);
                LoggingManager.getInstance(appContext).addLogToReport(TAG + " ERROR: uploadJSONFeed: "+ t.getMessage());
            }
        }

        /**
         * Writes the image part: a Content-Disposition header naming the field UploadedFile, with
         * the full path as filename, then a blank line, the file bytes and a CRLF. The whole file
         * is read into memory before anything is sent.
         */
        void uploadImageFile(HttpURLConnection con, DataOutputStream dos, String lineEnd, String imagePath) {
            try {
                File sourceFile = new File(imagePath);
                FileInputStream fstream = new FileInputStream(sourceFile);
                byte fileInput[] = new byte [(int)sourceFile.length()];
                fstream.read(fileInput);
                fstream.close();

                String f = "Content-Disposition: form-data; name=\"UploadedFile\";filename=\""
                        + imagePath + "\"" + lineEnd;
                dos.writeBytes(f);
                dos.writeBytes(lineEnd);

                //write in 1024 byte chunks, reporting progress before each one
                for (int i = 0; i < fileInput.length;) {
                    // Progress is the share of bytes sent before this chunk. For a 2500-byte file
                    // the loop reports 0, 40 and 81 percent, the third chunk carries the last 452
                    // bytes, and 100 is reported after the loop.
                    int per = (int)((float)i/ (float)fileInput.length * 100f);
                    publishProgress(per);

                    // Full 1024-byte chunks are written while enough bytes remain; the last chunk
                    // writes only the remainder, so nothing past the end of the array is sent.
                    if (fileInput.length - i >= 1024) {
                        dos.write(fileInput, i, 1024);
                    } else {
                        dos.write(fileInput, i, fileInput.length - i);
                    }
                    i = i + 1024;
                }
                publishProgress(100);
                dos.writeBytes(lineEnd);
                fstream.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                LoggingManager.getInstance(appContext).addLogToReport(TAG + " ERROR: uploadImageFile: " + e.getMessage());
            }
        }

        @Override
        protected HashMap<String,String> doInBackground(UploadItem... uploadItems){
            // Only the first item passed is uploaded; processQueue passes exactly one per task.
            thisItem = uploadItems[0];
            String response = null;
            HttpURLConnection httpUrlConnection = null;
            try {
                URL url = new URL(AppConfig.kAPIUploadImages);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setRequestMethod("POST");
                //Headers
                String boundary = "*****";
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                // The boundary in this header must match the lines written into the body: each
                // part opens with "--*****" and the body ends with "--*****--".
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Getting the output stream opens the request, and the body is written straight
                // into it.
                DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());
                String end = "\r\n";
                dos.writeBytes("--" + boundary + end);
                //post the json
                uploadJSONFeed(httpUrlConnection, dos, end,thisItem.getCompanion().toString());
                //post the image
                dos.writeBytes("--" + boundary + end);
                uploadImageFile(httpUrlConnection,dos,end,thisItem.getItemFilePath());
                //end post
                dos.writeBytes("--" + boundary + "--" + end);
                dos.flush();
                dos.close();

            } catch (MalformedURLException t) {
                LoggingManager.getInstance(appContext).addLogToReport(TAG + " ERROR: doInBackground: MalformedURLException: "+ t.getMessage());
                LoggingManager.getInstance(appContext).addLogToReport(TAG + "THIS IS THE JSON POST TO TOPS: " + thisItem.getCompanion().toString());
            } catch (IOException t) {
                LoggingManager.getInstance(appContext).addLogToReport(TAG + " ERROR: doInBackground: IOException: "+ t.getMessage());
                LoggingManager.getInstance(appContext).addLogToReport(TAG + "THIS IS THE JSON POST TO TOPS: " + thisItem.getCompanion().toString());
            }
            // Reading the reply completes the exchange; it runs after the catch blocks as well, so
            // a failed write still goes on to read a reply.
            response = getStringFromInputStream(httpUrlConnection);
            httpUrlConnection.disconnect();
            // Pairs the reply text with the task id so showServerResponse can find the item; the
            // keys KEY_RESPONSE and KEY_TASKID must match the ones it reads.
            HashMap<String,String> responseValues = new HashMap<String,String>();
            responseValues.put("KEY_RESPONSE",response);
            responseValues.put("KEY_TASKID",thisItem.getTaskIdentifier());
            return responseValues;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //all we're passing is the integer pertaining to its progress
            thisItem.setFileProgress(values[0]);
            // Stores the percentage on the item and broadcasts its task id so a visible row can
            // redraw its bar.
            if (thisItem.getTaskIdentifier() != null || thisItem.getTaskIdentifier().length() > 0) {
                sendMessage(thisItem.getTaskIdentifier());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(HashMap<String,String> s) {
            // Runs on the main thread once the upload ends; all queue updates for the result
            // happen in showServerResponse.
            showServerResponse(s);
        }
    }

    //showServerResponse
    //modify this to reflect the appropriate server response for success
    public synchronized void showServerResponse(HashMap<String,String> response) {
        // Each finished task lowers the running count once, as its start raised it, whether or not
        // its item is still queued.
        removeFromUploadCount();
        // Matching is loose: the reply is lowercased and trimmed, and "success" anywhere in it
        // counts. A reply of {"Status":"Success"} removes the item, while an empty reply from a
        // failed read marks it errored.
        String msg = response.get("KEY_RESPONSE");
        msg = msg.toLowerCase().trim();
        String taskid = response.get("KEY_TASKID");
        Log.d(TAG, "showServerResponse: " + msg + " taskid: " + taskid);
        if (msg.contains("success")) {
            removeTaskFromQueue(taskid);
        }else {
            setErrorOutTask(taskid);
        }
        //update our listener if we are listening
        if (taskid != null && (taskid.length() > 0)) {
            // For a successful item this is a second broadcast, after the one removeTaskFromQueue
            // already sent.
            sendMessage(taskid);
        }
    }

    /**
     * The broadcast goes out before the item leaves the list. The queue is then saved.
     */
    private synchronized void removeTaskFromQueue(String tID){
        // Only the first item with a matching id is removed; its index is looked up again with
        // equals, which finds that same item.
        for(UploadItem u : this.uploadQueue){
            if(u.getTaskIdentifier().contentEquals(tID)){
                int index = getIndexOfItemWithID(tID);
                if (tID != null && (tID.length() > 0)) {
                    sendMessage(tID);
                }
                if (index != -1) {
                    this.uploadQueue.remove(index);
                }
                break;
            }
        }
        // Saved whether or not any item matched.
        saveData();
    }

    /**
     * Marks the first matching item errored and idle, so processQueue skips it until
     * retryItemWithIdentifier or resetAllPhotosStatus clears the error; the change is saved.
     */
    private synchronized void setErrorOutTask(String tID){
        for(UploadItem u : this.uploadQueue){
            if(u.getTaskIdentifier().contentEquals(tID)){
                u.setItemDidError(true);
                u.setUploading(false);
                break;
            }
        }
        saveData();
    }


    /**
     * Rewraps each item's companion by passing its "Data" object to
     * buildJSONWith_Product_Noun_Verb_Dictionary with "TOPS", "Images" and "UploadImage". An item
     * whose companion has no Data object keeps its old companion but is still broadcast. Nothing
     * is saved here.
     */
    public synchronized void reclaimOrphanedPhotos(){
        for(UploadItem u : this.uploadQueue) {
            try {
                u.setCompanion(JSONCalls.buildJSONWith_Product_Noun_Verb_Dictionary("TOPS","Images","UploadImage",u.getCompanion().getJSONObject("Data")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendMessage(u.getTaskIdentifier());
        }
    }


    /**
     * Every item not uploading right now is made eligible for the next pass and broadcast. An item
     * in flight keeps its state, so it is not started a second time.
     */
    public synchronized void resetAllPhotosStatus(){
        Log.i(TAG,"ResetAllPHotosStatus()");
        for(UploadItem u : this.uploadQueue) {
            if (u.isUploading()) {
                continue;
            }
            // Unlike setErrorOutTask, this does not save the queue; the reset items reach the file
            // with the next saveData call.
            u.setItemDidError(false);
            u.setUploading(false);
            u.setFileProgress(0);
            sendMessage(u.getTaskIdentifier());
        }
    }




    /**
     * Linear search by task id that returns -1 when nothing matches. It is called from
     * removeTaskFromQueue with the lock held, and getQueueCount takes the same lock again, which
     * Java allows.
     */
    private int getIndexOfItemWithID(String tID){
        for (int i = 0; i < getQueueCount() ; i++) {
            UploadItem uploadItem = this.uploadQueue.get(i);
            if (uploadItem.getTaskIdentifier().equals(tID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Broadcasts stay inside the app through LocalBroadcastManager; null or empty ids are dropped
     * here, so callers do not have to check them.
     */
    private void sendMessage(String tID) {
        if (tID != null && (tID.length() > 0)) {
            Intent intent = new Intent(INTENT_FILTER_EVENT_NAME);
            intent.putExtra(BROADCAST_TASK_ID,tID);
            LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
        }
    }





}
