/*
 * Handles broadcasts forwarded by CustomReceiver. When the wrapped intent carries a "referrer"
 * extra, a background thread reports it over HTTP with the advertising ID and device details. The
 * same intent is then passed to Google Analytics' CampaignTrackingReceiver. IntentService queues
 * intents on its worker thread, but nothing waits for the report thread.
 */
package com.renbevio.polydrive;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class TrackingService extends IntentService{

    public TrackingService() {
        super("com.renbevio.polydrive.TrackingService");
    }

    @Override
    protected void onHandleIntent(Intent in) {
        Bundle bundle = in.getExtras();

        // Reads the original broadcast back under the "intent" key that CustomReceiver used. When
        // no such parcelable is present, the null check skips all work.
        final Intent intent = bundle.getParcelable("intent");

        if(intent != null) {
            try {
                // Only broadcasts that carry a referrer are reported or forwarded; any other
                // intent does nothing.
                if (intent.hasExtra("referrer")) {

                    // The referrer text is placed into the query unchanged, between two
                    // ampersands.
                    final String referrer = intent.getStringExtra("referrer");

                    // Reports the install referrer together with device details
                    Thread thread=new Thread(new Runnable(){

                        // Runs apart from onHandleIntent because the advertising ID lookup and the
                        // HTTP request both block.
                        @Override
                        public void run() {

                            try
                            {
                                AdvertisingIdClient.Info idInfo = null;
                                try {
                                    // Each failure of the lookup is only logged, so idInfo stays
                                    // null and the report is still sent with an empty ad_id.
                                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                                } catch (GooglePlayServicesNotAvailableException e) {
                                    e.printStackTrace();
                                } catch (GooglePlayServicesRepairableException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String advertId = "";

                                if(idInfo != null) {
                                    advertId = idInfo.getId();
                                }

                                // Spaces are removed from the manufacturer, model and release
                                // strings because they go into the URL unencoded. For example, a
                                // model "Pixel 7" is sent as "Pixel7".
                                String deviceType = Build.MANUFACTURER;
                                if(deviceType.contains(" ")) {
                                    deviceType = deviceType.replace(" ", "");
                                }


                                String deviceName = Build.MODEL;
                                if(deviceName.contains(" ")) {
                                    deviceName = deviceName.replace(" ", "");
                                }

                                String osVersion = Build.VERSION.RELEASE;
                                if(osVersion.contains(" ")) {
                                    osVersion = osVersion.replace(" ", "");
                                }

                                HttpClient client = new DefaultHttpClient();
                                HttpContext localContext = new BasicHttpContext();
                                // random_number gets a fresh value from nextLong for each request.
                                HttpGet get = new HttpGet("http://stats.example/AndroidInstall.aspx?productId=1&"+referrer+"&device_name="+deviceName+"&os_version="+osVersion+"&random_number="+nextLong()+"&ad_id=" + advertId + "&device_type=" + deviceType);
                                client.execute(get, localContext);
                                // Releases the connections of this one-off client; the response is
                                // never read.
                                client.getConnectionManager().shutdown();

                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    thread.start();

                    // With the report started, the same intent goes straight to the Google
                    // Analytics campaign receiver, using this service as its context.
                    CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
                    receiver.onReceive(this, intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a whole number from 0 to 1234566. For example, nextDouble gives a value in [0,1), so
     * 0.5 × 1234567 = 617283.5, which truncates to 617283.
     */
    long nextLong() { Random r = new Random(); return (long) (r.nextDouble() * 1234567L); }
}
