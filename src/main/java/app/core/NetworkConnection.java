/*
 * Runs the client's server link on a worker thread, in two styles chosen by mode. Modes below 5
 * send a single request built from mode and args, read one reply, pass it to
 * GameEngine.handleReply and end. Mode 5 and above, started through setMessage, logs in and then
 * keeps a session loop. In that loop, messages added by queue are joined with '|' and sent as one
 * batch, an idle poll goes out after GameConfig.pollIntervalMs, and each reply is passed to
 * GameEngine.handleReply. Progress is published through GameEngine.netStatus; the stopped, closing
 * and worker fields coordinate shutdown between the worker and callers of requestClose or
 * stopAndWait.
 */
package app.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetworkConnection
implements Task {

    private StreamConnection connection = null;
    /**
     * True while no session is running; the session loop exits as soon as it sees true, and
     * connect clears it before starting the worker.
     */
    boolean stopped = true;
    Thread worker = null;
    /**
     * Outgoing messages waiting for the next loop pass, separated by '|'; each pass sends the
     * whole buffer as one request.
     */
    StringBuffer pending = new StringBuffer(200);
    DataOutputStream outStream = null;
    DataInputStream inStream = null;
    long bytesSent = 0L;
    long bytesReceived = 0L;
    long startTime = 0L;
    /**
     * Time requestClose was called; the session loop stops once 3000 ms have passed since then
     * while closing is set.
     */
    long waitStart = 0L;
    String pendingRequest;
    int mode;
    String[] args;
    /**
     * Reply to the most recent send; the session loop clears it each pass, so a reply is handled
     * at most once.
     */
    String lastReply = null;
    /**
     * Time of the last successful send, used to decide when an idle poll is due.
     */
    long lastActivity = 0L;
    /**
     * While set, queue drops new messages and no idle poll is sent.
     */
    boolean closing = false;
    /**
     * URL of the open connection; openConnection and sendAndRead reuse the connection only while
     * GameConfig.getSocketUrl still returns this value.
     */
    String currentUrl = null;

    public final String getElapsedText() {
        // Whole seconds since startTime: 59 s gives "59秒", while 125 s gives 125 / 60 = 2 and
        // "2分钟", because integer division drops the remainder.
        long seconds = (System.currentTimeMillis() - startTime) / 1000L;
        if (seconds < 60L) {
            return new StringBuffer().append(seconds).append("秒").toString();
        }
        return new StringBuffer().append(seconds / 60L).append("分钟").toString();
    }

    public final boolean isStopped() {
        return stopped;
    }

    /**
     * Returns after the worker has cleared its reference, after 3000 ms, or at once when the app
     * is paused. worker becomes null only through disconnect or a send with closeAfter set.
     */
    public final void stopAndWait() {
        stopped = true;
        long start = System.currentTimeMillis();
        while (!MainMidlet.paused && worker != null && System.currentTimeMillis() - start < 3000L) {
            Thread.yield();
        }
        GameEngine.netStatus = 0;
    }

    final void setPhase(int phase) {
        // netStatus is phase + 1, so setPhase(-1) writes 0, the same value stopAndWait sets;
        // setPhase(0) writes 1 and setPhase(3) writes 4.
        GameEngine.netStatus = phase + 1;
        GameEngine.refreshScreen();
    }

    public final void connect(int mode, String request, String[] args) {
        try {
            GameEngine.timeLimit = GameEngine.defaultTimeLimit;
            GameEngine.pendingMessage = null;
            this.setPhase(0);
            MainMidlet.display.setCurrent(MainMidlet.core);
            // mode, request and args must be stored before the thread starts, because run reads
            // them on the worker thread.
            this.mode = mode;
            this.pendingRequest = request;
            this.args = args;
            this.closing = false;
            this.worker = new Thread(this);
            this.stopped = false;
            this.worker.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.disconnect();
        }
    }

    public final void setMessage(String message) {
        if (this.startTime == 0L) {
            this.startTime = System.currentTimeMillis();
        }
        // pendingMessage is assigned after connect because connect resets it to null.
        this.connect(5, null, null);
        GameEngine.pendingMessage = message;
    }

    public final void clearPending() {
        if (this.pending.length() > 0) {
            this.pending.delete(0, this.pending.length());
        }
    }

    public final void queue(String message) {
        if (message == null || this.closing) {
            return;
        }
        // A separator goes only between messages: queueing "a" and then "b" leaves "a|b".
        if (this.pending.length() > 0) {
            this.pending.append('|');
        }
        this.pending.append(message);
    }

    public final void requestClose() {
        try {
            if (!this.stopped) {
                // Unsent messages are dropped, and closing blocks new ones before the worker is
                // told to stop.
                this.clearPending();
                this.closing = true;
                this.waitStart = System.currentTimeMillis();
                this.stopAndWait();
            }
        }
        catch (Exception e) {
        }
    }

    private final void disconnect() {
        this.stopped = true;
        this.closeStreams();
        this.worker = null;
    }

    public final void run() {
        // Mode 5 and above runs the session loop; smaller modes fall through to the single-request
        // path below.
        if (this.mode >= 5) {
            try {
                this.setPhase(0);
                this.sendLogin();
                this.setPhase(-1);
                while (!this.stopped) {
                    if (this.closing && System.currentTimeMillis() - this.waitStart >= 3000L) {
                        this.stopped = true;
                    }
                    this.lastReply = null;
                    if (!this.stopped && !MainMidlet.paused && this.pending.length() > 0) {
                        try {
                            // The batch is copied and the buffer cleared before sending, so
                            // messages queued during the send go into the next batch instead of
                            // being lost.
                            String batch = this.pending.toString();
                            this.clearPending();
                            this.sendPending(batch);
                            this.lastActivity = System.currentTimeMillis();
                        }
                        catch (IOException e) {
                            this.disconnect();
                            this.stopped = true;
                            e.printStackTrace();
                        }
                    } else if (!this.stopped && !MainMidlet.paused && !this.closing && System.currentTimeMillis() - this.lastActivity >= GameConfig.pollIntervalMs) {
                        try {
                            // The poll request is "8", followed by "&vr=" and the active game's
                            // extraParams when a game is active and skipExtra is not set.
                            this.send(new StringBuffer().append(8).append(GameEngine.activeGame != null && !GameEngine.skipExtra ? new StringBuffer().append("&vr=").append(GameEngine.activeGame.extraParams()).toString() : "").toString(), false);
                            this.lastActivity = System.currentTimeMillis();
                        }
                        catch (Exception e) {
                            this.disconnect();
                            this.stopped = true;
                            e.printStackTrace();
                        }
                    }
                    // A reply left by either the batch send or the poll is handled here;
                    // exceptions from the handler are printed and do not end the session.
                    if (!this.stopped && !MainMidlet.paused && this.lastReply != null && this.lastReply.length() > 0) {
                        try {
                            GameEngine.handleReply(this.lastReply);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // No sleep once stopped, so the loop ends at once; otherwise each pass waits
                    // 100 ms.
                    if (this.stopped) continue;
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Exception e) {
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                this.disconnect();
            }
            return;
        }
        try {
            String reply = this.fetchReply();
            // stopAndWait may be called while fetchReply blocks; a reply that arrives after that
            // is dropped.
            if (this.stopped) {
                return;
            }
            this.setPhase(3);
            if (this.stopped) {
                return;
            }
            // In mode 0 with clientState -600 the reply is not handled; a success message is shown
            // instead.
            if (this.mode == 0 && GameEngine.clientState == -600) {
                GameEngine.showMessage("连接成功", "连接成功！可以注册或登录游戏了！");
            } else {
                GameEngine.handleReply(reply);
            }
            this.setPhase(-1);
        }
        catch (Exception e) {
            this.disconnect();
            // The failure message, with the exception text appended, is shown only while
            // clientState is -600.
            if (GameEngine.clientState == -600) {
                GameEngine.showMessage("连接失败", new StringBuffer().append("请检查连接设置或稍后再试!").append(e.getMessage()).toString());
            }
        }
    }

    private final void closeStreams() {
        // Each close has its own try so a failure on one stream still closes the others. Clearing
        // currentUrl makes the next open create a fresh connection.
        this.currentUrl = null;
        try {
            if (this.inStream != null) {
                this.inStream.close();
            }
        }
        catch (Exception e) {
        }
        this.inStream = null;
        try {
            if (this.outStream != null) {
                this.outStream.close();
            }
        }
        catch (Exception e) {
        }
        this.outStream = null;
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (Exception e) {
        }
        this.connection = null;
    }

    private final String readReply()
    throws IOException {
        // The input stream is opened lazily and kept for the connection's lifetime, since
        // closeStreams is the only place that sets it back to null.
        if (this.inStream == null) {
            this.inStream = this.connection.openDataInputStream();
        }
        if (MainMidlet.serverType == 0) {
            return NetworkConnection.readUtf(this.inStream);
        }
        return this.inStream.readUTF();
    }

    // Reads a length-prefixed modified UTF-8 string byte by byte
    public static final String readUtf(DataInputStream stream)
    throws IOException {
        // The two-byte prefix gives the byte count (0 to 65535); all bytes are read before
        // decoding starts.
        int length = stream.readUnsignedShort();
        StringBuffer buffer = new StringBuffer(length);
        byte[] bytes = new byte[length];
        int pos = 0;
        int idx = 0;
        while (idx < length) {
            bytes[idx] = (byte)stream.read();
            ++idx;
        }
        while (pos < length) {
            int c;
            // The high four bits of the lead byte pick the form. Example: C3 A9 has lead nibble 12
            // and decodes to (0x03 << 6) | 0x29 = 0xE9. E4 B8 AD has nibble 14 and decodes to (0x4
            // << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
            switch ((c = bytes[pos] & 0xFF) >> 4) {
                // Nibbles 8 to 11 (a continuation byte in lead position) and 15 are rejected.
                default: {
                    throw new UTFDataFormatException();
                }
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: {
                    ++pos;
                    buffer.append((char)c);
                    break;
                }
                case 12: 
                case 13: {
                    // pos is advanced first, and the bound check makes sure the trailing byte lies
                    // inside the declared length.
                    if ((pos += 2) > length) {
                        throw new UTFDataFormatException();
                    }
                    byte b1 = bytes[pos - 1];
                    if ((b1 & 0xC0) != 128) {
                        throw new UTFDataFormatException();
                    }
                    buffer.append((char)((c & 0x1F) << 6 | b1 & 0x3F));
                    break;
                }
                case 14: {
                    if ((pos += 3) > length) {
                        throw new UTFDataFormatException();
                    }
                    byte b1 = bytes[pos - 2];
                    byte b2 = bytes[pos - 1];
                    if ((b1 & 0xC0) == 128 && (b2 & 0xC0) == 128) {
                        buffer.append((char)((c & 0xF) << 12 | (b1 & 0x3F) << 6 | (b2 & 0x3F) << 0));
                        break;
                    }
                    throw new UTFDataFormatException();
                }
            }
        }
        return new String(buffer);
    }

    public final void send(String request, boolean closeAfter)
    throws IOException {
        // The counters add String.length(), so they count characters, not encoded bytes.
        try {
            if (request != null) {
                this.outStream.writeUTF(request);
                this.outStream.flush();
            }
            if (!closeAfter) {
                this.lastReply = this.readReply();
            } else {
                // With closeAfter set, no reply is read; the session is marked stopped and worker
                // is cleared, which lets a waiting stopAndWait return.
                this.stopped = true;
                this.lastReply = null;
                this.worker = null;
            }
            if (request != null) {
                this.bytesSent += request.length();
            }
            if (this.lastReply != null) {
                this.bytesReceived += this.lastReply.length();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            this.lastReply = null;
            // Failures are rethrown only when a reply was expected; a closing send swallows them.
            if (!closeAfter) {
                throw e;
            }
        }
    }

    // A lone "10" request ends the session without waiting for a reply
    private final void sendPending(String request)
    throws IOException {
        this.send(request, String.valueOf(10).equals(request));
    }

    private final void openConnection()
    throws IOException {
        String url = GameConfig.getSocketUrl();
        // Only the output stream is opened here; readReply opens the input side on first read.
        if (url.equals(this.currentUrl) && this.connection != null) {
            if (this.outStream == null) {
                this.outStream = this.connection.openDataOutputStream();
            }
            return;
        }
        this.closeStreams();
        this.currentUrl = url;
        this.connection = (StreamConnection)Connector.open(this.currentUrl);
        this.outStream = this.connection.openDataOutputStream();
    }

    private final void sendLogin() {
        StringBuffer buffer = new StringBuffer(100);
        // The login request starts with 27, and the reply must start with "27" to be accepted
        // below.
        buffer.append(27);
        buffer.append("&v=").append(MainMidlet.version);
        buffer.append("&ism=1");
        buffer.append("&gameid=");
        buffer.append(GameEngine.gameId);
        buffer.append("&bishaiflag=");
        buffer.append(GameEngine.matchFlag);
        buffer.append("&limit=");
        buffer.append(GameEngine.limit);
        buffer.append("&prior=");
        buffer.append(0);
        buffer.append("&imgidx=");
        buffer.append(GameEngine.imageIndex);
        buffer.append("&sex=").append(MainMidlet.isMale ? "0" : "1");
        buffer.append("&uid=").append(MainMidlet.userId).append("&uiv=").append(GameEngine.userVerify).append("&uname=").append(GameEngine.userName);
        buffer.append("&m=").append(Device.isMonochrome() ? 1 : 0);
        buffer.append("&w=").append(Device.isWide() ? 1 : 0);
        buffer.append("&mjs=").append(GameConfig.mjsUserId);
        buffer.append("&appID=").append(GameConfig.appId);
        this.clearPending();
        try {
            this.openConnection();
            this.lastActivity = System.currentTimeMillis();
            try {
                // A failed first attempt is retried once on a fresh connection; an IOException
                // from the retry reaches the outer handler.
                this.send(buffer.toString(), false);
            }
            catch (Exception e) {
                e.printStackTrace();
                this.closeStreams();
                this.openConnection();
                this.send(buffer.toString(), false);
            }
            this.lastActivity = System.currentTimeMillis();
            // A missing reply or one that does not start with "27" shows a failure message with
            // the raw reply and ends the session.
            if (this.lastReply != null && this.lastReply.startsWith("27")) {
                GameEngine.handleReply(this.lastReply);
            } else {
                GameEngine.showMessage("登录失败", new StringBuffer().append("返回数据无效！").append(this.lastReply).toString());
                this.stopped = true;
            }
        }
        catch (IOException e) {
            // On an I/O failure the client is returned to clientState -600 and the game is reset
            // before the warning is shown.
            this.lastActivity = System.currentTimeMillis();
            this.closeStreams();
            this.stopped = true;
            GameEngine.clientState = -600;
            GameEngine.resetGame();
            GameEngine.showWarning("GPRS中断", "请重新登录！");
        }
    }

    public NetworkConnection() {
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Uses the same reuse rule as openConnection, but also clears inStream after opening a new
     * connection so readReply opens the new input stream. Any exception is turned into an
     * IOException after the streams are closed.
     */
    private final String sendAndRead(String request)
    throws IOException {
        String url = GameConfig.getSocketUrl();
        try {
            if (url.equals(this.currentUrl) && this.connection != null) {
                if (this.outStream == null) {
                    this.outStream = this.connection.openDataOutputStream();
                }
            } else {
                this.closeStreams();
                this.currentUrl = url;
                this.connection = (StreamConnection)Connector.open(this.currentUrl);
                this.outStream = this.connection.openDataOutputStream();
                this.inStream = null;
            }
            this.outStream.writeUTF(request);
            this.outStream.flush();
            return this.readReply();
        }
        catch (Exception e) {
            e.printStackTrace();
            this.closeStreams();
            throw new IOException(e.getMessage());
        }
    }

    private final String fetchReply()
    throws IOException {
        // Mode 0 sends "0". Mode 1 reads args[0] to args[3], so args needs at least four entries.
        // Higher modes send pendingRequest when set, otherwise a request built from the stored
        // credentials, with "&pid=" added only for mode 2.
        String request = "0";
        if (this.mode == 1) {
            request = new StringBuffer().append("1&uname=").append(this.args[0]).append("&pwd=").append(this.args[1]).append("&sex=").append(MainMidlet.isMale ? "0" : "1").append("&mobileno=").append(this.args[2]).append("&v=").append(MainMidlet.version).append("&ism=1").append("&imgidx=").append(GameEngine.imageIndex).append("&ouid=").append(MainMidlet.userId).append("&opwd=").append(MainMidlet.password).append("&re=").append(this.args[3]).append("&mjs=").append(GameConfig.mjsUserId).append("&appID=").append(GameConfig.appId).toString();
        } else if (this.mode > 1) {
            request = this.pendingRequest != null ? this.pendingRequest : new StringBuffer().append("2&uid=").append(MainMidlet.userId).append("&v=").append(MainMidlet.version).append("&pwd=").append(MainMidlet.password).append("&ism=1").append("&m=").append(Device.isMonochrome() ? 1 : 0).append("&w=").append(Device.isWide() ? 1 : 0).append("&imgidx=").append(GameEngine.imageIndex).append("&proxy=").append(MainMidlet.useProxy ? "1" : "0").append(this.mode == 2 ? new StringBuffer().append("&pid=").append(GameConfig.pageId).toString() : "").append("&sex=").append(MainMidlet.isMale ? "0" : "1").append("&mjs=").append(GameConfig.mjsUserId).append("&appID=").append(GameConfig.appId).toString();
        }
        try {
            return this.sendAndRead(request);
        }
        catch (Exception e) {
            this.closeStreams();
            e.printStackTrace();
            throw new IOException("连接失败!");
        }
    }
}
