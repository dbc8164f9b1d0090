/*
 * Connects an ad whose XML names a custom adapter class to that class, and drives the adapter only
 * through reflection. hasValidAdapterData must run first: it parses the ad XML, decodes the
 * embedded xhtml block and stores the adapter class name and JSON network data in fields.
 * requestAd then creates the adapter, calls its requestBannerAd with this bridge as the listener
 * and starts a 10-second timeout. The adapter's callbacks and the timeout share requestPending: a
 * received or failed callback clears it, which stops the timeout from reporting. The lifecycle
 * calls forward to onDestroy, onPause and onResume on the same adapter instance.
 */
package com.admarvel.android.ads.internal.mediation.generic;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.ErrorReasonMapper;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.internal.util.XmlContentDecoder;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomBannerListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

import reflection.ReflectiveInvoker;

public class GenericBannerAdapterBridge extends GenericAdapterBase implements OMWCustomBannerListener{
    
    /**
     * Context, ad and listener are held weakly; each use reads get() and treats a cleared
     * reference like a missing one, skipping that call.
     */
    WeakReference<AdMarvelAd> adRef = null;
    WeakReference<Context> contextRef = null;
    WeakReference<AdMarvelAdapterListener> listenerRef = null;
    /**
     * Set as a side effect of hasValidAdapterData, even when it returns false, and read by
     * createAdapterInstance, requestAd and the lifecycle methods.
     */
    String className = null;
    String networkData = null;
    /**
     * Created by requestAd and dropped after a reported failure or timeout; while it is null,
     * destroy, pause and resume do nothing.
     */
    Object adapterInstance = null;
    
    /**
     * The adapter method is found with getDeclaredMethod, so the adapter class must declare it
     * itself, not merely inherit it.
     */
    final String requestMethodName = "requestBannerAd";
    final String destroyMethodName = "onDestroy";
    final String pauseMethodName = "onPause";
    final String resumeMethodName = "onResume";    
    
    /**
     * Loaded in requestAd; the lifecycle methods load it on demand if it is still null.
     */
    Class<?> adapterClass = null;
    
    /**
     * Set just before the request call; received and failed callbacks clear it, and the timeout
     * reports only while it is still true.
     */
    boolean requestPending = false;
    
    public GenericBannerAdapterBridge(Context context, AdMarvelAd ad, AdMarvelAdapterListener listener) {
        contextRef = new WeakReference<Context>(context);
        adRef = new WeakReference<AdMarvelAd>(ad);
        listenerRef = new WeakReference<AdMarvelAdapterListener>(listener);
    }
    
    @Override
    protected Object createAdapterInstance() {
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
     * Returns true if the parsed XML contains adapter data, false otherwise.
     */
    public boolean hasValidAdapterData() {
    	AdMarvelAd ad = (adRef != null) ? adRef.get() : null;
    	if(ad!=null){
	    	try {
	            AdMarvelXMLReader reader = new AdMarvelXMLReader();
	            // The outer ad XML is parsed first; the adapter attributes live in a second
	            // document held as the text of its xhtml child.
	            reader.parseXMLString(ad.getXml());
	            AdMarvelXMLElement root = reader.getParsedXMLData();
	            
	            if (root == null ) {
	            	return false;
	            }
	
	            if (root.getChildren().containsKey("xhtml")) {
	                // Only the first xhtml element is used.
	                AdMarvelXMLElement xhtml = (AdMarvelXMLElement) ((ArrayList) root.getChildren().get("xhtml")).get(0);
	                if (xhtml != null) {
	                    String htmlContent = xhtml.getData();
	                    // The xhtml text is decoded before the same reader parses it as a separate
	                    // document, replacing the parsed root.
	                    htmlContent = new XmlContentDecoder().decode(htmlContent);
	                    reader.parseXMLString(htmlContent);
	                    root = reader.getParsedXMLData();
	                    // Both attributes come from the inner root; if that parse yields no root,
	                    // the NullPointerException is caught below and the method returns false.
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
    	// Reached when the ad is gone or the outer XML has no xhtml child.
    	return false;
    }

    /**
     * JSONException from the network data is thrown before any state changes, but reflection
     * exceptions reach the caller after requestPending is set and the timeout has started.
     */
    public void requestAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, JSONException {
        adapterInstance = createAdapterInstance();
        Context context = (contextRef != null) ? contextRef.get() : null;

        if((adapterInstance != null) && (context!=null) && (networkData!=null)){
        	// Starts empty, so a missing ad or missing target parameters still passes a non-null
        	// Map.
        	Map<String,Object> targetParams = new HashMap<String, Object>();
        	AdMarvelAd ad = (adRef != null) ? adRef.get() : null;
        	if(ad!= null && ad.getTargetParams() !=null){
        		targetParams = ad.getTargetParams();
            }
        	Map<String,String> map = parseJsonParams(networkData);
			// This order fixes the signature the adapter must declare: requestBannerAd(Context,
			// OMWCustomBannerListener, Map, Map).
			Object[] argValues = { context, this, map , targetParams};
			Class[] classList = new Class[argValues.length];

			// Each parameter type comes from its value: the context gives Context.class, this
			// bridge gives OMWCustomBannerListener.class, and both maps give Map.class rather than
			// their concrete classes, which getDeclaredMethod would not match against a Map
			// parameter.
			for (int i=0 ;i<argValues.length;i++) {
            	if(argValues[i] instanceof Context){
            		classList[i] = Context.class;
            	}else if(argValues[i] instanceof OMWCustomBannerListener){
            		classList[i] = OMWCustomBannerListener.class;
            	}else if(argValues[i] instanceof Map){
            		classList[i] = Map.class;
            	}
            }
			
			// The flag and timeout are set before the call, so an adapter that calls back inside
			// requestBannerAd has already cleared the flag and the timeout stays silent.
			requestPending = true;
            scheduleRequestTimeout();
            adapterClass =  Class.forName(className);
            ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(requestMethodName, classList), adapterInstance, argValues);
        }
        else{
        	Logging.log("requestGenericAdapterAd CustomAdapterClassName: "+className+"  CustomAdapterNetworkData:"+networkData);
            // Reported through this bridge's own failure callback, which also drops the listener
            // and adapter references.
            onBannerAdFailedToLoad(304);
        }
    }
    
    /**
     * Calls the adapter's no-argument onDestroy when an instance exists; lookup and invocation
     * failures are ignored, so callers never see an exception.
     */
    public void destroy(){
        try {
            if(adapterInstance != null){
                if(adapterClass==null){
                    adapterClass =  Class.forName(className);
                }
                Object[] nullArgValues = {};
				// An empty parameter-type array selects the no-argument method.
				Class[] classList = new Class[nullArgValues.length];
                ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(destroyMethodName, classList), adapterInstance, nullArgValues);
            }
        
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        
    }
    
    /**
     * Same pattern as destroy, forwarding to onPause.
     */
    public void pause(){
        try {
            if(adapterInstance != null){
                if(adapterClass==null){
                    adapterClass =  Class.forName(className);
                }
                Object[] nullArgValues = {};
				Class[] classList = new Class[nullArgValues.length];
                ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(pauseMethodName, classList), adapterInstance, nullArgValues);
            }
        
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }
    
    /**
     * Same pattern as destroy, forwarding to onResume.
     */
    public void resume(){
        try {
            if(adapterInstance != null){
                if(adapterClass==null){
                    adapterClass =  Class.forName(className);
                }
                Object[] nullArgValues = {};
				Class[] classList = new Class[nullArgValues.length];
                ReflectiveInvoker.invoke(adapterClass.getDeclaredMethod(resumeMethodName, classList), adapterInstance, nullArgValues);
            }
        
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so requestAd must run on a thread that
     * has one; the runnable runs there after 10,000 ms.
     */
    void scheduleRequestTimeout() {
    	
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                // Still pending means no received or failed callback came in time, so the listener
                // gets error 205 and both references are dropped; after that, adapter callbacks
                // only log.
                if (requestPending) {
                    requestPending = false;
                    
                    AdMarvelAdapterListener listener = (listenerRef!= null) ? listenerRef.get() : null;
                    if (listener != null) {
                        Logging.log("AdMarvelBannerGenericAdapterBridge : Request Time Expired");
                        listener.onFailedToReceiveAd(205, ErrorReasonMapper.getErrorReason(205));
                        
                            // cleaning up
                            listenerRef = null;
                            adapterInstance = null;
                    } else {
                        Logging.log("AdMarvelBannerGenericAdapterBridge : Request Time Expired - No listener found");
                    }
                }
                
                // Removes any copies of this runnable still queued on the handler.
                handler.removeCallbacks(this);
            }
        }, 10000);            
    }
    
    //----- OMWCustomBannerListener Functions ------//
    
    @Override
    public void onBannerAdClicked() {
    	// Notifies the listener and then fires the ad's open pixel separately, so the pixel still
    	// fires when the listener is gone.
    	AdMarvelAdapterListener listener = (listenerRef!= null) ? listenerRef.get() : null;
        if (listener != null) {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClicked");
            listener.onClickAd("");
        }else {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClicked - No listener found");
        }
        
        AdMarvelAd ad = (adRef != null) ? adRef.get() : null;
        Context context = (contextRef != null) ? contextRef.get() : null;
        if(ad!=null && context!=null){
            ad.firePixelOfCustomAdEvents("open", context, null);
        }
    }
    
    @Override
    public void onBannerAdClosed() {
    	AdMarvelAdapterListener listener = (listenerRef!= null) ? listenerRef.get() : null;
        if (listener != null) {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClosed");
            listener.onClose();
        }else {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClosed - No listener found");
        }
    }
    
    @Override
    public void onBannerAdFailedToLoad(int error) {
        // Clears the flag first, so the timeout cannot report a second failure for the same
        // request.
        requestPending = false;
        AdMarvelAdapterListener listener = (listenerRef!= null) ? listenerRef.get() : null;
        if (listener != null) {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdFailedToLoad");
            // After reporting, both references are dropped so later adapter callbacks find no
            // listener; if the listener is already gone, nothing is cleared.
            listener.onFailedToReceiveAd(error, ErrorReasonMapper.getErrorReason(error));
                 
            // cleaning up
            listenerRef = null;
            adapterInstance = null;
        }else {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdFailedToLoad - No listener found");
        }
        
    }
    
    @Override
    public void onBannerAdReceived(View bannerAdView) {
        // Clears the flag to stop the timeout; references are kept, so later click and close
        // callbacks still reach the listener.
        requestPending = false;
        AdMarvelAdapterListener listener = (listenerRef!= null) ? listenerRef.get() : null;
        if (listener != null) {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdReceived");
            listener.onReceiveAd(bannerAdView);
        }else {
            Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdReceived - No listener found");
        }
    }

    @Override
    public void onBannerAdExpand() {
        
    }
}
