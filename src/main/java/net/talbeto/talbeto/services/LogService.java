/*
 * Reports a click on an auction URL outside the listed domains to a remote endpoint. The calling
 * thread only checks the URL with ATGService and starts a new thread. That thread builds the JSON
 * body, POSTs it and reads the status code. Failures are printed and otherwise ignored, so callers
 * never learn the outcome.
 */
package net.talbeto.talbeto.services;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LogService {

    public static void logThirdPartyClick(final int saleId, final int orgId, final int userId, final String auctionUrl) {
        // Listed auction domains are never reported; a malformed URL counts as not listed and is
        // sent.
        Boolean isAtgUrl = ATGService.isAtgUrl(auctionUrl);
        if (isAtgUrl) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject postData = getLogThirdPartyClickCommandAsJSON(saleId, orgId, userId, auctionUrl);
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("https://www.sales-portal.example/api/legacy/android/commands/combined-sales/log-third-party-click-android");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    // Only the connect phase is bounded, at 15 000 ms; no read timeout is set
                    // here.
                    urlConnection.setConnectTimeout(15 * 1000);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type","application/json;charset=UTF-8");

                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.write(postData.toString());
                    writer.flush();
                    writer.close();

                    // Reading the status code makes the connection complete the request; the value
                    // itself is unused.
                    urlConnection.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    private static JSONObject getLogThirdPartyClickCommandAsJSON(int saleId, int orgId, int userId, String auctionUrl) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("saleId", saleId);
            // A zero id becomes null, and org.json's put removes the key for a null value. For
            // example, orgId 0 and userId 7 send a userId key but no orgId key.
            postData.put("orgId", orgId == 0 ? null : orgId);
            postData.put("userId", userId == 0 ? null : userId);
            postData.put("auctionUrl", auctionUrl);
            // Always false, since listed URLs return before this body is built.
            postData.put("auctionUrlIsAtgUrl", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postData;
    }
}
