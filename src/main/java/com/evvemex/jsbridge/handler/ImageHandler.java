/*
 * Sends an image request to the camera handler when the JSON "type" is 2, or to the album handler
 * when it is 1. Both delegates are built once in the constructor and get the original data string
 * unchanged.
 */
package com.evvemex.jsbridge.handler;

import android.content.Context;

import com.evvemex.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ImageHandler extends BaseHandler{
    private CameraHandler cameraHandler;
    private AlbumHandler albumHandler;

    public ImageHandler(Context context) {
        super(context);
        cameraHandler= new CameraHandler(context);
        albumHandler=new AlbumHandler(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try{
            JsonObject object=new JsonParser().parse(data).getAsJsonObject();
            int type=object.get("type").getAsInt();
            if(type==2){
                cameraHandler.handler(data,function);
                return;
            }else if(type==1){
                albumHandler.handler(data,function);
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached for any other type, a missing "type" field or JSON that does not parse. The
        // caller gets a bad-request result instead of no reply at all.
        function.onCallBack(getResult(CODE_BAD_REQUEST,"参数错误"));
    }
}
