/*
 * Reports whether the active network is Wi-Fi or mobile and connected, using
 * ConnectivityManager.getActiveNetworkInfo(). isConnectedNetwork combines the two checks. Each
 * check queries the system afresh, stores its result in a field and returns it.
 */
package com.belnovex.android;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo{
    private Context context;
    /**
     * These fields hold only the last result of their checks, and each check recomputes them
     * before returning.
     */
    private boolean isConnectedWIFI = false;
    private boolean isConnectedMobile = false;

    public NetworkInfo(Context context){
        this.context = context;
    }

    /**
     * Wifi 접속 상태 체크
     *
     * @return true: 접속, false: 미접속
     */
    protected boolean isConnectedWIFI(){
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This is null when there is no default network, which counts as not connected.
        final android.net.NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork != null){
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                // The type must match and the network must be both available and connected; any
                // other case yields false.
                if(activeNetwork.isAvailable() && activeNetwork.isConnected()){
                    isConnectedWIFI = true;
                }else{
                    isConnectedWIFI = false;
                }
            }else{
                isConnectedWIFI = false;
            }
        }else{
            isConnectedWIFI = false;
        }
        return isConnectedWIFI;
    }

    /**
     * Mobile 접속 상태 체크
     *
     * @return true: 접속, false: 미접속
     */
    protected boolean isConnectedMobile(){
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final android.net.NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork != null){
            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
                if(activeNetwork.isAvailable() && activeNetwork.isConnected()){
                    isConnectedMobile = true;
                }else{
                    isConnectedMobile = false;
                }
            }else{
                isConnectedMobile = false;
            }
        }else{
            isConnectedMobile = false;
        }
        return isConnectedMobile;
    }

    /**
     * 네트워크 접속 상태 체크
     *
     * @return true: 접속, false: 미접속
     */
    protected boolean isConnectedNetwork(){
        // Wi-Fi is checked first, and if it is connected the || skips the mobile check.
        if(isConnectedWIFI() || isConnectedMobile()){
            return true;
        }
        return false;
    }
}
