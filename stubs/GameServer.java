// A plain stand-in for the game server, not the real one: just enough of it for the client to
// run. Accounts and the one table live in memory. HTTP on 127.0.0.1:85, socket on 127.0.0.1:84.
// Run: java stubs/GameServer.java [13|20]   (the game id: 13 is two seats, 20 four seats)

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class GameServer {
    static int gameId = 13;
    static int seatCount = 2;
    /** uid -> {name, password, key} */
    static Hashtable accounts = new Hashtable();
    static int nextUid = 1000;
    static String[] seatUid;
    static String[] lastVr;
    static Vector[] outbox;
    static boolean playing;
    static Random random = new Random();

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            gameId = Integer.parseInt(args[0]);
        }
        seatCount = gameId == 20 ? 4 : 2;
        seatUid = new String[seatCount];
        lastVr = new String[seatCount];
        outbox = new Vector[seatCount];
        for (int s = 0; s < seatCount; s++) {
            outbox[s] = new Vector();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 85), 0);
        http.createContext("/servlet/server.ServerServlet", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String request = exchange.getRequestHeaders().getFirst("autodata");
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (request == null) {
                    request = new String(body, "UTF-8");
                } else {
                    // the host's HTTP stack sends the header's one-byte chars UTF-8 encoded
                    request = new String(request.getBytes("ISO-8859-1"), "UTF-8");
                    request = new String(request.getBytes("ISO-8859-1"), "UTF-8");
                }
                byte[] reply = GameServer.handle(request, null).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        http.start();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 84));
        System.out.println("GameServer: game " + gameId + ", HTTP 127.0.0.1:85, socket 127.0.0.1:84");
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                public void run() {
                    serve(socket);
                }
            }.start();
        }
    }

    /** One socket connection: a request by readUTF, the reply by writeUTF; it is the player from its 27 on. */
    static void serve(Socket socket) {
        String[] player = new String[1];
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                String request = in.readUTF();
                String reply = handle(request, player);
                if (!"10".equals(request)) {
                    out.writeUTF(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (player[0] != null) {
            synchronized (GameServer.class) {
                leave(player[0]);
            }
        }
    }

    static String param(String text, String key) {
        String name = "&" + key + "=";
        int start = text.lastIndexOf(name);
        if (start < 0) {
            return null;
        }
        start += name.length();
        int end = start;
        while (end < text.length() && text.charAt(end) != '&' && text.charAt(end) != '|') {
            end++;
        }
        return text.substring(start, end);
    }

    /** Answers one request, which may be several joined by '|'. */
    static synchronized String handle(String request, String[] connection) {
        String uid = connection != null ? connection[0] : param(request, "uid");
        StringBuffer reply = new StringBuffer();
        int start = 0;
        while (start <= request.length()) {
            int end = request.indexOf('|', start);
            if (end < 0) {
                end = request.length();
            }
            String part = request.substring(start, end);
            start = end + 1;
            int amp = part.indexOf('&');
            String type = amp < 0 ? part : part.substring(0, amp);
            String answer = null;
            if (type.equals("0")) {
                answer = "0";
            } else if (type.equals("1")) {
                answer = register(param(part, "uname"), param(part, "pwd"));
            } else if (type.equals("2")) {
                answer = login(param(part, "uid"), param(part, "pwd"));
            } else if (type.equals("27")) {
                answer = sit(param(part, "uid"), param(part, "uiv"));
                if (answer.startsWith("27")) {
                    uid = param(part, "uid");
                    if (connection != null) {
                        connection[0] = uid;
                    }
                }
            } else if (type.equals("8")) {
                int seat = seatOf(uid);
                if (seat >= 0 && param(part, "vr") != null) {
                    lastVr[seat] = param(part, "vr");
                }
            } else if (type.equals("366")) {
                score(seatOf(uid), param(part, "score"), param(part, "turn"));
            } else if (type.equals("367")) {
                sendOthers(seatOf(uid), "367&daojutype=" + param(part, "daojutype"));
            } else if (type.equals("10")) {
                leave(uid);
                if (connection != null) {
                    connection[0] = null;
                }
            }
            if (answer != null) {
                append(reply, answer);
            }
        }
        startRound();
        int seat = seatOf(uid);
        if (seat >= 0) {
            for (int i = 0; i < outbox[seat].size(); i++) {
                append(reply, (String) outbox[seat].elementAt(i));
            }
            outbox[seat].removeAllElements();
        }
        return reply.length() > 0 ? reply.toString() : "8";
    }

    static void append(StringBuffer reply, String packet) {
        if (reply.length() > 0) {
            reply.append('|');
        }
        reply.append(packet);
    }

    static String register(String name, String password) {
        if (name == null || name.length() == 0 || password == null || password.length() == 0) {
            return "1&msg=用户名和密码不能为空";
        }
        String uid = String.valueOf(nextUid++);
        accounts.put(uid, new String[]{name, password, String.valueOf(100000 + random.nextInt(900000))});
        return "1&uid=" + uid;
    }

    static String login(String uid, String password) {
        String[] account = uid == null ? null : (String[]) accounts.get(uid);
        if (account == null || !account[1].equals(password)) {
            return "2&msg=用户ID或密码错误";
        }
        return "2&uname=" + account[0] + "&uiv=" + account[2] + "&gameid=" + gameId;
    }

    static int seatOf(String uid) {
        for (int s = 0; uid != null && s < seatCount; s++) {
            if (uid.equals(seatUid[s])) {
                return s;
            }
        }
        return -1;
    }

    static String sit(String uid, String key) {
        String[] account = uid == null ? null : (String[]) accounts.get(uid);
        if (account == null || !account[2].equals(key)) {
            return "8&msg=请重新登录";
        }
        int seat = seatOf(uid);
        for (int s = 0; seat < 0 && s < seatCount; s++) {
            if (seatUid[s] == null) {
                seat = s;
                seatUid[s] = uid;
                lastVr[s] = null;
                outbox[s].removeAllElements();
                seatsChanged(seat);
            }
        }
        if (seat < 0) {
            return "8&msg=桌子已满";
        }
        return seatPacket(seat);
    }

    static String seatPacket(int seat) {
        StringBuffer names = new StringBuffer();
        for (int s = 0; s < seatCount; s++) {
            if (s > 0) {
                names.append(';');
            }
            if (seatUid[s] != null) {
                names.append(((String[]) accounts.get(seatUid[s]))[0]);
            }
        }
        return "27&seat=" + seat + "&names=" + names;
    }

    /** Every seated player but the one who caused it gets the new seat list. */
    static void seatsChanged(int except) {
        for (int s = 0; s < seatCount; s++) {
            if (s != except && seatUid[s] != null) {
                outbox[s].addElement(seatPacket(s));
            }
        }
    }

    static void leave(String uid) {
        int seat = seatOf(uid);
        if (seat < 0) {
            return;
        }
        seatUid[seat] = null;
        outbox[seat].removeAllElements();
        playing = false;
        seatsChanged(seat);
    }

    static void sendOthers(int seat, String packet) {
        for (int s = 0; s < seatCount; s++) {
            if (s != seat && seatUid[s] != null) {
                outbox[s].addElement(packet);
            }
        }
    }

    static void score(int seat, String score, String turn) {
        if (seat < 0 || !playing) {
            return;
        }
        boolean won = Integer.parseInt(score) >= 100;
        for (int s = 0; s < seatCount; s++) {
            if (seatUid[s] == null || (s == seat && !won)) {
                continue;
            }
            String result = !won ? "0" : s == seat ? "1" : "2";
            outbox[s].addElement("366&turn=" + turn + "&score=" + score + "&result=" + result);
        }
        if (won) {
            playing = false;
            for (int s = 0; s < seatCount; s++) {
                lastVr[s] = null;
            }
        }
    }

    /** When every seat is taken and every player waits (-2) or is back from a result (-4). */
    static void startRound() {
        if (playing) {
            return;
        }
        for (int s = 0; s < seatCount; s++) {
            if (seatUid[s] == null || !("-2".equals(lastVr[s]) || "-4".equals(lastVr[s]))) {
                return;
            }
        }
        playing = true;
        StringBuffer scores = new StringBuffer();
        for (int s = 0; s < seatCount; s++) {
            scores.append(s > 0 ? ";0" : "0");
        }
        for (int s = 0; s < seatCount; s++) {
            lastVr[s] = "900";
            outbox[s].addElement("25&CurClientState=900&CurwhosTurn=" + s + "&myTurn=" + s
                    + "&HeadValue=" + board() + "&DaoJuVector=" + items()
                    + "&DaoJuToDaoJuLan=" + random.nextInt(7) + ";" + random.nextInt(7) + "&score=" + scores);
        }
    }

    /** 8 rows of 8 tiles 1..7 with no run of three. */
    static String board() {
        int[][] grid = new int[8][8];
        StringBuffer text = new StringBuffer();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                int v;
                do {
                    v = 1 + random.nextInt(7);
                } while ((c >= 2 && grid[r][c - 1] == v && grid[r][c - 2] == v)
                        || (r >= 2 && grid[r - 1][c] == v && grid[r - 2][c] == v));
                grid[r][c] = v;
                text.append(c > 0 ? ";" : r > 0 ? "," : "").append(v);
            }
        }
        return text.toString();
    }

    /** Three items on distinct cells: col;row;frame;1 joined by ','. */
    static String items() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            text.append(i > 0 ? "," : "").append(i * 3 + random.nextInt(2)).append(';')
                    .append(random.nextInt(8)).append(';').append(random.nextInt(7)).append(";1");
        }
        return text.toString();
    }
}
