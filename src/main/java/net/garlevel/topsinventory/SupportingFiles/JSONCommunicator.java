/*
 * Posts a prebuilt JSON string to the server and parses the reply body into a JSONObject. Both
 * methods use the same headers, timeouts and write-then-read order. They differ only in the
 * endpoint taken from AppConfig and in what they return on failure. Network errors are swallowed,
 * so callers see failure only through a null or empty result.
 */
package net.garlevel.topsinventory.SupportingFiles;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommunicator {
    // Used to name the log comments
    private String TAG = this.getClass().getSimpleName();

    /**
     * If nothing is read, including when the connection fails before any reply, this returns an
     * empty JSONObject rather than null. A body that is not valid JSON, or one cut off by an error
     * mid-read, fails to parse and returns null.
     */
    public JSONObject makeHttpRequest(String jsonString) {
        StringBuilder sb = new StringBuilder();
        JSONObject jsonObjFinal = null;

        HttpURLConnection conn = null;
        try {
            URL oURL = new URL(AppConfig.kAPIMainURL);
            conn = (HttpURLConnection) oURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-txi-api","TOPSInventory Android");
            // Fixed-length mode needs exactly this many bytes written, so the same encoded bytes
            // are sent.
            conn.setFixedLengthStreamingMode(jsonString.getBytes().length);
            // Timeouts are in milliseconds: 10 seconds for reading and 15 seconds for connecting.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);

            conn.connect();
            DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
            printout.write(jsonString.getBytes());
            printout.flush();
            printout.close();

            // HttpURLConnection throws IOException here for HTTP error statuses, so those
            // responses also end in the empty-result path.
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined directly, which is harmless
                // for JSON structure.
                sb.append(line);
            }
        } catch (IOException e) {
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {
            jsonObjFinal        = sb.toString().length() > 0 ? new JSONObject(sb.toString()) : new JSONObject();
        } catch (JSONException e) {
        }

        return jsonObjFinal;
    }

    /**
     * Unlike makeHttpRequest, a failure before the reply is read, or an empty body, returns null
     * instead of an empty object.
     */
    public JSONObject makeHttpImageRequest(String jsonString) {
        StringBuilder sb = null;
        JSONObject jsonObjFinal = null;

        HttpURLConnection conn = null;
        try {
            URL oURL = new URL(AppConfig.kAPICallImages);
            conn = (HttpURLConnection) oURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-txi-api","TOPSInventory Android");
            conn.setFixedLengthStreamingMode(jsonString.getBytes().length);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);

            conn.connect();
            DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
            printout.write(jsonString.getBytes());
            printout.flush();
            printout.close();

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            // The builder is created only after the input stream opens, so sb stays null whenever
            // the connection or the write failed.
            sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {
            if(sb != null){
                jsonObjFinal        = new JSONObject(sb.toString());
            }

        } catch (JSONException e) {
        }

        return jsonObjFinal;
    }
}
