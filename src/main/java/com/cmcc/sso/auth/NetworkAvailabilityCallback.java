package com.cmcc.sso.auth;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.cmcc.sso.utils.Logger;

import java.util.Timer;

/**
 * 实现ConnectivityManager.NetworkCallback接口
 */
final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Set by the first of onAvailable, onLosing or onLost; later calls only log. Those three are
     * synchronized because the timer thread can call onLost while the framework delivers the
     * others.
     */
    private boolean done;
    private WapNetworkAuth wapAuth;
    private Timer timer;
    private ResultCallback callback;
    private Bundle bundle;

    NetworkAvailabilityCallback(WapNetworkAuth wapAuth, Timer timer, ResultCallback callback, Bundle bundle){
        this.done = false;
        this.wapAuth = wapAuth;
        this.timer = timer;
        this.callback = callback;
        this.bundle = bundle;
    }

    /**
     * Cancelling the timer keeps LostNetworkTask from firing after a result. Errors from cancel or
     * purge are only printed.
     */
    private void cancelTimer(boolean purge){
        done = true;
        if(timer != null){
            try{
                timer.cancel();
                timer.purge();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    // Called when the framework initially connects to a new network.
    @Override
    public final synchronized void onAvailable(Network network) {
        Logger.debug("onAvailable");
        if(!done){
            cancelTimer(true);
            super.onAvailable(network);
            // Binds to the network before authenticating on it; keep this order.
            wapAuth.bindNetworkFromCallback(network);
            wapAuth.authenticateOnNetwork(callback);
        }else{
            Logger.warn("repeated callback: onAvailable");
        }
    }

    // Called when access to the specified network is blocked or unblocked, or the connectivity of that network changes.
    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Only logs, so it needs no lock and never changes done.
        Logger.debug("onCapabilitiesChanged");
        if(done){
            Logger.warn("repeated callback: onCapabilitiesChanged");
        }else{
            Logger.warn("ignoring onCapabilitiesChanged");
        }
    }

    // Called if the specified network's LinkProperties change.
    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Only logs, so it needs no lock and never changes done.
        Logger.debug("onLinkPropertiesChanged");
        if(done){
            Logger.warn("repeated callback: onLinkPropertiesChanged");
        }else{
            Logger.warn("ignoring onLinkPropertiesChanged");
        }
    }

    // This is called before onLost() to inform the caller that the network will be disconnected within a certain amount of time.
    @Override
    public final synchronized void onLosing(Network network, int maxMsToLive) {
        Logger.debug("onLosing");
        if(!done){
            cancelTimer(true);
            super.onLosing(network, maxMsToLive);
            // Losing the network before onAvailable ends the attempt with the bundle given to the
            // constructor, the same as onLost.
            callback.onResult(bundle);
        }else{
            Logger.warn("repeated callback: onLosing");
        }
    }

    // Called when the framework has a hard loss of the network or when the graceful failure ends.
    @Override
    public final synchronized void onLost(Network network) {
        Logger.debug("onLost");
        if(!done){
            cancelTimer(true);
            super.onLost(network);
            // Also reached with a null network from LostNetworkTask when the timer expires.
            callback.onResult(bundle);
        }else{
            Logger.warn("repeated callback: onLost");
        }
    }
}
