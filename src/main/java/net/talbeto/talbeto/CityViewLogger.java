/*
 * Sends one page-view hit for the user's saved location to the Google Analytics collection
 * endpoint on a background thread. doInBackground reads the location from the SettingsService
 * singleton and builds a form body from the tracking id, the stored UUID and a
 * state/city/postal-code path. It posts that body, and failures are reported through
 * GlobalApplication.logError instead of being thrown. It relies on GlobalApplication.getInstance()
 * having been set by that class's onCreate.
 */
package net.talbeto.talbeto;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import net.talbeto.talbeto.generated.viewModels.PostalCodeNumberAndroidViewModel;
import net.talbeto.talbeto.services.SettingsService;

public class CityViewLogger extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        PostalCodeNumberAndroidViewModel locationInfo = 
                SettingsService.getInstance().getPostalCodeNumberAndroidViewModel();
        
        // If any of the three location fields is empty, the task returns at once and makes no
        // network call.
        if (locationInfo.cityName.isEmpty() || locationInfo.stateCode.isEmpty() ||
            locationInfo.postalCodeNumber.isEmpty()) return null;
        
        String trackingId = "tid=" + GlobalApplication.getInstance().getString(R.string.prodTrackingId);
        String cid = "cid=" + SettingsService.getInstance().getUUIDString();
        
        // Spaces in the city become dashes, and the city is then encoded for the form body. For
        // example, WA, "Port Townsend", 98368 gives "dp=/WA/Port-Townsend/98368".
        String city = "dp=/" + locationInfo.stateCode+"/"+Uri.encode(locationInfo.cityName.replace(" ", "-")) +"/"+locationInfo.postalCodeNumber;
        // v=1 is the protocol version, t=pageview the hit type, dt the document title, ds the data
        // source, and ua carries the app's version name.
        String postData = "v=1&t=pageview&" + trackingId + "&" + cid + "&" + city + "&dt=TalbeTo.NET&ds=web&ua=AndroidApp/" + BuildConfig.VERSION_NAME;
        HttpURLConnection client = null;
        try {
            URL url = new URL("https://www.google-analytics.com/collect");
            client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("POST");
            // Only a connect timeout of 15 seconds is set here; no read timeout is set.
            client.setConnectTimeout(15000);
            // Output must be enabled before getOutputStream can be used to write the request body.
            client.setDoOutput(true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(client.getOutputStream());
            outputStreamWriter.write(postData);
            outputStreamWriter.flush();
            outputStreamWriter.close();
            // Reading the response code makes the request complete and waits for the reply; the
            // code itself is ignored.
            client.getResponseCode();
        } catch (MalformedURLException mfEx) {
            // These three exception types are subclasses of IOException, so they must be caught
            // before the IOException handler to get their own messages.
            GlobalApplication.getInstance().logError("malformed url exception", "logSaleView");
            mfEx.printStackTrace();
        } catch (ProtocolException protocolEx) {
            GlobalApplication.getInstance().logError("protocol exception", "logSaleView");
            protocolEx.printStackTrace();
        } catch (UnsupportedEncodingException encodingEx) {
            GlobalApplication.getInstance().logError("unsupported encoding exception", "logSaleView");
            encodingEx.printStackTrace();
        } catch (IOException ioEx) {
            GlobalApplication.getInstance().logError("io exception", "logSaleView");
            ioEx.printStackTrace();
        }
        finally {
            // client is still null if building the URL or opening the connection threw.
            if (client != null)
                client.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Nothing happens after the request beyond the base-class call.
        super.onPostExecute(result);
    }    
}
