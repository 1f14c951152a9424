/*
 * Replacement of the app's web service, which can't be had here: the login and sign-up API
 * (api.example), the task API (services.crowdtasks.example), the photo upload
 * (services.photo-service.example) and the reachability probe (m.google.com). stubs/hosts points
 * those names at 127.0.0.1, where this server listens on port 80. Users and assignments are read
 * from stubs/service/data.txt; sign-ups and accepted photos are kept in memory, photos on disk.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceReplacement {

  private static final String XMLNS = " xmlns=\"http://tempuri.org/\"";

  /** Where accepted photos are kept, one file a photo name. */
  public final File photoFolder;

  /** The path of every request received, in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  private final HttpServer server;
  private final Map<String, String[]> usersByEmail = new HashMap<>(); // email -> {id, password}
  private final Map<String, String[]> assignments = new HashMap<>(); // id -> data file fields
  private final Map<String, Set<String>> acceptedPhotos = new HashMap<>(); // user id -> assignment ids
  private int lastUserId = 0;

  public ServiceReplacement() throws IOException {
    for (String line : Files.readAllLines(new File("stubs/service/data.txt").toPath())) {
      String[] f = line.split("\\|");
      if (f[0].equals("user")) {
        addUser(f[1], f[2], f[3]);
      } else if (f[0].equals("assignment")) {
        assignments.put(f[1], f);
      }
    }
    photoFolder = Files.createTempDirectory("photos").toFile();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void addUser(String id, String email, String password) {
    usersByEmail.put(email, new String[] {id, password});
    lastUserId = Math.max(lastUserId, Integer.parseInt(id));
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(path);
    String query = exchange.getRequestURI().getRawQuery();
    if ("POST".equals(exchange.getRequestMethod())) {
      query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
    Map<String, String> params = parse(query);
    String answer;
    if (path.endsWith("/LoginAndroid")) {
      answer = login(params.get("email"), params.get("password"));
    } else if (path.endsWith("/SignupAndroid")) {
      answer = signup(params.get("email"), params.get("password"));
    } else if (path.endsWith("/GetUserInfo")) {
      answer = userInfo(params.get("userid"));
    } else if (path.endsWith("/GetAssignmentList")) {
      answer = assignmentList();
    } else if (path.endsWith("/UploadPhotoWithBrands")) {
      answer = "<boolean" + XMLNS + ">" + upload(params) + "</boolean>";
    } else {
      answer = "reachable";
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> params = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return params;
  }

  private static String loginResponse(String userId) {
    return "<LoginResponse" + XMLNS + "><Authenticated>" + (userId != null) + "</Authenticated><UserId>"
        + (userId == null ? "0" : userId) + "</UserId></LoginResponse>";
  }

  private synchronized String login(String email, String password) {
    String[] user = usersByEmail.get(email);
    return loginResponse(user != null && user[1].equals(password) ? user[0] : null);
  }

  private synchronized String signup(String email, String password) {
    if (email == null || usersByEmail.containsKey(email)) {
      return loginResponse(null);
    }
    String id = String.valueOf(lastUserId + 1);
    addUser(id, email, password);
    return loginResponse(id);
  }

  private synchronized String userInfo(String userId) {
    int credits = 0;
    for (String assignmentId : acceptedPhotos.getOrDefault(userId, new HashSet<>())) {
      credits += Integer.parseInt(assignments.get(assignmentId)[3]);
    }
    return "<UserEntity" + XMLNS + "><UserId>" + userId + "</UserId><Credits>" + credits + "</Credits></UserEntity>";
  }

  // the open assignments: those whose end date, today plus their days to go, is still ahead
  private String assignmentList() {
    StringBuilder xml = new StringBuilder("<ArrayOfAssignmentEntity" + XMLNS + ">");
    for (String[] a : assignments.values()) {
      int daysToGo = Integer.parseInt(a[2]);
      if (daysToGo > 0) {
        xml.append("<AssignmentEntity><Id>").append(a[1]).append("</Id><SurveyTitle>").append(a[6])
            .append("</SurveyTitle><EndDate>").append(LocalDate.now().plusDays(daysToGo)).append("T23:59:59</EndDate>")
            .append("<SurveyDescription>").append(a[7]).append("</SurveyDescription><Credits>").append(a[3])
            .append("</Credits><CategoryId>").append(a[4]).append("</CategoryId><CategoryName>").append(a[5])
            .append("</CategoryName></AssignmentEntity>");
      }
    }
    return xml.append("</ArrayOfAssignmentEntity>").toString();
  }

  private synchronized boolean upload(Map<String, String> params) throws IOException {
    String userId = params.get("userid");
    String assignmentId = params.get("assignmentid");
    String photoName = params.get("photoname");
    boolean knownUser = usersByEmail.values().stream().anyMatch(user -> user[0].equals(userId));
    if (!knownUser || !assignments.containsKey(assignmentId) || photoName == null
        || params.getOrDefault("tags", "").isEmpty() || params.getOrDefault("brands", "").isEmpty()) {
      return false;
    }
    byte[] image;
    try {
      image = Base64.getMimeDecoder().decode(params.getOrDefault("imagedata", ""));
    } catch (IllegalArgumentException e) {
      return false;
    }
    boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
    boolean png = image.length > 8 && image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
    if (!jpeg && !png) {
      return false;
    }
    Files.write(new File(photoFolder, new File(photoName).getName() + (jpeg ? ".jpg" : ".png")).toPath(), image);
    acceptedPhotos.computeIfAbsent(userId, k -> new HashSet<>()).add(assignmentId);
    return true;
  }
}
