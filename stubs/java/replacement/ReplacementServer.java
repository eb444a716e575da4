package replacement;

import com.google.gson.Gson;

import net.alvotec.Packet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement server (stand-in) for the broker's certify (RzIp), quote (HqIp), option-trade (QqIp)
 * and stock-trade (GpIp) servers, speaking the app's wire format (net.alvotec.Packet). Accounts,
 * cash, holdings, quotes, daily bars and the risk questionnaire come from a JSON data file
 * (stubs/server-data.json); changes are kept in memory only. The addresses are read from the app's
 * configs: qlmobile.cfg [RzIp]/[HqIp]/[QqIp] ip1=host|port, brokers.cfg [addr_list] first row.
 * <p>
 * Run: java -cp target/classes:&lt;gson&gt; replacement.ReplacementServer [data.json] [assets folder]
 */
public class ReplacementServer {

    /** The four lines, by the connection type the app gives them. */
    public static final int CERTIFY = 6, QUOTE = 2, OPTION = 4, STOCK = 5;
    private static final Pattern HOST_PORT = Pattern.compile("([\\w.\\-]+)[:|](\\d{1,5})");

    public final Data data;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /** Passports the certify line gave out; the quote line logs in with one. */
    private final Set<String> passports = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(new File(args.length > 0 ? args[0] : "stubs/server-data.json"),
                new File(args.length > 1 ? args[1] : "src/main/assets"));
        for (ServerSocket s : server.listeners) System.out.println("listening on " + s.getLocalSocketAddress());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    /** Loads the data file and listens on the four configured addresses. */
    public static ReplacementServer start(File dataFile, File assets) throws IOException {
        Data data = new Gson().fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
        ReplacementServer server = new ReplacementServer(data);
        String cfg = read(new File(assets, "qlmobile.cfg"));
        server.listen(CERTIFY, address(section(cfg, "RzIp")));
        server.listen(QUOTE, address(section(cfg, "HqIp")));
        server.listen(OPTION, address(section(cfg, "QqIp")));
        server.listen(STOCK, address(section(read(new File(assets, "brokers.cfg")), "addr_list")));
        return server;
    }

    private ReplacementServer(Data data) {
        this.data = data;
    }

    public void stop() {
        for (ServerSocket s : listeners) close(s);
        for (Session s : sessions) close(s.socket);
    }

    /** Drops every line logged in with the account (as when the server ends its sessions). */
    public void kick(String account) {
        for (Session s : sessions) {
            if (s.account != null && s.account.account.equals(account)) close(s.socket);
        }
    }

    /** Binds the address; while another run of the server holds it (tests run side by side), waits up to a minute. */
    private void listen(int line, InetSocketAddress at) throws IOException {
        ServerSocket server;
        for (long end = System.currentTimeMillis() + 60000; ; ) {
            server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(at);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    stop();
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        listeners.add(server);
        ServerSocket bound = server;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Session s = new Session(line, bound.accept());
                    sessions.add(s);
                    Thread r = new Thread(s::run, "server-line-" + line);
                    r.setDaemon(true);
                    r.start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "server-accept-" + line);
        t.setDaemon(true);
        t.start();
    }

    /** One client line: hand-shake, login, then the account's requests. */
    private class Session {
        final int line;
        final Socket socket;
        boolean versionOk;
        boolean quoteLogin;
        Account account;

        Session(int line, Socket socket) {
            this.line = line;
            this.socket = socket;
        }

        void run() {
            try {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                Packet req;
                while ((req = Packet.read(in)) != null) {
                    out.write(answer(req).encode());
                    out.flush();
                }
            } catch (IOException e) {
                // line closed
            } finally {
                sessions.remove(this);
                close(socket);
            }
        }

        Packet answer(Packet req) {
            if (req.function == Packet.FN_HEARTBEAT) return req.reply(Packet.FORM_TRADE);
            if (req.group == Packet.GROUP_EVALUATION) {
                return account == null ? req.error(Packet.RELOGIN, "未登录或登录已失效") : SuitabilityDesk.answer(account, req);
            }
            if (req.function == Packet.FN_VERSION) {
                versionOk = Packet.VERSION.equals(req.get(Packet.F_VERSION));
                return versionOk ? req.reply(Packet.FORM_TRADE) : req.error(Packet.ERROR, "客户端版本不符,请升级");
            }
            if (!versionOk) return req.error(Packet.ERROR, "请先完成版本协商");
            if (req.function == Packet.FN_LOGIN) return login(req);
            if (line == QUOTE && req.function == Packet.FN_OBLATRA) {
                return quoteLogin ? CodeTableDesk.table(data, req) : req.error(Packet.RELOGIN, "未登录或登录已失效");
            }
            if (line == QUOTE && req.function == Packet.FN_TMENU) {
                return quoteLogin ? tmenu(req) : req.error(Packet.RELOGIN, "未登录或登录已失效");
            }
            if (line == QUOTE && (req.function == Packet.FN_STOCK_INFO || req.function == Packet.FN_SEARCH_STOCK)) {
                return quoteLogin ? StockDesk.quote(data, req) : req.error(Packet.RELOGIN, "未登录或登录已失效");
            }
            if (line == QUOTE && req.function == Packet.FN_KLINE) {
                return passports.contains(req.get(Packet.F_ACCOUNT)) ? KLineDesk.bars(data, req)
                        : req.error(Packet.RELOGIN, "未登录或登录已失效");
            }
            if (account == null) return req.error(Packet.RELOGIN, "未登录或登录已失效");
            if (!account.account.equals(req.get(Packet.F_ACCOUNT))) return req.error(Packet.ERROR, "资金账号不符");
            synchronized (account) {
                switch (req.function) {
                    case Packet.FN_MODIFY_PWD:
                        return modifyPassword(req);
                    case Packet.FN_RISK_QUESTIONS:
                    case Packet.FN_RISK_ANSWERS:
                    case Packet.FN_RISK_PAPER:
                        return risk(req);
                    case Packet.FN_QQ_ORDER:
                    case Packet.FN_QQ_CANCEL:
                    case Packet.FN_QQ_CANCELLED:
                    case Packet.FN_QQ_OPEN_ORDERS:
                    case Packet.FN_QQ_ORDERS:
                    case Packet.FN_QQ_POSITIONS:
                    case Packet.FN_QQ_CONTRACTS:
                        return OptionDesk.answer(data, account, req);
                    case Packet.FN_ORDER_CHECK:
                    case Packet.FN_POSITIONS:
                    case Packet.FN_ORDERS:
                    case Packet.FN_FUNDS:
                    case Packet.FN_WARN:
                    case Packet.FN_MAX_QUANTITY:
                    case Packet.FN_ORDER:
                    case Packet.FN_SIGN:
                        return StockDesk.trade(data, account, req);
                    case Packet.FN_PENDING_TASKS:
                    case Packet.FN_RISK_MARK:
                        return SuitabilityDesk.answer(account, req);
                    case Packet.FN_MUTUAL_VALUE:
                        account.basic.put("MutualValue", req.get(Packet.F_MUTUAL_VALUE));
                        return req.reply(Packet.FORM_TRADE);
                    default:
                        return req.error(Packet.ERROR, "不支持的功能号:" + req.function);
                }
            }
        }

        /**
         * Certify: the app (F_ACCOUNT = package) gets a passport; the quote line logs in with a
         * passport; trade lines check account and password, or the host app's token instead.
         */
        Packet login(Packet req) {
            if (line == CERTIFY) {
                if (!data.apps.contains(req.get(Packet.F_ACCOUNT))) return req.error(Packet.ERROR, "认证失败:应用未授权");
                String passport = UUID.randomUUID().toString();
                passports.add(passport);
                Packet reply = req.reply(Packet.FORM_TEXT).put(Packet.F_TEXT, passport);
                return data.upgrade != null && data.upgrade.newerThan(req.get(Packet.F_CLIENT_VERSION))
                        ? reply.put(Packet.F_UPGRADE_URL, data.upgrade.url) : reply;
            }
            if (line == QUOTE) {
                quoteLogin = passports.contains(req.get(Packet.F_ACCOUNT));
                return quoteLogin ? req.reply(Packet.FORM_TRADE) : req.error(Packet.ERROR, "行情登录失败:未认证");
            }
            String token = req.get(Packet.F_TOKEN);
            Account a = token.isEmpty() ? data.account(req.get(Packet.F_ACCOUNT)) : data.tokenAccount(token);
            if (a == null) return req.error(Packet.ERROR, token.isEmpty() ? "资金账号不存在" : "token无效或已过期");
            synchronized (a) {
                if (token.isEmpty() && !a.password.equals(req.get(Packet.F_PASSWORD))) return req.error(Packet.ERROR, "交易密码错误");
            }
            account = a;
            Packet reply = req.reply(Packet.FORM_TRADE);
            for (Holder h : a.holders) reply.row().put(Packet.F_GDZH, h.gdzh).put(Packet.F_MARKET, h.market);
            if (reply.rows.isEmpty()) reply.row();
            Map<Integer, String> first = reply.rows.get(0);
            first.put(Packet.F_ACCOUNT, a.account);
            for (Map.Entry<String, Integer> f : BASIC_FIELDS.entrySet()) {
                String v = a.basic.get(f.getKey());
                first.put(f.getValue(), v == null ? "" : v);
            }
            for (Function f : a.functions) {
                StringBuilder types = new StringBuilder();
                for (int t : f.bstypes) types.append(types.length() == 0 ? "" : ",").append(t);
                reply.row().put(Packet.F_FUNC_ID, f.id).put(Packet.F_FUNC_BSTYPES, types);
            }
            return reply;
        }

        /** The option contract menu: code and name of each option (market 18) quote. */
        Packet tmenu(Packet req) {
            Packet reply = req.reply(Packet.FORM_TRADE);
            for (Quote q : data.quotes) {
                if (q.market == 18) reply.row().put(Packet.F_ZQDM, q.code).put(Packet.F_HY_NAME, q.name);
            }
            return reply;
        }

        /** pwdType 4 changes the command password, any other the trade password. */
        Packet modifyPassword(Packet req) {
            if (!account.password.equals(req.get(Packet.F_PASSWORD))) return req.error(Packet.ERROR, "交易密码错误");
            boolean command = "4".equals(req.get(Packet.F_PWD_TYPE));
            String old = command ? account.commandPassword : account.password;
            if (!old.equals(req.get(Packet.F_OLD_PASSWORD))) return req.error(Packet.ERROR, "原密码错误");
            String fresh = req.get(Packet.F_NEW_PASSWORD);
            if (fresh.isEmpty()) return req.error(Packet.ERROR, "新密码不能为空");
            if (command) account.commandPassword = fresh;
            else account.password = fresh;
            return req.reply(Packet.FORM_TRADE);
        }

        Packet risk(Packet req) {
            Packet reply = req.reply(Packet.FORM_TRADE);
            if (req.function == Packet.FN_RISK_PAPER) {
                return reply.row().put(Packet.F_PAPER_TITLE, data.risk.paper);
            }
            for (Question q : data.risk.questions) {
                if (req.function == Packet.FN_RISK_QUESTIONS) {
                    reply.row().put(Packet.F_QUEST_NO, q.no).put(Packet.F_QUEST_MULTI, q.multi)
                            .put(Packet.F_QUEST_TITLE, q.title);
                } else {
                    for (String answer : q.answers) reply.row().put(Packet.F_QUEST_NO, q.no).put(Packet.F_ANSWER, answer);
                }
            }
            return reply;
        }
    }

    /** The data file's BasicInfo names and their login-reply field ids. */
    private static final Map<String, Integer> BASIC_FIELDS = new LinkedHashMap<>();

    static {
        BASIC_FIELDS.put("loginType", Packet.F_LOGIN_TYPE);
        BASIC_FIELDS.put("AccountHint", Packet.F_ACCOUNT_HINT);
        BASIC_FIELDS.put("RiskInfo", Packet.F_RISK_INFO);
        BASIC_FIELDS.put("MutualInfo", Packet.F_MUTUAL_INFO);
        BASIC_FIELDS.put("ForceRiskBJ", Packet.F_FORCE_RISK);
        BASIC_FIELDS.put("MutualBJ", Packet.F_MUTUAL_BJ);
        BASIC_FIELDS.put("QQBIniURL", Packet.F_QQB_URL);
        BASIC_FIELDS.put("Compwdforcmodiflag", Packet.F_COMPWD_FLAG);
        BASIC_FIELDS.put("echoInfo", Packet.F_ECHO);
        BASIC_FIELDS.put("HaveCheckBox", Packet.F_HAVE_CHECKBOX);
        BASIC_FIELDS.put("LetterContentOne", Packet.F_LETTER_ONE);
        BASIC_FIELDS.put("LetterContentTwo", Packet.F_LETTER_TWO);
        BASIC_FIELDS.put("RiskMark", Packet.F_RISK_MARK);
    }

    /** The data file. */
    public static class Data {
        public List<Account> accounts = new ArrayList<>();
        public List<Quote> quotes = new ArrayList<>();
        /** Daily bars by security code, oldest first. */
        public Map<String, List<Bar>> bars = new LinkedHashMap<>();
        public Risk risk;
        /** Package names of the apps the certify line accepts. */
        public List<String> apps = new ArrayList<>();
        /** The newest app version and its download address, told at the certify login to older clients. */
        public Upgrade upgrade;

        public Account account(String account) {
            for (Account a : accounts) if (a.account.equals(account)) return a;
            return null;
        }

        public Account tokenAccount(String token) {
            for (Account a : accounts) if (token.equals(a.token)) return a;
            return null;
        }
    }

    public static class Upgrade {
        public String version, url;

        /** Compares dotted version numbers part by part ("5.10" is newer than "5.9"). */
        boolean newerThan(String client) {
            String[] a = version.split("\\."), b = client.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = part(a, i), y = part(b, i);
                if (x != y) return x > y;
            }
            return false;
        }

        private static int part(String[] parts, int i) {
            return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
        }
    }

    public static class Account {
        public String account, password, commandPassword = "", name;
        /** The host app's login token for this account (SDK option-trade login), if any. */
        public String token;
        public double cash;
        public List<Holder> holders = new ArrayList<>();
        public List<Holding> holdings = new ArrayList<>();
        /** Functions sent at login; 0x0300 (768) lists the buy/sell categories checked before an order. */
        public List<Function> functions = new ArrayList<>();
        /** Orders placed since the server started. */
        public transient List<Order> orders = new ArrayList<>();
        /** Pending suitability tasks, listed after the login by the screens that ask (SuitabilityDesk). */
        public List<SuitabilityDesk.Task> tasks = new ArrayList<>();
        /** BasicInfo values sent at login (see BASIC_FIELDS). */
        public Map<String, String> basic = new LinkedHashMap<>();
    }

    /** A function of an account and the buy/sell categories (mmlb) it covers. */
    public static class Function {
        public int id;
        public int[] bstypes = new int[0];
    }

    /** A shareholder account: market 1 Shanghai, 2 Shenzhen, 18 Shanghai options. */
    public static class Holder {
        public String gdzh;
        public int market;
    }

    public static class Holding {
        public String code, name;
        public int market;
        public long quantity;
        public double cost;
    }

    public static class Quote {
        /** underlying: an option's underlying security code; line: its contract line (expiry and strike, e.g.
         *  "3月2450"); cp: "C" call, "P" put. */
        public String code, name, underlying, line, cp;
        /** Market 23: the contract's real name, which the code table carries beside its name. */
        public String realName;
        public int market, zqlb;
        public double yesterday, open, high, low, now, upLimit, downLimit;
        public long volume;
        /** Five-level depth, level 1 first (stocks); the risk level R1-R5 (0 none); a trade warning text. */
        public double[] bids, asks;
        public long[] bidVolumes, askVolumes;
        public int risk;
        public String warning;
    }

    /** An order: number, date yyyyMMdd, time, security, direction mmlb (1 buy, 2 sell), open/close kpc
     *  (1 open, 2 close), 备兑 flag, price, quantities. */
    public static class Order {
        public String number, date, time, code, name, underlying, gdzh;
        public int market, mmlb, kpc, bd;
        public double price;
        public long quantity, filled, cancelled;

        boolean isOpen() {
            return cancelled == 0 && filled < quantity;
        }
    }

    /** One day: date yyyyMMdd, prices, volume. */
    public static class Bar {
        public int date;
        public double open, high, low, close;
        public long volume;
    }

    public static class Risk {
        public String paper;
        public List<Question> questions = new ArrayList<>();
    }

    public static class Question {
        public int no, multi;
        public String title;
        public List<String> answers = new ArrayList<>();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The text of an INI section. */
    private static String section(String ini, String name) {
        int start = ini.indexOf("[" + name + "]");
        if (start < 0) throw new IllegalArgumentException("no [" + name + "] in the config");
        int end = ini.indexOf("\n[", start + 1);
        return end < 0 ? ini.substring(start) : ini.substring(start, end);
    }

    /** The first host:port or host|port of a config section. */
    private static InetSocketAddress address(String section) throws IOException {
        Matcher m = HOST_PORT.matcher(section.replaceAll("(?m)^\\s*;.*$", ""));
        if (!m.find()) throw new IllegalArgumentException("no address in " + section);
        return new InetSocketAddress(InetAddress.getByName(m.group(1)), Integer.parseInt(m.group(2)));
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
