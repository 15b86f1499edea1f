/*
 * Provides a Flutter platform view holding a date picker with a local/cloud switch and a calendar.
 * Taps on either switch tab or on a calendar day become a DateViewEvent posted on the default
 * EventBus. ShowDateTitle events coming back decide whether the switch is visible. The view
 * registers with EventBus in its constructor and unregisters in dispose, so it receives events
 * only between the two.
 */
package com.hikvision.logisticscloud.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.event.DateViewEvent;
import com.hikvision.logisticscloud.event.ShowDateTitle;
import com.hikvision.logisticscloud.widgets.CustomCalendarView;
import com.hikvision.logisticscloud.widgets.Day;

import io.flutter.Log;
import io.flutter.plugin.platform.PlatformView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoDateView implements PlatformView {

    /**
     * Starts false, so the switch stays hidden until a ShowDateTitle event with a true flag
     * arrives.
     */
    private boolean isEzviz = false;
    private LinearLayout dateView;

    public VideoDateView(Context context) {
        // Stays registered with EventBus until Flutter disposes the view.
        EventBus.getDefault().register(this);
        if (dateView == null) {
            dateView = (LinearLayout)(LayoutInflater.from(context).inflate(R.layout.date_view, null));
        }
        LinearLayout linearLayout = dateView.findViewById(R.id.ll_cloud_local);
        // INVISIBLE rather than GONE keeps the switch's space in the layout while it is hidden.
        linearLayout.setVisibility(isEzviz?View.VISIBLE:View.INVISIBLE);

        // Each tab selects itself and clears the other; until the first tap neither tab is
        // selected.
        dateView.findViewById(R.id.tv_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateView.findViewById(R.id.tv_local).setSelected(true);
                dateView.findViewById(R.id.tv_cloud).setSelected(false);
                handleEvent(false,true, null);
            }
        });

        dateView.findViewById(R.id.tv_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateView.findViewById(R.id.tv_local).setSelected(false);
                dateView.findViewById(R.id.tv_cloud).setSelected(true);
                handleEvent(true,false, null);
            }
        });

        CustomCalendarView calendarView = dateView.findViewById(R.id.playback_time_calendar);
        calendarView.setOnDayClickListener(new CustomCalendarView.OnDayClickListener() {
            @Override
            public void onDayClicked(AdapterView<?> adapterView, View view, int position, long id, Day day) {
                handleEvent(false, false, day);
            }
        });

    }

    @Override
    public View getView() {
        return dateView;
    }

    @Override
    public void dispose() {
        // After this, ShowDateTitle events no longer reach onShowEvent.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        Log.i("VideoDateView", "onFlutterViewAttached");
    }

    @Override
    public void onFlutterViewDetached() {
        Log.i("VideoDateView", "onFlutterViewDetached");

    }

    /**
     * Three shapes are posted: local tap (false, true, null), cloud tap (true, false, null) and
     * day pick (false, false, day). Receivers tell them apart by the two flags and a non-null day.
     */
    private void handleEvent(boolean cloud, boolean local, Day day) {
        DateViewEvent event = new DateViewEvent();
        event.setCloudClick(cloud);
        event.setLocalClick(local);
        event.setDay(day);
        EventBus.getDefault().post(event);
    }

    /**
     * Delivered on the main thread. It records the flag and shows or hides the switch by it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowEvent(ShowDateTitle showDateTitle) {

        if(showDateTitle.isShowTitle()) {
            isEzviz = true;
        } else {
            isEzviz = false;
        }
        dateView.findViewById(R.id.ll_cloud_local).setVisibility(isEzviz ? View.VISIBLE : View.INVISIBLE);
    }
}
