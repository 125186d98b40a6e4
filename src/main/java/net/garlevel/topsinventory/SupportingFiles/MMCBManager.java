/*
 * Turns web responses holding makes, models, colors, body types, storage lots and special apps
 * into JSON files in the app's private files directory, and reads them back. createFileWithData
 * picks a branch by the type string, reshapes or extracts part of the response, and hands the text
 * to writeObjectToFile, which names the file type plus ".json"; the get methods open that same
 * name, so a type must be stored before it can be read. Every reader logs and falls back to an
 * empty result when its file is missing, unreadable or not valid JSON, and deleteFileNamed removes
 * a stored file by the same naming rule.
 */
package net.garlevel.topsinventory.SupportingFiles;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import net.garlevel.topsinventory.Logging.LoggingManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for parsing the WEB responses to JSON, and then storing / retrieving to / from files.
 */
public class MMCBManager {

    /**
     * Each SET_ value is both the type selector for createFileWithData and the base of the stored
     * file name, so "makes" is kept in makes.json.
     */
    public static final String SET_MAKES = "makes";
    public static final String SET_MODELS = "models";
    public static final String SET_COLORS = "colors";
    public static final String SET_LOTS = "lots";
    public static final String SET_BODYS = "bodytypes";
    public static final String SET_SPECIAL_APPS = "specialapps";
    private static final String TAG = MMCBManager.class.getSimpleName();

    /**
     * Appended after a dot to every type name when writing, reading and deleting alike, so all
     * three find the same file only while they share this value.
     */
    public static final String FILE_EXT = "json";

    /**
     * Stores one response under the given type. A response carrying an Errors entry is only
     * logged, whatever the type, and nothing is written; an unknown type is logged as returning
     * nothing. A missing field or a type mismatch in any branch raises JSONException, which is
     * caught at the end and logged, and leaves any earlier file for that type as it was.
     */
    public static void createFileWithData(Context context, JSONObject data, String type) {
        if (data != null) {
            try {
                if (data.has("Errors")) {
                    // handle errors
                    String error = "ERROR";

                    try {
                        // Pulls the message of the first error from Errors.Error[0].Message; if
                        // that path is absent the stack trace is printed and the generic "ERROR"
                        // text is kept.
                        error = ("ERROR FROM TOPS: " + data.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.e(TAG, "createFileWithData ERROR " + error);
                    LoggingManager.getInstance(context).addLogToReport("createFileWithData ERROR "+ error);
                } else if (type.contentEquals(SET_MAKES)) {
                    // Is make
                    JSONArray allMakes = new JSONArray();

                    // Makes arrive as two parallel arrays, Key and Name, matched by index; the
                    // loop runs over the keys, so a Name array shorter than Key throws at the
                    // first missing index and nothing is written.
                    JSONArray keys = data.getJSONObject("Makes").getJSONArray("Key");
                    JSONArray names = data.getJSONObject("Makes").getJSONArray("Name");

                    for (int i = 0; i < keys.length(); i++) {
                        JSONObject tempData = new JSONObject();
                        tempData.put("KEY", keys.getString(i));
                        // Each apostrophe is doubled before storing, so a name a'b is saved as
                        // a''b, and readers get the doubled form back. Model and lot names are
                        // treated the same way.
                        tempData.put("NAME", names.getString(i).replaceAll("'", "''"));
                        allMakes.put(tempData);
                    }
                    // Stored shape is {"AllMakes":[{"KEY":...,"NAME":...}, ...]}, which getMakes
                    // returns whole.
                    JSONObject dataToStore = new JSONObject();
                    dataToStore.put("AllMakes", allMakes);
                    writeObjectToFile(context, dataToStore.toString(), type);
                } else if (type.contentEquals(SET_MODELS)) {
                    // Is models
                    JSONArray models = data.getJSONArray("Recordset").getJSONObject(0).getJSONArray("Record");
                    JSONArray allModels = new JSONArray();

                    // Models come as Recordset[0].Record, one object per model; each is reduced to
                    // NAME, MODEL_KEY and MAKE_KEY and collected under AllModels.
                    for (int i = 0; i < models.length(); i++) {
                        JSONObject tempData = new JSONObject();
                        tempData.put("NAME", models.getJSONObject(i).getString("MODvc50Name").replaceAll("'", "''"));
                        tempData.put("MODEL_KEY", models.getJSONObject(i).getString("MODlModelKey"));
                        tempData.put("MAKE_KEY", models.getJSONObject(i).getString("MODMAKlMakeKey"));
                        allModels.put(tempData);
                    }
                    JSONObject dataToStore = new JSONObject();
                    dataToStore.put("AllModels", allModels);
                    writeObjectToFile(context, dataToStore.toString(), type);
                } else if (type.contentEquals(SET_COLORS)) {
                    // Is color
                    Log.d(TAG, "COLOR DATA: " + data.getJSONObject("Colors").toString());

                    // Colors are stored as the response's Colors object unchanged; getColors later
                    // reads its Name array, so a Colors object without Name makes that read throw.
                    writeObjectToFile(context, data.getJSONObject("Colors").toString(), type);
                } else if (type.contentEquals(SET_BODYS)) {
                    // Is bodytypes
                    writeObjectToFile(context, data.getJSONObject("Types").toString(), type);
                } else if (type.contentEquals(SET_LOTS)) {
                    // Is storage lots
                    JSONArray records = data.getJSONArray("Recordset").getJSONObject(0).getJSONArray("Record");

                    JSONArray allLots= new JSONArray();

                    // Lots also come from Recordset[0].Record; each record keeps its name, storage
                    // lot key and short code, stored as {"AllLots":[...]}.
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject tempData = new JSONObject();
                        tempData.put("NAME", records.getJSONObject(i).getString("LOTvc50Name").replaceAll("'", "''"));
                        tempData.put("LOT_KEY", records.getJSONObject(i).getString("LOTlStorageLotKey"));
                        tempData.put("SHORTCODE", records.getJSONObject(i).getString("LOTch5ShortCode"));
                        allLots.put(tempData);
                    }
                    JSONObject dataToStore = new JSONObject();
                    dataToStore.put("AllLots", allLots);
                    writeObjectToFile(context, dataToStore.toString(), type);
                } else if (type.contentEquals(SET_SPECIAL_APPS)) {
                    // special apps
                    Log.i(TAG, "SPECIAL APPS: " + data.toString());
                    // Special apps are stored as the entire response, so getSpecialAccessApps
                    // expects an Applications array at its top level.
                    writeObjectToFile(context, data.toString(), type);
                } else {
                    Log.e(TAG, "createFileWithData ERROR nothing was returned");
                    LoggingManager.getInstance(context).addLogToReport("createFileWithData ERROR nothing was returned");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LoggingManager.getInstance(context).addLogToReport("createFileWithData JSONException " + e.getLocalizedMessage());
            }
        } else {
            Log.e(TAG, "createFileWithData data was null");
            LoggingManager.getInstance(context).addLogToReport("createFileWithData data was null");
        }
    }

    /**
     * Writes text to type.json in the app's files directory. The file is created first if missing;
     * when creation fails the write is skipped and only logged. openFileOutput with MODE_PRIVATE
     * replaces earlier content instead of appending, so each file holds just the latest response
     * for its type.
     */
    private static void writeObjectToFile(Context context, String data, String type) {

        String filename = type + "." + FILE_EXT;

        File file = new File(context.getFilesDir(), filename);
        boolean exists = file.exists();
        if (exists == false) {
            // make a file
            try {
                exists = file.createNewFile();
            } catch (IOException i) {
                LoggingManager.getInstance(context).addLogToReport("writeObjectToXML CREATE NEW FILE " + filename + " " + "IOException : " + i.toString());
            }
        }

        if (exists == true) {
            try {
                // The try-with-resources closes the writer, and with it the file stream, even when
                // write throws; the flush pushes buffered text out before that.
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                    outputStreamWriter.write(data);
                    outputStreamWriter.flush();
                }
            } catch (IOException e) {
                LoggingManager.getInstance(context).addLogToReport("writeObjectToXML WRITE TO NEW FILE " + filename + ": " + e.toString());
            }
        } else {
            LoggingManager.getInstance(context).addLogToReport("writeObjectToXML FILE DOES NOT EXIST ");
        }
    }

    /**
     * Returns true only when type.json existed and was removed; a missing file and a failed delete
     * both give false.
     */
    public static boolean deleteFileNamed(Context context, String type) {
        String filename = type + "." + FILE_EXT;

        File file = new File(context.getFilesDir(), filename);
        boolean exists = file.exists();
        if (exists) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Reads specialapps.json and returns its Applications array. Lines are joined without their
     * line breaks before parsing. When the file is missing, unreadable or not valid JSON, the
     * error is logged and an empty array is returned; a file that parses but has no Applications
     * array throws JSONException to the caller.
     */
    public static JSONArray getSpecialAccessApps(Context context) throws JSONException {
        InputStream inputStream;
        JSONObject jsonObject = null;
        try {
            inputStream = context.openFileInput(SET_SPECIAL_APPS + "." + FILE_EXT);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String tempString = "";
                while ((tempString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(tempString);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());

            }
        }  catch (FileNotFoundException e) {
            LoggingManager.getInstance(context).addLogToReport(SET_SPECIAL_APPS + " FILE DOES NOT EXIST : " + e.toString());
        } catch (IOException e) {
            LoggingManager.getInstance(context).addLogToReport(SET_SPECIAL_APPS + " Can not read file: " + e.toString());
        } catch (JSONException e) {
            LoggingManager.getInstance(context).addLogToReport(SET_SPECIAL_APPS + " JSONException: " + e.toString());
        }

        if (jsonObject == null) {
            // org.json accepts single-quoted strings, so this parses to an object holding an empty
            // Applications array.
            jsonObject = new JSONObject("{'Applications':[]}");
        }

        return jsonObject.getJSONArray("Applications");

    }

    /**
     * Returns the stored makes object, {"AllMakes":[...]} as written by createFileWithData, or an
     * empty object when the file is missing, unreadable or not valid JSON, so callers must check
     * for AllMakes before using it.
     */
    public static JSONObject getMakes(Context context) throws JSONException {
        InputStream inputStream;
        JSONObject jsonObject = null;
        try {
            inputStream = context.openFileInput(SET_MAKES + "." + FILE_EXT);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String tempString = "";
                while ((tempString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(tempString);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());

            }
        }  catch (FileNotFoundException e) {
            LoggingManager.getInstance(context).addLogToReport("getMakes FILE DOES NOT EXIST : " + e.toString());
        } catch (IOException e) {
            LoggingManager.getInstance(context).addLogToReport("getMakes Can not read file: " + e.toString());
        } catch (JSONException e) {
            LoggingManager.getInstance(context).addLogToReport("getMakes JSONException: " + e.toString());
        }

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * Same reading path as getMakes, for models.json, giving {"AllModels":[...]} or an empty
     * object.
     */
    public static JSONObject getModels(Context context) throws JSONException {
        InputStream inputStream;
        JSONObject jsonObject = null;
        try {
            inputStream = context.openFileInput(SET_MODELS + "." + FILE_EXT);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String tempString = "";
                while ((tempString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(tempString);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());

            }
        }  catch (FileNotFoundException e) {
            LoggingManager.getInstance(context).addLogToReport("getModels FILE DOES NOT EXIST : " + e.toString());
        } catch (IOException e) {
            LoggingManager.getInstance(context).addLogToReport("getModels Can not read file: " + e.toString());
        } catch (JSONException e) {
            LoggingManager.getInstance(context).addLogToReport("getModels JSONException: " + e.toString());
        }

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * Returns the Name array of the stored Colors object, or an empty array when the file cannot
     * be read or parsed; a parsed file without Name throws JSONException.
     */
    public static JSONArray getColors(Context context) throws JSONException {
        InputStream inputStream;
        JSONObject jsonObject = null;
        try {
            inputStream = context.openFileInput(SET_COLORS + "." + FILE_EXT);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String tempString = "";
                while ((tempString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(tempString);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());

            }
        }  catch (FileNotFoundException e) {
            LoggingManager.getInstance(context).addLogToReport("getColors FILE DOES NOT EXIST : " + e.toString());
        } catch (IOException e) {
            LoggingManager.getInstance(context).addLogToReport("getColors Can not read file: " + e.toString());
        } catch (JSONException e) {
            LoggingManager.getInstance(context).addLogToReport("getColors JSONException: " + e.toString());
        }

        if (jsonObject == null) {
            jsonObject = new JSONObject("{'Name':[]}");
        }

        return jsonObject.getJSONArray("Name");

    }

    /**
     * Reads bodytypes.json, which holds the response's Types object as stored, and returns its
     * Name array; a failed read or parse gives an empty array, while a missing Name throws.
     */
    public static JSONArray getBodys(Context context) throws JSONException {
        InputStream inputStream;
        JSONObject jsonObject = null;
        try {
            inputStream = context.openFileInput(SET_BODYS + "." + FILE_EXT);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String tempString = "";
                while ((tempString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(tempString);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());

            }
        }  catch (FileNotFoundException e) {
            LoggingManager.getInstance(context).addLogToReport("getBodys FILE DOES NOT EXIST : " + e.toString());
        } catch (IOException e) {
            LoggingManager.getInstance(context).addLogToReport("getBodys Can not read file: " + e.toString());
        } catch (JSONException e) {
            LoggingManager.getInstance(context).addLogToReport("getBodys JSONException: " + e.toString());
        }

        if (jsonObject == null) {
            jsonObject = new JSONObject("{'Name':[]}");
        }

        return jsonObject.getJSONArray("Name");

    }

    /**
     * Returns {"AllLots":[...]} from lots.json, each entry with NAME, LOT_KEY and SHORTCODE, or an
     * empty object when reading or parsing fails.
     */
    public static JSONObject getLots(Context context) throws JSONException {
        InputStream inputStream;
        JSONObject jsonObject = null;
        try {
            inputStream = context.openFileInput(SET_LOTS + "." + FILE_EXT);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String tempString = "";
                while ((tempString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(tempString);
                }
                inputStream.close();

                jsonObject = new JSONObject(stringBuilder.toString());

            }
        }  catch (FileNotFoundException e) {
            LoggingManager.getInstance(context).addLogToReport("getLots FILE DOES NOT EXIST : " + e.toString());
        } catch (IOException e) {
            LoggingManager.getInstance(context).addLogToReport("getLots Can not read file: " + e.toString());
        } catch (JSONException e) {
            LoggingManager.getInstance(context).addLogToReport("getLots JSONException: " + e.toString());
        }

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

}
