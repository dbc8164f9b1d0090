/*
 * Drives a custom interstitial or reward interstitial adapter by reflection, after
 * hasValidAdapterData has read the adapter class name and JSON network data from the ad XML.
 * requestAd chooses requestRewardInterstitialAd or requestInterstitialAd from the ad's reward
 * flag, passes this bridge as the adapter's listener and starts a 10-second timeout. displayAd
 * later calls the matching display method on the same instance. The adapter's callbacks and the
 * timeout share requestPending: received or failed clears it, and a failure or timeout reports to
 * the listener, then drops the listener and the adapter instance.
 */
package com.admarvel.android.ads.internal.mediation.generic;

import android.content.Context;
import android.os.Handler;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.ErrorReasonMapper;
import com.admarvel.android.ads.internal.mediation.InterstitialAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.internal.util.XmlContentDecoder;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomInterstitialListener;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomRewardInterstitialListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

import reflection.ReflectiveInvoker;

public class GenericInterstitialAdapterBridge extends GenericAdapterBase implements OMWCustomInterstitialListener, OMWCustomRewardInterstitialListener{
    
    /**
     * Both are set to this bridge in requestAd and passed as the adapter's listener argument,
     * giving it the interface type the chosen request method expects.
     */
    private OMWCustomInterstitialListener interstitialListener;
    private OMWCustomRewardInterstitialListener rewardListener;

    /**
     * Held strongly and read directly; the ad decides reward versus plain interstitial and
     * supplies the network reported to the listener.
     */
    AdMarvelAd ad = null;
    Context context = null;
    /**
     * Set to null after a reported failure or timeout; after that, the listener callbacks only
     * log.
     */
    InterstitialAdapterListener listener = null;
    /**
     * Set as a side effect of hasValidAdapterData, even when it returns false, and read by
     * createAdapterInstance, requestAd and displayAd.
     */
    String className = null;
    String networkData = null;
    /**
     * Created by requestAd; it is null before then and after a failure or timeout, and while null,
     * displayAd returns false.
     */
    Object adapterInstance = null;
    
    /**
     * The reward request and display names are used when ad.isRewardInterstitial() is true, and
     * the plain ones otherwise; getDeclaredMethod finds them, so the adapter class must declare
     * them itself.
     */
    final String requestInterstitialMethodName = "requestInterstitialAd";
    final String requestRewardMethodName = "requestRewardInterstitialAd";
    final String destroyMethodName = "onDestroy";
    final String pauseMethodName = "onPause";
    final String resumeMethodName = "onResume";
    final String displayMethodName = "displayInterstitial";
    final String displayRewardMethodName= "displayRewardInterstitial";

    
    /**
     * Loaded in requestAd; displayAd loads it on demand if it is still null.
     */
    Class<?> adapterClass = null;
    
    /**
     * Set just before the request call; received and failed callbacks clear it, and the timeout
     * reports only while it is still true.
     */
    boolean requestPending = false;
    
    public GenericInterstitialAdapterBridge(Context context, AdMarvelAd ad, InterstitialAdapterListener listener) {
        this.context = context;
        this.ad = ad;
        this.listener = listener;
    }
    
    @Override
    protected Object createAdapterInstance() {
        // Needs an accessible no-argument constructor; a missing class or failed construction
        // yields null, which requestAd reports as error 304.
        Object instance = null;

        if (className != null) {
            try {
                instance = Class.forName(className).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                instance = null;
            }
        }
        return instance;
    }
    
    /**
     * Parses adapter specific data in the ad configuration and if found any, loads it, 
     * returns true if data is found, false otherwise
     */
    public boolean hasValidAdapterData() {
    	Logging.log("AdMarvelInterstitalGenericAdapterBridge : loadGenericAdapterAdData");
        // Without an ad there is nothing to parse, so the method returns false.
        if(ad!=null){
	    	try {
	            AdMarvelXMLReader reader = new AdMarvelXMLReader();
	            // The outer ad XML is parsed first; the adapter attributes live in a second
	            // document held as the decoded text of its first xhtml child.
	            reader.parseXMLString(ad.getXml());
	            AdMarvelXMLElement root = reader.getParsedXMLData();
	            
	            if (root == null ) {
	            	return false;
	            }
	
	            if (root.getChildren().containsKey("xhtml")) {
	                AdMarvelXMLElement xhtml = (AdMarvelXMLElement) ((ArrayList) root.getChildren().get("xhtml")).get(0);
	                if (xhtml != null) {
	                    String htmlContent = xhtml.getData();
	                    htmlContent = new XmlContentDecoder().decode(htmlContent);
	                    reader.parseXMLString(htmlContent);
	                    // If the inner parse yields no root, the NullPointerException is caught
	                    // below and the method returns false.
	                    root = reader.getParsedXMLData();
	                    className=(String)root.getAttributes().get("className");
	                    networkData=(String)root.getAttributes().get("adnetworkData");
	                    // Null and empty values both fail: for example, a className with an empty
	                    // adnetworkData returns false, but className keeps the value it just read.
	                    if((className == null) || ("".equals(className)) || (networkData == null) || ("".equals(networkData))){
	                    	return false;
	                    }
	                    else {
	                    	return true;
	                    }
	                }
	            }
	        } catch (SAXException | IOException | ParserConfigurationException | NullPointerException e) {
	            return false;
	        }
    	}
    	return false;
    }

    /**
     * JSONException from the network data is thrown before any state changes, but reflection
     * exceptions reach the caller after requestPending is set and the timeout has started.
     */
    public void requestAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, JSONException {
        Logging.log("AdMarvelInterstitalGenericAdapterBridge : requestGenericAdapterAd");
        adapterInstance = createAdapterInstance();
        if((adapterInstance!=null) && (context!=null) && (networkData!=null)){
        	// Starts empty, so a missing ad or missing target parameters still passes a non-null
        	// Map.
        	Map<String,Object> targetParams = new HashMap<String, Object>();
        	if((ad!=null) && (ad.getTargetParams()!=null)){
        		targetParams = ad.getTargetParams();
			}
			Map<String,String> map = parseJsonParams(networkData);
			// A null ad takes the plain interstitial branch.
			if ((ad!=null) && (ad.isRewardInterstitial())) {
	            String userId;
	            // A null user id becomes an empty string, so the fifth argument is still a String
	            // and resolves to String.class.
	            if(AdMarvelUtils.getUserId()!=null){
	                userId = AdMarvelUtils.getUserId();
	            }else{
	                userId = "";
	            }
	
	            rewardListener = this;
				// This order fixes the signature the adapter must declare:
				// requestRewardInterstitialAd(Context, OMWCustomRewardInterstitialListener, Map,
				// Map, String).
				Object[] argValues = { context, rewardListener, map , targetParams, userId};
				Class[] classList = new Class[argValues.length];
	            // This bridge is neither a Context nor a Map, so it matches the reward interface
	            // test; both maps give Map.class rather than their concrete classes, because
	            // getDeclaredMethod needs exact parameter types.
	            for (int i=0 ;i<argValues.length;i++) {
	            	if(argValues[i] instanceof Context){
	            		classList[i] = Context.class;
	            	}else if(argValues[i] instanceof OMWCustomRewardInterstitialListener){
	            		classList[i] = OMWCustomRewardInterstitialListener.class;
	            	}else if(argValues[i] instanceof Map){
	            		classList[i] = Map.class;
	            	}else if(argValues[i] instanceof String){
	            		classList[i] = String.class;
	            	}
	            }
	            // The flag and timeout are set before the call, so an adapter that calls back
	            // inside the request method has already cleared the flag and the timeout stays
	            // silent.
	            requestPending = true;
	            scheduleRequestTimeout();
	            adapterClass =  Class.forName(className);
	            ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(requestRewardMethodName,classList), adapterInstance, argValues);
	        } else {
	        	interstitialListener = this;
				// Gives requestInterstitialAd(Context, OMWCustomInterstitialListener, Map, Map);
				// this bridge also implements the reward interface, but this chain tests only the
				// plain one.
				Object[] argValues = { context, interstitialListener, map , targetParams};
				Class[] classList = new Class[argValues.length];
	            for (int i=0 ;i<argValues.length;i++) {
	            	if(argValues[i] instanceof Context){
	            		classList[i] = Context.class;
	            	}else if(argValues[i] instanceof OMWCustomInterstitialListener){
	            		classList[i] = OMWCustomInterstitialListener.class;
	            	}else if(argValues[i] instanceof Map){
	            		classList[i] = Map.class;
	            	}
	            }
	            requestPending = true;
	            scheduleRequestTimeout();
	            adapterClass =  Class.forName(className);
	            ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(requestInterstitialMethodName,classList), adapterInstance, argValues);
	        }
        }
        else{
        	Logging.log("requestGenericAdapterAd CustomAdapterClassName: "+className+"  CustomAdapterNetworkData:"+networkData);
            // Reported through this bridge's own failure callback as error 304, which also drops
            // the listener and adapter references.
            onInterstitialAdFailedToReceieve(304);
        }
    }
    
    /**
     * Returns true only after the display method was invoked without a reflection exception; with
     * no adapter instance, or on any lookup or invocation failure, it returns false. The reward
     * choice repeats requestAd's test, so a null ad uses displayInterstitial.
     */
    public boolean displayAd() {
        Logging.log("AdMarvelInterstitalGenericAdapterBridge : displayInterstitial");
        try {
            if((ad!=null) && (ad.isRewardInterstitial())){
                if(adapterInstance != null){
                    if(adapterClass==null){
                        adapterClass =  Class.forName(className);
                    }
                	Object[] nullArgValues = {};
					// An empty parameter-type array selects the no-argument method.
					Class[] classList = new Class[nullArgValues.length];
                    ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(displayRewardMethodName,classList), adapterInstance, nullArgValues);
                    return true;
                }
            }else{
                if(adapterInstance != null){
                    if(adapterClass==null){
                        adapterClass =  Class.forName(className);
                    }
                    Object[] nullArgValues = {};
					Class[] classList = new Class[nullArgValues.length];
                    ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(displayMethodName,classList), adapterInstance, nullArgValues);
                    return true;
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {        
        }
        return false;
    }
    
    void scheduleRequestTimeout() {
    	
        // new Handler() binds to the calling thread's Looper, so requestAd must run on a thread
        // that has one; the runnable runs there after 10,000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                // Still pending means no received or failed callback came in time, so the listener
                // gets error 205 and both references are dropped.
                if (requestPending) {
                    requestPending = false;
                    if (listener != null) {
                        Logging.log("AdMarvelInterstitalGenericAdapterBridge : Request Time Expired");
                        
                        AdMarvelUtils.SDKAdNetwork sdkAdNetwork = null;
                        AdMarvelAd adToPass = null;
                        
                        if (ad != null) {
                            sdkAdNetwork = ad.getSdkAdNetwork();
                            adToPass = ad;
                        }
                        // Passes the ad and its network when the ad exists, and null for both
                        // otherwise; the second argument is null in every case.
                        listener.onFailedToReceiveInterstitialAd(sdkAdNetwork, null, 205, ErrorReasonMapper.getErrorReason(205), adToPass);
                        
                            // cleaning up
                            listener = null;
                            adapterInstance = null;
                    } else {
                        Logging.log("AdMarvelInterstitalGenericAdapterBridge : Request Time Expired - No listener found");
                    }
                }
                
                // Removes any copies of this runnable still queued on the handler.
                handler.removeCallbacks(this);
            }
        }, 10000);            
    }
    
    //----- OMWCustomInterstitialListener / OMWCustomRewardInterstitialListener Functions ------//
    
    public void onInterstitialAdClicked() {
        // Notifies the listener and then fires the ad's open pixel separately, so the pixel still
        // fires when the listener is gone.
        if (listener != null) {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClicked");
            listener.onClickInterstitialAd("");
        }else {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClicked - No listener found");
        }
        
        if(ad!=null && context!=null){
            ad.firePixelOfCustomAdEvents("open", context, null);
        }
    }
    
    public void onInterstitialAdClosed() {
        if (listener != null) {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClosed");
            listener.onCloseInterstitialAd();
        }else {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClosed - No listener found");
        }
    }
    
    public void onInterstitialAdDisplayed() {
        if (listener != null) {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdDisplayed");
            listener.onInterstitialDisplayed();
        }else {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdDisplayed - No listener found");
        }
    }
    
    public void onInterstitialAdFailedToReceieve(int error) {
        // Clears the flag first, so the timeout cannot report a second failure for the same
        // request.
        requestPending = false;
                    
        if (listener != null) {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdFailedToReceieve");
            // Passes the ad and its network when present, and nulls otherwise; afterwards both
            // references are dropped, so later callbacks only log.
            if(ad!=null){
                listener.onFailedToReceiveInterstitialAd(ad.getSdkAdNetwork(), null, error, 
                        ErrorReasonMapper.getErrorReason(error), ad);
            }else{
                listener.onFailedToReceiveInterstitialAd(null, null, error, 
                        ErrorReasonMapper.getErrorReason(error), null);
            }
            // cleaning up
            listener = null;
            adapterInstance = null;
        }else {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdFailedToReceieve - No listener found");
        }
    }
    
    public void onInterstitialAdReceieved() {
        // Clears the flag to stop the timeout; the listener is kept, so the displayed, click,
        // close and reward callbacks still reach it.
        requestPending = false;
            if (listener != null) {
                Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdReceieved");
                if(ad!=null){
                    listener.onReceiveInterstitialAd(ad.getSdkAdNetwork(), null, ad);
                }else{
                    listener.onReceiveInterstitialAd(null, null, null);
                }
            }else {
                Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdReceieved - No listener found");
            }
    }

    @Override
    public void onReward(boolean status, String itemLabel, int itemAmount) {
        // Forwards the status with the ad's network and the fixed string "complete"; without an
        // ad, the network is null.
        if (listener != null) {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onReward");
            if(ad!=null){
                listener.onReward(status, ad.getSdkAdNetwork(), "complete");
            }else{
                listener.onReward(status, null, "complete");
            }
        }else {
            Logging.log("AdMarvelInterstitalGenericAdapterBridge : onReward - No listener found");
        }
    }
}
