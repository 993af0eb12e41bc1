/*
 * A Cordova plugin that answers ebook actions from JavaScript. startup prepares the database
 * through DataBaseHelper and keeps its callback open. getChapter decrypts a chapter from the APK
 * assets and returns its text, while update and getInfo return simple strings. Chapter text
 * travels from getChapterImpl to execute through the theRetStr field, so that state is shared
 * across calls on one instance.
 */
package com.zallario.plugins.init;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.db.impl.DataBaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class XxtebookInit extends Plugin {
    SQLiteDatabase myDb = null;
    String path = null;
    String dbName = null;
    /**
     * skey supplies the raw AES key bytes and ivx supplies the IV bytes, so ivx must be exactly 16
     * bytes and skey must be a valid AES key length.
     */
    String skey = "REPLACE_KEY_16CH";
    String ivx = "REPLACE_IV_16CHR";
    /**
     * Holds the most recently decrypted chapter, and execute reads it right after getChapterImpl
     * returns.
     */
    String theRetStr = null;
    
    private YDSYH131Activity activity;
    // Plugin actions
    private static final int INITIALIZING = 1;
    
    // Plugin callback ID
    private String startupCallbackId = "";
    
    @Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		// activity is set only when the Cordova interface is that activity type; otherwise it
		// keeps its earlier value.
		if (this.cordova instanceof YDSYH131Activity) {
			activity = (YDSYH131Activity) this.cordova;
		}
		System.out.println("action-->" + action);
		try {
		      if (action.equals("update")) {
		        String arg1 = args.getString(0);
		        // update returns its first argument unchanged.
		        result = arg1;
		        return new PluginResult(status, result);
		      }
		      else if (action.equals("startup")) {
		          DataBaseHelper myDbHelper = new DataBaseHelper((Context) this.cordova);
		          try {
					   myDbHelper.createDataBase();
					} catch (IOException ioe) { 
					   ioe.printStackTrace(); 
					   // An Error is not caught by the JSONException handler, so a database
					   // failure propagates out of execute.
					   throw new Error("Unable to create database"); 
					}
		          startupCallbackId = callbackId;
		          PluginResult pr = new PluginResult(status, INITIALIZING);
		          // setKeepCallback(true) keeps the JavaScript callback alive after this
		          // INITIALIZING result; its ID is saved in startupCallbackId.
		          pr.setKeepCallback(true);
		          return pr;
		      }
		      else if (action.equals("getInfo")) {
		        result = "info";
		        return new PluginResult(status, result);
		      }
		      else if (action.equals("getChapter")) {
		          String chapterId = args.getString(0);
		          // A null id skips both branches and reaches the final return null.
		          if (chapterId != null) {
		        	  try
		        	  {
		        		  getChapterImpl(chapterId);
		        	  }
		        	  catch (Exception e)
		        	  {
		        		  // Any failure in getChapterImpl, including a rejected path, is reported
		        		  // as JSON_EXCEPTION.
		        		  PluginResult pr = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		        		  return pr;
		        	  }
		              PluginResult pr = new PluginResult(PluginResult.Status.OK, theRetStr);
		              return pr;
		          }
		      }
		      else  {
		    	  return new PluginResult(status, result);
		      }
		    } catch (JSONException e) {
		      e.getMessage();
		      e.printStackTrace();
		      return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		    } 
	return null;  
	}
    
    /**
     * 获取章节内容
     * 
     * @param chapterId
     * @throws Exception 
     */
    private void getChapterImpl(String chapterId) throws Exception {
        if (!isContentRelative(chapterId)) {
            throw new IOException("invalid chapter id: " + chapterId);
        }
        // Encrypted chapters live in the assets with an "e" suffix: for example, "3/12" maps to
        // "www/content/3/12e".
        String filename = "www/content/" + chapterId + "e";
        
        InputStream myInput = null;
        SecretKeySpec keySpec = new SecretKeySpec(skey.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivx.getBytes());
        myInput = ctx.getAssets().open(filename);
        Cipher cipher = this.getCypher(keySpec, ivSpec, Cipher.DECRYPT_MODE);
        // The stream's available() count is taken as the full asset size.
        byte[] encryptedData = new byte[myInput.available()];
        myInput.read(encryptedData);

        byte[] plainData = cipher.doFinal(encryptedData);
        try
        {
        	theRetStr = new String(plainData, "UTF-8");
        }
        catch (Exception e)
        {
        	
        }
        myInput.close();
    }

    /**
     * 判断章节路径是否位于 www/content 目录之内
     * @param chapterId
     */
    private static boolean isContentRelative(String chapterId) {
        // Splits on both / and \, so "a/../b" gives a, .., b and is rejected, and "a\..\b" is
        // rejected too.
        for (String part : chapterId.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }
    
    /**
	 * 获取Cipher
    * @param key
    * @param iv
    * @param mode
	 */
	public static Cipher getCypher(SecretKeySpec key, IvParameterSpec iv, int mode) throws RuntimeException {
		Cipher c;
		try {
			c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("invalid algorithm", e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException("invalid padding", e);
		}
		try {
			c.init(mode, key, iv);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("invalid key", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("invalid algorithm parameter.", e);
		}
		return c;
	}

}
