// Stand-in for com.google.android.gms.location.places.Places of the old Google Places API for
// Android (removed from Play services). Its two Apis are added to the real GoogleApiClient of
// play-services-base, which builds and connects their client below: an in-process client that
// needs neither Play services nor a network. It answers getCurrentPlace from the places registered
// with it (register), nearest first to the device's last known location.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class Places
{
    private static final Api.ClientKey<Client> GEO_DATA_KEY = new Api.ClientKey<Client>();
    private static final Api.ClientKey<Client> PLACE_DETECTION_KEY = new Api.ClientKey<Client>();

    private static final Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<Client, Api.ApiOptions.NoOptions>()
            {
                @Override
                public Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener)
                {
                    return new Client(context, looper, callbacks);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API =
            new Api<Api.ApiOptions.NoOptions>("Places.GEO_DATA_API", CLIENT_BUILDER, GEO_DATA_KEY);
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API =
            new Api<Api.ApiOptions.NoOptions>("Places.PLACE_DETECTION_API", CLIENT_BUILDER, PLACE_DETECTION_KEY);
    /**
     * GEO_DATA_API connects a client, but nothing here serves geo data through it; the real Places
     * also has a GeoDataApi field for looking places up.
     */
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    /**
     * The real Places has no such registry or register method; its place detection draws on
     * Google's place data through Play services.
     */
    private static final List<Place> registered = new ArrayList<Place>();

    // makes a place known to the stand-in's place detection
    public static void register(Place place)
    {
        synchronized (registered)
        {
            registered.add(place);
        }
    }

    // The client the real GoogleApiClient builds for each of the two Apis. Connecting needs no
    // service: it answers the GoogleApiClient's two steps (binding, then getting the remote
    // service) on the GoogleApiClient's looper, and is connected after the second.
    static final class Client implements Api.Client
    {
        private final Context context;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private volatile boolean connected = false;
        private volatile boolean connecting = false;

        Client(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks)
        {
            this.context = context;
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        // first step: the binding, which needs no service here
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress)
        {
            connecting = true;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                }
            });
        }

        // second step, once every client of the GoogleApiClient is bound: the client is connected
        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!connecting)
                        return;
                    connecting = false;
                    connected = true;
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect()
        {
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() { return connected; }

        @Override
        public boolean isConnecting() { return connecting; }

        // the likely places: registered places nearest first to the device's last known location,
        // each with a likelihood in inverse proportion to its distance (the likelihoods sum to 1)
        PlaceLikelihoodBuffer getCurrentPlace()
        {
            final Location here = getLastLocation();
            if (here == null)
                return new PlaceLikelihoodBuffer(new Status(CommonStatusCodes.ERROR, "No device location"),
                        Collections.<PlaceLikelihood>emptyList());

            List<Place> places;
            synchronized (registered)
            {
                places = new ArrayList<Place>(registered);
            }
            final List<float[]> distances = new ArrayList<float[]>();
            double weights = 0;
            for (Place place : places)
            {
                float[] metres = new float[1];
                Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                        place.getLatLng().latitude, place.getLatLng().longitude, metres);
                distances.add(metres);
                // Unlike the real API, the likelihoods here come from distance alone. A place d
                // metres away weighs 1/(1+d), so places at 0 m and 99 m weigh 1 and 0.01. Their
                // total is 1.01, which gives likelihoods of about 0.990 and 0.0099.
                weights += 1.0 / (1.0 + metres[0]);
            }
            List<PlaceLikelihood> likelihoods = new ArrayList<PlaceLikelihood>();
            for (int ix = 0; ix < places.size(); ix++)
                likelihoods.add(new PlaceLikelihood(places.get(ix),
                        (float) (1.0 / (1.0 + distances.get(ix)[0]) / weights)));
            Collections.sort(likelihoods, new Comparator<PlaceLikelihood>()
            {
                @Override
                public int compare(PlaceLikelihood a, PlaceLikelihood b)
                {
                    return Float.compare(b.getLikelihood(), a.getLikelihood());
                }
            });
            return new PlaceLikelihoodBuffer(Status.RESULT_SUCCESS, likelihoods);
        }

        // the most recent last known location of any location provider
        private Location getLastLocation()
        {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location latest = null;
            for (String provider : manager.getProviders(false))
            {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime()))
                    latest = location;
            }
            return latest;
        }

        @Override
        public boolean requiresSignIn() { return false; }

        /**
         * False here, where the real Places client, a Play services client, returns true.
         */
        @Override
        public boolean requiresGooglePlayServices() { return false; }

        @Override
        public boolean providesSignIn() { return false; }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks)
        {
            signOutCallbacks.onSignOutComplete();
        }

        @Override
        public Intent getSignInIntent()
        {
            throw new UnsupportedOperationException("The Places stand-in provides no sign-in");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
        {
            writer.append(prefix).append("Places stand-in connected=").println(connected);
        }

        @Override
        public IBinder getServiceBrokerBinder()
        {
            throw new UnsupportedOperationException("The Places stand-in binds no service");
        }

        @Override
        public String getEndpointPackageName() { return context.getPackageName(); }

        /**
         * Throws here, where a real Play services client returns the Play services version it
         * needs.
         */
        @Override
        public int getMinApkVersion()
        {
            throw new UnsupportedOperationException("The Places stand-in needs no Play services APK");
        }

        @Override
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
