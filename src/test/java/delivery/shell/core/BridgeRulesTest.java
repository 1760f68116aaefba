/*
 * Pins BridgeRules: the seven listed actions pass isNamed and appear quoted in hello(), refusals
 * echo the request id, and mayOffer accepts only a page URL on the company origin.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BridgeRulesTest {

  private static final String[] SEVEN = {
    "scanNow", "openAppSettings", "trackingState", "openShellSettings", "print", "saveFile",
    "pageLanguage"
  };

  @Test
  public void exactlyTheSevenActionsAreNamedAndHelloListsThem() {
    for (String action : SEVEN) {
      assertTrue(action, BridgeRules.isNamed(action));
      assertTrue(action, BridgeRules.hello().contains("\"" + action + "\""));
    }
    // Refused here are null, empty, a different case, a trailing space and unlisted names such as
    // toString, so a near miss never counts as a named action.
    for (String other : new String[] {null, "", "scannow", "print ", "eval", "toString"}) {
      assertFalse(String.valueOf(other), BridgeRules.isNamed(other));
    }
    assertEquals("{\"id\":7,\"answer\":\"refused\"}", BridgeRules.refused(7));
  }

  @Test
  public void offeredOnlyToTheCompanysPage() {
    assertTrue(BridgeRules.mayOffer("https://shop.acme.example/merchant", "https://shop.acme.example"));
    assertFalse(BridgeRules.mayOffer("https://evil.example/", "https://shop.acme.example"));
    // about:blank has no host, so it does not match the company origin either.
    assertFalse(BridgeRules.mayOffer("about:blank", "https://shop.acme.example"));
  }
}
