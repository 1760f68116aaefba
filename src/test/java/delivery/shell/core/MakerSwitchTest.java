/*
 * Tests that MakerSwitch.of picks a Maker from either the manufacturer or the brand, ignoring
 * case. Related brands map to one maker, and unknown names, nulls, and names that merely contain a
 * maker's name give null.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import delivery.shell.core.MakerSwitch.Maker;
import org.junit.Test;

public class MakerSwitchTest {

  @Test
  public void makersFromManufacturerOrBrand() {
    assertEquals(Maker.XIAOMI, MakerSwitch.of("Xiaomi", "Redmi"));
    // When the manufacturer is unknown or null, the brand alone decides.
    assertEquals(Maker.XIAOMI, MakerSwitch.of("unknown", "POCO"));
    assertEquals(Maker.HUAWEI, MakerSwitch.of("HUAWEI", "HONOR"));
    assertEquals(Maker.HUAWEI, MakerSwitch.of(null, "honor"));
    assertEquals(Maker.OPPO, MakerSwitch.of("OPPO", "oppo"));
    assertEquals(Maker.OPPO, MakerSwitch.of("realme", "realme"));
    assertEquals(Maker.VIVO, MakerSwitch.of("vivo", "iQOO"));
    assertEquals(Maker.SAMSUNG, MakerSwitch.of("samsung", "samsung"));
    assertNull(MakerSwitch.of("Google", "google"));
    assertNull(MakerSwitch.of(null, null));
    assertNull(MakerSwitch.of("samsungish", "xiaomi-like"));
  }
}
