/*
 * Gates the app on a device-bound key file. validate reads the device ID and, when the key file is
 * missing from external storage, fetches it from a server with an HTTP POST. It then AES-CBC
 * decrypts that file and compares the plaintext with the expected value. Any failure to fetch,
 * read, decrypt or match ends the process through exitSystem. Creation and validation share the
 * same file path, so on first use creatEncryptFile must run before validateEncrypt.
 */
package com.zallario.plugins.init;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ValidateInit {

    /**
     * Each app gets its own key file in this directory, named after its package name.
     */
    private final String ENCRYPT_FILE_PATH = "/sdcard/zallario/root/system/key/";
    private final String ENCRYPT_FILE_URL = "http://localhost/up30/index.php/padgetkey";

    /**
     * 向服务器发送数据请求
     */
    private String reqData(List<NameValuePair> param, String req) {

        // Stays null on any non-200 status or on any exception, because the catch swallows
        // everything, and callers treat null as failure.
        String strResult = null;
        try {
            HttpEntity httpEntity = new UrlEncodedFormEntity(param, "utf-8");
            HttpPost httpRequest=new HttpPost(req);
            httpRequest.setEntity(httpEntity);

            HttpClient httpClient=new DefaultHttpClient();
            HttpResponse httpResponse=httpClient.execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode()==200)
            {
                // The whole response body is decoded as UTF-8 and returned unchanged, and it
                // becomes the key file's contents.
                strResult= EntityUtils.toString(httpResponse.getEntity(),"utf-8");
            }
        } catch (Exception e1) {
        }

        return strResult;
    }

    private void creatEncryptFile(String emei, Context activity) throws IOException {

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("phoneUUID", emei));
        // The device identifier is sent under the form field phoneUUID, and the response text is
        // what gets stored as the key file.
        String key = reqData(param,ENCRYPT_FILE_URL);

        // A null response means no key could be obtained, so the app is shut down instead of
        // writing an empty file.
        if (key == null) {
            exitSystem(activity);
        } else {
            FileOutputStream fileOut = null;
            try {
                File fileDir = new File(ENCRYPT_FILE_PATH);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // When the directory could not be created, this constructor throws and the
                // exception is only printed, so no file exists and the validation step that
                // follows exits.
                String file = ENCRYPT_FILE_PATH + activity.getPackageName();
                fileOut = new FileOutputStream(file);
                // getBytes() uses the platform default charset, while validateEncrypt later reads
                // the file back as raw bytes.
                fileOut.write(key.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if (fileOut != null) {
                    fileOut.close();
                }
            }
        }
    }

    /**
     * 退出系统
     * 
     * @param activity
     */
    private void exitSystem(Context activity) {
        Intent intent = new Intent("com.zallario.exitAppAction");
        // The broadcast goes out first so that receivers of this action have five seconds to react
        // before System.exit(0) terminates the whole process.
        activity.sendBroadcast(intent);

        try {
            // This blocks whichever thread called validate for 5000 ms.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * 验证密钥是否正确
     * @param skey
     * @param ivx
     * @param emei
     * @param activity
     * @throws Exception
     */
    private void validateEncrypt(String skey, String ivx, String emei, Context activity
            ) throws Exception {
        InputStream myInput = null;
        try {
            // The skey bytes are used directly as the AES key, so their length must be 16, 24 or
            // 32; otherwise getCypher throws and the catch below exits.
            SecretKeySpec keySpec = new SecretKeySpec(skey.getBytes(), "AES");
            // The device ID is the IV, and CBC needs exactly 16 bytes: the "0" prefix plus a
            // 15-digit IMEI gives 16.
            IvParameterSpec ivSpec = new IvParameterSpec(emei.getBytes());
            String file = ENCRYPT_FILE_PATH + activity.getPackageName();
            myInput = new FileInputStream(file);
            Cipher cipher = ValidateInit.getCypher(keySpec, ivSpec, Cipher.DECRYPT_MODE);
            // The whole file is read into one buffer whose size comes from available().
            byte[] encryptedData = new byte[myInput.available()];
            myInput.read(encryptedData);

            // doFinal removes the PKCS5 padding, and a wrong key, a wrong IV or a damaged file
            // typically throws here, which leads to the exit path.
            byte[] plainData = cipher.doFinal(encryptedData);
            String theRetStr = new String(plainData,"UTF-8");
            // The decrypted text must equal ivx exactly, which is the expected plaintext.
            if (!theRetStr.equals(ivx)) {
                exitSystem(activity);
            }
        } catch (Exception e) {
            // A missing file, a bad key length or a decryption error all end the app the same way
            // as a mismatch.
            exitSystem(activity);
        } finally {
            myInput.close();
        }
    }

    /**
     * 验证key文件是否存在 不存在的时候去服务器获取
     * 存在的时候进行验证，不一致的时候直接退出软件
     * 
     * @param skey
     * @param ivx
     * @param activity
     */
    public void validate(String skey, String ivx, Context activity) {
        try {
            String fileName = ENCRYPT_FILE_PATH + activity.getPackageName();
            File file = new File(fileName);
            String emei = this.getEMEI(activity);
            // A download happens only when the file is absent; an existing file is reused and
            // never refreshed.
            if (!file.exists()) {
                creatEncryptFile(emei,activity);
            }
            // This also runs right after a download, so a freshly fetched key is checked in
            // exactly the same way.
            validateEncrypt(skey, ivx, emei, activity);
        } catch (Exception e) {
            // Exceptions that reach this point are only printed, and the app keeps running.
            e.printStackTrace();
        }
    }

    /**
     * 获取Cipher
     * @param key
     * @param iv
     * @param mode
     */
    private static Cipher getCypher(SecretKeySpec key, IvParameterSpec iv, int mode)
            throws RuntimeException {
        Cipher c;
        try {
            // The transformation is fixed, and checked exceptions are wrapped in RuntimeException
            // so that callers need only one catch.
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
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

    /**
     * 获取机器身份
     */
    private String getEMEI(Context activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The "0" prefix also turns a null device ID into the string "0null" through string
        // concatenation.
        String device_id = "0" + tm.getDeviceId();

        return device_id;
    }
}
