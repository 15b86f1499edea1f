/*
 * Bridges a JSON message channel between Flutter and the native event bus. Messages arriving from
 * Flutter are unpacked into a tag and a payload and posted through the EventBusManager singleton,
 * while senEvent pushes a map back over the same channel. The channel exists only after
 * onAttachedToEngine, so senEvent silently drops maps sent before attachment.
 */
package com.hikvision.ym_flutter_eventbus;

import android.util.Log;

import com.hikvision.ym_flutter_eventbus.manager.EventBusManager;
import com.hikvision.ym_flutter_eventbus.proxy.IEventBus;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.JSONMessageCodec;

import java.util.Map;

import org.json.JSONObject;

public class YmFlutterEventbusPlugin implements FlutterPlugin, BasicMessageChannel.MessageHandler<Object> {
  private static final String MESSAGE_CHANNEL_EVENT_BUS="com.hikvision.message.ym_flutter_eventbus";

  private BasicMessageChannel<Object> routerMessageChannel;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    routerMessageChannel = new BasicMessageChannel<Object>(flutterPluginBinding.getBinaryMessenger(),
            MESSAGE_CHANNEL_EVENT_BUS,
            JSONMessageCodec.INSTANCE);

    routerMessageChannel.setMessageHandler(this);
  }


  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    routerMessageChannel.setMessageHandler(null);
  }

  @Override
  public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
    // Other message types are ignored. A missing tag key makes getString throw, and an unset
    // native bus makes post throw; both are caught and only logged.
    if(message instanceof JSONObject){
      try {
        String tag=((JSONObject) message).getString(IEventBus.KEY_EVENT_BUS_TAG);
        Object data=((JSONObject) message).get(IEventBus.KEY_EVENT_BUS_FLUTTER_DATA);
        EventBusManager.getInstance().post(tag,data);
      } catch (Exception e) {
        e.printStackTrace();
        Log.e("---------- ERROR",e.toString());
      }
    }

  }

  public  void senEvent(Map<String,Object> map){
    if(routerMessageChannel!=null){
      routerMessageChannel.send(map);
    }
  }
}
