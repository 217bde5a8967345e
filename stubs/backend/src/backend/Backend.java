// Stand-in for FastMall's backend, which can't be had: the gateway, the file server and the FTP
// upload that the app calls, on loopback. Answers are computed from a data folder (malls/<id>.json,
// files/floors, files/logos); FTP is Apache FtpServer with the account the app logs in with.
package backend;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

public class Backend {
    private static final String GATEWAY = "/android/gateway.php?json_param=";
    private static final String FILES = "/iPhone/interface/uploads/";
    // The account and folder that Tracking.sendLog uses
    private static final String FTP_USER = "upload@files.example";
    private static final String FTP_PASSWORD = "YOUR_FTP_PASSWORD";
    private static final String FTP_DIRECTORY = "android_fastmall/remotetracking";

    /** The data folder that answers are computed from; it is read on every request. */
    public File data;
    /** Every stored action: "deviceID:action-objID-notes", from saveAction and uploaded logs. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    private final File ftpRoot;
    private ServerSocket http;
    private FtpServer ftp;

    public Backend(File data) throws IOException {
        this.data = data;
        this.ftpRoot = Files.createTempDirectory("ftp").toFile();
    }

    /** Listens for HTTP on a free loopback port and for FTP on loopback's default port. */
    public void start() throws Exception {
        http = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!http.isClosed()) {
                try {
                    Socket socket = http.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        new File(ftpRoot, FTP_DIRECTORY).mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(ftpRoot.getPath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    public void stop() throws IOException {
        http.close();
        ftp.stop();
    }

    public String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public String gatewayUrl() {
        return "http://" + host() + ":" + http.getLocalPort() + GATEWAY;
    }

    public String filesUrl() {
        return "http://" + host() + ":" + http.getLocalPort() + FILES;
    }

    /** The gateway's JSON parameter is URL-decoded, as a PHP server does. */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(" HTTP/"));
            String authorization = null;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                if (header.toLowerCase().startsWith("authorization:")) {
                    authorization = header.substring(header.indexOf(':') + 1).trim();
                }
            }

            byte[] body = null;
            int status = 404;
            if (target.startsWith(GATEWAY)) {
                String answer = gateway(new JSONObject(URLDecoder.decode(target.substring(GATEWAY.length()), "UTF-8")));
                if (answer != null) {
                    body = answer.getBytes(StandardCharsets.UTF_8);
                    status = 200;
                }
            } else if (target.startsWith(FILES)) {
                File file = new File(data, "files/" + target.substring(FILES.length()));
                // Any header starting with "Basic " is accepted and the credentials are never
                // checked. Basic authentication on a real server answers 401 to a wrong user or
                // password.
                if (authorization == null || !authorization.startsWith("Basic ")) {
                    status = 401;
                } else if (file.isFile() && !target.contains("..")) {
                    body = Files.readAllBytes(file.toPath());
                    status = 200;
                }
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + " \r\nConnection: close\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Answers one gateway call, or null for an unknown method or mall. */
    private String gateway(JSONObject request) throws Exception {
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params");
        if (method.equals("getMallsListVersion")) {
            return new JSONObject().put("version", version(malls().toString())).toString();
        }
        if (method.equals("getMalls")) {
            return malls().toString();
        }
        if (method.equals("saveAction")) {
            actions.add(params.optString("deviceID") + ":" + params.optString("action") + "-" + params.optString("objID") + "-" + params.optString("notes"));
            return "1";
        }
        if (method.equals("processTracking")) {
            File log = new File(ftpRoot, FTP_DIRECTORY + "/" + params.optString("deviceID"));
            if (!log.isFile()) {
                return "0";
            }
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                actions.add(params.optString("deviceID") + ":" + line);
            }
            log.delete();
            return "1";
        }
        File mall = new File(data, "malls/" + params.optString("mallId") + ".json");
        if (!mall.isFile()) {
            return null;
        }
        String information = new String(Files.readAllBytes(mall.toPath()), StandardCharsets.UTF_8);
        if (method.equals("getMallInformationVersion")) {
            return new JSONObject().put("version", version(information)).toString();
        }
        if (method.equals("getMallInformation")) {
            return information;
        }
        return null;
    }

    /** The list fields of every mall in the data folder. */
    private JSONArray malls() throws Exception {
        JSONArray list = new JSONArray();
        File[] files = new File(data, "malls").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            JSONObject mall = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject row = new JSONObject();
            for (String field : new String[]{"id", "name", "address", "zip", "lat", "lng", "hasMap"}) {
                row.put(field, mall.getString(field));
            }
            list.put(row);
        }
        return list;
    }

    private static String version(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }
}
