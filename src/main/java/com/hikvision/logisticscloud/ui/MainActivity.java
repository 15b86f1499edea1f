/*
 * Hosts the Flutter UI and bridges it to native code. onCreate subscribes the activity to
 * greenrobot EventBus and to the EventBusManager observable, records the screen size and prepares
 * storage paths; onDestroy undoes both subscriptions, so the two must stay paired. When the engine
 * is configured, it gets the generated plugins, two native platform views and three custom
 * plugins. Events then flow both ways: EventBus posts switch orientation or request storage
 * permission, onPause broadcasts a PauseEvent, and observable updates carrying a Map are forwarded
 * to Flutter through the event bus plugin.
 */
package com.hikvision.logisticscloud.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.event.ChangeScreenOrientation;
import com.hikvision.logisticscloud.event.PauseEvent;
import com.hikvision.logisticscloud.event.PermissionEvent;
import com.hikvision.logisticscloud.plugin.AndroidCallFlutterForScan;
import com.hikvision.logisticscloud.plugin.AndroidCallFlutterVideo;
import com.hikvision.logisticscloud.plugin.FlutterCallAndroid;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.logisticscloud.video.VideoDateViewFactory;
import com.hikvision.logisticscloud.video.VideoViewFactory;
import com.hikvision.ym_flutter_eventbus.YmFlutterEventbusPlugin;
import com.hikvision.ym_flutter_eventbus.manager.EventBusManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FlutterFragmentActivity implements Observer {
  /**
   * Assigned in onCreate and not reset in onDestroy, so it holds the most recently created
   * instance.
   */
  public static MainActivity instance;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration comes after super.onCreate and depends on this class having @Subscribe methods,
    // because greenrobot EventBus throws when register is given a subscriber with none.
    EventBus.getDefault().register(this);
    EventBusManager.getInstance().addObserver(this);

    instance = this;
    // The default display's pixel size at creation time is stored globally; these values are not
    // refreshed here when the orientation later changes.
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    GlobalApplication.getInstance().setScreenWidth(dm.widthPixels);
    GlobalApplication.getInstance().setScreenHeight(dm.heightPixels);
    UtilSDCard.createFilePath();
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    //将插件和布局注册到flutterEngine中
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    // The string ids must match the viewType the Dart side uses to create these platform views;
    // both factories decode creation params with the standard message codec.
    flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("video_platform_view", new VideoViewFactory(StandardMessageCodec.INSTANCE));
    flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("date_view", new VideoDateViewFactory(StandardMessageCodec.INSTANCE));
    registerPlugins(flutterEngine);
  }

  /**
   * 注册自定义插件
   * @param flutterEngine
   */
  private void registerPlugins(FlutterEngine flutterEngine) {
    // Runs after the generated registrant, so these custom channels are added to an engine that
    // already holds the generated plugins.
    FlutterCallAndroid.getInstance().registerWith(flutterEngine, this);
    AndroidCallFlutterVideo.getInstance().registerWith(flutterEngine, this);
    AndroidCallFlutterForScan.getInstance().registerWith(flutterEngine, this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void getEventBus(ChangeScreenOrientation changeScreenOrientation) {
    // Only the LANDSCAPE and PORTRAIT constants are handled; any other type leaves the requested
    // orientation unchanged. ThreadMode.MAIN delivers the event on the UI thread even when it is
    // posted from a background thread.
    if (changeScreenOrientation.type == ChangeScreenOrientation.LANDSCAPE) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (changeScreenOrientation.type == ChangeScreenOrientation.PORTRAIT) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void getPermission(PermissionEvent permissionEvent) {
    // Any PermissionEvent, whatever its fields, asks for write-external-storage with request code
    // 0; the answer arrives in onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Armed through setNeedLaunchSetting; while it is true, a denied grant sends the user to the
   * app's system settings page once, and then the flag resets.
   */
  private boolean isNeedLaunchSetting = false;
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Example: with the flag armed and results [GRANTED, DENIED], the second entry shows the toast
    // and opens settings, and clearing the flag stops a further denial in the same array from
    // opening settings again.
    for (int g : grantResults) {
      if (g != PackageManager.PERMISSION_GRANTED && isNeedLaunchSetting) {
        isNeedLaunchSetting = false;
        ToastUtil.show(getBaseContext(),
                "未赋予APP权限或已经拒绝授予系统相关权限，请在系统设置中进行开启");
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings page is targeted through a package: URI built from the application's
        // package name.
        Uri uri = Uri.fromParts("package", GlobalApplication.getInstance().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onPause() {
    // The pause event reaches every EventBus subscriber of PauseEvent, so native views can react
    // when the activity leaves the foreground.
    super.onPause();
    //发送对应类型的EventBus事件(必传参数type)
    EventBus.getDefault().post(new PauseEvent(-1));
  }

  @Override
  public void update(Observable observable, Object o) {
    // Observable callback from EventBusManager; when no engine is attached, the update is dropped.
    FlutterEngine flutterEngine = this.getFlutterEngine();
    if (flutterEngine == null) {
      return;
    }
    FlutterPlugin ymFlutterEventbusPlugin = flutterEngine.getPlugins().get(YmFlutterEventbusPlugin.class);
    // Only Map payloads are forwarded, and only when the event bus plugin is registered in this
    // engine; anything else is ignored without notice.
    if (ymFlutterEventbusPlugin != null && o instanceof Map) {
      ((YmFlutterEventbusPlugin) ymFlutterEventbusPlugin).senEvent((Map) o);
    }
  }

  public void setNeedLaunchSetting(boolean needLaunchSetting) {
    isNeedLaunchSetting = needLaunchSetting;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both unsubscriptions are needed; without them EventBus and the observable keep referencing
    // this destroyed activity and keep delivering to it.
    EventBus.getDefault().unregister(this);
    EventBusManager.getInstance().deleteObserver(this);
  }
}
