/*
 * The rules of the page's line to the shell (Bridge): to which page the line is offered, what the
 * shell says first, which actions the page may ask for, and the answer to a refused request. Every
 * message is JSON text; an answer names the request's id and its answer, as Bridge.Request.answer
 * does. The class holds no state.
 */
package delivery.shell.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What the bridge offers, to whom, and how it refuses. */
public final class BridgeRules {

  /** The seven actions the page may ask for; Bridge.receive handles exactly these. */
  static final List<String> ACTIONS =
      Collections.unmodifiableList(
          Arrays.asList(
              "scanNow",
              "openAppSettings",
              "trackingState",
              "openShellSettings",
              "print",
              "saveFile",
              "pageLanguage"));

  private BridgeRules() {}

  /** The line is offered only to a page on the company's own origin. */
  public static boolean mayOffer(String url, String origin) {
    return OriginGate.isCompanyPage(url, origin);
  }

  /**
   * The first message, sent with the page's end of the line:
   * {@code {"bridge":"delivery-shell","actions":["scanNow",...]}}, naming the actions it takes.
   */
  public static String hello() {
    StringBuilder out = new StringBuilder("{\"bridge\":\"delivery-shell\",\"actions\":[");
    for (int i = 0; i < ACTIONS.size(); i++) {
      // The names are plain letters, so they need no escaping.
      out.append(i == 0 ? "" : ",").append('"').append(ACTIONS.get(i)).append('"');
    }
    return out.append("]}").toString();
  }

  /** Whether {@code action} is one of the seven; null and every other name are not. */
  public static boolean isNamed(String action) {
    return action != null && ACTIONS.contains(action);
  }

  /** The answer to a refused request: {@code {"id":7,"answer":"refused"}}; id 0 where none was read. */
  public static String refused(long id) {
    return "{\"id\":" + id + ",\"answer\":\"refused\"}";
  }
}
