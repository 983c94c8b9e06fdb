/*
 * Checks two page modules end to end: localData keeps values that a later page instance reads
 * back, and http sends requests to a local HttpServer that echoes what it received. The echo reply
 * packs method, query, body, a header and the presence of User-Agent into one string, so a single
 * assertion on the reply's data covers how the module built the request. The Answers callback
 * collects the module's reply maps with their status and data.
 */
package com.dratalia.ebike.weex.Module;

import static com.dratalia.ebike.weex.Utils.StartAppTest.close;
import static com.dratalia.ebike.weex.Utils.StartAppTest.instance;
import static com.dratalia.ebike.weex.Utils.StartAppTest.launch;
import static org.junit.Assert.assertEquals;

import com.dratalia.ebike.weex.Utils.StartAppTest.Answers;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalDataAndHttpTest {
  @Test
  public void localDataLastsAcrossPages() throws Exception {
    ActivityController<WXMainPageActivity> first = launch();
    Answers answers = new Answers();
    WXSDKInstance page = instance(first.get());
    // Asked before anything is stored; its answer is the first entry of the list checked at the
    // end.
    page.callModule("localData", "getUserPhone", answers);
    page.callModule("localData", "setLCSessionToken", "token-1");
    page.callModule("localData", "setUserPhoneNum", "13800000000");
    page.callModule("localData", "setLcUserId", "user-1");
    // The three values are read back by a freshly launched page, not the one that stored them.
    close(first);
    page = instance(launch().get());
    page.callModule("localData", "getLCSessionToken", answers);
    page.callModule("localData", "getUserPhone", answers);
    page.callModule("localData", "getLcUserId", answers);
    assertEquals(Arrays.asList("10000000000", "token-1", "13800000000", "user-1"), answers.got);
  }

  /** Answers each request with its method, query, body and headers. */
  static HttpServer server() throws Exception {
    // Port 0 lets the system pick a free port, read back later from getAddress().
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = exchange.getRequestBody()) {
        // Reads the body byte by byte until end of stream; joining it into the reply below uses
        // ByteArrayOutputStream's default-charset toString.
        for (int b; (b = in.read()) >= 0; ) {
          body.write(b);
        }
      }
      // Space-separated method, query, body, first X-Token value and whether User-Agent is
      // present; a missing query or header prints as null.
      byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body
          + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + exchange.getRequestHeaders().containsKey("User-Agent"))
          .getBytes(StandardCharsets.UTF_8);
      // The 201 status is what the test later expects the module to report as status.
      exchange.sendResponseHeaders(201, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    return server;
  }

  @Test
  public void requestsSendTheDataAsQueryOrBodyAndAnswerWithStatusAndBody() throws Exception {
    HttpServer server = server();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bike";
    WXSDKInstance page = instance(launch().get());
    Answers answers = new Answers();
    // A GET with data: the data is URL-encoded onto the existing query, so id "5 6" becomes id=5+6
    // after a=1, and the empty body leaves two spaces before the null header.
    page.callModule("http", "request", "{\"url\":\"" + url + "?a=1\",\"data\":{\"id\":\"5 6\"}}", answers);
    assertEquals("GET a=1&id=5+6  null true", ((Map<?, ?>) answers.await(1)).get("data"));
    assertEquals(201, ((Map<?, ?>) answers.got.get(0)).get("status"));
    // Lower-case method names must go out as POST, PUT and DELETE, with the data as JSON in the
    // body, no query, and the X-Token header forwarded.
    for (String method : new String[] {"POST", "PUT", "DELETE"}) {
      answers.got.clear();
      page.callModule("http", "request", "{\"url\":\"" + url + "\",\"method\":\"" + method.toLowerCase()
          + "\",\"data\":{\"id\":5},\"header\":{\"X-Token\":\"t\"}}", answers);
      assertEquals(method + " null {\"id\":5} t true", ((Map<?, ?>) answers.await(1)).get("data"));
    }
    // With the server stopped the request cannot connect, and the module still answers, with
    // status -1.
    server.stop(0);
    answers.got.clear();
    page.callModule("http", "request", "{\"url\":\"" + url + "\",\"method\":\"post\"}", answers);
    assertEquals(-1, ((Map<?, ?>) answers.await(1)).get("status"));
    answers.got.clear();
    // Unparseable options also give status -1, and read without await, so this answer must be
    // given during the call itself.
    page.callModule("http", "request", "not json", answers);
    assertEquals(-1, ((Map<?, ?>) answers.got.get(0)).get("status"));
  }
}
