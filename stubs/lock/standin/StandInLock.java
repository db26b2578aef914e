/*
 * Plays a lock device over Robolectric's Bluetooth shadows on one scheduled thread: start() feeds
 * an advertising record with the name, product id and minimum distance to every running LE scan
 * callback each 300 ms, and the GATT interceptor gives each new connection a UART service, wraps
 * the app's callback in Relay and, 300 ms later, sends a random IV if notifications are enabled.
 * Written bytes reach receive(), which fills the app's 16-byte IV, then decrypts and splits frames
 * of 0x02, 0x1b, length and command for command(), whose replies go back encrypted in 20-byte
 * notifications. The login level gates the management commands, and dropLink() and stop() end the
 * session.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Util.ConvertUtil;
import com.gallelix.embedalibrary.AesCFB;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * A plain stand-in for the door lock, a device that this build cannot have. It lives on
 * Robolectric's Bluetooth shadows: it advertises to the app's LE scan, takes the GATT connection
 * of the UART service, exchanges the 16-byte IVs, then speaks the app's AES-CFB framed protocol,
 * answering each command from its own small state. Like a real lock it answers writes and sends
 * notifications from its own thread.
 */
public class StandInLock {
    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RXD = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TXD = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int ACK = 0x06;
    public static final int NAK = 0x15;
    public static final int DATA = 0x0d;
    public static final int DOOR = 0x0e;

    /** The error codes this lock answers with in a NAK. */
    public static final int ERROR_PASSWORD = 0xe1;
    public static final int ERROR_PINCODE_USED = 0xe2;
    public static final int ERROR_NOT_ALLOWED = 0xe3;
    public static final int ERROR_NO_USER = 0xe4;
    public static final int ERROR_FORMAT = 0xe5;

    /** A user of the lock: a pincode user, or a phone enrolled by its UUID. */
    public static class User {
        public String name;
        public String pincode;
        public byte[] uuid;
        public boolean enabled = true;

        User(String name, String pincode, byte[] uuid) {
            this.name = name;
            this.pincode = pincode;
            this.uuid = uuid;
        }

        /** The 25-byte record: flags (bit 7 enabled, bit 6 enrolled phone), pincode, name. */
        byte[] record() {
            byte[] r = new byte[25];
            r[0] = (byte) ((enabled ? 0x80 : 0) | (uuid != null ? 0x40 : 0));
            put(r, 1, pincode, 8);
            put(r, 9, name, 16);
            return r;
        }
    }

    private final Context m_context;
    private final BluetoothDevice m_device;
    private final ScheduledExecutorService m_thread = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom m_random = new SecureRandom();
    private final byte[] m_txdKey;
    private final byte[] m_rxdKey;
    private final byte[] m_productId;

    // the lock's own state
    private String m_name;
    private String m_masterName;
    private String m_masterPassword;
    private final List<User> m_users = new ArrayList<>();
    private int m_openDuration = 3;
    private int m_faultNumber = 3;
    private int m_minDistance = 100;
    private final int m_txPower = -59;
    private int m_rssi;
    private int m_doorStatus = 0;

    // the session of the connected phone
    private BluetoothGatt m_gatt;
    private BluetoothGattCallback m_appCallback;
    private BluetoothGattCharacteristic m_txd;
    private byte[] m_appIv;
    private int m_ivFill;
    private AesCFB m_decrypt;
    private AesCFB m_encrypt;
    private final ByteArrayOutputStream m_frame = new ByteArrayOutputStream();
    private byte[] m_phoneUuid;
    private int m_level;
    private User m_loginUser;
    private int m_lastCommand;

    public StandInLock(Context context, String mac, String name, String masterName,
                       String masterPassword, int rssi) {
        m_context = context.getApplicationContext();
        m_name = name;
        m_masterName = masterName;
        m_masterPassword = masterPassword;
        m_rssi = rssi;
        m_txdKey = ConvertUtil.hexStringToByteArray(m_context.getString(R.string.lock_txd_key));
        m_rxdKey = ConvertUtil.hexStringToByteArray(m_context.getString(R.string.lock_rxd_key));
        m_productId = ConvertUtil.hexStringToByteArray(m_context.getString(R.string.lock_product_id));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        m_device = adapter.getRemoteDevice(mac);
        shadowOf(m_device).setName(name);
        shadowOf(m_device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Starts advertising every 300 ms to each LE scan that is running. */
    public StandInLock start() {
        m_thread.scheduleWithFixedDelay(this::advertise, 0, 300, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Drops the link, if any, and stops. */
    public void stop() {
        m_thread.execute(this::disconnect);
        m_thread.shutdown();
        try {
            m_thread.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void addUser(String name, String pincode) {
        m_users.add(new User(name, pincode, null));
    }

    public synchronized void enrol(byte[] uuid, String name) {
        m_users.add(new User(name, "", uuid));
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<>(m_users);
    }

    public synchronized String getName() { return m_name; }
    public synchronized String getMasterName() { return m_masterName; }
    public synchronized String getMasterPassword() { return m_masterPassword; }
    public synchronized int getOpenDuration() { return m_openDuration; }
    public synchronized int getFaultNumber() { return m_faultNumber; }
    public synchronized int getMinDistance() { return m_minDistance; }
    public synchronized int getDoorStatus() { return m_doorStatus; }
    public synchronized int getLoginLevel() { return m_level; }
    public synchronized void setOpenDuration(int seconds) { m_openDuration = seconds; }
    public synchronized void setRssi(int rssi) { m_rssi = rssi; }

    public String getAddress() {
        return m_device.getAddress();
    }

    /** Drops the link as the lock does after the door closes (ACL_DISCONNECTED). */
    public void dropLink() {
        m_thread.execute(this::disconnect);
    }

    private void disconnect() {
        if (m_gatt == null)
            return;
        m_gatt = null;
        m_appIv = null;
        m_level = 0;
        m_context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, m_device));
    }

    private void advertise() {
        byte[] record;
        int rssi;
        synchronized (this) {
            byte[] name = m_name.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream ad = new ByteArrayOutputStream();
            ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
            ad.write(name.length + 1);
            ad.write(0x09);
            ad.write(name, 0, name.length);
            ad.write(new byte[]{9, (byte) 0xff, 0, 0}, 0, 4);
            ad.write(m_productId, 0, 4);
            ad.write(m_minDistance & 0xff);
            ad.write((m_minDistance >> 8) & 0xff);
            ad.write(new byte[]{2, 0x0a, (byte) m_txPower}, 0, 3);
            record = ad.toByteArray();
            rssi = m_rssi;
        }
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        } catch (RuntimeException e) {
            return; // the scan was being restarted: try again at the next advertisement
        }
        for (BluetoothAdapter.LeScanCallback scan : scans)
            scan.onLeScan(m_device, rssi, record);
    }

    /** Gives a connection the lock's UART service, as the lock offers it; returns its TXD. */
    public static BluetoothGattCharacteristic addUartService(ShadowBluetoothGatt shadow) {
        BluetoothGattService service =
                new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic txd = new BluetoothGattCharacteristic(TXD,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        txd.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rxd = new BluetoothGattCharacteristic(RXD,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(txd);
        service.addCharacteristic(rxd);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(txd);
        return txd;
    }

    /** Called on the app's thread when it connects: sets up the UART service, then answers. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCharacteristic txd = addUartService(shadow);

        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(app));
        // a link takes a moment to come up, by which time the app waits for it
        m_thread.schedule(() -> {
            m_gatt = gatt;
            m_appCallback = app;
            m_txd = txd;
            m_appIv = new byte[16];
            m_ivFill = 0;
            m_decrypt = null;
            m_frame.reset();
            m_level = 0;
            m_phoneUuid = null;
            shadow.notifyConnection(m_device.getAddress());
            byte[] config = txd.getDescriptor(CLIENT_CONFIG).getValue();
            if (config != null && config[0] == 1) {
                byte[] iv = new byte[16];
                m_random.nextBytes(iv);
                m_encrypt = cipher(Cipher.ENCRYPT_MODE, m_rxdKey, iv);
                notifyApp(iv);
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * Hands the shadow's callbacks on to the app's. Those that the app's own calls cause on its
     * threads (a write's answer, a disconnection) come later from the lock's thread, as from a
     * real peer.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback m_app;

        Relay(BluetoothGattCallback app) {
            m_app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == 0)
                m_thread.execute(() -> {
                    if (m_gatt == gatt)
                        m_gatt = null;
                    m_app.onConnectionStateChange(gatt, status, newState);
                });
            else
                m_app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            m_app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            m_app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            m_thread.execute(() -> {
                m_app.onCharacteristicWrite(gatt, characteristic, status);
                if (m_gatt == gatt)
                    receive(value);
            });
        }
    }

    private static AesCFB cipher(int mode, byte[] key, byte[] iv) {
        try {
            AesCFB aes = new AesCFB();
            aes.init(mode, key, iv);
            return aes;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes written by the app: first its IV, then the encrypted frames. */
    private void receive(byte[] bytes) {
        int i = 0;
        while (m_ivFill < 16 && i < bytes.length)
            m_appIv[m_ivFill++] = bytes[i++];
        if (m_ivFill < 16)
            return;
        if (m_decrypt == null)
            m_decrypt = cipher(Cipher.DECRYPT_MODE, m_txdKey, m_appIv);
        if (i == bytes.length)
            return;
        byte[] plain = m_decrypt.update(Arrays.copyOfRange(bytes, i, bytes.length));
        for (byte b : plain) {
            m_frame.write(b);
            byte[] f = m_frame.toByteArray();
            if (f[0] != 0x02 || f.length > 1 && f[1] != 0x1b) {
                m_frame.reset();
            } else if (f.length > 2 && f.length == 3 + (f[2] & 0xff)) {
                m_frame.reset();
                command(f[3] & 0xff, Arrays.copyOfRange(f, 4, f.length));
            }
        }
    }

    private void notifyApp(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            if (m_gatt == null)
                return;
            m_txd.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            m_appCallback.onCharacteristicChanged(m_gatt, m_txd);
        }
    }

    private void reply(int type, byte... body) {
        byte[] frame = new byte[4 + body.length];
        frame[0] = 0x02;
        frame[1] = 0x1b;
        frame[2] = (byte) (1 + body.length);
        frame[3] = (byte) type;
        System.arraycopy(body, 0, frame, 4, body.length);
        notifyApp(m_encrypt.update(frame));
    }

    private void ack(byte... body) {
        reply(ACK, body.length == 0 ? new byte[]{0} : body);
    }

    private void nak(int error) {
        reply(NAK, (byte) error);
    }

    /** A refused open or login ends the session: the lock drops the link. */
    private void refuse(int error) {
        nak(error);
        m_thread.schedule(this::disconnect, 200, TimeUnit.MILLISECONDS);
    }

    /** Sends records as data chunks, then the end of data. */
    private void sendData(byte[] data) {
        for (int i = 0; i < data.length; i += 50)
            reply(DATA, Arrays.copyOfRange(data, i, Math.min(data.length, i + 50)));
        reply(DATA);
    }

    private synchronized void command(int cmd, byte[] body) {
        int last = m_lastCommand;
        m_lastCommand = cmd;
        switch (cmd) {
            case 0x00:
                m_phoneUuid = body.clone();
                ack();
                return;
            case 0x01:
                String password = text(body, 0, body.length);
                if (password.isEmpty() ? enrolled(m_phoneUuid) : password.equals(m_masterPassword)
                        || enabled(pincodeUser(password))) {
                    ack();
                    openDoor(m_openDuration);
                } else {
                    refuse(ERROR_PASSWORD);
                }
                return;
            case 0x02:
                if (enrolled(m_phoneUuid)) {
                    ack();
                    openDoor(m_openDuration * 4);
                } else {
                    refuse(ERROR_NOT_ALLOWED);
                }
                return;
            case 0xa0:
                String login = text(body, 0, 8);
                m_loginUser = pincodeUser(login);
                m_level = login.equals(m_masterPassword) ? 1 : enabled(m_loginUser) ? 2 : 0;
                if (m_level > 0)
                    ack((byte) m_level);
                else
                    refuse(ERROR_PASSWORD);
                return;
            case 0xa1:
                // a logout ends the session: the lock drops the link
                m_level = 0;
                ack();
                m_thread.schedule(this::disconnect, 200, TimeUnit.MILLISECONDS);
                return;
            default:
                break;
        }
        if (m_level == 0 || m_level == 2 && cmd != 0xa2 && cmd != 0xd3) {
            nak(ERROR_NOT_ALLOWED);
            return;
        }
        switch (cmd) {
            case 0xa2:
                // the phone's UUID, then its name in 16 bytes
                int nameAt = Math.max(0, body.length - 16);
                byte[] uuid = Arrays.copyOfRange(body, 0, nameAt);
                m_users.removeIf(u -> Arrays.equals(u.uuid, uuid));
                m_users.add(new User(text(body, nameAt, body.length), "", uuid));
                ack();
                break;
            case 0xa3:
                String pincode = text(body, 0, 8);
                if (pincodeUser(pincode) != null) {
                    nak(ERROR_PINCODE_USED);
                    return;
                }
                m_users.add(new User(text(body, 8, body.length), pincode, null));
                ack();
                break;
            case 0xb0:
            case 0xd4:
                ByteArrayOutputStream records = new ByteArrayOutputStream();
                for (User u : m_users)
                    records.write(u.record(), 0, 25);
                sendData(records.toByteArray());
                break;
            case 0xb1:
            case 0xb2:
            case 0xb3:
                User user = namedUser(text(body, 0, body.length));
                if (user == null) {
                    nak(ERROR_NO_USER);
                    return;
                }
                if (cmd == 0xb3)
                    m_users.remove(user);
                else
                    user.enabled = cmd == 0xb1;
                ack();
                break;
            case 0xb5:
                if (body.length < 1) {
                    nak(ERROR_FORMAT);
                    return;
                }
                for (User u : m_users)
                    u.enabled = body[0] != 0;
                ack();
                break;
            case 0xb6:
                m_users.clear();
                ack();
                break;
            case 0xd0:
                m_name = text(body, 0, body.length);
                shadowOf(m_device).setName(m_name);
                ack();
                break;
            case 0xd1:
            case 0xd2:
                if (body.length < 1) {
                    nak(ERROR_FORMAT);
                    return;
                }
                if (cmd == 0xd1)
                    m_openDuration = body[0] & 0xff;
                else
                    m_faultNumber = body[0] & 0xff;
                ack();
                break;
            case 0xd3:
                String newPassword = text(body, 0, 8);
                String newName = text(body, 8, body.length);
                if (m_level == 1) {
                    m_masterPassword = newPassword;
                    m_masterName = newName;
                } else {
                    // a manager changes their own entry
                    m_loginUser.pincode = newPassword;
                    m_loginUser.name = newName;
                }
                ack();
                break;
            case 0xd5:
                // a restore starts at its first piece and takes whole records as they arrive
                if (last != 0xd5) {
                    m_users.clear();
                    m_restore.reset();
                }
                m_restore.write(body, 0, body.length);
                byte[] restored = m_restore.toByteArray();
                int whole = restored.length / 25 * 25;
                for (int i = 0; i < whole; i += 25)
                    m_users.add(fromRecord(Arrays.copyOfRange(restored, i, i + 25)));
                m_restore.reset();
                m_restore.write(restored, whole, restored.length - whole);
                ack();
                break;
            case 0xda:
                if (body.length < 2) {
                    nak(ERROR_FORMAT);
                    return;
                }
                m_minDistance = (body[0] & 0xff) | (body[1] & 0xff) << 8;
                ack();
                break;
            case 0xdb:
                ack((byte) m_openDuration, (byte) m_faultNumber);
                break;
            default:
                nak(ERROR_FORMAT);
        }
    }

    private final ByteArrayOutputStream m_restore = new ByteArrayOutputStream();

    private static User fromRecord(byte[] r) {
        User u = new User(text(r, 9, 25), text(r, 1, 9), (r[0] & 0x40) != 0 ? new byte[0] : null);
        u.enabled = (r[0] & 0x80) != 0;
        return u;
    }

    private void openDoor(int seconds) {
        m_doorStatus = 1;
        reply(DOOR, (byte) 1);
        m_thread.schedule(() -> {
            synchronized (this) {
                m_doorStatus = 0;
            }
            if (m_gatt != null)
                reply(DOOR, (byte) 0);
            m_thread.schedule(this::disconnect, 200, TimeUnit.MILLISECONDS);
        }, seconds, TimeUnit.SECONDS);
    }

    private boolean enrolled(byte[] uuid) {
        for (User u : m_users)
            if (u.enabled && u.uuid != null && Arrays.equals(u.uuid, uuid))
                return true;
        return false;
    }

    private User pincodeUser(String pincode) {
        for (User u : m_users)
            if (u.uuid == null && !pincode.isEmpty() && u.pincode.equals(pincode))
                return u;
        return null;
    }

    private static boolean enabled(User user) {
        return user != null && user.enabled;
    }

    private User namedUser(String name) {
        for (User u : m_users)
            if (u.name.equals(name))
                return u;
        return null;
    }

    /** The text of a zero-padded field. */
    private static String text(byte[] b, int from, int to) {
        to = Math.min(to, b.length);
        int end = from;
        while (end < to && b[end] != 0)
            end++;
        return from >= to ? "" : new String(b, from, end - from, StandardCharsets.UTF_8);
    }

    private static void put(byte[] r, int at, String text, int width) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, r, at, Math.min(width, b.length));
    }
}
