/*
 * Answers the Cordova action "getCpuCoreNumber" with a boolean that says whether the device has at
 * least two CPU cores. execute matches the action string, and isdouble compares getNumCores
 * against two. getNumCores counts entries named "cpu" plus one digit under
 * /sys/devices/system/cpu/. getTotalMemorySize turns the first line of /proc/meminfo into
 * megabytes.
 */
package com.zallario.plugins.openmz;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class CpuInformationPlugin extends CordovaPlugin {
	static String Tag;
	static String GETCPUCORENUMBER_ACTIONSTRING="getCpuCoreNumber";
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean result=false;
	    if(GETCPUCORENUMBER_ACTIONSTRING.equals(action)){
	    	// The payload is isdouble's boolean, so JS receives false when counting fails and
	    	// getNumCores falls back to 0.
	    	PluginResult	pluginResult=new PluginResult(PluginResult.Status.OK,isdouble());
			callbackContext.sendPluginResult(pluginResult);
	    	callbackContext.success();
	        result=true;
	    }else{
	    	System.out.println("无效的Action");
	    }
		return result;
	}
	private int getNumCores() {
	    //Private Class to display only CPU devices in the directory listing
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a single digit number
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	                return false;
	            }
	    }

	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        // If the directory cannot be listed, listFiles returns null and files.length throws;
	        // the catch below then yields 0.
	        Log.d(Tag, "CPU Count: "+files.length);
	        //Return the number of cores (virtual CPU devices)
	        return files.length;
	    } catch(Exception e) {
	        //Print exception
	        Log.d(Tag, "CPU Count: Failed.");
	        e.printStackTrace();
	        //Default to return 0 cores
	        return 0;
	    }
	}

	private int getTotalMemorySize() { 
	    String path = "/proc/meminfo"; 
	    String firstLine = null; 
	    long totalRam = 0 ; 
	    int mTotal =0;
	    BufferedReader br = null; 
	    try { 
	        // The second argument is the reader's buffer size in characters; only one line is
	        // read.
	        br = new BufferedReader(new FileReader(path), 8); 
	        firstLine = br.readLine(); 

	    } catch (FileNotFoundException e) { 
	        e.printStackTrace(); 
	    } catch (IOException e) { 
	        e.printStackTrace(); 
	    }finally{ 
	        if(br!=null){ 
	            try { 
	                br.close(); 
	            } catch (IOException e) { 
	                e.printStackTrace();  
	            } 
	        } 
	    } 

	    // For a first line such as "MemTotal:  2048000 kB", the text between ':' and the first 'k'
	    // trims to 2048000, and dividing by 1024 gives 2000 MB.
	    int beginIndex = firstLine.indexOf(':'); 
	    int endIndex = firstLine.indexOf('k'); 
	    totalRam = Integer.parseInt(firstLine.substring(beginIndex + 1, endIndex).trim()); 
	    mTotal = (int)totalRam/1024; 
	    return mTotal; 
	} 
	private boolean isdouble(){
		if(getNumCores()>=2){
			return true;
		}else{
			return false;
		}
	}
}
