/*
 * Writes the bundled client.conf asset into the app's file storage, and can also save a
 * client.conf text given by the caller.
 */
package com.velvovia.vpn.purchase;

import co.mellevel.lib.utils.FileUtils;
import com.velvovia.vpn.app.AppContext;

import java.io.IOException;

public class ClientConfigFile {

    public static void loadClientConfig(){
        String clientConf = AppUtils.readAssetText("client.conf");
        saveClientConfig(clientConf);
    }

    public static void saveClientConfig(String clientConf){
        // Null or empty text is skipped, so nothing is written for it; write errors are printed
        // and swallowed.
        if(!"".equals(clientConf) && null != clientConf){
            try {
                FileUtils.writeFile(AppContext.getFilePath("client.conf"), clientConf, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
