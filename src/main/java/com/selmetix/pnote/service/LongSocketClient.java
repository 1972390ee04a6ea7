/*
 * Keeps one TCP connection to a configured server as a process-wide singleton: it sends raw bytes
 * and a periodic heartbeat, and splits received bytes into packets that start with 0x5A and carry
 * a little-endian payload length at bytes 4 and 5. connect() opens the socket on a pool thread
 * under connectLock, then starts a receive loop and a heartbeat that reschedules itself on the
 * main looper. processPacketReassembly, checkCompletePacketByDynamicLength and
 * postHalfPacketCallback all work on the shared halfPacketBuffer, and the hasUncompletedPacket
 * flag tells them whether a 0x5A-led packet is still pending. Every callback and listener
 * notification is posted to the main thread. init() must run before connect().
 */
package com.selmetix.pnote.service;

import android.os.Handler;
import android.os.Looper;

import com.selmetix.pnote.util.PNoteLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LongSocketClient {
    private static final String TAG = "LongSocketClient";

    // ========== 协议常量 ==========
    private static final byte PACKET_MARK = 0x5A; // 包头标识
    /**
     * Bytes 4 and 5 together hold the payload length, low byte first; for example 0x03 at index 4
     * and 0x00 at index 5 mean a 3-byte payload.
     */
    private static final int LENGTH_FIELD_LOW_INDEX = 4; // 长度低字节（小端序）
    private static final int LENGTH_FIELD_HIGH_INDEX = 5; // 长度高字节
    /**
     * This is the size of the fixed header up to and including the length field, so a packet's
     * total size is its payload length plus 6 (a 3-byte payload gives 9 bytes).
     */
    private static final int MIN_PACKET_LENGTH = 6; // 最小包长度
    private static final int MIN_DYNAMIC_LENGTH = 1; // 动态长度最小值

    // ========== 默认参数 ==========
    private static final byte[] DEFAULT_HEARTBEAT_DATA = new byte[]{0x01};
    private static final byte[] DEFAULT_MSG_DELIMITER = "\n".getBytes(StandardCharsets.UTF_8);
    private static final int DEFAULT_BUFFER_SIZE = 10240;
    private static final long DEFAULT_HEARTBEAT_INTERVAL = 30000L;
    private static final int DEFAULT_MAX_TEMP_BUFFER_SIZE = 20480;
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    /**
     * Applied through setSoTimeout, so a read that waits longer than this throws, and that ends
     * the receive loop through its generic catch.
     */
    private static final int DEFAULT_READ_TIMEOUT = 600000;
    private static final int DEFAULT_RECONNECT_INTERVAL = 3000;
    private static final int DEFAULT_MAX_RECONNECT_COUNT = 5;
    private static final int CONNECT_TIMEOUT_CHECK_INTERVAL = 100;
    private static final int DEFAULT_CORE_THREAD = 5;
    private static final int DEFAULT_MAX_THREAD = 5;
    private static final long THREAD_KEEP_ALIVE_TIME = 60L;
    /**
     * Both force-callback limits are checked at the top of the receive loop; when either is
     * reached, buffered bytes are delivered without regard to packet boundaries.
     */
    private static final long FORCE_CALLBACK_TIMEOUT = 10000L; // 强制回调超时阈值10秒
    private static final int FORCE_CALLBACK_THRESHOLD = 20480; // 强制回调字节阈值

    // ========== 核心属性 ==========
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeout = DEFAULT_READ_TIMEOUT;
    private String serverIp;
    private int serverPort;
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private SocketCallback callback;

    private int reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
    private int maxReconnectCount = DEFAULT_MAX_RECONNECT_COUNT;
    private int currentReconnectCount = 0;

    // ========== 调试配置 ==========
    private byte[] msgDelimiter = DEFAULT_MSG_DELIMITER;
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private int pinCode = 0;
    private boolean debugLogEnable = false;
    private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
    private byte[] heartbeatData = DEFAULT_HEARTBEAT_DATA;
    private int maxTempBufferSize = DEFAULT_MAX_TEMP_BUFFER_SIZE;

    // ========== 线程与状态 ==========
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            DEFAULT_CORE_THREAD,
            DEFAULT_MAX_THREAD,
            THREAD_KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(50),
            r -> new Thread(r, "LongSocketClient-Thread"),
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );
    /**
     * The connecting task holds this lock for its whole attempt, and disconnect() takes it briefly
     * to reset flags, so disconnect() waits for an attempt already in progress.
     */
    private final ReentrantLock connectLock = new ReentrantLock();
    private volatile boolean isReceiving = false;
    private volatile boolean isReconnecting = false;
    private volatile boolean isHeartbeatRunning = false;

    /**
     * True while halfPacketBuffer holds bytes that begin with 0x5A and whose declared length has
     * not fully arrived; it selects which branch of processPacketReassembly runs.
     */
    private volatile boolean hasUncompletedPacket = false;

    /**
     * Everything posted through this handler (listener and callback delivery, heartbeat
     * scheduling) runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The runnable is kept in a field so that stopHeartbeat can remove this exact instance with
     * removeCallbacks.
     */
    private final Runnable heartbeatRunnable = this::sendHeartbeat;
    private final List<ConnectionStatusListener> statusListeners = new ArrayList<>();

    // ========== 动态游标核心缓冲区 ==========
    private ByteBuffer halfPacketBuffer = ByteBuffer.allocate(DEFAULT_MAX_TEMP_BUFFER_SIZE);

    // ========== 单例模式 ==========
    private static class SingletonHolder {
        /**
         * The holder class is initialised only on the first getInstance() call, and the JVM's
         * class initialisation makes that creation thread-safe.
         */
        private static final LongSocketClient INSTANCE = new LongSocketClient();
    }

    public static LongSocketClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LongSocketClient() {}

    // ========== 状态/回调接口 ==========
    public enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED,
        RECONNECTING,
        FAILED
    }

    public interface ConnectionStatusListener {
        void onStatusChanged(ConnectionStatus status);
    }

    public interface SocketCallback {
        void onConnectSuccess();
        void onSendSuccess(byte[] byteMsg);
        void onReceiveBytes(byte[] byteArray);
        void onDisconnect();
        void onError(String error);
        void onProgress(String progress);
    }

    // ========== 初始化配置 ==========
    public void init(String ip, int port, SocketCallback socketCallback) {
        // Only stores the settings; no connection is made until connect() is called.
        this.serverIp = ip;
        this.serverPort = port;
        this.callback = socketCallback;
        logD("初始化：IP=" + ip + ", Port=" + port);
    }

    public LongSocketClient setDebugLogEnable(boolean enable) {
        this.debugLogEnable = enable;
        logD("调试日志：" + (enable ? "开启" : "关闭"));
        return this;
    }

    public LongSocketClient setHeartbeatConfig(long intervalMs, byte[] data) {
        // A non-positive interval falls back to 30000 ms, and null or empty data falls back to the
        // single byte 0x01.
        this.heartbeatInterval = intervalMs > 0 ? intervalMs : DEFAULT_HEARTBEAT_INTERVAL;
        this.heartbeatData = data != null && data.length > 0 ? data : DEFAULT_HEARTBEAT_DATA;
        logD("心跳配置：间隔=" + heartbeatInterval + "ms，数据=" + Arrays.toString(heartbeatData));
        return this;
    }

    public LongSocketClient setMaxTempBufferSize(int maxSize) {
        this.maxTempBufferSize = maxSize > 0 ? maxSize : DEFAULT_MAX_TEMP_BUFFER_SIZE;
        // The buffer is replaced with an empty one, so any partly assembled packet is lost. The
        // receive loop's force threshold stays at 20480 bytes whatever size is set here.
        this.halfPacketBuffer = ByteBuffer.allocate(maxTempBufferSize);
        logD("缓冲区最大容量：" + maxTempBufferSize + "字节");
        return this;
    }

    public LongSocketClient setMsgDelimiter(byte[] delimiter) {
        // The delimiter is appended only to heartbeats; sendBytes writes data without it.
        this.msgDelimiter = delimiter != null && delimiter.length > 0 ? delimiter : DEFAULT_MSG_DELIMITER;
        return this;
    }

    public LongSocketClient setPinCode(int pinCode) {
        // Only the value 1 makes the receive path send "ACK\r\n" replies; zero and negative values
        // are stored as 0.
        this.pinCode = pinCode > 0 ? pinCode : 0;
        return this;
    }

    public LongSocketClient setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE;
        return this;
    }

    public LongSocketClient setConnectTimeout(int timeout) {
        this.connectTimeout = timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT;
        return this;
    }

    public LongSocketClient setReadTimeout(int timeout) {
        this.readTimeout = timeout > 0 ? timeout : DEFAULT_READ_TIMEOUT;
        return this;
    }

    public LongSocketClient setReconnectInterval(int interval) {
        this.reconnectInterval = interval > 0 ? interval : DEFAULT_RECONNECT_INTERVAL;
        return this;
    }

    public LongSocketClient setMaxReconnectCount(int count) {
        // Zero is accepted here, while a negative count falls back to 5.
        this.maxReconnectCount = count >= 0 ? count : DEFAULT_MAX_RECONNECT_COUNT;
        return this;
    }

    // ========== 监听器管理 ==========
    public void addConnectionStatusListener(ConnectionStatusListener listener) {
        // contains() compares with equals, so adding the same listener twice has no effect.
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
            logD("添加监听器：" + listener.getClass().getSimpleName());
        }
    }

    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        if (listener != null) {
            statusListeners.remove(listener);
            logD("移除监听器：" + listener.getClass().getSimpleName());
        }
    }

    public void clearConnectionStatusListeners() {
        statusListeners.clear();
        logD("清空所有监听器");
    }

    /**
     * The work is posted to the main thread. Listeners are notified first, then the status is
     * mapped to one SocketCallback method; RECONNECTING goes to onProgress.
     */
    private void notifyStatusChanged(ConnectionStatus status) {
        logD("状态变化：" + status.name());
        mainHandler.post(() -> {
            // The loop iterates over a copy, so a listener may add or remove listeners during the
            // call. An exception from one listener is logged and does not stop the rest.
            for (ConnectionStatusListener listener : new ArrayList<>(statusListeners)) {
                try {
                    listener.onStatusChanged(status);
                } catch (Exception e) {
                    logE("监听器通知异常：" + e.getMessage());
                }
            }

            if (callback == null) {
                return;
            }
            switch (status) {
                case CONNECTED:
                    callback.onConnectSuccess();
                    break;
                case DISCONNECTED:
                    // Clearing the field makes isConnected() false, so the receive loop and
                    // heartbeat stop at their next check. The socket itself is not closed here.
                    socket = null;
                    callback.onDisconnect();
                    break;
                case FAILED:
                    callback.onError("连接失败");
                    break;
                default:
                    callback.onProgress("状态：" + status.name());
                    break;
            }
        });
    }

    // ========== 连接核心逻辑 ==========
    public void connect() {
        // If a connection already exists or an attempt is running, CONNECTED is announced again
        // and nothing new starts.
        if (isConnected() || isReconnecting) {
            logD("已连接/重连中，无需操作");
            notifyStatusChanged(ConnectionStatus.CONNECTED);
            return;
        }
        // Missing IP or port is reported through onError and FAILED, while a missing callback
        // throws on the caller's thread.
        if (serverIp == null || serverPort <= 0) {
            String errorMsg = "配置异常：IP/端口未设置";
            logE(errorMsg);
            callbackError(errorMsg);
            notifyStatusChanged(ConnectionStatus.FAILED);
            return;
        }
        if (callback == null) {
            throw new IllegalArgumentException("SocketCallback 未初始化");
        }

        // Each attempt takes one pool thread and queues a second watchdog task. The pool has five
        // threads and a queue of 50, and DiscardOldestPolicy drops the oldest queued task when the
        // queue is full.
        executor.execute(() -> {
            connectLock.lock();
            isReconnecting = true;
            notifyStatusChanged(ConnectionStatus.RECONNECTING);
            long startTime = System.currentTimeMillis();
            Thread currentConnectThread = Thread.currentThread();

            // The watchdog polls every 100 ms until isReconnecting clears. If the elapsed time
            // passes connectTimeout, it interrupts the connecting thread; with the default 5000
            // ms, that happens after roughly 5000 to 5100 ms.
            executor.execute(() -> {
                try {
                    while (isReconnecting && !currentConnectThread.isInterrupted()) {
                        Thread.sleep(CONNECT_TIMEOUT_CHECK_INTERVAL);
                        if (System.currentTimeMillis() - startTime > connectTimeout) {
                            logE("连接超时（" + connectTimeout + "ms），中断线程");
                            currentConnectThread.interrupt();
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    logD("超时检测线程中断");
                    Thread.currentThread().interrupt();
                }
            });

            try {
                // Any earlier socket and its streams are closed before a new socket is created.
                closeResources();
                socket = new Socket();
                // The read timeout is set before connecting, so every later read on this socket
                // uses it.
                socket.setSoTimeout(readTimeout);
                socket.connect(new InetSocketAddress(serverIp, serverPort), connectTimeout);

                // socket.connect has its own timeout, so the watchdog's interrupt flag is checked
                // only after connect returns.
                if (currentConnectThread.isInterrupted()) {
                    throw new InterruptedException("连接超时中断");
                }

                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                // isReconnecting is cleared before CONNECTED is announced. This ends the watchdog
                // loop and lets the check in connect() see a real connection from now on.
                isReconnecting = false;
                currentReconnectCount = 0;
                logD("连接成功：" + serverIp + ":" + serverPort);
                notifyStatusChanged(ConnectionStatus.CONNECTED);
                callbackProgress("连接成功");
                // 启动接收线程（内置动态组包）
                startReceiveThread();
                startHeartbeat();

            } catch (InterruptedException e) {
                // Either failure path goes through handleConnectError, which clears isReconnecting
                // so the watchdog exits.
                handleConnectError("连接超时：" + e.getMessage(), ConnectionStatus.FAILED);
            } catch (Exception e) {
                handleConnectError("连接失败：" + e.getMessage(), ConnectionStatus.FAILED);
            } finally {
                connectLock.unlock();
            }
        });
    }

    // ========== 接收线程（动态游标 + 小端长度解析 + 0x5A包头校验） ==========
    private void startReceiveThread() {
        // The guard prevents a second loop from starting; isReceiving is cleared in this loop's
        // finally block.
        if (isReceiving || !isConnected()) return;

        isReceiving = true;
        logD("接收线程启动（支持0x5A开头+小端长度字段动态组包）");

        executor.execute(() -> {
            // The read size is taken from bufferSize once, when the loop starts, so a later
            // setBufferSize call does not affect a running loop.
            byte[] receiveBuffer = new byte[bufferSize];
            long lastForceCallbackTime = System.currentTimeMillis();

            try {
                while (!Thread.currentThread().isInterrupted() && isConnected()) {
                    // 双重保护：1. 缓冲区满强制回调；2. 超时强制回调
                    if (halfPacketBuffer.position() >= FORCE_CALLBACK_THRESHOLD) {
                        // This branch runs when 20480 or more bytes are buffered; with the default
                        // capacity, that means the buffer is full. Everything is flushed as one
                        // callback.
                        logD("半包缓存超限（" + FORCE_CALLBACK_THRESHOLD + "字节），强制回调");
                        postHalfPacketCallback();
                        lastForceCallbackTime = System.currentTimeMillis();
                        continue;
                    }

                    // 超时强制回调（仅当有未完整包时）
                    if (hasUncompletedPacket && (System.currentTimeMillis() - lastForceCallbackTime > FORCE_CALLBACK_TIMEOUT)) {
                        // The check runs only at the top of the loop, before the blocking read.
                        // The timer is reset after every read handled by processPacketReassembly,
                        // so this branch fires only if the loop comes round again with a packet
                        // still pending and no such read for over 10000 ms.
                        logD("整包重组超时（" + FORCE_CALLBACK_TIMEOUT + "ms），强制回调已接收数据");
                        postHalfPacketCallback();
                        lastForceCallbackTime = System.currentTimeMillis();
                        continue;
                    }

                    // The read blocks until data arrives, the stream ends, or readTimeout expires.
                    // A timeout throws and is handled by the generic catch.
                    int readLen = inputStream.read(receiveBuffer);
                    // End of stream closes the resources and reports DISCONNECTED, which also ends
                    // this loop.
                    if (readLen == -1) {
                        logE("服务端关闭连接，read()返回-1");
                        closeResources();
                        notifyStatusChanged(ConnectionStatus.DISCONNECTED);
                        break;
                    } else if (readLen == 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    // Every read sends an ACK synchronously from this thread.
                    // checkCompletePacketByDynamicLength sends one more on each check, so a single
                    // read can produce several ACKs.
                    if(pinCode == 1){
                        sendMessage("ACK\r\n");
                    }
                    // 快速路径：9字节单包 + 0x5A开头
                    if (readLen == 9 && receiveBuffer[0] == PACKET_MARK && !hasUncompletedPacket
                            && receiveBuffer[LENGTH_FIELD_LOW_INDEX] == 9 - MIN_PACKET_LENGTH && receiveBuffer[LENGTH_FIELD_HIGH_INDEX] == 0) {
                        // Fast path: a read of exactly 9 bytes, starting with 0x5A and declaring
                        // length 3 (3 + 6 = 9), with nothing pending, is delivered directly
                        // without using the buffer. It does not reset the timeout timer.
                        postReceiveCallback(Arrays.copyOf(receiveBuffer, readLen));
                        continue;
                    }

                    // 通用：粘包拆分 + 分区半包重组
                    processPacketReassembly(receiveBuffer, readLen);
                    // This reset is what keeps the 10-second force-callback branch from firing
                    // while data keeps arriving.
                    lastForceCallbackTime = System.currentTimeMillis(); // 重置超时计时器
                }
            } catch (InterruptedException e) {
                logE("接收线程被中断：" + e.getMessage());
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // I/O errors and read timeouts are reported through onError and DISCONNECTED. The
                // DISCONNECTED handler clears the socket field on the main thread.
                logE("接收异常：" + e.getMessage());
                callbackError("接收异常：" + e.getMessage());
                notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            } finally {
                // On every exit path, bytes still buffered are delivered as one callback, then the
                // buffer and flags are reset for the next connection.
                if (halfPacketBuffer.position() > 0) {
                    postHalfPacketCallback();
                    logD("接收线程结束，兜底回调剩余半包数据");
                }
                // 重置缓冲区
                halfPacketBuffer.clear();
                hasUncompletedPacket = false;
                isReceiving = false;
                logD("接收线程结束");
            }
        });
    }

    // ========== 处理粘包+分区半包重组（按0x5A包头拆分） ==========
    private void processPacketReassembly(byte[] readBuffer, int readLen) {
        // Each branch below ends by setting offset to readLen, so the whole chunk is consumed in
        // one pass.
        int offset = 0;
        while (offset < readLen) {
            // 步骤1：无未完整包 → 查找0x5A包头，拆分完整包
            if (!hasUncompletedPacket) {
                // 查找0x5A包头
                int headerPos = -1;
                // The scan finds the first 0x5A from offset. For example, with the chunk AB 5A 00
                // 00 03 00 x y z, the byte AB is delivered on its own and the nine bytes from 5A
                // onward are buffered.
                for (int i = offset; i < readLen; i++) {
                    if (readBuffer[i] == PACKET_MARK) {
                        headerPos = i;
                        break;
                    }
                }

                // 无0x5A包头，整体作为完整数据回调
                if (headerPos == -1) {
                    // A chunk with no 0x5A is forwarded as it is, with no framing applied.
                    byte[] completePacket = new byte[readLen - offset];
                    System.arraycopy(readBuffer, offset, completePacket, 0, completePacket.length);
                    postReceiveCallback(completePacket);
                    offset = readLen;
                    continue;
                }

                // 包头前数据作为完整包回调
                if (headerPos > offset) {
                    byte[] preHeaderData = new byte[headerPos - offset];
                    System.arraycopy(readBuffer, offset, preHeaderData, 0, preHeaderData.length);
                    postReceiveCallback(preHeaderData);
                }

                // 标记未完整包，剩余数据存入缓存
                hasUncompletedPacket = true;
                // Everything from the marker to the end of the chunk goes into the buffer,
                // including any later packets; checkCompletePacketByDynamicLength splits them.
                int remainingLen = readLen - headerPos;
                // 检查缓存剩余容量
                if (halfPacketBuffer.remaining() < remainingLen) {
                    // If the tail does not fit, it is dropped whole and nothing is marked pending.
                    logW("半包缓存容量不足，丢弃部分数据");
                    offset = readLen;
                    hasUncompletedPacket = false;
                    continue;
                }
                halfPacketBuffer.put(readBuffer, headerPos, remainingLen);
                offset = readLen;

                // 检查已存数据是否完整（基于小端长度字段）
                checkCompletePacketByDynamicLength();
            }
            // 步骤2：存在未完整包 → 直接存入缓存拼接
            else {
                // While a packet is pending, the whole chunk is appended whatever it contains, and
                // length parsing decides where the packet ends.
                int remainingLen = readLen - offset;
                if (halfPacketBuffer.remaining() < remainingLen) {
                    // On overflow, both this chunk and the bytes already buffered are discarded.
                    logW("半包缓存容量不足，丢弃部分数据");
                    offset = readLen;
                    hasUncompletedPacket = false;
                    halfPacketBuffer.clear();
                    continue;
                }
                halfPacketBuffer.put(readBuffer, offset, remainingLen);
                offset = readLen;

                // 每存1次数据就检查完整性
                checkCompletePacketByDynamicLength();

                // 发现新0x5A包头，强制回调当前半包
                for (int i = offset; i < readLen; i++) {
                    if (readBuffer[i] == PACKET_MARK) {
                        logD("检测到下一个0x5A标识，先回调当前半包");
                        postHalfPacketCallback();
                        hasUncompletedPacket = false; // 重置状态
                        break;
                    }
                }
            }
        }
    }

    // ========== 动态游标检查 ==========
    private void checkCompletePacketByDynamicLength() {
        // This method expects the buffer in write mode, with position equal to the bytes stored,
        // and always leaves it in write mode again.
        if (!hasUncompletedPacket) return;

        halfPacketBuffer.flip(); // 进入读模式，基准点为0，确定真实可读长度
        int actualReadableLen = halfPacketBuffer.remaining();

        // Here, 4 buffered bytes give limit 4 and position 0 after flip; compact copies all 4 back
        // and sets position to 4, so nothing is lost.
        if (actualReadableLen < MIN_PACKET_LENGTH) {
            logD("实际可读字节数（" + actualReadableLen + "）不足最小包长度（" + MIN_PACKET_LENGTH + "），继续缓存");
            halfPacketBuffer.compact(); // 切换回写模式
            return;
        }

        // 取出实际可读数据
        byte[] actualCacheData = new byte[actualReadableLen];
        // After all readable bytes are copied out, rewind sets the position back to 0 so that the
        // packet read below starts at the first byte; the limit still marks the end of the data.
        halfPacketBuffer.get(actualCacheData);
        halfPacketBuffer.rewind(); // 重置读游标到0，方便下次解析

        //发送ACK确认
        if(pinCode == 1){
            sendMessage("ACK\r\n");
        }
        // 校验首字节是否为0x5A
        if (actualCacheData[0] != PACKET_MARK) {
            logW("缓存首字节非0x5A，丢弃异常数据");
            halfPacketBuffer.clear();
            hasUncompletedPacket = false;
            return;
        }

        // 解析小端长度字段
        byte lenLow = actualCacheData[LENGTH_FIELD_LOW_INDEX];
        byte lenHigh = actualCacheData[LENGTH_FIELD_HIGH_INDEX];
        // The masks stop bytes of 0x80 or more from sign-extending. For example, low 0x2C and high
        // 0x01 give 0x012C = 300, so the total length is 306.
        int dynamicDataLength = ((lenHigh & 0xFF) << 8) | (lenLow & 0xFF);

        // A declared payload length of 0 fails this check, and the buffered data is discarded.
        if (dynamicDataLength < MIN_DYNAMIC_LENGTH) {
            logW("动态长度无效（" + dynamicDataLength + " < " + MIN_DYNAMIC_LENGTH + "），丢弃当前半包");
            halfPacketBuffer.clear();
            hasUncompletedPacket = false;
            return;
        }

        int totalPacketLength = dynamicDataLength + MIN_PACKET_LENGTH;

        // 关键：实际可读字节数 ≥ 完整包长度 才回调
        if (actualReadableLen >= totalPacketLength) {
            logD("实际可读字节数（" + actualReadableLen + "）≥ 完整包总长度（" + totalPacketLength + "），回调完整包");
            byte[] completePacket = new byte[totalPacketLength];
            halfPacketBuffer.get(completePacket); // 读取完整包数据
            postReceiveCallback(completePacket);

            // 保留完整包之后的剩余数据
            int remainingLen = halfPacketBuffer.remaining();
            byte[] remainingData = new byte[remainingLen];
            if (remainingLen > 0) {
                halfPacketBuffer.get(remainingData);
            }
            // The remainder is written back from index 0 because parsing always expects the header
            // at the start of the buffer.
            halfPacketBuffer.clear(); // 清空缓存，游标归0

            // 写回剩余数据，重新接着读取和写入
            if (remainingLen > 0) {
                // 第一位是0x5A，说明是新包的开头
                if(remainingData[0] == PACKET_MARK) {
                    halfPacketBuffer.put(remainingData);
                    hasUncompletedPacket = true;
                    // 递归检查剩余数据
                    checkCompletePacketByDynamicLength();
                } else {
                    // Trailing bytes that do not start with 0x5A are dropped rather than kept.
                    logW("剩余数据非0x5A开头，丢弃");
                    hasUncompletedPacket = false;
                }
            } else {
                hasUncompletedPacket = false;
            }
        } else {
            // 实际可读长度不足，继续缓存
            logD("实际可读字节数（" + actualReadableLen + "）不足完整包总长度（" + totalPacketLength + "），继续缓存");
            // Because rewind left the position at 0, compact keeps every byte and returns to write
            // mode with the position at the data length.
            halfPacketBuffer.compact();
        }
    }

    // ========== 半包回调（动态游标） ==========
    private void postHalfPacketCallback() {
        // An empty buffer delivers nothing. Otherwise all stored bytes go out in one callback
        // whatever their framing, and the buffer is emptied.
        if (halfPacketBuffer.position() == 0) return;

        halfPacketBuffer.flip(); // 回读模式（0-n）
        byte[] completeData = new byte[halfPacketBuffer.remaining()];
        halfPacketBuffer.get(completeData); // 取出有效数据
        postReceiveCallback(completeData);

        halfPacketBuffer.clear(); // 清空缓存，游标归0
        hasUncompletedPacket = false;
    }

    private void postReceiveCallback(byte[] data) {
        // Empty data is ignored. The callback field is read when the post runs, so a callback
        // cleared by destroy() is skipped.
        if (data == null || data.length == 0) return;
        mainHandler.post(() -> {
            if (callback != null) callback.onReceiveBytes(data);
        });
    }

    // ========== 心跳逻辑 ==========
    private void startHeartbeat() {
        // The flag is set before the first send, because sendHeartbeat stops itself if the flag is
        // false.
        if (isHeartbeatRunning || !isConnected()) return;
        isHeartbeatRunning = true;
        logD("启动心跳：间隔=" + heartbeatInterval + "ms");
        // sendHeartbeat writes the first heartbeat now and schedules the next one itself.
        sendHeartbeat();
    }

    private void stopHeartbeat() {
        if (!isHeartbeatRunning) return;
        isHeartbeatRunning = false;
        // Only a scheduled run that has not started is removed; a write already queued on the
        // executor still runs.
        mainHandler.removeCallbacks(heartbeatRunnable);
        logD("停止心跳");
    }

    /**
     * The first call comes from the connecting thread, and later calls come from the main thread.
     * Each run queues a write of heartbeatData followed by msgDelimiter and schedules the next
     * run.
     */
    private void sendHeartbeat() {
        if (!isConnected() || !isHeartbeatRunning) {
            stopHeartbeat();
            return;
        }
        logD("发送心跳：" + Arrays.toString(heartbeatData));
        executor.execute(() -> {
            try {
                outputStream.write(heartbeatData);
                outputStream.write(msgDelimiter);
                outputStream.flush();
                logD("心跳发送成功");
            } catch (Exception e) {
                logE("心跳发送失败：" + e.getMessage());
                // A failed write reports DISCONNECTED, which clears the socket field, so the next
                // scheduled run stops the heartbeat.
                notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            }
        });
        // The next run is scheduled whether or not this write succeeds; the isConnected() check at
        // the start of each run ends the cycle.
        mainHandler.postDelayed(heartbeatRunnable, heartbeatInterval);
    }

    // ========== 消息发送 ==========
    public void sendMessage(String msg) {
        if (msg == null || msg.isEmpty()) {
            callbackError("发送消息为空");
            return;
        }
        // The string is encoded as UTF-8 and sent as it is, with no delimiter appended.
        sendBytes(msg.getBytes(StandardCharsets.UTF_8));
    }

    public void sendBytes(final byte[] data) {
        if (data == null || data.length == 0) {
            callbackError("发送数据为空");
            return;
        }
        if (!isConnected()) {
            callbackError("连接未建立，无法发送");
            return;
        }
        // The data is written and flushed synchronously on the calling thread. A failure reports
        // DISCONNECTED and then onError.
        try {
            //发送数据
            outputStream.write(data);
            outputStream.flush();

        } catch (Exception e) {
            String errorMsg = "发送失败：" + e.getMessage();
            logE(errorMsg);
            notifyStatusChanged(ConnectionStatus.DISCONNECTED);
            callbackError(errorMsg);
        }
    }

    // ========== 自动重连 ==========
    private void autoReconnect() {}

    // ========== 主动断开/销毁 ==========
    public void disconnect() {
        connectLock.lock();
        try {
            // The flags are cleared under connectLock, so this waits for any running connect
            // attempt to finish first.
            isReconnecting = false;
            isHeartbeatRunning = false;
            currentReconnectCount = 0;
        } finally {
            connectLock.unlock();
        }
        stopHeartbeat();
        // Closing the socket makes a read blocked in the receive loop throw, which ends that loop
        // through its generic catch. disconnect() itself reports only onProgress, not
        // DISCONNECTED.
        closeResources();
        isReceiving = false;
        logD("主动断开连接");
        callbackProgress("连接已断开");
    }

    public void destroy() {
        disconnect();
        // The running tasks are interrupted. Since the executor is final in a singleton, tasks
        // submitted after this are rejected, and DiscardOldestPolicy silently ignores them once
        // the pool is shut down.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // All pending main-thread posts are removed, including the scheduled heartbeat and any
        // queued callbacks, and then the callback and listeners are dropped.
        mainHandler.removeCallbacksAndMessages(null);
        callback = null;
        clearConnectionStatusListeners();
        logD("客户端已销毁");
    }

    // ========== 工具方法 ==========
    private void closeResources() {
        // The resources are closed in order: input, output, then socket. An IOException skips the
        // remaining closes in the try, but the fields below are cleared in every case, so
        // isConnected() is false afterwards.
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (IOException e) {
            logE("关闭资源异常：" + e.getMessage());
        }
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    private void handleConnectError(String errorMsg, ConnectionStatus status) {
        // Clearing isReconnecting lets the watchdog exit and allows a later connect() to start a
        // new attempt.
        isReconnecting = false;
        logE(errorMsg);
        callbackError(errorMsg);
        notifyStatusChanged(status);
    }

    public boolean isConnected() {
        // All five conditions must hold. The socket field can be cleared on the main thread by the
        // DISCONNECTED handler or by closeResources.
        return socket != null && !socket.isClosed() && socket.isConnected()
                && !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    public boolean isHeartbeatRunning() {
        return isHeartbeatRunning;
    }

    private void callbackError(String errorMsg) {
        // The callback is checked when the post runs, not when it is queued.
        mainHandler.post(() -> {
            if (callback != null) callback.onError(errorMsg);
        });
    }

    private void callbackProgress(String progressMsg) {
        mainHandler.post(() -> {
            if (callback != null) callback.onProgress(progressMsg);
        });
    }

    private void logD(String msg) {
        PNoteLogger.i(msg);
    }

    private void logE(String msg) {
        PNoteLogger.e(msg);
    }

    private void logW(String msg) {
        // Warnings are written at info level, the same as logD.
        PNoteLogger.i(msg);
    }
}
