/*
 * Carries client–server traffic as HTTP POST requests on a background thread, in two ways. Modes
 * below 5 send one request through requestWithRetry, which rotates MainMidlet.serverType through
 * three transports, and pass the reply to GameEngine.handleReply. Mode 5 logs in and then loops:
 * it flushes the '|'-joined send buffer or sends an idle poll every pollIntervalMs, and dispatches
 * each response. exchange and sendAndRead share the connection and stream fields, which
 * closeConnections clears; the finished flag is the stop signal that the loop, stop and reset all
 * act on, and progress is published through GameEngine.netStatus.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class GameConnection implements Task {
    private HttpConnection connection = null;

    /**
     * True whenever no worker should be running; the worker loop exits as soon as it sees true.
     */
    boolean finished = true;

    Thread worker = null;

    /**
     * Outgoing items waiting for the next send, joined by '|'.
     */
    StringBuffer sendBuffer = new StringBuffer(200);

    OutputStream outputStream = null;

    InputStream inputStream = null;

    long bytesSent = 0L;

    long bytesReceived = 0L;

    long startTime = 0L;

    long pauseTime = 0L;

    String response = null;

    int mode;

    String pendingRequest;

    String[] params;

    /**
     * Set in the constructor, so the first idle poll waits one full interval.
     */
    long lastSendTime = 0L;

    /**
     * Once set, queue drops new data, and the session loop ends 3 seconds after pauseTime.
     */
    boolean paused = false;

    public final String elapsedText() {
        // Whole seconds since startTime; under 60 they are shown as seconds, otherwise as whole
        // minutes, truncated, so 125 seconds reads as 2 minutes.
        long seconds = (System.currentTimeMillis() - this.startTime) / 1000L;
        if (seconds < 60L)
            return new StringBuffer().append(seconds).append("秒").toString();
        return new StringBuffer().append(seconds / 60L).append("分钟").toString();
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Raises the stop flag and then waits up to 3 seconds for the worker to clear its own
     * reference at the end of run, unless the MIDlet is paused. It resets and clears netStatus
     * whether or not the wait succeeded.
     */
    public final void stop() {
        this.finished = true;
        long t = System.currentTimeMillis();
        while (!MainMidlet.paused && this.worker != null &&
                System.currentTimeMillis() - t < 3000L)
            Thread.yield();
        reset();
        GameEngine.netStatus = 0;
    }

    final void setProgress(int step) {
        // Step -1 becomes status 0, meaning idle; steps 0 to 3 become statuses 1 to 4.
        GameEngine.netStatus = step + 1;
        GameEngine.refreshScreen();
    }

    public final void connect(int mode, String request, String[] params) {
        try {
            GameEngine.pendingMessage = null;
            // Saves the current client state into lastState before the new request starts.
            GameEngine.lastState = GameEngine.clientState;
            setProgress(0);
            MainMidlet.display.setCurrent(MainMidlet.core);
            this.mode = mode;
            this.pendingRequest = request;
            this.params = params;
            this.paused = false;
            this.finished = true;
            this.worker = new Thread(this);
            // finished is set false only right before start so that the new thread does not exit
            // on its first check.
            this.finished = false;
            this.worker.start();
        } catch (Exception e) {
            e.printStackTrace();
            reset();
        }
    }

    public final void queueCommand(String command) {
        if (this.startTime == 0L)
            this.startTime = System.currentTimeMillis();
        connect(5, null, null);
        // Set after connect, because connect clears pendingMessage to null.
        GameEngine.pendingMessage = command;
    }

    public final void clearBuffer() {
        if (this.sendBuffer.length() > 0)
            this.sendBuffer.delete(0, this.sendBuffer.length());
    }

    public final void queue(String data) {
        // Items are joined with '|': queuing "a" and then "b" gives "a|b". Null data and any data
        // queued while paused are dropped.
        if (data == null || this.paused)
            return;
        if (this.sendBuffer.length() > 0)
            this.sendBuffer.append('|');
        this.sendBuffer.append(data);
    }

    private final void prependToBuffer(String data) {
        if (data == null)
            return;
        // An empty buffer goes through queue, so data is still dropped while paused.
        if (this.sendBuffer.length() == 0) {
            queue(data);
            return;
        }
        // Puts the data ahead of the existing items so that a failed batch is resent first:
        // prepending "a|b" to "c" gives "a|b|c".
        this.sendBuffer.insert(0, '|');
        this.sendBuffer.insert(0, data);
    }

    public final void pause() {
        try {
            // Acts only while a worker is active: it discards pending data, marks the session
            // paused and stops it. reset runs in every case, and exceptions are swallowed.
            if (!this.finished) {
                clearBuffer();
                this.paused = true;
                this.pauseTime = System.currentTimeMillis();
                stop();
            }
        } catch (Exception exception) {
        }
        reset();
    }

    private final void reset() {
        this.finished = true;
        closeConnections();
        this.worker = null;
    }

    public final void run() {
        // Modes 0 to 4 are one-shot requests; mode 5 is the long-running session.
        if (this.mode < 5) {
            try {
                String reply = requestWithRetry();
                // stop may have been called while the request was running; in that case the reply
                // is dropped.
                if (this.finished)
                    return;
                setProgress(3);
                if (this.finished)
                    return;
                // On the first contact (mode 0, client state -600), a success notice is shown
                // instead of handling the reply.
                if (this.mode == 0 &&
                        GameEngine.clientState == -600) {
                    GameEngine.showMessage("连接成功",
                            "可以注册或登录游戏了！");
                } else {
                    GameEngine.handleReply(reply);
                }
                setProgress(-1);
                this.pendingRequest = null;
            } catch (Exception e) {
                // A failure is reported to the user only while the client state is -600; otherwise
                // the thread simply resets.
                if (GameEngine.clientState == -600) {
                    GameEngine.showMessage("连接失败",
                            new StringBuffer().append("请稍后再试：").append(e.getMessage()).toString());
                }
            }
            reset();
        } else {
            try {
                setProgress(0);
                // If login fails it sets finished, so the loop below never runs.
                login();
                setProgress(-1);
                this.pendingRequest = null;
                while (!this.finished) {
                    // After a pause, the loop keeps running for 3 seconds and then ends.
                    if (this.paused &&
                            System.currentTimeMillis() - this.pauseTime >= 3000L)
                        this.finished = true;
                    // Cleared on every pass so that only a response produced in this pass is
                    // dispatched.
                    this.response = null;
                    if (!this.finished && !MainMidlet.paused &&
                            this.sendBuffer.length() > 0) {
                        try {
                            // The buffer is copied and emptied before sending, so anything queued
                            // during the send goes into the next batch; if the send fails,
                            // sendRequest puts the batch back at the front.
                            String data = this.sendBuffer.toString();
                            clearBuffer();
                            sendRequest(data);
                            this.lastSendTime = System.currentTimeMillis();
                        } catch (IOException ioe) {
                            // Waits 500 ms before the next pass retries.
                            Thread.sleep(500L);
                        }
                    } else if (!this.finished && !MainMidlet.paused && GameEngine.clientState > -600 &&
                            !this.paused &&
                            System.currentTimeMillis() - this.lastSendTime >= GameConfig.pollIntervalMs)
                        try {
                            // idle poll, optionally carrying the client state
                            String extra = "";
                            // The idle poll is message 8 with an optional &vr= part. It is sent
                            // only when nothing is buffered, the session is not paused, the client
                            // state is above -600 and the poll interval has passed.
                            if (GameEngine.activeGame != null && !GameEngine.skipExtra)
                                extra = new StringBuffer().append("&vr=").append(GameEngine.activeGame.extraParams()).toString();
                            exchange(new StringBuffer().append(8).append(extra).toString(), false);
                            this.lastSendTime = System.currentTimeMillis();
                        } catch (Exception exception) {
                            // The timer is updated even after a failed poll, so the next poll
                            // still waits a full interval.
                            this.lastSendTime = System.currentTimeMillis();
                        }
                    if (!this.finished && !MainMidlet.paused && this.response != null && this.response.length() > 0)
                        try {
                            // Handles a reply from either a batch send or a poll. An exception in
                            // handling is printed and the loop goes on.
                            GameEngine.handleReply(this.response);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    if (!this.finished)
                        try {
                            // Sleeps 100 ms between passes so the loop does not spin.
                            Thread.sleep(100L);
                        } catch (Exception exception) {
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            reset();
        }
    }

    private final void login() {
        closeConnections();
        clearBuffer();
        StringBuffer sb = new StringBuffer(100);
        // Appends the text "27", the login message code; the reply must start with the same code.
        sb.append(27);
        sb.append("&v=").append(MainMidlet.version);
        sb.append("&ism=1");
        sb.append("&gameid=");
        sb.append(GameEngine.gameId);
        sb.append("&bishaiflag=");
        sb.append(GameEngine.matchFlag);
        sb.append("&limit=");
        sb.append(GameEngine.limit);
        sb.append("&prior=0");
        sb.append("&imgidx=");
        sb.append(GameEngine.imageIndex);
        sb.append("&sex=").append(MainMidlet.isMale ? "0" : "1");
        sb.append("&uname=").append(GameEngine.userName);
        sb.append("&m=").append(Device.isMonochrome() ? 1 : 0);
        sb.append("&w=").append(Device.isWide() ? 1 : 0);
        sb.append("&mjs=").append(GameConfig.mjsUserId);
        sb.append("&appID=").append(GameConfig.appId);
        try {
            exchange(sb.toString(), false);
            setProgress(2);
            if (this.response != null && this.response.startsWith("27")) {
                GameEngine.handleReply(this.response);
            } else {
                GameEngine.showMessage("登录失败", new StringBuffer().append("返回数据无效！").append(this.response).toString());
                this.finished = true;
            }
        } catch (IOException io) {
            // An IOException ends the session, sets the client state back to -600 and resets the
            // game.
            this.finished = true;
            GameEngine.clientState = -600;
            GameEngine.resetGame();
            GameEngine.showWarning("GPRS中断", "请重新登录！");
        }
    }

    private final void sendRequest(String data) throws IOException {
        // Message "10" is sent without reading a reply and ends the session; because of the
        // ignoreResponse check, it is never put back into the buffer on failure.
        boolean ignoreResponse = String.valueOf(10).equals(data);
        try {
            exchange(data, ignoreResponse);
            if (ignoreResponse) {
                this.finished = true;
                this.response = null;
                this.worker = null;
            }
        } catch (Exception e) {
            closeConnections();
            if (!ignoreResponse)
                prependToBuffer(data);
            throw new IOException(e.getMessage());
        }
    }

    public final OutputStream openRequestStream(String data) throws IOException {
        try {
            // serverType 1 sends the whole message in the "autodata" header with no body and
            // returns null. serverType 2 streams the characters one by one. Any other value
            // buffers the bytes and writes them in a single call.
            if (MainMidlet.serverType == 1) {
                this.connection.setRequestProperty("autodata", data);
                return null;
            }
            if (MainMidlet.serverType == 2) {
                int length = data.length();
                this.connection.setRequestProperty("Content-Length", String.valueOf(length));
                OutputStream os = this.connection.openOutputStream();
                for (int i = 0; i < length; i++)
                    os.write(data.charAt(i));
                return os;
            }
            this.connection.setRequestProperty("Content-Length", String.valueOf(data.length()));
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(ba);
            for (int i = 0; i < data.length(); i++)
                ds.write(data.charAt(i));
            byte[] bytes = ba.toByteArray();
            OutputStream os = this.connection.openOutputStream();
            os.write(bytes, 0, bytes.length);
            return os;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(new StringBuffer().append("2").append(ex).append(ex.getMessage()).toString());
        }
    }

    public final String readResponse(InputStream in, long bytes) throws IOException {
        StringBuffer out = new StringBuffer(500);
        int c;
        // Reads until end of stream, turning each byte into one char, and then decodes the whole
        // text with GameEngine.decodeResponse.
        while ((c = in.read()) != -1)
            out.append((char) c);
        return GameEngine.decodeResponse(out.toString());
    }

    public final void exchange(String data, boolean ignoreResponse) throws IOException {
        String error = null;
        // Adds the user id and the verify value to every message, then encodes it.
        String req = GameEngine.encodeRequest(new StringBuffer().append(data).append("&uid=").append(MainMidlet.userId).append("&uiv=").append(GameEngine.userVerify).toString());
        this.connection = null;
        try {
            this.connection = createConnection();
        } catch (Exception ex) {
            // Open and read failures are stored in error rather than thrown, so the byte counters
            // and closeConnections still run before a single IOException is raised at the end.
            error = new StringBuffer().append("HC.open.error").append(ex.getMessage()).append(ex).toString();
        }
        this.outputStream = null;
        if (error == null)
            this.outputStream = openRequestStream(req);
        this.inputStream = null;
        // The input stream is opened only in debug mode, for serverType above 0, or on HTTP 200.
        // Otherwise it stays null, reading fails, and the failure is reported as a read error.
        if (error == null &&
                (MainMidlet.debug || MainMidlet.serverType > 0 || this.connection.getResponseCode() == 200))
            try {
                this.inputStream = this.connection.openInputStream();
            } catch (Exception ex) {
                this.inputStream = null;
                error = new StringBuffer().append("DIS.open.error:").append(ex.getMessage()).append(ex).toString();
            }
        this.response = null;
        if (error == null && !ignoreResponse)
            try {
                this.response = readResponse(this.inputStream, -1L);
            } catch (Exception ex) {
                error = new StringBuffer().append("read DIS.error:").append(ex.getMessage()).append(ex).toString();
            }
        // The counters measure the encoded request and the decoded response in characters.
        if (req != null)
            this.bytesSent += req.length();
        if (this.response != null)
            this.bytesReceived += this.response.length();
        closeConnections();
        if (error != null)
            throw new IOException(error);
    }

    private final void closeConnections() {
        // Each close failure is ignored, and every field is set to null so that repeated calls do
        // nothing.
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Exception exception) {
            }
            this.outputStream = null;
        }
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception e) {
            }
            this.inputStream = null;
        }
        if (this.connection != null)
            try {
                this.connection.close();
            } catch (Exception exception) {
            }
        this.connection = null;
    }

    public GameConnection() {
        this.lastSendTime = System.currentTimeMillis();
    }

    public final HttpConnection openConnection(String servletPath, String hostPort) throws IOException {
        // With the proxy, the URL targets the fixed proxy address while X-Online-Host carries the
        // real host:port; "Connection: close" makes each exchange use its own connection.
        String host = MainMidlet.useProxy ? "10.0.0.172:80" : hostPort;
        String url = new StringBuffer().append("http://").append(host).append(servletPath).toString();
        HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("X-Online-Host", hostPort);
        conn.setRequestProperty("Connection", "close");
        if (MainMidlet.useProxy)
            conn.setRequestProperty("accept", "text/vnd.wap.wml");
        else
            conn.setRequestProperty("accept", "text/plain");
        if (MainMidlet.debug)
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        else
            conn.setRequestProperty("Content-Type", "application/octet-stream");
        return conn;
    }

    public final HttpConnection createConnection() throws IOException {
        // Session traffic goes to hostAlias and httpPort, while sendAndRead uses primaryHost and
        // primaryHttpPort.
        return openConnection(GameConfig.servletPath, new StringBuffer().append(GameConfig.hostAlias).append(GameConfig.httpPort).toString());
    }

    private final String sendAndRead(String data) throws IOException {
        // Unlike exchange, this adds &proxy= instead of the uid and verify values, reports
        // progress steps 1 and 2, and returns null on open, write or read failures rather than
        // throwing.
        String req = GameEngine.encodeRequest(new StringBuffer().append(data).append("&proxy=").append(MainMidlet.useProxy ? "1" : "0").toString());
        this.connection = null;
        try {
            this.connection = openConnection(GameConfig.servletPath, new StringBuffer().append(GameConfig.primaryHost).append(GameConfig.primaryHttpPort).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        this.outputStream = null;
        try {
            this.outputStream = openRequestStream(req);
        } catch (Exception e) {
            closeConnections();
            e.printStackTrace();
            return null;
        }
        setProgress(1);
        this.inputStream = null;
        // An IOException from getResponseCode is not caught here and reaches the caller.
        if (MainMidlet.debug || MainMidlet.serverType > 0 ||
                this.connection.getResponseCode() == 200)
            try {
                this.inputStream = this.connection.openInputStream();
            } catch (Exception e) {
                closeConnections();
                e.printStackTrace();
                return null;
            }
        setProgress(2);
        try {
            String result = readResponse(this.inputStream, -1L);
            closeConnections();
            return result;
        } catch (Exception e) {
            closeConnections();
            return null;
        }
    }

    private final String requestWithRetry() throws IOException {
        // Mode 0 sends "0", mode 1 sends a "1&uname=…" registration, and modes above 1 send
        // pendingRequest or, if that is null, a "2&uid=…" login; only mode 2 adds &pid= with
        // pageId.
        String data = "0";
        if (this.mode == 1) {
            data = new StringBuffer().append("1&uname=").append(this.params[0]).append("&pwd=").append(this.params[1]).append("&sex=").append(MainMidlet.isMale ? "0" : "1").append("&mobileno=").append(this.params[2]).append("&v=").append(MainMidlet.version).append("&ism=1").append("&imgidx=").append(GameEngine.imageIndex).append("&ouid=").append(MainMidlet.userId).append("&opwd=").append(MainMidlet.password).append("&re=").append(this.params[3]).append("&mjs=").append(GameConfig.mjsUserId).append("&appID=").append(GameConfig.appId).toString();
        } else if (this.mode > 1) {
            data = this.pendingRequest;
            if (data == null)
                data = new StringBuffer().append("2&uid=").append(MainMidlet.userId).append("&v=").append(MainMidlet.version).append("&pwd=").append(MainMidlet.password).append("&m=").append(Device.isMonochrome() ? 1 : 0).append("&w=").append(Device.isWide() ? 1 : 0).append("&ism=1").append("&imgidx=").append(GameEngine.imageIndex).append("&proxy=").append(MainMidlet.useProxy ? "1" : "0").append((this.mode == 2) ? new StringBuffer().append("&pid=").append(GameConfig.pageId).toString() : "").append("&sex=").append(MainMidlet.isMale ? "0" : "1").append("&mjs=").append(GameConfig.mjsUserId).append("&appID=").append(GameConfig.appId).toString();
        }
        // tries each of the three transport modes in turn
        short startProtocol = MainMidlet.serverType;
        for (int attempt = 0; attempt < 3; attempt++) {
            if (this.finished) {
                MainMidlet.serverType = startProtocol;
                return "";
            }
            try {
                Thread.sleep(50L);
            } catch (Exception exception) {
            }
            // The transport rotates from the starting one: a start of 1 tries 1, 2 and then 0.
            // After a success, serverType stays on the transport that worked.
            MainMidlet.serverType = (short) ((startProtocol + attempt) % 3);
            try {
                String resp = sendAndRead(data);
                // Modes above 1 return the first result, even null, without retrying, and stop
                // trying on an exception.
                if (this.mode > 1)
                    return resp;
                // Modes 0 and 1 retry on a null reply or a wrong prefix: mode 0 needs a trimmed
                // reply that starts with "0", mode 1 a reply that starts with "1&".
                if (resp == null || this.mode == 0 && !resp.trim().startsWith("0") || this.mode == 1 && !resp.startsWith("1&"))
                    continue;
                // A result greater than 0 means "&uid=" appears after the start of the reply; its
                // value is stored as the user id.
                if (resp.indexOf("&uid=") > 0) {
                    Packet p = new Packet(resp);
                    MainMidlet.userId = p.getString("uid");
                }
                return resp;
            } catch (Exception exception) {
                if (this.mode > 1) break;
            }
        }
        // After three failed attempts, the starting transport is restored before the error is
        // thrown.
        MainMidlet.serverType = startProtocol;
        throw new IOException("连接失败！");
    }
}
