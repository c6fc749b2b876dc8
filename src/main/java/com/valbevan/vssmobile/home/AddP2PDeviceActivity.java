/*
 * Screen for adding a device by name, UUID and password, typed in or filled from a scanned code
 * whose text is parsed by edition-dependent rules. addDevice checks the input and looks for
 * duplicates in the stored list, and for a scan-launched screen with an empty session token also
 * in the cached list. It then runs a background thread that either binds the device through
 * NetworkApi (mode 1) or checks the device directly with Logic and adds it through CloudManager.
 * Results come back as Handler messages on the main thread, where loginHandler and registerHandler
 * report the outcome and finish on success. The submitting and isRunning flags stop a second
 * submission while one is in progress.
 */
package com.valbevan.vssmobile.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valbevan.mobilelogic.LOGIC_DEVICE_LOGIN_PARAM;
import com.valbevan.mobilelogic.LOGIC_DEVICE_STATE;
import com.valbevan.mobilelogic.Logic;
import com.valbevan.vssmobile.BaseActivity;
import com.valbevan.vssmobile.R;
import com.valbevan.vssmobile.manager.CloudManager;
import com.valbevan.vssmobile.common.ProductEdition;
import com.valbevan.vssmobile.data.DeviceDataManager;
import com.valbevan.vssmobile.data.DeviceListCache;
import com.valbevan.vssmobile.data.DeviceSyncStore;
import com.valbevan.vssmobile.model.DeviceInfo;
import com.valbevan.vssmobile.model.DeviceRequest;
import com.valbevan.vssmobile.http.NetworkApi;
import com.valbevan.vssmobile.utils.AppConfig;
import com.valbevan.vssmobile.utils.AppSettings;
import com.valbevan.vssmobile.utils.AppState;
import com.valbevan.vssmobile.utils.CommonUtils;
import com.valbevan.vssmobile.utils.Logger;
import com.valbevan.vssmobile.view.DeviceUINavigationBar;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddP2PDeviceActivity extends BaseActivity {
    private Logic logic;
    /**
     * Text matched case-insensitively against scanned content; if either domain appears, the scan
     * is read line by line by parseDeviceText instead of as key:value pairs.
     */
    private static String vendorDomain = "www.vendor.example";
    private static String hikvisionDomain = "www.hikvision.com";
    private Context m_context;
    private HideAndScanListener clickListener = null;
    private DeviceUINavigationBar navigationBar = null;
    private View hideLayout = null;
    ProgressDialog progressDialog = null;
    private EditText nameInput = null;
    private EditText uuidInput = null;
    private EditText passwordInput = null;
    private ImageView qrCodeView = null;
    private DeviceDataManager deviceRepository;
    /**
     * Set by addDevice just before the worker thread starts, then read by that thread and by every
     * handler, so all of them act on the same device object.
     */
    DeviceInfo pendingDevice = null;
    /**
     * Reused for each submission: addDevice writes protocol, ip and pwd, and both the direct check
     * and checkHandler pass it to Logic.checkDevice.
     */
    LOGIC_DEVICE_LOGIN_PARAM loginParam = new LOGIC_DEVICE_LOGIN_PARAM();
    private AppSettings appSettings;
    private DeviceSyncStore deviceSyncStore;

    private String captureTag = "CaptureActivity";

    /**
     * Static, so the value is shared by all instances and kept between launches; 1 selects the
     * server bind path in addDevice and 0 the direct device check.
     */
    private static int deviceMode = 1;

    /**
     * True when the screen was opened by the scanner with tag "CaptureActivity"; this adds the
     * cached-list duplicate check and switches the success action from setResult to a cloud fetch.
     */
    private boolean fromCapture = false;

    /**
     * Set at the start of addDevice and cleared on every early return and in each handler, so taps
     * during a check are ignored.
     */
    private boolean submitting = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logic = Logic.instance();
        m_context = this;
        deviceRepository = DeviceDataManager.getInstance(this);

        this.appSettings = AppSettings.getInstance(this);
        this.deviceSyncStore = DeviceSyncStore.getInstance(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_addp2pdevice);

        clickListener = new HideAndScanListener();

        navigationBar = (DeviceUINavigationBar) findViewById(R.id.navigation_addp2pdevice);
        hideLayout = findViewById(R.id.home_addp2pdevice_hide_layout);

        nameInput = (EditText) findViewById(R.id.home_addp2pdevice_p2p_devname);
        uuidInput = (EditText) findViewById(R.id.home_addp2pdevice_p2p_devuuid);
        passwordInput = (EditText) findViewById(R.id.home_addp2pdevice_p2p_passwd);
        qrCodeView = (ImageView) findViewById(R.id.home_addp2pdevice_p2p_2code);

        navigationBar.getBtn_left().setOnClickListener(new NavClickListener());
        navigationBar.getBtn_right().setOnClickListener(new NavClickListener());

        hideLayout.setOnClickListener(clickListener);
        qrCodeView.setOnClickListener(clickListener);

        // For example, next number 3 gives "Device 03"; %02d only pads, so 123 stays "Device 123".
        String deviceId = String.format("Device %02d", DeviceDataManager.getNextDeviceNumber());
        nameInput.setText(deviceId);


        Intent intent = getIntent();
        String activity = intent.getStringExtra("tag");
        // Only a launch tagged with captureTag carries a scan result in its extras; a normal
        // launch leaves the fields empty.
        if ((null != activity) && (activity.equals(captureTag))) {
            fromCapture = true;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean codeSuc = true;

                // splitCredentials returns null unless the text has at least three ";;" parts,
                // which shows the code-error toast instead of filling the fields.
                String[] arrayString = splitCredentials(extras.getString("result"));
                if (arrayString == null || arrayString.length < 2) {
                    codeSuc = false;
                } else {
                    uuidInput.setText(arrayString[0]);
                    passwordInput.setText(arrayString[1]);
                }
                deviceMode = 0;

                if (codeSuc == false) {
                    Toast toast = Toast.makeText(this, R.string.codeError, Toast.LENGTH_LONG);
                    toast.setMargin(0, 0.07f);
                    toast.show();
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one passed to startActivityForResult by the QR image listener.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                boolean codeSuccess = true;
                Bundle bundle = data.getExtras();
                String result = bundle.getString("result");

                // For the two Laview editions the text is tried in order: a known domain means
                // line-based parsing, "VN:" plus "SN:" means key:value pairs, and anything else
                // falls back to the edition's plain handling.
                if (AppConfig.edition == ProductEdition.VSS_Laveiew_Mobile || AppConfig.edition == ProductEdition.VSS_Laview_Patrol) {
                    if ((result.toUpperCase().indexOf(vendorDomain.toUpperCase()) != -1) || (result.toUpperCase().indexOf(hikvisionDomain.toUpperCase()) != -1)) {
                        Map<String, Object> tempMap = parseDeviceText(result);
                        if (tempMap.containsKey("SN")) {
                            uuidInput.setText(tempMap.get("SN").toString());
                        } else codeSuccess = false;
                        if (tempMap.containsKey("VN")) {
                            passwordInput.setText(tempMap.get("VN").toString());
                        }
                        deviceMode = 1;
                    } else {
                        if ((result.toUpperCase().indexOf("VN:") != -1 && result.toUpperCase().indexOf("SN:") != -1)) {
                            Map<String, Object> tempMap = parseKeyValues(result);
                            if (tempMap.containsKey("SN")) {
                                uuidInput.setText(tempMap.get("SN").toString());
                            } else codeSuccess = false;
                            if (tempMap.containsKey("VN")) {
                                // Only here is the password uppercased; the domain branch and the
                                // ";;" format keep its case.
                                passwordInput.setText(CommonUtils.getString("VN", tempMap).toUpperCase());
                            }
                            deviceMode = 1;
                        } else {
                            if (AppConfig.edition == ProductEdition.VSS_Base) {
                                String[] arrayString = splitCredentials(result);

                                if (null != arrayString && arrayString.length >= 2) {
                                    uuidInput.setText(arrayString[0]);
                                    passwordInput.setText(arrayString[1]);
                                } else {
                                    codeSuccess = false;
                                }
                                deviceMode = 0;
                            } else {
                                // Text that matches no known format is taken whole as the UUID,
                                // and the password field is left untouched.
                                uuidInput.setText(result);
                                deviceMode = 1;
                            }
                        }
                    }
                } else {
                    if (AppConfig.edition == ProductEdition.VSS_Base) {
                        String[] arrayString = splitCredentials(result);
                        if (null != arrayString && arrayString.length >= 2) {
                            uuidInput.setText(arrayString[0]);
                            passwordInput.setText(arrayString[1]);
                        } else {
                            codeSuccess = false;
                        }
                        deviceMode = 0;
                    } else {
                        // Non-Base editions outside the Laview pair always use the raw scan as the
                        // UUID.
                        uuidInput.setText(result);
                        deviceMode = 0;
                    }
                }
                if (codeSuccess == false) {
                    Toast toast = Toast.makeText(this, R.string.codeError, Toast.LENGTH_LONG);
                    toast.setMargin(0, 0.07f);
                    toast.show();
                }
            }
        }
    }


    private void addDevice() {
        if (submitting)
            return;
        submitting = true;

        // Name and UUID are required, while an empty password is accepted.
        if (nameInput.getText().toString().equals("") || uuidInput.getText().toString().equals("")) {
            Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg2, Toast.LENGTH_SHORT).show();
            submitting = false;
            return;
        }

        // A UUID containing a space is rejected before any network work.
        int spaceIndex = uuidInput.getText().toString().indexOf(" ");
        if (spaceIndex != -1) {
            Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg50, Toast.LENGTH_SHORT).show();
            submitting = false;
            return;
        }
        DeviceInfo deviceItem = new DeviceInfo();
        deviceItem.setDeviceType(1);
        deviceItem.setName(nameInput.getText().toString());
        deviceItem.setDeviceUuid(uuidInput.getText().toString());
        deviceItem.setPassword(passwordInput.getText().toString());
        // The user name is fixed, so only the password typed or scanned is sent for this device.
        deviceItem.setUserName("genius");


        loginParam.protocol = 1;
        // The direct check addresses the device by its UUID, which goes into the ip field of the
        // login parameters.
        loginParam.ip = uuidInput.getText().toString();
        loginParam.pwd = passwordInput.getText().toString();

        // The mode is reset here from the edition alone, so the value set while parsing a scan
        // does not choose the path below.
        if (AppConfig.edition == ProductEdition.VSS_Laview_Patrol || AppConfig.edition == ProductEdition.VSS_Laveiew_Mobile) {
            deviceMode = 1;
        } else {
            deviceMode = 0;
        }

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // A matching name or a matching non-empty UUID in the stored list stops the add; the first
        // match found decides which message is shown.
        List<DeviceInfo> mDeviceList = deviceRepository.getDevices();
        for (DeviceInfo item : mDeviceList) {
            if (item.getDeviceName().equals(deviceItem.getDeviceName())) {
                Toast.makeText(AddP2PDeviceActivity.this, R.string.addDev_alertMsg1, Toast.LENGTH_SHORT).show();
                submitting = false;
                return;
            }
            if (item.getUuid().equals(deviceItem.getUuid()) && !deviceItem.getUuid().equals("")) {
                Toast.makeText(AddP2PDeviceActivity.this, R.string.addDev_alertMsg2, Toast.LENGTH_SHORT).show();
                submitting = false;
                return;
            }
        }

        // Only for a scan-launched screen with no session token; entries also clash on equal
        // address and port, or equal domain and port, when the new value is not empty.
        if (fromCapture && AppState.token.equals("")) {
            ArrayList<DeviceInfo> tempDeviceList = (ArrayList<DeviceInfo>) DeviceListCache.getDevices();
            for (DeviceInfo item : tempDeviceList) {
                if (null != item) {
                    if (item.getDeviceName().equals(deviceItem.getDeviceName())) {
                        Toast.makeText(m_context, R.string.addDev_alertMsg1, Toast.LENGTH_SHORT).show();
                        submitting = false;
                        return;
                    }
                    if ((item.getUuid().equals(deviceItem.getUuid()) && !deviceItem.getUuid().equals(""))
                            || (item.getAddress().equals(deviceItem.getAddress()) && (deviceItem.getPort().equals(item.getPort())) && !deviceItem.getAddress().equals(""))
                            || (item.getDomain().equals(deviceItem.getDomain()) && (deviceItem.getPort().equals(item.getPort())) && !deviceItem.getDomain().equals(""))) {
                        Toast.makeText(m_context, R.string.addDev_alertMsg2, Toast.LENGTH_SHORT).show();
                        submitting = false;
                        return;
                    }
                }
            }
        }

        pendingDevice = deviceItem;
        pendingDevice.setAddMode(deviceMode);
        // Checked on the UI thread so a second tap does not open another dialog; the thread checks
        // again before it sets the flag.
        if (isRunning == false) {
            String strTitle = this.getResources().getString(R.string.HUDTitle);
            String strMsg = this.getResources().getString(R.string.HUDMsg1);
            progressDialog = ProgressDialog.show(AddP2PDeviceActivity.this, strTitle, strMsg);
            new Thread() {
                public void run() {
                    if (isRunning)
                        return;

                    isRunning = true;

                    // Mode 1 binds the device through the server, otherwise the device is checked directly
                    if (deviceMode == 1) {
                        // registerHandler gets the bind result; checkHandler gets a message that
                        // starts a direct device check and reports through loginHandler.
                        NetworkApi.bindDevice(pendingDevice.getUuid(), pendingDevice.getPassword(), "", "", "", registerHandler, checkHandler);
                    } else {
                        // Blocks this worker thread while Logic checks the device, with 20000
                        // passed as the limit.
                        LOGIC_DEVICE_STATE devState = logic.checkDevice(loginParam, 20000);
                        Logger.i("dev_20170307", "添加设备返回值  online = " + devState.online + "|| 断线错误码 error = " + devState.error +
                                "|| channels = " + devState.channels);
                        // Online state and channel count are stored on the pending device before
                        // CloudManager adds it, so its result reaches loginHandler as well.
                        if (devState.online == true) {
                            pendingDevice.setOnlineState("1");
                            pendingDevice.setChannelCount("" + devState.channels);

                            if (pendingDevice != null) {
                                Logger.i("dev_20161018", "登录成功-" + devState);
                                CloudManager.getInstance().addDevice(pendingDevice, loginHandler);
                            }
                        } else {
                            // The error code goes to loginHandler as the message's what value,
                            // which picks the toast shown.
                            CommonUtils.sendMessage(loginHandler, devState.error);
                        }
                    }

                    // Cleared once this thread's work is done, so a later tap can start a new
                    // thread.
                    isRunning = false;
                }
            }.start();
        } else {
            submitting = false;
        }


    }

    /**
     * Created as a field while the activity is built, so its messages run on the main thread,
     * where dialogs and toasts may be touched.
     */
    private Handler loginHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every result, success or failure, releases the submit guard and closes the progress
            // dialog first.
            submitting = false;
            progressDialog.dismiss();
            int desNum = msg.what;
            if (desNum == 0) {
                Logger.i("dev_20161018", "成功-" + desNum);
                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg62, Toast.LENGTH_SHORT).show();
                // Push registration runs in its own thread and does not delay finish.
                registerDevice(pendingDevice.getUuid());
                if (fromCapture) {
                    // A scan-launched screen refreshes the cloud list; otherwise result code 2
                    // tells the opening activity that a device was added.
                    CloudManager.getInstance().fetchDevices(null);
                } else {
                    AddP2PDeviceActivity.this.setResult(2);
                }
                finish();
            } else if (desNum == 1) {
                Logger.i("dev_20161018", "网络连接超时-" + desNum);
                Toast.makeText(AddP2PDeviceActivity.this, R.string.playerview_detailtext_devTimeout, Toast.LENGTH_SHORT).show();
            } else if (desNum == -2) {
                Logger.i("dev_20161018", "网络连接失败-" + desNum);
                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg5, Toast.LENGTH_SHORT).show();
            } else if (desNum == -3) {
                Logger.i("dev_20161018", "密码错误-" + desNum);
                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg14, Toast.LENGTH_SHORT).show();
            } else if (desNum == -4) {
                Logger.i("dev_20161018", "设备锁定-" + desNum);
                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg15, Toast.LENGTH_SHORT).show();
            } else if (desNum == -1) {
                Logger.i("dev_20161018", "不需要特别区分的错误-" + desNum);
                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg5, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg5, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Handler registerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            submitting = false;
            progressDialog.dismiss();

            int desNum = msg.what;
            if (desNum == 0) {

                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg62, Toast.LENGTH_SHORT).show();
                // The device is saved locally only after the server bind returns 0, before the
                // screen closes with result code 2.
                deviceRepository.saveDevice(pendingDevice);
                AddP2PDeviceActivity.this.setResult(2);
                finish();
            } else if (desNum == -2) {
                Toast.makeText(AddP2PDeviceActivity.this, R.string.addDev_existOtherUser, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AddP2PDeviceActivity.this, R.string.alertMsg5, Toast.LENGTH_SHORT).show();
            }
        }
    };


    private boolean isRunning = false;
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            new Thread() {
                public void run() {
                    LOGIC_DEVICE_STATE devState = logic.checkDevice(loginParam, 20000);
                    Logger.i("dev_20170307", "添加设备返回值  online = " + devState.online + "|| 断线错误码 error = " + devState.error +
                            "|| channels = " + devState.channels);
                    if (devState.online == true) {
                        pendingDevice.setOnlineState("1");
                        pendingDevice.setChannelCount("" + devState.channels);
                        // The device is saved only when the check finds it online, yet the error
                        // code is sent to loginHandler in either case.
                        deviceRepository.saveDevice(pendingDevice);
                    }

                    CommonUtils.sendMessage(loginHandler, devState.error);
                }
            }.start();
        }
    };


    private class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tags that do not read as 1 or 2 leave the click with no effect.
            int tag = CommonUtils.parseInt(v.getTag(), 0);
            switch (tag) {
                case 1:
                    finish();
                    break;

                case 2:
                    addDevice();
                    break;

                default:
                    break;
            }
        }
    }


    private class HideAndScanListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.home_addp2pdevice_hide_layout: {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                }

                // Starts the scanner for result with request code 1; its text comes back through
                // onActivityResult.
                case R.id.home_addp2pdevice_p2p_2code: {
                    Intent intent = new Intent();
                    intent.setClass(AddP2PDeviceActivity.this, CaptureActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 1);
                    break;
                }
            }
        }
    }


    // The serial number is on the second line of the scanned text
    public static Map<String, Object> parseDeviceText(String information) {

        // Text without either domain gives an empty map, which onActivityResult treats as a failed
        // scan because SN is missing.
        Map<String, Object> map = new HashMap<String, Object>();
        if (information.toUpperCase().indexOf(vendorDomain.toUpperCase(), 0) != -1 ||
                information.toUpperCase().indexOf(hikvisionDomain.toUpperCase(), 0) != -1) {
            // Uses "\r\n" when present, else "\n", else "\r"; for example, the text
            // "domain\r\nABC123" splits into two lines and SN becomes "ABC123".
            String separator = "\r";
            if (information.indexOf("\n") != -1 && information.indexOf("\r\n") == -1)
                separator = "\n";
            else if (information.indexOf("\r") != -1 && information.indexOf("\r\n") == -1)
                separator = "\r";
            else if (information.indexOf("\r\n") != -1)
                separator = "\r\n";
            String[] arrays = information.split(separator);
            if (arrays.length > 1) {
                map.put("SN", arrays[1]);
                // VN is always this fixed value and is never read from the scanned text.
                map.put("VN", "ABCDEF");
            }
        }
        return map;
    }

    // Parses "KEY:value;KEY:value" pairs
    public static Map<String, Object> parseKeyValues(String str) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Other editions always get an empty map, whatever the input.
        if (AppConfig.edition == ProductEdition.VSS_Laveiew_Mobile || AppConfig.edition == ProductEdition.VSS_Laview_Patrol) {
            String[] arrays = str.split(";");
            if (arrays.length > 0) {
                for (String arr : arrays) {
                    String[] arrVar = arr.split(":");
                    if (arrVar.length >= 2) {
                        // Keys are uppercased and values are kept as they are; for example,
                        // "sn:123;vn:ab" gives SN=123 and VN=ab, while "K:a:b" keeps only "a".
                        map.put(arrVar[0].toUpperCase(), arrVar[1]);
                    }
                }
            }
        }
        return map;
    }

    // Returns {uuid, password} from the second and third ";;"-separated "key:value" parts
    public static String[] splitCredentials(String str) {
        // For example, "X:1;;UID:abc;;PWD:123" gives {"abc", "123"}; with "PWD:" the trailing
        // empty piece is dropped by split, so the password becomes "".
        String[] arr = str.split(";;");
        if (arr.length >= 3) {
            String[] arr1 = arr[1].split(":");
            String[] arr2 = arr[2].split(":");
            if (arr1.length > 1 && arr2.length >= 0) {
                String[] detail = new String[2];
                detail[0] = arr1[1];
                if (arr2.length > 1) {
                    detail[1] = arr2[1];
                } else {
                    detail[1] = "";
                }
                return detail;
            }
        }
        // Null means the text does not have this format; callers treat it as a scan error.
        return null;
    }



    private void registerDevice(final String uuid) {
        final List<String> deviceList = new ArrayList<String>();
        deviceList.add(uuid);

        final DeviceRequest request = new DeviceRequest();
        String token = "";
        // Login type 0 uses the default push token with client type 3, and any other type uses the
        // channel push token with client type 2.
        if (appSettings.getLoginType() == 0) {
            token = appSettings.getDefaultPushToken();
            request.setClientType(3);
        } else {
            token = appSettings.getChannelPushToken();
            request.setClientType(2);
        }

        request.setAccount(token);
        // The current session token goes along with the push account so the server can tie the
        // registration to the session.
        request.setToken(AppState.token);

        new Thread() {
            public void run() {

                // The network call runs off the main thread; push type 0 is recorded for the UUID
                // only when the call returns 0, and failures are not reported.
                int ret = NetworkApi.sendPushRegistration(request, deviceList, "mobiledevice.registerEx");
                if (ret == 0) {
                    deviceSyncStore.setPushType(uuid, 0);
                }
            }
        }.start();
    }
}
