/*
 * Lets the user view and edit alarm push settings: a master push switch, an optional sleep window
 * with begin and end times, and a push toggle for each cloud device. onCreate loads the stored
 * AlarmSettings and the device list, then downloads the server's push configuration on a worker
 * thread; the handler applies it to the switches and saves it locally. Device taps collect in
 * pushlist. On save, sortPushChanges turns them into register and unregister lists, and uploadData
 * sends those along with the push configuration. The screen records the new state and closes only
 * when the upload succeeds.
 */
package com.valbevan.vssmobile.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.common.AppContext;
import com.valbevan.vssmobile.data.AlarmConfigStore;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.data.DeviceSyncStore;
import com.valbevan.vssmobile.model.AlarmPushInfo;
import com.valbevan.vssmobile.model.AlarmSettings;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.model.DeviceRequest;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.CommonUtils;
import com.valbevan.vssmobile.utils.JsonParser;
import com.valbevan.vssmobile.utils.TimeUtils;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the push switch, the sleep switch and both time fields; the
 * navigation buttons, the guide image and the list-row switches have listeners of their own.
 */
public class EventSettingActivity extends BaseActivity implements OnClickListener {

    private DeviceUINavigationBar mNaviBar = null;

    private AppSettings settings;

    private ListView listView;

    private PushListAdapter mAdapter;

    private DeviceDataManager mDdm;

    private ImageView switch_command, switch_specificTime;

    private LinearLayout specificTimeLayout;

    private TextView begintime, endtime;

    private TextView sleepText;

    private String content = "";
    /**
     * Raw response of the configuration download, written by the worker thread in onCreate and
     * parsed by the handler on code 1; an empty string means the download failed.
     */
    private String result = "";
    /**
     * Sleep window times as last taken from the server or from a successful upload;
     * hasUnsavedChanges compares the displayed times against these.
     */
    private String startTime = "";
    private String endTime = "";
    private DeviceSyncStore deviceSyncStore;
    private AlarmSettings alarmSettings = null;
    /**
     * One map per cloud device with keys name, uuid and pushType, built in init and drawn by
     * PushListAdapter; pushType 0 draws the row switch as on, any other value as off.
     */
    private List<Map<String, Object>> deviceInfos = new ArrayList<>();
    /**
     * Uuids whose pending toggle asks for push (isOpen 0) while the stored push type differs;
     * filled by sortPushChanges and sent in one batch with the register method.
     */
    private List<String> registerList = new ArrayList<>();
    /**
     * Uuids whose pending toggle asks to stop push (isOpen 1) while the stored push type differs;
     * sent in one batch with the unregister method.
     */
    private List<String> unregisterList = new ArrayList<>();
    /**
     * hasUnsavedChanges overwrites these with the displayed texts before comparing, so between
     * calls they hold either the last synced times or the last displayed ones.
     */
    private String oldbeginTime = "";
    private String oldendTime = "";
    private Context context;
    /**
     * commandSwitch is the master push switch and specificTimeSwitch the sleep window switch; list
     * rows and the sleep controls read commandSwitch to decide between normal and grey drawing.
     */
    private boolean commandSwitch, specificTimeSwitch;
    /**
     * Combined switch code saved through setAlarmPushValue: 0 when push is off, 10 when push is on
     * without the sleep window, 11 when push and the sleep window are both on.
     */
    private int isOpenTag;

    private List<DeviceInfo> cloudDevices = new ArrayList<>();
    /**
     * Push channel from settings; 0 selects the default server URL and client type 3, any other
     * value selects the custom server URL and client type 2.
     */
    private int accountType;
    /**
     * Guide image shown once before the first save on some locales; tapping it hides it and runs
     * the save.
     */
    private ImageView guidePage;
    /**
     * Loading dialog shown while the configuration downloads; closed by the handler on code 0 or
     * 1.
     */
    private Dialog dialog;

    /**
     * Handles result codes posted by worker threads on the thread that created the activity, so
     * view updates run there: 0 means the download failed, 1 the download succeeded, 2 the upload
     * succeeded and 3 the upload failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // On a failed download only the dialog closes; the switches keep their initial off
                // state and nothing is saved locally.
                dialog.dismiss();
            } else if (msg.what == 1) {
                dialog.dismiss();
                // result was set by the worker before it posted code 1, so it holds the downloaded
                // text when parsed here.
                AlarmPushInfo pushInfo = JsonParser.parseAlarmPushInfo(result);
                if (pushInfo != null) {
                    startTime = pushInfo.getBeginTime();
                    endTime = pushInfo.getEndTime();
                    // An empty or missing server time leaves the field showing whatever it already
                    // holds.
                    if (startTime != null && !startTime.equals("")) {
                        begintime.setText(startTime);
                    }
                    if (endTime != null && !endTime.equals("")) {
                        endtime.setText(endTime);
                    }
                    // With push disabled, both switch flags go false and the sleep switch stops
                    // responding; isOpenTag 0 records push off regardless of the sleep setting.
                    if (!pushInfo.isPushEnabled()) {
                        commandSwitch = false;
                        specificTimeSwitch = false;
                        isOpenTag = 0;
                        switch_command.setImageResource(R.drawable.switch_off);
                        switch_specificTime.setClickable(false);
                    } else {
                        commandSwitch = true;
                        switch_command.setImageResource(R.drawable.switch_on);
                        switch_specificTime.setClickable(true);
                        // With push enabled, the sleep flag picks code 10 or 11, and only code 11
                        // reveals the time fields.
                        if (!pushInfo.isSleepEnabled()) {
                            isOpenTag = 10;
                            switch_specificTime.setImageResource(R.drawable.switch_off);
                            specificTimeSwitch = false;
                        } else {
                            isOpenTag = 11;
                            switch_specificTime.setImageResource(R.drawable.switch_on);
                            specificTimeLayout.setVisibility(View.VISIBLE);
                            specificTimeSwitch = true;
                        }

                    }
                    // The sleep label is drawn grey while push is off, matching the grey list
                    // rows.
                    if (commandSwitch) {
                        sleepText.setTextColor(ContextCompat.getColor(context, R.color.set_text_color));
                    } else {
                        sleepText.setTextColor(ContextCompat.getColor(context, R.color.dark_stroke));
                    }
                }
                // The old* snapshot is taken even when parsing returned null. It becomes the
                // baseline that hasUnsavedChanges compares with when the user leaves.
                oldcommandSwitch = commandSwitch;
                oldspecificTimeSwitch = specificTimeSwitch;
                oldbeginTime = startTime;
                oldendTime = endTime;
                // Mirrors the downloaded state into the local AlarmSettings and persists it, so
                // the stored copy matches the server after each successful download.
                alarmSettings.setAlarmPushValue(isOpenTag);
                alarmSettings.setSleepBeginTime(startTime);
                alarmSettings.setSleepEndTime(endTime);
                AlarmConfigStore.save(alarmSettings);
                AppContext.getInstance().getConfigManager().saveConfig();
                // Redraws the rows so their switches and names take the normal or grey look that
                // matches the new commandSwitch.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == 2) {
                // Upload success: before posting code 2, the worker has already set startTime and
                // endTime to the displayed texts, so the values persisted here are the ones just
                // uploaded.
                if (uploadDialog.isShowing()) {
                    uploadDialog.dismiss();
                }
                alarmSettings.setAlarmPushValue(isOpenTag);
                alarmSettings.setSleepBeginTime(startTime);
                alarmSettings.setSleepEndTime(endTime);
                AlarmConfigStore.save(alarmSettings);
                AppContext.getInstance().getConfigManager().saveConfig();
                Toast.makeText(EventSettingActivity.this, getResources().getString(
                        R.string.push_upload_success), Toast.LENGTH_SHORT)
                        .show();

            } else if (msg.what == 3) {
                // Upload failure persists nothing; pushlist and any unsent register lists stay in
                // place so a later save can retry them.
                if (uploadDialog.isShowing()) {
                    uploadDialog.dismiss();
                }
                Toast.makeText(EventSettingActivity.this, getResources().getString(
                        R.string.push_upload_fail), Toast.LENGTH_SHORT)
                        .show();
            }

        }
    };
    /**
     * Recreated by every uploadData call; onDestroy closes it if it is still showing.
     */
    private Dialog uploadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, otherwise
        // Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_event_setting);
        context = EventSettingActivity.this;
        settings = AppSettings.getInstance(context);
        mDdm = DeviceDataManager.getInstance(context);
        deviceSyncStore = DeviceSyncStore.getInstance(context);
        // true selects the downloading text for this dialog; uploads build their own dialog with
        // false.
        dialog = createLoadingDialog(true);
        accountType = settings.getPushChannel();
        cloudDevices = CloudManager.getInstance().getDeviceList();

        // Loaded before the download starts because the handler writes the downloaded values into
        // this object.
        alarmSettings = AlarmConfigStore.load();

        // initViews must run first because init attaches the adapter to the ListView that
        // initViews looks up.
        initViews();
        init();

        // The server base URL depends on the push channel; the same choice is repeated for row
        // toggles and uploads.
        String upUrl;
        if (accountType == 0) {
            upUrl = settings.getDefaultServerUrl();
        } else {
            upUrl = settings.getCustomServerUrl();
        }

        // Without a login token nothing is downloaded: the switches stay off and a toast asks the
        // user to sign in.
        if (!AppState.token.equals("")) {
            dialog.show();
            // The network call runs off the UI thread; the worker writes the shared result field
            // and then posts code 1, or code 0 when the response is empty.
            new Thread() {
                public void run() {
                    result = NetworkApi.downloadPushConfig(upUrl, AppState.token);
                    if (result.equals("")) {
                        //下载失败
                        CommonUtils.sendMessage(handler, 0);
                    } else {
                        CommonUtils.sendMessage(handler, 1);
                    }
                }
            }.start();
        } else {
            Toast.makeText(EventSettingActivity.this, getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化数据
     *
     */
    private void init() {
        mAdapter = new PushListAdapter();
        listView.setAdapter(mAdapter);
        // Builds one row per cloud device, taking its push type from the per-device sync store so
        // the rows show the last stored registration state.
        for (int i = 0; i < cloudDevices.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            DeviceInfo info = cloudDevices.get(i);
            String name = info.getDeviceName();
            String uid = info.getUuid();
            int pushType = deviceSyncStore.getPushType(uid);
            map.put("name", name);
            map.put("uuid", uid);
            map.put("pushType", pushType);
            deviceInfos.add(map);
        }
    }

    /**
     * 初始化视图
     *
     */
    private void initViews() {
        mNaviBar = (DeviceUINavigationBar) findViewById(R.id.navigation_activity_event_setting);
        listView = (ListView) findViewById(R.id.event_setting_lv);

        guidePage = (ImageView) findViewById(R.id.event_userguid);

        switch_command = (ImageView) findViewById(R.id.push_switch);
        switch_command.setOnClickListener(this);
        switch_specificTime = (ImageView) findViewById(R.id.sleep_switch);
        switch_specificTime.setOnClickListener(this);
        begintime = (TextView) findViewById(R.id.sleep_begin_time);
        begintime.setOnClickListener(this);
        endtime = (TextView) findViewById(R.id.sleep_end_time);
        endtime.setOnClickListener(this);
        specificTimeLayout = (LinearLayout) findViewById(R.id.sleep_time);
        sleepText = (TextView) findViewById(R.id.sleep_text);
        // Both navigation buttons share one listener, which picks the action from the button's
        // tag.
        mNaviBar.getBtn_left().setOnClickListener(new NavClickListener());

        mNaviBar.getBtn_right().setOnClickListener(new NavClickListener());
        // The guide image stands in for the first save: tapping it hides it and runs the same
        // sort-and-upload sequence as the save button.
        guidePage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    guidePage.setVisibility(View.GONE);
                    // sortPushChanges runs only when toggles are pending; with none, uploadData
                    // takes its configuration-only path.
                    if (!(pushlist == null || pushlist.size() == 0)) {
                        sortPushChanges();
                    }
                    uploadData(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.push_switch:
                // Turning push off greys the sleep switch and hides the time fields but leaves
                // specificTimeSwitch unchanged, so turning push on again restores the sleep window
                // as it was.
                if (commandSwitch) {
                    commandSwitch = false;
                    switch_command.setImageResource(R.drawable.switch_off);
                    switch_specificTime.setImageResource(R.drawable.switch_off);
                    specificTimeLayout.setVisibility(View.GONE);
                    sleepText.setTextColor(ContextCompat.getColor(context, R.color.dark_stroke));
                    switch_specificTime.setImageResource(R.drawable.switch_off_gray);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    isOpenTag = 0;
                } else {
                    commandSwitch = true;
                    switch_command.setImageResource(R.drawable.switch_on);
                    switch_specificTime.setClickable(true);
                    sleepText.setTextColor(ContextCompat.getColor(context, R.color.set_text_color));
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // Turning push on restores the sleep controls from the remembered sleep flag
                    // and picks code 11 or 10 to match.
                    if (specificTimeSwitch) {
                        switch_specificTime.setImageResource(R.drawable.switch_on);
                        specificTimeLayout.setVisibility(View.VISIBLE);
                        isOpenTag = 11;
                    } else {
                        specificTimeLayout.setVisibility(View.GONE);
                        switch_specificTime.setImageResource(R.drawable.switch_off);
                        isOpenTag = 10;
                    }
                }

                break;
            case R.id.sleep_switch:
                // The sleep switch does nothing while push is off; the visibility of the time
                // fields serves as its current on or off state.
                if (commandSwitch) {
                    if (specificTimeLayout.getVisibility() == View.GONE) {
                        isOpenTag = 11;
                        switch_specificTime.setImageResource(R.drawable.switch_on);
                        specificTimeLayout.setVisibility(View.VISIBLE);
                        specificTimeSwitch = true;
                    } else {
                        isOpenTag = 10;
                        switch_specificTime.setImageResource(R.drawable.switch_off);
                        specificTimeLayout.setVisibility(View.GONE);
                        specificTimeSwitch = false;
                    }
                }

                break;
            case R.id.sleep_begin_time:
                // The picker opens only when the field already shows a time, whose first two
                // parsed parts seed the hour and minute; an empty field returns without a dialog.
                String beginText = begintime.getText().toString();
                if (beginText != null && !beginText.equals("")) {
                    int[] beginParts = TimeUtils.parseTime(beginText);
                    int shour = beginParts[0];
                    int sminute = beginParts[1];

                    TimePickerDialog beginPicker = new TimePickerDialog(EventSettingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view,
                                              int hourOfDay, int minute) {
                            // Zero-pads hour and minute and appends seconds 00, so picking 7:05
                            // shows "07:05:00".
                            String hours = hourOfDay + "";
                            if (hourOfDay < 10) {
                                hours = "0" + hours;
                            }
                            String minutes = minute + "";
                            if (minute < 10) {
                                minutes = "0" + minutes;
                            }
                            String times = hours
                                    + ":"
                                    + minutes + ":00";
                            begintime.setText(times);
                        }
                    }
                            , shour, sminute, true);
                    beginPicker.show();


                } else {
                    return;
                }

                break;
            case R.id.sleep_end_time:
                String endText = endtime.getText().toString();
                if (endText != null && !endText.equals("")) {

                    int[] endParts = TimeUtils.parseTime(endText);
                    int ehour = endParts[0];
                    int eminute = endParts[1];

                    TimePickerDialog endPicker = new TimePickerDialog(EventSettingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view,
                                              int hourOfDay, int minute) {
                            // Same padding as the begin time but with seconds 59, so the window
                            // runs to the end of the chosen minute; picking 23:30 shows
                            // "23:30:59".
                            String hours = hourOfDay + "";
                            if (hourOfDay < 10) {
                                hours = "0" + hours;
                            }
                            String minutes = minute + "";
                            if (minute < 10) {
                                minutes = "0" + minutes;
                            }
                            String times = hours
                                    + ":"
                                    + minutes + ":59";
                            endtime.setText(times);
                        }
                    }
                            , ehour, eminute, true);
                    endPicker.show();

                } else {
                    return;
                }

                break;

            default:
                break;
        }
    }


    /**
     * 推送界面listView的适配器
     */
    private class PushListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // The cast holds because init stores only HashMap instances in deviceInfos.
            HashMap<String, Object> pushMap = (HashMap<String, Object>) deviceInfos.get(position);
            String name = (String) pushMap.get("name");
            int pushType = ((Integer) pushMap.get("pushType")).intValue();
            PushViewHolder holder = null;
            // Reuses recycled rows through a view holder stored in the row's tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_event_setting_item, null);
                holder = new PushViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.event_setting_item_name);
                holder.ivSwitch = (ImageView) convertView.findViewById(R.id.event_setting_item_switch);
                convertView.setTag(holder);
            } else {
                holder = (PushViewHolder) convertView.getTag();
            }

            holder.tvName.setText(name);

            if (!commandSwitch) {
                holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.dark_stroke));

            } else {
                holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.set_text_color));
            }
            // Four images: on or off taken from pushType, each in a grey variant while the master
            // push switch is off.
            if (pushType == 0) {
                if (commandSwitch) {
                    holder.ivSwitch.setImageResource(R.drawable.switch_on);
                } else {
                    holder.ivSwitch.setImageResource(R.drawable.switch_on_gray);
                }
            } else {
                if (commandSwitch) {
                    holder.ivSwitch.setImageResource(R.drawable.switch_off);
                } else {
                    holder.ivSwitch.setImageResource(R.drawable.switch_off_gray);
                }

            }

            // The row position is stored as a string in the switch's tag. It is reset on every
            // getView, so a recycled switch always carries its current row's position for
            // switchLis.
            Map<String, String> cameraMap = new HashMap<>();
            cameraMap.put("position", String.valueOf(position));
            holder.ivSwitch.setTag(cameraMap);
            holder.ivSwitch.setOnClickListener(switchLis);
            return convertView;
        }

        class PushViewHolder {
            private TextView tvName;
            private ImageView ivSwitch;
        }

        /**
         * One listener shared by every row switch; it finds the row through the position tag set
         * in getView.
         */
        private OnClickListener switchLis = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row toggles are ignored while the master push switch is off.
                if (commandSwitch == false) {
                    return;
                }
                Map<String, String> ivMap = (Map<String, String>) v.getTag();
                int position = CommonUtils.parseInt(ivMap.get("position"), 0);
                Map<String, Object> cameraData = deviceInfos.get(position);
                String deviceUuid = (String) cameraData.get("uuid");
                // v is the row switch itself, and View.findViewById returns the view itself when
                // the id matches, so iv is the tapped switch.
                ImageView iv = (ImageView) v.findViewById(R.id.event_setting_item_switch);
                switch (v.getId()) {
                    case R.id.event_setting_item_switch:
                        if (AppState.token.equals("")) {
                            Toast.makeText(context, getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        String upUrl;
                        if (accountType == 0) {
                            upUrl = settings.getDefaultServerUrl();
                        } else {
                            upUrl = settings.getCustomServerUrl();
                        }
                        if (deviceUuid.equals("")) {
                            Toast.makeText(context, getResources().getString(
                                    R.string.toast_select_p2p), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int operator = -1;
                        ArrayList<String> cameraList = new ArrayList<>();
                        if (!upUrl.equals("")) {
                            // Taps are ignored while push is off, so the switch shows switch_on or
                            // switch_off here. A drawable constant state equal to switch_off's
                            // therefore means the toggle is off now and is being turned on.
                            Drawable.ConstantState constantState = ContextCompat.getDrawable(context, R.drawable.switch_off).getConstantState();
                            if (constantState.equals(iv.getDrawable().getConstantState())) {
                                iv.setImageResource(R.drawable.switch_on);
                                operator = 1;
                                // Only the in-memory row value changes here, so the row redraws
                                // with the new state; the sync store is updated only after a
                                // successful registration upload.
                                cameraData.put("pushType", 0);
                            } else {
                                iv.setImageResource(R.drawable.switch_off);
                                operator = 0;
                                cameraData.put("pushType", 1);
                            }

                            cameraList.clear();
                            cameraList.add(deviceUuid);
                            DeviceRequest request = new DeviceRequest();
                            request.setToken(AppState.token);
                            request.setServerUrl(upUrl);
                            if (accountType == 0) {
                                request.setClientType(3);
                            } else {
                                request.setClientType(2);
                            }
                            // pushlist keeps at most one entry per uuid. isOpen is 0 when the
                            // switch was turned on and 1 when turned off, matching pushType's
                            // encoding; tapping an off switch yields operator 1 and isOpen 0.
                            boolean found = false;
                            if (pushlist.size() == 0) {
                                HashMap<String, Object> toggle = new HashMap<>();
                                toggle.put("isOpen", operator == 1 ? 0 : 1);
                                toggle.put("uuid", deviceUuid);
                                // uploadData later sends every batch with the request stored in
                                // the first entry of pushlist.
                                toggle.put("device", request);
                                pushlist.add(toggle);
                            } else {
                                HashMap<String, Object> toggle = new HashMap<>();
                                // An existing entry for this uuid only has its isOpen flipped, so
                                // a device toggled several times ends with its last state; its
                                // stored request is kept.
                                for (int i = 0; i < pushlist.size(); i++) {
                                    HashMap<String, Object> entry = (HashMap<String, Object>) pushlist.get(i);
                                    String uuid = entry.get("uuid").toString();
                                    if (deviceUuid.equals(uuid)) {
                                        found = true;
                                        toggle = entry;
                                    }
                                }
                                if (found) {
                                    toggle.put("isOpen", operator == 1 ? 0 : 1);
                                } else {
                                    toggle.put("isOpen", operator == 1 ? 0 : 1);
                                    toggle.put("uuid", deviceUuid);
                                    toggle.put("device", request);
                                    pushlist.add(toggle);
                                }
                            }
                            break;
                        } else {
                            Toast.makeText(context,
                                    getResources().getString(R.string.network_error)
                                    , Toast.LENGTH_LONG).show();
                        }

                        break;
                }
            }
        };

    }


    /**
     * 导航栏按钮监听器
     */
    private class NavClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The button's tag selects the action: 1 goes back, 2 saves and uploads.
            int tag = CommonUtils.parseInt(view.getTag(), 1);
            switch (tag) {
                case 1:// 返回
                    // Back asks whether to save only when the switches, times or pending toggles
                    // differ from the last synced state.
                    if (hasUnsavedChanges(false)) {
                        showSaveConfirmDialog();
                    } else {
                        finish();
                    }
                    break;
                case 2:// 保存并上传
                    String country = getResources().getConfiguration().locale.getCountry();
                    // On the first save with push channel 1 and a device country of CN, TW or HK,
                    // the guide image is shown instead of saving. The flag is saved at once, so
                    // later saves go straight to upload, and tapping the guide completes this
                    // save.
                    if (!settings.isGuideShown() && settings.getPushChannel() == 1
                            && (country.equals("CN") || country.equals("TW") || country.equals(
                            "HK"))) {
                        try {
                            guidePage.setVisibility(View.VISIBLE);
                            settings.setGuideShown(true);
                            settings.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!(pushlist == null || pushlist.size() == 0)) {
                            sortPushChanges();
                        }
                        uploadData(true);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 创建加载对话框
     */

    private Dialog createLoadingDialog(boolean tag) {
        // Builds the loading dialog from a layout; tag true shows the downloading text and false
        // the uploading text.
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.remind_dialog, null);// 得到加载view
        TextView textView = (TextView) v.findViewById(R.id.text_remind_dialog);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_layout);// 加载布局
        if (tag) {
            textView.setText(getResources().getString(R.string.config_downloading));
        } else {
            textView.setText(getResources().getString(R.string.config_uploading));
        }
        Dialog loadingDialog = new Dialog(EventSettingActivity.this, R.style.loading_dialog);

        // The dialog's content is the inner layout of the inflated view, stretched to fill the
        // dialog.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        return loadingDialog;
    }

    /**
     * 显示弹出框
     *
     */
    private void showSaveConfirmDialog() {
        // The dialog is shown before its window's content is replaced, because an AlertDialog's
        // window content can only be set after show.
        final AlertDialog board = new AlertDialog.Builder(this, R.style.save_dialog).create();
        board.show();
        View v = getLayoutInflater().inflate(R.layout.event_set_dialog, null);
        Window window = board.getWindow();
        window.setContentView(v);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sized from the screen: on a 1080 by 1920 display this gives a height of (int)(1920 ×
        // 0.165) = 316 and a width of (int)(1080 × 0.8) = 864.
        lp.height = (int) (display.getHeight() * 0.165); // 高度设置为屏幕的0.165
        lp.width = (int) (display.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        window.setAttributes(lp);
        TextView confirm = (TextView) v.findViewById(R.id.event_set_confrim);
        TextView cancel = (TextView) v.findViewById(R.id.event_set_cancel);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                board.dismiss();
                // hasUnsavedChanges has already run sortPushChanges before this dialog appears, so
                // the register lists are current; the activity closes only if the upload succeeds.
                uploadData(true);
            }
        });

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                board.dismiss();
                // Cancel leaves without uploading; the pending toggles and switch changes are
                // dropped with the activity.
                finish();
            }
        });

    }

    /**
     * Switch states at the last download or successful upload, compared with the live flags by
     * hasUnsavedChanges.
     */
    boolean oldcommandSwitch, oldspecificTimeSwitch;

    /**
     * Pending device toggles, one HashMap per uuid with keys isOpen, uuid and device; emptied only
     * after an upload fully succeeds.
     */
    ArrayList<Map<String, Object>> pushlist = new ArrayList<>();

    // 按推送开关的变化整理需要注册和反注册的设备
    private void sortPushChanges() {
        try {
            registerList.clear();
            unregisterList.clear();
            for (int i = 0; i < pushlist.size(); i++) {
                HashMap<String, Object> map = (HashMap<String, Object>) pushlist.get(i);
                String uuid = map.get("uuid").toString();
                int isopen = ((Integer) map.get("isOpen")).intValue();
                int pushType = deviceSyncStore.getPushType(uuid);
                // A device toggled away and back to its stored value drops out here, so it
                // produces no network call.
                if (isopen != pushType) {
                    if (isopen == 0) {
                        registerList.add(uuid);
                    } else {
                        unregisterList.add(uuid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The parameter seeds the result, and every call in this class passes false. A true result
     * comes from pending registrations, a changed switch, or a displayed time that differs from
     * the last synced one.
     */
    private boolean hasUnsavedChanges(boolean pushChanged) {
        // These now hold the displayed texts and are compared with startTime and endTime. If the
        // server gave "22:00:00" and the field now shows "23:00:00", the result is true.
        oldbeginTime = begintime.getText().toString();
        oldendTime = endtime.getText().toString();

        boolean changed = pushChanged;

        // Sorting the toggles fills registerList and unregisterList. Any non-empty list means a
        // device registration still has to be sent.
        if (!(pushlist == null || pushlist.size() == 0)) {
            sortPushChanges();
            if (registerList.size() > 0 || unregisterList.size() > 0) {
                changed = true;
            }
        }


        if (oldcommandSwitch != commandSwitch || specificTimeSwitch != oldspecificTimeSwitch
                || !oldendTime.equals(endTime)
                || !oldbeginTime.equals(startTime)
                ) {
            changed = true;
        }

        return changed;
    }

    /**
     * 拦截返回键
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and true is returned, so the default back handling does not also
        // close the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges(false)) {
                showSaveConfirmDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 上传推送设置
     *
     * @param mbacktag
     */
    private void uploadData(boolean mbacktag) {
        try {
            if (AppState.token.equals("")) {
                Toast.makeText(this,
                        getResources().getString(R.string.sync_login_first), Toast.LENGTH_SHORT).show();
                return;
            }

            // A fresh upload dialog is built for each call and later closed by the handler on code
            // 2 or 3.
            uploadDialog = createLoadingDialog(false);
            uploadDialog.show();

            final String beginText = begintime.getText().toString();
            final String endText = endtime.getText().toString();

            // With either time field empty the upload stops quietly after closing its dialog;
            // nothing is sent and no toast appears.
            if (beginText == null || beginText.equals("") || endText == null || endText.equals("")) {
                uploadDialog.dismiss();
                return;
            }

            // The displayed times are converted by TimeUtils into the form sent to the server; the
            // displayed texts are what is recorded locally on success.
            String s = TimeUtils.toUploadTime(beginText);
            String e = TimeUtils.toUploadTime(endText);

            final AlarmPushInfo pushInfo = new AlarmPushInfo();
            pushInfo.setBeginTime(s);
            pushInfo.setEndTime(e);
            pushInfo.setPushEnabled(commandSwitch);
            pushInfo.setSleepEnabled(specificTimeSwitch);

            String upUrl;
            if (accountType == 0) {
                upUrl = settings.getDefaultServerUrl();
            } else {
                upUrl = settings.getCustomServerUrl();
            }

            new Thread() {
                public void run() {
                    // With pending toggles, the registration batches are sent before the
                    // configuration; otherwise only the configuration is uploaded further down.
                    if (pushlist != null && pushlist.size() > 0) {
                        HashMap<String, Object> firstToggle = (HashMap<String, Object>) pushlist.get(0);
                        DeviceRequest request = (DeviceRequest) firstToggle.get("device");
                        // 2 marks a batch that was not sent, and only 0 from a call counts as
                        // success. Each list is sent as one batch, not device by device.
                        int registerResult = 2;
                        int unregisterResult = 2;
                        //批量注册的结果提交
                        if (registerList.size() > 0) {
                            registerResult = NetworkApi.sendPushRegistration(request, registerList, "mobiledevice.registerEx");
                        }
                        //批量反注册的结果提交
                        if (unregisterList.size() > 0) {
                            unregisterResult = NetworkApi.sendPushRegistration(request, unregisterList, "mobiledevice.unregisterEx");
                        }
                        //同步设置结果
                        int set = NetworkApi.uploadPushConfig(upUrl, AppState.token, pushInfo);
                        // Successful batches write the new push types to the store (0 registered,
                        // 1 unregistered), even when the configuration upload failed. A list is
                        // cleared only when the configuration also succeeded.
                        if (registerResult == 0 && unregisterResult == 0) {
                            //更新cache值
                            for (int i = 0; i < registerList.size(); i++) {
                                String str = registerList.get(i);
                                deviceSyncStore.setPushType(str, 0);
                            }
                            for (int i = 0; i < unregisterList.size(); i++) {
                                String uuid = unregisterList.get(i);
                                deviceSyncStore.setPushType(uuid, 1);
                            }
                            if (set == 0 && (registerResult == 0 && unregisterResult == 0)) {
                                registerList.clear();
                                unregisterList.clear();
                            }
                        } else if (registerResult == 0 && unregisterResult == 2) {
                            //更新cache值
                            for (int i = 0; i < registerList.size(); i++) {
                                String str = registerList.get(i);
                                deviceSyncStore.setPushType(str, 0);
                            }
                            if (set == 0 && (registerResult == 0)) {
                                registerList.clear();
                            }
                        } else if (registerResult == 2 && unregisterResult == 0) {
                            //更新cache值
                            for (int i = 0; i < unregisterList.size(); i++) {
                                String str = unregisterList.get(i);
                                deviceSyncStore.setPushType(str, 1);
                            }
                            if (set == 0 && (unregisterResult == 0)) {
                                unregisterList.clear();
                            }
                        }
                        // Success needs the configuration upload to return 0 and both lists to be
                        // emptied, so any unsent or failed batch reports failure.
                        if (set == 0 && registerList.size() == 0 && unregisterList.size() == 0) {

                            // Moves the synced baseline to the uploaded values, so a later
                            // hasUnsavedChanges reports nothing pending.
                            oldbeginTime = startTime = beginText;
                            oldendTime = endTime = endText;
                            oldcommandSwitch = commandSwitch;
                            oldspecificTimeSwitch = specificTimeSwitch;
                            // The toggle list is emptied only on success. After a failure it
                            // stays, so the next save sorts it again and resends what is pending.
                            pushlist.clear();
                            CommonUtils.sendMessage(handler, 2);

                            // Code 2 is posted before finish, so the handler still persists the
                            // settings and shows the success toast.
                            finish();
                        } else {
                            CommonUtils.sendMessage(handler, 3);
                        }
                        // Returning here keeps the configuration from being uploaded a second time
                        // by the path below.
                        return;

                    }

                    // Configuration-only upload, used when no device toggles are pending.
                    int suc = NetworkApi.uploadPushConfig(upUrl, AppState.token, pushInfo);
                    if (suc == 0 && mbacktag) {
                        oldbeginTime = startTime = beginText;
                        oldendTime = endTime = endText;
                        oldcommandSwitch = commandSwitch;
                        oldspecificTimeSwitch = specificTimeSwitch;
                        CommonUtils.sendMessage(handler, 2);

                        finish();

                    } else {

                        CommonUtils.sendMessage(handler, 3);
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the upload dialog if the activity is destroyed while it is still showing, for
        // example when finish runs right after a successful upload.
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }
}
