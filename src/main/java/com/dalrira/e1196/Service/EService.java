/*
 * Runs as a bound Android service that finds nearby lock devices over BLE, connects to one, sets
 * up an encrypted stream and exchanges framed commands with it. A repeating timer scans and picks
 * the nearest accepted device. login and openDoor pause that timer, connect BleStream, and start a
 * ReadThread. The ReadThread swaps 16-byte IVs, installs AES-CFB ciphers, posts onReady, and then
 * parses reply frames. Each command goes out through sendCommand, which stores a single pending
 * callback that invokeResultCallback later fires on the main thread, so only the most recently
 * sent command gets its reply. Backups are saved to a file, and RestoreWorker streams a file back
 * to the lock in 20-byte chunks, waiting for each acknowledgement.
 */
package com.dalrira.e1196.Service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dalrira.e1196.EAccessApplication;
import com.dalrira.e1196.R;
import com.dalrira.e1196.UserSettings.UserSettings;
import com.dalrira.e1196.Util.ConvertUtil;
import com.dalrira.e1196.XDevice;
import com.gallelix.embedalibrary.AesCFB;
import com.gallelix.embedalibrary.bleDeviceList.BleDeviceList;
import com.gallelix.embedalibrary.bleDeviceList.EDevice;
import com.gallelix.embedalibrary.bleDeviceList.RangeListener;
import com.gallelix.embedalibrary.bleStream.BleStream;
import com.gallelix.embedalibrary.bleStream.BleStreamConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Clients reach the instance through EBinder from onBind. Every command method only writes to
 * m_streamBle, so it relies on a connection already made by login or openDoor.
 */
public class EService extends BaseService {
    public static final String TAG = "EService";

    /**
     * Sent from login's onDisconnected each time that connection drops, whether or not the login
     * succeeded.
     */
    public static final String ACTION_DISCONNECTED_WHEN_LOGIN =
            "com.gallelix.access.disconnected_when_login";

    /**
     * Sent by broadcastDoorStatus when the lock pushes a 0x0e frame; the three EXTRA keys below
     * carry the address, the raw status byte and the device name.
     */
    public static final String ACTION_DOOR_STATUS_CHANGE =
            "com.gallelix.access.door_status_change";
    public static final String EXTRA_DEVICE_MAC = "device_mac";
    public static final String EXTRA_DOOR_STATUS = "door_status";
    public static final String EXTRA_DEVICE_NAME = "door_name";

    /**
     * Shared-preferences key that holds the epoch milliseconds of the last open that was reported
     * to a callback; openDoor compares the current time against it.
     */
    public static final String LAST_OPEN_TIME = "last_open_time";

    /**
     * Restore chunk size: each 0xd5 command carries at most this many file bytes, so a 50-byte
     * file goes out as 20, 20 and 10.
     */
    private static final int BACKUP_DAT_UNIT_LENGTH = 20;

    private final EBinder m_eBinder = new EBinder();

    private UserSettings m_settingsUser = null;
    private LoginInfo m_infoLogin = null;
    /**
     * Devices accepted by m_listenerRanging; the timer filters it and the connection handlers look
     * devices up in it by MAC.
     */
    private BleDeviceList<XDevice> m_listDevices = null;
    private BleStream m_streamBle = null;
    private ReadThread m_threadRead;
    private Timer m_timerAutoFilter = null;

    /**
     * Single pending-reply slot: each sendCommand overwrites it, so a reply is delivered to
     * whichever callback was set last.
     */
    private CommandResultCallback m_callCommandResult = null;
    /**
     * Bound to the main looper, so command results and onReady run on the UI thread.
     */
    private Handler m_handlerResult = null;

    /**
     * False until the first timer tick starts ranging; stopFilterAndAuto clears it so the next
     * timer starts the scan again.
     */
    private boolean m_bIsRanging = false;
    /**
     * Background auto-open mode: while set, the timer keeps running in the background and opens a
     * door in range without user action.
     */
    private boolean m_bAuto = false;
    /**
     * Level byte from the last successful login reply; reset to 0 on a failed login and on logout.
     */
    private int m_iLoginLevel = 0;
    private EAccessApplication m_appEAccess = null;

    /**
     * At most one restore runs at a time; startRestore and stopRestore stop the previous worker
     * before dropping it.
     */
    private RestoreWorker m_workerRestore = null;
    private final Object m_objLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        m_settingsUser = new UserSettings(this);
        m_listDevices = new BleDeviceList<XDevice>(XDevice.class);
        m_streamBle = new BleStream(this);
        m_appEAccess = (EAccessApplication) getApplication();
        m_handlerResult = new Handler(getMainLooper());

        // Scanning starts at once: the first tick after 1 s starts ranging, and every 1.5 s after
        // that the device list is filtered.
        startFilterAndAuto(1000, 1500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer and stops ranging so no TimerTask keeps touching a destroyed service.
        stopFilterAndAuto();
    }

    /**
     * Stored in UserSettings; login later reads the user name from there, and openDoor reads the
     * password when the app is in the foreground.
     */
    public void setNewUserProfile(String userName, String password) {
        m_settingsUser.setUserName(userName);
        m_settingsUser.setPassword(password);
    }

    /**
     * The UUID identifies this app to the lock: it is the whole body of openDoor's first command
     * and the leading part of enrollMe's body.
     */
    public byte[] getAppUUID() {
        return m_settingsUser.getUUID();
    }

    /**
     * Returns silently, with no callback, when the MAC or password is empty or the callback is
     * null. Otherwise it connects, waits for the ReadThread handshake, sends command 0xa0 and
     * reports success or failure from the reply.
     */
    public void login(String mac,
                       final String password,
                       final EAccessLoginCallback callback) {
        if (TextUtils.isEmpty(mac)
            || TextUtils.isEmpty(password)
            || callback == null)
            return;

        BluetoothDevice device = BluetoothAdapter
                .getDefaultAdapter().getRemoteDevice(mac);
        // Scanning pauses while connecting; onDisconnected and onError restart it.
        stopFilterAndAuto();
        m_streamBle.connect(device, false, new BleStreamConnectionHandler(getMainLooper()) {
            @Override
            public void onConnected() {
                super.onConnected();

                // No command may be written before onReady, because until then the stream has no
                // ciphers installed and the lock is still in the IV exchange.
                startReadThread(new EAccessConnectionReadyCallback() {
                    @Override
                    public void onReady() {
                        // Body is an 8-byte password field followed by the user name stored in
                        // settings, not the one the caller may have typed.
                        byte[] login_content = makeLoginContent(password,
                                m_settingsUser.getUserName());
                        // makeLoginContent returns null when the stored user name is empty, so the
                        // login is reported as failed with reason 0.
                        if (login_content == null){
                            callback.onLoginFailed(0);
                            return;
                        }

                        byte[] command = formatCommand(0xa0, login_content);

                        sendCommand(command, new CommandResultCallback() {
                            @Override
                            public void onResult(int result, byte[] value) {
                                // 0x06 means accepted; its first content byte is the login level.
                                // For 0x06 and 0x15 replies, ReadThread always passes at least one
                                // content byte.
                                if (result == 0x06){
                                    callback.onLoginSucceed(value[0]);
                                    m_iLoginLevel = value[0];
                                    m_infoLogin =
                                            new LoginInfo(m_streamBle.getBondedDevice(),
                                                    value[0]);
                                }
                                else {
                                    callback.onLoginFailed(value[0]);
                                    m_iLoginLevel = 0;
                                    m_infoLogin = null;
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onDisconnected() {
                super.onDisconnected();

                Log.v(TAG, "onDisconnect: ");
                // The scan timer restarts after 5 s only if the app is in the foreground or auto
                // mode is on; otherwise it stays stopped.
                if (!m_appEAccess.m_bInBackground
                        || m_bAuto)
                    startFilterAndAuto(5000, 1500);
                sendBroadcast(new Intent(ACTION_DISCONNECTED_WHEN_LOGIN));
            }

            @Override
            public void onError(int error) {
                super.onError(error);

                Log.v(TAG, "onError: " + error);
                // After a connection error, the scan restarts sooner (1 s) under the same
                // foreground-or-auto rule, and the BleStream error code is passed on as the
                // failure reason.
                if (!m_appEAccess.m_bInBackground
                        || m_bAuto)
                    startFilterAndAuto(1000, 1500);
                if (callback != null)
                    callback.onLoginFailed(error);
            }
        });
    }

    public void logout() {
        // Sends 0xa1 with no body and clears the login state at once, without waiting for a reply;
        // the null callback also empties the pending-reply slot, so any reply is dropped.
        byte[] command = formatCommand(0xa1, null);
        sendCommand(command, null);
        m_iLoginLevel = 0;
        m_infoLogin = null;
    }

    public LoginInfo getLoginInfo() {
        return m_infoLogin;
    }

    public void enrollMe(CommandResultCallback callback) {
        byte[] uuid = m_settingsUser.getUUID();
        byte[] username = m_settingsUser.getUserName().getBytes();
        // Body is the UUID followed by a fixed 16-byte name field, truncated or zero-padded; with
        // a 16-byte UUID and the name "bob" the body is 32 bytes, with the last 13 bytes zero.
        byte[] body = new byte[16 + uuid.length];
        System.arraycopy(uuid, 0, body, 0, uuid.length);
        System.arraycopy(username, 0, body, uuid.length, Math.min(username.length, 16));
        byte[] command = formatCommand(0xa2, body);
        sendCommand(command, callback);
    }

    public void setEAccessName(String name, CommandResultCallback callback) {
        // The name goes into a fixed 12-byte field, and the bytes after it stay zero.
        byte[] body = new byte[12];
        byte[] name_bytes = name.getBytes();
        System.arraycopy(name_bytes, 0, body, 0, name_bytes.length);
        byte[] command = formatCommand(0xd0, body);
        sendCommand(command, callback);
    }

    public void setOpenDuration(int second, CommandResultCallback callback) {
        byte[] body = new byte[1];
        // Only the low 8 bits are sent, so 300 seconds arrives as 44.
        body[0] = (byte)second;
        byte[] command = formatCommand(0xd1, body);
        sendCommand(command, callback);
    }

    public void setFaultNumber(int number, CommandResultCallback callback) {
        byte[] body = new byte[1];
        // Truncated to one byte the same way as setOpenDuration.
        body[0] = (byte)number;
        byte[] command = formatCommand(0xd2, body);
        sendCommand(command, callback);
    }

    public void setEnableAllUsers(boolean enable, CommandResultCallback callback) {
        byte[] body = new byte[]{(byte) (enable ? 1 : 0)};
        byte[] command = formatCommand(0xb5, body);
        sendCommand(command, callback);
    }

    public void deleteAllUsers(CommandResultCallback callback) {
        byte[] command = formatCommand(0xb6, null);
        sendCommand(command, callback);
    }

    public void setMinimumDistance(int distance, CommandResultCallback callback) {
        // Sent as two bytes, low byte first: 300 becomes 0x2c, 0x01. This is the same order
        // getDeviceMinOpenDistance reads from bytes 6 and 7 of the advertised service data.
        byte[] body = new byte[]{(byte) (distance & 0xff), (byte) ((distance >> 8) & 0xff)};
        byte[] command = formatCommand(0xda, body);
        sendCommand(command, callback);
    }

    /**
     * Sends 0xdb with no body; the raw reply content is handed to the caller unchanged.
     */
    public void getEAccessSetting(CommandResultCallback callback) {
        byte[] command = formatCommand(0xdb, null);
        sendCommand(command, callback);
    }

    public void changeMasterPassword(final String userName, String password, final CommandResultCallback callback) {
        byte[] uname = userName.getBytes();
        byte[] upass = password.getBytes();
        // Body is an 8-byte password field (truncated or zero-padded) followed by the full new
        // user name.
        byte[] body = new byte[uname.length + 8];
        System.arraycopy(upass, 0, body, 0, Math.min(upass.length, 8));
        System.arraycopy(uname, 0, body, 8, uname.length);
        byte[] command = formatCommand(0xd3, body);
        sendCommand(command, new CommandResultCallback() {
            @Override
            public void onResult(int result, byte[] value) {
                // Only the user name is stored locally on a reply of 6; the saved password in
                // UserSettings is left unchanged.
                if (result == 6)
                    m_settingsUser.setUserName(userName);
                if (callback != null)
                    callback.onResult(result, value);
            }
        });
    }

    public void backup(final CommandResultCallback callback) {
        // The bonded device is captured before sending, so the backup is tied to the device
        // connected at call time.
        final BluetoothDevice device = m_streamBle.getBondedDevice();
        sendCommand(formatCommand(0xd4, null), new CommandResultCallback() {
            @Override
            public void onResult(int result, byte[] value) {
                // 13 is 0x0d, the result ReadThread reports once a data stream's end frame
                // arrives; value then holds all collected chunks. If writing the file fails, the
                // result is replaced with 21 and the single byte 0xe9, and any other result passes
                // through unchanged.
                if (result == 13){
                    if (!saveBackupData(device.getName(), value)){
                        result = 21;
                        value = new byte[]{(byte) 0xe9};
                    }
                }
                // The callback is called without a null check, so callers must supply one.
                callback.onResult(result, value);
            }
        });
    }

    /**
     * Returns false when the path is empty or the file is missing; otherwise it returns true at
     * once and the transfer runs on the worker's own thread.
     */
    public synchronized boolean startRestore(String filePath, Observer callback) {
        if (m_workerRestore != null){
            m_workerRestore.stop();
            m_workerRestore = null;
        }

        m_workerRestore = new RestoreWorker(filePath, callback);
        return m_workerRestore.startRestore();
    }

    public String getBackupDir(){
        // Uses a directory under the app-specific external files area, creates it on first use,
        // and returns it with a trailing slash.
        String dirPath = getApplicationContext().
                getExternalFilesDir("").getAbsolutePath() + "/EAccess/Backup/";
        File file = new File(dirPath);
        if (!file.exists())
            file.mkdirs();

        return dirPath;
    }

    public synchronized void stopRestore() {
        // Only raises the worker's stop flag; its thread ends after the chunk in progress and
        // still sends a finished report.
        if(m_workerRestore != null){
            m_workerRestore.stop();
            m_workerRestore = null;
        }
    }

    public String getProfileUserName() {
        return m_settingsUser.getUserName();
    }

    public String getProfilePassword() {
        return m_settingsUser.getPassword();
    }

    public int getBleStatus() {
        return m_streamBle.getStatus();
    }

    public void startRanging() {
        // Passes no filter argument; m_listenerRanging decides which advertisements are accepted
        // and fills in each device's open distance.
        m_listDevices.startRanging(null, m_listenerRanging);
    }

    public void stopRanging() {
        m_listDevices.stopRanging();
    }

    /**
     * Any existing timer is cancelled first, so only one scan timer runs. Each tick either starts
     * ranging (first tick) or filters the list and updates the nearest device; for delay 1000 and
     * period 1500, ranging starts at 1 s and the first filter happens at 2.5 s.
     */
    public synchronized void startFilterAndAuto(int delay, int period){
        if (m_timerAutoFilter != null){
            m_timerAutoFilter.cancel();
            m_timerAutoFilter = null;
        }

        m_timerAutoFilter = new Timer();
        m_timerAutoFilter.schedule(new TimerTask() {
            @Override
            public void run() {
                // In the background without auto mode, the timer cancels itself and stops ranging
                // from inside its own tick.
                if (m_appEAccess.m_bInBackground
                        && !m_bAuto){
                    stopFilterAndAuto();
                    return;
                }

                if (!m_bIsRanging){
                    startRanging();
                    m_bIsRanging = true;
                }
                else{
                    // Filters the list with a 5000 ms window before the nearest device is chosen
                    // and published to the application.
                    m_listDevices.filterRecentAndUpdate(5000);
                    XDevice device = m_listDevices.getNearestDevice();
                    m_appEAccess.setNearestDevice(device);
                    // Auto-open happens only in the background with auto mode on and a device
                    // within its own open range. It passes no callback, so openDoor does not
                    // record an open time for these opens.
                    if (m_appEAccess.m_bInBackground
                            && m_bAuto
                            && device != null
                            && device.isInOpenRange()){
                        openDoor(device.getDeviceAddress(), false, null);
                    }
                }
            }
        }, delay, period);
    }

    /**
     * Clearing m_bIsRanging lets restartFilterAndAuto and the next timer's first tick start
     * scanning again.
     */
    public synchronized void stopFilterAndAuto(){
        if (m_timerAutoFilter != null){
            m_timerAutoFilter.cancel();
            m_timerAutoFilter = null;
        }
        stopRanging();
        m_bIsRanging = false;
    }

    public void setBackAuto(boolean backAuto){
        m_bAuto = backAuto;
    }

    /**
     * Connects and, after the handshake, sends 0x00 with the app UUID. On reply 0x06 it sends
     * either 0x01 with the password (normal open) or 0x02 with body 0x01 (long open). Failures
     * report the reply's first content byte, or 231 when the time gate blocks or the connection
     * errors.
     */
    public void openDoor(final String mac, final boolean longOpen, final DoorOpenCallback callback) {
        long last_open_time = m_appEAccess.
                getAppSharedPreferences().getLong(LAST_OPEN_TIME, 0);
        // commitOpenTime stores the current time, so this only blocks when the stored time is not
        // earlier than now, for example after the device clock moves backwards.
        boolean canOpen = System.currentTimeMillis() > last_open_time;
        if (!canOpen){
            if (callback != null)
                callback.onFailed(231);
            return;
        }

        BluetoothDevice device = BluetoothAdapter
                .getDefaultAdapter().getRemoteDevice(mac);
        stopFilterAndAuto();
        m_streamBle.connect(device, false, new BleStreamConnectionHandler(getMainLooper()) {
            @Override
            public void onConnected() {
                super.onConnected();

                // Connection status is 2 while this connection is up; onDisconnected sets it back
                // to 0.
                XDevice device = m_listDevices.get(mac);
                if (device != null)
                    device.setConnectionStatus(2);

                startReadThread(new EAccessConnectionReadyCallback() {
                    @Override
                    public void onReady() {
                        byte[] command = formatCommand(0x00, m_settingsUser.getUUID());
                        sendCommand(command, new CommandResultCallback() {
                            @Override
                            public void onResult(int result, byte[] value) {
                                if (result == 0x06) {
                                    byte[] command;
                                    // In the background the password is empty, so 0x01 is sent
                                    // with a zero-length body and formatCommand writes a length
                                    // byte of 1.
                                    String passwordS = "";
                                    if (!m_appEAccess.m_bInBackground) {
                                        passwordS = m_settingsUser.getPassword();
                                    }
                                    if (!longOpen) {
                                        command = formatCommand(0x01, passwordS.getBytes());
                                        // Each nested sendCommand replaces the pending callback,
                                        // which is what routes the second reply here and not to
                                        // the outer callback.
                                        sendCommand(command, new CommandResultCallback() {
                                            @Override
                                            public void onResult(int result, byte[] value) {
                                                if (result == 0x06) {
                                                    if (callback != null) {
                                                        // The open time is recorded only when a callback was
                                                        // supplied, so timer-driven auto-opens never update
                                                        // it.
                                                        commitOpenTime();
                                                        callback.onSucceed();
                                                    }
                                                } else if (callback != null) {
                                                    callback.onFailed(value[0]);
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        command = formatCommand(0x02, new byte[]{0x01});
                                        sendCommand(command, new CommandResultCallback() {
                                            @Override
                                            public void onResult(int result, byte[] value) {
                                                if (result == 0x06) {
                                                    if (callback != null) {
                                                        commitOpenTime();
                                                        callback.onSucceed();
                                                    }
                                                } else if (callback != null) {
                                                    callback.onFailed(value[0]);
                                                }
                                            }
                                        });
                                    }
                                } else if (callback != null) {
                                    callback.onFailed(value[0]);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onDisconnected() {
                super.onDisconnected();

                Log.v(TAG, "onDisconnect: ");
                XDevice device = m_listDevices.get(mac);
                if (device != null)
                    device.setConnectionStatus(0);
                // The scan restarts on the same foreground-or-auto rule and delay as in login.
                if (!m_appEAccess.m_bInBackground
                        || m_bAuto)
                    startFilterAndAuto(5000, 1500);
            }

            @Override
            public void onError(int error) {
                super.onError(error);

                Log.v(TAG, "onError: " + error);
                if (!m_appEAccess.m_bInBackground
                        || m_bAuto)
                    startFilterAndAuto(1000, 1500);
                // Connection errors are reported as 231 regardless of the BleStream error code.
                if (callback != null)
                    callback.onFailed(231);
            }
        });
    }

    /**
     * Frame layout is 0x02 0x1b, a length byte that counts the index plus the body, the index,
     * then the body. For example, index 0xd1 with body {5} gives 02 1b 02 d1 05, and a null body
     * gives 02 1b 01 <index>. Only the low 8 bits of the length are written.
     */
    public byte[] formatCommand(int index, byte[] body) {
        int body_length = body != null ? 1 + body.length : 1;
        final ByteArrayBuffer dat = new ByteArrayBuffer(body_length + 4 + 16);
        byte[] header = {0x02, 0x1b};
        dat.append(header, 0, header.length);
        byte[] body_length_bytes = {(byte) (body_length & 0xff)};
        dat.append(body_length_bytes, 0, body_length_bytes.length);
        dat.append((byte) (index & 0xff));
        if (body != null)
            dat.append(body, 0, body.length);
        return dat.toByteArray();
    }

    /**
     * Returns null when the password is null or the user name is empty. Otherwise it returns an
     * 8-byte password field, truncated or zero-padded, followed by the full UTF-8 user name: "ab"
     * with "joe" gives 61 62 00 00 00 00 00 00 6a 6f 65.
     */
    private byte[] makeLoginContent(String password, String userName){
        byte[] passBuffer = null;
        byte[] userNameBuffer = null;
        byte[] output = null;

        if (password == null || TextUtils.isEmpty(userName))
            return output;

        try {
            passBuffer = password.getBytes("UTF-8");
            userNameBuffer = userName.getBytes("UTF-8");
            output = new byte[userNameBuffer.length + 8];

            System.arraycopy(passBuffer, 0, output, 0, Math.min(passBuffer.length, 8));
            System.arraycopy(userNameBuffer, 0, output, 8, userNameBuffer.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Synchronized so that setting the callback and writing the frame stay paired. The callback is
     * set before the write, so a fast reply already finds it. Returns false on IOException, and
     * the callback then stays registered.
     */
    public synchronized boolean sendCommand(byte[] command, CommandResultCallback callback) {
        boolean bRet = true;
        try {
            // commands may carry credentials, so only the size is logged
            Log.v(TAG, "sendCommand: length = " + command.length);

            setCommandResultCallback(callback);
            m_streamBle.write(command, 0, command.length);
        }
        catch (IOException e){
            bRet = false;
        }

        return bRet;
    }

    public BleDeviceList<XDevice> getDeviceList() {
        return m_listDevices;
    }

    /**
     * Starts the timer after 500 ms only when ranging is not already running.
     */
    public synchronized void restartFilterAndAuto() {
        if (!m_bIsRanging)
            startFilterAndAuto(500, 1500);
    }

    /**
     * onFoundDevice accepts an advertisement only if its service data carries the expected product
     * id. onDistanceUpdate stores each device's minimum open distance, which is 0 when the data is
     * too short.
     */
    private final RangeListener m_listenerRanging = new RangeListener() {
        @Override
        public boolean onFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            byte[] serviceData = getServiceDataFromAdData(scanRecord);
            return isEAccess(serviceData);
        }

        @Override
        public void onDistanceUpdate(EDevice eDevice, int rssi, byte[] scanRecord,
                                     boolean isNew) {
            byte[] serviceData = getServiceDataFromAdData(scanRecord);
            int minOpenDistance = getDeviceMinOpenDistance(serviceData);
            ((XDevice)eDevice).setMinOpenDistance(minOpenDistance);
        }
    };

    /**
     * Needs at least 6 bytes; bytes 2 to 5, as lowercase hex, must equal the lock_product_id
     * resource string.
     */
    private boolean isEAccess(byte[] serviceData) {
        if (serviceData == null
                || serviceData.length < 6)
            return false;

        byte[] pid = new byte[4];
        System.arraycopy(serviceData, 2, pid, 0, 4);
        String pid_s = ConvertUtil.bytesToHexString(pid).toLowerCase();
        if (!pid_s.equals(getString(R.string.lock_product_id)))
            return false;

        return true;
    }

    /**
     * Reads bytes 6 and 7 as a little-endian unsigned value: 0x2c, 0x01 gives 300. Returns 0 when
     * fewer than 8 bytes are present.
     */
    private int getDeviceMinOpenDistance(byte[] serviceData){
        int min_open_distance = 0;
        if (serviceData == null
                || serviceData.length < 8)
            return min_open_distance;

        byte[] distance = new byte[2];
        System.arraycopy(serviceData, 6, distance, 0, 2);
        min_open_distance = (distance[1] & 0xff) << 8;
        min_open_distance = min_open_distance + (distance[0] & 0xff);

        return min_open_distance;
    }

    /**
     * Any previous reader is interrupted first. With a null callback it returns false without
     * starting a new thread.
     */
    private boolean startReadThread(EAccessConnectionReadyCallback callback){
        if (m_threadRead != null)
            m_threadRead.interrupt();

        if (callback == null)
            return false;

        m_threadRead = new ReadThread(callback);
        m_threadRead.start();
        return true;
    }

    private Cipher createCipher(int mode, byte[] key, byte[] iv)
            throws Exception {
        SecretKeySpec k = new SecretKeySpec(key, "AES");
        IvParameterSpec sec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(mode, k, sec);
        return cipher;
    }

    private void setCommandResultCallback(CommandResultCallback callback){
        m_callCommandResult = callback;
    }

    /**
     * The callback is read at the moment the frame is received and posted to the main thread, so a
     * later sendCommand cannot redirect a reply that has already arrived. The slot is not cleared
     * after delivery, and the reply is dropped when the slot is null.
     */
    private void invokeResultCallback(final int result, final byte[] returnBytes){
        synchronized (m_handlerResult) {
            final CommandResultCallback callback = m_callCommandResult;
            if (callback != null) {
                m_handlerResult.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, returnBytes);
                    }
                });

            }
        }
    }

    /**
     * Updates the cached door status of the matching listed device, if it is listed, before
     * broadcasting, so list readers and broadcast receivers see the same value.
     */
    private void broadcastDoorStatus(BluetoothDevice device, int status) {
        Log.v(TAG, "broadcastDoorStatus(): mac = " + device.getAddress() +
            "status: " + status);
        XDevice eAccessDevice = m_listDevices.get(device.getAddress());
        if (eAccessDevice != null)
            eAccessDevice.setDoorStatus(status);

        Intent intent = new Intent(ACTION_DOOR_STATUS_CHANGE);
        intent.putExtra(EXTRA_DEVICE_MAC, device.getAddress());
        intent.putExtra(EXTRA_DOOR_STATUS, status);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        sendBroadcast(intent);
    }

    /**
     * The file is always named user_list in the backup directory, so each backup replaces the
     * previous one; returns null if the file cannot be created.
     */
    private File createBackupFile(String deviceName){
        String dirPath = getBackupDir();
        File file = new File(dirPath, "user_list");
        if (file.exists())
            file.delete();

        try {
            file.createNewFile();
        } catch (IOException e) {
            file = null;
        }

        return file;
    }

    /**
     * Returns false if the file cannot be created or written; the whole reply content is written
     * in a single call.
     */
    private boolean saveBackupData(String deviceName, byte[] data){
        File file = createBackupFile(deviceName);
        if (file == null)
            return false;

        boolean bRet = true;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data, 0, data.length);
            fos.close();
        } catch (IOException e) {
            bRet = false;
        }

        return bRet;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_eBinder;
    }

    /**
     * commit() writes synchronously, so the next openDoor reads the new time.
     */
    private void commitOpenTime(){
        SharedPreferences sharedPreferences = m_appEAccess.getAppSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_OPEN_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returned from onBind so bound clients can call the service's methods directly.
     */
    public class EBinder extends Binder {
        public EService getService() {
            return EService.this;
        }
    }

    /**
     * One reader per connection: it does the IV handshake, then parses incoming frames until the
     * stream ends or throws.
     */
    public class ReadThread extends Thread {
        private EAccessConnectionReadyCallback mConnectionReadyCallback = null;

        public ReadThread(EAccessConnectionReadyCallback connectionReadyCallback) {
            mConnectionReadyCallback = connectionReadyCallback;
        }

        @Override
        public void run() {
            super.run();

            int oneByte;
            int command = 0, length = 0;
            int stage = 0;
            ByteArrayBuffer content = null;
            try {
                // The lock sends its 16-byte IV first. If fewer than 16 bytes arrive, no ciphers
                // are installed, onReady is never posted, and the thread goes straight to cleanup.
                byte[] rxd = new byte[16];
                int readLen = m_streamBle.read(rxd, 0, 16);
                if (readLen == 16) {
                    // exchange the 16-byte IVs, then switch the stream to AES-CFB
                    byte[] txdS = new byte[16];
                    // The app's own random IV is sent back in the clear before encryption is
                    // switched on.
                    new SecureRandom().nextBytes(txdS);
                    m_streamBle.write(txdS, 0, 16);

                    // Outgoing data is encrypted with the txd key and the app's IV; incoming data
                    // is decrypted with the rxd key and the lock's IV. The keys come from hex
                    // string resources.
                    AesCFB encryptTxd = new AesCFB();
                    encryptTxd.init(Cipher.ENCRYPT_MODE,
                            ConvertUtil.hexStringToByteArray(getString(R.string.lock_txd_key)),
                            txdS);
                    AesCFB encryptRxd = new AesCFB();
                    encryptRxd.init(Cipher.DECRYPT_MODE,
                            ConvertUtil.hexStringToByteArray(getString(R.string.lock_rxd_key)),
                            rxd);
                    m_streamBle.setCryptCiphers(encryptTxd, encryptRxd);

                    // Waits half a second after switching ciphers before letting the caller send
                    // its first command on the main thread.
                    Thread.sleep(500);
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mConnectionReadyCallback.onReady();
                        }
                    });

                    // frame: 0x02 0x1b <length> <command> <length - 1 bytes of content>
                    while (true) {
                        oneByte = m_streamBle.read();
                        Log.v(TAG, "read(): oneByte = " + oneByte);
                        if (oneByte == -1)
                            break;
                        // Frame parser: stage 0 waits for 0x02, stage 1 requires 0x1b (otherwise
                        // it resets), stage 2 takes a non-zero length, and stage 3 reads the
                        // command byte and its content.
                        switch (stage) {
                            case 0:
                                if (oneByte == 0x02)
                                    ++stage;
                                continue;
                            case 1:
                                if (oneByte == 0x1b)
                                    ++stage;
                                else
                                    stage = 0;
                                continue;
                            case 2:
                                if (oneByte > 0) {
                                    ++stage;
                                    length = oneByte;
                                } else
                                    stage = length = 0;
                                continue;
                            case 3:
                                command = oneByte;
                                // Only these four command bytes are handled. For any other byte
                                // the parser resets, and the bytes that follow are scanned again
                                // for the next 0x02.
                                if (oneByte == 0x0d ||
                                        oneByte == 0x06 ||
                                        oneByte == 0x15 ||
                                        oneByte == 0x0e) {

                                    // For 02 1b 02 06 03, length is 2, so one content byte {03} is
                                    // delivered with result 0x06. If the content is still short
                                    // after one 1 s wait, result 0 is delivered with zero-filled
                                    // content. Replies of length 1 deliver nothing.
                                    if (oneByte == 0x06 || oneByte == 0x15) {
                                        if (length > 1) {
                                            byte[] result_content = new byte[length - 1];
                                            Log.v(TAG, "readContent: length = " + length + "available = " + m_streamBle.available());
                                            if (m_streamBle.available() < result_content.length)
                                                Thread.sleep(1000);
                                            if (m_streamBle.available() >= result_content.length)
                                                m_streamBle.read(result_content, 0, result_content.length);
                                            else
                                                oneByte = 0;

                                            invokeResultCallback(oneByte, result_content);
                                        }
                                    } else if (oneByte == 0x0d) {
                                        // 0x0d frames carry chunks of a data stream, accumulated
                                        // in content. A frame with length 1 marks the end and
                                        // delivers everything with result 0x0d. If a chunk arrives
                                        // short, 232 is delivered with the bytes collected so far
                                        // and the buffer is cleared.
                                        if (content == null) {
                                            content = new ByteArrayBuffer(1024);
                                            content.clear();
                                        }
                                        if (length > 1) {
                                            byte[] dat = new byte[length - 1];

                                            if (m_streamBle.available() < dat.length)
                                                Thread.sleep(1000);
                                            if (m_streamBle.available() >= dat.length) {
                                                int len = m_streamBle.read(dat, 0, dat.length);
                                                content.append(dat, 0, len);
                                                Log.v(TAG, "ReadThread: DAT: " + ConvertUtil.bytesToHexString(dat));
                                            } else {
                                                byte[] result_content = new byte[content.length()];
                                                System.arraycopy(content.toByteArray(), 0, result_content,
                                                        0, content.length());
                                                invokeResultCallback(232, result_content);
                                                content.clear();
                                            }
                                        } else if (length == 1) {
                                            Log.v(TAG, "ReadThread: DAT: data end");
                                            byte[] result_content = new byte[content.length()];
                                            System.arraycopy(content.toByteArray(), 0, result_content,
                                                    0, content.length());
                                            invokeResultCallback(command, result_content);
                                            content.clear();
                                        } else {
                                            byte[] result_content = new byte[content.length()];
                                            System.arraycopy(content.toByteArray(), 0, result_content, 0, content.length());
                                            invokeResultCallback(232, result_content);
                                            content.clear();
                                        }
                                    } else if (oneByte == 0x0e) {
                                        // The status byte is read straight after the command byte,
                                        // outside the length-driven content read.
                                        int door_status = m_streamBle.read();
                                        broadcastDoorStatus(m_streamBle.getBondedDevice(), door_status);
                                    }
                                }
                                // Every handled or ignored command returns the parser to stage 0
                                // for the next frame.
                                command = length = 0;
                                stage = 0;
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            } catch (Exception e) {
                Log.v(TAG, "ReadThread: " + e.getMessage());
                m_streamBle.disconnect();
            }
            Log.v(TAG, "quit ReadThread and reset bleStream");
            m_streamBle.reset();
            m_streamBle.setCryptCiphers(null, null);
        }
    }

    /**
     * Observers receive a progress RestoreReport after each chunk, unless the restore has stopped,
     * then exactly one finished report; after that, all observers are removed.
     */
    public class RestoreWorker extends Observable{
        private String mPath = null;
        private boolean mStopped = false;
        private int mResult = 0;
        /**
         * This lock is separate from the service's own lock field and pairs each chunk's wait with
         * the notify from its reply.
         */
        private final Object m_objLock = new Object();

        public RestoreWorker(String path, Observer eAccessCallback) {
            mPath = path;
            addObserver(eAccessCallback);
        }

        public boolean startRestore(){
            if (TextUtils.isEmpty(mPath))
                return false;

            final File file = new File(mPath);
            if (!file.exists())
                return false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileInputStream fis = null;
                    int totalLength = 0;
                    int available = 0;
                    int curRead = 0;
                    try {
                        fis = new FileInputStream(file);
                        // The byte count available at open time serves as the total for progress
                        // reports.
                        available = fis.available();

                        while (!mStopped){
                            byte[] dat = new byte[BACKUP_DAT_UNIT_LENGTH];
                            curRead = fis.read(dat);

                            if (curRead == -1){
                                mStopped = true;
                                break;
                            }
                            totalLength += curRead;

                            byte[] command = formatCommand(0xd5, Arrays.copyOf(dat, curRead));
                            // The lock is held from before sending until wait releases it. The
                            // reply callback runs on the main thread and must take this lock to
                            // notify, so the notify cannot happen before the wait begins.
                            synchronized (m_objLock){

                                sendCommand(command, new CommandResultCallback() {
                                    @Override
                                    public void onResult(int result, byte[] value) {
                                        // Any reply other than 0x06 stops the transfer, and its
                                        // first content byte becomes the reported result.
                                        if (result != 0x06) {
                                            mResult = value[0];
                                            mStopped = true;
                                        }

                                        synchronized (m_objLock) {
                                            m_objLock.notify();
                                        }
                                    }
                                });

                                // Waits at most 2 s; if no reply arrives, the loop goes on to the
                                // next chunk.
                                m_objLock.wait(2000);

                                if (!mStopped){
                                    setChanged();
                                    // For example, a 50-byte file reports 20/50, then 40/50, then
                                    // 50/50 as chunks are acknowledged.
                                    notifyObservers(new RestoreReport(RestoreReport.TYPE_PROGRESS, totalLength, available, mResult));
                                }

                            }
                        }
                        fis.close();
                    } catch (FileNotFoundException e) {
                        // Failing to open, read or wait all end the restore with result 231.
                        mStopped = true;
                        mResult = 231;
                    } catch (IOException e) {
                        mStopped = true;
                        mResult = 231;
                    } catch (InterruptedException e) {
                        mStopped = true;
                        mResult = 231;
                    }

                    // Always sent, including after stop(); mResult stays 0 when every chunk was
                    // acknowledged.
                    setChanged();
                    notifyObservers(new RestoreReport(RestoreReport.TYPE_FINISHED, totalLength, available, mResult));
                    deleteObservers();
                }
            }).start();

            return true;
        }

        /**
         * The flag is checked at the top of the loop and after each wait, so the chunk in flight
         * still completes.
         */
        public void stop(){
            mStopped = true;
        }
    }
}
