/*
 * When the timer fires, reports network loss by calling the owner's callback onLost with null.
 */
package com.cmcc.sso.auth;

import java.util.TimerTask;

/**
 * 定时执行断网
 */
final class LostNetworkTask extends TimerTask{

    private WapNetworkAuth owner;

    LostNetworkTask(WapNetworkAuth auth){
        owner = auth;
    }

    @Override
    public final void run() {
        owner.networkCallback.onLost(null);
    }
}
